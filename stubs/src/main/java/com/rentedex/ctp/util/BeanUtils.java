/* Stand-in for the platform's bean helpers: only the members this module calls. Hands on to Spring's BeanUtils. */
package com.rentedex.ctp.util;

public final class BeanUtils {

    private BeanUtils() {
    }

    /**
     * Copies the source's readable properties into the target's writable properties of the same name and a
     * compatible type. The target comes first.
     */
    public static void convert(Object target, Object source) {
        if (target == null || source == null) {
            return;
        }
        org.springframework.beans.BeanUtils.copyProperties(source, target);
    }
}
