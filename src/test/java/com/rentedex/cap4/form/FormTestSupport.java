package com.rentedex.cap4.form;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.form.modules.engin.base.serialNumber.SerialNumberDAO;
import com.rentedex.ctp.form.po.FormSerialNumber;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.modules.business.BusinessDAO;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.manager.PrivilegeManager;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.UUIDLong;

/**
 * Forms for the form-engine tests: defined through the module's own form service (definition rows in MariaDB,
 * formmain/formson tables made by the form data DAO) and read back into the form cache from the database.
 */
public final class FormTestSupport {

    /**
     * Static helpers only; never instantiated.
     */
    private FormTestSupport() {
    }

    @SuppressWarnings("unchecked")
    static <T> T bean(String name) {
        // host() is called before its context is read, as in signIn. The cast is unchecked, so a
        // wrong target type fails with ClassCastException where the result is assigned.
        HostTestSupport.host();
        return (T) HostTestSupport.context().getBean(name);
    }

    /** Runs the calling thread as the member of the host settings (as the host does for a request). */
    public static void signIn() {
        HostTestSupport.host();
        User user = new User();
        // Member 1001 of account 1 is the member the helpers below store as owner, creator and
        // account, and the tests assert on 1001.
        user.setId(1001L);
        user.setAccountId(1L);
        user.setLoginAccount(1L);
        user.setName("admin");
        user.setLoginName("admin");
        AppContext.putThreadContext(AppContext.SESSION_CONTEXT_USERINFO_KEY, user);
    }

    /** /ajax.do on a bean of the host with JSON arguments. */
    static HostTestSupport.Answer ajax(String bean, String method, Object... args) throws Exception {
        // Args go as one JSON array, URL-encoded as UTF-8. Bean and method are not encoded, so
        // they must be plain names.
        return HostTestSupport.get("/ajax.do?managerName=" + bean + "&managerMethod=" + method + "&arguments="
                + URLEncoder.encode(JSON.toJSONString(args), "UTF-8"));
    }

    /** The designer's mergeBaseInfo for the form in design (editing): its tables as given, its first view (if any) showing fieldNames. */
    static void mergeBaseInfo(FormBean form, FormBean editing, Map<String, Object> tables, String fieldNames) throws Exception {
        List<Object> pc = new ArrayList<Object>();
        // With no view in editing, the pc list stays empty and fieldNames is not sent.
        if (!editing.getFormViewList().isEmpty()) {
            pc.add(new JSONObject().fluentPut("id", String.valueOf(editing.getFormViewList().get(0).getId())).fluentPut("name", "view")
                    .fluentPut("viewContent", "").fluentPut("fieldNames", fieldNames));
        }
        // categoryId "0" matches the 0 that published forms are created with; the mb list is
        // always empty.
        JSONObject info = new JSONObject().fluentPut("views", new JSONObject().fluentPut("pc", pc).fluentPut("mb", new ArrayList<Object>()))
                .fluentPut("formInfo", new JSONObject().fluentPut("id", String.valueOf(form.getId())).fluentPut("formName", form.getFormName())
                        .fluentPut("formType", form.getFormType()).fluentPut("categoryId", "0"))
                .fluentPut("tableInfo", tables);
        // The info is wrapped twice. The argument is a map whose formBaseInfo is a JSON string
        // with its own formBaseInfo key.
        ajax("cap4FormFieldDesignManager", "mergeBaseInfo", Collections.singletonMap("formBaseInfo",
                new JSONObject().fluentPut("formBaseInfo", info).toJSONString()));
    }

    /**
     * A published unflow form "name": master table with field0001 (text), field0002 (number), field0003 (date),
     * a sub table with field0004 (text). Saved by CAP4FormManager.saveOrUpdateFormBean and reloaded from the
     * database by CAP4FormCacheManager.initForm; the cached bean is returned.
     */
    public static FormBean publishedForm(String name) throws Exception {
        return publishedForm(name, false);
    }

    /** As publishedForm(name); withAddView gives the form a PC view with one "add" operation. */
    public static FormBean publishedForm(String name, boolean withAddView) throws Exception {
        return publishedForm(name, withAddView, false);
    }

    /** As publishedForm(name, withAddView); withTime makes field0003 "When", a date and time. */
    static FormBean publishedForm(String name, boolean withAddView, boolean withTime) throws Exception {
        signIn();
        long id = UUIDLong.longUUID();
        // Table names come from the id's last nine digits, kept non-negative. For example, id
        // -1234567890123 gives -567890123, so the suffix is 567890123 and the table is
        // formmain_567890123.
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

        // The master has no owner table. The sub table names the master's, so the master is built
        // first.
        FormTableBean master = table("formmain_" + suffix, "master", "", "front_formmain_" + suffix, id);
        master.addFormField(field(master, "field0001", "Title", Enums.FieldType.VARCHAR, "text", 255));
        master.addFormField(field(master, "field0002", "Amount", Enums.FieldType.DECIMAL, "text", 20));
        // Display names are what formulas refer to. The time condition reads {When}, so only forms
        // built with withTime can take one. {Title} and {Amount} refer to the two fields above.
        master.addFormField(withTime ? field(master, "field0003", "When", Enums.FieldType.DATETIME, "datetime", null)
                : field(master, "field0003", "Day", Enums.FieldType.TIMESTAMP, "date", null));
        FormTableBean sub = table("formson_" + suffix, "slave", master.getTableName(), "front_formson_" + suffix, id);
        sub.addFormField(field(sub, "field0004", "Item", Enums.FieldType.VARCHAR, "text", 100));
        form.getTableList().add(master);
        form.getTableList().add(sub);
        // right() and saveAndFire use the form's first operation, so forms passed there need
        // withAddView.
        if (withAddView) {
            FormViewBean view = new FormViewBean();
            view.setId(UUIDLong.longUUID());
            view.setFormBeanId(id);
            view.setFormViewName("view");
            view.setFormViewType(Enums.ViewType.RentedexForm.getText());
            view.setFormViewContent("");
            FormAuthViewBean add = new FormAuthViewBean();
            add.setId(UUIDLong.longUUID());
            add.setFormViewId(view.getId());
            add.setName("add");
            add.setType(Enums.FormAuthorizationType.add.getKey());
            view.addAuthorizaton(add);
            form.getFormViewList().add(view);
        }

        CAP4FormManager formManager = bean("cap4FormManager");
        formManager.saveOrUpdateFormBean(form);
        CAP4FormCacheManager cache = bean("cap4FormCacheManager");
        // Read back from the database, so the returned bean is what was stored, not the one built
        // above. Null means it was not found.
        FormBean loaded = cache.initForm(id);
        if (loaded == null) {
            throw new IllegalStateException("form " + id + " not read back from the database");
        }
        return loaded;
    }

    private static FormTableBean table(String name, String type, String owner, String front, long formId) {
        FormTableBean t = new FormTableBean();
        t.setId(UUIDLong.longUUID());
        t.setTableName(name);
        t.setFrontTableName(front);
        t.setTableType(type);
        t.setOwnerTable(owner);
        t.setDisplay(name);
        t.setFormId(formId);
        return t;
    }

    private static FormFieldBean field(FormTableBean t, String name, String display, Enums.FieldType type,
            String inputType, Integer length) {
        FormFieldBean f = new FormFieldBean(name, display, type.getKey(), inputType);
        f.setId(UUIDLong.longUUID());
        f.setOwnerTableName(t.getTableName());
        // Whether the field is a master field comes from its table as set up by table().
        f.setMasterField(t.isMainTable());
        // A null length, as for the date fields, leaves the field length unset.
        if (length != null) {
            f.setFieldLength(String.valueOf(length));
        }
        return f;
    }

    /** An information form of the older engine where the platform keeps it: master field field0001 "Old title", a view "Old view", an unflow template "Old template".
     * The test takes it away with HostTestSupport.removeOlderForm(form) when it ends. */
    static com.rentedex.ctp.form.bean.FormBean olderForm(String name) throws Exception {
        // Fully qualified names: these older-engine classes share simple names with the cap4 beans
        // imported above.
        com.rentedex.ctp.form.bean.FormBean old = new com.rentedex.ctp.form.bean.FormBean();
        old.setId(UUIDLong.longUUID());
        old.setFormName(name);
        old.setFormType(com.rentedex.ctp.form.util.Enums.FormType.manageInfo.getKey());
        old.setEnabled(true);
        com.rentedex.ctp.form.bean.FormTableBean master = new com.rentedex.ctp.form.bean.FormTableBean();
        // Name from the id's last five digits, kept non-negative. For example, id 9876543210 gives
        // 43210 and table formmain_old43210.
        master.setTableName("formmain_old" + Math.abs(old.getId() % 100000));
        master.setMainTable(true);
        master.setFormId(old.getId());
        com.rentedex.ctp.form.bean.FormFieldBean field = new com.rentedex.ctp.form.bean.FormFieldBean();
        field.setName("field0001");
        field.setDisplay("Old title");
        field.setFieldType("VARCHAR");
        field.setInputType("text");
        field.setExternalType(0);
        field.setOwnerTableName(master.getTableName());
        master.getFieldsByName().add(field);
        old.getTableList().add(master);
        com.rentedex.ctp.form.bean.FormViewBean view = new com.rentedex.ctp.form.bean.FormViewBean();
        view.setId(UUIDLong.longUUID());
        view.setFormViewName("Old view");
        old.getFormViewList().add(view);
        com.rentedex.ctp.form.bean.FormBindBean bind = new com.rentedex.ctp.form.bean.FormBindBean();
        com.rentedex.ctp.form.bean.FormBindAuthBean template = new com.rentedex.ctp.form.bean.FormBindAuthBean();
        template.setId(UUIDLong.longUUID());
        template.setName("Old template");
        bind.getUnFlowTemplateMap().put(String.valueOf(template.getId()), template);
        old.setBind(bind);
        JDBCAgent jdbc = new JDBCAgent(); // its master table, made with the form
        try {
            // "if not exists" lets a form whose id shares those five digits reuse the table. The
            // connection is closed even when the statement fails.
            jdbc.execute("create table if not exists " + master.getTableName() + " (id bigint primary key, field0001 varchar(255))");
        } finally {
            jdbc.close();
        }
        // Stored only after its table exists.
        HostTestSupport.storeOlderForm(old);
        return old;
    }

    /** A serial number of the form stored as the designer stores it: never reset, starting at value. */
    static FormSerialNumber storedSerialNumber(FormBean form, String variable, int digit, String prefix, long value) throws Exception {
        FormSerialNumber po = new FormSerialNumber();
        po.setIdIfNew();
        po.setVariableName(variable);
        po.setDigit(digit);
        po.setPrefix(prefix);
        po.setValue(value);
        // Counting starts at value; minValue 1 and ruleReset 0 give the never-reset number the
        // javadoc describes.
        po.setMinValue(1L);
        po.setRuleReset(0);
        po.setAccountId(1L);
        po.setFormId(form.getId());
        po.setCreateDate(new Date());
        po.setCurrentMarkDate(new Date());
        ((SerialNumberDAO) bean("serialNumberDAO")).saveForceFlush(po);
        return po;
    }

    /** An app of member 1001 saved straight through the DAO (creating one in the module is refused by the licence side), with its role. */
    public static CapBizConfig storedApp(String name) throws Exception {
        CapBizConfig c = new CapBizConfig();
        c.setIdIfNew();
        c.setName(name);
        // The menu id doubles as the role's id and code, which ties the app to its role.
        c.setMenuId(UUIDLong.longUUID());
        c.setOwnerId(1001L);
        c.setCreateUser(1001L);
        c.setOrgAccountId(1L);
        c.setCreateDate(new Date());
        c.setUpdateDate(new Date());
        c.setUseFlag(0);
        c.setPublishFlag(0);
        c.setBizCreateType(0);
        c.setBizSort(0);
        c.setBizMerge(0);
        ((BusinessDAO) bean("businessDAO4")).saveOrUpdateBizConfig(c);
        V3xOrgRole role = new V3xOrgRole();
        role.setId(c.getMenuId());
        role.setName(name);
        role.setCode(c.getMenuId().toString());
        role.setOrgAccountId(1L);
        ((PrivilegeManager) bean("privilegeManager")).insertMenus(new ArrayList<PrivMenuBO>(), role, "");
        return c;
    }
}
