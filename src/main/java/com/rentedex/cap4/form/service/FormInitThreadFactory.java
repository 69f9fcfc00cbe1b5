package com.rentedex.cap4.form.service;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads of the pools that load forms, resources and formulas at start-up: named
 * "cap4-form-init-N", daemon, so that a pool left open never keeps the program alive.
 */
public class FormInitThreadFactory implements ThreadFactory {

    private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String namePrefix;

    private final ThreadGroup group;

    public FormInitThreadFactory() {
        SecurityManager s = System.getSecurityManager();
        group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        // POOL_NUMBER is shared by all factories, so each factory gets its own number. The third
        // thread of the second factory is "cap4-form-init-2-3".
        namePrefix = "cap4-form-init-" + POOL_NUMBER.getAndIncrement() + "-";
    }

    @Override
    public Thread newThread(Runnable r) {
        // Stack size 0 means the platform default.
        Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
        t.setDaemon(true);
        // A new thread takes its creator's priority, so it is reset to normal.
        if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);
        }
        return t;
    }
}
