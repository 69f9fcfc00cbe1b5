/* Stand-in for the utility library's array helpers: only the members this module calls. */
package org.songjian.utils;

import java.lang.reflect.Array;
import java.util.List;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** True for a null or zero-length array. */
    public static boolean isBlankArray(Object[] aArray) {
        return aArray == null || aArray.length == 0;
    }

    /** The list as a typed array of aClass; a null list gives null. */
    @SuppressWarnings("unchecked")
    public static <T> T[] listToArray(List<? extends T> aList, Class<T> aClass) {
        if (aList == null) {
            return null;
        }
        T[] result = (T[]) Array.newInstance(aClass, aList.size());
        return aList.toArray(result);
    }
}
