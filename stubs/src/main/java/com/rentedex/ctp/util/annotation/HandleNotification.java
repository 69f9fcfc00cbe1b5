/* Stand-in for the platform's notification handler mark: only the members this module calls. */
package com.rentedex.ctp.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.rentedex.ctp.cluster.notification.NotificationType;

/**
 * Marks a method of a Spring bean that NotificationManager calls when a notification of the type arrives from another
 * server (NotificationManager.receive; a server's own sends do not come back to it). The method
 * takes the notification's argument (one parameter) or nothing.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HandleNotification {

    NotificationType type();
}
