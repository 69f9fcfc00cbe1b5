/* Stand-in for the outside app store and cloud user centre (the `cloudapp.*` addresses), served by the stand-in host
 * under /cloudapp/*: only the paths and answers the module reads. The store holds no goods and nothing is ever
 * bought or paid: a download answers "-5" (needs buying). The user centre runs the OAuth2 code flow for a binding:
 * it issues a code for the registered client and trades it for a token (kept by the module), and nothing more. */
package com.rentedex.ctp.boot;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.rentedex.ctp.common.constants.SystemProperties;

public class MallStandInServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final long TOKEN_SECONDS = 7200;

    private final SecureRandom random = new SecureRandom();
    /** Issued authorization codes (each good once) and the refresh tokens handed out. */
    private final Map<String, Boolean> codes = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<String, Boolean>();

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        if (path.equals("/usercenter/OAuth/authorize.php")) {
            authorize(req, resp);
        } else if (path.equals("/usercenter/OAuth/token.php")) {
            Map<String, Object> token = token(req);
            if (token.containsKey("error")) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
            json(resp, token);
        } else if (path.equals("/usercenter/apiPortal.php")) {
            json(resp, apiPortal(req.getParameter("m"), req.getParameter("a")));
        } else if (path.equals("/usercenter/rest/mall/index")) {
            json(resp, mall(req.getParameter("action")));
        } else if (path.equals("/usercenter/rest/ucenter/getOrgByDogNo")) {
            json(resp, answer("0", "no organisation for this dog number"));
        } else if (path.equals("/usercenter/portal.php") && req.getParameter("back_url") != null) {
            resp.sendRedirect(req.getParameter("back_url"));
        } else if (path.startsWith("/mall/goods-") || path.startsWith("/mall/tp/portal/goods/index/id/")) {
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write("<html><body>Goods " + path.substring(path.lastIndexOf('/') + 1).replaceAll("\\W", "")
                    + ": not bought.</body></html>");
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "nothing here");
        }
    }

    /** OAuth2 authorization endpoint: the registered client with response_type=code gets a code at its redirect URI. */
    private void authorize(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String redirect = req.getParameter("redirect_uri");
        if (redirect == null || !"code".equals(req.getParameter("response_type"))
                || !clientId().equals(req.getParameter("client_id"))) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "invalid_request");
            return;
        }
        // A code is issued at once, with no sign-in or consent step, whereas in the OAuth2 code
        // flow the authorization server first has the user authenticate and approve the client. A
        // code here also stays good until it is used.
        String code = newSecret();
        codes.put(code, Boolean.TRUE);
        String state = req.getParameter("state");
        resp.sendRedirect(redirect + (redirect.indexOf('?') < 0 ? "?" : "&") + "code=" + code
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, "UTF-8")));
    }

    /** OAuth2 token endpoint: authorization_code (a code issued here, once) and refresh_token grants; else 400. */
    private Map<String, Object> token(HttpServletRequest req) {
        boolean client = clientId().equals(req.getParameter("client_id"))
                && clientSecret().equals(req.getParameter("client_secret"));
        String grant = req.getParameter("grant_type");
        boolean granted = false;
        if (client && "authorization_code".equals(grant) && req.getParameter("code") != null) {
            granted = codes.remove(req.getParameter("code")) != null;
        } else if (client && "refresh_token".equals(grant) && req.getParameter("refresh_token") != null) {
            granted = refreshTokens.containsKey(req.getParameter("refresh_token"));
        }
        Map<String, Object> result = new HashMap<String, Object>();
        // Every failure answers invalid_grant with status 400, a wrong client or an unknown grant
        // type included. OAuth2 names invalid_client and unsupported_grant_type for those two
        // cases.
        if (!granted) {
            result.put("error", "invalid_grant");
            return result;
        }
        String refresh = "refresh_token".equals(grant) ? req.getParameter("refresh_token") : newSecret();
        refreshTokens.put(refresh, Boolean.TRUE);
        result.put("access_token", newSecret());
        result.put("refresh_token", refresh);
        result.put("token_type", "Bearer");
        result.put("expires_in", TOKEN_SECONDS);
        return result;
    }

    /** The user centre's portal: SMS code and account binding (an account, never paid or licensed). */
    private Map<String, Object> apiPortal(String m, String a) {
        if ("accountbind".equals(m) && "send_code".equals(a)) {
            Map<String, Object> result = answer("1", "sent");
            result.put("code", String.valueOf(100000 + random.nextInt(900000)));
            return result;
        }
        if ("accountbind".equals(m) && "bind".equals(a)) {
            Map<String, Object> result = answer("1", "bound");
            result.put("state", "1");
            result.put("userid", String.valueOf(1 + random.nextInt(Integer.MAX_VALUE - 1)));
            return result;
        }
        return answer("0", "unknown action " + m + "/" + a);
    }

    /** The app store: no goods, nothing free, nothing bought. */
    private Map<String, Object> mall(String action) {
        if (action == null) {
            return answer("0", "no action");
        }
        if (action.equals("Api/Cap4/index")) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("list", new ArrayList<Object>());
            data.put("count", 0);
            Map<String, Object> result = answer("1", "ok");
            result.put("data", JSON.toJSONString(data));
            return result;
        }
        if (action.equals("Api/Cap4/isFree") || action.equals("Portal/GoodsFile/interfaceDownUrl")) {
            Map<String, Object> result = answer("-5", "not bought");
            result.put("isFree", "0");
            return result;
        }
        if (action.equals("/api/v5mall/buyList")) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("total", 0);
            data.put("data", new ArrayList<Object>());
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("code", "1000");
            result.put("data", data);
            return result;
        }
        if (action.equals("/Api/Cap4/buyList")) {
            Map<String, Object> result = answer("0", "ok");
            result.put("data", new ArrayList<Object>());
            return result;
        }
        if (action.equals("/api/v5mall/getObsToken")) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("code", "1004");
            result.put("message", "not bought");
            return result;
        }
        return answer("0", "no such goods");
    }

    private static Map<String, Object> answer(String result, String message) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("result", result);
        map.put("message", message);
        return map;
    }

    private static void json(HttpServletResponse resp, Map<String, Object> body) throws IOException {
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(JSON.toJSONString(body));
    }

    private String newSecret() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String clientId() {
        return SystemProperties.getInstance().getProperty("cloudapp.clientId", "");
    }

    private static String clientSecret() {
        return SystemProperties.getInstance().getProperty("cloudapp.clientSecret", "");
    }
}
