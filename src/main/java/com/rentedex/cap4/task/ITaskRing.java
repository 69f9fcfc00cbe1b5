package com.rentedex.cap4.task;

/**
 * 环形队列中的执行单元（主环、阴影环、阻塞环）
 */
public interface ITaskRing {

    /**
     * 入队时分配的序号，便于排序查询
     */
    long getTaskNum();

    /**
     * 队首环的展示信息（JSON）
     * @param aCount 队列中环的个数
     */
    String getTaskJSonInfo(int aCount);

    /**
     * 锁信息：表单定义、任务、数据
     */
    TaskLockObj getLockInfo();

    /**
     * 按当前正在执行的任务判断是否允许执行
     */
    boolean allowExecute(RunningTaskInfo[] aRunningTasks);

    /**
     * 执行前的准备，返回false时任务重新放回待分析队列
     */
    boolean preExecTask();

    /**
     * 执行，返回任务状态
     */
    int run();

    /**
     * 执行后的通知
     */
    void afterRun();

    /**
     * 执行单元
     */
    IQueueExecItem getQueueExecItem();
}
