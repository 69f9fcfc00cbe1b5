package com.rentedex.cap4.form.modules.formlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;

import org.junit.jupiter.api.Test;

import com.rentedex.ctp.boot.HostTestSupport;

/** The form list: /cap4/formList.do pages and Ajax cap4FormListManager. */
class FormListJobsTest {

    private static HostTestSupport.Answer ajax(String method, String args) throws Exception {
        return HostTestSupport.get("/ajax.do?managerName=cap4FormListManager&managerMethod=" + method + "&arguments="
                + URLEncoder.encode(args, "UTF-8"));
    }

    @Test
    void listsFormsWithTheirFilters() throws Exception {
        HostTestSupport.Answer page = HostTestSupport.get("/cap4/formList.do?method=index");
        assertEquals(200, page.status, page.toString());
        assertTrue(page.body.contains("<dd id=\"isAdmin\">true</dd>"), page.body);
        HostTestSupport.Answer info = ajax("initFormMgrInfo", "[]");
        assertTrue(info.body.contains("\"publishFlag\"") && info.body.contains("\"useFlag\""), info.toString());
        HostTestSupport.Answer list = ajax("showFormList", "[{\"page\":1,\"size\":20},{\"name\":\"没有这样的表单\"}]");
        assertEquals(200, list.status, list.toString());
        assertTrue(list.body.contains("\"total\":0"), list.body);
    }

    @Test
    void exportingAndCheckingUnknownFormsIsRefused() throws Exception {
        HostTestSupport.Answer export = ajax("exportForm", "[{\"formIds\":\"1\"}]");
        assertEquals(500, export.status, export.toString());
        HostTestSupport.Answer owners = ajax("checkFormIsEdit", "[\"1\"]");
        assertEquals(200, owners.status, owners.toString());
    }
}
