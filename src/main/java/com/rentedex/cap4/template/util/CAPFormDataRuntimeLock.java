/*
 * Hands out one ReentrantLock per pair of current user id and form master id, so work on the same
 * form data by the same user runs one at a time while other users are not blocked. Entries stay in
 * a concurrent map until remove drops them. Because unlock and remove rebuild the key from the
 * current user, they must run under the same user that called lock.
 */
package com.rentedex.cap4.template.util;

import com.rentedex.ctp.common.AppContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CAPFormDataRuntimeLock {

    private Map<String, Lock> formDataLockMap = new ConcurrentHashMap<String, Lock>();

    public Lock lock(Long formMasterId) {
    	String key = this.getKey(formMasterId);
        Lock lock = formDataLockMap.get(key);
        if (lock == null) {
            lock = new ReentrantLock();
            // 并发时以先放入的锁为准
            Lock existing = formDataLockMap.putIfAbsent(key, lock);
            if (existing != null) {
                lock = existing;
            }
        } 
        lock.lock();
        return lock;
    }
    
    public void unlock(Long formMasterId) {
        Lock lock = formDataLockMap.get(this.getKey(formMasterId));
        if (lock != null) {
            lock.unlock();
        }
    }
    
    public void remove(Long formMasterId) {
    	formDataLockMap.remove(this.getKey(formMasterId));
    }

    public static CAPFormDataRuntimeLock getInstance() {
        return (CAPFormDataRuntimeLock) AppContext.getBean("capFormDataRuntimeLock");
    }
    
    public String getKey(Long formMasterId){
    	return AppContext.currentUserId() + "_" + formMasterId;
    }

}
