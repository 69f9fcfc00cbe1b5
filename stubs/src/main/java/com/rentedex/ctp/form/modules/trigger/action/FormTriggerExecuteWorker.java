/* Stand-in for the platform's trigger worker (runs the older engine's trigger tasks in the background): only the members this module calls. */
package com.rentedex.ctp.form.modules.trigger.action;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;

import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTask;

public class FormTriggerExecuteWorker {

    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerExecuteWorker.class);
    private static final FormTriggerExecuteWorker INSTANCE = new FormTriggerExecuteWorker();

    private volatile ExecutorService executor;

    public static FormTriggerExecuteWorker getInstance() {
        return INSTANCE;
    }

    /** Starts the worker thread (once). */
    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "FormTriggerExecuteWorker");
                t.setDaemon(true);
                return t;
            });
            LOGGER.info("表单触发执行线程已启动");
        }
    }

    public boolean isStarted() {
        return executor != null;
    }

    /** Runs the task on the worker thread; its result (FormTriggerTask.RESULT_*). */
    public Future<Integer> submit(final FormTriggerTask task) {
        if (executor == null) {
            start();
        }
        return executor.submit(() -> task.exec(true));
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
}
