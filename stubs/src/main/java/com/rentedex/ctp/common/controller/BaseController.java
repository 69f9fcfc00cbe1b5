/* Stand-in for the platform's controller base class: only the members this module calls, and the dispatch the
 * platform does for a controller (the action named by the "method" parameter, with its @CheckRoleAccess check). */
package com.rentedex.ctp.common.controller;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;

public abstract class BaseController {

    /** The request parameter that names the action. */
    public static final String METHOD_PARAM = "method";

    /** The action run when the request names none. */
    public static final String DEFAULT_METHOD = "index";

    protected final Log logger = LogFactory.getLog(getClass());

    /** Who decides whether the signed-in member holds a role; the host sets it. */
    public interface RoleChecker {
        boolean hasAnyRole(CheckRoleAccess access);
    }

    private static volatile RoleChecker roleChecker;

    public static void setRoleChecker(RoleChecker checker) {
        roleChecker = checker;
    }

    /** The default action: a controller without one answers "not found". */
    public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "No index action on " + getClass().getSimpleName());
        return null;
    }

    /** Runs the action the request names. A returned ModelAndView is the view to render; null means the action
     *  wrote the response itself. */
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String name = request.getParameter(METHOD_PARAM);
        if (name == null || name.trim().isEmpty()) {
            name = DEFAULT_METHOD;
        }
        Method action = findAction(name.trim());
        if (action == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + name + " on " + getClass().getSimpleName());
            return null;
        }
        CheckRoleAccess access = action.getAnnotation(CheckRoleAccess.class);
        if (access == null) {
            access = getClass().getAnnotation(CheckRoleAccess.class);
        }
        if (access != null && (roleChecker == null || !roleChecker.hasAnyRole(access))) {
            logger.warn("Refused " + getClass().getSimpleName() + "." + name + " to member " + AppContext.currentUserId());
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "The signed-in member lacks the role for " + name);
            return null;
        }
        try {
            return (ModelAndView) action.invoke(this, request, response);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }

    private Method findAction(String name) {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, HttpServletRequest.class, HttpServletResponse.class);
                if (java.lang.reflect.Modifier.isPublic(m.getModifiers())
                        && (m.getReturnType() == ModelAndView.class || m.getReturnType() == void.class)) {
                    m.setAccessible(true);
                    return m;
                }
                return null;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /** Writes text as the whole response. */
    protected void rendText(HttpServletResponse response, String text) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.write(text == null ? "" : text);
        out.flush();
    }

    /** Writes a script as the whole response (a page that runs it). */
    protected void rendJavaScript(HttpServletResponse response, String script) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.write("<script type=\"text/javascript\">");
        out.write(script == null ? "" : script);
        out.write("</script>");
        out.flush();
    }
}
