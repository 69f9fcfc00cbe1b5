/* Stand-in for the platform's REST interface description: only the members this module calls. */
package com.rentedex.ctp.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a REST method: whether it is open to outside callers and the version it appeared in. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface RestInterfaceAnnotation {

    /** Whether a REST method is open to outside callers. */
    enum External {
        YES, NO
    }

    External OpenExternal() default External.NO;

    String StartVersion() default "";
}
