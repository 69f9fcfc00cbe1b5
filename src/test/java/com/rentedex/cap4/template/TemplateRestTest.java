/*
 * Drives the template REST services for editing through the cached editable config, columns and
 * elements, for saving and restoring, for menus and mall downloads, and for the mall account
 * binding steps. The edit tests write a base config file first, because the edit page and its
 * cache start from it. The binding test posts JSON through call, which keeps the session cookie in
 * the instance field. It also reads the image and SMS codes out of that session through
 * sessionAttribute, so its calls must run in order within one test.
 */
package com.rentedex.cap4.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.manager.CAPBusinessColumnManager;
import com.rentedex.cap4.template.manager.CAPBusinessElementManager;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.util.UUIDLong;

/** Edit mode, elements, columns, menus and the mall downloads over /rest/cap4/template; mall account binding by text code. */
class TemplateRestTest {

    /**
     * "name=value" of the session cookie, taken from the first answer that sets one. JUnit makes a
     * new instance for each test method, so each test starts with null.
     */
    private String cookie;

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> rest(String path, Object... kv) throws Exception {
        // Prefixes the service path and builds the body from key/value pairs.
        return TemplateTestSupport.rest("cap4/template/" + path, map(kv));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(Map<String, Object> answer) {
        return (List<Map<String, Object>>) answer.get("data");
    }

    /** A column of the template with one element, as the design services store them. */
    private static CAPBusinessColumnBO column(CAPBusinessTemplate t) throws Exception {
        // Stores one column holding a single menu element of type "6", keyed "menuKey".
        CAPBusinessColumnBO col = new CAPBusinessColumnBO();
        col.setId(String.valueOf(UUIDLong.longUUID()));
        col.setTemplateId(String.valueOf(t.getId()));
        col.setName("col");
        col.setColumnType("3");
        col.setState("1");
        col.setGoodId("0");
        col.setCreateMemberId("1001");
        col.setModifyMemberId("1001");
        TemplateTestSupport.<CAPBusinessColumnManager>bean("capBusinessColumnManager").saveCAPBusinessColumnBOs(Collections.singletonList(col));
        CAPBusinessElementBO e = new CAPBusinessElementBO();
        e.setId(String.valueOf(UUIDLong.longUUID()));
        e.setColumnId(col.getId());
        e.setName("menuKey");
        e.setElementType("6");
        e.setSort("6");
        e.setExtendInfo(map("dynamicKey", "menuKey"));
        e.setCreateMemberId("1001");
        e.setModifyMemberId("1001");
        TemplateTestSupport.<CAPBusinessElementManager>bean("capBusinessElementManager").saveCAPBusinessElementBOs(Collections.singletonList(e));
        return col;
    }

    /**
     * Creates a type 1 template and writes its base config file with no columns, which the edit
     * page reads.
     */
    private static CAPBusinessTemplate templateWithConfig(long biz, String name) throws Exception {
        CAPBusinessTemplate t = TemplateTestSupport.template(biz, 1, name);
        File config = new File(CAPBusinessTemplateUtil.getTemplateConfigPath("base", t, false));
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("{\"name\":\"" + name + "\",\"type\":\"1\",\"templateId\":\"" + t.getId()
                + "\",\"columns\":[]}").getBytes(StandardCharsets.UTF_8));
        return t;
    }

    @Test
    void editsATemplateAndItsColumnsOverRestAndSavesThem() throws Exception {
        long biz = TemplateTestSupport.bizConfig("tpl-rest-edit");
        CAPBusinessTemplate t = templateWithConfig(biz, "rest-home");
        String id = String.valueOf(t.getId());
        CAPBusinessColumnBO col = column(t);
        // The edit page is opened first; the cached config read next then carries the template's
        // name.
        assertEquals(200, HostTestSupport.get("/cap4/businessTemplateController.do?method=businessIndexEdit&templateId=" + id).status);
        Map<String, Object> cached = rest("getCacheEditableConfigJSON", "templateId", id);
        assertTrue(JSON.toJSONString(cached.get("data")).contains("rest-home"), cached.toString());
        Map<String, Object> config = map("name", "rest-home", "type", "1", "templateId", id, "columns", Collections.emptyList(),
                "description", "edited");
        // Replaces the cached config with one that adds the description "edited".
        assertEquals("1000", rest("putCacheEditableConfigJSON", "templateId", id, "config", config).get("code"));
        assertTrue(JSON.toJSONString(rest("getCacheEditableConfigJSON", "templateId", id)).contains("edited"));

        // Renames the column through the editing services.
        assertEquals("1000", rest("updateColumns", "operation", "name", "value", "renamed", "templateId", id,
                "columnIds", Collections.singletonList(col.getId())).get("code"));
        Map<String, Object> editing = data(rest("getColumnsByTemplateId", "templateId", id)).get(0);
        assertEquals("renamed", editing.get("name"), editing.toString());
        assertTrue(JSON.toJSONString(editing.get("elements")).contains("menuKey"), editing.toString());
        // The template-ids service still reports "col" before the save and reports "renamed" only
        // after it.
        assertEquals("col", data(rest("getColumnsByTemplateIds", "templateIds", Collections.singletonList(id))).get(0).get("name"));
        // Element rows by biz also carry the name of their template.
        Map<String, Object> element = data(rest("getElementsListByBizId", "bizId", biz)).get(0);
        assertEquals("menuKey", element.get("name"), element.toString());
        assertEquals("rest-home", element.get("templateName"), element.toString());

        // Saving writes the edited config into the base file read just below.
        assertEquals("1000", rest("saveEditableTemplate", "templateId", id, "config", config).get("code"));
        String file = new String(Files.readAllBytes(new File(CAPBusinessTemplateUtil.getTemplateConfigPath("base", t, false)).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(file.contains("edited"), file);
        assertEquals("renamed", data(rest("getColumnsByTemplateIds", "templateIds", Collections.singletonList(id))).get(0).get("name"));
        // Without an initial package, restoring answers "1003".
        assertEquals("1003", rest("restoreEditableTemplateToInitial", "templateId", id).get("code"), "no initial package");
        assertEquals("1000", rest("removeCacheEditableConfigJSON", "templateId", id).get("code"));
        // Once the cache is removed, reading it answers "1004".
        assertEquals("1004", rest("getCacheEditableConfigJSON", "templateId", id).get("code"));

        assertTrue(JSON.toJSONString(rest("getElementsByColumnId", "templateId", id, "columnId", col.getId())).contains("menuKey"));
        // Renames the element by its id together with its template id.
        assertEquals("1000", rest("saveElementName", "data", Collections.singletonList(map("id", element.get("id"), "templateId", id,
                "name", "menu2"))).get("code"));
        assertEquals("menu2", data(rest("getElementsListByBizId", "bizId", biz)).get(0).get("name"));
    }

    @Test
    void servesTheMenusAndRefusesUnboundOrUnpaidDownloads() throws Exception {
        long biz = TemplateTestSupport.bizConfig("tpl-rest-menus");
        CAPBusinessTemplate t = templateWithConfig(biz, "rest-menus");
        // Both menu services answer "4000" with the app's name for platform 1.
        for (String path : new String[] {"getMenusByBussId/", "getMenuSettingsList/"}) {
            Map<String, Object> menus = TemplateTestSupport.restGet("cap4/template/" + path + biz + "?platform=1");
            assertEquals("4000", menus.get("code"), menus.toString());
            assertTrue(JSON.toJSONString(menus.get("data")).contains("\"bussName\":\"tpl-rest-menus\""), menus.toString());
        }
        // Parameters shared by the download calls; 4711 is the goods id the answers refer back to.
        Object[] mall = {"goodId", "4711", "dataId", "4711", "downloadType", "2", "eggId", String.valueOf(biz), "templateType", "1",
                "clientType", "1", "bizId", String.valueOf(biz), "templateId", String.valueOf(t.getId())};
        // A template download is refused with "1101" while no mall account is bound.
        assertEquals("1101", rest("downloadTemplate", mall).get("code"), "a mall account is needed");
        Map<String, Object> ctrl = rest("downloadCustomCtrl", mall);
        // A custom control answers "1102" together with a goods link for 4711.
        assertEquals("1102", ctrl.get("code"), ctrl.toString());
        assertTrue(String.valueOf(ctrl.get("goodUrl")).contains("/goods/index/id/4711"), ctrl.toString());
        Map<String, Object> button = rest("downloadCustomButton", mall);
        // A custom button answers "1005" with a message about the unbound account.
        assertEquals("1005", button.get("code"), button.toString());
        assertTrue(String.valueOf(button.get("message")).contains("未绑定云联账号"), button.toString());
        // These parameters carry no columnId, so "1001" comes back; with a stored column the call
        // goes on to the account check and answers "1101".
        assertEquals("1001", rest("downloadColumn", mall).get("code"), "no column");
        assertEquals("1101", rest("downloadColumn", "templateId", String.valueOf(t.getId()), "columnId", column(t).getId(),
                "goodId", "4711", "downloadType", "2").get("code"));
    }

    /** A JSON call below the host's base URL, keeping the session cookie of the first answer. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String path, Object body) throws Exception {
        // Posts to /rest/cap4/ directly, outside the cap4/template prefix of rest.
        HttpURLConnection c = (HttpURLConnection) new URL(HostTestSupport.baseUrl() + "/rest/cap4/" + path).openConnection();
        c.setRequestMethod("POST");
        // Sends the session cookie once known, so the image and SMS codes stay in one session.
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
        }
        // Only 200 answers are read; getInputStream would throw on error statuses anyway.
        assertEquals(200, c.getResponseCode(), path);
        String setCookie = c.getHeaderField("Set-Cookie");
        if (cookie == null && setCookie != null) {
            // Keeps only the "name=value" part and drops attributes such as Path.
            cookie = setCookie.split(";", 2)[0];
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[8192];
            // Copies the body until read returns -1 at its end.
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        return JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8), Map.class);
    }

    /** What the member reads off the image or the text message: the session's attribute, through Tomcat's manager. */
    private String sessionAttribute(String key) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The session id is the cookie's value after the first '='.
        String sessionId = cookie.substring(cookie.indexOf('=') + 1);
        // Asks every Manager MBean in the JVM and returns the first non-null value, or null when
        // no session holds the key.
        for (ObjectName name : server.queryNames(new ObjectName("*:type=Manager,*"), null)) {
            Object v = server.invoke(name, "getSessionAttribute", new Object[] {sessionId, key},
                    new String[] {String.class.getName(), String.class.getName()});
            if (v != null) {
                return String.valueOf(v);
            }
        }
        return null;
    }

    @Test
    void bindsAMallAccountByTextCodeButStaysWithoutAToken() throws Exception {
        String mobile = "13800000000";
        // randomImg puts an image code into the session.
        assertEquals("1000", call("mall/oauth/randomImg", map()).get("code"));
        // A wrong image code is refused, and so is a code check before any SMS was sent.
        assertEquals("图形验证码错误", call("mall/oauth/sendCode", map("mobile", mobile, "imgcode", "x")).get("message"));
        assertEquals("未发送验证码", call("mall/oauth/checkCode", map("mobile", mobile, "code", "1")).get("message"));
        String img = sessionAttribute("CLOUD_IMAGE_CODE");
        assertNotNull(img, cookie);
        // The real image code read from the session lets sendCode succeed.
        Map<String, Object> sent = call("mall/oauth/sendCode", map("mobile", mobile, "imgcode", img));
        assertEquals("1000", sent.get("code"), sent.toString());
        // The SMS attribute is a string holding CLOUD_SMS_CODE= followed by digits; group 1 is
        // that code.
        Matcher sms = Pattern.compile("CLOUD_SMS_CODE=(\\d+)").matcher(String.valueOf(sessionAttribute("CLOUD_SMS")));
        assertTrue(sms.find(), "the code the mall sent");
        // A wrong SMS code is refused before the right one is accepted.
        assertEquals("验证码不正确", call("mall/oauth/checkCode", map("mobile", mobile, "code", "1")).get("message"));
        assertEquals("1000", call("mall/oauth/checkCode", map("mobile", mobile, "code", sms.group(1))).get("code"));
        Map<String, Object> bound = call("mall/oauth/bindMallUser", map("mobile", mobile, "code", sms.group(1)));
        assertEquals("1000", bound.get("code"), bound.toString());
        // Binding answers with an authorize URL under the host's base URL.
        assertTrue(String.valueOf(bound.get("data")).startsWith(HostTestSupport.baseUrl() + "/cloudapp/usercenter/OAuth/authorize.php?uid="));
        // State "2" while the authorisation is pending.
        assertEquals("2", call("mall/oauth/getAuthState", map()).get("data"), "authorising");
        // With no token yet, the bind check answers "1101".
        assertEquals("1101", call("mall/oauth/checkBindMall", map()).get("code"), "no token before the user centre answers");
        for (String path : new String[] {"getProductCategories", "recommendationProducts", "freeProducts"}) {
            // Without a token, each resource service answers an empty object.
            assertTrue(call("v5mall/resource/" + path, map()).isEmpty(), path);
        }
    }
}
