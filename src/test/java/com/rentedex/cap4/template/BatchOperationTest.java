/*
 * Exercises capBatchOperationService's staging of Excel imports and the template controller's
 * Excel export, calling the service directly, without a transaction wrapper. workbook writes the
 * sheet layout the import reads, plus a hidden second sheet, and the first test expects
 * getExcelSheets to list one sheet. Imported rows go into a SQLite file named after the master
 * table and member 1001. getFormExcelDatas, updateFormExcelDatas and deleteBatchOperationData read
 * and change those rows, and deleteTempData or a refresh removes them. exported and cells turn a
 * downloaded workbook into text so its content can be checked by substring.
 */
package com.rentedex.cap4.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.cap4.template.service.CAPBatchOperationService;
import com.rentedex.ctp.common.filemanager.manager.FileManager;

/** Batch import of form data from Excel, staged in SQLite, read back and cleaned; Excel export of a sub-table template. */
class BatchOperationTest {

    /** A workbook as the import expects it: the form name, the field names, then one row per record. */
    private static File workbook(String formName, String[]... rows) throws Exception {
        File f = File.createTempFile("batch", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            Sheet sheet = wb.createSheet("data");
            // Row 0 holds only the form name; the given rows start at row 1, the first of them
            // being the field display names.
            sheet.createRow(0).createCell(0).setCellValue(formName);
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            // The hidden second sheet is why the single sheet expected from getExcelSheets is a
            // real check, not just the count of sheets written.
            wb.createSheet("hidden");
            wb.setSheetHidden(1, true);
            wb.write(out);
        }
        return f;
    }

    @Test
    @SuppressWarnings("unchecked")
    void importsExcelRowsIntoTheStagingDatabase() throws Exception {
        FormBean form = TemplateTestSupport.publishedForm("batch-form");
        String formId = String.valueOf(form.getId());
        FileManager files = TemplateTestSupport.bean("fileManager");
        String fileId = String.valueOf(files.save(workbook("batch-form",
                new String[] {"Title", "Amount"}, new String[] {"first", "1"}, new String[] {"second", "2"}),
                null, "batch.xlsx", new Date(), true).getId());
        CAPBatchOperationService batch = TemplateTestSupport.bean("capBatchOperationService");

        // The returned data lists the file's sheets, and exactly one is expected.
        Map<String, Object> sheets = batch.getExcelSheets(fileId);
        assertEquals(1, ((List<?>) sheets.get("data")).size(), sheets.toString());

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("formId", formId);
        params.put("fileId", fileId);
        params.put("sheetName", "data");
        // The import returns the staged rows: two records here, from the rows "first" and
        // "second".
        Map<String, Object> imported = batch.importFormExcelDatas(params);
        assertEquals("3000", imported.get("code"), imported.toString());
        List<Map<String, Object>> rows = (List<Map<String, Object>>) imported.get("data");
        assertEquals(2, rows.size(), imported.toString());
        assertTrue(String.valueOf(rows.get(0).get("field0001")).contains("first"), rows.toString());

        String table = form.getMasterTableBean().getTableName();
        // The staging database is a file named from the master table and "_1001"; it must exist
        // after the import and be gone after deleteTempData.
        File db = CAPSQLiteUtil.getDbFile(table + "_1001.db");
        assertTrue(db.isFile(), db.toString());
        Map<String, Object> clean = new HashMap<String, Object>();
        clean.put("formId", formId);
        assertEquals("3000", batch.deleteTempData(clean).get("code"));
        assertFalse(db.exists(), db.toString());
    }

    /**
     * Downloads the export through the controller URL with the given query and reads its first
     * sheet.
     */
    private static Sheet exported(String query) throws Exception {
        byte[] xlsx = TemplateTestSupport.download("/cap4/businessTemplateController.do?method=exportUnflowExcel" + query);
        return new XSSFWorkbook(new ByteArrayInputStream(xlsx)).getSheetAt(0);
    }

    /**
     * Flattens a sheet into text, cells ending in '|' and rows in a newline, so a row with cells A
     * and B becomes "A|B|\n". The row and cell iterators skip undefined cells, so gaps leave no
     * empty entries.
     */
    private static String cells(Sheet sheet) {
        StringBuilder sb = new StringBuilder();
        for (Row row : sheet) {
            for (Cell cell : row) {
                sb.append(cell.toString()).append('|');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    @Test
    void exportsTheSubTableTemplateAndTheRecordsOfABindingAsExcel() throws Exception {
        FormBean form = TemplateTestSupport.publishedForm("export-form", "export-bind");
        // exportSubModule with fields=field0004 exports the sub table template, whose header must
        // show Item.
        String sub = cells(exported("&type=exportSubModule&fields=field0004&formId=" + form.getId()));
        assertTrue(sub.contains("Item"), sub);

        FormApi4Cap4 api = TemplateTestSupport.bean("formApi4Cap4");
        // Two records are saved straight to the form tables so that the data export under the
        // binding has rows to list.
        for (String title : new String[] {"first", "second"}) {
            FormDataMasterBean row = FormDataMasterBean.newInstance(form);
            row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
            row.addFieldValue("field0001", title);
            api.saveOrUpdateFormData(row, form.getId(), true);
        }
        String data = cells(exported("&type=exportData&size=10&formId=" + form.getId() + "&bindAuthId="
                + TemplateTestSupport.bindingId(form, "export-bind")));
        assertTrue(data.contains("Title") && data.contains("first") && data.contains("second"), data);
    }

    /**
     * Same key and value pairing as elsewhere: args("a", 1) gives {a=1}. An odd count fails on the
     * last key, and a repeated key keeps the later value.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    @SuppressWarnings("unchecked")
    void editsReadsDeletesAndRefreshesTheRowsOfABatchOperation() throws Exception {
        FormBean form = TemplateTestSupport.publishedForm("batch-edit", "batch-edit-bind");
        String formId = String.valueOf(form.getId());
        String table = form.getMasterTableBean().getTableName();
        FileManager files = TemplateTestSupport.bean("fileManager");
        String fileId = String.valueOf(files.save(workbook("batch-edit", new String[] {"Title", "Amount"},
                new String[] {"first", "1"}, new String[] {"second", "2"}), null, "edit.xlsx", new Date(), true).getId());
        CAPBatchOperationService batch = TemplateTestSupport.bean("capBatchOperationService");
        assertEquals("3000", batch.importFormExcelDatas(args("formId", formId, "fileId", fileId, "sheetName", "data")).get("code"));

        // The same read map is reused after each change, so each read shows the staging rows as
        // they currently are.
        Map<String, Object> read = args("tableName", table, "init", "1", "formId", formId, "fieldInfos", "field0001,field0002");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) batch.getFormExcelDatas(read).get("data");
        assertEquals(2, rows.size(), rows.toString());
        String firstId = String.valueOf(rows.get(0).get("id"));
        // Changes the first staged row's Title from "first" to "changed"; the next read must show
        // the new value in the same first position.
        Map<String, Object> updated = batch.updateFormExcelDatas(args("tableName", table, "formId", formId, "id", firstId,
                "fieldName", "field0001", "updateIdenticalValue", "0", "oldValue", "first", "newValue", "changed"));
        assertEquals("3000", updated.get("code"), updated.toString());
        rows = (List<Map<String, Object>>) batch.getFormExcelDatas(read).get("data");
        assertTrue(String.valueOf(rows.get(0).get("field0001")).contains("changed"), rows.toString());

        // Deleting the first row by id leaves one staged row, "second".
        assertEquals("3000", batch.deleteBatchOperationData(args("tableName", table, "ids", Collections.singletonList(firstId))).get("code"));
        rows = (List<Map<String, Object>>) batch.getFormExcelDatas(read).get("data");
        assertEquals(1, rows.size(), rows.toString());
        assertTrue(String.valueOf(rows.get(0).get("field0001")).contains("second"), rows.toString());
        // Two records are saved to the form tables so that the refresh over the binding has rows
        // to work on.
        FormApi4Cap4 api = TemplateTestSupport.bean("formApi4Cap4");
        for (String title : new String[] {"saved-a", "saved-b"}) {
            FormDataMasterBean row = FormDataMasterBean.newInstance(form);
            row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
            row.addFieldValue("field0001", title);
            api.saveOrUpdateFormData(row, form.getId(), true);
        }
        // A refresh with size 2 over the binding must report 2 refreshed and 0 failed. Afterwards
        // the staging table is gone, so the reused read gets 3006.
        Map<String, Object> refreshed = batch.updateBatchRefreshData(args("formId", formId, "size", "2",
                "isDoTrigger", "0", "bindAuthId", TemplateTestSupport.bindingId(form, "batch-edit-bind")));
        assertEquals("3006", batch.getFormExcelDatas(read).get("code"), "the refresh drops its staging table");
        Map<String, Object> counts = (Map<String, Object>) refreshed.get("data");
        assertEquals("2", counts.get("successRefreshCount"), refreshed.toString());
        assertEquals("0", counts.get("failRefreshCount"), refreshed.toString());
        // A size of 10001 must get code 3004.
        assertEquals("3004", batch.updateBatchRefreshData(args("formId", formId, "size", "10001", "bindAuthId", "1")).get("code"));
        // A fieldInfos value that is not a field list (it holds a parenthesis, FROM and a comment
        // marker) must get 3001 from the read.
        assertEquals("3001", batch.getFormExcelDatas(args("tableName", table, "init", "1", "formId", formId,
                "fieldInfos", "id) FROM x --")).get("code"));
    }
}
