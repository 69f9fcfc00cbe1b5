/*
 * Exercises the data-services jobs through beans looked up by name and through Ajax and page URLs.
 * The jobs covered are defining external and internal services, binding form trigger actions,
 * generating and compiling implementations into the class cache, executing relations and triggers,
 * checking whether methods exist, exporting and importing packages, and installing a built
 * implementation package. Most tests start from MagicTestSupport.createExternalService, whose
 * service carries one method named queryOrders. Generated classes exist only at run time, so tests
 * load them through PrivateFileUtils' class loader and call their methods reflectively. A
 * generated query method is named "m" followed by the MD5 of the business id.
 */
package com.rentedex.cap4.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerConstant;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessModuleExportManager4Magic;
import com.rentedex.cap4.magic.business.bind.IMagicBindServicesHandle;
import com.rentedex.cap4.magic.business.bind.MagicBindExternalServiceManager;
import com.rentedex.cap4.magic.compiler.IMagicCompilerManager;
import com.rentedex.cap4.magic.compiler.MagicCompilerManagerImpl;
import com.rentedex.cap4.magic.execute.internal.MagicCap3ExecuteManager;
import com.rentedex.cap4.magic.generator.cap3.CAP3FormJoinService;
import com.rentedex.cap4.magic.generator.cap4.ICAP4ImplGenerateManager;
import com.rentedex.datamagic.engine.domain.metadata.Metadata;
import com.rentedex.datamagic.engine.template.vo.TemplateVo;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.execute.ICAP4MagicExecuteManager;
import com.rentedex.cap4.magic.execute.MagicExecuteVersion1Manager;
import com.rentedex.cap4.magic.execute.external.MagicExternalExceuteManager;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.utils.PrivateFileUtils;
import com.rentedex.datamagic.engine.domain.base.DataMagicContext;
import com.rentedex.datamagic.engine.utils.PrivateUtils;
import com.rentedex.cap4.magic.vo.MagicImportResult;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.utils.GenerateUtils;

/** One test a job of the data services, through the beans and URLs the host joins them at. */
@SuppressWarnings("unchecked")
class MagicJobsTest {

    /**
     * The cast is unchecked: the type comes from the call site's type witness or assignment
     * target, so a wrong bean type fails only where the result is used.
     */
    private static <T> T bean(String name) {
        @SuppressWarnings("unchecked")
        T t = (T) HostTestSupport.context().getBean(name);
        return t;
    }

    @Test
    void startUpFillsTheExecutorAndBindMaps() {
        // Booting the host first fills the initializer's static lookup maps before they are read.
        HostTestSupport.host();
        // The executor for version "1", the bind service for "external" and the provider executor
        // for "dee" are each checked by their class.
        assertTrue(CAP4MagicCacheInitializer.getExecuteByVersionManager("1") instanceof MagicExecuteVersion1Manager);
        assertTrue(CAP4MagicCacheInitializer.getBindService("external") instanceof MagicBindExternalServiceManager);
        assertTrue(CAP4MagicCacheInitializer.getExecuteByProviderManager("dee") instanceof MagicExternalExceuteManager);
    }

    @Test
    void defineAnExternalServiceStoresItAndItsMethod() throws Exception {
        // createExternalService answers the new summary's id as a string, which is parsed with
        // Long.valueOf.
        String id = MagicTestSupport.createExternalService("Shop orders");
        MagicServiceSummary summary = MagicJobsTest.<IMagicServiceSummaryDao>bean("magicServiceSummaryDao")
                .loadServiceInfo(Long.valueOf(id));
        assertEquals("Shop orders", summary.getNameDisplay());
        // Methods are looked up by the summary's business id and version, not by its row id.
        List<MagicInterfaceDefineEntity> methods = MagicJobsTest.<IMagicInterfaceDefineDao>bean("magicInterfaceDefineDao")
                .loadAllEntitys(summary.getBusinessId(), summary.getBusinessVersion());
        assertEquals(1, methods.size());
        assertEquals("queryOrders", methods.get(0).getMethodName());
    }

    @Test
    void browseShowsTheServiceAsJsonAndPages() throws Exception {
        String id = MagicTestSupport.createExternalService("Shop stock");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("interfaceId", id);
        // The Ajax answer for showServiceInfo carries both the service's display name and its
        // method name.
        HostTestSupport.Answer info = MagicTestSupport.ajax("magicAjaxHandleService", "showServiceInfo", params);
        assertEquals(200, info.status, info.toString());
        assertTrue(info.body.contains("Shop stock") && info.body.contains("queryOrders"), info.body);

        HostTestSupport.Answer page = HostTestSupport.get("/cap4/magic.do?method=showInterfaceInfo&interfaceId=" + id);
        assertEquals(200, page.status, page.toString());
        // The info page renders the service's business type inside the span with id businessType.
        assertTrue(page.body.contains("<span id=\"businessType\">external</span>"), page.body);

        HostTestSupport.Answer management = HostTestSupport.get("/cap4/magicManagement.do?method=index");
        assertEquals(200, management.status, management.toString());
        HostTestSupport.Answer categories = MagicTestSupport.ajax("magicManagement", "loadEntryCategory",
                new HashMap<String, Object>());
        assertEquals(200, categories.status, categories.toString());
    }

    /** A trigger action of a form bound to the external service's method (as the trigger designer hands it). */
    static FormTriggerActionBean triggerAction(MagicServiceSummary summary, long triggerId) {
        // The trigger id is the caller's value, and the action id is triggerId + 1.
        // outServiceParams maps the method's condition.code to form field field0001, and fillbacks
        // copy the result's code into field0002.
        FormTriggerBean trigger = new FormTriggerBean();
        trigger.setId(triggerId);
        trigger.setSourceFormId(-7001L);
        FormTriggerActionBean action = new FormTriggerActionBean(trigger);
        // The call point used for later lookups is "triggerId_actionId"; for example, trigger 500
        // gives "500_501".
        action.setId(triggerId + 1);
        action.setType(FormTriggerBean.TriggerType.DataMagicInterface.getKey());
        action.addParam("businessId", summary.getBusinessId());
        action.addParam("versionId", summary.getBusinessVersion());
        action.addParam("methodName", "queryOrders");
        action.addParam("outServiceParams", MagicTestSupport.list(new SimpleObjectBean("condition.code", "field0001")));
        Map<String, Object> fillback = new HashMap<String, Object>();
        fillback.put("sourceName", "code");
        fillback.put("targetName", "field0002");
        action.addParam("fillbacks", MagicTestSupport.list(fillback));
        return action;
    }

    static MagicServiceSummary definedService(String name) throws Exception {
        return MagicJobsTest.<IMagicServiceSummaryDao>bean("magicServiceSummaryDao")
                .loadServiceInfo(Long.valueOf(MagicTestSupport.createExternalService(name)));
    }

    @Test
    void bindATriggerActionStoresTheRelation() throws Exception {
        MagicServiceSummary summary = definedService("Shop bind");
        // System.nanoTime gives each test a new trigger id, so the call point matches no relation
        // stored by another test.
        FormTriggerActionBean action = triggerAction(summary, System.nanoTime());
        // With false the action is bound without code generation; the next test passes true.
        MagicReflectionRelationPO bound = MagicJobsTest.<IMagicBindServicesHandle>bean("magicBindServicesHandle")
                .handelTriggerBean(action.getFormTriggerBean(), action, false);
        String point = action.getFormTriggerBean().getId() + "_" + action.getId();
        List<MagicReflectionRelationPO> stored = MagicJobsTest.<IMagicReflectionRelationDao>bean("magicReflectionRelationDao")
                .getReflectionRelationByCallPoint(point);
        // Exactly one relation is stored at the call point, and its mapping config carries the
        // fillback target field0002.
        assertEquals(1, stored.size());
        assertEquals(bound.getId(), stored.get(0).getId());
        assertEquals(summary.getBusinessId(), stored.get(0).getCalleeBusinessId());
        assertTrue(stored.get(0).getMappingConfig().contains("field0002"), stored.get(0).getMappingConfig());
    }

    @Test
    void bindingWithGenerationCompilesTheImplementation() throws Exception {
        MagicServiceSummary summary = definedService("Shop compile");
        FormTriggerActionBean action = triggerAction(summary, System.nanoTime());
        MagicJobsTest.<IMagicBindServicesHandle>bean("magicBindServicesHandle")
                .handelTriggerBean(action.getFormTriggerBean(), action, true);
        // Under the class cache's magic folder, generated sources sit in source/<summary id> and
        // compiled classes in compiler/<summary id>.
        File classCache = new File(SystemEnvironment.getClassCacheFolder(), "magic");
        File sources = new File(classCache, "source/" + summary.getId());
        File classes = new File(classCache, "compiler/" + summary.getId());
        assertTrue(sources.isDirectory() && sources.list().length > 0, sources.toString());
        assertTrue(classes.isDirectory() && classes.list().length > 0, classes.toString());
        // the mapping is kept under the standard service's id and the called service's id
        assertTrue(new File(classCache, "config/0000100053d1b8a3ba72a1bd79caa868dd5ad677_" + summary.getBusinessId()
                + ".json").isFile());
    }

    @Test
    void executeABoundTriggerReachesTheVersionExecutor() throws Exception {
        MagicServiceSummary summary = definedService("Shop execute");
        FormTriggerActionBean action = triggerAction(summary, System.nanoTime());
        // The binding comes first so the executor finds a relation for the action's call point.
        MagicJobsTest.<IMagicBindServicesHandle>bean("magicBindServicesHandle")
                .handelTriggerBean(action.getFormTriggerBean(), action, false);
        // what the form engine hands a trigger: the form, its module and the member
        FormBean form = new FormBean();
        form.setFormName("Orders form");
        Map<String, Object> params = new HashMap<String, Object>();
        // These four entries are the parameters triggerPreWrite reads from the map passed to it.
        params.put(FormTriggerConstant.TRIGGER_PARAM_FORM_BEAN, form);
        params.put(FormTriggerConstant.TRIGGER_PARAM_MODULE_TYPE, 1);
        params.put(FormTriggerConstant.TRIGGER_PARAM_MODULE_ID, 1L);
        params.put(FormTriggerConstant.TRIGGER_PARAM_USER_ID, 1001L);
        // the service has no provider yet: the version-1 executor refuses to run it
        BusinessException e = assertThrows(BusinessException.class, () -> MagicJobsTest
                .<ICAP4MagicExecuteManager>bean("cap4MagicExecuteManager")
                .triggerPreWrite(action.getFormTriggerBean(), action, params));
        // The refusal message names the method queryOrders together with the executor's text.
        assertTrue(e.getMessage().contains("queryOrders") && e.getMessage().contains("没有绑定数据源"), e.getMessage());
    }

    @Test
    void checkServiceExistsAnswersPerMethodId() throws Exception {
        String id = MagicTestSupport.createExternalService("Shop install");
        MagicServiceSummary summary = MagicJobsTest.<IMagicServiceSummaryDao>bean("magicServiceSummaryDao")
                .loadServiceInfo(Long.valueOf(id));
        MagicInterfaceDefineEntity method = MagicJobsTest.<IMagicInterfaceDefineDao>bean("magicInterfaceDefineDao")
                .loadDefineById(summary.getBusinessId(), summary.getBusinessVersion(), "queryOrders");
        // The Ajax call takes a list of method ids and answers a JSON object keyed by each id: "1"
        // when a method has that id and "0" when none has, as for "-1".
        HostTestSupport.Answer exists = MagicTestSupport.ajax("magicAjaxHandleService", "checkMagicServiceExists",
                MagicTestSupport.list(String.valueOf(method.getId()), "-1"));
        JSONObject answer = JSON.parseObject(exists.body);
        assertEquals("1", answer.getString(String.valueOf(method.getId())), exists.body);
        assertEquals("0", answer.getString("-1"), exists.body);

    }

    @Test
    void executeAUserRelationOnAnInternalServiceReadsTheFormRows() throws Exception {
        FormBean stock = FormTestSupport.publishedForm("Magic stock");
        FormBean order = FormTestSupport.publishedForm("Magic order");
        // The row is inserted with JDBC straight into the form's master table, and the connection
        // is closed in finally even when the insert fails.
        long rowId = UUIDLong.longUUID();
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute("insert into " + stock.getMasterTableBean().getTableName() + " (id, field0001, field0002) values (?, ?, ?)",
                    Arrays.asList(rowId, "Bolt M8", 12));
        } finally {
            jdbc.close();
        }
        // The internal service over the stock form exposes field0001 and field0002, and
        // userRelation links the order form to the stock form through that service.
        MagicServiceSummary service = MagicTestSupport.createInternalService("Stock list", stock.getId(), "field0001", "field0002");
        FormRelationshipMapBean map = MagicTestSupport.userRelation(order, stock, service);
        // the first call generates and compiles the implementation, loads it and reads the stock form's rows
        Map<String, Object> params = new HashMap<String, Object>();
        // The request asks for page 1 of 20 rows, with field0001 as the relation attribute.
        params.put("page", 1);
        params.put("pageSize", 20);
        params.put("isMainSelecter", 1);
        params.put("fromRelationAttr", "field0001");
        Map<String, Object> page = MagicJobsTest.<ICAP4MagicExecuteManager>bean("cap4MagicExecuteManager")
                .getFormRelationDatasByMagic(params, map.getRelationshipBean(), map);
        // total comes back as the string "1". Each data row carries masterId as the row id string
        // and relationData keyed by field, each entry holding a value.
        assertEquals("1", page.get("total"), page.toString());
        List<Map<String, Object>> rows = (List<Map<String, Object>>) page.get("data");
        assertEquals(String.valueOf(rowId), rows.get(0).get("masterId"), page.toString());
        Map<String, Map<String, Object>> fill = (Map<String, Map<String, Object>>) rows.get(0).get("relationData");
        assertEquals("Bolt M8", fill.get("field0001").get("value"), page.toString());
    }

    @Test
    void generateAndRunAServiceOverAnOlderEngineFormFromItsTemplates() throws Exception {
        // The older-engine form is removed in the outer finally, whatever fails in between.
        com.rentedex.ctp.form.bean.FormBean legacy = MagicTestSupport.olderEngineForm("Magic legacy stock");
        try {
            long rowId = UUIDLong.longUUID();
            JDBCAgent jdbc = new JDBCAgent();
            try {
                jdbc.execute("insert into " + legacy.getMasterTableBean().getTableName() + " (id, field0001, field0002) values (?, ?, ?)",
                        Arrays.asList(rowId, "Washer M4", 300));
            } finally {
                jdbc.close();
            }
            FormBean order = FormTestSupport.publishedForm("Magic legacy order");
            // a relation, a create and an update (with its query method) on the form
            MagicServiceSummary service = MagicTestSupport.createInternalService("Legacy stock", "cap3form", legacy.getId(),
                    MagicTestSupport.list(formMethod("trigger_create", "addLegacy", new String[] { "field0001", "field0002" }, new String[0]),
                            formMethod("trigger_update", "setLegacy", new String[] { "field0002" }, new String[] { "field0001" })),
                    "field0001", "field0002");
            // This overload of userRelation links the order form to the older form by its id.
            FormRelationshipMapBean map = MagicTestSupport.userRelation(order, legacy.getId(), service);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page", 1);
            params.put("pageSize", 20);
            params.put("isMainSelecter", 1);
            params.put("fromRelationAttr", "field0001");
            // The bean's type comes from the assignment target through the generic helper.
            ICAP4MagicExecuteManager execute = bean("cap4MagicExecuteManager");
            // the older engine's form service is offered only with the older engine's plug-ins: generated without it,
            // the implementation gives no page
            CAP3FormJoinService cap3 = bean("cap3FormJoinService");
            // The older engine's form service reports itself disabled in this host.
            assertFalse(cap3.getServiceInfo().isEnabled());
            BusinessException refused = assertThrows(BusinessException.class,
                    () -> execute.getFormRelationDatasByMagic(new HashMap<String, Object>(params), map.getRelationshipBean(), map));
            // The refusal message names DataPageList.
            assertTrue(refused.getMessage().contains("DataPageList"), refused.getMessage());

            // behind that check: the methods generated from the older engine's templates, compiled as the compiler
            // manager builds the relation's implementation
            MagicReflectionRelationPO relation = MagicJobsTest.<IMagicReflectionRelationDao>bean("magicReflectionRelationDao")
                    .getReflectionByFormRelationId(map.getRelationshipBean().getId()).get(0);
            // The compiler is assembled by hand with the host's DAOs and a generator that calls
            // cap3's generateMethodContent directly, even though that service reports itself
            // disabled.
            MagicCompilerManagerImpl compiler = new MagicCompilerManagerImpl();
            compiler.setMagicInterfaceDefineDao(MagicJobsTest.<IMagicInterfaceDefineDao>bean("magicInterfaceDefineDao"));
            compiler.setMagicProviderDao(MagicJobsTest.<IMagicProviderDao>bean("magicProviderDao"));
            compiler.setMagicServiceSummaryDao(MagicJobsTest.<IMagicServiceSummaryDao>bean("magicServiceSummaryDao"));
            compiler.setCap4ImplGenerateManager(new ICAP4ImplGenerateManager() {
                public TemplateVo generateMethodContent(MagicInterfaceDefineEntity e, Metadata m, MagicServiceProviderPO p)
                        throws BusinessException {
                    try {
                        return cap3.generateMethodContent(e.getServiceType(), e.getBusinessId(), e.getVersionId(),
                                MagicPrivateUtils.convertToMethod(e));
                    } catch (Exception x) {
                        // Any failure from the older engine's generator is wrapped, because the
                        // interface method declares only BusinessException.
                        throw new BusinessException(x);
                    }
                }

                public java.util.Set<String> getDependences(MagicInterfaceDefineEntity e, MagicServiceProviderPO p) {
                    // The generated methods need no extra dependencies here, so the set is empty.
                    return Collections.emptySet();
                }
            });
            compiler.generateByRelation(relation);
            // This clears any executor cached for the service's business id and version, so the
            // next call loads the newly compiled class.
            MagicJobsTest.<MagicCap3ExecuteManager>bean("magicCap3ExecuteManager").removeCacheExecute(service.getBusinessId(),
                    service.getBusinessVersion());
            // run by the older engine's executor: the form's row from MariaDB
            Map<String, Object> page = execute.getFormRelationDatasByMagic(new HashMap<String, Object>(params), map.getRelationshipBean(), map);
            assertEquals("1", page.get("total"), page.toString());
            List<Map<String, Object>> rows = (List<Map<String, Object>>) page.get("data");
            assertEquals(String.valueOf(rowId), rows.get(0).get("masterId"), page.toString());
            Map<String, Map<String, Object>> fill = (Map<String, Map<String, Object>>) rows.get(0).get("relationData");
            assertEquals("Washer M4", fill.get("field0001").get("value"), page.toString());
            // the query method finds the row by its condition
            String bid = service.getBusinessId();
            // The loader is keyed by the relation's ids, the callee's ids, an empty list and the
            // summary id. The class name is built from the business id, the version and "0".
            Object target = PrivateFileUtils.getClassLoader(relation.getBusinessId(), relation.getVersionId(), bid, service.getBusinessVersion(),
                    new java.util.ArrayList<String>(), service.getId()).loadClass(GenerateUtils.generateServiceImplPath(bid) + "."
                            + GenerateUtils.generateServiceImplName(bid, service.getBusinessVersion(), "0")).newInstance();
            // The query method takes a context, the list of wanted fields and a condition map from
            // field to value.
            List<?> found = (List<?>) target.getClass().getMethod("m" + PrivateUtils.generateMD5(bid), DataMagicContext.class, List.class, Map.class)
                    .invoke(target, new DataMagicContext(), Arrays.asList("field0002"), Collections.singletonMap("field0001", "Washer M4"));
            // Results are beans read through prop: dataId holds the row id, and masterData maps
            // each field to an object whose value is read with getValue.
            assertEquals(rowId, prop(found.get(0), "dataId"));
            assertEquals(300, ((Number) prop(((Map<?, ?>) prop(found.get(0), "masterData")).get("field0002"), "value")).intValue());
        } finally {
            HostTestSupport.removeOlderForm(legacy);
        }
    }

    /** The Ajax arguments of a method of an internal service: its type, name and the fields of its arguments. */
    private static Map<String, Object> formMethod(String type, String name, String[] formData, String[] condition) {
        // Builds two arguments, formData and condition, each with a setInfo list of {name: field}.
        // For example, ("trigger_update", "setStock", {"field0002"}, {"field0001"}) gives
        // argsConfig [{name: formData, setInfo: [{name: field0002}]}, {name: condition, setInfo:
        // [{name: field0001}]}]. displayName repeats methodName.
        List<Map<String, Object>> args = new java.util.ArrayList<Map<String, Object>>();
        for (Object[] arg : new Object[][] { { "formData", formData }, { "condition", condition } }) {
            List<Map<String, Object>> fields = new java.util.ArrayList<Map<String, Object>>();
            for (String f : (String[]) arg[1]) {
                fields.add(Collections.<String, Object>singletonMap("name", f));
            }
            Map<String, Object> a = new HashMap<String, Object>();
            a.put("name", arg[0]);
            a.put("setInfo", fields);
            args.add(a);
        }
        Map<String, Object> method = new HashMap<String, Object>();
        method.put("methodType", type);
        method.put("methodName", name);
        method.put("displayName", name);
        method.put("argsConfig", args);
        return method;
    }

    private static Object prop(Object bean, String name) throws Exception {
        // Calls the public getter for the property; for example, "dataId" becomes getDataId().
        // getMethod finds only public methods, and an empty name fails at charAt(0).
        return bean.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(bean);
    }

    @Test
    void generateTriggerAndQueryMethodsOfAFormServiceThatReadTheFormRows() throws Exception {
        FormBean stock = FormTestSupport.publishedForm("Magic stock triggers");
        // The first sub-table of the form receives the detail row.
        String subTable = stock.getSubTableBean().get(0).getTableName();
        long rowId = UUIDLong.longUUID();
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute("insert into " + stock.getMasterTableBean().getTableName() + " (id, field0001, field0002) values (?, ?, ?)",
                    Arrays.asList(rowId, "Nut M6", 40));
            // The sub row is tied to the master row through formmain_id = rowId.
            jdbc.execute("insert into " + subTable + " (id, formmain_id, field0004) values (?, ?, ?)",
                    Arrays.asList(UUIDLong.longUUID(), rowId, "Box"));
        } finally {
            jdbc.close();
        }
        // a create, an update (with its query method) and a distribution (with its feedback method) on the form
        Map<String, Object> distribute = formMethod("trigger_distribute", "sendStock", new String[] { "field0001" }, new String[0]);
        // resultFields names the master field field0002 and the sub field field0004 for the
        // distribution.
        distribute.put("resultFields", MagicTestSupport.list(Collections.singletonMap("name", "field0002"),
                Collections.singletonMap("name", "field0004")));
        Map<String, Object> baseInfo = new HashMap<String, Object>();
        baseInfo.put("displayName", "Stock triggers");
        baseInfo.put("businessType", "internal");
        baseInfo.put("certificateType", "private");
        baseInfo.put("formId", String.valueOf(stock.getId()));
        baseInfo.put("formType", "cap4form");
        Map<String, Object> service = new HashMap<String, Object>();
        service.put("businessType", "internal");
        service.put("baseInfo", baseInfo);
        service.put("methodInfo", MagicTestSupport.list(
                formMethod("trigger_create", "addStock", new String[] { "field0001", "field0002", "field0004" }, new String[0]),
                formMethod("trigger_update", "setStock", new String[] { "field0002", "field0004" }, new String[] { "field0001" }),
                distribute));
        // createInternalImpl answers the provider as JSON. The provider is marked status 1 and
        // attached as implList before createService is called.
        HostTestSupport.Answer impl = MagicTestSupport.ajax("magicAjaxHandleService", "createInternalImpl", service,
                new HashMap<String, Object>());
        Map<String, Object> provider = JSON.parseObject(impl.body);
        provider.put("status", 1);
        service.put("implList", MagicTestSupport.list(provider));
        HostTestSupport.Answer created = MagicTestSupport.ajax("magicAjaxHandleService", "createService", service);
        assertEquals("1", JSON.parseObject(created.body).getString("success"), created.toString());
        MagicServiceSummary summary = null;
        // The summary kept is the last service whose owner equals the stock form's id; if none
        // matches, it stays null and reading its business id below throws.
        for (MagicServiceSummary s : MagicJobsTest.<IMagicServiceSummaryDao>bean("magicServiceSummaryDao").loadAllServices()) {
            summary = String.valueOf(stock.getId()).equals(s.getOwner()) ? s : summary;
        }
        String bid = summary.getBusinessId();
        String ver = summary.getBusinessVersion();

        // generated from the method templates and compiled into the service's class cache
        MagicReflectionRelationPO relation = new MagicReflectionRelationPO();
        // The relation is built in memory only, using the standard relation ids from
        // MagicPrivateUtils and an empty mapping "[]", which is enough for generateByRelation.
        relation.setIdIfNew();
        relation.setBusinessId(MagicPrivateUtils.getRentedexRelationBid());
        relation.setVersionId(MagicPrivateUtils.getRentedexRelationVid());
        relation.setCalleeBusinessId(bid);
        relation.setCalleeVersionId(ver);
        relation.setMappingConfig("[]");
        MagicJobsTest.<IMagicCompilerManager>bean("magicCompilerManager").generateByRelation(relation);
        String implName = GenerateUtils.generateServiceImplPath(bid) + "." + GenerateUtils.generateServiceImplName(bid, ver, "0");
        // The compiled class lies at magic/compiler/<summary id>/<package path>/<class>.class
        // under the class cache.
        File classFile = new File(SystemEnvironment.getClassCacheFolder(), "magic/compiler/" + summary.getId() + "/"
                + implName.replace('.', '/') + ".class");
        assertTrue(classFile.isFile(), classFile.toString());

        Object target = PrivateFileUtils.getClassLoader(relation.getBusinessId(), relation.getVersionId(), bid, ver,
                new java.util.ArrayList<String>(), summary.getId()).loadClass(implName).newInstance();
        Map<String, java.lang.reflect.Method> methods = new HashMap<String, java.lang.reflect.Method>();
        // Methods are indexed by name alone, so for overloaded names the last one listed wins.
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            methods.put(m.getName(), m);
        }
        String feedBack = null;
        for (MagicInterfaceDefineEntity e : MagicJobsTest.<IMagicInterfaceDefineDao>bean("magicInterfaceDefineDao").loadAllEntitys(bid, ver)) {
            // Every defined method has a generated method of the same name. The feedback method is
            // the last entity whose type is TRIGGER_FEEDBACK.
            assertTrue(methods.containsKey(e.getMethodName()), e.getMethodName() + " " + methods.keySet());
            feedBack = e.getServiceType() == MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK.getType() ? e.getMethodName() : feedBack;
        }
        // the query finds the row by its condition and gives the asked fields, master and sub
        List<?> found = (List<?>) methods.get("m" + PrivateUtils.generateMD5(bid)).invoke(target, new DataMagicContext(),
                Arrays.asList("field0002", "field0004"), Collections.singletonMap("field0001", "Nut M6"));
        // One row matches, and it carries both master data and sub-table rows keyed by the
        // sub-table's name.
        assertEquals(1, found.size());
        assertEquals(rowId, prop(found.get(0), "dataId"));
        assertEquals(40, ((Number) prop(((Map<?, ?>) prop(found.get(0), "masterData")).get("field0002"), "value")).intValue());
        List<?> rows = (List<?>) ((Map<?, ?>) prop(found.get(0), "subTableDataList")).get(subTable);
        assertEquals("Box", prop(((Map<?, ?>) rows.get(0)).get("field0004"), "value"));
        // A condition that matches no row gives an empty list rather than null.
        assertTrue(((List<?>) methods.get("m" + PrivateUtils.generateMD5(bid)).invoke(target, new DataMagicContext(),
                Arrays.asList("field0002"), Collections.singletonMap("field0001", "no such"))).isEmpty());
        // the create stops without a new-record right of the form
        java.lang.reflect.Method add = methods.get("addStock");
        // The item class is read from the second parameter's generic List argument, and
        // newInstance gives an empty item to submit.
        Class<?> item = (Class<?>) ((java.lang.reflect.ParameterizedType) add.getGenericParameterTypes()[1]).getActualTypeArguments()[0];
        List<?> refused = (List<?>) add.invoke(target, new DataMagicContext(), Arrays.asList(item.newInstance()), "1.2");
        // The refusal comes back as success 0 in the result, not as an exception.
        assertEquals(0, prop(refused.get(0), "success"));
        // the feedback method gives the record of the given id
        List<?> fed = (List<?>) methods.get(feedBack).invoke(target, new DataMagicContext(), Arrays.asList(String.valueOf(rowId)), null);
        assertEquals(40, ((Number) prop(((Map<?, ?>) prop(fed.get(0), "masterData")).get("field0002"), "value")).intValue());
    }

    @Test
    void anUpdateMethodsConditionFieldsAreInTheServiceMetadata() throws Exception {
        FormBean stock = FormTestSupport.publishedForm("Magic stock update");
        MagicServiceSummary summary = MagicTestSupport.createInternalService("Stock update", "cap4form", stock.getId(),
                MagicTestSupport.list(formMethod("trigger_update", "setStock", new String[] { "field0002" }, new String[] { "field0001" })));
        // the condition's argument object holds the condition field
        String condition = MagicPrivateUtils.getArgsObjName(summary.getBusinessId(), summary.getBusinessVersion(),
                Collections.singleton("field0001"));
        String attributes = null;
        // The metadata is a JSON array of objects; the attributes of the last object whose objName
        // matches are kept.
        for (Object o : JSON.parseArray(summary.getMetadata())) {
            attributes = condition.equals(((JSONObject) o).getString("objName")) ? ((JSONObject) o).getString("attributes") : attributes;
        }
        assertTrue(attributes != null && attributes.contains("\"field0001\""), summary.getMetadata());
    }

    @Test
    void exportWritesAPackageThatImportsFromItsFile() throws Exception {
        MagicServiceSummary summary = definedService("Shop export");
        String bid = summary.getBusinessId();
        String ver = summary.getBusinessVersion();
        List<MagicInterfaceDefineEntity> methods = MagicJobsTest.<IMagicInterfaceDefineDao>bean("magicInterfaceDefineDao")
                .loadAllEntitys(bid, ver);
        List<ServiceConfig> configs = MagicJobsTest.<ICAP4MagicManager>bean("cap4MagicManager")
                .convertEntrys(Collections.singletonMap(bid + "_" + ver, methods));
        BusinessModuleExportManager4Magic module = bean("businessModuleExportManager4Magic");
        File root = Files.createTempDirectory("magic-export").toFile();
        BusinessDataBean export = new BusinessDataBean();
        // The package is written under root/app, at app/interface/<business id>.zip.
        export.setZipFolder(new File(root, "app").getPath());
        module.exportProvider(export, configs);
        File pkg = new File(root, "app/interface/" + bid + ".zip");
        assertTrue(pkg.isFile(), pkg.toString());
        // without a cloud account the package is not signed
        try (ZipFile zip = new ZipFile(pkg)) {
            assertNotNull(zip.getEntry("interface.zip"));
            // The package holds interface.zip and has no corpSign checksum entry.
            assertNull(zip.getEntry("corpSign/sign.checksum"));
        }

        // imported while the service exists, its method is kept as it is
        File copy = Files.createTempDirectory("magic-import").toFile();
        FileUtils.copyDirectory(root, copy);
        BusinessDataBean imported = new BusinessDataBean();
        imported.setParams(new HashMap<String, Object>(Collections.singletonMap("filePath", root.getPath())));
        MagicImportResult result = new MagicImportResult();
        module.importProviderService(imported, result);
        // The existing method's id is kept when the service already exists.
        assertEquals(methods.get(0).getId(), result.getProviderExistsServices().values().iterator().next().getId());
        // deleted, then imported back from the package file
        MagicTestSupport.ajax("magicAjaxHandleService", "deleteService", MagicTestSupport.list(String.valueOf(summary.getId())));
        result = new MagicImportResult();
        imported.getParams().put("filePath", copy.getPath());
        module.importProviderService(imported, result);
        assertTrue(result.getProviderExistsServices().isEmpty());
        assertEquals("Shop export", result.getServiceSummary(bid, ver).getNameDisplay());
        assertEquals("queryOrders", result.getProviderNewsServices().values().iterator().next().getMethodName());
        // The imported package is also placed in the cluster's public interface folder.
        assertTrue(new File(SystemEnvironment.getClusterPublicFolder("interface"), bid + ".zip").isFile());
    }

    @Test
    void installABuiltImplementationPackageRegistersItsProvider() throws Exception {
        MagicServiceSummary summary = definedService("Shop package");
        String bid = summary.getBusinessId();
        String ver = summary.getBusinessVersion();
        // createCodeZip answers the path of a code project, which buildPackage turns into an
        // installable package.
        String project = MagicJobsTest.<IMagicCompilerManager>bean("magicCompilerManager").createCodeZip(summary,
                MagicJobsTest.<IMagicInterfaceDefineDao>bean("magicInterfaceDefineDao").loadAllEntitys(bid, ver));
        File pkg = MagicTestSupport.buildPackage(new File(project), bid);
        // The upload answers JSON whose fileId is passed as fileUrl to installExternal.
        HostTestSupport.Answer upload = HostTestSupport.upload("/fileUpload.do", pkg);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("serviceId", String.valueOf(summary.getId()));
        params.put("fileUrl", JSON.parseObject(upload.body).getString("fileId"));
        HostTestSupport.Answer install = MagicTestSupport.ajax("magicAjaxHandleService", "installExternal", params);
        assertEquals(200, install.status, install.toString());
        // the package's register class named the generated implementation as the service's provider
        MagicServiceProviderPO provider = MagicJobsTest.<IMagicProviderDao>bean("magicProviderDao").loadProviders(bid, ver,
                MagicEnums.ProviderStatus.ON);
        String impl = GenerateUtils.generateServiceImplPath(bid) + "." + GenerateUtils.generateServiceImplName(bid, ver, "0");
        assertEquals(impl, provider.getSource());
        // The installed class lies under magic/execute/<summary id> in the class cache.
        assertTrue(new File(SystemEnvironment.getClassCacheFolder(), "magic/execute/" + summary.getId() + "/"
                + impl.replace('.', '/') + ".class").isFile());
    }
}
