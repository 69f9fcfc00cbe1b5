/*
 * Integration tests that drive the running host through HTTP posts, Ajax calls and Spring beans,
 * each on an app made by FormTestSupport.storedApp and deleted in a finally block through
 * BusinessPagesTest.ajax. The first test renames an app and saves one menu with organisation
 * reloads on both sides, then reads the app back. The second disables an app and looks for it in
 * the list's group of invalid apps. The third runs the expiry job at 10 and at 11 remaining days
 * and counts the reminders stored.
 */
package com.rentedex.cap4.form.modules.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.validity.constant.ValidityEnum;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.AbstractSystemInitializer;
import com.rentedex.ctp.common.po.usermessage.CtpUserMessage;
import com.rentedex.ctp.common.quartz.QuartzJob;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.util.DBAgent;

/** Apps stored behind the licence (as FormTestSupport.storedApp stores them): edited after a restart, listed, reminded of expiry. */
class BusinessAppLifeTest {

    /**
     * The method name is appended to this prefix; further query parameters follow with "&".
     */
    private static final String BIZ = "/cap4/business.do?method=";

    /** The organisation's state dropped and read back as at start-up: the data file, then the stored roles and menus. */
    private static void restartOrganisation() {
        ((AbstractSystemInitializer) HostTestSupport.context().getBean("orgMemberTableInitializer")).initialize();
    }

    /**
     * Looked up by bean name on every call instead of held in a field.
     */
    private static BusinessManager manager() {
        return (BusinessManager) HostTestSupport.context().getBean("businessManager4");
    }

    @Test
    void anAppStoredBeforeARestartIsRenamedAndGivenAMenu() throws Exception {
        // The nanoTime suffix keeps the name unique, so assertions that find the app by name
        // cannot match an app left from an earlier run.
        long a = FormTestSupport.storedApp("重启" + System.nanoTime()).getId();
        try {
            // The first reload comes before the edit, so the edit works on an app the organisation
            // has read back, not on one created in this context.
            restartOrganisation();
            String name = "重启改名" + System.nanoTime();
            // The name holds Chinese characters, so it is URL-encoded in the form body.
            HostTestSupport.Answer edit = HostTestSupport.post(BIZ + "saveBusinessConfig", "application/x-www-form-urlencoded",
                    "bizConfigId=" + a + "&ownerId=1001&bizConfigName=" + URLEncoder.encode(name, "UTF-8"));
            assertEquals(200, edit.status, edit.toString());
            // domain1 repeats the app fields with a share scope of member 1001, and domain2 adds
            // one menu of sourceType 15 named 分类, whose menuId is the app id plus one (app 500
            // gives menu 501). The name is placed unescaped in the JSON, which works because it
            // holds only Chinese characters and digits.
            String json = "{\"domain1\":{\"bizConfigId\":\"" + a + "\",\"ownerId\":\"1001\",\"bizConfigName\":\"" + name + "\",\"shareScopeIds\":\"Member|1001\"},"
                    + "\"domain2\":[{\"sourceType\":\"15\",\"sourceId\":\"3\",\"menuName\":\"分类\",\"formAppmainId\":\"0\","
                    + "\"flowMenuTypeName\":\"t\",\"t\":\"0\",\"menuId\":\"" + (a + 1) + "\"}],\"domain3\":{},\"domain4\":{\"menu_page\":\"0\"}}";
            HostTestSupport.Answer menu = HostTestSupport.post(BIZ + "saveMenu", "application/x-www-form-urlencoded",
                    "_json_params=" + URLEncoder.encode(json, "UTF-8"));
            // The body must be exactly this JSON; any other answer fails with the whole answer
            // shown.
            assertEquals("{\"success\":true}", menu.body, menu.toString());
            // The second reload makes the assertions below read stored state rather than what the
            // save left in memory.
            restartOrganisation();
            BizConfigBean read = manager().initBizConfig(a);
            assertEquals(name, read.getName());
            assertEquals("Member|1001", read.getAuthValue());
            StringBuilder menus = new StringBuilder();
            for (PrivMenuBO m : read.getMenuList()) {
                menus.append(m.getName()).append(';');
            }
            // The app's own menu comes first, then the saved 分类 menu, each followed by ';'.
            assertEquals(name + ";分类;", menus.toString());
            // the renamed app's role carries its name, which the portal's menu check reads
            assertEquals(name, ((OrgManager) HostTestSupport.context().getBean("orgManager")).getRoleById(read.getMenuId()).getName());
            // Passes as long as the check throws nothing for the app's own menu with a null second
            // argument.
            manager().checkMenuAuth(read.getMenuId(), null);
        } finally {
            BusinessPagesTest.ajax("deleteCap4BizConfig", String.valueOf(a));
        }
    }

    @Test
    void theAppListGroupsARefusedAppUnderTheLicencesReason() throws Exception {
        CapBizConfig app = FormTestSupport.storedApp("拒绝" + System.nanoTime());
        try {
            // disabling the app checks it against the licence again, as start-up and every edit do
            BusinessPagesTest.ajax("handleStatus", JSON.parse("{\"bizConfigId\":\"" + app.getId() + "\",\"status\":\"off\"}"));
            String list = BusinessPagesTest.ajax("listBusiness", JSON.parse("{\"page\":1,\"size\":20}"), JSON.parse("{\"showInvalid\":\"true\"}"));
            // Refused apps are grouped under a key built by formatting the OUT reason's name with
            // 0.
            JSONArray refused = JSON.parseObject(list).getJSONObject("invalidBusiness")
                    .getJSONArray(String.format(ValidityEnum.InvalidType.OUT.getName(), 0));
            assertTrue(refused.toString().contains("\"name\":\"" + app.getName() + "\""), list);
        } finally {
            BusinessPagesTest.ajax("deleteCap4BizConfig", String.valueOf(app.getId()));
        }
    }

    @Test
    void theExpiryJobRemindsTheOwnerTenDaysAheadAndNotEleven() throws Exception {
        CapBizConfig app = FormTestSupport.storedApp("到期" + System.nanoTime());
        try {
            // The flag is stored through the DAO before the manager is asked, so the bean read
            // below carries it.
            app.setUseFlag(1);
            ((BusinessDAO) HostTestSupport.context().getBean("businessDAO4")).saveOrUpdateBizConfig(app);
            // The test sets the remaining days on this returned bean and then runs the job, so it
            // relies on the job reading this same object.
            BizConfigBean cached = manager().findBizConfigById(app.getId());
            QuartzJob job = (QuartzJob) HostTestSupport.context().getBean(BizExpireJob.JOB_NAME);
            cached.setExpDates(10);
            // At 10 remaining days the run must send a reminder; the run at 11 below must send
            // none.
            job.execute(new HashMap<String, String>());
            cached.setExpDates(11);
            job.execute(new HashMap<String, String>());
            // Messages are matched on the app name in 《》, which only this app's reminder holds
            // because of the nanoTime suffix.
            @SuppressWarnings("unchecked")
            List<CtpUserMessage> sent = DBAgent.find("from CtpUserMessage where content like :c",
                    Collections.singletonMap("c", "%《" + app.getName() + "》%"));
            // One message in total: the run at 10 days sent it and the run at 11 added none.
            assertEquals(1, sent.size());
            assertEquals("应用《" + app.getName() + "》将于10天后到期!", sent.get(0).getContent());
            // 1001 is the owner storedApp gives; BusinessPagesTest.app only saves the app again
            // for other owners.
            assertEquals(Long.valueOf(1001L), sent.get(0).getReceiverId());
        } finally {
            BusinessPagesTest.ajax("deleteCap4BizConfig", String.valueOf(app.getId()));
        }
    }
}
