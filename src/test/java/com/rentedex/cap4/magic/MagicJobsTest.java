package com.rentedex.cap4.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerConstant;
import com.rentedex.cap4.magic.business.bind.IMagicBindServicesHandle;
import com.rentedex.cap4.magic.business.bind.MagicBindExternalServiceManager;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.execute.ICAP4MagicExecuteManager;
import com.rentedex.cap4.magic.execute.MagicExecuteVersion1Manager;
import com.rentedex.cap4.magic.execute.external.MagicExternalExceuteManager;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;

/** One test a job of the data services, through the beans and URLs the host joins them at. */
class MagicJobsTest {

    private static <T> T bean(String name) {
        @SuppressWarnings("unchecked")
        T t = (T) HostTestSupport.context().getBean(name);
        return t;
    }

    @Test
    void startUpFillsTheExecutorAndBindMaps() {
        HostTestSupport.host();
        assertTrue(CAP4MagicCacheInitializer.getExecuteByVersionManager("1") instanceof MagicExecuteVersion1Manager);
        assertTrue(CAP4MagicCacheInitializer.getBindService("external") instanceof MagicBindExternalServiceManager);
        assertTrue(CAP4MagicCacheInitializer.getExecuteByProviderManager("dee") instanceof MagicExternalExceuteManager);
    }

    @Test
    void defineAnExternalServiceStoresItAndItsMethod() throws Exception {
        String id = MagicTestSupport.createExternalService("Shop orders");
        MagicServiceSummary summary = MagicJobsTest.<IMagicServiceSummaryDao>bean("magicServiceSummaryDao")
                .loadServiceInfo(Long.valueOf(id));
        assertEquals("Shop orders", summary.getNameDisplay());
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
        HostTestSupport.Answer info = MagicTestSupport.ajax("magicAjaxHandleService", "showServiceInfo", params);
        assertEquals(200, info.status, info.toString());
        assertTrue(info.body.contains("Shop stock") && info.body.contains("queryOrders"), info.body);

        HostTestSupport.Answer page = HostTestSupport.get("/cap4/magic.do?method=showInterfaceInfo&interfaceId=" + id);
        assertEquals(200, page.status, page.toString());
        assertTrue(page.body.contains("<span id=\"businessType\">external</span>"), page.body);

        HostTestSupport.Answer management = HostTestSupport.get("/cap4/magicManagement.do?method=index");
        assertEquals(200, management.status, management.toString());
        HostTestSupport.Answer categories = MagicTestSupport.ajax("magicManagement", "loadEntryCategory",
                new HashMap<String, Object>());
        assertEquals(200, categories.status, categories.toString());
    }

    /** A trigger action of a form bound to the external service's method (as the trigger designer hands it). */
    static FormTriggerActionBean triggerAction(MagicServiceSummary summary, long triggerId) {
        FormTriggerBean trigger = new FormTriggerBean();
        trigger.setId(triggerId);
        trigger.setSourceFormId(-7001L);
        FormTriggerActionBean action = new FormTriggerActionBean(trigger);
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
        FormTriggerActionBean action = triggerAction(summary, System.nanoTime());
        MagicReflectionRelationPO bound = MagicJobsTest.<IMagicBindServicesHandle>bean("magicBindServicesHandle")
                .handelTriggerBean(action.getFormTriggerBean(), action, false);
        String point = action.getFormTriggerBean().getId() + "_" + action.getId();
        List<MagicReflectionRelationPO> stored = MagicJobsTest.<IMagicReflectionRelationDao>bean("magicReflectionRelationDao")
                .getReflectionRelationByCallPoint(point);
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
        MagicJobsTest.<IMagicBindServicesHandle>bean("magicBindServicesHandle")
                .handelTriggerBean(action.getFormTriggerBean(), action, false);
        // what the form engine hands a trigger: the form, its module and the member
        FormBean form = new FormBean();
        form.setFormName("Orders form");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FormTriggerConstant.TRIGGER_PARAM_FORM_BEAN, form);
        params.put(FormTriggerConstant.TRIGGER_PARAM_MODULE_TYPE, 1);
        params.put(FormTriggerConstant.TRIGGER_PARAM_MODULE_ID, 1L);
        params.put(FormTriggerConstant.TRIGGER_PARAM_USER_ID, 1001L);
        // the service has no provider yet: the version-1 executor refuses to run it
        BusinessException e = assertThrows(BusinessException.class, () -> MagicJobsTest
                .<ICAP4MagicExecuteManager>bean("cap4MagicExecuteManager")
                .triggerPreWrite(action.getFormTriggerBean(), action, params));
        assertTrue(e.getMessage().contains("queryOrders") && e.getMessage().contains("没有绑定数据源"), e.getMessage());
    }

    @Test
    void installChecksThePackageAndTheServiceExists() throws Exception {
        String id = MagicTestSupport.createExternalService("Shop install");
        MagicServiceSummary summary = MagicJobsTest.<IMagicServiceSummaryDao>bean("magicServiceSummaryDao")
                .loadServiceInfo(Long.valueOf(id));
        MagicInterfaceDefineEntity method = MagicJobsTest.<IMagicInterfaceDefineDao>bean("magicInterfaceDefineDao")
                .loadDefineById(summary.getBusinessId(), summary.getBusinessVersion(), "queryOrders");
        HostTestSupport.Answer exists = MagicTestSupport.ajax("magicAjaxHandleService", "checkMagicServiceExists",
                MagicTestSupport.list(String.valueOf(method.getId()), "-1"));
        JSONObject answer = JSON.parseObject(exists.body);
        assertEquals("1", answer.getString(String.valueOf(method.getId())), exists.body);
        assertEquals("0", answer.getString("-1"), exists.body);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("serviceId", id);
        params.put("fileUrl", "-1");
        HostTestSupport.Answer install = MagicTestSupport.ajax("magicAjaxHandleService", "installExternal", params);
        assertEquals(500, install.status, install.toString());
        assertNotNull(install.body);
    }
}
