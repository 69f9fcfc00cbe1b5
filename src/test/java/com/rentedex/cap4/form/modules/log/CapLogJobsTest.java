package com.rentedex.cap4.form.modules.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.util.DBAgent;

/** Run and setting logs: written by the other parts through the log managers, read through Ajax and /cap4/capLog.do. */
class CapLogJobsTest {

    private static HostTestSupport.Answer ajax(String bean, String method, String args) throws Exception {
        return HostTestSupport.get("/ajax.do?managerName=" + bean + "&managerMethod=" + method + "&arguments="
                + URLEncoder.encode(args, "UTF-8"));
    }

    @Test
    void aRunningLogIsSavedAndListedForItsForm() throws Exception {
        long formId = 770000000000L + System.nanoTime() % 1000000L;
        CapRunningLogManager logs = (CapRunningLogManager) HostTestSupport.context().getBean("capRunningLogManager");
        // bizId, bizName, formId, formName, dataId, type, description, operator, creator, date, unit, address
        logs.saveRunningLog(0L, "", formId, "日志表单", 5L, 1, "新建记录" + formId, 1001L, 1001L, new Date(), "单位", "127.0.0.1");
        HostTestSupport.Answer list = ajax("capRunningLogManager", "getRunningLogList",
                "[{\"page\":1,\"size\":20},{\"formId\":\"" + formId + "\"}]");
        assertEquals(200, list.status, list.toString());
        assertTrue(list.body.contains("新建记录" + formId) && list.body.contains("日志表单"), list.body);
        HostTestSupport.Answer page = HostTestSupport.get("/cap4/capLog.do?method=index&formId=" + formId);
        assertTrue(page.body.contains("<dd id=\"formId\">" + formId + "</dd>"), page.body);
    }

    @Test
    void aSettingLogIsSaved() throws Exception {
        long bizId = 660000000000L + System.nanoTime() % 1000000L;
        CapSettingLogManager logs = (CapSettingLogManager) HostTestSupport.context().getBean("capSettingLogManager");
        logs.saveSettingLog(bizId, "设置应用", 3L, "资源", 31, "清空" + bizId, 1001L, 1001L, new Date(), "单位", "127.0.0.1");
        List<?> rows = DBAgent.find("from CapSettingLog where bizId = :bizId",
                Collections.<String, Object>singletonMap("bizId", bizId));
        assertEquals(1, rows.size());
        assertEquals(200, HostTestSupport.get("/cap4/capLog.do?method=settingLogIndex&bizId=" + bizId).status);
    }
}
