/*
 * Exercises app-package installation through the businessSetup page, Ajax capAppSetupManager, REST
 * POSTs under /rest/cap4/appsetup, and direct calls on the CapAppSetupManager bean. The rest
 * helper turns its body into JSON with fastjson. One test runs each step with no package at hand
 * and expects a refusal or a harmless success. Another runs the organisation matching in order: a
 * hand-chosen match stores a history row, the smart match then relies on that row, and completing
 * the setup finally changes the app's stored state.
 */
package com.rentedex.cap4.form.modules.importandexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.util.DBAgent;

/** Installing an app package: /cap4/businessSetup.do, Ajax capAppSetupManager and REST cap4/appsetup. */
class AppSetupJobsTest {

    /**
     * Builds the Ajax dispatcher call for capAppSetupManager with a URL-encoded JSON array of
     * arguments.
     */
    private static HostTestSupport.Answer ajax(String method, String args) throws Exception {
        return HostTestSupport.get("/ajax.do?managerName=capAppSetupManager&managerMethod=" + method + "&arguments="
                + URLEncoder.encode(args, "UTF-8"));
    }

    private static HostTestSupport.Answer rest(String path, Object body) throws Exception {
        return HostTestSupport.post("/rest/cap4/appsetup/" + path, "application/json", JSON.toJSONString(body));
    }

    /**
     * Builds one matchData item: the old entity's system id, its display name, and category
     * "other".
     */
    private static Map<String, Object> entry(String oldId, String oldName) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("oldValue4System", oldId);
        m.put("oldValue4Show", oldName);
        m.put("category", "other");
        return m;
    }

    @Test
    void theWizardAnswersAndRefusesAMissingPackage() throws Exception {
        assertEquals(200, HostTestSupport.get("/cap4/businessSetup.do?method=index").status);
        HostTestSupport.Answer detect = ajax("systemDetection", "[{}]");
        assertTrue(detect.body.contains("\"success\":false"), detect.toString());
        assertTrue(rest("systemDetection", new HashMap<String, Object>()).body.contains("\"success\":false"));
        HostTestSupport.Answer verify = HostTestSupport.post("/rest/cap4/appsetup/verifyApp", "application/json",
                "{\"fileId\":\"1\"}");
        assertEquals(500, verify.status, verify.toString());
        HostTestSupport.Answer ajaxVerify = ajax("verifyApp", "[{\"fileId\":\"1\"}]");
        assertTrue(ajaxVerify.status == 500 && ajaxVerify.body.contains("找不到指定文件"), ajaxVerify.toString());
        HostTestSupport.Answer online = ajax("onlineInstall", "[{\"appId\":\"1\"}]");
        assertTrue(online.status == 500 && online.body.contains("未绑定云联账号"), "no cloud account: " + online);
        HostTestSupport.Answer imported = rest("officialImport", JSON.parseObject("{\"path\":\"nothing\"}"));
        assertTrue(imported.body.contains("找不到文件路径"), "no unpacked package in the session: " + imported);
        HostTestSupport.Answer cancel = HostTestSupport.post("/rest/cap4/appsetup/cancelSetup", "application/json", "{}");
        assertTrue(cancel.body.contains("\"success\":true"), cancel.toString());
        assertTrue(ajax("cancelSetup", "[{}]").body.contains("\"success\":true"));
    }

    /**
     * After a package's forms are imported (their ids kept in the session, as the import does), its organisation
     * entities are matched: one chosen by hand (kept as a match of the member), then by that history, by name, or
     * not at all; completing the setup activates the app.
     */
    @Test
    @SuppressWarnings("unchecked")
    void organisationEntitiesAreMatchedAndTheSetupCompletes() throws Exception {
        // The app's bizState is set to 1 directly, so that reading 0 after completeSetup shows the
        // completion changed it.
        long biz = FormTestSupport.storedApp("安装应用").getId();
        Map<String, Object> byId = new HashMap<String, Object>();
        byId.put("id", biz);
        DBAgent.bulkUpdate("update CapBizConfig set bizState = 1 where id = :id", byId);
        FormTestSupport.signIn();
        // The session key is built from member id 1001, the app id and "_formIds"; it holds an
        // empty list, meaning no imported forms.
        AppContext.putSessionContext("1001_" + biz + "_formIds", new ArrayList<Long>());
        CapAppSetupManager setup = (CapAppSetupManager) HostTestSupport.context().getBean("capAppSetupManager");
        // nanoTime makes the old name unique, so the stored match found below belongs to this run,
        // and the history match cannot be met by rows from earlier runs.
        String oldName = "Old dept " + System.nanoTime();
        Map<String, Object> single = new HashMap<String, Object>();
        single.put("bizConfigId", String.valueOf(biz));
        // orgData value "Department|2003" gives type and id; the chosen entry comes back with
        // newValue "2003::Engineering::" and oldValue4System replaced by 2003.
        single.put("orgData", JSON.parseObject("{\"value\":\"Department|2003\",\"orgType\":\"Department\",\"text\":\"Engineering\"}"));
        single.put("matchData", Collections.singletonList(entry("77", oldName)));
        Map<String, Object> chosen = ((List<Map<String, Object>>) setup.redirectSingleOrg(single).get("matchData")).get(0);
        assertEquals("2003::Engineering::", chosen.get("newValue"));
        assertEquals("2003", chosen.get("oldValue4System"));
        Map<String, Object> byName = new HashMap<String, Object>();
        byName.put("oldOrgName", oldName);
        // The hand choice must be stored as a CAPRedirectOrgMatch row of member 1001 that maps the
        // old name to 2003.
        List<?> stored = DBAgent.find("select newOrgValue from CAPRedirectOrgMatch where oldOrgName = :oldOrgName and ownerId = 1001",
                byName);
        assertEquals("[2003]", stored.toString());

        Map<String, Object> matchData = new HashMap<String, Object>();
        // Keys are "Department@@@" plus the old name: the unique old name is matched through the
        // stored history to 2003, "Sales" by name to 2002, and the unique Nowhere name not at all,
        // so only 2 keys remain.
        matchData.put("Department@@@" + oldName, Collections.singletonList(entry("77", oldName)));
        matchData.put("Department@@@Sales", Collections.singletonList(entry("78", "Sales")));
        matchData.put("Department@@@Nowhere " + System.nanoTime(), Collections.singletonList(entry("79", "Nowhere")));
        Map<String, Object> match = new HashMap<String, Object>();
        match.put("bizConfigId", String.valueOf(biz));
        match.put("matchData", matchData);
        Map<String, List<Map<String, Object>>> found = (Map<String, List<Map<String, Object>>>) setup.intelligentMatch(match)
                .get("matchData");
        assertEquals(2, found.size(), found.toString());
        assertEquals("2003", found.get("Department@@@" + oldName).get(0).get("newValue4System"));
        assertEquals("2002", found.get("Department@@@Sales").get(0).get("newValue4System"));

        Map<String, Object> done = new HashMap<String, Object>();
        done.put("bizConfigId", String.valueOf(biz));
        // A LOCAL completeSetup must succeed and leave bizState at 0.
        done.put("setupType", "LOCAL");
        assertEquals(Boolean.TRUE, setup.completeSetup(done).get("success"));
        assertEquals("[0]", DBAgent.find("select bizState from CapBizConfig where id = :id", byId).toString(), "activated");
    }

    @Test
    void exportOfAnUnknownAppIsRefused() throws Exception {
        // For an unknown app id the export check answers 200 with success false, not an error
        // status.
        HostTestSupport.Answer a = HostTestSupport.post("/rest/cap4/appsetup/exportAppValidate", "application/json",
                "{\"bizConfigId\":\"1\"}");
        assertEquals(200, a.status, a.toString());
        assertTrue(a.body.contains("\"success\":false"), a.body);
    }
}
