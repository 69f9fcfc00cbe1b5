/* Stand-in for the platform's reflective class loader helper: only the members this module calls. */
package com.rentedex.ctp.common.init;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.logging.Log;

import com.rentedex.ctp.common.log.CtpLogFactory;

public final class MclclzUtil {

    private static final Log LOGGER = CtpLogFactory.getLog(MclclzUtil.class);

    private MclclzUtil() {
    }

    /** The class of that name, or null when this program does not hold it. */
    public static Class<?> ioiekc(String className) {
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className, true, MclclzUtil.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            LOGGER.debug("Class not present: " + className);
            return null;
        } catch (LinkageError e) {
            LOGGER.warn("Class cannot be loaded: " + className, e);
            return null;
        }
    }

    /** Calls the class's public static method of that name (no arguments); null when there is no class or method. */
    public static Object invoke(Class<?> clazz, String methodName) {
        if (clazz == null || methodName == null) {
            return null;
        }
        try {
            Method m = clazz.getMethod(methodName);
            if (!Modifier.isStatic(m.getModifiers())) {
                return null;
            }
            return m.invoke(null);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (Exception e) {
            LOGGER.warn("Call of " + clazz.getName() + "." + methodName + " failed", e);
            return null;
        }
    }
}
