/*
 * Drives the batch import and batch update jobs of capBatchOperationService against a published
 * form that has a master table and one sub table. form builds that form with one view, which
 * carries an add and an edit operation, and one binding that a FormModuleAuth row grants to member
 * 1001; operation fills in each operation's per-field access. Every job call goes through call,
 * which signs in and runs the supplier in its own TransactionTemplate, so the staging step (import
 * or select) and the commit step (transFormExcelDatas) run as separate transactions, in that
 * order. Each test checks the returned maps and also reads the form tables with plain SQL through
 * rows.
 */
package com.rentedex.cap4.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.service.CAPBatchOperationService;
import com.rentedex.cap4.template.service.CAPFormToUnflowService;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.UUIDLong;

/**
 * Excel batch import and batch update of an unflow form with a decimal field of length 20 and a sub table, through
 * capBatchOperationService as the platform calls it (one transaction a call, signed in as member 1001).
 */
class BatchImportUpdateJobsTest {

    /** The form of TemplateTestSupport.publishedForm(name), its sub table shown as "Lines"; a view whose edit operation lets Amount and Item be edited, Title only browsed; one binding whose update right is that operation. */
    private static FormBean form(String name) throws Exception {
        // Starts from the unsaved form so that the view, the binding and the module authority can
        // be attached before the form is handed to TemplateTestSupport.published at the end.
        FormBean form = TemplateTestSupport.unsavedForm(name);
        long id = form.getId();
        form.getMasterTableBean().setDisplay("Main");
        // The sub table's display name must match the "Lines" header that the first test writes
        // over the sub table column of its sheet.
        form.getSubTableBean().get(0).setDisplay("Lines");

        FormViewBean view = new FormViewBean();
        view.setId(UUIDLong.longUUID());
        view.setFormBeanId(id);
        view.setFormViewName("view");
        view.setFormViewType(Enums.ViewType.RentedexForm.getText());
        view.setFormViewContent("");
        // The add operation makes all three fields editable. The edit operation (type update)
        // leaves Title at browse, so only Amount and Item can be edited through it, and the second
        // test checks this by the missing field0001 key.
        FormAuthViewBean add = operation(view, "add", Enums.FormAuthorizationType.add, "edit", "edit", "edit");
        FormAuthViewBean edit = operation(view, "edit", Enums.FormAuthorizationType.update, "browse", "edit", "edit");
        form.getFormViewList().add(view);

        FormBindAuthBean bind = new FormBindAuthBean();
        bind.setId(UUIDLong.longUUID());
        bind.setName(name + "-bind");
        bind.setFormId(id);
        // The show and browse rights name view.add followed by a trailing '|'. The update right
        // below names view.edit without one, and the second test relies on it naming the edit
        // operation.
        bind.setShowFormAuth(view.getId() + "." + add.getId() + "|");
        // Title and Amount are the binding's shown fields.
        bind.getShowFieldList().add(new SimpleObjectBean("field0001", "Title"));
        bind.getShowFieldList().add(new SimpleObjectBean("field0002", "Amount"));
        SimpleObjectBean browse = new SimpleObjectBean(FormBindAuthBean.AuthName.BROWSE.getKey(), view.getId() + "." + add.getId() + "|");
        browse.setPhoneValue("");
        bind.getAuthList().add(browse);
        SimpleObjectBean update = new SimpleObjectBean(FormBindAuthBean.AuthName.UPDATE.getKey(), view.getId() + "." + edit.getId());
        update.setPhoneValue("");
        bind.getUpdateAuthList().add(update);
        form.getBind().addFormBindAuthBean(bind);
        // Grants the binding to member 1001 as a single member (org type Member), the same member
        // that call signs in as.
        FormModuleAuth auth = new FormModuleAuth();
        auth.setIdIfNew();
        auth.setFormId(id);
        auth.setModuleId(bind.getId());
        auth.setModuleType(Enums.FormModuleAuthModuleType.BindAppForm.getKey());
        auth.setOrgType(Enums.FormModuleAuthOrgType.Member.getKey());
        auth.setOrgId(1001L);
        form.getAllModuleAuthList().add(auth);

        return TemplateTestSupport.published(form);
    }

    /** An operation of the view giving Title, Amount and Item these accesses. */
    private static FormAuthViewBean operation(FormViewBean view, String name, Enums.FormAuthorizationType type, String... access) {
        // The access values are read by position against fields: index 0 is Title (field0001), 1
        // is Amount (field0002) and 2 is Item (field0004, the sub table field). An array with
        // fewer than three values throws ArrayIndexOutOfBoundsException.
        FormAuthViewBean op = new FormAuthViewBean();
        op.setId(UUIDLong.longUUID());
        op.setFormViewId(view.getId());
        op.setName(name);
        op.setType(type.getKey());
        String[] fields = {"field0001", "field0002", "field0004"};
        for (int i = 0; i < fields.length; i++) {
            FormAuthViewFieldBean f = new FormAuthViewFieldBean();
            f.setId(UUIDLong.longUUID());
            f.setFieldName(fields[i]);
            f.setAccess(access[i]);
            op.addFormAuthorizationField(fields[i], f);
        }
        // The operation is registered on the view as well as returned, so the binding can refer to
        // its id.
        view.addAuthorizaton(op);
        return op;
    }

    /**
     * The tests use the first and only binding that form adds; its id serves as moduleId,
     * bindAuthId and formTemplateId.
     */
    private static String bindingId(FormBean form) {
        return String.valueOf(form.getBind().getFormBindAuthList().get(0).getId());
    }

    /** One call of the job as the platform makes it: signed in as member 1001, in one transaction. */
    private static <T> T call(Supplier<T> job) {
        // Signs in again on every call, so member 1001 is set on this thread before the
        // transaction begins.
        TemplateTestSupport.signIn();
        // A Supplier cannot throw checked exceptions, so callers must wrap them; a
        // RuntimeException from the job rolls this call's transaction back, and a normal return
        // commits it.
        return new TransactionTemplate(TemplateTestSupport.<PlatformTransactionManager>bean("transactionManager")).execute(s -> job.get());
    }

    /**
     * Builds a map from alternating key and value arguments: args("a", 1, "b", 2) gives {a=1,
     * b=2}. An odd count throws ArrayIndexOutOfBoundsException on the last key, a non-String key
     * throws ClassCastException, and a repeated key keeps the later value.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Runs the query on a fresh JDBCAgent and returns each row as a column-to-value map; the agent
     * is closed in finally even when the query fails.
     */
    private static List<Map<String, Object>> rows(String sql) throws Exception {
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute(sql);
            return jdbc.resultSetToList();
        } finally {
            jdbc.close();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void importsNumbersAndSubRowsAsUnlockedRecordsOfTheImporter() throws Exception {
        FormBean form = form("import-numbers");
        String formId = String.valueOf(form.getId());
        String master = form.getMasterTableBean().getTableName();
        String sub = form.getSubTableBean().get(0).getTableName();
        File xlsx = File.createTempFile("import", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            Sheet sheet = wb.createSheet("data");
            // Row 0 holds the form name, row 1 the headers, with "Lines" over the sub table
            // column, and row 2 the sub table's own header "Item". Data follows: a row with blank
            // Title and Amount ("", "", "nut") continues the record above as another sub row, so
            // the three data rows give 2 records and 3 sub rows, as asserted below.
            String[][] cells = {{"import-numbers"}, {"Title", "Amount", "Lines"}, {"", "", "Item"},
                {"first", "101", "bolt"}, {"", "", "nut"}, {"second", "102", "screw"}};
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    row.createCell(c).setCellValue(cells[r][c]);
                }
            }
            wb.write(out);
        }
        // The workbook is stored through fileManager, and its id is what the import reads as
        // fileId.
        String fileId = String.valueOf(TemplateTestSupport.<FileManager>bean("fileManager").save(xlsx, null, "import.xlsx", new Date(), true).getId());
        CAPBatchOperationService batch = TemplateTestSupport.bean("capBatchOperationService");
        // The staging call comes first; the records only reach the form tables in
        // transFormExcelDatas below.
        Map<String, Object> staged = call(() -> batch.importFormExcelDatas(args("formId", formId, "fileId", fileId, "sheetName", "data")));
        assertEquals("3000", staged.get("code"), staged.toString());

        // A CtpContentAll row is saved for the binding before the commit step: module type
        // cap4UnflowForm, the binding id as module id, the form id as template id, and creator
        // 1001.
        CtpContentAll content = new CtpContentAll();
        content.setIdIfNew();
        content.setModuleType(ModuleType.cap4UnflowForm.getKey());
        content.setModuleId(Long.valueOf(bindingId(form)));
        content.setContentType(20);
        content.setContentTemplateId(form.getId());
        content.setCreateId(1001L);
        content.setCreateDate(new Date());
        content.setSort(0);
        DBAgent.save(content);
        // The value under the key tableFileds maps each table name to its comma-separated fields:
        // the master table gets Title and Amount, the sub table gets Item.
        Map<String, Object> tableFields = args(master, "field0001,field0002", sub, "field0004");
        // isDoTrigger "0" is passed with the binding as moduleId; the counts in the result come
        // back as strings.
        Map<String, Object> done = call(() -> batch.transFormExcelDatas(args("formId", formId, "type", "batchImport",
                "moduleId", bindingId(form), "isDoTrigger", "0", "tableFileds", tableFields)));
        Map<String, Object> counts = (Map<String, Object>) done.get("data");
        assertEquals("2", counts.get("successImportCount"), done.toString());
        assertEquals("0", counts.get("failImportCount"), done.toString());

        List<Map<String, Object>> stored = rows("select field0001, field0002, state, start_member_id from " + master + " order by field0002");
        assertEquals(2, stored.size(), stored.toString());
        // compareTo is used rather than equals, so a stored value with a scale, such as 101.00,
        // still matches 101. Ordering by field0002 puts "first" (101) before "second" (102).
        assertEquals(0, new BigDecimal("101").compareTo(new BigDecimal(String.valueOf(stored.get(0).get("field0002")))), stored.toString());
        assertEquals(0, new BigDecimal("102").compareTo(new BigDecimal(String.valueOf(stored.get(1).get("field0002")))), stored.toString());
        for (Map<String, Object> row : stored) {
            // Both committed records must have the UNFLOW_UNLOCK state and have 1001 as start
            // member.
            assertEquals(String.valueOf(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey()), String.valueOf(row.get("state")), stored.toString());
            assertEquals("1001", String.valueOf(row.get("start_member_id")), stored.toString());
        }
        // bolt, nut and screw give three sub rows across the two records.
        assertEquals(3, rows("select id from " + sub).size());
        // The list read through capFormToUnflowService must show the first record with state "0".
        Map<String, Object> listed = call(() -> TemplateTestSupport.<CAPFormToUnflowService>bean("capFormToUnflowService")
                .getCAPFormUnFlowList(args("formId", formId, "formTemplateId", bindingId(form), "init", "0")));
        List<Map<String, Object>> datas = (List<Map<String, Object>>) ((Map<String, Object>) listed.get("data")).get("datas");
        assertEquals("0", String.valueOf(datas.get(0).get("state")), listed.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void updatesTheFieldsTheBindingsEditOperationLetsBeEditedOfRecordsWithAndWithoutSubRows() throws Exception {
        FormBean form = form("update-numbers");
        String formId = String.valueOf(form.getId());
        String master = form.getMasterTableBean().getTableName();
        FormTableBean subTable = form.getSubTableBean().get(0);
        List<String> masterIds = new ArrayList<String>();
        // Two records, each with Title "kept" and Amount 101; only the first (i == 0) gets a sub
        // row, so the update covers a record with sub rows and one without.
        for (int i = 0; i < 2; i++) {
            FormDataMasterBean record = FormDataMasterBean.newInstance(form);
            record.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
            record.addFieldValue("field0001", "kept");
            record.addFieldValue("field0002", new BigDecimal("101"));
            if (i == 0) {
                FormDataSubBean line = new FormDataSubBean(subTable, record, true);
                line.addFieldValue("field0004", "bolt");
                record.addSubData(subTable.getTableName(), line);
            }
            // Each record is saved in its own committed transaction before staging, and its id is
            // read after the save.
            call(() -> {
                try {
                    TemplateTestSupport.<FormApi4Cap4>bean("formApi4Cap4").saveOrUpdateFormData(record, form.getId(), true);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return null;
            });
            masterIds.add(String.valueOf(record.getId()));
        }
        CAPBatchOperationService batch = TemplateTestSupport.bean("capBatchOperationService");
        // Stages both master ids under the binding's update right; the staged rows come back in
        // data.
        Map<String, Object> staged = call(() -> batch.updateBatchOperationData(args("formId", formId, "bindAuthId", bindingId(form),
                "size", "10", "masterIds", masterIds)));
        assertEquals("3000", staged.get("code"), staged.toString());
        List<Map<String, Object>> data = (List<Map<String, Object>>) staged.get("data");
        assertEquals(2, data.size(), staged.toString());
        // field0001 must be missing because the update right names the edit operation, which only
        // browses Title.
        assertFalse(data.get(0).containsKey("field0001"), "Title is only browsed by the edit operation: " + staged);
        List<String> stagedIds = new ArrayList<String>();
        for (Map<String, Object> row : data) {
            stagedIds.add(String.valueOf(row.get("id")));
            // Each staged row's Amount is changed in staging from 101 to 201, and the test expects
            // updateState 1 for each row.
            Map<String, Object> edited = call(() -> batch.updateFormExcelDatas(args("tableName", master, "formId", formId, "id",
                    String.valueOf(row.get("id")), "fieldName", "field0002", "updateIdenticalValue", "0", "oldValue", "101", "newValue", "201")));
            assertEquals("1", String.valueOf(((Map<String, Object>) edited.get("data")).get("updateState")), edited.toString());
        }

        // ids maps each table to the staged ids to commit: both master rows, and an empty list for
        // the sub table.
        Map<String, Object> ids = args(master, stagedIds, subTable.getTableName(), new ArrayList<String>());
        Map<String, Object> done = call(() -> batch.transFormExcelDatas(args("formId", formId, "type", "batchUpdate",
                "moduleId", bindingId(form), "isDoTrigger", "0", "ids", ids)));
        assertEquals("2", ((Map<String, Object>) done.get("data")).get("successImportCount"), done.toString());
        List<Map<String, Object>> stored = rows("select field0001, field0002 from " + master);
        assertEquals(2, stored.size(), stored.toString());
        // After the commit both records hold Amount 201, while Title keeps "kept", since it was
        // never staged for editing.
        for (Map<String, Object> row : stored) {
            assertEquals(0, new BigDecimal("201").compareTo(new BigDecimal(String.valueOf(row.get("field0002")))), stored.toString());
            assertEquals("kept", row.get("field0001"), stored.toString());
        }
    }
}
