package com.rentedex.cap4.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.report.engine.api.bean.FieldBean;
import com.rentedex.ctp.report.engine.api.bean.TableBean;
import com.rentedex.ctp.report.engine.api.bo.ReportQueryParams;
import com.rentedex.ctp.report.engine.api.interfaces.AbstractTableDataSource;
import com.rentedex.ctp.report.engine.api.interfaces.CustomEnumHandler;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.report.engine.api.manager.ReportImportExportApi;
import com.rentedex.ctp.report.engine.po.ReportDesign;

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

    @Test
    void formDataSourceGivesTheEngineTheRowsOfAForm() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Report rows " + System.nanoTime());
        FormDataMasterBean row = FormDataMasterBean.newInstance(form);
        row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        row.addFieldValue("field0001", "reported");
        row.addFieldValue("field0002", 5);
        row.addFieldValue("field0003", new Date());
        ((FormApi4Cap4) HostTestSupport.context().getBean("formApi4Cap4")).saveOrUpdateFormData(row, form.getId(), true);

        // the engine asks the plug-in for the form's tables, then designs a report over the master table and runs it
        AbstractTableDataSource source = (AbstractTableDataSource) HostTestSupport.context().getBean("cap4FormTableDataSource");
        List<TableBean> tables = source.findTableList("cap4Form", String.valueOf(form.getId()));
        TableBean master = tables.stream().filter(TableBean::isMaster).findFirst().get();
        assertEquals(form.getMasterTableBean().getTableName(), master.getTableName());
        assertTrue(source.findFieldList(master).stream().anyMatch(f -> "field0001".equals(f.getName())));
        ReportDesign design = new ReportDesign();
        design.setTitle("rows");
        design.setReportInfo("{\"tableName\":\"" + master.getTableName() + "\"}");
        ((ReportImportExportApi) HostTestSupport.context().getBean("reportImportExportApi")).saveReportDesigns(Collections.singletonList(design));
        ReportQueryParams q = new ReportQueryParams();
        q.put("designId", design.getId());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((ReportApi) HostTestSupport.context().getBean("reportApi")).findResult(q).get("data");
        assertTrue(rows.stream().anyMatch(r -> "reported".equals(String.valueOf(r.get("field0001")))), rows.toString());
    }
}
