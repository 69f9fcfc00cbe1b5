/* Stand-in for the platform's lock manager: only the members this module calls. A resource (with an action, -1 for
 * any) is locked by one owner at a time; the owner may lock it again; a lock runs out after a while. */
package com.rentedex.ctp.common.lock.manager;

import java.util.List;

import com.rentedex.ctp.common.po.lock.Lock;

public interface LockManager {

    /** Locks the resource for the owner (action -1). False when another owner holds it. */
    boolean lock(Long owner, Long resourceId);

    /** As lock(owner, resourceId), recording the client the lock comes from. */
    boolean lock(Long owner, Long resourceId, String from);

    /** Locks the resource for that action. */
    boolean lock(Long owner, Long resourceId, int action);

    /** Locks the resource for that action; a heartbeat lock lives while it is renewed (see heartbeat). */
    boolean lock(Long owner, Long resourceId, int action, String from, boolean heartbeat);

    /** Renews the owner's heartbeat locks on the resource; false when the owner holds none. */
    boolean heartbeat(Long owner, Long resourceId);

    /** Whether the owner may lock the resource: it is free, run out, or already the owner's. */
    boolean check(Long owner, Long resourceId);

    /** The effective lock of the resource for that action, or null. */
    Lock getLock(long resourceId, int action);

    /** Every lock held on the resource, whatever the action (run-out ones included). */
    List<Lock> getLocks(Long resourceId);

    /** Whether the lock is still in force. */
    LockState isValid(Lock lock);

    /** Releases every lock on the resource. */
    void unlock(Long resourceId);

    /** Releases the resource's lock for that action. */
    void unlock(long resourceId, int action);

    /** Releases the resource's lock for that action when the owner holds it (owner -1: whoever holds it). */
    void unlock(long owner, Long resourceId, int action);
}
