/* Stand-in for the platform's Ajax dispatcher: /ajax.do?managerName=<bean>&managerMethod=<name> with a JSON array
 * "arguments" runs that bean's method if it carries @AjaxAccess (any other is refused), the arguments converted to
 * the parameter types (a JSON object for a map class such as DataContainer becomes that map); the result goes back
 * as JSON. */
package com.rentedex.ctp.boot;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;

final class AjaxServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(AjaxServlet.class);

    private final transient ApplicationContext spring;
    private final transient HostLogin login;

    AjaxServlet(ApplicationContext spring, HostLogin login) {
        this.spring = spring;
        this.login = login;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String managerName = request.getParameter("managerName");
        String methodName = request.getParameter("managerMethod");
        String arguments = request.getParameter("arguments");
        if (managerName == null || methodName == null) {
            error(response, HttpServletResponse.SC_BAD_REQUEST, "managerName and managerMethod are required");
            return;
        }
        if (!spring.containsBean(managerName)) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "No bean " + managerName);
            return;
        }
        JSONArray args;
        try {
            args = arguments == null || arguments.trim().isEmpty() ? new JSONArray() : JSON.parseArray(arguments);
        } catch (RuntimeException e) {
            error(response, HttpServletResponse.SC_BAD_REQUEST, "arguments is not a JSON array: " + e.getMessage());
            return;
        }
        Object bean = spring.getBean(managerName);
        Method method = ajaxMethod(AopUtils.getTargetClass(bean), methodName, args.size());
        if (method == null) {
            error(response, HttpServletResponse.SC_FORBIDDEN,
                    managerName + "." + methodName + " with " + args.size() + " arguments is not an Ajax method");
            return;
        }
        CheckRoleAccess access = AnnotationUtils.findAnnotation(method, CheckRoleAccess.class);
        if (access != null && !login.hasAnyRole(access)) {
            error(response, HttpServletResponse.SC_FORBIDDEN, "The signed-in member lacks the role for " + methodName);
            return;
        }
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                values[i] = argument(args, i, types[i]);
            }
        } catch (RuntimeException e) {
            error(response, HttpServletResponse.SC_BAD_REQUEST, "Cannot convert the arguments: " + e.getMessage());
            return;
        }
        Object result;
        try {
            Method callable = AopUtils.selectInvocableMethod(method, bean.getClass());
            callable.setAccessible(true);
            result = callable.invoke(bean, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            LOG.error("Ajax " + managerName + "." + methodName + " failed", cause);
            HostRequestFilter.markRollback();
            error(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(cause.getMessage()));
            return;
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(JSON.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue));
    }

    /**
     * The i-th argument as the parameter type. A JSON object for a concrete map class (such as the platform's
     * DataContainer) arrives as a new instance of that class holding the object's entries; every other argument as
     * fastjson converts it.
     */
    private static Object argument(JSONArray args, int i, Type type) {
        Object raw = args.get(i);
        Class<?> rawClass = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : null;
        if (raw instanceof Map && rawClass != null && Map.class.isAssignableFrom(rawClass) && !rawClass.isInterface()
                && !Modifier.isAbstract(rawClass.getModifiers()) && !rawClass.isInstance(raw)) {
            return JSON.parseObject(JSON.toJSONString(raw), type);
        }
        return args.getObject(i, type);
    }

    /** The public method of that name and arity that carries @AjaxAccess (on the class or an interface). */
    private static Method ajaxMethod(Class<?> type, String name, int arity) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == arity && !m.isBridge()
                    && AnnotationUtils.findAnnotation(m, AjaxAccess.class) != null) {
                return m;
            }
        }
        return null;
    }

    private static void error(HttpServletResponse response, int status, String message) throws IOException {
        JSONObject body = new JSONObject();
        body.put("code", status);
        body.put("message", message);
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(body.toJSONString());
    }
}
