package com.rentedex.cap4.template;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.UUIDLong;

/** Forms, templates and REST calls for the template tests (spring/cap4-template.xml, booted by HostTestSupport). */
final class TemplateTestSupport {

    private TemplateTestSupport() {
    }

    @SuppressWarnings("unchecked")
    static <T> T bean(String name) {
        HostTestSupport.host();
        return (T) HostTestSupport.context().getBean(name);
    }

    /** Runs the calling thread as the member of the host settings (as the host does for a request). */
    static void signIn() {
        HostTestSupport.host();
        User user = new User();
        user.setId(1001L);
        user.setAccountId(1L);
        user.setLoginAccount(1L);
        user.setName("admin");
        user.setLoginName("admin");
        AppContext.putThreadContext(AppContext.SESSION_CONTEXT_USERINFO_KEY, user);
    }

    /** POST of a JSON body to /rest/&lt;path&gt;; the answer's JSON as a map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> rest(String path, Object body) throws Exception {
        HostTestSupport.Answer a = HostTestSupport.post("/rest/" + path, "application/json", JSON.toJSONString(body));
        if (a.status != 200) {
            throw new AssertionError("/rest/" + path + " -> " + a);
        }
        return JSON.parseObject(a.body, Map.class);
    }

    /** GET of /rest/&lt;path&gt;; the answer's JSON as a map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> restGet(String path) throws Exception {
        HostTestSupport.Answer a = HostTestSupport.get("/rest/" + path);
        if (a.status != 200) {
            throw new AssertionError("/rest/" + path + " -> " + a);
        }
        return JSON.parseObject(a.body, Map.class);
    }

    /**
     * A published unflow form owned by the signed-in member: master table with field0001 (text "Title") and
     * field0002 (number "Amount"), a sub table with field0004 (text "Item"); saved by the form service and read
     * back into the form cache.
     */
    static FormBean publishedForm(String name) throws Exception {
        signIn();
        long id = UUIDLong.longUUID();
        String suffix = String.valueOf(Math.abs(id % 1000000000L));
        FormBean form = new FormBean();
        form.setId(id);
        form.setFormName(name);
        form.setFormType(Enums.FormType.unFlowForm.getKey());
        form.setState(Enums.FormStateEnum.official.getKey());
        form.setOwnerId(1001L);
        form.setCreatorId(1001L);
        form.setCreateDate(new Date());
        form.setCategoryId(0L);
        form.setBind(new FormBindBean());
        FormTableBean master = table("formmain_" + suffix, "master", "", id);
        master.addFormField(field(master, "field0001", "Title", Enums.FieldType.VARCHAR, 255));
        master.addFormField(field(master, "field0002", "Amount", Enums.FieldType.DECIMAL, 20));
        FormTableBean sub = table("formson_" + suffix, "slave", master.getTableName(), id);
        sub.addFormField(field(sub, "field0004", "Item", Enums.FieldType.VARCHAR, 100));
        form.getTableList().add(master);
        form.getTableList().add(sub);
        CAP4FormManager formManager = bean("cap4FormManager");
        formManager.saveOrUpdateFormBean(form);
        FormBean loaded = TemplateTestSupport.<CAP4FormCacheManager>bean("cap4FormCacheManager").initForm(id);
        if (loaded == null) {
            throw new IllegalStateException("form " + id + " not read back from the database");
        }
        return loaded;
    }

    /** An enabled business (app) owned by the signed-in member, saved as its row in cap_biz_config. */
    static long bizConfig(String name) {
        signIn();
        CapBizConfig c = new CapBizConfig();
        c.setId(UUIDLong.longUUID());
        c.setName(name);
        c.setMenuId(UUIDLong.longUUID());
        c.setOwnerId(1001L);
        c.setOrgAccountId(1L);
        c.setCreateUser(1001L);
        c.setCreateDate(new Date());
        c.setUpdateDate(new Date());
        c.setUseFlag(1);
        c.setBizState(1);
        c.setPublishFlag(1);
        c.setBizSort(1);
        DBAgent.save(c);
        return c.getId();
    }

    /** A template row of the given type on the PC for business (or form) bizId, saved by the template manager. */
    static CAPBusinessTemplate template(long bizId, int templateType, String name) {
        signIn();
        CAPBusinessTemplate t = new CAPBusinessTemplate();
        t.setIdIfNew();
        t.setName(name);
        t.setTemplateType(templateType);
        t.setClient(1);
        t.setEggId(bizId);
        t.setPathId(t.getId());
        t.setFrameType(0);
        t.setGoodId(0L);
        t.setGoodName(name);
        t.setState(1);
        t.setSort(1);
        t.setCreateDate(new Timestamp(System.currentTimeMillis()));
        t.setCreateMember(1001L);
        t.setModifyDate(new Timestamp(System.currentTimeMillis()));
        t.setModifyMember(1001L);
        if (!TemplateTestSupport.<CAPBusinessTemplateManager>bean("capBusinessTemplateManager").saveCAPBusinessTemplate(t)) {
            throw new IllegalStateException("template not saved");
        }
        return t;
    }

    private static FormTableBean table(String name, String type, String owner, long formId) {
        FormTableBean t = new FormTableBean();
        t.setId(UUIDLong.longUUID());
        t.setTableName(name);
        t.setFrontTableName("front_" + name);
        t.setTableType(type);
        t.setOwnerTable(owner);
        t.setDisplay(name);
        t.setFormId(formId);
        return t;
    }

    private static FormFieldBean field(FormTableBean t, String name, String display, Enums.FieldType type, int length) {
        FormFieldBean f = new FormFieldBean(name, display, type.getKey(), "text");
        f.setId(UUIDLong.longUUID());
        f.setOwnerTableName(t.getTableName());
        f.setMasterField(t.isMainTable());
        f.setFieldLength(String.valueOf(length));
        return f;
    }
}
