package com.rentedex.cap4.form.modules.importandexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;

import org.junit.jupiter.api.Test;

import com.rentedex.ctp.boot.HostTestSupport;

/** Installing an app package: /cap4/businessSetup.do, Ajax capAppSetupManager and REST cap4/appsetup. */
class AppSetupJobsTest {

    @Test
    void theWizardAnswersAndRefusesAMissingPackage() throws Exception {
        assertEquals(200, HostTestSupport.get("/cap4/businessSetup.do?method=index").status);
        HostTestSupport.Answer detect = HostTestSupport.get("/ajax.do?managerName=capAppSetupManager"
                + "&managerMethod=systemDetection&arguments=" + URLEncoder.encode("[{}]", "UTF-8"));
        assertTrue(detect.body.contains("\"success\":false"), detect.toString());
        HostTestSupport.Answer verify = HostTestSupport.post("/rest/cap4/appsetup/verifyApp", "application/json",
                "{\"fileId\":\"1\"}");
        assertEquals(500, verify.status, verify.toString());
        HostTestSupport.Answer cancel = HostTestSupport.post("/rest/cap4/appsetup/cancelSetup", "application/json", "{}");
        assertTrue(cancel.body.contains("\"success\":true"), cancel.toString());
    }

    @Test
    void exportOfAnUnknownAppIsRefused() throws Exception {
        HostTestSupport.Answer a = HostTestSupport.post("/rest/cap4/appsetup/exportAppValidate", "application/json",
                "{\"bizConfigId\":\"1\"}");
        assertEquals(200, a.status, a.toString());
        assertTrue(a.body.contains("\"success\":false"), a.body);
    }
}
