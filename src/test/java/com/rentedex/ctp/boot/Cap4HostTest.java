package com.rentedex.ctp.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.Test;
import org.springframework.web.servlet.ModelAndView;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.util.annotation.AjaxAccess;

/** The started host answers on its HTTP port through its three dispatch paths (test beans: spring/cap4-hosttest.xml). */
class Cap4HostTest {

    /** Controller "/hosttest/ping.do". */
    public static class PingController extends BaseController {
        public ModelAndView ping(HttpServletRequest request, HttpServletResponse response) throws IOException {
            rendText(response, "pong " + AppContext.currentUserId() + " " + request.getParameter("x"));
            return null;
        }
    }

    /** Ajax bean "hostTestManager". */
    public static class PingManager {
        @AjaxAccess
        public int add(int a, Integer b) {
            return a + b;
        }

        public int secret() {
            return 42;
        }
    }

    /** REST resource (a Spring bean carrying @Path). */
    @Path("hosttest")
    public static class PingResource {
        @GET
        @Path("ping")
        @Produces(MediaType.APPLICATION_JSON)
        public Map<String, Object> ping() {
            return Collections.<String, Object>singletonMap("member", AppContext.currentUserId());
        }
    }

    @Test
    void answersThroughControllerAjaxAndRest() throws Exception {
        String member = SystemProperties.getInstance().getProperty("login.memberId");

        HostTestSupport.Answer c = HostTestSupport.get("/hosttest/ping.do?method=ping&x=1");
        assertEquals(200, c.status, c.toString());
        assertEquals("pong " + member + " 1", c.body);

        String args = URLEncoder.encode("[2,3]", "UTF-8");
        HostTestSupport.Answer a = HostTestSupport.get(
                "/ajax.do?managerName=hostTestManager&managerMethod=add&arguments=" + args);
        assertEquals(200, a.status, a.toString());
        assertEquals("5", a.body);
        HostTestSupport.Answer refused = HostTestSupport.get(
                "/ajax.do?managerName=hostTestManager&managerMethod=secret&arguments=%5B%5D");
        assertEquals(403, refused.status, refused.toString());

        HostTestSupport.Answer r = HostTestSupport.get("/rest/hosttest/ping");
        assertEquals(200, r.status, r.toString());
        assertTrue(r.body.contains("\"member\":" + member), r.body);
    }
}
