/* Stand-in for the platform's cluster notification types: only the members this module calls. */
package com.rentedex.ctp.cluster.notification;

public enum NotificationType {
    /** Reload of CAP4 forms and the caches that hang on them. */
    CapFormAppReload
}
