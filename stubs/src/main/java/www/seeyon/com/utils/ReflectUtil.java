/* Stand-in for the licence and package library (www.* packages): its reflection helper.
 * Only the members this module calls. */
package www.seeyon.com.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * Calls the named method of the named class (or of the target's class when no name is
     * given) with the given argument types: on the target, or statically when the target is null. An exception thrown by the method itself is rethrown
     * as it is.
     */
    public static Object invokeMethod(String className, String methodName, Object target, Class<?>[] parameterTypes,
            Object[] args) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : ReflectUtil.class.getClassLoader();
        Class<?> clazz = className != null ? Class.forName(className, true, loader) : target.getClass();
        Method method = clazz.getMethod(methodName, parameterTypes == null ? new Class<?>[0] : parameterTypes);
        try {
            return method.invoke(target, args == null ? new Object[0] : args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw e;
        }
    }
}
