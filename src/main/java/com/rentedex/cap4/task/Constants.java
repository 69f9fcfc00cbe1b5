/*
 * Holds one process-wide, replaceable capacity limit for tasks and events, defaulting to 10000;
 * the getter returns the shared AtomicInteger itself, so callers can change it in place.
 */
package com.rentedex.cap4.task;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 常量管理类
 *
 */
public class Constants {

    private static AtomicInteger taskAndEventFullCount = new AtomicInteger(10000);//默认值1W

    /**
     * 队列的最大值
     */
    public static AtomicInteger getTaskAndEventFullCount() {
        return taskAndEventFullCount;
    }

    public static void setTaskAndEventFullCount(AtomicInteger taskAndEventFullCountIn) {
        Constants.taskAndEventFullCount = taskAndEventFullCountIn;
    }
}
