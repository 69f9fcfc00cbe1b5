/*
 * Drives the form-list endpoints end to end through HostTestSupport and checks what comes back.
 * Calls go to /cap4/formList.do pages and to cap4FormListManager through the ajax helper, which
 * sends a JSON argument array. Answers are checked by status and body, by CAPFormDefinition rows
 * read with the column helper, and by the forms held in cap4FormCacheManager. Reading both the
 * table and the cache shows that each action reaches storage as well as memory. Most tests create
 * their own published forms with FormTestSupport, and several rely on an order of calls: export
 * before import, release after the form is put back to draft, and saving a data set before
 * checking for it.
 */
package com.rentedex.cap4.form.modules.formlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.UUIDLong;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/** The form list: /cap4/formList.do pages and Ajax cap4FormListManager. */
class FormListJobsTest {

    /**
     * Sends the named manager method a JSON array of its arguments, encoded as UTF-8 so that
     * quotes, brackets and the Chinese names survive the query string; for example
     * ajax("checkFormIsEdit", "[\"1\"]") calls checkFormIsEdit with the single string argument 1.
     */
    private static HostTestSupport.Answer ajax(String method, String args) throws Exception {
        return HostTestSupport.get("/ajax.do?managerName=cap4FormListManager&managerMethod=" + method + "&arguments="
                + URLEncoder.encode(args, "UTF-8"));
    }

    @Test
    void listsFormsWithTheirFilters() throws Exception {
        // The index page renders the signed-in member's admin flag as a dd element, and the test
        // expects it to be true.
        HostTestSupport.Answer page = HostTestSupport.get("/cap4/formList.do?method=index");
        assertEquals(200, page.status, page.toString());
        assertTrue(page.body.contains("<dd id=\"isAdmin\">true</dd>"), page.body);
        HostTestSupport.Answer info = ajax("initFormMgrInfo", "[]");
        assertTrue(info.body.contains("\"publishFlag\"") && info.body.contains("\"useFlag\""), info.toString());
        // showFormList takes a paging object and a filter object; a name that no form carries must
        // give a total of 0, which shows the filter is applied rather than the whole list
        // returned.
        HostTestSupport.Answer list = ajax("showFormList", "[{\"page\":1,\"size\":20},{\"name\":\"没有这样的表单\"}]");
        assertEquals(200, list.status, list.toString());
        assertTrue(list.body.contains("\"total\":0"), list.body);
    }

    @Test
    void exportingAndCheckingUnknownFormsIsRefused() throws Exception {
        // Form id 1 is never created, so exporting it is expected to fail with 500, while the edit
        // check on the same id still answers normally with 200.
        HostTestSupport.Answer export = ajax("exportForm", "[{\"formIds\":\"1\"}]");
        assertEquals(500, export.status, export.toString());
        HostTestSupport.Answer owners = ajax("checkFormIsEdit", "[\"1\"]");
        assertEquals(200, owners.status, owners.toString());
    }

    /**
     * A form package, downloaded through its link, holds the PC and mobile views apart (each view's content as a file
     * of its own); imported back it gives a new form with the same views, stored in MariaDB. As an app's form (edition gate) it is refused, and
     * fed to the app install check it is refused by the licence side.
     */
    @Test
    void exportsAFormPackageAndImportsItBack() throws Exception {
        // One view is added per ViewType value, each with content "<div>NAME</div>", so that after
        // the import every view's content can be matched to its type.
        FormBean form = FormTestSupport.publishedForm("导出导入表单");
        for (Enums.ViewType type : Enums.ViewType.values()) {
            FormViewBean view = new FormViewBean();
            view.setId(UUIDLong.longUUID());
            view.setFormViewName(type.name());
            view.setFormViewType(type.getText());
            view.setFormViewContent("<div>" + type.name() + "</div>");
            form.getFormViewList().add(view);
        }
        // A saved template category is set on the form before it is exported; the dictionary test
        // below expects the same category name to come back as categoryName.
        CtpTemplateCategory category = new CtpTemplateCategory();
        category.setIdIfNew();
        category.setName("导出分类");
        category.setOrgAccountId(1L);
        ((TemplateManager) HostTestSupport.context().getBean("templateManager")).saveCtpTemplateCategory(category);
        form.setCategoryId(category.getId());
        // exportForm takes formIds as one comma-separated string; its JSON answer carries
        // filename, which is the form name plus ".sfp", and fileurl, the path the download is
        // built from.
        HostTestSupport.Answer export = ajax("exportForm", "[{\"formIds\":\"" + form.getId() + "\"}]");
        assertEquals(200, export.status, export.toString());
        JSONObject exported = JSON.parseObject(export.body);
        assertEquals("导出导入表单.sfp", exported.getString("filename"), export.body);
        FileManager files = (FileManager) HostTestSupport.context().getBean("fileManager");
        // The download URL is the base URL, then fileurl with spaces turned into %20, then the
        // URL-encoded file name appended directly, so fileurl is expected to end just before the
        // name.
        URLConnection link = new URL(HostTestSupport.baseUrl() + "/" + exported.getString("fileurl")
                .replace(" ", "%20") + URLEncoder.encode(exported.getString("filename"), "UTF-8")).openConnection();
        // The header uses the filename* form with UTF-8 percent-encoding, which lets a non-ASCII
        // name reach the browser intact.
        assertEquals("attachment; filename*=UTF-8''" + URLEncoder.encode("导出导入表单.sfp", "UTF-8"),
                link.getHeaderField("Content-Disposition"));
        // The temporary copy is removed when the JVM exits; the same file is uploaded again below,
        // so it must outlive the zip checks.
        File zip = File.createTempFile("export", ".sfp");
        zip.deleteOnExit();
        FileUtils.copyInputStreamToFile(link.getInputStream(), zip);
        ZipFile z = new ZipFile(zip);
        // Only the zip headers are read and no entry is extracted, so no password is needed to
        // check that the package is encrypted.
        assertTrue(z.isValidZipFile() && z.isEncrypted(), zip.toString());
        // getFileHeaders returns a raw List here, hence the casts; exactly one ".view" entry is
        // expected for each view added above.
        assertEquals(2, ((List<?>) z.getFileHeaders()).stream()
                .filter(h -> ((FileHeader) h).getFileName().endsWith(".view")).count(), zip.toString());
        // The downloaded package is uploaded again, and the fileId from the upload's JSON answer
        // is what both formSetup and verifyApp read.
        String fileId = JSON.parseObject(HostTestSupport.upload("/fileUpload.do", zip).body).getString("fileId");

        // formSetup with formType "2" imports the package as a new form; its answer must report
        // success.
        HostTestSupport.Answer setup = ajax("formSetup", "[{\"fileId\":\"" + fileId + "\",\"formType\":\"2\"}]");
        assertTrue(setup.body.contains("\"success\":true"), setup.toString());
        // idAndType is keyed by the new form's id, so the first key is taken; for
        // {"idAndType":{"123":...}} newId is 123.
        Long newId = Long.valueOf(JSON.parseObject(setup.body).getJSONObject("idAndType").keySet().iterator().next());
        FormBean imported = ((CAP4FormCacheManager) HostTestSupport.context().getBean("cap4FormCacheManager")).getForm(newId);
        assertEquals("导出导入表单", imported.getFormName());
        // For every view type the imported form must hold exactly one view, that view must have
        // operations, and its CAPFormResource row, looked up by the view id, must hold the
        // exported content unchanged.
        for (Enums.ViewType type : Enums.ViewType.values()) {
            List<FormViewBean> views = imported.getFormViewList(type);
            assertEquals(1, views.size(), type.name());
            assertTrue(!views.get(0).getAllOperations().isEmpty(), type.name());
            List<?> content = DBAgent.find("select content from CAPFormResource where id = :id",
                    Collections.<String, Object>singletonMap("id", views.get(0).getId()));
            assertEquals("<div>" + type.name() + "</div>", content.get(0), type.name());
        }
        // The same package, imported with from set to APPLICATION, must give no idAndType and a
        // msg instead.
        HostTestSupport.Answer asApp = ajax("formSetup", "[{\"fileId\":\"" + fileId + "\",\"from\":\"APPLICATION\"}]");
        assertTrue(!asApp.body.contains("idAndType") && asApp.body.contains("\"msg\""), asApp.toString());

        // The app install check must fail with code 101 and the licence message, and the uploaded
        // package must be gone afterwards, so this fileId cannot be used again later in the test.
        HostTestSupport.Answer verify = HostTestSupport.post("/rest/cap4/appsetup/verifyApp", "application/json",
                "{\"fileId\":\"" + fileId + "\"}");
        assertTrue(verify.body.contains("\"success\":false") && verify.body.contains("\"code\":\"101\"")
                && verify.body.contains("应用许可验证不通过"), verify.toString());
        assertNull(files.getFile(Long.valueOf(fileId)), "the checked package is removed");
        // A text file named .zip is uploaded, and the upload's whole JSON answer is posted
        // unchanged as the verifyApp body, which passes its fileId through.
        File notAPackage = File.createTempFile("app", ".zip");
        FileUtils.writeStringToFile(notAPackage, "not a zip", "UTF-8");
        verify = HostTestSupport.post("/rest/cap4/appsetup/verifyApp", "application/json",
                JSON.parseObject(HostTestSupport.upload("/fileUpload.do", notAPackage).body).toJSONString());
        assertTrue(verify.body.contains("不是有效的安装包"), verify.toString());
    }

    /** The flow diagrams of a form's system templates are zipped by a worker thread and downloaded. */
    @Test
    void exportsAndDownloadsTheWorkflowDiagrams() throws Exception {
        // A system template links the form to a stored workflow; the export reports templateCount
        // 1 for it, and the diagram file is named by this workflow id.
        FormBean form = FormTestSupport.publishedForm("流程图表单");
        Long workflowId = HostTestSupport.storeWorkflowTemplate("<process id=\"p1\"/>");
        CtpTemplate template = new CtpTemplate();
        template.setIdIfNew();
        template.setFormAppId(form.getId());
        template.setSystem(true);
        template.setSubject("flow1");
        template.setWorkflowId(workflowId);
        template.setCreateDate(new java.sql.Timestamp(System.currentTimeMillis()));
        DBAgent.save(template);
        // the export's worker empties the member's zip folder only once it runs: an older zip would be offered first
        FileUtils.deleteDirectory(new File(new File("").getAbsoluteFile().getParentFile().getParentFile(),
                "base/upload/workflow_export/1001/zip"));
        // workflowExport takes the form id and member id 1001, the same member whose zip folder
        // was emptied just before.
        HostTestSupport.Answer export = ajax("workflowExport", "[\"" + form.getId() + "\",\"1001\"]");
        assertTrue(export.body.contains("\"templateCount\":1") && export.body.contains("\"result\":true"), export.toString());
        HostTestSupport.Answer page = null;
        // The zip is written by a worker thread, so the page is polled up to 50 times at 200 ms
        // intervals, about 10 seconds in all, until it offers a doDownload link; if the link never
        // appears, page keeps the last answer and the assertion below fails with it.
        for (int i = 0; i < 50; i++) {
            page = HostTestSupport.get("/cap4/formList.do?method=showDownloadPage");
            if (page.body.contains("method=doDownload")) {
                break;
            }
            Thread.sleep(200);
        }
        assertTrue(page.body.contains("<dd id=\"state\">true</dd>") && page.body.contains(".zip"), page.toString());
        HostTestSupport.Answer download = HostTestSupport.get("/cap4/formList.do?method=doDownload");
        // A zip body starts with the bytes "PK", and entry names are stored as plain text, so the
        // diagram file named workflowId plus ".xml" can be found in the body.
        assertTrue(download.body.startsWith("PK") && download.body.contains(workflowId + ".xml"), download.toString());
    }

    /**
     * The column name is joined into the query text, and this class passes only fixed names; the
     * first value is returned, or null when the form has no row, which the deletion checks rely
     * on.
     */
    private static Object column(String column, long formId) {
        List<?> rows = DBAgent.find("select " + column + " from CAPFormDefinition where id = :id",
                Collections.<String, Object>singletonMap("id", formId));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Forms are disabled, enabled, published and deleted, one or several at once, through Ajax and the page actions. */
    @Test
    void formsAreDisabledEnabledPublishedAndDeleted() throws Exception {
        FormBean a = FormTestSupport.publishedForm("停用表单A");
        FormBean b = FormTestSupport.publishedForm("停用表单B");
        String both = a.getId() + "," + b.getId();
        CAP4FormCacheManager cache = (CAP4FormCacheManager) HostTestSupport.context().getBean("cap4FormCacheManager");
        // The numeric keys of the use-flag enum are compared with both the stored column and the
        // cached form.
        int disabled = Enums.FormUseFlagEnum.disabled.getKey();
        int enabled = Enums.FormUseFlagEnum.enabled.getKey();
        // disableForms takes a comma-separated list, disables both forms, and answers the literal
        // body true.
        assertEquals("true", ajax("disableForms", "[\"" + both + "\"]").body);
        assertEquals(disabled, column("useFlag", a.getId()));
        assertEquals(disabled, cache.getForm(b.getId()).getUseFlag());
        assertEquals(200, ajax("ableForms", "[\"" + a.getId() + "\"]").status);
        assertEquals(enabled, column("useFlag", a.getId()));
        // The page actions repeat the Ajax ones: disableForm takes a single id, and ableForm is
        // given the comma list, so both forms end up enabled.
        assertEquals(200, HostTestSupport.get("/cap4/formList.do?method=disableForm&id=" + a.getId()).status);
        assertEquals(disabled, column("useFlag", a.getId()));
        assertEquals(200, HostTestSupport.get("/cap4/formList.do?method=ableForm&id=" + both).status);
        assertEquals(enabled, column("useFlag", b.getId()));
        assertEquals(enabled, cache.getForm(a.getId()).getUseFlag());

        // Form b is put back to draft and unpublished straight in the database, then initForm
        // reloads it, so that releaseForms starts from a draft held both in storage and in the
        // cache.
        Map<String, Object> draft = new HashMap<String, Object>();
        draft.put("id", b.getId());
        draft.put("s", Enums.FormStateEnum.draft.getKey());
        DBAgent.bulkUpdate("update CAPFormDefinition set publishFlag = 0, state = :s where id = :id", draft);
        cache.initForm(b.getId());
        // releaseForms takes the id and true, and must set publishFlag to the published key.
        assertTrue(ajax("releaseForms", "[\"" + b.getId() + "\",true]").body.contains("\"success\":true"));
        assertEquals(Enums.FormPublishFlagEnum.published.getKey(), column("publishFlag", b.getId()));
        // The releaseForm page must leave the form's state at the official key.
        assertEquals(200, HostTestSupport.get("/cap4/formList.do?method=releaseForm&id=" + b.getId()).status);
        assertEquals(Enums.FormStateEnum.official.getKey(), column("state", b.getId()));

        // The page delete removes form a's row; the Ajax delete of b must remove both its row and
        // its cache entry.
        assertEquals(200, HostTestSupport.get("/cap4/formList.do?method=deleteForm&id=" + a.getId()).status);
        assertNull(column("id", a.getId()));
        assertEquals("true", ajax("deleteForms", "[\"" + b.getId() + "\"]").body);
        assertNull(column("id", b.getId()));
        assertNull(cache.getForm(b.getId()));
    }

    /**
     * Before a delete or a hand-over the list checks which forms hold data, belong to someone else or feed a report;
     * a form's data dictionary describes it and its tables; report data sets are made and authorised.
     */
    @Test
    void checksDataDictionaryAndDataSetsOfForms() throws Exception {
        FormBean full = FormTestSupport.publishedForm("有数据表单");
        FormBean other = FormTestSupport.publishedForm("他人表单");
        // A row is inserted straight into the master table so that this form holds data; the
        // connection is closed in finally even if the insert fails.
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute("insert into " + full.getMasterTableBean().getTableName() + " (id, field0001) values (?, ?)",
                    Arrays.<Object>asList(UUIDLong.longUUID(), "row"));
        } finally {
            jdbc.close();
        }
        String both = full.getId() + "," + other.getId();
        // checkForm answers a JSON string naming the forms that hold data: it must name the first
        // form, and for the empty form alone it must be the empty string.
        assertTrue(JSON.parseObject(ajax("checkForm", "[\"" + both + "\"]").body, String.class).contains("有数据表单"));
        assertEquals("\"\"", ajax("checkForm", "[\"" + other.getId() + "\"]").body);
        // The owner is changed on the returned bean only, with no database write; checkFormOwner
        // is then expected to list only this form.
        other.setOwnerId(1002L);
        HostTestSupport.Answer owners = ajax("checkFormOwner", "[\"" + both + "\"]");
        assertTrue(owners.body.contains("他人表单") && !owners.body.contains("有数据表单"), owners.toString());
        assertTrue(ajax("checkFormReport", "[\"" + both + "\"]").body.contains("\"success\":true"));
        Map<String, Object> renamed = new HashMap<String, Object>();
        renamed.put("id", other.getId());
        // The rename is made straight in the database, so the changed name can only appear in the
        // cache if updateFormCache reloads the form from storage.
        DBAgent.bulkUpdate("update CAPFormDefinition set name = '改过名' where id = :id", renamed);
        ajax("updateFormCache", "[\"" + other.getId() + "\"]");
        assertEquals("改过名", ((CAP4FormCacheManager) HostTestSupport.context().getBean("cap4FormCacheManager"))
                .getForm(other.getId()).getFormName(), "the cache reloads the form from the database");

        CtpTemplateCategory category = new CtpTemplateCategory();
        category.setIdIfNew();
        category.setName("字典分类");
        category.setOrgAccountId(1L);
        ((TemplateManager) HostTestSupport.context().getBean("templateManager")).saveCtpTemplateCategory(category);
        full.setCategoryId(category.getId());
        // getDataDictionary returns formInfo with the form, category and creator names, and the
        // body must name the master table and its field0004 column.
        HostTestSupport.Answer dictionary = ajax("getDataDictionary", "[\"" + full.getId() + "\"]");
        JSONObject info = JSON.parseObject(dictionary.body).getJSONObject("formInfo");
        assertEquals("有数据表单", info.getString("formName"), dictionary.body);
        assertEquals("字典分类", info.getString("categoryName"));
        assertEquals("Administrator", info.getString("creatorName"));
        assertTrue(dictionary.body.contains(full.getMasterTableBean().getTableName()) && dictionary.body.contains("field0004"),
                dictionary.body);

        // The argument is one list of objects, each holding a formId and a formName; both dataset
        // checks answer with the names of the forms that already have one.
        String forms = "[[{\"formId\":\"" + full.getId() + "\",\"formName\":\"有数据表单\"}]]";
        // Before saveFormDataset no name is returned, and after it the form's name is; the
        // authorisation check follows the same order, with member 1002 granted by
        // saveFormDatasetAuth.
        assertEquals("[]", ajax("checkFormDatasetExists", forms).body);
        ajax("saveFormDataset", "[[\"" + full.getId() + "\"]]");
        assertEquals("[\"有数据表单\"]", ajax("checkFormDatasetExists", forms).body);
        assertEquals("[]", ajax("checkFormDatasetExistsAuth", forms).body);
        ajax("saveFormDatasetAuth", "[[\"" + full.getId() + "\"],[\"1002\"]]");
        assertEquals("[\"有数据表单\"]", ajax("checkFormDatasetExistsAuth", forms).body);
    }

    /** The list's dialogs: help, an unflow form's app bindings, the category tree and a category's edit form. */
    @Test
    void theDialogPagesShowTheirFormsAndCategories() throws Exception {
        // helpInfo with formType 2 titles the page with the unflow form type's value and echoes
        // the size parameter back.
        HostTestSupport.Answer help = HostTestSupport.get("/cap4/formList.do?method=helpInfo&formType=2&size=3");
        assertTrue(help.body.contains("<dd id=\"title\">" + Enums.FormType.unFlowForm.getValue() + "</dd>")
                && help.body.contains("<dd id=\"size\">3</dd>"), help.toString());
        FormBean form = FormTestSupport.publishedForm("绑定表单");
        // The binding is added to the form's bind in memory only; showUnflowTemplate lists it as
        // [id=name].
        FormBindAuthBean binding = new FormBindAuthBean();
        binding.setId(UUIDLong.longUUID());
        binding.setName("应用绑定");
        form.getBind().addFormBindAuthBean(binding);
        HostTestSupport.Answer unflow = HostTestSupport.get("/cap4/formList.do?method=showUnflowTemplate&formId=" + form.getId());
        assertTrue(unflow.body.contains("[" + binding.getId() + "=应用绑定]"), unflow.toString());

        CtpTemplateCategory category = new CtpTemplateCategory();
        category.setIdIfNew();
        category.setName("可改分类");
        category.setOrgAccountId(1L);
        // The category is typed as a form module category before being saved, and the modify page
        // is then opened both to edit it and to add a child under it.
        category.setType(com.rentedex.ctp.common.ModuleType.form.getKey());
        ((TemplateManager) HostTestSupport.context().getBean("templateManager")).saveCtpTemplateCategory(category);
        HostTestSupport.Answer edit = HostTestSupport.get("/cap4/formList.do?method=modifyTemplateCategory&oprateType=edit&id="
                + category.getId());
        assertTrue(edit.body.contains("<dd id=\"name\">可改分类</dd>"), edit.toString());
        // With oprateType new, the id given is taken as the parent, and categoryAuth shows member
        // 1001.
        HostTestSupport.Answer add = HostTestSupport.get("/cap4/formList.do?method=modifyTemplateCategory&oprateType=new&id="
                + category.getId());
        assertTrue(add.body.contains("<dd id=\"parentId\">" + category.getId() + "</dd>")
                && add.body.contains("<dd id=\"categoryAuth\">1001</dd>"), add.toString());
        HostTestSupport.Answer tree = HostTestSupport.get("/cap4/formList.do?method=showFlowTemplate&formId=" + form.getId());
        assertEquals(200, tree.status, tree.toString());
        assertTrue(tree.body.contains("<dd id=\"formId\">" + form.getId() + "</dd>"), tree.body);
    }
}
