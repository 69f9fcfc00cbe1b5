/* Stand-in for the platform's session helpers: only the members this module calls. */
package com.rentedex.ctp.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class HttpSessionUtil {

    private HttpSessionUtil() {
    }

    /** The id of the request's session (made when there is none); null without a request. */
    public static String getSessionId(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        HttpSession session = request.getSession(true);
        return session.getId();
    }
}
