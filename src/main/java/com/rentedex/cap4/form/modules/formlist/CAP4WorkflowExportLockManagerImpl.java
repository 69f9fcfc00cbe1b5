/*
 * Holds per-member export locks in a static map shared by every instance. The presence of a key is
 * the lock, and the stored value is always true.
 */
package com.rentedex.cap4.form.modules.formlist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CAP4WorkflowExportLockManagerImpl implements CAP4WorkflowExportLockManager {

    private static Map<Long, Boolean> exportLocksMap = new ConcurrentHashMap<Long, Boolean>();
    private final Object lockObject = new Object();

    /**
     * Check and insert run in one block synchronized on this instance's lockObject, so two calls
     * through the same instance cannot both get true. Returns false when the member is already
     * held. A null memberId throws, because ConcurrentHashMap rejects null keys.
     */
    @Override
    public boolean doLock(Long memberId) {
        synchronized (lockObject) {
            boolean isLock = exportLocksMap.get(memberId) != null ;
            if( isLock ) {
                return false;
            }else {
                exportLocksMap.put(memberId, true);
                return true;
            }
        }
    }

    @Override
    public void unlock(Long memberId) {
        // Removing a member that is not held changes nothing, so a repeated unlock has no effect.
        synchronized (lockObject) {
            exportLocksMap.remove(memberId);
        }
    }

    @Override
    public boolean isLock(Long memberId) {
        synchronized (lockObject) {
            return exportLocksMap.get(memberId) != null ;
        }
    }

}
