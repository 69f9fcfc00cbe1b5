/* Stand-in for the utility library's background executor: only the members this module calls. */
package org.songjian.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One shared daemon thread that runs every registered task in turn, then sleeps until woken by
 * getWait().notifyInactiveWait() or until a second has passed, and again. When stopped, the thread
 * leaves its loop and calls onEnd() of every task that implements RunnableEnd (a last flush).
 * Tasks may be added before start; a stopped executor can be started again.
 */
public final class BackgroundExecutor {

    /** A task that also wants a last call when the executor stops. */
    public interface RunnableEnd extends Runnable {
        void onEnd();
    }

    /** The executor's sleep between rounds; a wake-up that arrives during a round is kept for the next sleep. */
    public static final class WaitObj {
        private boolean fNotified;

        public synchronized void notifyInactiveWait() {
            fNotified = true;
            notifyAll();
        }

        private synchronized void waitInactive(long aTimeout) {
            if (!fNotified) {
                try {
                    wait(aTimeout);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            fNotified = false;
        }
    }

    private static final Log LOGGER = LogFactory.getLog(BackgroundExecutor.class);
    private static final long C_lInterval = 1000L;
    private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();

    private final List<Runnable> fTasks = new CopyOnWriteArrayList<Runnable>();
    private final WaitObj fWait = new WaitObj();
    private Thread fThread;

    private BackgroundExecutor() {
    }

    public static BackgroundExecutor getBackgroundExecutor() {
        return INSTANCE;
    }

    public void addTask(Runnable aTask) {
        if (aTask != null) {
            fTasks.add(aTask);
        }
    }

    public WaitObj getWait() {
        return fWait;
    }

    /** Starts the thread; does nothing when it already runs. */
    public synchronized void start() {
        if (fThread != null && fThread.isAlive()) {
            return;
        }
        fThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLoop();
            }
        }, "BackgroundExecutor");
        fThread.setDaemon(true);
        fThread.start();
    }

    /**
     * Ends the loop; with aWaitEnd the call returns only after the thread (and the tasks' onEnd) has
     * finished. Does nothing when the executor does not run.
     */
    public void stop(boolean aWaitEnd) {
        Thread fStopped;
        synchronized (this) {
            fStopped = fThread;
            fThread = null;
        }
        if (fStopped == null) {
            return;
        }
        fWait.notifyInactiveWait();
        if (aWaitEnd && fStopped != Thread.currentThread()) {
            try {
                fStopped.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private synchronized boolean isOwnThread() {
        return fThread == Thread.currentThread();
    }

    private void runLoop() {
        while (isOwnThread()) {
            for (Runnable fTask : fTasks) {
                if (!isOwnThread()) {
                    break;
                }
                try {
                    fTask.run();
                } catch (Throwable ex) {
                    LOGGER.error(ex.getMessage(), ex);
                }
            }
            if (isOwnThread()) {
                fWait.waitInactive(C_lInterval);
            }
        }
        for (Runnable fTask : fTasks) {
            if (fTask instanceof RunnableEnd) {
                try {
                    ((RunnableEnd) fTask).onEnd();
                } catch (Throwable ex) {
                    LOGGER.error(ex.getMessage(), ex);
                }
            }
        }
    }
}
