/* Stand-in for the platform's lock manager: locks kept in this process's memory. A plain lock runs out after
 * lock.timeout.minutes (system property, default 30) minutes; a heartbeat lock when no heartbeat came for
 * lock.heartbeat.seconds (default 120) seconds. */
package com.rentedex.ctp.common.lock.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.common.po.lock.Lock;

public class LockManagerImpl implements LockManager {

    private static final int ANY_ACTION = -1;

    /** Locks by resource id, then by action. Guarded by this. */
    private final Map<Long, Map<Integer, Lock>> locks = new LinkedHashMap<Long, Map<Integer, Lock>>();

    private long timeoutMillis() {
        Integer m = SystemProperties.getInstance().getIntegerProperty("lock.timeout.minutes");
        return (m == null || m <= 0 ? 30L : m.longValue()) * 60L * 1000L;
    }

    private long heartbeatMillis() {
        Integer s = SystemProperties.getInstance().getIntegerProperty("lock.heartbeat.seconds");
        return (s == null || s <= 0 ? 120L : s.longValue()) * 1000L;
    }

    @Override
    public boolean lock(Long owner, Long resourceId) {
        return lock(owner, resourceId, ANY_ACTION, null, false);
    }

    @Override
    public boolean lock(Long owner, Long resourceId, String from) {
        return lock(owner, resourceId, ANY_ACTION, from, false);
    }

    @Override
    public boolean lock(Long owner, Long resourceId, int action) {
        return lock(owner, resourceId, action, null, false);
    }

    @Override
    public synchronized boolean lock(Long owner, Long resourceId, int action, String from, boolean heartbeat) {
        if (owner == null || resourceId == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        Map<Integer, Lock> byAction = locks.get(resourceId);
        if (byAction == null) {
            byAction = new LinkedHashMap<Integer, Lock>();
            locks.put(resourceId, byAction);
        }
        Lock held = byAction.get(action);
        if (held != null && state(held, now) == LockState.effective_lock && held.getOwner() != owner.longValue()) {
            return false;
        }
        if (held != null && held.getOwner() == owner.longValue() && state(held, now) == LockState.effective_lock) {
            held.setLockTime(now);
            held.setLastHeartbeat(now);
            held.setHeartbeat(heartbeat);
            if (from != null) {
                held.setFrom(from);
            }
            return true;
        }
        byAction.put(action, new Lock(owner.longValue(), resourceId.longValue(), action, from, heartbeat, now));
        return true;
    }

    @Override
    public synchronized boolean heartbeat(Long owner, Long resourceId) {
        Map<Integer, Lock> byAction = resourceId == null ? null : locks.get(resourceId);
        boolean renewed = false;
        if (byAction != null && owner != null) {
            long now = System.currentTimeMillis();
            for (Lock l : byAction.values()) {
                if (l.getOwner() == owner.longValue() && state(l, now) == LockState.effective_lock) {
                    l.setLastHeartbeat(now);
                    renewed = true;
                }
            }
        }
        return renewed;
    }

    @Override
    public synchronized boolean check(Long owner, Long resourceId) {
        Map<Integer, Lock> byAction = resourceId == null ? null : locks.get(resourceId);
        if (byAction == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        for (Lock l : byAction.values()) {
            if (state(l, now) == LockState.effective_lock && (owner == null || l.getOwner() != owner.longValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized Lock getLock(long resourceId, int action) {
        Map<Integer, Lock> byAction = locks.get(resourceId);
        if (byAction == null) {
            return null;
        }
        Lock l = byAction.get(action);
        if (l == null) {
            return null;
        }
        if (state(l, System.currentTimeMillis()) != LockState.effective_lock) {
            byAction.remove(action);
            if (byAction.isEmpty()) {
                locks.remove(resourceId);
            }
            return null;
        }
        return l;
    }

    @Override
    public synchronized List<Lock> getLocks(Long resourceId) {
        Map<Integer, Lock> byAction = resourceId == null ? null : locks.get(resourceId);
        return byAction == null ? new ArrayList<Lock>() : new ArrayList<Lock>(byAction.values());
    }

    @Override
    public synchronized LockState isValid(Lock lock) {
        if (lock == null) {
            return LockState.none_lock;
        }
        Map<Integer, Lock> byAction = locks.get(lock.getResourceId());
        if (byAction == null || byAction.get(lock.getAction()) != lock) {
            return LockState.none_lock;
        }
        return state(lock, System.currentTimeMillis());
    }

    private LockState state(Lock l, long now) {
        if (l.isHeartbeat()) {
            return now - l.getLastHeartbeat() <= heartbeatMillis() ? LockState.effective_lock : LockState.invalid_lock;
        }
        return now - l.getLockTime() <= timeoutMillis() ? LockState.effective_lock : LockState.invalid_lock;
    }

    @Override
    public synchronized void unlock(Long resourceId) {
        if (resourceId != null) {
            locks.remove(resourceId);
        }
    }

    @Override
    public synchronized void unlock(long resourceId, int action) {
        unlock(-1L, Long.valueOf(resourceId), action);
    }

    @Override
    public synchronized void unlock(long owner, Long resourceId, int action) {
        Map<Integer, Lock> byAction = resourceId == null ? null : locks.get(resourceId);
        if (byAction == null) {
            return;
        }
        Lock l = byAction.get(action);
        if (l != null && (owner == -1L || l.getOwner() == owner)) {
            byAction.remove(action);
        }
        if (byAction.isEmpty()) {
            locks.remove(resourceId);
        }
    }
}
