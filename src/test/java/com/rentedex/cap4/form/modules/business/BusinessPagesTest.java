/*
 * Integration tests of the /cap4/business.do pages and the businessManager4 Ajax methods, with
 * static helpers that BusinessAppLifeTest also uses. app stores an app for an owner and optionally
 * links a form to it; call and ajax send the arguments as a JSON array to ajax.do; page fetches a
 * page; sqlInt runs SQL straight on the data source. Every test deletes the apps it made in a
 * finally block, so a failed assertion still leaves no app behind. The tests cover page access for
 * the owner and for others, counts and relations of an app's forms, menus, authorisation, icon and
 * logic image, and publishing with its data clearing.
 */
package com.rentedex.cap4.form.modules.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.util.DBAgent;

/** The pages of /cap4/business.do and the Ajax methods of businessManager4 on an app holding one form. */
class BusinessPagesTest {

    /**
     * The method name is appended to this prefix; further query parameters follow with "&".
     */
    private static final String BIZ = "/cap4/business.do?method=";

    /** An app of the owner (saved through the DAO, see FormTestSupport.storedApp) holding the form, when given. */
    static CapBizConfig app(String name, long owner, FormBean form) throws Exception {
        // The nanoTime suffix makes each app name unique, so lookups by name find only this app.
        CapBizConfig c = FormTestSupport.storedApp(name + System.nanoTime());
        // storedApp already sets owner 1001, so the app is saved again only for a different owner.
        if (owner != 1001L) {
            c.setOwnerId(owner);
            ((BusinessDAO) HostTestSupport.context().getBean("businessDAO4")).saveOrUpdateBizConfig(c);
        }
        // With a null form the app stays without items, as the second app in the first test needs.
        if (form != null) {
            // The item links the app to the form, taking its name and type from the form; sort 0
            // places it first.
            CapBizConfigItem item = new CapBizConfigItem();
            item.setBizId(c.getId());
            item.setFormId(form.getId());
            item.setName(form.getFormName());
            item.setFormType(form.getFormType());
            item.setSort(0);
            item.setCreateTime(new Date());
            DBAgent.save(item);
        }
        return c;
    }

    /**
     * Status is not checked here, so tests that expect a refusal call this directly; for example
     * call("x", 5, "a") sends arguments=[5,"a"], URL-encoded.
     */
    static HostTestSupport.Answer call(String method, Object... args) throws Exception {
        return HostTestSupport.get("/ajax.do?managerName=businessManager4&managerMethod=" + method
                + "&arguments=" + URLEncoder.encode(JSON.toJSONString(args), "UTF-8"));
    }

    /**
     * Fails the test on any status other than 200, naming the method, and returns the body for
     * content checks.
     */
    static String ajax(String method, Object... args) throws Exception {
        HostTestSupport.Answer a = call(method, args);
        assertEquals(200, a.status, method + ": " + a);
        return a.body;
    }

    /**
     * Fails on any status other than 200, naming the path, and returns the page body.
     */
    static String page(String path) throws Exception {
        HostTestSupport.Answer a = HostTestSupport.get(path);
        assertEquals(200, a.status, path + ": " + a);
        return a.body;
    }

    /**
     * Connection and statement come from the host's dataSource bean and are closed by
     * try-with-resources; parameters are bound from position 1 in the order given.
     */
    static int sqlInt(String sql, Object... params) throws Exception {
        try (Connection c = ((DataSource) HostTestSupport.context().getBean("dataSource")).getConnection();
             PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            // Only text starting with lowercase "select" is read as a query; any other statement
            // runs as an update and returns the number of rows it changed.
            if (!sql.startsWith("select")) {
                return st.executeUpdate();
            }
            try (ResultSet rs = st.executeQuery()) {
                // Reads the first column of the first row, so the query must return a row, as
                // count(*) does.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * Two apps: one of member 1001 holding a form, and one of member 1003 with no form, which 1001
     * must not reach.
     */
    @Test
    void theAppPagesShowTheAppAndOnlyToItsOwner() throws Exception {
        FormBean form = FormTestSupport.publishedForm("页面表单");
        CapBizConfig mine = app("页面", 1001L, form);
        CapBizConfig other = app("他人", 1003L, null);
        try {
            for (String m : new String[] {"index", "listBusinessApp", "businessAppList", "businessFormList", "businessMenuList",
                    "businessFormRelation"}) {
                // Each of these pages must carry the flag element with value true.
                assertTrue(page(BIZ + m).contains("<dd id=\"isA6pOrNoCapAdvance\">true</dd>"), m);
            }
            assertTrue(page(BIZ + "businessBaseData").contains("<dd id=\"currentUserId\">1001</dd>"));
            assertTrue(page(BIZ + "installApp").contains("<h1>managementInstallApp</h1>"));
            String id = "&bizConfigId=" + mine.getId();
            String edit = page(BIZ + "editBusiness" + id);
            assertTrue(edit.contains(mine.getId() + " " + mine.getName()) && edit.contains("<dd id=\"createUserName\">Administrator</dd>"), edit);
            assertTrue(page(BIZ + "editMenu" + id).contains(mine.getName()));
            assertTrue(page(BIZ + "unifiedAuth" + id).contains("<dd id=\"bizConfigId\">" + mine.getId() + "</dd>"));
            assertTrue(page(BIZ + "listBizFormTree" + id).contains("\"title\":\"" + mine.getName() + "\""));
            // Redirects are not followed, so the 302 status and its Location header can be
            // checked.
            HttpURLConnection portal = (HttpURLConnection) new URL(HostTestSupport.baseUrl() + BIZ + "businessPortalSet" + id).openConnection();
            portal.setInstanceFollowRedirects(false);
            assertEquals(302, portal.getResponseCode());
            assertTrue(portal.getHeaderField("Location").endsWith("index.html?bizId=" + mine.getId()));
            String owners = page(BIZ + "setOwner&isBaseInfo=true&accountId=1&moduleFlag=form");
            assertTrue(owners.contains("Member|1001(Administrator)") && owners.contains("<dd id=\"currAccountName\">Demo Company</dd>"), owners);
            assertTrue(page(BIZ + "listbizdata&type=formApp" + id).contains("1:表单模板"));
            assertTrue(page(BIZ + "listbizdatatree&type=formApp" + id).contains("<dd id=\"queryType\">2</dd>"));
            // Splitting on the node class gives one more piece than there are nodes when text
            // follows the last one, so "a node b node c" gives 3 pieces and 2 nodes; 16 nodes are
            // expected.
            assertEquals(16, page(BIZ + "listbizdatatree&type=secondMenuCatg" + id).split("class=\"node\"").length - 1);
            // The body of this page is exactly "success".
            assertEquals("success", page(BIZ + "createIndexInUniqueByFormId&formId=" + form.getId()));
            String otherId = "&bizConfigId=" + other.getId();
            // Each page for the other member's app answers 200 but shows the noauth page instead
            // of the app.
            for (String m : new String[] {"editBusiness", "newMenu", "unifiedAuth", "businessPortalSet"}) {
                assertTrue(page(BIZ + m + otherId).contains("<h1>noauth</h1>"), m);
            }
            // Publishing the other member's app is refused in the body rather than by status.
            assertTrue(ajax("bizConfigPublish", other.getId(), 0).contains("\"success\":false"));
        } finally {
            ajax("deleteCap4BizConfig", String.valueOf(mine.getId()));
            ajax("deleteCap4BizConfig", String.valueOf(other.getId()));
        }
    }

    @Test
    void listsCountsAndRelationsOfTheAppsForms() throws Exception {
        FormBean form = FormTestSupport.publishedForm("统计表单");
        CapBizConfig app = app("统计", 1001L, form);
        try {
            // A page size of 100000 puts the new app on the first page however many apps exist.
            assertTrue(ajax("listBusiness", JSON.parse("{\"page\":1,\"size\":100000}"),
                    JSON.parse("{\"showInvalid\":\"true\"}")).contains("\"name\":\"" + app.getName() + "\""));
            String licences = ajax("listBusinessLicenses", JSON.parse("{\"page\":1,\"size\":100000}"), null);
            assertTrue(licences.contains("\"name\":\"" + app.getName() + "\""), licences);
            // With no cloud account bound, the install list has no bought apps.
            assertTrue(ajax("listBusinessInstall").contains("\"bindFlag\":false,\"cloudApp\":[]"), "no cloud account, no bought apps");
            String count = ajax("getCap4BizInfoCount", app.getId());
            // The app holds one form with four fields.
            assertTrue(count.contains("\"bizFormCount\":1") && count.contains("\"bizFormFieldCount\":4"), count);
            // Counting by the form's id gives the same JSON text as counting by the app.
            assertEquals(count, ajax("getCap4BizInfoCountByFormId", form.getId()));
            assertTrue(ajax("getCap4BizRealtion", "" + app.getId(), "" + form.getId()).contains("\"sourceFormName\":\"统计表单\""));
            assertTrue(ajax("showCap4FormView", "" + app.getId(), "" + form.getId()).contains("\"formStateName\":\"正式\""));
            // The body "null" means the name is accepted for this form.
            assertEquals("null", ajax("validateFormName", "" + form.getId(), "统计表单", 1));
            assertEquals("{}", ajax("getIndicatorByQueryId", form.getId(), 1));
            assertEquals("\"\"", ajax("getFormNames", "" + form.getId(), "biz"));
            assertTrue(ajax("checkFormBelongsBiz", form.getId(), app.getId()).contains("\"success\":true"));
            // Removing the form from the app empties the app's form count and also deletes the
            // form's definition row.
            assertTrue(ajax("deleteFormBelongsBiz", form.getId(), app.getId()).contains("\"success\":true"));
            assertTrue(ajax("getCap4BizInfoCount", app.getId()).contains("\"bizFormCount\":0"));
            assertEquals(0, sqlInt("select count(*) from cap_form_definition where id = ?", form.getId()));
        } finally {
            ajax("deleteCap4BizConfig", String.valueOf(app.getId()));
        }
    }

    @Test
    void menusAuthorisationAndIconAreSavedOnTheApp() throws Exception {
        FormBean form = FormTestSupport.publishedForm("菜单表单");
        CapBizConfig app = app("菜单", 1001L, form);
        long a = app.getId();
        try {
            // Two menus: a sourceType 15 menu named 分类 and a sourceType 2 menu named 录入 bound to
            // the form, with menuIds of the app id plus one and plus two (app 500 gives 501 and
            // 502).
            String json = "{\"domain1\":{\"bizConfigId\":\"" + a + "\",\"ownerId\":\"1001\",\"bizConfigName\":\"菜单应用\",\"shareScopeIds\":\"Member|1001\"},"
                    + "\"domain2\":[{\"sourceType\":\"15\",\"sourceId\":\"3\",\"menuName\":\"分类\",\"formAppmainId\":\"0\",\"flowMenuTypeName\":\"t\",\"t\":\"0\",\"menuId\":\"" + (a + 1) + "\"},"
                    + "{\"sourceType\":\"2\",\"sourceId\":\"" + form.getId() + "\",\"menuName\":\"录入\",\"formAppmainId\":\"" + form.getId() + "\",\"flowMenuTypeName\":\"t\",\"t\":\"1\",\"menuId\":\"" + (a + 2) + "\"}],"
                    + "\"domain3\":{},\"domain4\":{\"menu_page\":\"0\"}}";
            HostTestSupport.Answer saved = HostTestSupport.post(BIZ + "saveMenu", "application/x-www-form-urlencoded",
                    "_json_params=" + URLEncoder.encode(json, "UTF-8"));
            assertEquals("{\"success\":true}", saved.body, saved.toString());
            String menu = page(BIZ + "newMenu&bizConfigId=" + a);
            // The menu page shows each menu as sourceType:name.
            assertTrue(menu.contains("菜单应用") && menu.contains("15:分类") && menu.contains("2:录入"), menu);
            assertTrue(ajax("getUnifiedAuth", "" + a).contains("\"scopeIds\":\"Member|1001\",\"scopeNames\":\"Administrator\""));
            String auths = ajax("listUnifiedAuth", JSON.parse("{\"page\":1,\"size\":20}"),
                    JSON.parse("{\"bizConfigId\":\"" + a + "\"}"));
            assertTrue(auths.contains("\"sourceType\":0") && auths.contains("\"authId\":\"Member|1001\""), auths);
            // An authorisation for member 1003 on the app, used for removal and for saving.
            String bo = "[{\"id\":\"" + a + "\",\"sourceType\":0,\"authId\":\"Member|1003\"}]";
            ajax("unifiedAuthRemove", bo);
            // After removal with this entry the app has no scope ids left.
            assertTrue(ajax("getUnifiedAuth", "" + a).contains("\"scopeIds\":\"\""));
            ajax("unifiedAuthSave", bo);
            // Saving the entry puts member 1003 in the scope, shown by the name Li Na.
            assertTrue(ajax("getUnifiedAuth", "" + a).contains("\"scopeNames\":\"Li Na\""));
            // Sets the scope back to member 1001 alone.
            ajax("menuAuthSave", a, "Member|1001");
            assertTrue(ajax("getUnifiedAuth", "" + a).contains("\"scopeNames\":\"Administrator\""));
            // With icon type 2 the id 77 is stored as a file-show URL holding fileId=77.
            ajax("updateBizIcon", JSON.parse("{\"bizConfigId\":\"" + a + "\",\"bizIcon\":\"77\",\"bizIconType\":2}"));
            BusinessDAO dao = (BusinessDAO) HostTestSupport.context().getBean("businessDAO4");
            assertEquals("/fileUpload.do?method=showRTE&fileId=77&type=image", dao.findBizConfigById(a).getBizIcon());
            FileManager files = (FileManager) HostTestSupport.context().getBean("fileManager");
            // An empty temporary file saved through the file manager gives a real file id for the
            // logic image.
            File image = File.createTempFile("logic", ".png");
            Long imageId = files.save(image, ApplicationCategoryEnum.form, "logic.png", new Date(), true).getId();
            ajax("updateBizLogicImg", JSON.parse("{\"bizConfigId\":\"" + a + "\",\"bizLogicImgId\":\"" + imageId + "\"}"));
            assertEquals(imageId, dao.findBizConfigById(a).getBizLogicImgId());
            assertTrue(files.getFile(imageId) != null);
            // Deleting the logic image clears it on the app and also removes the stored file.
            ajax("deleteBizLogicImg", a, imageId);
            assertNull(dao.findBizConfigById(a).getBizLogicImgId());
            assertNull(files.getFile(imageId), "the image file is removed");
            // The quotes are escaped because this answer holds the members as JSON text inside a
            // JSON string.
            assertTrue(ajax("getMembersByRole", 1, "BusinessDesigner").contains("\\\"loginName\\\":\\\"admin\\\""));
        } finally {
            ajax("deleteCap4BizConfig", String.valueOf(a));
        }
    }

    @Test
    void publishingClearsTheTestDataAndPublishesTheForms() throws Exception {
        FormBean form = FormTestSupport.publishedForm("发布表单");
        CapBizConfig app = app("发布", 1001L, form);
        // The form's master table, filled with one test row below.
        String table = form.getMasterTableBean().getTableName();
        try {
            sqlInt("insert into " + table + " (id, field0001) values (1, 'test')");
            assertEquals("[]", ajax("getPublishedFormListByBizId", app.getId()));
            // Clearing the form data is refused here, so the row must still be there afterwards.
            assertTrue(!call("clearFormDataBelongsBiz", app.getId(), "").body.contains("\"success\":true"), "no dongle number");
            assertEquals(1, sqlInt("select count(*) from " + table));
            // Publishing with the clearAll type empties the master table and answers exactly
            // {"success":true}.
            assertEquals("{\"success\":true}", ajax("bizConfigPublish", app.getId(), BizEnums.BizClearType.clearAll.getKey()));
            assertEquals(0, sqlInt("select count(*) from " + table));
            // The app's publish flag changes to the published key, and its form then appears in
            // the published list.
            assertTrue(ajax("findBizConfigById", app.getId()).contains("\"publishFlag\":" + BizEnums.BizPublishState.published.getKey()));
            assertTrue(ajax("getPublishedFormListByBizId", app.getId()).contains("\"entityId\":\"" + form.getId() + "\""));
            assertTrue(page("/cap4/operationCenter.do?method=listFormData&bizConfigId=" + app.getId()).contains("发布表单"));
        } finally {
            ajax("deleteCap4BizConfig", String.valueOf(app.getId()));
        }
    }
}
