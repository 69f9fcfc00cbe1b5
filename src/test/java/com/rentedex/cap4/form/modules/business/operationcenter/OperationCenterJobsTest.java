package com.rentedex.cap4.form.modules.business.operationcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;

import org.junit.jupiter.api.Test;

import com.rentedex.ctp.boot.HostTestSupport;

/** The operation centre: /cap4/operationCenter.do and Ajax cap4OperationCenterManager (datasets, field changes). */
class OperationCenterJobsTest {

    private static HostTestSupport.Answer ajax(String method, String args) throws Exception {
        return HostTestSupport.get("/ajax.do?managerName=cap4OperationCenterManager&managerMethod=" + method
                + "&arguments=" + URLEncoder.encode(args, "UTF-8"));
    }

    @Test
    void pagesAndDatasetsAnswer() throws Exception {
        HostTestSupport.Answer index = HostTestSupport.get("/cap4/operationCenter.do?method=index");
        assertEquals(200, index.status, index.toString());
        assertTrue(index.body.contains("<dd id=\"remainDays\">"), index.body);
        HostTestSupport.Answer sets = ajax("showFormDataset", "[{\"page\":1,\"size\":20},{}]");
        assertEquals(200, sets.status, sets.toString());
        assertTrue(sets.body.contains("\"page\":1"), sets.body);
    }

    @Test
    void unknownFormsAndMissingTemplatesAreRefused() throws Exception {
        assertEquals(500, ajax("getSummarysAndTemplates", "[{\"page\":1,\"size\":20},{}]").status);
        assertTrue(ajax("clearFormData", "[\"1\",\"123\"]").status >= 400);
    }
}
