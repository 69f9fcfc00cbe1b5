/*
 * Stores an older-engine info form with two unflow templates under keys "2" and "1", then fetches
 * the inter-flow selectTemplate page for it. The test checks that the templates appear in the
 * order they were put, and it removes the form even when the check fails.
 */
package com.rentedex.cap4.interflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormBindAuthBean;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.util.UUIDLong;

/** The inter-flow designer's pages on forms of the older engine. */
class InterFlowTemplatesTest {

    @Test
    void anOlderFormsUnflowTemplatesAreListedInTheirStoredOrder() throws Exception {
        FormBean form = new FormBean();
        form.setId(UUIDLong.longUUID());
        form.setFormType(Enums.FormType.manageInfo.getKey());
        for (String[] t : new String[][] { { "2", "one" }, { "1", "two" } }) {
            FormBindAuthBean template = new FormBindAuthBean();
            template.setId(Long.valueOf(t[0]));
            template.setName(t[1]);
            form.getBind().getUnFlowTemplateMap().put(t[0], template);
        }
        HostTestSupport.storeOlderForm(form);
        try {
            String page = HostTestSupport.get("/cap4/capInterFlow.do?method=selectTemplate&targetFormId=" + form.getId()).body;
            // "one" was put first under key "2", so the expected text follows put order, not key
            // order.
            assertTrue(page.contains("[one=null, two=null]"), page);
        } finally {
            HostTestSupport.removeOlderForm(form.getId());
        }
    }
}
