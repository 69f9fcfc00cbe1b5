/* Stand-in for the platform's application context: only the members this module calls. The host
 * (com.rentedex.ctp.boot.Cap4Host) sets the Spring context at boot and the signed-in user, request and session for
 * each request. */
package com.rentedex.ctp.common;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.context.ApplicationContext;

import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.SystemProperties;

public final class AppContext {

    /** Thread-context key under which the signed-in user is held (the module's trigger code uses it too). */
    public static final String SESSION_CONTEXT_USERINFO_KEY = "SESSION_CONTEXT_USERINFO_KEY";

    private static final String THREAD_CTX_REQUEST = "THREAD_CTX_REQUEST";

    /** The only plug-in whose code this program holds. */
    private static final String OWN_PLUGIN = "cap4";

    private static volatile ApplicationContext applicationContext;

    private static final ThreadLocal<Map<String, Object>> THREAD_CONTEXT = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };

    /** Session values of work that runs outside an HTTP request (start-up, background jobs). */
    private static final Map<String, Object> BACKGROUND_SESSION = new ConcurrentHashMap<String, Object>();

    private static final ConcurrentHashMap<Class<?>, List<BeansOfTypeListener>> BEANS_OF_TYPE_LISTENERS =
            new ConcurrentHashMap<Class<?>, List<BeansOfTypeListener>>();

    private AppContext() {
    }

    // ---- Spring context ----

    public static void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    private static ApplicationContext context() {
        if (applicationContext == null) {
            throw new IllegalStateException("The application context is not set: the host has not started");
        }
        return applicationContext;
    }

    /** The bean of that name, or null when there is none. */
    public static Object getBean(String name) {
        ApplicationContext ctx = context();
        return ctx.containsBean(name) ? ctx.getBean(name) : null;
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> type) {
        return context().getBeansOfType(type);
    }

    /** Registers a listener told when the beans of a type change; the host's context is fixed after boot. */
    public static void addBeansOfTypeListener(Class<?> type, BeansOfTypeListener listener) {
        List<BeansOfTypeListener> list = BEANS_OF_TYPE_LISTENERS.get(type);
        if (list == null) {
            list = new CopyOnWriteArrayList<BeansOfTypeListener>();
            List<BeansOfTypeListener> old = BEANS_OF_TYPE_LISTENERS.putIfAbsent(type, list);
            if (old != null) {
                list = old;
            }
        }
        list.add(listener);
    }

    // ---- thread context ----

    public static void putThreadContext(String key, Object value) {
        THREAD_CONTEXT.get().put(key, value);
    }

    public static Object getThreadContext(String key) {
        return THREAD_CONTEXT.get().get(key);
    }

    public static void removeThreadContext(String key) {
        THREAD_CONTEXT.get().remove(key);
    }

    public static void clearThreadContext() {
        THREAD_CONTEXT.get().clear();
    }

    // ---- request and session ----

    /** Binds the current HTTP request to this thread (the host, at the start of each request). */
    public static void setRawRequest(HttpServletRequest request) {
        putThreadContext(THREAD_CTX_REQUEST, request);
    }

    public static HttpServletRequest getRawRequest() {
        return (HttpServletRequest) getThreadContext(THREAD_CTX_REQUEST);
    }

    public static HttpSession getRawSession() {
        HttpServletRequest request = getRawRequest();
        return request == null ? null : request.getSession(true);
    }

    public static Object getSessionContext(String key) {
        HttpSession session = getRawSession();
        return session != null ? session.getAttribute(key) : BACKGROUND_SESSION.get(key);
    }

    public static void putSessionContext(String key, Object value) {
        HttpSession session = getRawSession();
        if (session != null) {
            session.setAttribute(key, value);
        } else if (value == null) {
            BACKGROUND_SESSION.remove(key);
        } else {
            BACKGROUND_SESSION.put(key, value);
        }
    }

    public static void removeSessionArrribute(String key) {
        HttpSession session = getRawSession();
        if (session != null) {
            session.removeAttribute(key);
        } else {
            BACKGROUND_SESSION.remove(key);
        }
    }

    /** The client's address for the current request, else the signed-in user's, else null. */
    public static String getRemoteAddr() {
        HttpServletRequest request = getRawRequest();
        if (request != null) {
            return request.getRemoteAddr();
        }
        User user = getCurrentUser();
        return user == null ? null : user.getRemoteAddr();
    }

    // ---- signed-in user ----

    public static void setCurrentUser(User user) {
        putThreadContext(SESSION_CONTEXT_USERINFO_KEY, user);
    }

    /** The user signed in on this thread, or null outside a signed-in request. */
    public static User getCurrentUser() {
        return (User) getThreadContext(SESSION_CONTEXT_USERINFO_KEY);
    }

    /** The signed-in user's id, or 0 when nobody is signed in (start-up, timed jobs). */
    public static long currentUserId() {
        User user = getCurrentUser();
        return user == null ? 0L : user.getId();
    }

    public static String currentUserName() {
        User user = getCurrentUser();
        return user == null ? null : user.getName();
    }

    public static String currentUserLoginName() {
        User user = getCurrentUser();
        return user == null ? null : user.getLoginName();
    }

    /** The account the user is signed in to. */
    public static Long currentAccountId() {
        User user = getCurrentUser();
        return user == null ? null : user.getLoginAccount();
    }

    public static String currentAccountName() {
        User user = getCurrentUser();
        return user == null ? null : user.getLoginAccountName();
    }

    public static Locale getLocale() {
        User user = getCurrentUser();
        if (user != null && user.getLocale() != null) {
            return user.getLocale();
        }
        String tag = SystemProperties.getInstance().getProperty("login.locale");
        return tag == null || tag.trim().isEmpty() ? Locale.SIMPLIFIED_CHINESE : Locale.forLanguageTag(tag.trim().replace('_', '-'));
    }

    public static boolean isAdministrator() {
        User user = getCurrentUser();
        return user != null && user.isAdministrator();
    }

    public static boolean isAdmin() {
        User user = getCurrentUser();
        return user != null && user.isAdmin();
    }

    public static boolean isGroupAdmin() {
        User user = getCurrentUser();
        return user != null && user.isGroupAdmin();
    }

    // ---- plug-ins and settings ----

    /** True only for plug-ins whose code this program holds. */
    public static boolean hasPlugin(String pluginId) {
        return OWN_PLUGIN.equals(pluginId);
    }

    /** A setting of a plug-in; only the program's own plug-in has any, and those are host settings. */
    public static String getPlugin(String key) {
        if (key == null || !key.startsWith(OWN_PLUGIN + ".")) {
            return null;
        }
        return getSystemProperty(key);
    }

    /** The platform never runs in development mode here. */
    public static boolean isRunningModeDevelop() {
        return false;
    }

    public static String getSystemProperty(String key) {
        return SystemProperties.getInstance().getProperty(key);
    }

    /** The platform's configuration folder (below the base folder). */
    public static File getCfgHome() {
        return new File(SystemEnvironment.getBaseFolder(), "cfgHome");
    }
}
