package com.rentedex.cap4.form.modules.formlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.workflow.wapi.WorkflowApiManager;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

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

    private static FormBean form(String name) throws Exception {
        Method published = Class.forName("com.rentedex.cap4.form.FormTestSupport")
                .getDeclaredMethod("publishedForm", String.class);
        published.setAccessible(true);
        return (FormBean) published.invoke(null, name);
    }

    /**
     * A form package holds the PC and mobile views apart (each view's content as a file of its own); imported back
     * it gives a new form with the same views, stored in MariaDB. As an app's form (edition gate) it is refused, and
     * fed to the app install check it is refused by the licence side.
     */
    @Test
    void exportsAFormPackageAndImportsItBack() throws Exception {
        FormBean form = form("导出导入表单");
        for (Enums.ViewType type : Enums.ViewType.values()) {
            FormViewBean view = new FormViewBean();
            view.setId(UUIDLong.longUUID());
            view.setFormViewName(type.name());
            view.setFormViewType(type.getText());
            view.setFormViewContent("<div>" + type.name() + "</div>");
            form.getFormViewList().add(view);
        }
        CtpTemplateCategory category = new CtpTemplateCategory();
        category.setIdIfNew();
        category.setName("导出分类");
        category.setOrgAccountId(1L);
        ((TemplateManager) HostTestSupport.context().getBean("templateManager")).saveCtpTemplateCategory(category);
        form.setCategoryId(category.getId());
        HostTestSupport.Answer export = ajax("exportForm", "[{\"formIds\":\"" + form.getId() + "\"}]");
        assertEquals(200, export.status, export.toString());
        JSONObject exported = JSON.parseObject(export.body);
        assertEquals("导出导入表单.sfp", exported.getString("filename"), export.body);
        String fileId = exported.getString("fileurl").replaceAll(".*fileId=(\\d+).*", "$1");
        FileManager files = (FileManager) HostTestSupport.context().getBean("fileManager");
        File zip = new File(files.getNowFolder(false), fileId);
        ZipFile z = new ZipFile(zip);
        assertTrue(z.isValidZipFile() && z.isEncrypted(), zip.toString());
        assertEquals(2, ((List<?>) z.getFileHeaders()).stream()
                .filter(h -> ((FileHeader) h).getFileName().endsWith(".view")).count(), zip.toString());

        HostTestSupport.Answer setup = ajax("formSetup", "[{\"fileId\":\"" + fileId + "\",\"formType\":\"2\"}]");
        assertTrue(setup.body.contains("\"success\":true"), setup.toString());
        Long newId = Long.valueOf(JSON.parseObject(setup.body).getJSONObject("idAndType").keySet().iterator().next());
        FormBean imported = ((CAP4FormCacheManager) HostTestSupport.context().getBean("cap4FormCacheManager")).getForm(newId);
        assertEquals("导出导入表单", imported.getFormName());
        for (Enums.ViewType type : Enums.ViewType.values()) {
            List<FormViewBean> views = imported.getFormViewList(type);
            assertEquals(1, views.size(), type.name());
            assertTrue(!views.get(0).getAllOperations().isEmpty(), type.name());
            List<?> content = DBAgent.find("select content from CAPFormResource where id = :id",
                    Collections.<String, Object>singletonMap("id", views.get(0).getId()));
            assertEquals("<div>" + type.name() + "</div>", content.get(0), type.name());
        }
        HostTestSupport.Answer asApp = ajax("formSetup", "[{\"fileId\":\"" + fileId + "\",\"from\":\"APPLICATION\"}]");
        assertTrue(!asApp.body.contains("idAndType") && asApp.body.contains("\"msg\""), asApp.toString());

        HostTestSupport.Answer verify = HostTestSupport.post("/rest/cap4/appsetup/verifyApp", "application/json",
                "{\"fileId\":\"" + fileId + "\"}");
        assertTrue(verify.body.contains("\"success\":false") && verify.body.contains("\"code\":\"101\"")
                && verify.body.contains("应用许可验证不通过"), verify.toString());
        assertTrue(!zip.exists(), "the checked package is removed");
        File notAPackage = new File(files.getNowFolder(true), String.valueOf(UUIDLong.longUUID()));
        FileUtils.writeStringToFile(notAPackage, "not a zip", "UTF-8");
        verify = HostTestSupport.post("/rest/cap4/appsetup/verifyApp", "application/json",
                "{\"fileId\":\"" + notAPackage.getName() + "\"}");
        assertTrue(verify.body.contains("不是有效的安装包"), verify.toString());
    }

    /** The flow diagrams of a form's system templates are zipped by a worker thread and downloaded. */
    @Test
    void exportsAndDownloadsTheWorkflowDiagrams() throws Exception {
        FormBean form = form("流程图表单");
        Long workflowId = ((WorkflowApiManager) HostTestSupport.context().getBean("wapi"))
                .saveWorkflowTemplate(null, "<process id=\"p1\"/>");
        CtpTemplate template = new CtpTemplate();
        template.setIdIfNew();
        template.setFormAppId(form.getId());
        template.setSystem(true);
        template.setSubject("flow1");
        template.setWorkflowId(workflowId);
        template.setCreateDate(new java.sql.Timestamp(System.currentTimeMillis()));
        DBAgent.save(template);
        HostTestSupport.Answer export = ajax("workflowExport", "[\"" + form.getId() + "\",\"1001\"]");
        assertTrue(export.body.contains("\"templateCount\":1") && export.body.contains("\"result\":true"), export.toString());
        HostTestSupport.Answer page = null;
        for (int i = 0; i < 50; i++) {
            page = HostTestSupport.get("/cap4/formList.do?method=showDownloadPage");
            if (page.body.contains("method=doDownload")) {
                break;
            }
            Thread.sleep(200);
        }
        assertTrue(page.body.contains("<dd id=\"state\">true</dd>") && page.body.contains(".zip"), page.toString());
        HostTestSupport.Answer download = HostTestSupport.get("/cap4/formList.do?method=doDownload");
        assertTrue(download.body.startsWith("PK") && download.body.contains(workflowId + ".xml"), download.toString());
    }
}
