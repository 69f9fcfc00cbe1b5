/*
 * Drives the started host through the data-service designer pages and the Ajax handlers of two
 * beans, and checks both the answers and the stored state behind them. Each test publishes forms,
 * may wrap a form in an app written directly through the DAO, and creates services through the
 * test support helpers. It then calls the handlers and asserts a 200 status before parsing the
 * JSON or HTML body. The private helpers look up beans by name in the host context, build argument
 * maps, and read back the stored listStock method and its providers, so assertions can compare
 * what a page reports with what is persisted. All tests share the host's database, so app and
 * method names carry an id wherever a name must be unique.
 */
package com.rentedex.cap4.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.template.TemplateTestSupport;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.modules.business.BusinessDAO;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormBusinessRelationDAO;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.magic.compiler.IMagicCompilerManager;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.UUIDLong;

/** The designer's pages and Ajax calls that define, browse and manage data services, from the started host. */
class MagicPagesTest {

    /**
     * Bean name that most Ajax calls go to; MANAGE is the bean behind the management calls in the
     * last test.
     */
    private static final String HANDLE = "magicAjaxHandleService";
    private static final String MANAGE = "magicManagement";

    /**
     * Returns the named bean under whatever type the call site asks for. Because of erasure the
     * unchecked cast does nothing here, so a wrong type witness fails with ClassCastException in
     * the caller, where the result is used.
     */
    private static <T> T bean(String name) {
        @SuppressWarnings("unchecked")
        T t = (T) HostTestSupport.context().getBean(name);
        return t;
    }

    /**
     * Pairs alternating arguments into a mutable HashMap, so map("page", 1, "size", 20) gives
     * {page=1, size=20}. Each even-position argument must be a String or the cast throws. An odd
     * argument count throws ArrayIndexOutOfBoundsException on the last key, and a repeated key
     * keeps its later value. map() with no arguments returns an empty map that callers may still
     * put into.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Fails with the whole answer as the message unless the status is 200, then returns the body
     * so callers can parse it in one expression.
     */
    private static String ok(HostTestSupport.Answer a) {
        assertEquals(200, a.status, a.toString());
        return a.body;
    }

    /**
     * Appends the action to the query string without encoding, so callers pass extra parameters
     * after '&', as in "switchProvider&serviceId=42".
     */
    private static String page(String action) throws Exception {
        return ok(HostTestSupport.get("/cap4/magic.do?method=" + action));
    }

    /**
     * Builds the exact markup a page must contain for a value it put, e.g. span("pageIndex", 3)
     * gives <span id="pageIndex">3</span>; the value is concatenated, so numbers appear in
     * decimal.
     */
    private static String span(String id, Object value) {
        return "<span id=\"" + id + "\">" + value + "</span>";
    }

    /** An app (saved through the DAO: creating one in the module is refused by the licence side) holding the form. */
    private static CapBizConfig app(String name, FormBean form) throws Exception {
        CapBizConfig c = new CapBizConfig();
        // The id must exist before the item below is built, because item.setBizId reads it through
        // getId().
        c.setIdIfNew();
        c.setName(name);
        // A fresh menu id for each app, so repeated calls don't share one.
        c.setMenuId(UUIDLong.longUUID());
        c.setOwnerId(1001L);
        c.setCreateUser(1001L);
        // Account 1 is the pId that loadBizConfigs is later expected to report for this app.
        c.setOrgAccountId(1L);
        c.setCreateDate(new Date());
        c.setUpdateDate(new Date());
        c.setUseFlag(1);
        c.setPublishFlag(1);
        c.setBizCreateType(0);
        c.setBizSort(0);
        c.setBizMerge(0);
        MagicPagesTest.<BusinessDAO>bean("businessDAO4").saveOrUpdateBizConfig(c);
        // Links the form into the app as its only item, at sort 0; the per-app listings in the
        // tests find the form, and its services, under the app through this row.
        CapBizConfigItem item = new CapBizConfigItem();
        item.setBizId(c.getId());
        item.setFormId(form.getId());
        item.setName(form.getFormName());
        item.setFormType(form.getFormType());
        item.setSort(0);
        item.setCreateTime(new Date());
        // The item is written with DBAgent, not the business DAO used for the config above.
        DBAgent.save(item);
        return c;
    }

    /**
     * Reads the stored definition of the method named listStock at the service's business id and
     * version. The tests assume createInternalService gives every service that method, and the
     * last test expects null once the entry is deleted.
     */
    private static MagicInterfaceDefineEntity method(MagicServiceSummary s) throws Exception {
        return MagicPagesTest.<IMagicInterfaceDefineDao>bean("magicInterfaceDefineDao")
                .loadDefineById(s.getBusinessId(), s.getBusinessVersion(), "listStock");
    }

    /**
     * Lists the implementations stored for the service's business id and version; the tests expect
     * the list to be empty after an implementation or entry is dropped.
     */
    private static List<MagicServiceProviderPO> providers(MagicServiceSummary s) throws Exception {
        return MagicPagesTest.<IMagicProviderDao>bean("magicProviderDao").loadProviders(s.getBusinessId(), s.getBusinessVersion());
    }

    /** The field0001 entry of the method's stored field snapshot. */
    private static JSONObject fieldLimit(MagicInterfaceDefineEntity m) {
        // ext1 is JSON whose fieldLimit object holds each field's snapshot as a JSON string, hence
        // the second parse of String.valueOf. The returned object is a fresh parse, so edits to it
        // never reach m.
        return JSON.parseObject(String.valueOf(JSON.parseObject(m.getExt1()).getJSONObject("fieldLimit").get("field0001")));
    }

    /** Stores the method's snapshot of field0001 with length 64, as if the form's field had changed since. */
    private static void shortenStoredField0001(MagicInterfaceDefineEntity m) throws Exception {
        // The whole ext1 is parsed again here, because fieldLimit returns a separate copy that
        // cannot be written back on its own.
        JSONObject ext = JSON.parseObject(m.getExt1());
        JSONObject limit = fieldLimit(m);
        // The forms used report 255 for field0001, so storing "64" makes the snapshot differ in
        // length alone, which the check page and handleUpdateServices assertions rely on.
        limit.put("fieldLength", "64");
        // Stored back as a string, keeping the same shape that fieldLimit parses.
        ext.getJSONObject("fieldLimit").put("field0001", limit.toJSONString());
        m.setExt1(ext.toJSONString());
        // update takes a list; persisting through the DAO lets method() and the pages see the
        // changed snapshot on their next read.
        MagicPagesTest.<IMagicInterfaceDefineDao>bean("magicInterfaceDefineDao").update(MagicTestSupport.list(m));
    }

    /**
     * Covers creating methods for internal and external services, renaming one with a uniqueness
     * check, and binding and then dropping the only implementation of a form service.
     */
    @Test
    void defineMethodsRenameAndSwitchOrDropImplementations() throws Exception {
        FormBean stock = FormTestSupport.publishedForm("Pages stock", true);
        // The service exposes field0001 of the stock form; its listStock method and its single
        // provider are read back below.
        MagicServiceSummary service = MagicTestSupport.createInternalService("Pages list", stock.getId(), "field0001");
        // a new method of the form service is built from the form's fields
        Map<String, Object> base = map("businessType", "internal", "formId", String.valueOf(stock.getId()), "formType", "cap4form");
        // One formData argument whose setInfo names field0001. The built reply must echo the
        // method name and that field and carry the expected permission label; nothing is saved at
        // this point.
        Map<String, Object> create = map("methodType", "trigger_create", "methodName", "addShelf", "displayName", "Add shelf",
                "argsConfig", MagicTestSupport.list(map("name", "formData", "setInfo", MagicTestSupport.list(map("name", "field0001")))));
        String built = ok(MagicTestSupport.ajax(HANDLE, "createMagicMethod", base, create));
        assertTrue(built.contains("addShelf") && built.contains("field0001") && built.contains("新建权限"), built);
        // An external method needs only a name, and the reply still carries a generated, non-empty
        // id.
        JSONObject external = JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "createMagicMethod", map("businessType", "external"),
                map("methodName", "queryShelf"))));
        assertEquals("queryShelf", external.getString("methodName"));
        assertFalse(external.getString("id").isEmpty());

        // renaming a method keeps it; a name in use is refused
        MagicInterfaceDefineEntity m = method(service);
        // updateDefineInfo takes a list of id/name pairs. The name carries the method id so it is
        // unique in the shared database, and the reread through method() proves it was stored.
        JSONObject renamed = JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "updateDefineInfo",
                MagicTestSupport.list(map("id", String.valueOf(m.getId()), "name", "Shelf rows " + m.getId())))));
        assertTrue(renamed.getBooleanValue("success"), renamed.toString());
        assertEquals("Shelf rows " + m.getId(), method(service).getName());
        // A second service on another form yields a method whose rename to the name just taken
        // must be refused with the already-exists message.
        MagicInterfaceDefineEntity other = method(MagicTestSupport.createInternalService("Pages list 2",
                FormTestSupport.publishedForm("Pages stock 2").getId(), "field0002"));
        JSONObject taken = JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "updateDefineInfo",
                MagicTestSupport.list(map("id", String.valueOf(other.getId()), "name", "Shelf rows " + m.getId())))));
        assertFalse(taken.getBooleanValue("success"));
        assertTrue(taken.getString("msg").contains("已经存在"), taken.toString());

        // the switch page lists the implementations; switching binds the chosen one, dropping removes it
        MagicServiceProviderPO provider = providers(service).get(0);
        // The switch page must render the provider's id in a span and label the provider as "CAP."
        // followed by the form name.
        String switchPage = page("switchProvider&serviceId=" + service.getId());
        assertTrue(switchPage.contains(span("providerId", provider.getId())) && switchPage.contains("CAP.Pages stock"), switchPage);
        // success comes back as the string "1", not a boolean.
        JSONObject switched = JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "switchMagicImpl",
                map("serviceId", String.valueOf(service.getId()), "providerId", String.valueOf(provider.getId())))));
        assertEquals("1", switched.getString("success"), switched.toString());
        // Summary key by business id, version and display name, reused before and after the drop
        // to show the change.
        Map<String, Object> summary = map("businessId", service.getBusinessId(), "businessVersion", service.getBusinessVersion(),
                "nameDisplay", service.getNameDisplay());
        JSONArray summaries = JSON.parseArray(ok(MagicTestSupport.ajax(HANDLE, "showProvidersSummarys", summary)));
        // After switching, the first summary must show the enabled status text.
        assertEquals("启用", summaries.getJSONObject(0).getString("status"), summaries.toString());
        // deleteServiceImpl takes a list of provider ids; afterwards both the DAO and the summary
        // call see no implementation, the latter answering "[]".
        ok(MagicTestSupport.ajax(HANDLE, "deleteServiceImpl", MagicTestSupport.list(String.valueOf(provider.getId()))));
        assertTrue(providers(service).isEmpty());
        assertEquals("[]", ok(MagicTestSupport.ajax(HANDLE, "showProvidersSummarys", summary)));
    }

    /**
     * Lists an app's services, implementations, forms and fields, and checks that the
     * app-selection calls offer the app by name only.
     */
    @Test
    void browseTheServicesAndFormsOfAnApp() throws Exception {
        // The second name is the board text that the binding list is later required not to
        // contain.
        FormBean stock = TemplateTestSupport.publishedForm("Browse stock", "Browse board");
        // The app name carries the form id so that the name search in loadBizConfigs finds this
        // app alone among earlier runs.
        CapBizConfig app = app("Browse app " + stock.getId(), stock);
        MagicServiceSummary service = MagicTestSupport.createInternalService("Browse list", stock.getId(), "field0001", "field0002");
        // Paging arguments, page 1 of 20 rows, sent before the condition map in every listing
        // call.
        Map<String, Object> flip = map("page", 1, "size", 20);

        JSONObject provided = JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "loadAllProviderServices", flip,
                map("bizConfig", String.valueOf(app.getId())))));
        // The app holds one form with one service, so the first row must be that service, labelled
        // with the app's name.
        JSONObject row = provided.getJSONArray("data").getJSONObject(0);
        assertEquals("Browse list", row.getString("name"), provided.toString());
        assertEquals(app.getName(), row.getString("bizName"));
        JSONObject impls = JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "showServiceProviderInfo", flip,
                map("id", String.valueOf(service.getId())))));
        assertEquals("CAP.Browse stock", impls.getJSONArray("data").getJSONObject(0).getString("provider"), impls.toString());

        // The answer starts with the app itself at index 0 and lists its forms after it, so the
        // stock form is at index 1.
        JSONArray forms = JSON.parseArray(ok(MagicTestSupport.ajax(HANDLE, "loadFormByBizId", map("currentBizId", String.valueOf(app.getId())))));
        assertEquals(app.getName(), forms.getJSONObject(0).getString("name"));
        assertEquals(String.valueOf(stock.getId()), forms.getJSONObject(1).getString("id"), forms.toString());
        String fields = ok(MagicTestSupport.ajax(HANDLE, "getAllFormFieldList", map("formId", String.valueOf(stock.getId()))));
        assertTrue(fields.contains("\"id\":\"field0002\"") && fields.contains("Browse stock"), fields);

        MagicInterfaceDefineEntity m = method(service);
        // The second argument is empty. The detail must name the method with the app name in
        // parentheses and list the Amount field under the main-table prefix.
        String detail = ok(MagicTestSupport.ajax(HANDLE, "getServiceDetailById", String.valueOf(m.getId()), ""));
        assertTrue(detail.contains("List stock(" + app.getName() + ")") && detail.contains("[主表]Amount"), detail);
        // the app is offered by name under its account, but neither its binding nor its templates are: the run-time
        // licence check refuses every app
        JSONArray apps = JSON.parseArray(ok(MagicTestSupport.ajax(HANDLE, "loadBizConfigs", map("name", app.getName()))));
        // The search by name gives three entries, with the app last at index 2 and its pId equal
        // to the account id 1 set in app().
        assertEquals(3, apps.size(), apps.toString());
        assertEquals(String.valueOf(app.getId()), apps.getJSONObject(2).getString("id"));
        assertEquals("1", apps.getJSONObject(2).getString("pId"));
        // Queried with "-1" as the app id and as the publish flag; neither answer may include this
        // app or its board.
        String binds = ok(MagicTestSupport.ajax(HANDLE, "selectFormBind", map("currentBizId", "-1")));
        assertFalse(binds.contains("Browse board") || binds.contains(app.getName()), binds);
        String templates = ok(MagicTestSupport.ajax(HANDLE, "selectFormTemplate", map("publishFlag", "-1")));
        assertFalse(templates.contains(app.getName()), templates);
        // An id with no stored method is answered with status 500 and the not-found text, not with
        // an empty body.
        HostTestSupport.Answer unknown = MagicTestSupport.ajax(HANDLE, "getServiceDetailById", "-3", "");
        assertEquals(500, unknown.status);
        assertTrue(unknown.body.contains("没有找到"), unknown.body);
    }

    /**
     * Turns a published form into a flow form of a new form category outside any app, and expects
     * the form-management group to list it.
     */
    @Test
    void theFormManagementGroupListsTheMembersOwnFlowFormsOutsideApps() throws Exception {
        // the group lists the flow forms of a form category that are in no app
        FormBean form = FormTestSupport.publishedForm("Own flow form");
        // A form-module category on account 1 that only this test uses; it is removed in the
        // finally block.
        CtpTemplateCategory category = new CtpTemplateCategory();
        category.setIdIfNew();
        category.setName("Own forms");
        category.setOrgAccountId(1L);
        category.setType(ModuleType.form.getKey());
        MagicPagesTest.<TemplateManager>bean("templateManager").saveCtpTemplateCategory(category);
        // Changes type and category in the table directly, so the form cache still holds the old
        // values until the next line.
        DBAgent.bulkUpdate("update CAPFormDefinition set formType = :t, categoryId = :c where id = :id",
                map("id", form.getId(), "t", Enums.FormType.processesForm.getKey(), "c", category.getId()));
        // Rebuilds the cached form from the changed row so the handler sees it as a flow form in
        // the new category.
        MagicPagesTest.<CAP4FormCacheManager>bean("cap4FormCacheManager").initForm(form.getId());
        // Cleanup runs even when the assertion fails, deleting the form through its page and the
        // category by bulk delete, so later runs don't see them.
        try {
            String group = ok(MagicTestSupport.ajax(HANDLE, "loadAllAvailableBusiness",
                    map("serviceType", "cap4form", "filterInfo", "cap4_formManager")));
            assertTrue(group.contains("\"id\":\"" + form.getId() + "\""), group);
        } finally {
            HostTestSupport.get("/cap4/formList.do?method=deleteForm&id=" + form.getId());
            DBAgent.bulkUpdate("delete from CtpTemplateCategory where id = :id", map("id", category.getId()));
        }
    }

    /**
     * Lists services under their app, offers the service for a user relation, counts the method
     * kinds per service type, and checks edit rights and the form data an implementation needs.
     */
    @Test
    void servicesByCategoryMethodKindsPermissionAndFormInfo() throws Exception {
        FormBean stock = FormTestSupport.publishedForm("Tree stock");
        CapBizConfig app = app("Tree app " + stock.getId(), stock);
        MagicServiceSummary service = MagicTestSupport.createInternalService("Tree list", stock.getId(), "field0001");
        // The tree must contain a node with the app's id and a node whose parentId is cap4form.
        String tree = ok(MagicTestSupport.ajax(HANDLE, "loadAllServicesOwnerType", map()));
        assertTrue(tree.contains("\"id\":\"" + app.getId() + "\"") && tree.contains("\"parentId\":\"cap4form\""), tree);
        // The node argument is a nested map naming the app under the cap4form parent; the app
        // holds one service, whose status must be the published text.
        JSONObject listed = JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "loadServicesByOwnerType", map("page", 1, "size", 20),
                map("node", map("id", String.valueOf(app.getId()), "parentId", "cap4form")))));
        assertEquals(1, listed.getJSONArray("data").size(), listed.toString());
        assertEquals(String.valueOf(service.getId()), listed.getJSONArray("data").getJSONObject(0).getString("id"));
        assertEquals("发布", listed.getJSONArray("data").getJSONObject(0).getString("status"));

        // offered for a user relation under its app; only plug-in services are converted, the form's own is refused
        JSONObject node = null;
        for (Object o : JSON.parseArray(ok(MagicTestSupport.ajax(HANDLE, "loadAllAvailableService",
                map("serviceType", "cap4form", "subType", "relation_user"))))) {
            node = service.getBusinessId().equals(((JSONObject) o).getString("businessId")) ? (JSONObject) o : node;
        }
        assertEquals(String.valueOf(app.getId()), node.getString("parentId"), String.valueOf(node));
        assertEquals("listStock", node.getString("serviceName"));
        // Converting the form's own service is refused with status 500 and the unknown-serviceType
        // message naming cap4form.
        HostTestSupport.Answer converted = MagicTestSupport.ajax(HANDLE, "convertOutService", "relation_user", "cap4form", node);
        assertEquals(500, converted.status);
        assertTrue(converted.body.contains("未知的serviceType [cap4form]"), converted.body);

        // an unflow form offers relation, create, update and distribution methods; an external service relation and trigger
        JSONArray kinds = JSON.parseArray(ok(MagicTestSupport.ajax(HANDLE, "loadAllSupportBusinessMethod",
                map("businessType", "internal", "formId", String.valueOf(stock.getId())))));
        assertEquals(4, kinds.size(), kinds.toString());
        assertEquals(2, JSON.parseArray(ok(MagicTestSupport.ajax(HANDLE, "loadAllSupportBusinessMethod",
                map("businessType", "external")))).size());

        // the owner of the form's app may edit the service; a service of a form in no app is only shown
        Map<String, Object> check = map("checkType", "services", "interfaceId", String.valueOf(service.getId()));
        assertEquals("1", JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "checkHandlePermission", check))).getString("ok"));
        // Its form belongs to no app, so no app owner exists and the check answers "0" with the
        // no-permission text.
        MagicServiceSummary loose = MagicTestSupport.createInternalService("Loose list",
                FormTestSupport.publishedForm("Loose stock").getId(), "field0001");
        check.put("interfaceId", String.valueOf(loose.getId()));
        JSONObject refused = JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "checkHandlePermission", check)));
        assertEquals("0", refused.getString("ok"));
        assertTrue(refused.getString("msg").contains("无权限"), refused.toString());

        // The form info must carry a dataRight object with an add key and a field list that
        // includes field0004, the detail-table field.
        JSONObject info = JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "getFormInfoForMagicImpl",
                map("formId", String.valueOf(stock.getId()), "formType", "cap4form"))));
        assertTrue(info.getJSONObject("dataRight").containsKey("add") && info.getString("formFieldList").contains("field0004"),
                info.toString());
        // The bindId sent is echoed in targetForm, and two form fields are returned.
        JSONObject beans = JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "getFormFieldBeans",
                map("formId", String.valueOf(stock.getId()), "bindId", "5"))));
        assertEquals(2, beans.getJSONArray("formFields").size(), beans.toString());
        assertEquals("5", beans.getJSONObject("targetForm").getString("bindId"));
    }

    /**
     * Stores a user relation from an order form to the service, then lists the service's callers
     * and the app's called services, and reports a field whose stored snapshot no longer matches
     * the stock form.
     */
    @Test
    void callersOfAServiceAndTheFieldsChangedUnderThem() throws Exception {
        FormBean stock = FormTestSupport.publishedForm("Called stock");
        FormBean order = FormTestSupport.publishedForm("Calling order");
        CapBizConfig app = app("Calling app " + order.getId(), order);
        MagicServiceSummary service = MagicTestSupport.createInternalService("Called list", stock.getId(), "field0001");
        // a user relation of the order form on the service, stored as the form designer stores it
        FormRelationshipBean ship = MagicTestSupport.userRelation(order, stock, service).getRelationshipBean();
        // The relation is named so that the caller list and the field-change page can be matched
        // on "Pick stock".
        ship.setName("Pick stock");
        ship.setApplicationType(FormRelationEnums.relationApplicationType.inner.getKey());
        ship.setRelationObjType(FormRelationEnums.RelationObjType.CALL_DATA_SERVICE.getKey());
        // Saved through the relation DAO as a form relation row.
        MagicPagesTest.<CAP4FormBusinessRelationDAO>bean("cap4FormBusinessRelationDAO").save(ship.toCAPFormBusinessRelation());
        // Adds the id to the cached order form's own relation list, so the handlers find the
        // relation without reloading the form.
        MagicPagesTest.<CAP4FormCacheManager>bean("cap4FormCacheManager").getForm(order.getId()).getFormRelationshipIdList().add(ship.getId());
        Map<String, Object> flip = map("page", 1, "size", 20);

        // The only caller row must name the relation, the calling form and the app that holds the
        // order form.
        JSONObject callers = JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "loadInvokeInfoByServiceId", flip,
                map("id", String.valueOf(service.getId())))));
        JSONObject caller = callers.getJSONArray("data").getJSONObject(0);
        assertEquals("Pick stock", caller.getString("relationName"), callers.toString());
        assertEquals("Calling order", caller.getString("formName"));
        assertEquals(app.getName(), caller.getString("bizName"));
        // the app's calls, under the category of services of forms in no app
        String categories = ok(MagicTestSupport.ajax(HANDLE, "loadInvokeServiceCategory", map("bizConfigId", String.valueOf(app.getId()))));
        assertTrue(categories.contains("\"id\":\"other\""), categories);
        // The app holds the order form, which calls exactly one service: the stock form's list.
        JSONObject called = JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "loadAllInvokeServices", flip,
                map("bizConfig", String.valueOf(app.getId())))));
        assertEquals(1, called.getIntValue("total"), called.toString());
        assertEquals("Called list", called.getJSONArray("data").getJSONObject(0).getString("name"));

        // the service's stored field differs from the stock form's now: the check page names the change
        shortenStoredField0001(method(service));
        String check = page("checkMagicFieldChange&bizConfigId=" + app.getId());
        assertTrue(check.contains("<td>changeType=字段长度</td>") && check.contains("<td>oldValue=64</td>")
                && check.contains("<td>newValue=255</td>") && check.contains("<td>relationName=Pick stock</td>"), check);
    }

    @Test
    void designerPagesShowWhatTheActionsPut() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Pages form");
        // Each pair gives a page action and the sourceType value it must put, with the spellings
        // as the pages use them.
        String[][] sources = { { "selectOuterFormBind", "formBind" }, { "selectBizConfig", "bizCofig" },
                { "selectFormByBizId", "bizCofigForm" }, { "selectFormTemplate", "formTemplate" } };
        for (String[] s : sources) {
            assertTrue(page(s[0]).contains(span("sourceType", s[1])), s[0]);
        }
        // The pageIndex request parameter must come back rendered in its span.
        assertTrue(page("createAttribute&pageIndex=3").contains(span("pageIndex", 3)));
        assertTrue(page("attributeSort&pageIndex=4").contains(span("pageIndex", 4)));
        assertTrue(page("showMethodInfo&type=external&methodType=relation").contains(span("methodType", "relation")));
        assertTrue(page("interfaceOutManager&type=external&bizConfigId=77").contains(span("bizConfigId", 77)));
        // These pages get no parameters, so only a rendered heading is required.
        for (String p : new String[] { "contactSetting", "methodSetting", "countDetail", "selectMagicService", "setRelationSelector" }) {
            assertTrue(page(p).contains("</h1>"), p);
        }
        String fields = page("selectFormField&formType=cap4form&formId=" + form.getId());
        // Fields are labelled by name, id and table; field0004 is in the first detail table.
        assertTrue(fields.contains("Amount (field0002,") && fields.contains("Item (field0004, 明细表1)"), fields);
        String values = page("setAttributeValue&formId=" + form.getId());
        assertTrue(values.contains(span("formId", form.getId())) && values.contains("Title (field0001)"), values);
    }

    @Test
    void downloadTheProjectOfAnUnsavedServiceAndTheGeneratedSources() throws Exception {
        Map<String, Object> unsaved = MagicTestSupport.externalService("Unsaved orders", "private");
        // "0" leaves the service unsaved, kept only in the unsaved cache under the returned id.
        unsaved.put("saveToDB", "0");
        String id = JSON.parseObject(ok(MagicTestSupport.ajax(HANDLE, "createService", unsaved))).getString("id");
        String zip = page("downloadCodeZip&serviceId=" + id);
        // "PK" opens every zip local file header, so the body is a zip archive.
        assertTrue(zip.startsWith("PK"), zip);
        // the service is dropped from the unsaved cache once downloaded
        assertEquals("", page("downloadCodeZip&serviceId=" + id));

        FormBean stock = FormTestSupport.publishedForm("Sources stock");
        MagicServiceSummary service = MagicTestSupport.createInternalService("Sources list", stock.getId(), "field0001");
        // A relation from the id pair given by MagicPrivateUtils to the new service's business id
        // and version, with an empty mapping, is enough input for the generator.
        MagicReflectionRelationPO relation = new MagicReflectionRelationPO();
        relation.setIdIfNew();
        relation.setBusinessId(MagicPrivateUtils.getRentedexRelationBid());
        relation.setVersionId(MagicPrivateUtils.getRentedexRelationVid());
        relation.setCalleeBusinessId(service.getBusinessId());
        relation.setCalleeVersionId(service.getBusinessVersion());
        relation.setMappingConfig("[]");
        MagicPagesTest.<IMagicCompilerManager>bean("magicCompilerManager").generateByRelation(relation);
        // downloadSources has no service parameter, so it zips what the generator produced above.
        assertTrue(page("downloadSources").startsWith("PK"));
    }

    @Test
    void manageEntriesOfAnAppTheirProvidersUpdatesAndDeletion() throws Exception {
        FormBean stock = FormTestSupport.publishedForm("Managed stock");
        CapBizConfig app = app("Managed app " + stock.getId(), stock);
        MagicServiceSummary service = MagicTestSupport.createInternalService("Managed list", stock.getId(), "field0001");
        MagicInterfaceDefineEntity m = method(service);
        String mid = String.valueOf(m.getId());
        Map<String, Object> flip = map("page", 1, "size", 20);
        // An empty map is enough; the categories must include the app by id.
        String categories = ok(MagicTestSupport.ajax(MANAGE, "loadEntryCategory", map()));
        assertTrue(categories.contains("\"id\":\"" + app.getId() + "\""), categories);
        // Entries of the app under cap4form with an empty serviceType filter, so listStock is the
        // only one. Its type must be the query label, and its invoke count is "0" because nothing
        // calls it.
        JSONObject entries = JSON.parseObject(ok(MagicTestSupport.ajax(MANAGE, "loadEntrysByCondition", flip,
                map("categoryId", String.valueOf(app.getId()), "parentId", "cap4form", "serviceType", ""))));
        JSONObject entry = entries.getJSONArray("data").getJSONObject(0);
        assertEquals(mid, entry.getString("id"), entries.toString());
        assertEquals(1, entries.getJSONArray("data").size());
        assertEquals("查询", entry.getString("serviceType"));
        assertEquals("0", entry.getString("invokeCount"));

        // The method's single provider is the form, labelled "CAP." plus the form name; its id is
        // used for the switch below.
        JSONObject all = JSON.parseObject(ok(MagicTestSupport.ajax(MANAGE, "getAllProvider", map("id", mid))));
        JSONObject provider = all.getJSONArray("providers").getJSONObject(0);
        assertEquals("CAP.Managed stock", provider.getString("provider"), all.toString());
        JSONObject shown = JSON.parseObject(ok(MagicTestSupport.ajax(MANAGE, "showProvider", flip, map("id", mid))));
        assertEquals("表单", shown.getJSONArray("data").getJSONObject(0).getString("type"), shown.toString());
        JSONObject switched = JSON.parseObject(ok(MagicTestSupport.ajax(MANAGE, "switchProvider",
                map("serviceId", mid, "providerId", provider.getString("id")))));
        assertEquals("绑定成功!", switched.getString("msg"));

        // an entry whose stored field no longer matches the form is brought up to date; an unchanged one is left
        JSONObject unchanged = JSON.parseObject(ok(MagicTestSupport.ajax(MANAGE, "handleUpdateServices", MagicTestSupport.list(mid))));
        assertTrue(unchanged.getString("msg").contains("没有调整"), unchanged.toString());
        shortenStoredField0001(m);
        // After the snapshot is shortened to 64, the update must succeed and bring fieldLength
        // back to the form's 255.
        JSONObject updated = JSON.parseObject(ok(MagicTestSupport.ajax(MANAGE, "handleUpdateServices", MagicTestSupport.list(mid))));
        assertTrue(updated.getString("msg").contains("更新成功"), updated.toString());
        assertEquals("255", fieldLimit(method(service)).getString("fieldLength"));

        // Deleting the entry removes both the method definition and its providers; success is the
        // string "1".
        JSONObject deleted = JSON.parseObject(ok(MagicTestSupport.ajax(MANAGE, "deleteEntrys", MagicTestSupport.list(mid))));
        assertEquals("1", deleted.getString("success"), deleted.toString());
        assertNull(method(service));
        assertTrue(providers(service).isEmpty());
        // The test action answers with an empty body on both the management page and the magic
        // page.
        assertEquals("", ok(HostTestSupport.get("/cap4/magicManagement.do?method=test")));
        assertEquals("", page("test"));
    }
}
