/*
 * Checks, against a running host, how an app's custom page templates are listed, renamed, granted
 * to a member, deleted, served at runtime and opened for editing. Each test makes its own biz
 * config and template through TemplateTestSupport. It then calls REST services under cap4/template
 * or the businessTemplateController action and asserts on the answer's code and its "data" entry.
 * The map helper builds request bodies from alternating keys and values, and data reads the list
 * an answer carries. The tests share no state, since each uses its own config name.
 */
package com.rentedex.cap4.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.ctp.boot.HostTestSupport;

/** Designing an app's custom pages, edit mode and the runtime page data, through REST and the controller. */
class TemplateDesignTest {

    /**
     * Builds a map from alternating keys and values: map("bizId", 5L, "type", 1) gives {bizId=5,
     * type=1}. Every key must be a String, and an odd number of arguments fails with
     * ArrayIndexOutOfBoundsException on the missing last value.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(Map<String, Object> answer) {
        // Unchecked cast of the answer's "data" entry to a list. It returns null when the entry is
        // absent, and it throws ClassCastException here when the entry is not a List.
        return (List<Map<String, Object>>) answer.get("data");
    }

    @Test
    void designsTheTemplatesOfAnApp() throws Exception {
        // The config name keeps this test's rows apart from those of the other tests.
        long biz = TemplateTestSupport.bizConfig("tpl-design");
        CAPBusinessTemplate t = TemplateTestSupport.template(biz, 1, "home");
        // The template REST services take template ids as strings.
        String id = String.valueOf(t.getId());

        Map<String, Object> list = TemplateTestSupport.rest("cap4/template/getCAPBusinessTemplates", map("bizId", biz, "type", 1));
        // "1000" is the success code of these design services; the whole answer serves as the
        // failure message.
        assertEquals("1000", list.get("code"), list.toString());
        assertEquals(1, data(list).size(), list.toString());

        Map<String, Object> renamed = TemplateTestSupport.rest("cap4/template/multiUpdateTemplate",
                map("templateIds", Collections.singletonList(id), "operation", "name", "value", "home2"));
        assertEquals("1000", renamed.get("code"), renamed.toString());

        Map<String, Object> auth = TemplateTestSupport.rest("cap4/template/saveTemplateOrgAuth",
                map("templateIds", Collections.singletonList(id),
                        "data", Collections.singletonList(map("orgType", "Member", "orgId", "1001"))));
        assertEquals("1000", auth.get("code"), auth.toString());
        Map<String, Object> read = TemplateTestSupport.restGet("cap4/template/getTemplateOrgAuth/" + id);
        assertEquals(1, data(read).size(), read.toString());
        // The new name must appear in a fresh listing, so the rename was stored and not only
        // acknowledged.
        assertTrue(JSON.toJSONString(TemplateTestSupport.rest("cap4/template/getCAPBusinessTemplates",
                map("bizId", biz, "type", 1))).contains("home2"));

        Map<String, Object> deleted = TemplateTestSupport.rest("cap4/template/multiDeleteTemplate",
                map("bizId", String.valueOf(biz), "templateIds", Arrays.asList(id)));
        assertEquals("1000", deleted.get("code"), deleted.toString());
        // With its only template deleted, the app's type 1 list comes back empty.
        assertEquals(0, data(TemplateTestSupport.rest("cap4/template/getCAPBusinessTemplates", map("bizId", biz, "type", 1))).size());
    }

    @Test
    void servesRuntimePageDataToAnAuthorisedMember() throws Exception {
        long biz = TemplateTestSupport.bizConfig("tpl-runtime");
        CAPBusinessTemplate t = TemplateTestSupport.template(biz, 1, "runtime-home");
        TemplateTestSupport.rest("cap4/template/saveTemplateOrgAuth", map("templateIds",
                Collections.singletonList(String.valueOf(t.getId())),
                "data", Collections.singletonList(map("orgType", "Member", "orgId", "1001"))));

        // The path carries the biz id and template type 1. This runtime service answers "4000" on
        // success, not "1000", and the granted template must come first.
        Map<String, Object> mine = TemplateTestSupport.restGet("cap4/template/getTemplatesByCurrentUser/" + biz + "/1");
        assertEquals("4000", mine.get("code"), mine.toString());
        assertEquals(String.valueOf(t.getId()), String.valueOf(data(mine).get(0).get("id")), mine.toString());

        Map<String, Object> user = TemplateTestSupport.restGet("cap4/template/getCurrentUserInfo");
        // The serialised user info must contain the member id 1001 that the template was granted
        // to.
        assertTrue(JSON.toJSONString(user).contains("1001"), user.toString());

        // The controller page, not a REST service, must embed the granted template's id in its
        // HTML.
        HostTestSupport.Answer page = HostTestSupport.get("/cap4/businessTemplateController.do?method=businessIndex&bussId=" + biz);
        assertEquals(200, page.status, page.toString());
        assertTrue(page.body.contains(String.valueOf(t.getId())), page.body);
    }

    @Test
    void opensATemplateInEditMode() throws Exception {
        long biz = TemplateTestSupport.bizConfig("tpl-edit");
        CAPBusinessTemplate t = TemplateTestSupport.template(biz, 1, "edit-home");
        // the template's files as a download leaves them: dist/static/config.json in its folder
        File config = new File(CAPBusinessTemplateUtil.getTemplateConfigPath("base", t, false));
        // A new template has no folder yet, and Files.write would fail with NoSuchFileException
        // without it.
        config.getParentFile().mkdirs();
        // Minimal config with no columns; its templateId must match the template being opened.
        Files.write(config.toPath(), ("{\"name\":\"edit-home\",\"type\":\"1\",\"templateId\":\"" + t.getId()
                + "\",\"columns\":[]}").getBytes(StandardCharsets.UTF_8));
        HostTestSupport.Answer page = HostTestSupport.get(
                "/cap4/businessTemplateController.do?method=businessIndexEdit&templateId=" + t.getId());
        assertEquals(200, page.status, page.toString());
        // The edit page must name the biz config and carry the isCacheEditable flag.
        assertTrue(page.body.contains("tpl-edit") && page.body.contains("isCacheEditable"), page.body);

        Map<String, Object> cancel = TemplateTestSupport.rest("cap4/template/cancelEditTemplate",
                map("templateId", String.valueOf(t.getId())));
        // Only that some code comes back is checked, whatever its value.
        assertTrue(cancel.get("code") != null, cancel.toString());
    }
}
