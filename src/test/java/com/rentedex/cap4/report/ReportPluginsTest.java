/*
 * Exercises the report engine's plug-ins by fetching them from the host's Spring context and
 * calling them as the engine would. The tests cover four things. The form enum handler turns state
 * and ratify columns into text, depending on form type and table name. The form data source
 * exposes a published form's tables and fields, and reports in either the form category or the app
 * category return its saved row. The app category grants reports only to the app's owner. The form
 * designer refuses to drop a sub table that a saved design uses. The helpers save apps straight
 * through the DAO, save designs through the import/export API, and run a design's query.
 */
package com.rentedex.cap4.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.modules.business.BusinessDAO;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.report.engine.api.bean.FieldBean;
import com.rentedex.ctp.report.engine.api.bean.TableBean;
import com.rentedex.ctp.report.engine.api.bo.ReportQueryParams;
import com.rentedex.ctp.report.engine.api.interfaces.AbstractTableDataSource;
import com.rentedex.ctp.report.engine.api.interfaces.CustomEnumHandler;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.report.engine.api.manager.ReportImportExportApi;
import com.rentedex.ctp.report.engine.po.ReportDesign;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.UUIDLong;

/** The report engine's plug-ins (spring/cap4-report.xml) as the engine finds them by type: enum handler, data sources, app category. */
class ReportPluginsTest {

    @Test
    void formStatusColumnsReadAsTextByFormType() {
        CustomEnumHandler handler = (CustomEnumHandler) HostTestSupport.context().getBean("cap4FormCustomEnumHandler");
        FieldBean state = new FieldBean();
        state.setName("state");
        // The formType property decides which state list applies. The same value 1 reads
        // differently for type 1 and type 2.
        state.addProperties("formType", 1);
        assertEquals("未审核", handler.format("formmain_0012", state, 1), "flow form");
        // Type 1 gives four state values, and a sub table (formson_) is handled like the main
        // table.
        assertEquals(4, handler.values("formson_0012", "state", state.getProperties()).size());
        state.addProperties("formType", 2);
        assertEquals("锁定", handler.format("formmain_0012", state, 1), "form without flow");
        // Type 2 offers only two state values.
        assertEquals(2, handler.values("formmain_0012", "state", state.getProperties()).size());

        FieldBean ratify = new FieldBean();
        ratify.setName("ratifyflag");
        assertEquals("核定通过", handler.format("formmain_0012", ratify, "1"));
        // The table name decides whether a column is a form column at all. The same ratify value
        // on a non-form table yields null.
        assertNull(handler.format("org_member", ratify, "1"), "not a form table");
        Map<String, Object> none = Collections.emptyMap();
        // A non-form table gives no values, even with no properties to go on.
        assertTrue(handler.values("org_member", "state", none).isEmpty());
    }

    @Test
    void dataSourcesGiveTheEngineTheRowsOfAFormAndOfAnApp() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Report rows " + System.nanoTime());
        FormDataMasterBean row = FormDataMasterBean.newInstance(form);
        // The three fields are filled with a text, a number and a date. field0001's text is what
        // the reports look for later.
        row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        row.addFieldValue("field0001", "reported");
        row.addFieldValue("field0002", 5);
        row.addFieldValue("field0003", new Date());
        ((FormApi4Cap4) HostTestSupport.context().getBean("formApi4Cap4")).saveOrUpdateFormData(row, form.getId(), true);
        String master = form.getMasterTableBean().getTableName();
        AbstractTableDataSource source = (AbstractTableDataSource) HostTestSupport.context().getBean("cap4FormTableDataSource");
        // The tables are looked up by category and form id (as a string), and the main table is
        // taken. `get()` throws if the form offers no main table.
        TableBean table = source.findTableList("cap4Form", String.valueOf(form.getId())).stream().filter(TableBean::isMaster).findFirst().get();
        assertTrue(source.findFieldList(table).stream().anyMatch(f -> "field0001".equals(f.getName())));

        // the engine runs a design over the table its category's data source offers the design's form or app
        CapBizConfig app = app("Report app " + System.nanoTime(), 1001L, form);
        assertTrue(rows("cap4Form", form.getId(), master).contains("reported"), "the form's own report");
        assertTrue(rows("cap4biz", app.getId(), master).contains("reported"), "a report of the app holding the form");
        // An app without forms yields no rows. An empty list prints as "[]".
        assertEquals("[]", rows("cap4biz", app("Other app " + System.nanoTime(), 1001L).getId(), master), "not that app's form");
    }

    @Test
    void appCategoryGrantsTheAppsReportsToItsOwningDesigner() throws Exception {
        // Two apps with different owners. Both designs below are created by 1002, so the grant
        // cannot come from being the creator.
        CapBizConfig mine = app("Owned app " + System.nanoTime(), 1001L);
        CapBizConfig theirs = app("Their app " + System.nanoTime(), 1003L);
        ReportApi engine = (ReportApi) HostTestSupport.context().getBean("reportApi");
        ReportDesign own = design("cap4biz", mine.getId(), "formmain_0", 1002L);
        ReportDesign other = design("cap4biz", theirs.getId(), "formmain_0", 1002L);
        FormTestSupport.signIn(); // 1001, a business designer
        try {
            assertTrue(engine.checkAuth(own.getId(), 1001L), "the app's owner");
            // Being a business designer is not enough: 1001 does not own theirs.
            assertFalse(engine.checkAuth(other.getId(), 1001L), "a designer, but not the app's owner");
            Map<String, Object> q = new HashMap<String, Object>();
            q.put("category", "cap4biz");
            q.put("categoryId", mine.getId());
            q.put("userId", 1001L);
            // The search by category, app id and user finds only the design on the user's own app.
            assertEquals(1, engine.findDesign(q).size());
        } finally {
            // Clearing the thread context keeps the sign-in from leaking into later tests on this
            // thread.
            AppContext.clearThreadContext();
        }
    }

    @Test
    void formDesignerMayNotDropATableThatAReportUses() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Report check " + System.nanoTime());
        // The form must have at least one sub table. `get(0)` takes the first.
        String sub = form.getSubTableBean().get(0).getTableName();
        // The designer's check takes one object naming the form and the table to drop.
        String args = URLEncoder.encode("[{\"formId\":\"" + form.getId() + "\",\"tableName\":\"" + sub + "\"}]", "UTF-8");
        String check = "/ajax.do?managerName=cap4FormDesignManager&managerMethod=checkTable4Delete&arguments=" + args;
        assertTrue(designCheck(check).contains("\"success\":true"), "no report uses it");

        // A form-category design over the sub table. This is what makes the same check refuse.
        ReportDesign design = design("cap4Form", form.getId(), sub, 1001L);
        design.setFormmainIds(String.valueOf(form.getId()));
        design.setDesignType("QUERY");
        String refused = designCheck(check);
        // The refusal names the design by its title ("rows", from `design`) and the table.
        assertTrue(refused.contains("\"success\":false") && refused.contains("《" + design.getTitle() + "》使用了表单《" + sub + "》"), refused);
    }

    /** The designer's Ajax answer: the JSON text the check returns. */
    private static String designCheck(String path) throws Exception {
        HostTestSupport.Answer a = HostTestSupport.get(path);
        assertEquals(200, a.status, a.toString());
        // The Ajax body is a JSON string literal. fastjson parses it to the text inside, which is
        // itself the check's JSON.
        return (String) JSON.parse(a.body);
    }

    /** An app saved straight through the DAO (creating one in the module is refused by the licence side) with its forms. */
    private static CapBizConfig app(String name, Long owner, FormBean... forms) throws Exception {
        // Only the DAO save is used, so the fields a saved app needs are all set here by hand.
        // `setIdIfNew` gives it an id first so the items can refer to it.
        CapBizConfig c = new CapBizConfig();
        c.setIdIfNew();
        c.setName(name);
        c.setMenuId(UUIDLong.longUUID());
        c.setOwnerId(owner);
        c.setCreateUser(owner);
        c.setOrgAccountId(1L);
        c.setCreateDate(new Date());
        c.setUpdateDate(new Date());
        c.setUseFlag(0);
        c.setPublishFlag(0);
        c.setBizCreateType(0);
        c.setBizSort(0);
        c.setBizMerge(0);
        ((BusinessDAO) HostTestSupport.context().getBean("businessDAO4")).saveOrUpdateBizConfig(c);
        // With no forms passed, the app is saved with no items.
        for (FormBean f : forms) {
            CapBizConfigItem item = new CapBizConfigItem();
            item.setBizId(c.getId());
            item.setFormId(f.getId());
            item.setName(f.getFormName());
            item.setFormType(f.getFormType());
            item.setSort(0);
            item.setCreateTime(new Date());
            // Each item links the app's id to one form, copying the form's name and type.
            DBAgent.save(item);
        }
        return c;
    }

    private static ReportDesign design(String category, Long categoryId, String table, Long creator) {
        ReportDesign design = new ReportDesign();
        // Every design is titled "rows". The refusal message in the drop check quotes this title.
        design.setTitle("rows");
        design.setCategory(category);
        design.setCategoryId(String.valueOf(categoryId));
        design.setCreateMember(creator);
        // The report info is a JSON object naming the single table the design reads.
        design.setReportInfo("{\"tableName\":\"" + table + "\"}");
        ((ReportImportExportApi) HostTestSupport.context().getBean("reportImportExportApi")).saveReportDesigns(Collections.singletonList(design));
        return design;
    }

    /** The field0001 values of the rows the engine's query of a new design gives. */
    private static String rows(String category, Long categoryId, String table) throws Exception {
        ReportQueryParams q = new ReportQueryParams();
        // Each call saves a new design created by 1001 and queries it by id.
        q.put("designId", design(category, categoryId, table, 1001L).getId());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((ReportApi) HostTestSupport.context().getBean("reportApi")).findResult(q).get("data");
        // Keeps only field0001 of each row. For one saved row this gives "[reported]", and a
        // missing value prints as "null".
        return rows.stream().map(r -> String.valueOf(r.get("field0001"))).collect(Collectors.toList()).toString();
    }
}
