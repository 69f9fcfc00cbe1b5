/*
 * Saves running and setting logs, either through the log manager beans or directly with DBAgent,
 * then reads them back through getRunningLogList, getSettingLogList and the /cap4/capLog.do pages.
 * Ids come from a fixed base plus nanoTime modulo 1,000,000, so one run's rows are kept apart from
 * those of earlier runs. The union test tags its descriptions for the same reason and deletes the
 * apps and the ownership row it created in finally.
 */
package com.rentedex.cap4.form.modules.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.po.CapRunningLog;
import com.rentedex.cap4.form.po.CapSettingLog;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.UUIDLong;

/** Run and setting logs: written by the other parts through the log managers, read through Ajax and /cap4/capLog.do. */
class CapLogJobsTest {

    /**
     * Unlike the other helpers, this one takes the manager bean name as well, since both log
     * managers are called.
     */
    private static HostTestSupport.Answer ajax(String bean, String method, String args) throws Exception {
        return HostTestSupport.get("/ajax.do?managerName=" + bean + "&managerMethod=" + method + "&arguments="
                + URLEncoder.encode(args, "UTF-8"));
    }

    @Test
    void aRunningLogIsSavedAndListedForItsForm() throws Exception {
        // For example 770000000000 + 123456 gives 770000123456; each test uses a different base
        // (77, 79 and 66 hundred billion), so their ids do not meet.
        long formId = 770000000000L + System.nanoTime() % 1000000L;
        CapRunningLogManager logs = (CapRunningLogManager) HostTestSupport.context().getBean("capRunningLogManager");
        // bizId, bizName, formId, formName, dataId, type, description, operator, creator, date, unit, address
        logs.saveRunningLog(0L, "", formId, "日志表单", 5L, 1, "新建记录" + formId, 1001L, 1001L, new Date(), "单位", "127.0.0.1");
        // The list, filtered by formId, must show both the description and the form name saved
        // above.
        HostTestSupport.Answer list = ajax("capRunningLogManager", "getRunningLogList",
                "[{\"page\":1,\"size\":20},{\"formId\":\"" + formId + "\"}]");
        assertEquals(200, list.status, list.toString());
        assertTrue(list.body.contains("新建记录" + formId) && list.body.contains("日志表单"), list.body);
        HostTestSupport.Answer page = HostTestSupport.get("/cap4/capLog.do?method=index&formId=" + formId);
        assertTrue(page.body.contains("<dd id=\"formId\">" + formId + "</dd>"), page.body);
    }

    /** A running log saved without a description is listed with an empty one. */
    @Test
    void aRunningLogWithoutDescriptionIsListed() throws Exception {
        long formId = 790000000000L + System.nanoTime() % 1000000L;
        CapRunningLogManager logs = (CapRunningLogManager) HostTestSupport.context().getBean("capRunningLogManager");
        // The same call as above, but with an empty description; the row must still appear under
        // its form's name.
        logs.saveRunningLog(0L, "", formId, "无描述表单", 5L, 1, "", 1001L, 1001L, new Date(), "单位", "127.0.0.1");
        HostTestSupport.Answer list = ajax("capRunningLogManager", "getRunningLogList",
                "[{\"page\":1,\"size\":20},{\"formId\":\"" + formId + "\"}]");
        assertTrue(list.status == 200 && list.body.contains("无描述表单"), list.toString());
    }

    @Test
    void aSettingLogIsSaved() throws Exception {
        long bizId = 660000000000L + System.nanoTime() % 1000000L;
        CapSettingLogManager logs = (CapSettingLogManager) HostTestSupport.context().getBean("capSettingLogManager");
        // Exactly one CapSettingLog row must exist for this bizId, and the setting log page for it
        // must render.
        logs.saveSettingLog(bizId, "设置应用", 3L, "资源", 31, "清空" + bizId, 1001L, 1001L, new Date(), "单位", "127.0.0.1");
        List<?> rows = DBAgent.find("from CapSettingLog where bizId = :bizId",
                Collections.<String, Object>singletonMap("bizId", bizId));
        assertEquals(1, rows.size());
        assertEquals(200, HostTestSupport.get("/cap4/capLog.do?method=settingLogIndex&bizId=" + bizId).status);
    }

    /**
     * Saves an app owned by the given member with its use, publish and merge flags at 0; callers
     * delete it in finally.
     */
    private static CapBizConfig app(long ownerId) {
        CapBizConfig app = new CapBizConfig();
        app.setIdIfNew();
        app.setName("日志应用");
        app.setOwnerId(ownerId);
        app.setOrgAccountId(1L);
        app.setCreateDate(new Date());
        app.setUpdateDate(new Date());
        app.setUseFlag(0);
        app.setPublishFlag(0);
        app.setBizMerge(0);
        DBAgent.save(app);
        return app;
    }

    /**
     * Without a form, both lists show the logs of the member's apps UNION the logs of the member's forms that belong
     * to no app (each part with its own parameters; a row in both parts once), newest first, paged over the whole.
     */
    @Test
    void theListsCombineTheMembersAppsAndForms() throws Exception {
        String tag = "U" + System.nanoTime();
        HostTestSupport.host();
        CapBizConfig mine = app(1001L);
        CapBizConfig other = app(1002L);
        FormOwner owner = new FormOwner();
        owner.setIdIfNew();
        owner.setFormId(UUIDLong.longUUID());
        owner.setOwnerId(1001L);
        DBAgent.save(owner);
        // Each row is {bizId, formId, minute offset}: the member's app; no app (0) with the
        // member's form; another member's app with form 5. Only the first two belong to member
        // 1001, and the second is the newest.
        long[][] rows = {{mine.getId(), owner.getFormId(), 1}, {0L, owner.getFormId(), 2}, {other.getId(), 5L, 3}};
        for (long[] r : rows) {
            CapRunningLog run = new CapRunningLog();
            run.setId(UUIDLong.longUUID());
            run.setBizId(r[0]);
            run.setFormId(r[1]);
            run.setOperateType(1);
            run.setOperator(1001L);
            run.setCreator(1001L);
            run.setOperateDate(new Date(1700000000000L + r[2] * 60000L));
            run.setDescription(tag + " run" + r[2]);
            DBAgent.save(run);
            CapSettingLog set = new CapSettingLog();
            set.setId(UUIDLong.longUUID());
            set.setBizId(r[0]);
            set.setResourceId(r[1]);
            set.setOperateType(31);
            set.setOperator(1001L);
            set.setCreator(1001L);
            set.setOperateDate(new Date(1700000000000L + r[2] * 60000L));
            set.setDescription(tag + " set" + r[2]);
            DBAgent.save(set);
        }
        String[][] lists = {{"capRunningLogManager", "getRunningLogList", "run"}, {"capSettingLogManager", "getSettingLogList", "set"}};
        try {
            for (String[] list : lists) {
                // With a page size of 1, page 1 must report total 2 and hold row 2, the newest;
                // page 2 must hold row 1 and never row 3. The description tag limits both pages to
                // this run's rows.
                HostTestSupport.Answer first = ajax(list[0], list[1], "[{\"page\":1,\"size\":1},{\"formId\":\"\",\"description\":\"" + tag + "\"}]");
                assertEquals(200, first.status, first.toString());
                assertTrue(first.body.contains("\"total\":2") && first.body.contains(list[2] + "2"), first.body);
                HostTestSupport.Answer second = ajax(list[0], list[1], "[{\"page\":2,\"size\":1},{\"description\":\"" + tag + "\"}]");
                assertTrue(second.body.contains(list[2] + "1") && !second.body.contains(list[2] + "3"), second.body);
            }
        } finally {
            DBAgent.delete(mine);
            DBAgent.delete(other);
            DBAgent.delete(owner);
        }
    }

    /** Form id 0 means no form chosen: the running logs of the member's apps are listed. */
    @Test
    void formIdZeroListsTheMembersRunningLogs() throws Exception {
        // The log is saved under the member's app with form 5, so a formId of "0" must still find
        // it through the app.
        String tag = "Z" + System.nanoTime();
        HostTestSupport.host();
        CapBizConfig mine = app(1001L);
        CapRunningLogManager logs = (CapRunningLogManager) HostTestSupport.context().getBean("capRunningLogManager");
        try {
            logs.saveRunningLog(mine.getId(), "日志应用", 5L, "日志表单", 5L, 1, tag, 1001L, 1001L, new Date(), "单位", "127.0.0.1");
            HostTestSupport.Answer list = ajax("capRunningLogManager", "getRunningLogList",
                    "[{\"page\":1,\"size\":20},{\"formId\":\"0\",\"description\":\"" + tag + "\"}]");
            assertTrue(list.status == 200 && list.body.contains(tag), list.toString());
        } finally {
            DBAgent.delete(mine);
        }
    }

    /** The track pages and the form and field pickers of the log pages render their views. */
    @Test
    void theTrackPagesAndPickersRender() throws Exception {
        // Each pair is the page method and the title its view must carry; the two pickers share
        // one dialog view.
        String[][] pages = {{"capTrackBusiness", "capTrackBusiness"}, {"capTrackForm", "capTrackForm"},
                {"selectForms", "selectFormDialog"}, {"selectFields", "selectFormDialog"}};
        for (String[] p : pages) {
            HostTestSupport.Answer a = HostTestSupport.get("/cap4/capLog.do?method=" + p[0]);
            assertTrue(a.status == 200 && a.body.contains("<title>" + p[1] + "</title>"), p[0] + ": " + a);
        }
    }
}
