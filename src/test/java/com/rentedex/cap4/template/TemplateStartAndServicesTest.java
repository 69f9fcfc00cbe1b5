/*
 * Checks template start-up, the plug-ins the host finds through the Spring context, screenshots
 * and the form runtime services. The screenshot test writes renderer scripts and installs a raw
 * request built from dynamic proxies, then clears that request in a finally block. The form
 * runtime tests save form data, hold it in the member's session through putSessioMasterDataBean,
 * call services by bean name and compare the code strings they return, such as 2000 for a
 * completed call. The relation test registers relationships straight into the form cache through
 * the relation, mapping and picked helpers, which build what the designer's save and the page
 * would send.
 */
package com.rentedex.cap4.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;

import com.rentedex.apps.collaboration.api.NewCollDataHandler;
import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.service.CAP4FormCache.FormCacheType;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.manager.AbstractColumnElementDataManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.manager.CAPDownloadManager;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.service.CAPFormDataApiService;
import com.rentedex.cap4.template.service.CAPFormRelationService;
import com.rentedex.cap4.template.service.CAPFormToCollService;
import com.rentedex.cap4.template.service.CAPFormToUnflowService;
import com.rentedex.cap4.template.service.CAPScreenCaptureService;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.cluster.notification.NotificationManager;
import com.rentedex.ctp.cluster.notification.NotificationType;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.portal.api.AbstractPortalSet;
import com.rentedex.ctp.report.engine.api.interfaces.CapTemplateApi;
import com.rentedex.ctp.util.UUIDLong;

/** Start-up, the plug-ins the host finds, screenshots and the form runtime services. */
class TemplateStartAndServicesTest {

    /**
     * This is the exact text the screenshot test's scripts print, and the capture results are
     * compared to it verbatim.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVQImWNgYGBgAAAABQABh6FO1AAAAABJRU5ErkJggg==";

    @Test
    void startUpPreparesTheTemplateFolders() {
        HostTestSupport.host();
        File temp = new File(CAPBusinessTemplateUtil.getTemplateTempFolder());
        // Starting the host is enough to create the temp folder.
        assertTrue(temp.isDirectory(), "made by systemStartInitialize at boot: " + temp);
        CAPBusinessTemplateManager manager = TemplateTestSupport.bean("capBusinessTemplateManager");
        // With no mall update configuration, updateTemplateFile returns null.
        assertNull(manager.updateTemplateFile(false), "no mall update config: nothing to update");
        // A CGLIB proxy around the bean shows that an aspect is applied to it.
        assertTrue(AopUtils.isCglibProxy(TemplateTestSupport.bean("capTemplateDataService")), "timed by CAPTimeAspect");
    }

    @Test
    void aClusterDeleteNotificationRemovesTheRuntimeFiles() throws Exception {
        long biz = TemplateTestSupport.bizConfig("tpl-cluster");
        CAPBusinessTemplate t = TemplateTestSupport.template(biz, 1, "cluster-home");
        CAPBusinessTemplateBO bo = new CAPBusinessTemplateBO();
        // Copying the PO into a BO gives both the folder path and the JSON export sent in the
        // message.
        bo.importFromPO(t);
        File runtime = new File(CAPBusinessTemplateUtil.getTemplatePath("runtime", bo, false));
        // The runtime folder is created here by hand so that its removal can be observed.
        runtime.mkdirs();
        assertTrue(runtime.isDirectory(), runtime.toString());
        Map<String, Object> message = new HashMap<String, Object>();
        // The message carries a list of exported templates and the business id as a string.
        message.put("templates", Collections.singletonList(bo.exportToJSon()));
        message.put("bizId", String.valueOf(biz));
        // as another server of the cluster sends it after deleting the template
        NotificationManager.getInstance().receive(NotificationType.CapFormAppReload,
                Arrays.<Object>asList(FormCacheType.CustomTemplate_Delete_Template, message));
        // The check runs straight after receive, so it relies on the handler deleting the folder
        // before receive returns.
        assertTrue(!runtime.exists(), runtime.toString());
    }

    @Test
    void theHostFindsThePlugIns() {
        HostTestSupport.host();
        // Class ids are gathered in a set, so two providers sharing an id count once toward the
        // expected 8.
        Map<String, AbstractColumnElementDataManager> providers = AppContext.getBeansOfType(AbstractColumnElementDataManager.class);
        Set<String> classIds = new HashSet<String>();
        for (AbstractColumnElementDataManager p : providers.values()) {
            classIds.add(p.getClassId());
        }
        assertEquals(8, classIds.size(), classIds.toString());
        Set<Integer> zipTypes = new HashSet<Integer>();
        for (CAPDownloadManager m : AppContext.getBeansOfType(CAPDownloadManager.class).values()) {
            zipTypes.add(m.getType());
        }
        // containsAll passes even when more download types than 1 to 4 are registered.
        assertTrue(zipTypes.containsAll(Arrays.asList(1, 2, 3, 4)), zipTypes.toString());
        assertEquals(1, AppContext.getBeansOfType(AbstractPortalSet.class).size());
        assertEquals(1, AppContext.getBeansOfType(CapTemplateApi.class).size());
        CapTemplateApi reportTemplates = AppContext.getBeansOfType(CapTemplateApi.class).values().iterator().next();
        // CROSSTAB is a design type with no template type, so getReportTemplateConfig throws a
        // BusinessException.
        assertThrows(BusinessException.class, () -> reportTemplates.getReportTemplateConfig(1L, "CROSSTAB"),
                "a design type with no template type is refused");
        assertEquals(1, AppContext.getBeansOfType(NewCollDataHandler.class).size());
    }

    /** A request as the platform hands it to the screenshot (server name, ports, a session). */
    private static HttpServletRequest request() {
        // This JDK dynamic proxy implements HttpSession; getId returns a fixed session id and
        // every other method returns null.
        final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass0().getClassLoader(),
                new Class<?>[] {HttpSession.class}, (p, m, a) -> "getId".equals(m.getName()) ? "capture-session" : null);
        // The request proxy answers the server name, an empty context path, the http scheme, the
        // ports and the session; every other method returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(getClass0().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getServerName": return "127.0.0.1";
                        case "getContextPath": return "";
                        case "getScheme": return "http";
                        case "getServerPort":
                        // Both port methods fall through to the same value, 8089.
                        case "getLocalPort": return 8089;
                        case "getSession": return session;
                        default: return null;
                    }
                });
    }

    /**
     * Static methods have no getClass(), so this helper supplies the class whose loader defines
     * the proxies.
     */
    private static Class<?> getClass0() {
        return TemplateStartAndServicesTest.class;
    }

    @Test
    void screenshotRunsTheRendererProgram() throws Exception {
        TemplateTestSupport.signIn();
        // the renderer is an outside program: a plain stand-in that prints a one-pixel PNG as Base64
        File bin = new File(SystemEnvironment.getApplicationFolder(), "common/phantomjs/bin");
        bin.mkdirs();
        for (String name : new String[] {"phantomjs_linux64", "phantomjs_linux32"}) {
            File f = new File(bin, name);
            Files.write(f.toPath(), ("#!/bin/sh\necho " + PNG + "\n").getBytes(StandardCharsets.UTF_8));
            // The scripts must be executable so that the service can run them as programs.
            f.setExecutable(true);
        }
        // The service reads server, port and session from the raw request, so it is set before the
        // calls and cleared in the finally block.
        AppContext.setRawRequest(request());
        try {
            CAPScreenCaptureService capture = TemplateTestSupport.bean("capScreenCaptureService");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("url", "/cap4/businessTemplateController.do?method=formContent");
            params.put("screenParams", new HashMap<String, Object>(Collections.singletonMap("width", "800")));
            // The cached variant stores the image and returns a key under data.imgBase64Key, which
            // is used to read the image back.
            Map<String, Object> cached = capture.doScreenCaptureToCache(params);
            assertEquals(PNG, capture.doScreenCapture(params));
            @SuppressWarnings("unchecked")
            String key = String.valueOf(((Map<String, Object>) cached.get("data")).get("imgBase64Key"));
            // endsWith allows the stored value to carry anything in front of the printed text.
            assertTrue(capture.getScreenCaptureImgBase64(key).endsWith(PNG), cached.toString());
        } finally {
            AppContext.setRawRequest(null);
        }
    }

    @Test
    void formRuntimeServicesAnswerOnMissingData() throws Exception {
        TemplateTestSupport.signIn();
        // These ids belong to no form data held in the session.
        Map<String, Object> cache = new HashMap<String, Object>();
        cache.put("formMasterDataId", "123");
        cache.put("formId", "456");
        cache.put("fieldName", "field0001");
        cache.put("mergeData", new HashMap<String, Object>());
        Map<String, Object> gone = TemplateTestSupport.rest("cap4/form/api/updateCacheFormData", cache);
        assertEquals("2010", gone.get("code"), "no form data held for the session: " + gone);

        CAPFormToUnflowService unflow = TemplateTestSupport.bean("capFormToUnflowService");
        Map<String, Object> lock = new HashMap<String, Object>();
        lock.put("formId", "456");
        // With only formId in the map, both the lock call and the lock check answer 2004.
        assertEquals("2004", unflow.setLockOrUnlock(lock).get("code"));
        assertEquals("2004", unflow.checkLock(lock).get("code"));
        CAPFormToCollService coll = TemplateTestSupport.bean("capFormToCollService");
        // An empty map also answers 2004.
        assertEquals("2004", coll.transStepBack(new HashMap<String, Object>()).get("code"));
    }

    @Test
    void formRuntimeServicesLockUnlockAndMergeARecord() throws Exception {
        FormBean form = TemplateTestSupport.publishedForm("runtime-form", "runtime-bind");
        FormDataMasterBean row = FormDataMasterBean.newInstance(form);
        // The row is saved in the unlocked no-flow state, so the lock call below can take the
        // lock.
        row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        row.addFieldValue("field0001", "draft");
        TemplateTestSupport.<FormApi4Cap4>bean("formApi4Cap4").saveOrUpdateFormData(row, form.getId(), true);
        String formId = String.valueOf(form.getId());
        String rowId = String.valueOf(row.getId());
        Map<String, Object> lock = new HashMap<String, Object>();
        lock.put("formId", formId);
        // The lock call also needs the id of the runtime-bind binding on this form.
        lock.put("formTemplateId", TemplateTestSupport.bindingId(form, "runtime-bind"));
        // The lock call takes dataIds as a string, while the check below takes a list.
        lock.put("dataIds", rowId);
        Map<String, Object> check = new HashMap<String, Object>();
        check.put("formId", formId);
        check.put("dataIds", Collections.singletonList(rowId));

        CAPFormToUnflowService unflow = TemplateTestSupport.bean("capFormToUnflowService");
        lock.put("operation", "lock");
        // The lock answer's data map reports success as "1" under lockResult, and the unlock
        // answer reports it under unlockResult.
        assertEquals("1", ((Map<?, ?>) unflow.setLockOrUnlock(lock).get("data")).get("lockResult"));
        assertEquals("2008", unflow.checkLock(check).get("code"), "locked");
        lock.put("operation", "unlock");
        assertEquals("1", ((Map<?, ?>) unflow.setLockOrUnlock(lock).get("data")).get("unlockResult"));
        assertEquals("2000", unflow.checkLock(check).get("code"), "unlocked");
        // An id that matches no saved record gives 2011.
        check.put("dataIds", Collections.singletonList("12345"));
        assertEquals("2011", unflow.checkLock(check).get("code"), "no such record");
        // An operation name that is not a system button is refused with 2001.
        lock.put("operation", "custom-button-1");
        assertEquals("2001", unflow.validUnflowOperation(lock).get("code"), "not a system button");

        // a record being filled in, held for the member: a field merged from the page's data
        TemplateTestSupport.<CAP4FormManager>bean("cap4FormManager").putSessioMasterDataBean(form, row, false, false);
        // mergeData maps each table name to a map from field name to its new value.
        Map<String, Object> merge = new HashMap<String, Object>();
        merge.put("formMasterDataId", rowId);
        merge.put("formId", formId);
        merge.put("fieldName", "field0001");
        merge.put("mergeData", Collections.singletonMap(form.getMasterTableBean().getTableName(),
                Collections.singletonMap("field0001", "merged")));
        CAPFormDataApiService data = TemplateTestSupport.bean("capFormDataApiService");
        assertEquals("2000", data.updateCacheFormData(merge).get("code"));
        // The assertion reads the same row object that was put in the session, so the merge
        // changes that held instance in place.
        assertEquals("merged", row.getFieldValue("field0001"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void formRuntimeServicesRunTheRowIncreaseOfTheMainSelectionAfterFurtherPicks() throws Exception {
        // The stock form is new and holds only the box record saved below.
        FormBean stock = TemplateTestSupport.publishedForm("relation-stock " + System.nanoTime());
        FormDataMasterBean box = FormDataMasterBean.newInstance(stock);
        box.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        box.addFieldValue("field0001", "box");
        TemplateTestSupport.<FormApi4Cap4>bean("formApi4Cap4").saveOrUpdateFormData(box, stock.getId(), true);
        // The order form is changed before publishing: a Note field is added to its first sub
        // table, and a view with an add authorisation covers field0001 and field0004.
        FormBean unsaved = TemplateTestSupport.unsavedForm("relation-order " + System.nanoTime());
        FormTableBean itemTable = unsaved.getSubTableBean().get(0);
        itemTable.addFormField(TemplateTestSupport.field(itemTable, "field0005", "Note", Enums.FieldType.VARCHAR, 100));
        FormViewBean view = new FormViewBean();
        view.setId(UUIDLong.longUUID());
        view.setFormBeanId(unsaved.getId());
        view.setFormViewName("view");
        view.setFormViewType(Enums.ViewType.RentedexForm.getText());
        view.setFormViewContent("");
        view.setFieldList(new ArrayList<String>(Arrays.asList("field0001", "field0004")));
        FormAuthViewBean add = new FormAuthViewBean();
        add.setId(UUIDLong.longUUID());
        add.setFormViewId(view.getId());
        add.setName("add");
        add.setType(Enums.FormAuthorizationType.add.getKey());
        // Each field of the view gets add access under that authorisation, whose id is sent later
        // as fromRightId.
        for (String field : view.getFieldList()) {
            FormAuthViewFieldBean auth = new FormAuthViewFieldBean();
            auth.setId(UUIDLong.longUUID());
            auth.setFieldName(field);
            auth.setAccess(Enums.FieldAccessType.add.getKey());
            add.addFormAuthorizationField(field, auth);
        }
        view.addAuthorizaton(add);
        unsaved.getFormViewList().add(view);
        // The form is published only after the view is attached, so the published form carries it.
        FormBean order = TemplateTestSupport.published(unsaved);
        String items = order.getSubTableBean().get(0).getTableName();
        // picking a stock record fills the title; an item may be picked too; the title also lists the stock as items
        FormRelationshipBean pick = relation(order, stock, FormRelationEnums.ViewSelectType.user.getKey(),
                mapping("field0001", "field0001"), mapping("field0004", "field0001"));
        // This mapping fills item field0004 from the stock title and is triggered by the title
        // field; it is used by the auto_increase_row relation.
        FormRelationshipMapBean rows = mapping("field0004", "field0001");
        rows.setControlTriggerSet(new ArrayList<SimpleObjectBean>(Arrays.asList(new SimpleObjectBean("field0001", "Title"))));
        relation(order, stock, FormRelationEnums.ViewSelectType.auto_increase_row.getKey(), rows);

        FormDataMasterBean draft = FormDataMasterBean.newInstance(order);
        // The draft starts with empty maps under these two keys before it is held in the session.
        draft.putExtraAttr("capFormRelationRecordMap", new HashMap<String, Object>());
        draft.putExtraAttr("capFormTriggerSourceRecordMap", new HashMap<String, Object>());
        TemplateTestSupport.<CAP4FormManager>bean("cap4FormManager").putSessioMasterDataBean(order, draft, false, false);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("relationShipId", String.valueOf(pick.getId()));
        params.put("fromDataId", String.valueOf(draft.getId()));
        params.put("fromRightId", String.valueOf(add.getId()));
        params.put("fromRelationAttr", "field0001");
        params.put("isMainSelecter", "1");
        // the page lists the stock records and sends back the form type each listed record carries
        Map<String, Object> listed = TemplateTestSupport.<CAPFormRelationService>bean("capFormRelationService").getFormRelationDatas(params);
        // The stock form holds only box, so the first listed record is box and carries the form
        // type that every pick sends back.
        String toFormType = (String) ((List<Map<String, Object>>) listed.get("data")).get(0).get("toFormType");
        // Two picks are sent: the main selection for field0001 with value box, and a further pick
        // for field0004 with value lid.
        params.put("selectDatas", Arrays.asList(picked("1", "field0001", stock, toFormType, box, "box"), picked("0", "field0004", stock, toFormType, box, "lid")));
        Map<String, Object> filled = TemplateTestSupport.<CAPFormRelationService>bean("capFormRelationService").dealSelectedRelationData(params);
        assertEquals("2000", filled.get("code"), String.valueOf(filled.get("message")));
        List<FormDataSubBean> lines = draft.getSubData(items);
        assertEquals(1, lines.size(), lines.toString());
        // The single item row holds box, the value added for the title's stock record, not the
        // separately picked lid.
        assertEquals("box", lines.get(0).getFieldValue("field0004"), "the items are the rows added for the stock records");

        // picking a stock record by its amount repeats it as an item row for each of two item mappings
        FormRelationshipMapBean[] repeats = {mapping("field0004", "field0001"), mapping("field0005", "field0001")};
        for (FormRelationshipMapBean repeat : repeats) {
            // Setting autoFillRepeat to 1 marks each item mapping to repeat the picked record as
            // item rows.
            repeat.setAutoFillRepeat(1);
        }
        FormRelationshipBean byAmount = relation(order, stock, FormRelationEnums.ViewSelectType.user.getKey(),
                mapping("field0002", "field0002"), repeats[0], repeats[1]);
        FormDataMasterBean second = FormDataMasterBean.newInstance(order);
        second.putExtraAttr("capFormRelationRecordMap", new HashMap<String, Object>());
        second.putExtraAttr("capFormTriggerSourceRecordMap", new HashMap<String, Object>());
        TemplateTestSupport.<CAP4FormManager>bean("cap4FormManager").putSessioMasterDataBean(order, second, false, false);
        params.put("relationShipId", String.valueOf(byAmount.getId()));
        params.put("fromDataId", String.valueOf(second.getId()));
        // One main pick of the box record for field0002, with the value 7.
        params.put("selectDatas", Arrays.asList(picked("1", "field0002", stock, toFormType, box, "7")));
        filled = TemplateTestSupport.<CAPFormRelationService>bean("capFormRelationService").dealSelectedRelationData(params);
        assertEquals("2000", filled.get("code"), String.valueOf(filled.get("message")));
        // Two item rows result, one for each repeating mapping.
        assertEquals(2, second.getSubData(items).size());
        Map<String, Map<String, Object>> tables = (Map<String, Map<String, Object>>) ((Map<String, Object>) filled.get("data")).get("tableData");
        assertEquals(2, ((List<?>) tables.get(items).get("add")).size(), "both repeated rows are returned to the page");
    }

    /** A relation of the order on the stock form, held in the form cache as the designer's save leaves it. */
    private static FormRelationshipBean relation(FormBean order, FormBean stock, int type, FormRelationshipMapBean... maps) {
        FormRelationshipBean ship = new FormRelationshipBean();
        ship.setId(UUIDLong.longUUID());
        ship.setName("relation " + ship.getId());
        ship.setSourceFormId(order.getId());
        ship.setTargetFormId(stock.getId());
        ship.setRelationType(type);
        ship.setState(1);
        for (FormRelationshipMapBean map : maps) {
            // Each mapping points back to its relationship, and the relationship lists the
            // mapping.
            map.setRelationshipBean(ship);
            ship.getRelationMapList().add(map);
        }
        // Registering the relationship in the form cache and adding its id to the order form is
        // what lets the relation service find it from the order.
        TemplateTestSupport.<CAP4FormCacheManager>bean("cap4FormCacheManager").addFormRelationshipBean(ship.getId(), ship);
        order.getFormRelationshipIdList().add(ship.getId());
        return ship;
    }

    /** A mapping selected by the order's field, filled from the stock's field. */
    private static FormRelationshipMapBean mapping(String orderField, String stockField) {
        FormRelationshipMapBean map = new FormRelationshipMapBean();
        map.setId(UUIDLong.longUUID());
        map.setSelectedField(orderField);
        // Mutable copies are used so that the code receiving the mapping can change them.
        map.setFormRelationFieldMap(new HashMap<String, String>(Collections.singletonMap(orderField, stockField)));
        map.setShowFieldList(new ArrayList<SimpleObjectBean>(Arrays.asList(new SimpleObjectBean(stockField, "Title"))));
        return map;
    }

    /** A stock record as the page sends it back once picked for the order's field. */
    private static Map<String, Object> picked(String main, String field, FormBean stock, String toFormType, FormDataMasterBean record, String value) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("isMainSelecter", main);
        item.put("fromRelationAttr", field);
        item.put("toFormType", toFormType);
        item.put("toFormId", String.valueOf(stock.getId()));
        item.put("dataId", String.valueOf(record.getId()));
        // relationData maps the picked field to a map holding its value.
        item.put("relationData", Collections.singletonMap(field, Collections.singletonMap("value", value)));
        return item;
    }
}
