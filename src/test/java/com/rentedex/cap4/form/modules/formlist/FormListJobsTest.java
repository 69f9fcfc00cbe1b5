package com.rentedex.cap4.form.modules.formlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.manager.TemplateManager;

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

    @Test
    void exportsAFormPackage() throws Exception {
        Method published = Class.forName("com.rentedex.cap4.form.FormTestSupport")
                .getDeclaredMethod("publishedForm", String.class);
        published.setAccessible(true);
        FormBean form = (FormBean) published.invoke(null, "导出导入表单");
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
        assertTrue(zip.isFile(), zip.toString());
        ZipFile z = new ZipFile(zip);
        assertTrue(z.isValidZipFile() && z.isEncrypted(), zip.toString());
        assertTrue(((List<?>) z.getFileHeaders()).stream()
                .anyMatch(h -> ((FileHeader) h).getFileName().endsWith("cappackageinfo.json")), zip.toString());
    }
}
