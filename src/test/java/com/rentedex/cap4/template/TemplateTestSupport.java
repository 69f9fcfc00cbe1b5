package com.rentedex.cap4.template;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.UUIDLong;

/** Forms, templates and REST calls for the template tests (spring/cap4-template.xml, booted by HostTestSupport). */
public final class TemplateTestSupport {

    private TemplateTestSupport() {
    }

    @SuppressWarnings("unchecked")
    static <T> T bean(String name) {
        // Makes sure the host is booted before its context is used. A bean of another type fails
        // with ClassCastException at the caller's assignment.
        HostTestSupport.host();
        return (T) HostTestSupport.context().getBean(name);
    }

    /** Runs the calling thread as the member of the host settings (as the host does for a request). */
    static void signIn() {
        HostTestSupport.host();
        // A new User each call replaces the thread's user. Id 1001 matches the owner and creator
        // ids set throughout these helpers. Other threads stay signed out.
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
        // A non-200 answer fails with its status and body. A 200 answer whose body is not JSON
        // fails in parseObject.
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
        return publishedForm(name, null);
    }

    /**
     * As publishedForm(name); with bindName, the form also has two app bindings (unflow templates) showing Title and
     * Amount ordered by Amount descending: bindName, which the signed-in member may use, and bindName-closed, which
     * no one may use.
     */
    public static FormBean publishedForm(String name, String bindName) throws Exception {
        FormBean form = unsavedForm(name);
        if (bindName != null) {
            // Only the first binding gets a FormModuleAuth for member 1001. The -closed one gets
            // none.
            bind(form, bindName, 1001L);
            bind(form, bindName + "-closed", null);
        }
        return published(form);
    }

    /** The form of publishedForm(name), not yet saved. */
    static FormBean unsavedForm(String name) {
        signIn();
        long id = UUIDLong.longUUID();
        // For example, id 1234567890123 gives 567890123, so the tables are formmain_567890123 and
        // formson_567890123. Ids with the same last nine digits share table names. abs cannot
        // overflow on a remainder.
        String suffix = String.valueOf(Math.abs(id % 1000000000L));
        FormBean form = new FormBean();
        form.setId(id);
        form.setFormName(name);
        form.setFormType(Enums.FormType.unFlowForm.getKey());
        form.setState(Enums.FormStateEnum.official.getKey());
        form.setUseFlag(Enums.FormUseFlagEnum.enabled.getKey());
        form.setOwnerId(1001L);
        form.setCreatorId(1001L);
        form.setCreateDate(new Date());
        form.setCategoryId(0L);
        form.setBind(new FormBindBean());
        FormTableBean master = table("formmain_" + suffix, "master", "", id);
        master.addFormField(field(master, "field0001", "Title", Enums.FieldType.VARCHAR, 255));
        master.addFormField(field(master, "field0002", "Amount", Enums.FieldType.DECIMAL, 20));
        // The sub table names the master table as its owner.
        FormTableBean sub = table("formson_" + suffix, "slave", master.getTableName(), id);
        sub.addFormField(field(sub, "field0004", "Item", Enums.FieldType.VARCHAR, 100));
        form.getTableList().add(master);
        form.getTableList().add(sub);
        return form;
    }

    /** Saves the form by the form service and reads it back into the form cache. */
    static FormBean published(FormBean form) throws Exception {
        long id = form.getId();
        CAP4FormManager formManager = bean("cap4FormManager");
        formManager.saveOrUpdateFormBean(form);
        // Read back through the cache so callers get the form as the runtime loads it. A null
        // answer fails here instead of later.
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
        return template(bizId, templateType, name, 1, null);
    }

    /** As template(bizId, templateType, name), for the client (1 PC, 2 mobile) and path (its own id when null). */
    static CAPBusinessTemplate template(long bizId, int templateType, String name, int client, Long pathId) {
        signIn();
        CAPBusinessTemplate t = new CAPBusinessTemplate();
        // The id must exist before pathId defaults to it.
        t.setIdIfNew();
        t.setName(name);
        t.setTemplateType(templateType);
        t.setClient(client);
        t.setEggId(bizId);
        t.setPathId(pathId == null ? t.getId() : pathId);
        t.setFrameType(0);
        t.setGoodId(0L);
        t.setGoodName(name);
        t.setState(1);
        t.setSort(1);
        t.setCreateDate(new Timestamp(System.currentTimeMillis()));
        t.setCreateMember(1001L);
        t.setModifyDate(new Timestamp(System.currentTimeMillis()));
        t.setModifyMember(1001L);
        // A false answer from the manager throws, so callers always get a saved row.
        if (!TemplateTestSupport.<CAPBusinessTemplateManager>bean("capBusinessTemplateManager").saveCAPBusinessTemplate(t)) {
            throw new IllegalStateException("template not saved");
        }
        return t;
    }

    /** An app binding of the form with browse and update rights; memberId (or no one when null) may use it. */
    private static void bind(FormBean form, String name, Long memberId) {
        FormBindAuthBean bind = new FormBindAuthBean();
        bind.setId(UUIDLong.longUUID());
        bind.setName(name);
        bind.setFormId(form.getId());
        bind.setShowFormAuth("11.22|");
        bind.getOrderByList().add(new SimpleObjectBean("field0002", "desc"));
        bind.getShowFieldList().add(new SimpleObjectBean("field0001", "Title"));
        bind.getShowFieldList().add(new SimpleObjectBean("field0002", "Amount"));
        SimpleObjectBean browse = new SimpleObjectBean(FormBindAuthBean.AuthName.BROWSE.getKey(), "11.22|");
        browse.setPhoneValue("");
        bind.getAuthList().add(browse);
        SimpleObjectBean edit = new SimpleObjectBean(FormBindAuthBean.AuthName.UPDATE.getKey(), "33.44");
        edit.setPhoneValue("55.66");
        bind.getUpdateAuthList().add(edit);
        form.getBind().addFormBindAuthBean(bind);
        // With no member, no FormModuleAuth is added, so no one may use the binding.
        if (memberId != null) {
            FormModuleAuth auth = new FormModuleAuth();
            auth.setIdIfNew();
            auth.setFormId(form.getId());
            auth.setModuleId(bind.getId());
            auth.setModuleType(Enums.FormModuleAuthModuleType.BindAppForm.getKey());
            auth.setOrgType(Enums.FormModuleAuthOrgType.Member.getKey());
            auth.setOrgId(memberId);
            form.getAllModuleAuthList().add(auth);
        }
    }

    /** The id of the form's app binding of that name. */
    static String bindingId(FormBean form, String name) {
        for (FormBindAuthBean b : form.getBind().getFormBindAuthList()) {
            // The first binding with that name wins. A null name throws NullPointerException, and
            // no match throws IllegalStateException.
            if (name.equals(b.getName())) {
                return String.valueOf(b.getId());
            }
        }
        throw new IllegalStateException("no binding " + name);
    }

    /** The bytes of a GET below the host's base URL (status 200 expected). */
    static byte[] download(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HostTestSupport.baseUrl() + path).openConnection();
        try {
            // The connection is disconnected in finally, on error as well.
            if (c.getResponseCode() != 200) {
                throw new AssertionError(path + " -> " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                return IOUtils.toByteArray(in);
            }
        } finally {
            c.disconnect();
        }
    }

    static FormTableBean table(String name, String type, String owner, long formId) {
        FormTableBean t = new FormTableBean();
        t.setId(UUIDLong.longUUID());
        t.setTableName(name);
        // The front name is "front_" plus the table name, and the display name is the table name.
        t.setFrontTableName("front_" + name);
        t.setTableType(type);
        t.setOwnerTable(owner);
        t.setDisplay(name);
        t.setFormId(formId);
        return t;
    }

    static FormFieldBean field(FormTableBean t, String name, String display, Enums.FieldType type, int length) {
        FormFieldBean f = new FormFieldBean(name, display, type.getKey(), "text");
        f.setId(UUIDLong.longUUID());
        f.setOwnerTableName(t.getTableName());
        // Fields of the main table are marked as master fields. The length is stored as text.
        f.setMasterField(t.isMainTable());
        f.setFieldLength(String.valueOf(length));
        return f;
    }
}
