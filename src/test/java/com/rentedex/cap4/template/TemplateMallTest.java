/*
 * Checks the template mall's guards through its REST calls and one download helper. Without a
 * bound mall account, the download and the mall bind check both answer code 1101, and the V5 mall
 * check answers an empty map. Starting an OAuth binding gives an image and a state, both with code
 * 1000, and a wrong image code is refused. A failed HTTPS download leaves the JVM-wide default SSL
 * socket factory as it was.
 */
package com.rentedex.cap4.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.template.util.HttpClientUtil;

/** The template mall and the binding of a mall account: with no bound account the purchase check refuses (1101). */
class TemplateMallTest {

    @Test
    void downloadingAMallTemplateNeedsABoundMallAccount() throws Exception {
        // A business configuration is created so that its id can be sent as eggId.
        long biz = TemplateTestSupport.bizConfig("tpl-mall");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("downloadZipType", 1);
        params.put("goodId", "4711");
        params.put("dataId", "4711");
        params.put("downloadType", "2");
        params.put("eggId", String.valueOf(biz));
        params.put("templateType", "1");
        params.put("clientType", "1");
        Map<String, Object> answer = TemplateTestSupport.rest("cap4/template/mallDownload", params);
        assertEquals("1101", answer.get("code"), answer.toString());
        // The same parameter map is reused, so both checks see the same request.
        assertEquals("1101", TemplateTestSupport.rest("cap4/mall/oauth/checkBindMall", params).get("code"));
        assertTrue(TemplateTestSupport.rest("cap4/v5mall/resource/checkBindMall", params).isEmpty(), "the V5 mall answers nothing");
    }

    @Test
    void anHttpsDownloadLeavesTheProcessWideSocketFactoryAlone() throws Exception {
        // The default factory is captured so it can be compared by identity after the download.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        File to = File.createTempFile("mall-template", ".zip");
        to.deleteOnExit();
        // Port 1 on the loopback address is expected to refuse the connection, so the helper
        // returns false.
        assertFalse(HttpClientUtil.doHttpFileDownload("https://127.0.0.1:1/template.zip", to), "nothing listens there");
        assertSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    void oauthBindingStartsWithAVerifyImageAndAState() throws Exception {
        Map<String, Object> img = TemplateTestSupport.rest("cap4/mall/oauth/randomImg", new HashMap<String, Object>());
        assertEquals("1000", img.get("code"), img.toString());
        assertNotNull(img.get("data"));
        Map<String, Object> state = TemplateTestSupport.rest("cap4/mall/oauth/getAuthState", new HashMap<String, Object>());
        assertEquals("1000", state.get("code"), state.toString());
        Map<String, Object> wrong = new HashMap<String, Object>();
        wrong.put("imgcode", "not-the-code");
        // Any code other than 1000 counts as refused.
        assertTrue(!"1000".equals(TemplateTestSupport.rest("cap4/mall/oauth/checkImgCode", wrong).get("code")));
    }
}
