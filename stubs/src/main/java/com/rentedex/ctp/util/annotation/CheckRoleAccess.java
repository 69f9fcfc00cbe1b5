/* Stand-in for the platform's role check on controller actions: the host's dispatcher lets an action run only
 * when the signed-in member holds one of the named roles. */
package com.rentedex.ctp.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.rentedex.ctp.organization.OrgConstants;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface CheckRoleAccess {
    OrgConstants.Role_NAME[] roleTypes();
}
