package com.rentedex.cap4.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.report.engine.api.bean.FieldBean;
import com.rentedex.ctp.report.engine.api.interfaces.CustomEnumHandler;

/** The report engine's enum handler for form tables (spring/cap4-report.xml): status columns as text. */
class ReportPluginsTest {

    @Test
    void formStatusColumnsReadAsTextByFormType() {
        CustomEnumHandler handler = (CustomEnumHandler) HostTestSupport.context().getBean("cap4FormCustomEnumHandler");
        FieldBean state = new FieldBean();
        state.setName("state");
        state.addProperties("formType", 1);
        assertEquals("未审核", handler.format("formmain_0012", state, 1), "flow form");
        assertEquals(4, handler.values("formson_0012", "state", state.getProperties()).size());
        state.addProperties("formType", 2);
        assertEquals("锁定", handler.format("formmain_0012", state, 1), "form without flow");
        assertEquals(2, handler.values("formmain_0012", "state", state.getProperties()).size());

        FieldBean ratify = new FieldBean();
        ratify.setName("ratifyflag");
        assertEquals("核定通过", handler.format("formmain_0012", ratify, "1"));
        assertNull(handler.format("org_member", ratify, "1"), "not a form table");
        Map<String, Object> none = Collections.emptyMap();
        assertTrue(handler.values("org_member", "state", none).isEmpty());
    }
}
