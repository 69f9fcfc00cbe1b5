/* Stand-in for the platform's event dispatcher: only the members this module calls. Hands on to Spring's events. */
package com.rentedex.ctp.event;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import com.rentedex.ctp.common.AppContext;

/**
 * Delivers events to the listeners of the application context (ApplicationListener beans and @EventListener
 * methods), in the calling thread.
 */
public final class EventDispatcher {

    private static final Log LOG = LogFactory.getLog(EventDispatcher.class);

    private EventDispatcher() {
    }

    /** Delivers the event now. Without an application context (the host not started) it is dropped with a warning. */
    public static void fireEvent(Event event) {
        ApplicationContext context = AppContext.getApplicationContext();
        if (context == null) {
            LOG.warn("No application context: event " + event.getClass().getName() + " not delivered");
            return;
        }
        context.publishEvent(event);
    }

    /**
     * Delivers the event once the current transaction has committed (not at all when it rolls back); outside a
     * transaction, now.
     */
    public static void fireEventAfterCommit(final Event event) {
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            fireEvent(event);
            return;
        }
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                fireEvent(event);
            }
        });
    }
}
