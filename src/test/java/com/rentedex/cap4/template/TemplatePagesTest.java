/*
 * Tests the runtime pages and data services of templates against one form shared by every test.
 * The @BeforeAll step publishes the form with its bindings and saves three rows, with field0001
 * set to row1 to row3 and field0002 to 10, 20 and 30. It keeps their ids in ROWS, so no test may
 * change those rows. Pages are fetched from businessTemplateController through get and page, and
 * data comes from the REST services, whose nested answers the at helper walks. The cases cover the
 * list pages, the single-record view, the report Excel export read with POI, the watermark image
 * read with ImageIO, and element data for PC and mobile.
 */
package com.rentedex.cap4.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.manager.CAPBusinessColumnManager;
import com.rentedex.cap4.template.manager.CAPBusinessElementManager;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.report.engine.api.manager.ReportImportExportApi;
import com.rentedex.ctp.report.engine.po.ReportDesign;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.v3x.system.manager.WaterMarkSettingManager;

/** The runtime pages of an app's templates and their data: lists, single records, report Excel, watermark, elements. */
class TemplatePagesTest {

    /**
     * Prefix of every controller action; the action name and its query string are appended to it.
     */
    private static final String ACTION = "/cap4/businessTemplateController.do?method=";

    /** A form with its bindings "pages-bind" (open to the member) and "pages-bind-closed"; rows of amount 10, 20, 30. */
    private static FormBean form;
    /**
     * Binding ids are kept as strings because they go straight into query strings and request
     * bodies.
     */
    private static String open;
    private static String closed;
    /**
     * Ids of the saved rows in insert order: ROWS[0] has amount 10 and ROWS[2] has amount 30.
     */
    private static final Long[] ROWS = new Long[3];

    @BeforeAll
    static void formWithRows() throws Exception {
        form = TemplateTestSupport.publishedForm("pages-form", "pages-bind");
        // Both ids are looked up on the published form by binding name.
        open = TemplateTestSupport.bindingId(form, "pages-bind");
        closed = TemplateTestSupport.bindingId(form, "pages-bind-closed");
        FormApi4Cap4 api = TemplateTestSupport.bean("formApi4Cap4");
        for (int i = 0; i < 3; i++) {
            FormDataMasterBean row = FormDataMasterBean.newInstance(form);
            // Rows are saved unflowed and unlocked, as records of a form without a workflow.
            row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
            row.addFieldValue("field0001", "row" + (i + 1));
            // Amounts 10, 20 and 30 for i = 0, 1, 2; the single-record view orders by them.
            row.addFieldValue("field0002", (i + 1) * 10);
            api.saveOrUpdateFormData(row, form.getId(), true);
            // Ids are read after the save and kept for the ordering checks.
            ROWS[i] = row.getId();
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static <T> T at(Object m, String... keys) {
        Object o = m;
        for (String k : keys) {
            o = ((Map<String, Object>) o).get(k);
        }
        return (T) o;
    }

    private static HostTestSupport.Answer get(String action) throws Exception {
        return HostTestSupport.get(ACTION + action);
    }

    /**
     * Asserts status 200 before returning the body, so a failing page names its action in the
     * message.
     */
    private static String page(String action) throws Exception {
        HostTestSupport.Answer a = get(action);
        assertEquals(200, a.status, action + " -> " + a);
        return a.body;
    }

    /**
     * Grants the template to member 1001; the data services answer an empty map for a template not
     * yet granted.
     */
    private static void authorise(CAPBusinessTemplate t) throws Exception {
        TemplateTestSupport.rest("cap4/template/saveTemplateOrgAuth", map("templateIds",
                Collections.singletonList(String.valueOf(t.getId())),
                "data", Collections.singletonList(map("orgType", "Member", "orgId", "1001"))));
    }

    @Test
    void showsTheFlowAndUnflowListPagesWithTheirCustomTemplates() throws Exception {
        long biz = TemplateTestSupport.bizConfig("pages-lists");
        // A type 2 template, whose path id the flow list page is given as moduleId.
        CAPBusinessTemplate flow = TemplateTestSupport.template(biz, 2, "flow-list");
        // The page echoes pathId and approval in elements with those ids.
        String page = page("capFlowList&businessId=" + biz + "&moduleId=" + flow.getPathId() + "&approval=true");
        assertTrue(page.contains("id=\"pathId\">" + flow.getPathId() + "<") && page.contains("id=\"approval\">true<"), page);
        // Module 5 has no custom template, so the page shows pathId 0 and approval false, the
        // latter because the parameter is absent.
        page = page("capFlowList&businessId=" + biz + "&moduleId=5");
        assertTrue(page.contains("id=\"pathId\">0<") && page.contains("id=\"approval\">false<"), "no custom template: " + page);

        // This type 3 template is tied to the open binding's id, which the unflow list page then
        // shows as pathId.
        TemplateTestSupport.template(biz, 3, "unflow-list", 1, Long.valueOf(open));
        page = page("capUnflowList&businessId=" + biz + "&moduleId=" + open + "&formId=" + form.getId());
        assertTrue(page.contains("id=\"pathId\">" + open + "<") && page.contains("id=\"formId\">" + form.getId() + "<"), page);
        // a binding the member may not use; a form that does not exist
        assertEquals(500, get("capUnflowList&businessId=" + biz + "&moduleId=" + closed + "&formId=" + form.getId()).status);
        assertEquals(500, get("capUnflowList&businessId=" + biz + "&moduleId=" + open + "&formId=1").status);
        // The formContent action needs no parameters.
        assertTrue(page("formContent").contains("id=\"formContent\""));
    }

    @Test
    void showsTheFirstRecordOfABindingInItsOrder() throws Exception {
        // The query id is a binding id; the view shows one record of that binding.
        String single = "unflowQuerySingleDataSection&formId=" + form.getId() + "&queryId=";
        String page = page(single + open);
        // The default order puts the largest amount, 30, first, so ROWS[2] is shown.
        assertTrue(page.contains("id=\"_moduleId\">" + ROWS[2] + "<"), "the largest amount first: " + page);
        // The view also names its binding through _templateName.
        assertTrue(page.contains("id=\"_templateName\">pages-bind<") && page.contains("id=\"_rightId\">22<")
                && page.contains("33.44") && page.contains("55.66"), page);
        // With singleType=1 the order reverses, and the row with amount 10, ROWS[0], comes first.
        assertTrue(page(single + open + "&singleType=1").contains("id=\"_moduleId\">" + ROWS[0] + "<"), "reversed order");
        // An unknown query id gives the view with an empty _moduleId, not an error.
        assertTrue(page(single + "77").contains("id=\"_moduleId\"><"), "no such binding: the bare view");
        assertEquals(500, get(single + closed).status);
    }

    private static Sheet sheet(byte[] xlsx) throws Exception {
        // Parses downloaded bytes as an .xlsx workbook and returns its first sheet. Since
        // getLastRowNum is zero-based, a head row plus n data rows gives n.
        return new XSSFWorkbook(new ByteArrayInputStream(xlsx)).getSheetAt(0);
    }

    @Test
    void exportsAReportOfTheFormAsExcel() throws Exception {
        ReportDesign design = new ReportDesign();
        design.setTitle("pages-report");
        // Created by member 1001, the member the tests run as.
        design.setCreateMember(1001L);
        // reportInfo names only the form's master table, so the report reads the form's rows.
        design.setReportInfo("{\"tableName\":\"" + form.getMasterTableBean().getTableName() + "\"}");
        TemplateTestSupport.<ReportImportExportApi>bean("reportImportExportApi").saveReportDesigns(Collections.singletonList(design));
        String export = ACTION + "exportReportExcel&statisticsId=" + design.getId();
        // Rows 0 to 3: the head row plus the three saved rows.
        assertEquals(3, sheet(TemplateTestSupport.download(export)).getLastRowNum(), "a head row and the form's three rows");

        // "Include" of the page is the report's "Like"
        String include = "[{\"fieldName\":\"field0001\",\"operation\":\"Include\",\"fieldValue\":\"ow2\"}]";
        // The user conditions travel URL-encoded in the query string.
        Sheet sheet = sheet(TemplateTestSupport.download(export + "&userConditions=" + URLEncoder.encode(include, "UTF-8")));
        // Only "row2" contains "ow2", so one data row remains, at index 1.
        assertEquals(1, sheet.getLastRowNum());
        Row row = sheet.getRow(1);
        boolean found = false;
        // The column holding field0001 is not fixed, so every cell of the row is checked.
        for (int c = 0; c < row.getLastCellNum(); c++) {
            found |= "row2".equals(row.getCell(c).getStringCellValue());
        }
        assertTrue(found, "the row of row2");
    }

    private static BufferedImage watermark(String query) throws Exception {
        // Downloads the watermark image for the given query and decodes it; the tests tell its
        // states apart by width alone.
        return ImageIO.read(new ByteArrayInputStream(TemplateTestSupport.download(ACTION + "waterMark" + query)));
    }

    @Test
    void drawsTheWatermarkAsItsSettingsSay() throws Exception {
        WaterMarkSettingManager marks = TemplateTestSupport.bean("waterMarkSettingManager");
        // With watermarks off, the action answers with a 1-pixel image.
        assertEquals(1, watermark("&platform=1").getWidth(), "switched off: the blank pixel");
        // Turns the watermark on with a text and enables it for forms on PC only.
        marks.setWaterMark(true, "secret");
        marks.setSwitch("formPc", true);
        try {
            // Switched on for PC, platform 1 draws a 240-pixel-wide image.
            assertEquals(240, watermark("&platform=1").getWidth());
            assertEquals(1, watermark("&platform=1&printFlag=1").getWidth(), "not switched on for printing");
            assertEquals(1, watermark("&platform=2").getWidth(), "not switched on for the mobile");
        } finally {
            marks.setWaterMark(false, null);
            marks.setSwitch("formPc", false);
        }
    }

    /** A column of the template with an unflow list element (the open binding) and a menu element. */
    private static String[] columnWithElements(CAPBusinessTemplate t) throws Exception {
        // Stores the column and its two elements through their managers. It then writes a runtime
        // config file that lists only the list element, with page 1 and page size 2, and returns
        // the column id and that element's id.
        CAPBusinessColumnBO col = new CAPBusinessColumnBO();
        col.setId(String.valueOf(UUIDLong.longUUID()));
        col.setTemplateId(String.valueOf(t.getId()));
        col.setName("col");
        col.setColumnType("3");
        col.setState("1");
        col.setGoodId("0");
        col.setCreateMemberId("1001");
        col.setModifyMemberId("1001");
        TemplateTestSupport.<CAPBusinessColumnManager>bean("capBusinessColumnManager").saveCAPBusinessColumnBOs(Collections.singletonList(col));
        // Type "3" is the list element and type "6" the menu; each is answered under its key.
        CAPBusinessElementBO list = element(col, "3", "listKey");
        // Points the list at the shared form and the open binding.
        list.setDataInfo(map("formId", String.valueOf(form.getId()), "bindAuthId", open, "type", "data"));
        TemplateTestSupport.<CAPBusinessElementManager>bean("capBusinessElementManager").saveCAPBusinessElementBOs(
                Arrays.asList(list, element(col, "6", "menuKey")));
        // the runtime configuration as a download leaves it: two records a page for the list
        File config = new File(CAPBusinessTemplateUtil.getTemplateConfigPath("runtime", t, false));
        // The folder of a new template's runtime config does not exist yet.
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("{\"name\":\"" + t.getName() + "\",\"type\":\"1\",\"templateId\":\"" + t.getId()
                + "\",\"columns\":[{\"columnId\":\"" + col.getId() + "\",\"elements\":[{\"elementId\":\"" + list.getId()
                + "\",\"configInfo\":{\"page\":1,\"pageSize\":2}}]}]}").getBytes(StandardCharsets.UTF_8));
        return new String[] {col.getId(), list.getId()};
    }

    private static CAPBusinessElementBO element(CAPBusinessColumnBO col, String type, String key) {
        CAPBusinessElementBO e = new CAPBusinessElementBO();
        e.setId(String.valueOf(UUIDLong.longUUID()));
        e.setColumnId(col.getId());
        e.setName(key);
        e.setElementType(type);
        // The sort value reuses the type string.
        e.setSort(type);
        // dynamicKey is the key under which the element's data comes back in the data services'
        // answers.
        e.setExtendInfo(map("dynamicKey", key));
        e.setCreateMemberId("1001");
        e.setModifyMemberId("1001");
        return e;
    }

    @Test
    void servesTheDataOfATemplatesElements() throws Exception {
        long biz = TemplateTestSupport.bizConfig("pages-data");
        CAPBusinessTemplate t = TemplateTestSupport.template(biz, 1, "data-home");
        String[] ids = columnWithElements(t);
        String byTemplate = "cap4/template/getDataByTemplateId/" + t.getId();
        // Before the grant, the template's data is an empty map, not an error.
        assertEquals(Collections.emptyMap(), TemplateTestSupport.restGet(byTemplate).get("data"), "not authorised yet");
        authorise(t);

        Map<String, Object> data = TemplateTestSupport.restGet(byTemplate);
        // "size" is the binding's total, 3, as a string, while dataFields holds only the first
        // page.
        assertEquals("3", at(data, "data", "listKey", "size"), data.toString());
        List<Map<String, Object>> rows = at(data, "data", "listKey", "dataFields");
        // The page size of 2 comes from the runtime config file, not from the element.
        assertEquals(2, rows.size(), "the page size of the runtime configuration");
        // The first row is row3, with the largest amount first as in the binding's order.
        assertEquals("row3", at(rows.get(0), "datas", "field0001"));
        // The menu element answers with the app's name.
        assertEquals("pages-data", at(data, "data", "menuKey", "bussName"));

        Map<String, Object> one = TemplateTestSupport.rest("cap4/template/getDataByElementIds",
                map("templateId", String.valueOf(t.getId()), "columnId", ids[0], "elementIds", Collections.singletonList(ids[1])));
        Map<String, Object> oneData = at(one, "data");
        assertEquals(Collections.singleton("listKey"), oneData.keySet(), one.toString());
        // Takes the element type and dataInfo directly, without any template. pageSize 1 limits
        // the answer to one row, and the data comes back under the given dynamicKey "k".
        Map<String, Object> real = TemplateTestSupport.rest("cap4/template/getDataByRealParams", map("elementType", "3",
                "dynamicKey", "k", "dataInfo", map("formId", String.valueOf(form.getId()), "bindAuthId", open, "type", "data",
                        "pageSize", 1)));
        List<?> realRows = at(real, "data", "k", "dataFields");
        assertEquals(1, realRows.size(), real.toString());
    }

    @Test
    void servesNoElementDataOfATemplateNotGranted() throws Exception {
        // The template is never granted to anyone.
        CAPBusinessTemplate t = TemplateTestSupport.template(TemplateTestSupport.bizConfig("pages-elements"), 1, "elements-home");
        String[] ids = columnWithElements(t);
        Map<String, Object> one = TemplateTestSupport.rest("cap4/template/getDataByElementIds",
                map("templateId", String.valueOf(t.getId()), "columnId", ids[0], "elementIds", Collections.singletonList(ids[1])));
        // Element data of a template not granted to the member is an empty map.
        assertEquals(Collections.emptyMap(), one.get("data"), one.toString());
    }

    @Test
    void servesMobileTemplatesMenusAndTheMembersDefaultData() throws Exception {
        long biz = TemplateTestSupport.bizConfig("pages-mobile");
        // A type 3 template tied to path id 4242.
        CAPBusinessTemplate mobile = TemplateTestSupport.template(biz, 3, "mobile-list", 2, 4242L);
        authorise(mobile);
        Map<String, Object> byPath = TemplateTestSupport.rest("cap4/template/getMobileTemplatesByPathId",
                map("pathId", "4242", "templateType", 3));
        assertEquals("4242", at(byPath, "data", "id"), byPath.toString());
        // The same path asked for with type 2 has no template, so data is null.
        assertNull(TemplateTestSupport.rest("cap4/template/getMobileTemplatesByPathId",
                map("pathId", "4242", "templateType", 2)).get("data"), "no mobile flow list on that path");

        // The biz config's menu id reaches the same app through its menu.
        CapBizConfig config = (CapBizConfig) DBAgent.get(CapBizConfig.class, biz);
        Map<String, Object> byMenu = TemplateTestSupport.rest("cap4/template/getMobileTemplatesByMenuId",
                map("menuId", String.valueOf(config.getMenuId())));
        // The answer gives the biz id as a string.
        assertEquals(String.valueOf(biz), at(byMenu, "data", "bussId"), byMenu.toString());
        List<Map<String, Object>> mine = at(byMenu, "data", "currentUserTemplates");
        assertEquals(String.valueOf(mobile.getId()), String.valueOf(mine.get(0).get("id")), byMenu.toString());

        // Default data for platform 1; like the other runtime services it answers "4000".
        Map<String, Object> all = TemplateTestSupport.restGet("cap4/template/getDefaultTemplateDataById/" + biz + "?platform=1");
        assertEquals("4000", all.get("code"), all.toString());
        assertEquals("1001", at(all, "data", "userInfo", "memberId"));
        String post = at(all, "data", "userInfo", "memberPostName");
        assertTrue(post != null && !post.isEmpty(), "the member's post: " + all);
        assertEquals("pages-mobile", at(all, "data", "menus", "bussName"));
        List<Map<String, Object>> counts = at(all, "data", "defaultData", "flowDatas");
        // Four flow counters come back even though the app has no flow forms, the first one being
        // "0".
        assertEquals(4, counts.size(), all.toString());
        assertEquals("0", counts.get(0).get("realValue"), "the app has no flow forms");
    }
}
