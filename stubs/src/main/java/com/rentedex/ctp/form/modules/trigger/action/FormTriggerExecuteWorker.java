/* Stand-in for the platform's trigger worker (runs the older engine's trigger tasks in the background): only the members this module calls. */
package com.rentedex.ctp.form.modules.trigger.action;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.trigger.FormTriggerEventObject;
import com.rentedex.ctp.form.modules.trigger.FormTriggerExecuteUtil;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTask;

/**
 * The background worker of triggers: fired trigger events wait in its queue until the trigger task
 * pipeline (FormTriggerExecuteUtil's adapter, the task ring) takes them, in the order they were
 * fired; trigger tasks and trigger jobs run on its thread.
 */
public class FormTriggerExecuteWorker {

    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerExecuteWorker.class);
    private static final FormTriggerExecuteWorker INSTANCE = new FormTriggerExecuteWorker();
    private static final long RETRY_MILLIS = 1000L;

    private final BlockingQueue<FormTriggerEventObject> events = new LinkedBlockingQueue<FormTriggerEventObject>();
    private volatile ExecutorService executor;
    private volatile Thread dispatcher;

    public static FormTriggerExecuteWorker getInstance() {
        return INSTANCE;
    }

    /** Starts the worker thread and the event dispatcher (once). */
    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "FormTriggerExecuteWorker");
                t.setDaemon(true);
                return t;
            });
            LOGGER.info("表单触发执行线程已启动");
        }
        if (dispatcher == null) {
            Thread t = new Thread(this::dispatch, "FormTriggerEventDispatcher");
            t.setDaemon(true);
            dispatcher = t;
            t.start();
        }
    }

    public boolean isStarted() {
        return executor != null;
    }

    /** Queues a fired trigger event for the task pipeline. */
    public void fireEvent(FormTriggerEventObject event) {
        if (event == null) {
            return;
        }
        events.add(event);
        if (dispatcher == null) {
            start();
        }
    }

    /** Events fired and not yet taken by the pipeline. */
    public int getPendingEventCount() {
        return events.size();
    }

    /** Hands the queued events to the pipeline in order; waits while no pipeline is registered. */
    private void dispatch() {
        while (dispatcher == Thread.currentThread()) {
            try {
                FormTriggerEventObject event = events.poll(RETRY_MILLIS, TimeUnit.MILLISECONDS);
                if (event == null) {
                    continue;
                }
                while (!FormTriggerExecuteUtil.pushTriggerEvent(event)) {
                    if (dispatcher != Thread.currentThread()) {
                        events.add(event);
                        return;
                    }
                    Thread.sleep(RETRY_MILLIS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException e) {
                LOGGER.error("触发事件分发失败", e);
            }
        }
    }

    /** Runs the task on the worker thread; its result (FormTriggerTask.RESULT_*). */
    public Future<Integer> submit(final FormTriggerTask task) {
        if (executor == null) {
            start();
        }
        return executor.submit(() -> task.exec(true));
    }

    /** Runs the job on the worker thread (triggers to run after a commit ...). */
    public Future<?> execute(Runnable job) {
        if (executor == null) {
            start();
        }
        return executor.submit(job);
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        Thread t = dispatcher;
        dispatcher = null;
        if (t != null) {
            t.interrupt();
        }
    }
}
