/* Stand-in for the platform's listener told when the beans of a type change: only the members this module calls. */
package com.rentedex.ctp.common;

public interface BeansOfTypeListener {

    /** Called with the bean type whose beans were added or removed. */
    @SuppressWarnings("rawtypes")
    void onChange(Class clazz);
}
