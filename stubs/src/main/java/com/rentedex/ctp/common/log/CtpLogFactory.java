/* Stand-in for the platform's log factory: only the members this module calls (hands on to commons-logging). */
package com.rentedex.ctp.common.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class CtpLogFactory {

    private CtpLogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return LogFactory.getLog(clazz);
    }

    public static Log getLog(String name) {
        return LogFactory.getLog(name);
    }
}
