/*
 * Runs the background pipeline that turns form trigger events into trigger tasks and executes them
 * on worker threads. Events arrive through addTaskEvent, or are reloaded at startup, and go into
 * eventQueue; one TaskEventExecutor turns each event into tasks, saves them and puts them in
 * rawTaskQueue. ExecuteQueueLoader sends parallel tasks to the shared "all" queue drained by
 * TaskExecutor threads, and all other tasks to needAnalysisTaskQueue. There
 * AnalysisTaskQueueThread builds main, shadow and block rings that TaskRingExecutor threads run.
 * All loops share the exit flag; init starts them and destroy stops them, and the injected
 * managers must be set before init.
 */
package com.rentedex.cap4.task;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerTaskDAO;
import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.cap4.form.po.CAPFormTriggerTask;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.monitor.utils.CAP4MonitorUtil;
import com.rentedex.cap4.task.taskring.BlockRing;
import com.rentedex.cap4.task.taskring.MainRing;
import com.rentedex.cap4.task.taskring.QueueSourceItem;
import com.rentedex.cap4.task.taskring.ShadowRing;
import com.rentedex.cap4.task.taskring.TaskRingMonitor;
import com.rentedex.cap4.task.taskring.TaskRingQueues;
import com.rentedex.ctp.cluster.ClusterConfigBean;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.modules.trigger.FormTriggerEventObject;
import com.rentedex.ctp.form.modules.trigger.FormTriggerExecuteAdapter;
import com.rentedex.ctp.form.modules.trigger.FormTriggerExecuteUtil;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTask;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTaskObject;
import com.rentedex.ctp.form.monitor.service.JMMonitorService;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMCallingObj;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackUtils;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.songjian.utils.ArrayListFixType;

/**
 * 任务执行管理类
 */
public class TaskExecuteManagerImpl implements TaskExecuteManager, FormTriggerExecuteAdapter {

    private final static Log log = LogFactory.getLog(TaskExecuteManagerImpl.class);
    private TaskEventManager taskEventManager;
    private BusinessManager businessManager4;
    private CAP4FormCacheManager cap4FormCacheManager;
    private FormCacheManager formCacheManager;
    private CAP4FormTriggerTaskDAO cap4FormTriggerTaskDAO;

    /**
     * Looked up from AppContext when this object is constructed, so that bean must already exist
     * at that time rather than only when init runs.
     */
    private JMMonitorService jmMonitorService = (JMMonitorService) AppContext.getBean("jmMonitorService");

    /**
     * 线程数
     */
    private static final int threadCount = Runtime.getRuntime().availableProcessors() > 5 ? 5 : Runtime.getRuntime().availableProcessors();
    /**
     * 互斥线程数，暂时不用了
     */
    private static final int executeThreadCount = 1;
    /**
     * 待执行任务等待线程休眠时间
     */
    private static final int threadSleepTime = 5000;
    /**
     * 是否退出
     */
    private AtomicBoolean exit = new AtomicBoolean(false);
    /**
     * 待处理事件线程池
     */
    private final ExecutorService esEvent = Executors.newFixedThreadPool(threadCount, new EventThreadFactory());
    /**
     * 待执行的任务加载线程池
     */
    private final ExecutorService esPreTask = Executors.newFixedThreadPool(threadCount, new PreTaskThreadFactory());
    /**
     * 待执行的任务并行执行线程池
     */
    private final ExecutorService esTask = Executors.newFixedThreadPool(threadCount, new TaskThreadFactory());
    /**
     * 待执行的任务串行执行线程池（命令模式，每一个线程可执行串行，保证执行顺序，和数据入库顺序）
     */
    private final ExecutorService esTaskRing = Executors.newFixedThreadPool(threadCount, new TaskRingThreadFactory());

    /**
     * 待处理的事件
     */
    private BlockingQueue<FormTriggerEventObject> eventQueue = new LinkedBlockingQueue<>();
    /**
     * Staging list for reloaded events: initTaskEvent fills it from the database, and
     * loadOldEventList merges more events into it, sorts it by push time, moves it into eventQueue
     * and clears it.
     */
    private List<FormTriggerEventObject> eventList2Queue = new ArrayList<>();
    /**
     * 待执行任务队列，从数据库被加载到内存中
     */
    private BlockingQueue<FormTriggerTaskObject> rawTaskQueue = new LinkedBlockingQueue<>();
    /**
     * 虚拟分配给具体的工作线程后的并行任务队列
     */
    private Map<String, BlockingQueue<FormTriggerTaskObject>> taskExecuteQueues = new ConcurrentHashMap<>();
    /**
     * 虚拟分配给具体的工作线程的私有串行队列
     */
    private Map<String, BlockingQueue<FormTriggerTaskObject>> taskExecutingQueues = new ConcurrentHashMap<>();
    /**
     * 需要分析并将主任务分配给工作线程的原始任务队列
     */
    private BlockingQueue<FormTriggerTaskObject> needAnalysisTaskQueue = new LinkedBlockingQueue<>();


    /**
     * Created in executeAnalysisAndGroupTask, woken early by addTaskEvent through
     * notifyPreTaskThread, and interrupted by destroy.
     */
    private AnalysisTaskQueueThread analysisTaskThread;

    /**
     * 队列处理类，用于生成存储分配任务
     */
    private TaskRingQueues taskRingQueues = new TaskRingQueues();

    /**
     * The consumer threads start before initTaskEvent reloads unfinished work, so reloaded tasks
     * are taken as soon as they are queued. The event pool and loader pool each get one runnable,
     * while TaskExecutor and TaskRingExecutor each get threadCount runnables. threadCount is the
     * processor count capped at 5, so 8 cores give 5 and 4 cores give 4.
     */
    @Override
    public void init() throws BusinessException {
        //待处理的事件
        executeTaskEvent();
        //待执行的任务是否存在执行顺序依赖
        executePreTask();
        //分配待执行的任务的工作线程
        executeAnalysisAndGroupTask();
        //分配任务的工作线程执行任务
        executeTask();
        //服务器重启后，没来得及处理的事件重新加入处理
        initTaskEvent();
        // Registers this instance with FormTriggerExecuteUtil, after the threads are already
        // running.
        FormTriggerExecuteUtil.setTriggerExecuteAdapter(this);

        //设置队列处理类参数
        TaskRingMonitor.getInstance().init(threadCount, this.taskRingQueues, this.needAnalysisTaskQueue);
    }

    /**
     * Reloads unfinished work from the database only on a standalone or main cluster node. Tasks
     * go straight into rawTaskQueue, while pending events are only staged in eventList2Queue.
     * Staged events reach eventQueue only when loadOldEventList is called.
     */
    protected void initTaskEvent() throws BusinessException {
        try {
            JMTrackUtils.getAndNew(new String[]{"跟踪SQL","任务事件初始化触发队列"});
            ClusterConfigBean clusterConfigBean = ClusterConfigBean.getInstance();
            // True when clustering is off, or when this node is the main node. With clustering on
            // and this node not the main node, the value is false and the method returns before
            // loading anything.
            boolean result = !clusterConfigBean.isClusterEnabled() || clusterConfigBean.isClusterMain();
            //只需要在主节点中加载异常任务
            if(!result){
                log.info("当前服务器不是主节点，无需加载历史事件任务");
                return ;
            }
            log.info("开始获取待排任务");
            //服务器重启，没有处理完毕的任务，从库里重新加载
            List<Task> tasks = taskEventManager.getExecuteTasks();
            for (Task task : tasks) {
                try {
                    // rawTaskQueue is unbounded, so put does not wait for space. An interrupt is
                    // logged, that task is skipped, and the loop goes on with the next one.
                    rawTaskQueue.put(task);
                } catch (InterruptedException e) {
                    log.error("获取待排任务异常", e);
                }
            }
            log.info("开始获取待处理事件");
            //服务器重启，没有处理完毕的事件，从库里重新获取
            List<TaskEvent> taskEvents = taskEventManager.getPendingEvent();
            for (TaskEvent taskEvent : taskEvents) {
                try {
                    // Only staged here; nothing is put on eventQueue until loadOldEventList runs.
                    eventList2Queue.add(taskEvent);
                } catch (Exception e) {
                    log.error("获取待处理事件异常", e);
                }

            }
        } finally {
            // Runs on every path, including the early return on a non-main node, so the tracking
            // opened above is always cleared.
            JMTrackUtils.clearTrack();
        }

    }

    /**
     * exit is set first, so every loop stops at its next check. shutdownNow interrupts threads
     * blocked in take or wait. esTask only gets shutdown, so its TaskExecutor threads are not
     * interrupted and end after their current pass, which may include a sleep of up to 5 s in
     * sleepIfNull. The analysis thread is not in a pool and is interrupted directly to break its
     * timed wait.
     */
    public void destroy() throws BusinessException {
        exit.set(true);
        esEvent.shutdownNow();
        esPreTask.shutdownNow();
        esTask.shutdown();
        this.analysisTaskThread.interrupt();
        esTaskRing.shutdownNow();
    }

    /**
     * Merges the given events with the staged ones and sorts them in ascending push time, so
     * events pushed at t=5 and t=1 are queued as t=1 and then t=5. The whole list goes into
     * eventQueue and is then cleared, so each staged event is handed on once.
     */
    public void loadOldEventList(List<? extends FormTriggerEventObject> eventList) {
        eventList2Queue.addAll(eventList);
        Collections.sort(eventList2Queue, new Comparator<FormTriggerEventObject>() {
            @Override
            public int compare(FormTriggerEventObject o1, FormTriggerEventObject o2) {
                return o1.getPushTime().compareTo(o2.getPushTime());
            }
        });
        eventQueue.addAll(eventList2Queue);
        eventList2Queue.clear();
    }

    /**
     * 业务对象保存之后触发更新事件，写入事件队列
     *
     * @param aFormTriggerObj
     */
    public void pushTriggerEvent(FormTriggerEventObject aFormTriggerObj) {
        // A BusinessException from addTaskEvent is only logged, so the caller never sees the
        // failure and the event may not be queued.
        try {
            addTaskEvent(aFormTriggerObj);
        } catch (BusinessException e) {
            log.error("", e);
        }
    }

    /**
     * 待处理的事件
     */
    protected void executeTaskEvent() {
        // Only one executor is submitted, so events are parsed one at a time in queue order, even
        // though the pool has threadCount threads.
        TaskEventExecutor taskEventExecutor = new TaskEventExecutor();
        esEvent.submit(taskEventExecutor);
    }

    /**
     * 事件执行器（线程）
     */
    protected class TaskEventExecutor implements Runnable {

        /**
         * take blocks until an event arrives. Any Throwable is logged so that this single event
         * thread keeps running.
         */
        @Override
        public void run() {
            while (!exit.get()) {
                try {
                    FormTriggerEventObject formTriggerEventObject = eventQueue.take();
                    runEventTransferTask(formTriggerEventObject);
                } catch (Throwable e) {
                    log.error("待处理事件解析异常，继续解析" + e.getMessage(), e);
                }
            }
        }

        /**
         * An in-memory event produces its own tasks through exec. Any other event is cast to
         * TaskEvent and converted by taskEventManager.eventTransferTask. In both cases each task
         * is saved through taskEventManager before it is put on rawTaskQueue for
         * ExecuteQueueLoader.
         */
        private void runEventTransferTask(FormTriggerEventObject formTriggerEventObject)
                throws BusinessException {
            JMCallingObj jmCallingObj = null;
            try {
                jmCallingObj = jmMonitorService.putJMCall(formTriggerEventObject.getFormId(),
                        "触发事件解析", "TaskEventExecutor.eventTransferTask", "");
                log.info("开始解析：" + formTriggerEventObject.toString());
                Long singleStart = System.currentTimeMillis();
                // The pool thread is reused for every event, so thread context left by the
                // previous event is cleared first.
                AppContext.clearThreadContext();
                if (formTriggerEventObject.isInMemory()) {
                    List<FormTriggerTaskObject> formTriggerTaskObjects = formTriggerEventObject.exec();
                    for (FormTriggerTaskObject task : formTriggerTaskObjects) {
                        taskEventManager.save(task);
                        rawTaskQueue.put(task);
                    }
                } else {
                    //旧模式事件
                    TaskEvent taskEvent = (TaskEvent) formTriggerEventObject;
                    // Only CAP4 events get SQL tracking tags. The business config tag is added
                    // only when a config exists for the form.
                    if(taskEvent instanceof CAPFormTriggerEvent) {
                        CAPFormTriggerEvent capFormTriggerEvent = (CAPFormTriggerEvent) taskEvent;
                        BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(capFormTriggerEvent.getFormId());
                        FormBean formBean = cap4FormCacheManager.getForm(capFormTriggerEvent.getFormId());
                        if(null != bizConfigBean) {
                            JMTrackUtils.getAndNew(new String[]{"跟踪SQL", "解析任务事件",
                                    CAP4MonitorUtil.contactTag(bizConfigBean),
                                    CAP4MonitorUtil.contactTag(formBean)
                            });
                        } else {
                            JMTrackUtils.getAndNew(new String[]{"跟踪SQL", "解析任务事件",
                                    CAP4MonitorUtil.contactTag(formBean)
                            });
                        }
                    }
                    List<Task> tasks = taskEventManager.eventTransferTask(taskEvent);
                    for (Task task : tasks) {
                        taskEventManager.save(task);
                        rawTaskQueue.put(task);
                    }
                }
                Long singleEnd = System.currentTimeMillis();
                log.info("耗时:" + (singleEnd - singleStart));
            } catch (Throwable e) {
                log.error("待处理事件解析异常，继续解析" + e.getMessage(), e);
            } finally {
                // The monitor call and the tracking are ended on success and on failure alike.
                jmMonitorService.endJMCall(jmCallingObj);
                JMTrackUtils.clearTrack();
            }
        }
    }

    /**
     * 待执行的任务是否存在执行顺序依赖
     */
    protected void executePreTask() {
        // One loader moves tasks from rawTaskQueue to the execution queues.
        ExecuteQueueLoader loader = new ExecuteQueueLoader();
        esPreTask.submit(loader);
    }

    /**
     * 执行顺序线程（线程）
     */
    protected class ExecuteQueueLoader implements Runnable {

        /**
         * Parallel tasks all go under the fixed key "all", so this loader creates at most that one
         * entry in taskExecuteQueues. Tasks that cannot run in parallel go to
         * needAnalysisTaskQueue, which is unbounded, so add does not fail for lack of space.
         */
        @Override
        public void run() {
            while (!exit.get()) {
                try {
                    //取数据库检索出来的原始任务，准备执行
                    FormTriggerTaskObject task = rawTaskQueue.take();
                    //可并行执行的任务，放入默认队列等待执行
                    if (task.canParallel()) {
                        //执行顺序的key
                        String key = "all";
                        // The "all" queue is created lazily when the first parallel task arrives.
                        if (!taskExecuteQueues.containsKey(key)) {
                            taskExecuteQueues.put(key, new LinkedBlockingQueue<FormTriggerTaskObject>());
                        }
                        taskExecuteQueues.get(key).put(task);
                    } else {
                        //不可并行的任务，放入待分析队列，分配给工作线程执行
                        needAnalysisTaskQueue.add(task);
                    }
                } catch (Exception e) {
                    log.error("触发任务装载异常" + e.getMessage(), e);
                }
            }
        }

    }

    /**
     * 待串行执行的任务已被放入串行队列，但是这里的串行，只是串行顺序为排序后的串行顺序
     */
    protected void executeTask() {
        // threadCount TaskExecutors are started, and they all poll the same queues in
        // taskExecuteQueues.
        for (int i = 0; i < threadCount; i++) {
            TaskExecutor executor = new TaskExecutor();
            esTask.submit(executor);
        }
    }

    /**
     * 待执行的任务由线程完成
     */
    protected class TaskExecutor implements Runnable {
        /**
         * Each pass first sleeps 5 s if no queue has items. It then takes one task from each queue
         * whose key is not marked in taskExecutingQueues. A key is marked only while a
         * non-parallel task from it is running, and it is unmarked in the finally block, so other
         * executors skip that queue meanwhile.
         */
        @Override
        public void run() {
            while (!exit.get()) {
                try {
                    //workThread所操作的队列没有等待执行
                    sleepIfNull(taskExecuteQueues);
                    for (Map.Entry<String, BlockingQueue<FormTriggerTaskObject>> entry : taskExecuteQueues.entrySet()) {
                        //该队列正在执行则跳过
                        if (taskExecutingQueues.containsKey(entry.getKey())) {
                            continue;
                        }
                        BlockingQueue<FormTriggerTaskObject> queue = entry.getValue();
                        FormTriggerTaskObject formTriggerTaskObject = queue.poll();
                        if (formTriggerTaskObject != null) {
                            Long singleStart = System.currentTimeMillis();
                            FormTriggerTask task = (FormTriggerTask) formTriggerTaskObject;
                            JMCallingObj jmCallingObj = null;
                            try {
                                //串行执行任务
                                if(!task.canParallel()) {
                                    taskExecutingQueues.put(entry.getKey(), entry.getValue());
                                }
                                jmCallingObj = jmMonitorService.putJMCall(task.getSourceFormId(),
                                        task.getActionName() + "|" + task.getTriggerName(), "TaskExecutor.execTask", task.getSourceUserName());
                                log.info("开始执行任务：" + task.toString());
                                //执行任务
                                if (cap4FormCacheManager.getForm(task.getSourceFormId()) == null && FormTriggerBean.TriggerEventSourceEnum.cap3.getKey().equals(task.getSourceType())) {
                                    int result = task.exec(true);
                                    if (result == CAPFormTriggerTask.TriggerTaskState.executeNext.getKey()) {
                                        //如果其中一次执行停止，放在队列的最后去执行
                                        queue.offer(task);
                                    } else {
                                        task.setState(result);
                                    }
                                } else {
                                    // The state is preset to executeFail, so if handleTask throws,
                                    // the finally block saves a failed state instead of the
                                    // previous one.
                                    CAPFormTriggerTask capFormTriggerTask = null;
                                    if (task instanceof CAPFormTriggerTask) {
                                        //捕获异常后的设置
                                        capFormTriggerTask = (CAPFormTriggerTask) task;
                                        capFormTriggerTask.setState(CAPFormTriggerTask.TriggerTaskState.executeFail.getKey());
                                    }
                                    // A failure while building monitoring tags is logged and does
                                    // not stop the task from running.
                                    try{
                                        BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(capFormTriggerTask.getSourceFormId());
                                        FormBean formBean = cap4FormCacheManager.getForm(capFormTriggerTask.getSourceFormId());
                                        if(null != bizConfigBean) {
                                            JMTrackUtils.getAndNew(new String[]{"跟踪SQL","执行任务"
                                                    , CAP4MonitorUtil.contactTag(bizConfigBean), CAP4MonitorUtil.contactTag(formBean)});
                                        } else {
                                            JMTrackUtils.getAndNew(new String[]{"跟踪SQL","执行任务"
                                                    , CAP4MonitorUtil.contactTag(formBean)});
                                        }
                                    } catch (Throwable e) {
                                        log.error("监控植入失败"+e.getMessage(), e);
                                    }
                                    int result = taskEventManager.handleTask(capFormTriggerTask, true);
                                    if (result == CAPFormTriggerTask.TriggerTaskState.executeNext.getKey()) {
                                        //如果其中一次执行停止，放在队列的最后去执行
                                        queue.offer(task);
                                    } else {
                                        capFormTriggerTask.setState(result);
                                    }
                                }
                            } catch (Throwable e) {
                                log.error("触发任务执行异常2：" + task.getId() + e.getMessage(), e);
                            } finally {
                                // The task state is written through the DAO after every attempt,
                                // including an executeNext retry. The key is then unmarked and the
                                // time and state name are logged. The inner finally ends the
                                // monitor call even if the update throws.
                                try {
                                    //修改任务状态
                                    cap4FormTriggerTaskDAO.update(task);
                                    taskExecutingQueues.remove(entry.getKey());
                                    Long singleEnd = System.currentTimeMillis();
                                    log.info("执行任务：" + task.getId() + " 结束：" + CAPFormTriggerTask.TriggerTaskState.getByKey(task.getState()).getName() + " 耗时:" + (singleEnd - singleStart));
                                    JMTrackUtils.clearTrack();
                                } finally {
                                    if(jmCallingObj!=null) {
                                        jmMonitorService.endJMCall(jmCallingObj);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Catches failures outside a single task, such as in sleepIfNull or the map
                    // scan, so the executor thread keeps looping.
                    log.error("触发任务执行线程异常" + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 待执行的任务
     */
    protected void executeAnalysisAndGroupTask() {
        // Starts one analysis thread, which builds rings, and threadCount TaskRingExecutors, which
        // run them from taskRingQueues.
        this.analysisTaskThread = new AnalysisTaskQueueThread();
        startAnalysisThread();
        for (int i = 0; i < threadCount; i++) {
            TaskRingExecutor executor = new TaskRingExecutor();
            esTaskRing.submit(executor);
        }
    }

    /**
     * 启动队列分析线程
     */
    private void startAnalysisThread() {
        // A Thread object cannot be started twice, so a TERMINATED one is replaced by a new
        // instance. Only a thread whose state read here is NEW is started in this call.
        Thread.State state = this.analysisTaskThread.getState();
        if(state == Thread.State.TERMINATED) {
            this.analysisTaskThread = new AnalysisTaskQueueThread();
        }
        if(state == Thread.State.NEW) {
            this.analysisTaskThread.start();
        }
    }

    /**
     * 队列分析线程通知，有待执行任务
     */
    private void notifyPreTaskThread() {
        // Wakes the analysis thread before its 3 s wait ends. The null check covers events added
        // before init has created the thread.
        if(this.analysisTaskThread != null) {
            this.analysisTaskThread.notifyRun();
        }
    }

    /**
     * 待处理任务队列分析线程
     */
    public class AnalysisTaskQueueThread extends Thread {
        /**
         * Set after an empty analysis pass, so the next pass first waits up to 3 s or until
         * notifyRun clears it.
         */
        private AtomicBoolean waitState;

        /**
         * Daemon, so this thread alone does not keep the JVM running.
         */
        public AnalysisTaskQueueThread() {
            this.setName("AnalysisTaskQueueThread");
            this.setDaemon(true);
            this.waitState = new AtomicBoolean(false);
        }

        /**
         * Each pass analyses at most one task taken from needAnalysisTaskQueue and turns it into
         * rings. Each ring is put into taskRingQueues, and the ring executors are woken after
         * every single put. An empty result sets waitState, so the next pass waits instead of
         * spinning.
         */
        @Override
        public void run() {
            while (!exit.get()) {
                try {
                    if (this.waitState.get()) {
                        synchronized (this) {
                            try {
                                // wait releases the monitor while it sleeps. The 3 s timeout still
                                // bounds the pause if a notify comes before the wait starts.
                                // Exceptions, including interrupts, are swallowed, and the loop
                                // then checks exit.
                                wait(3000L);
                            } catch (Exception e) {
                            }
                        }
                    }

                    //分析待执行队列，生成队列容器
                    ArrayList<ITaskRing> taskRings = analysisTask();
                    if(Strings.isEmpty(taskRings)) {
                        this.waitState.set(true);
                        continue;
                    }
                    //将队列容器放入处理对象
                    for (ITaskRing fTaskRingItem : taskRings) {
                        taskRingQueues.putRing(fTaskRingItem);
                        notifyRingExecutorRun();
                    }

                    this.waitState.set(false);
                } catch (Throwable e) {
                    log.error("触发任务预排异常" + e.getMessage(), e);
                }
            }
        }

        /**
         * 唤醒队列线程分析
         */
        final void notifyRun() {
            // waitState is cleared and notifyAll is called inside the same monitor that run waits
            // on, so a waiting run pass wakes at once.
            synchronized (this) {
                this.waitState.set(false);
                notifyAll();
            }
        }
    }

    /**
     * First walks a copy of needAnalysisTaskQueue in order. The copy holds the same task objects,
     * so changes reach the queued tasks. An unscheduled task whose target form differs from the
     * previous task's gets a dependency on that previous task's form and task id, and is marked
     * scheduled so it is linked only once. For A(form1), B(form2), C(form2), B depends on A and C
     * gets nothing; the head task is never linked.
     */
    private ArrayList<ITaskRing> analysisTask() {

        if (Strings.isEmpty(this.needAnalysisTaskQueue)) {
            return new ArrayList<ITaskRing>();
        }

        FormTriggerTaskObject tempTask = null;
        BlockingQueue<FormTriggerTaskObject> tempTaskQueue = new LinkedBlockingQueue<>(this.needAnalysisTaskQueue);
        for(FormTriggerTaskObject taskObject : tempTaskQueue) {
            if(tempTask != null && taskObject != null && !taskObject.isScheduled() && !tempTask.getTargetFormId().equals(taskObject.getTargetFormId())) {
                taskObject.getDependTasks().add(new TaskLockObj(tempTask.getTargetFormId(), tempTask.getTaskId()));
                taskObject.setScheduled(true);
            }
            tempTask = taskObject;
        }

        // peek returns null when another thread has emptied the queue since the check above.
        FormTriggerTaskObject task = this.needAnalysisTaskQueue.peek();
        if (task == null) {
            return new ArrayList<>();
        }
        try {
            // Removes the head, waiting up to 1 s; if the queue is still empty the method returns
            // no rings.
            task = this.needAnalysisTaskQueue.poll(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        if (task == null) {
            return new ArrayList<>();
        }
        //准备资源数据,会处理主从关系，生成对应的容器对象集合
        IQueueSourceItem sourceItem = new QueueSourceItem();
        // A null or empty result produces no rings. Otherwise each prepared item adds its own
        // group of rings to the result.
        PrepareItem[] prepareResult = sourceItem.prepareData(task);
        if(prepareResult != null && prepareResult.length > 0) {
            ArrayList<ITaskRing> result = new ArrayList<>();

            for(PrepareItem prepareItem : prepareResult) {
                analysisTaskItem(result, prepareItem);
            }
            return result;
        }

        return new ArrayList<>();

    }

    /**
     * 分析处理任务生成容器，包括子任务容器和依赖容器
     * @param result
     * @param prepareItem
     */
    private void analysisTaskItem(ArrayList<ITaskRing> result, PrepareItem prepareItem) {
        // Builds one MainRing for the prepared execution item and its lock. It adds a ShadowRing
        // for each dependency and a BlockRing for each block task, each one pointing back to the
        // main ring. The main ring gets both arrays through putRings, with null for a missing
        // kind. The result holds the main ring, then the shadows, then the blocks; two
        // dependencies and one block give four rings.
        if(prepareItem == null) {
            return;
        }

        MainRing mainRing = new MainRing(this.taskRingQueues, prepareItem.getExecItem(), prepareItem.getLockInfo());
        result.add(mainRing);

        ArrayListFixType<ShadowRing> shadowRings = null;
        TaskLockObj[] taskLockObjArray = prepareItem.getDependTasks();
        if(taskLockObjArray != null && taskLockObjArray.length > 0) {
            shadowRings = new ArrayListFixType<>(taskLockObjArray.length, ShadowRing.class);
            for(TaskLockObj dependItem : taskLockObjArray) {
                ShadowRing shadowItem = new ShadowRing(this.taskRingQueues, mainRing, dependItem.getFormId(), dependItem.getTaskId(), dependItem.getDataId());
                shadowRings.add(shadowItem);
            }
        }

        ArrayListFixType<BlockRing> blockRings = null;
        taskLockObjArray = prepareItem.getBlockTasks();
        if(taskLockObjArray != null && taskLockObjArray.length > 0) {
            blockRings = new ArrayListFixType<>(10, BlockRing.class);
            for(TaskLockObj blockItem : taskLockObjArray) {
                BlockRing fBlockRingItem = new BlockRing(this.taskRingQueues, mainRing, blockItem.getFormId(), blockItem.getTaskId(), blockItem.getDataId());
                blockRings.add(fBlockRingItem);
            }
        }

        mainRing.putRings(shadowRings==null?null:shadowRings.exportArray(), blockRings==null?null:blockRings.exportArray());

        if(shadowRings != null) {
            result.addAll(shadowRings);
        }
        if(blockRings != null) {
            result.addAll(blockRings);
        }

    }

    /**
     * One monitor is shared by all TaskRingExecutors to sleep when no ring is ready and by
     * notifyRingExecutorRun to wake them.
     */
    private final Object executorLockObj = new Object();

    /**
     * notifyAll wakes every waiting executor; each one rechecks getRing, and those that find
     * nothing wait again.
     */
    private void notifyRingExecutorRun() {
        synchronized (this.executorLockObj) {
            try {
                this.executorLockObj.notifyAll();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 待执行串行队列任务由线程完成
     */
    protected class TaskRingExecutor implements Runnable {
        /**
         * getRing is tried once without the lock and then again under executorLockObj before
         * waiting. notifyRingExecutorRun takes the same lock, so a ring put and notified before
         * this block is entered is found by the second check instead of being missed. The wait has
         * no timeout, and a thread that wakes without a ring loops back and tries again.
         */
        @Override
        public void run() {
            while (!exit.get()) {
                try {
                    ITaskRing taskRing = taskRingQueues.getRing();
                    if (taskRing == null) {
                        synchronized (executorLockObj) {
                            taskRing = taskRingQueues.getRing();
                            if (taskRing == null) {
                                try {
                                    executorLockObj.wait();
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (taskRing == null) {
                            continue;
                        }
                    }

                    // Defaults to executeSuccess, so a ring that throws is logged but not
                    // requeued. If preExecTask returns false the result becomes executeNext, and
                    // the task object goes back to needAnalysisTaskQueue. The analysis thread
                    // picks it up on a later pass, at most about 3 s later if it is waiting.
                    int result = CAPFormTriggerTask.TriggerTaskState.executeSuccess.getKey();
                    try {
                        //非依赖时，需要处理事件
                        boolean preFlag = taskRing.preExecTask();
                        if (preFlag) {
                            result = taskRing.run();
                        } else {
                            result = CAPFormTriggerTask.TriggerTaskState.executeNext.getKey();
                        }
                    } catch (Throwable e) {
                        log.error("触发任务执行异常." + e.getMessage(), e);
                    } finally {
                        if (result == CAPFormTriggerTask.TriggerTaskState.executeNext.getKey()) {
                            //如果其中一次执行停止，重新放回待分析队列
                            needAnalysisTaskQueue.add(taskRing.getQueueExecItem().getTaskObject());
                        }
                        // The ring is removed from the running set and afterRun is called whatever
                        // the outcome.
                        taskRingQueues.removeRunningTask(taskRing);
                        taskRing.afterRun();
                    }
                    //唤醒等待中的执行线程
                    notifyRingExecutorRun();

                } catch (Throwable e) {
                    log.error("触发任务执行线程异常", e);
                }
            }
        }
    }
    /**
     * 向待执行事件队列添加新事件
     *
     * @return
     * @throws BusinessException
     */
    @Override
    public boolean addTaskEvent(FormTriggerEventObject event) throws BusinessException {
        // In-memory events are only queued. Other events are first saved through
        // taskEventManager.addEvent; a save failure is rethrown as BusinessException and the event
        // is neither queued nor followed by a notify. offer on the unbounded eventQueue returns
        // true. The notify wakes the analysis thread; the event thread wakes on its own through
        // take.
        boolean result = false;
        if (event.isInMemory()) {
            result = eventQueue.offer(event);
        } else {
            try {
                //将cap4事件保存到数据库
                TaskEvent taskEvent = (TaskEvent) event;
                taskEventManager.addEvent(taskEvent);
                result = eventQueue.offer(event);
            } catch (Exception e) {
                log.error("保存CAP4触发事件异常", e);
                throw new BusinessException(e);
            }
        }
        notifyPreTaskThread();
        return result;
    }

    /**
     * 获取待执行的事件数量
     *
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = OrgConstants.Role_NAME.BusinessDesigner)
    public int getTaskEventCount() throws BusinessException {
        // Reads the stored count from taskEventManager on each call, not the in-memory queues.
        return taskEventManager.getExecuteTasksCount();
    }

    /**
     * 获取待执行的事件明细
     *
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = OrgConstants.Role_NAME.BusinessDesigner)
    public FlipInfo getTaskEvents(FlipInfo fi, Map<String, Object> param) throws BusinessException {
        return taskEventManager.getTaskEvents(fi, param);
    }

    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = OrgConstants.Role_NAME.BusinessDesigner)
    public int getTaskEventFullCount() throws BusinessException {
        // Returns the configured limit held in Constants, the same value the capacity checks below
        // compare against.
        return Constants.getTaskAndEventFullCount().get();
    }

    @Override
    public boolean isCapacityFull() throws BusinessException {
        // Full when the stored executing tasks plus pending events reach the limit. With a limit
        // of 1000, 700 tasks and 300 events give 1000 >= 1000, so the check reports full.
        int taskAndEventCount = taskEventManager.getExecuteTasksCount()
                + taskEventManager.getPendingEventCount();
        return taskAndEventCount >= Constants.getTaskAndEventFullCount().get();
    }

    @Override
    public boolean isCapacityFull(int taskCount) throws BusinessException {
        int taskAndEventCount = taskEventManager.getExecuteTasksCount()
                + taskEventManager.getPendingEventCount();
        // Adds the expected new tasks before comparing. With a limit of 1000, 990 stored items
        // plus 10 new ones reach 1000, so this reports full.
        return taskAndEventCount + taskCount >= Constants.getTaskAndEventFullCount().get();
    }

    @Override
    public boolean isCapacityFull(int taskCount, long formId) throws BusinessException {
        // Counts one task per trigger on the form for each record, so 3 records on a form with 4
        // triggers count as 12. The CAP4 cache is tried first and the other form cache second. A
        // form with no triggers checks only the current load.
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        if(formBean != null) {
            if(CollectionUtils.isEmpty(formBean.getFormTriggerIdList())) {
                return isCapacityFull();
            }
            return isCapacityFull(taskCount * formBean.getFormTriggerIdList().size());
        } else {
            com.rentedex.ctp.form.bean.FormBean formBean1 = formCacheManager.getForm(formId);
            if(CollectionUtils.isEmpty(formBean1.getTriggerList())) {
                return isCapacityFull();
            }
            return isCapacityFull(taskCount * formBean1.getTriggerList().size());
        }
    }

    @Override
    public int capacityLeft(int taskCount) throws BusinessException {
        int taskAndEventCount = taskEventManager.getExecuteTasksCount()
                + taskEventManager.getPendingEventCount();
        // Can be negative once over the limit. With a limit of 1000, 995 stored items and 10 new
        // ones, it returns 1000 - 995 - 10 = -5.
        return Constants.getTaskAndEventFullCount().get() - taskAndEventCount - taskCount;
    }

    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = OrgConstants.Role_NAME.BusinessDesigner)
    public int capacityLeft() throws BusinessException {
        return capacityLeft(0);
    }

    /**
     * 如果检测到队列为空就休眠5秒，防止一直空转
     *
     * @param object
     */
    private void sleepIfNull(Object object) {
        // Sleeps threadSleepTime (5000 ms) when the argument is null, an empty collection, an
        // empty map, or a map whose collection values are all empty. The first non-empty
        // collection value ends the scan without sleeping, so {"all": empty} sleeps and {"all":
        // [t]} does not. An interrupt during the sleep is logged and the method returns early.
        boolean needWait = false;
        boolean taskExecuteQueuesNull = true;
        if (object instanceof Collection) {
            needWait = ((Collection) object).isEmpty();
        } else if (object instanceof Map) {
            if (!((Map) object).isEmpty()) {
                needWait = false;
                Iterator iterator = ((Map) object).values().iterator();
                while (iterator.hasNext()) {
                    Object objectIn = iterator.next();
                    if (objectIn instanceof Collection) {
                        if (((Collection) objectIn).isEmpty()) {
                            needWait = true;
                            continue;
                        } else {
                            needWait = false;
                            taskExecuteQueuesNull = false;
                            break;
                        }
                    }
                }
            } else {
                needWait = true;
            }
        } else if (object == null) {
            needWait = true;
        }
        if (needWait) {
            try {
                Thread.sleep(threadSleepTime);
            } catch (InterruptedException e) {
                log.error("线程等待异常", e);
            }
        }
    }

    /**
     * Names pool threads Event:0, Event:1 and so on. The counter belongs to this factory, and
     * other settings such as the daemon flag are inherited from the creating thread.
     */
    public class EventThreadFactory implements ThreadFactory {
        private AtomicInteger tag = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("Event:" + tag.getAndIncrement());
            return thread;
        }
    }

    /**
     * Names loader threads PreTask:n, with the counter starting at 0 for this factory.
     */
    public class PreTaskThreadFactory implements ThreadFactory {
        private AtomicInteger tag = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("PreTask:" + tag.getAndIncrement());
            return thread;
        }
    }

    /**
     * Names parallel executor threads ExecuteTask:n, with the counter starting at 0 for this
     * factory.
     */
    public class TaskThreadFactory implements ThreadFactory {
        private AtomicInteger tag = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("ExecuteTask:" + tag.getAndIncrement());
            return thread;
        }
    }

    /**
     * Names ring executor threads ExecuteTaskRing:n, with the counter starting at 0 for this
     * factory.
     */
    public class TaskRingThreadFactory implements ThreadFactory {
        private AtomicInteger tag = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("ExecuteTaskRing:" + tag.getAndIncrement());
            return thread;
        }
    }


    /**
     * These dependencies are used from init onward, for example by initTaskEvent and the worker
     * threads, so they must be set before init runs.
     */
    public void setTaskEventManager(TaskEventManager taskEventManager) {
        this.taskEventManager = taskEventManager;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public void setCap4FormTriggerTaskDAO(CAP4FormTriggerTaskDAO cap4FormTriggerTaskDAO) {
        this.cap4FormTriggerTaskDAO = cap4FormTriggerTaskDAO;
    }

}
