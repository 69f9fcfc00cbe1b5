/*
 * Exercises form and table tracing end to end. Each test stores an older-engine form through
 * HostTestSupport, then drives cap4FormTrackManager through GET calls to /ajax.do. It checks both
 * the reply text and what the monitorTrackConfig bean reports to the tracking driver. The first
 * test takes a business track through add, duplicate add, listing, stop and delete, then adds and
 * stops a data track on the master table; the second adds 21 tables in one call. Each test removes
 * its track configs and its stored form in a finally block.
 */
package com.rentedex.cap4.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.track.dao.ICAP4FormTrackConfigDao;
import com.rentedex.cap4.track.po.FormBusinessTrackConfig;
import com.rentedex.cap4.track.po.FormDataTrackConfig;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormTableBean;
import com.rentedex.ctp.monitor.utils.MonitorTrackConfig;
import com.rentedex.ctp.util.FlipInfo;

/** Choosing forms and tables to trace (Ajax cap4FormTrackManager) and what the tracking driver is told (MonitorTrackConfig). */
class TrackJobsTest {

    @Test
    void tracksAreAddedAndTheDriverSeesTheTracedTables() throws Exception {
        // A fixed base plus the low six digits of nanoTime keeps reruns apart; e.g. nanoTime
        // ending in 123456 gives id 880000123456 and table formmain_trk123456.
        long formId = 880000000000L + System.nanoTime() % 1000000L;
        String table = "formmain_trk" + formId % 1000000L;
        FormBean form = new FormBean();
        form.setId(formId);
        form.setFormName("跟踪" + formId);
        FormTableBean master = new FormTableBean();
        master.setTableName(table);
        master.setDisplay("主表" + formId);
        master.setMainTable(true);
        master.setFormId(formId);
        form.setTableList(new ArrayList<FormTableBean>(Collections.singletonList(master)));
        // The form exists only as a stored record; no database table is made for it, so the
        // cleanup only removes the record.
        HostTestSupport.storeOlderForm(form);
        MonitorTrackConfig driver = (MonitorTrackConfig) HostTestSupport.context().getBean("monitorTrackConfig");
        try {
            // The outer array is the argument list of the Ajax call; its one argument is the list
            // of forms to trace.
            String biz = "[[{\"formId\":\"" + formId + "\",\"formType\":\"cap3form\"}]]";
            assertTrue(ajax("addBusinessTarcks", biz).contains("保存成功"));
            // Adding the business track must make the driver report the form as needing data
            // tracing at once.
            assertTrue(driver.needDataTrace(formId));
            // A second add of the same form must get the duplicate reply instead of a second
            // config.
            assertTrue(ajax("addBusinessTarcks", biz).contains("已存在"), "a form is traced once");

            // In this call the form id is a JSON key, with the form type as its value.
            String tables = ajax("loadTablesByFormList", "[{\"" + formId + "\":\"cap3form\",\"name\":\"跟踪\"}]");
            assertTrue(tables.contains("\"id\":\"" + table + "\"") && tables.contains("主表" + formId), tables);

            String mine = "[{\"page\":1,\"size\":20},{\"formId\":\"" + formId + "\"}]"; // the id as the page sends it
            String tracks = ajax("loadBusinessTracks", mine);
            assertTrue(tracks.contains("跟踪" + formId) && tracks.contains("正在跟踪"), tracks);
            // The config id comes straight from the DAO because the listing reply is only checked
            // as text.
            String bizId = String.valueOf(dao().loadBusinessTrackConfig(new FlipInfo(1, 20),
                    Collections.<String, Object>singletonMap("formId", formId)).get(0).getId());
            // handelType picks the action; stop keeps the config, so the listing still shows the
            // form, now with the stopped marker.
            ajax("handleBusinessTrackConfig", "[{\"id\":\"" + bizId + "\",\"handelType\":\"stop\"}]");
            assertTrue(ajax("loadBusinessTracks", mine).contains("停止跟踪"));
            // Delete removes the config, so the form name must vanish from the listing.
            ajax("handleBusinessTrackConfig", "[{\"id\":\"" + bizId + "\",\"handelType\":\"delete\"}]");
            assertFalse(ajax("loadBusinessTracks", mine).contains("跟踪" + formId), "deleted");

            // A data track names the table by id and its form by parentId.
            String data = "[[{\"parentId\":\"" + formId + "\",\"formType\":\"cap3form\",\"id\":\"" + table + "\"}]]";
            assertTrue(ajax("addDataTarcks", data).contains("保存成功"));
            // The driver's map goes from table name to the table's display name.
            assertEquals("主表" + formId, driver.getTrackTables().get(table));

            // Here formId is sent as a JSON number, unlike the quoted id of the business listing.
            String listed = ajax("loadFormDataTracks", "[{\"page\":1,\"size\":20},{\"formId\":" + formId + "}]");
            assertTrue(listed.contains("主表" + formId), listed);
            Long id = dataConfigs(formId).get(0).getId();
            ajax("handleDataTrackConfig", "[{\"id\":\"" + id + "\",\"handelType\":\"stop\"}]");
            // Stopping a data track must take the table out of the driver's map at once.
            assertFalse(driver.getTrackTables().containsKey(table), "a stopped table is no longer traced");
        } finally {
            // Cleanup runs even when an assertion failed: data configs first, then business
            // configs, each found by formId and deleted by id.
            ICAP4FormTrackConfigDao dao = dao();
            List<Long> ids = new ArrayList<Long>();
            for (FormDataTrackConfig c : dataConfigs(formId)) {
                ids.add(c.getId());
            }
            dao.deleteDataConfigs(ids);
            ids.clear();
            for (FormBusinessTrackConfig c : dao.loadBusinessTrackConfig(new FlipInfo(1, 20),
                    Collections.<String, Object>singletonMap("formId", formId))) {
                ids.add(c.getId());
            }
            dao.deleteBusinessConfigs(ids);
            HostTestSupport.removeOlderForm(formId); // its master table was never made
        }
    }

    @Test
    void theDriverSeesEveryTracedTablePastTheFirstTwenty() throws Exception {
        // A different base from the first test keeps the two tests' form ids apart in one JVM.
        long formId = 890000000000L + System.nanoTime() % 1000000L;
        FormBean form = new FormBean();
        form.setId(formId);
        form.setFormName("跟踪" + formId);
        form.setTableList(new ArrayList<FormTableBean>());
        StringBuilder data = new StringBuilder();
        // 21 tables, one past the page of 20 used elsewhere in this class; the test checks that
        // each one reaches the driver. Table 0 is marked as the main table.
        for (int i = 0; i < 21; i++) {
            FormTableBean table = new FormTableBean();
            table.setTableName("formson_trk" + i + "_" + formId % 1000000L);
            table.setMainTable(i == 0);
            table.setFormId(formId);
            form.getTableList().add(table);
            // Builds the comma-separated entries of one list; only the first entry has no leading
            // comma.
            data.append(i == 0 ? "" : ",").append("{\"parentId\":\"").append(formId)
                    .append("\",\"formType\":\"cap3form\",\"id\":\"").append(table.getTableName()).append("\"}");
        }
        HostTestSupport.storeOlderForm(form);
        try {
            // All 21 entries go in one call, wrapped as a single argument.
            assertTrue(ajax("addDataTarcks", "[[" + data + "]]").contains("保存成功"));
            Map<String, String> traced = ((MonitorTrackConfig) HostTestSupport.context().getBean("monitorTrackConfig")).getTrackTables();
            for (FormTableBean table : form.getTableList()) {
                assertTrue(traced.containsKey(table.getTableName()), table.getTableName());
            }
        } finally {
            List<Long> ids = new ArrayList<Long>();
            // A page of 50 here, not the 20 of dataConfigs, so the cleanup query can cover all 21
            // configs.
            for (FormDataTrackConfig c : dao().loadDataTrackConfig(new FlipInfo(1, 50),
                    Collections.<String, Object>singletonMap("formId", formId))) {
                ids.add(c.getId());
            }
            dao().deleteDataConfigs(ids);
            HostTestSupport.removeOlderForm(formId);
        }
    }

    private static ICAP4FormTrackConfigDao dao() {
        return (ICAP4FormTrackConfigDao) HostTestSupport.context().getBean("cap4FormTrackConfigDao");
    }

    /**
     * The first page of 20 data configs of the form, enough for the single-table first test.
     */
    private static List<FormDataTrackConfig> dataConfigs(long formId) throws Exception {
        Map<String, Object> params = Collections.<String, Object>singletonMap("formId", formId);
        return dao().loadDataTrackConfig(new FlipInfo(1, 20), params);
    }

    /**
     * Calls a cap4FormTrackManager method through the Ajax endpoint, with the JSON arguments
     * URL-encoded as UTF-8. Any status but 200 fails with the method name and the reply, and the
     * body is returned as text for substring checks.
     */
    private static String ajax(String method, String args) throws Exception {
        HostTestSupport.Answer a = HostTestSupport.get("/ajax.do?managerName=cap4FormTrackManager&managerMethod=" + method
                + "&arguments=" + URLEncoder.encode(args, "UTF-8"));
        assertEquals(200, a.status, method + " " + a);
        return a.body;
    }
}
