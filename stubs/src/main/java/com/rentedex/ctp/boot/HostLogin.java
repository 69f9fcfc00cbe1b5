/* Stand-in for the platform's sign-in: every request runs as the member the host settings name
 * (login.memberId, login.accountId …), completed from the organisation data when an orgManager bean exists; role
 * checks ask the organisation data which members hold a role. */
package com.rentedex.ctp.boot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.Constants;
import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;

final class HostLogin implements BaseController.RoleChecker {

    private static final Log LOG = LogFactory.getLog(HostLogin.class);

    private static final String ORG_MANAGER = "orgManager";

    /** The signed-in user of a request (a new object each time, so no request sees another's changes). */
    User signIn(HttpServletRequest request) {
        SystemProperties props = SystemProperties.getInstance();
        User user = new User();
        Long memberId = Long.valueOf(props.getProperty("login.memberId"));
        Long accountId = Long.valueOf(props.getProperty("login.accountId"));
        user.setId(memberId);
        user.setAccountId(accountId);
        user.setLoginAccount(accountId);
        user.setLoginName(props.getProperty("login.loginName"));
        user.setName(props.getProperty("login.name"));
        user.setLoginSign(Constants.login_sign.pc.value());
        user.setUserAgentFrom(Constants.login_useragent_from.pc.name());
        user.setRemoteAddr(request == null ? null : request.getRemoteAddr());
        String locale = props.getProperty("login.locale", "zh_CN");
        user.setLocale(Locale.forLanguageTag(locale.replace('_', '-')));

        Object orgManager = AppContext.getBean(ORG_MANAGER);
        if (orgManager != null) {
            Object member = call(orgManager, "getMemberById", new Class<?>[] {Long.class}, memberId);
            if (member != null) {
                user.setName((String) call(member, "getName", new Class<?>[0]));
                user.setLoginName((String) call(member, "getLoginName", new Class<?>[0]));
                Long orgAccountId = (Long) call(member, "getOrgAccountId", new Class<?>[0]);
                if (orgAccountId != null) {
                    user.setAccountId(orgAccountId);
                }
                user.setDepartmentId((Long) call(member, "getOrgDepartmentId", new Class<?>[0]));
                user.setPostId((Long) call(member, "getOrgPostId", new Class<?>[0]));
                user.setLevelId((Long) call(member, "getOrgLevelId", new Class<?>[0]));
            }
            Object account = call(orgManager, "getAccountById", new Class<?>[] {Long.class}, user.getLoginAccount());
            if (account != null) {
                user.setLoginAccountName((String) call(account, "getName", new Class<?>[0]));
                user.setLoginAccountShortName((String) call(account, "getShortName", new Class<?>[0]));
            }
            boolean accountAdmin = holdsRole(orgManager, user, OrgConstants.Role_NAME.AccountAdministrator.name());
            boolean groupAdmin = holdsRole(orgManager, user, OrgConstants.Role_NAME.GroupAdmin.name());
            user.setAdministrator(accountAdmin);
            user.setGroupAdmin(groupAdmin);
            user.setAdmin(accountAdmin || groupAdmin);
        }
        return user;
    }

    /** True when the signed-in member holds one of the roles the annotation names. */
    @Override
    public boolean hasAnyRole(CheckRoleAccess access) {
        User user = AppContext.getCurrentUser();
        Object orgManager = AppContext.getBean(ORG_MANAGER);
        if (user == null || orgManager == null) {
            return false;
        }
        for (OrgConstants.Role_NAME role : access.roleTypes()) {
            if (holdsRole(orgManager, user, role.name())) {
                return true;
            }
        }
        return false;
    }

    private static boolean holdsRole(Object orgManager, User user, String roleName) {
        Object members = call(orgManager, "getMembersByRole", new Class<?>[] {Long.class, String.class},
                user.getLoginAccount(), roleName);
        if (!(members instanceof Collection)) {
            return false;
        }
        for (Object member : (Collection<?>) members) {
            if (member != null && user.getId().equals(call(member, "getId", new Class<?>[0]))) {
                return true;
            }
        }
        return false;
    }

    /** Calls a public method of the organisation stand-in (looked up by name, so the host does not depend on
     *  its compile-time shape). */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m = target.getClass().getMethod(name, types);
            return m.invoke(target, args);
        } catch (NoSuchMethodException e) {
            LOG.warn(target.getClass().getName() + " has no " + name + ": that part of the sign-in is left out");
            return null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(name + " failed", cause);
        }
    }
}
