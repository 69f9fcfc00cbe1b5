/*
 * Walks the mall binding flow over HTTP against the host. authorize returns a user-centre address
 * below the host's base URL, that address redirects with a code, and certificated trades the code
 * for a token kept as CTPCloudAppData for member 1001. The test then checks the bind state, that a
 * code is accepted only once, and that a paid download answers 1102 with a goods link. All
 * requests go through call, which shares one session cookie, so the first response that sets a
 * cookie fixes the session for the rest of the test. The binding is removed before and after, so
 * each run starts unbound.
 */
package com.rentedex.cap4.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.template.manager.CTPCloudAppDataManager;
import com.rentedex.cap4.template.po.CTPCloudAppData;
import com.rentedex.ctp.boot.HostTestSupport;

/**
 * Binding a mall account through CAPMallOAuthResource against the app store stand-in (/cloudapp/*): the user centre
 * issues a code, the module trades it for a token kept in CTPCloudAppData; a paid download still ends in 1102.
 */
class MallOAuthTest {

    /**
     * Holds the session cookie's name=value from the first Set-Cookie seen; it stays null until
     * then and is never replaced.
     */
    private String cookie;

    @Test
    void bindingKeepsTheTokenAndAPaidDownloadStillNeedsBuying() throws Exception {
        CTPCloudAppDataManager manager = TemplateTestSupport.bean("ctpCloudAppDataManager");
        TemplateTestSupport.signIn();
        // Unbinds first so that an earlier run's token cannot make the bind checks pass.
        manager.unbindMall(1001L);
        try {
            Map<String, Object> body = new HashMap<String, Object>();
            body.put("username", "42");
            Map<String, Object> authorize = call("POST", "/rest/cap4/mall/oauth/authorize", body);
            assertEquals("1000", authorize.get("code"), authorize.toString());
            String location = (String) authorize.get("data");
            assertTrue(location.startsWith(HostTestSupport.baseUrl() + "/cloudapp/usercenter/OAuth/authorize.php?"), location);

            // the user centre answers the authorize address with a code at the module's redirect address
            HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
            // Redirects are not followed, so the 302 and its Location header can be read here.
            c.setInstanceFollowRedirects(false);
            assertEquals(302, c.getResponseCode());
            String redirect = c.getHeaderField("Location");
            c.disconnect();
            assertTrue(redirect.contains("businessTemplateController.do?method=mallOAuthCertificated"), redirect);
            // Takes the code as lower-case hex after '?' or '&'; for example
            // "...?code=ab12&state=x" gives "ab12".
            Matcher m = Pattern.compile("[?&]code=([0-9a-f]+)").matcher(redirect);
            assertTrue(m.find(), redirect);
            String code = m.group(1);

            Map<String, Object> certificated = call("GET", "/rest/cap4/mall/oauth/certificated?code=" + code, null);
            assertEquals("1000", certificated.get("code"), certificated.toString());
            assertEquals("1", call("POST", "/rest/cap4/mall/oauth/getAuthState", new HashMap<String, Object>()).get("data"));
            // a code is good once
            assertEquals("1004", call("GET", "/rest/cap4/mall/oauth/certificated?code=" + code, null).get("code"));

            // Signs in again on this thread before using the manager directly.
            TemplateTestSupport.signIn();
            CTPCloudAppData data = manager.getCTPCloudAppDataByMemberId(1001L);
            assertNotNull(data);
            assertNotNull(data.getAccessToken());
            assertEquals("1000", call("POST", "/rest/cap4/mall/oauth/checkBindMall", body).get("code"));

            // bound, but nothing is bought: the paid download sends the user to the goods page
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("downloadZipType", 1);
            params.put("goodId", "4711");
            params.put("dataId", "4711");
            params.put("downloadType", "2");
            // eggId is the id returned by TemplateTestSupport.bizConfig for "tpl-mall-oauth".
            params.put("eggId", String.valueOf(TemplateTestSupport.bizConfig("tpl-mall-oauth")));
            params.put("templateType", "1");
            params.put("clientType", "1");
            Map<String, Object> download = call("POST", "/rest/cap4/template/mallDownload", params);
            assertEquals("1102", download.get("code"), download.toString());
            assertTrue(String.valueOf(download.get("goodUrl")).contains("4711"), download.toString());
        } finally {
            // The binding is always removed, even when an assertion fails, so later runs start
            // unbound.
            TemplateTestSupport.signIn();
            manager.unbindMall(1001L);
        }
    }

    /** A JSON call below the host's base URL, keeping the session cookie of the first answer. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, String path, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HostTestSupport.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test, with the path as the message, before the body
        // is read.
        assertEquals(200, c.getResponseCode(), path);
        String setCookie = c.getHeaderField("Set-Cookie");
        if (cookie == null && setCookie != null) {
            // Keeps only the part before the first ';', so "SESSION=abc; Path=/" gives
            // "SESSION=abc".
            cookie = setCookie.split(";", 2)[0];
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[8192];
            // Reads until read returns -1 at end of stream; with an 8192-byte buffer read never
            // returns 0, so the loop always makes progress.
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        // The body is decoded as UTF-8 and parsed by fastjson into a map whose values keep their
        // JSON types.
        return JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8), Map.class);
    }
}
