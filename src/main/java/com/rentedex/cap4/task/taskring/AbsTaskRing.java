/*
 * Base for the ring nodes of the task scheduler: each ring takes a sequence number from one
 * counter shared by all rings, and renders itself as a JSON status object whose type name and
 * depends list come from the subclass.
 */
package com.rentedex.cap4.task.taskring;

import com.rentedex.cap4.task.ITaskRing;
import com.rentedex.cap4.task.TaskLockObj;

import java.util.concurrent.atomic.AtomicLong;

public abstract class AbsTaskRing implements ITaskRing {
    /**
     * Static and atomic, so every ring in the JVM draws from the same counter and concurrent
     * initTaskNum calls never receive the same value.
     */
    private final static AtomicLong fNumGen = new AtomicLong(1);
    // 序号超过此值后回卷
    private final static long C_lMax_Rest = 9000000000000000000L;
    private final static long C_lRest_Step = 1000000L;
    private long fTaskNum;

    @Override
    public final long getTaskNum() {
        return fTaskNum;
    }

    public final void initTaskNum() {
        fTaskNum = fNumGen.incrementAndGet();
        long ftemp = fTaskNum;
        // Rolls the counter back once a number passes C_lMax_Rest, but only when that number is
        // one past a multiple of C_lRest_Step; e.g. drawing 9000000000001000001 sets the generator
        // to 1000002, so the next ring gets 1000003.
        if (ftemp > C_lMax_Rest && ftemp % C_lRest_Step == 1) {
            fNumGen.addAndGet(0 - C_lMax_Rest + 1);
        }
    }

    protected static final String C_sFormat_JSONMain = "{\"taskid\":%d,\"tasknum\":%d,\"type\":\"%s\",\"count\":%d,\"depends\":[%s]}";
    protected static final String C_sFormat_JSONItem = "{\"taskid\":%d,\"tasknum\":%d,\"formdefineid\":%d}";

    /**
     * taskid falls back to 0 when there is no lock info, and the subclass depends text goes inside
     * the brackets, so it must be comma-joined items or "" for an empty array.
     */
    @Override
    public final String getTaskJSonInfo(int aCount) {
        TaskLockObj fInfo = this.getLockInfo();
        return String.format(C_sFormat_JSONMain, fInfo == null ? 0 : fInfo.getTaskId(), fTaskNum,
            this.getShowName(), aCount, this.getDependsJSonInfo());
    }

    //子类实现的方法
    public abstract String getDependsJSonInfo();

    public abstract String getShowName();

    public static void main(String[] args) {

    }
}
