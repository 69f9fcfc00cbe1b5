/* Stand-in for the platform's cluster notification manager: only the members this module calls. */
package com.rentedex.ctp.cluster.notification;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.ReflectionUtils;

import com.rentedex.ctp.cluster.ClusterConfigBean;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.util.annotation.HandleNotification;

/**
 * Cluster notifications. send() goes to the other servers of a cluster, never back to the sender's own handlers: this
 * program is the only server, so a sent notification reaches no one. receive() is what runs when a notification
 * arrives from another server: after the current transaction commits (at once outside one), each @HandleNotification
 * method of the type in the Spring beans is called with the notification's argument. A handler's failure is logged
 * and does not stop the others.
 */
public final class NotificationManager {

    private static final Log LOG = LogFactory.getLog(NotificationManager.class);

    private static final NotificationManager INSTANCE = new NotificationManager();

    /** The handlers found in the context last scanned. */
    private volatile ApplicationContext scannedContext;
    private volatile List<Handler> handlers = new ArrayList<Handler>();

    private NotificationManager() {
    }

    public static NotificationManager getInstance() {
        return INSTANCE;
    }

    /** Whether notifications travel to other servers of a cluster (never here: this is the only server). */
    public boolean isEnabled() {
        return ClusterConfigBean.getInstance().isClusterEnabled();
    }

    /**
     * Sends the notification to the other servers of the cluster. The sending server has already done what the
     * notification asks, so its own handlers are not called; with no other server (always here) it goes nowhere.
     */
    public void send(NotificationType type, Object arg) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Notification " + type + " sent: no other server " + (isEnabled() ? "is connected" : "(cluster off)"));
        }
    }

    /** A notification arriving from another server: handed to this server's handlers of its type. */
    public void receive(final NotificationType type, final Object arg) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    deliver(type, arg);
                }
            });
        } else {
            deliver(type, arg);
        }
    }

    private void deliver(NotificationType type, Object arg) {
        for (Handler h : handlers()) {
            if (h.type != type) {
                continue;
            }
            try {
                Object target = h.bean;
                if (!h.method.getDeclaringClass().isInstance(target) && AopUtils.isAopProxy(target)
                        && target instanceof Advised) {
                    // an interface proxy: call the bean behind it
                    target = ((Advised) target).getTargetSource().getTarget();
                }
                ReflectionUtils.makeAccessible(h.method);
                if (h.method.getParameterTypes().length == 0) {
                    h.method.invoke(target);
                } else {
                    h.method.invoke(target, arg);
                }
            } catch (InvocationTargetException e) {
                LOG.error("Notification " + type + " handler " + h.method + " failed", e.getCause());
            } catch (Exception e) {
                LOG.error("Notification " + type + " handler " + h.method + " could not be called", e);
            }
        }
    }

    private List<Handler> handlers() {
        ApplicationContext context = AppContext.getApplicationContext();
        if (context == null) {
            return new ArrayList<Handler>();
        }
        if (context != scannedContext) {
            synchronized (this) {
                if (context != scannedContext) {
                    handlers = scan(context);
                    scannedContext = context;
                }
            }
        }
        return handlers;
    }

    private static List<Handler> scan(ApplicationContext context) {
        List<Handler> found = new ArrayList<Handler>();
        for (String name : context.getBeanDefinitionNames()) {
            Class<?> type;
            try {
                type = context.getType(name);
            } catch (RuntimeException e) {
                continue;
            }
            if (type == null) {
                continue;
            }
            List<Method> methods = new ArrayList<Method>();
            for (Method m : ReflectionUtils.getUniqueDeclaredMethods(type)) {
                if (m.isAnnotationPresent(HandleNotification.class) && m.getParameterTypes().length <= 1) {
                    methods.add(m);
                }
            }
            if (methods.isEmpty()) {
                continue;
            }
            Object bean = context.getBean(name);
            for (Method m : methods) {
                found.add(new Handler(m.getAnnotation(HandleNotification.class).type(), m, bean));
            }
        }
        return found;
    }

    private static final class Handler {
        final NotificationType type;
        final Method method;
        final Object bean;

        Handler(NotificationType type, Method method, Object bean) {
            this.type = type;
            this.method = method;
            this.bean = bean;
        }
    }
}
