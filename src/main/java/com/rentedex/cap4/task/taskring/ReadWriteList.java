/*
 * Wraps an ArrayList with a ReentrantReadWriteLock so several readers can query it at once, while
 * add and remove take the exclusive write lock. Each method locks around a single list call, so a
 * sequence such as size followed by getNotThrow is not atomic. For that reason getNotThrow checks
 * bounds inside its own lock.
 */
package com.rentedex.cap4.task.taskring;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 读写锁保护的列表：读多写少（表单定义队列的轮询）
 */
public class ReadWriteList<T> {

    private final List<T> list = new ArrayList<T>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public boolean add(T item) {
        lock.writeLock().lock();
        try {
            return list.add(item);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean remove(T item) {
        lock.writeLock().lock();
        try {
            return list.remove(item);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public int size() {
        lock.readLock().lock();
        try {
            return list.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isEmpty() {
        lock.readLock().lock();
        try {
            return list.isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 按索引取值，越界时返回null而不抛异常
     */
    public T getNotThrow(int index) {
        lock.readLock().lock();
        try {
            // Bounds are checked under the same read lock as the get, so a concurrent remove
            // cannot shrink the list between the check and the read.
            if (index < 0 || index >= list.size()) {
                return null;
            }
            return list.get(index);
        } finally {
            lock.readLock().unlock();
        }
    }

    public T[] toArray(T[] array) {
        lock.readLock().lock();
        try {
            // Returns a copy, so changes made to the list after the call do not appear in the
            // result.
            return list.toArray(array);
        } finally {
            lock.readLock().unlock();
        }
    }
}
