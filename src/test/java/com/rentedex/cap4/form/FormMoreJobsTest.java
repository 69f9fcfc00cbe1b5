package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.modules.engin.relation.CAP4FormRelationActionManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.action.FormTriggerBaseActionManager;
import com.rentedex.cap4.form.modules.event.FormDataAfterSubmitEvent;
import com.rentedex.cap4.form.modules.serialNumber.CAP4SerialNumberManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.form.modules.engin.base.serialNumber.SerialNumberDAO;
import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.ctp.util.UUIDLong;

/** More jobs of the form engine (issue 10): serial numbers, the after-submit event, relations. */
class FormMoreJobsTest {

    @BeforeEach
    void signIn() {
        FormTestSupport.signIn();
    }

    @Test
    void serialNumbersAreGeneratedStoredAndReset() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Serials " + System.nanoTime());
        FormSerialNumber po = new FormSerialNumber();
        po.setIdIfNew();
        po.setVariableName("SN" + System.nanoTime());
        po.setDigit(4);
        po.setPrefix("S");
        po.setValue(7L);
        po.setMinValue(1L);
        po.setRuleReset(0); // never reset by date
        po.setAccountId(1L);
        po.setFormId(form.getId());
        po.setCreateDate(new Date());
        po.setCurrentMarkDate(new Date());
        SerialNumberDAO dao = FormTestSupport.bean("serialNumberDAO");
        dao.saveForceFlush(po);

        CAP4SerialNumberManager serials = FormTestSupport.bean("cap4SerialNumberManager");
        assertEquals("S0007", serials.getSerialNumberValue(po.getId()));
        assertEquals("S0008", serials.getSerialNumberValue(po.getId()));
        assertEquals(Long.valueOf(9L), dao.selectById(po.getId()).getValue());

        form.getFieldBeanByName("field0001").setFormulaData("serialNumber('" + po.getVariableName() + "')");
        assertTrue(serials.getSerialNumber4FormBean(form).contains(po.getId()));
        serials.resetSerialNumber(form);
        assertEquals(Long.valueOf(1L), dao.selectById(po.getId()).getValue());
    }

    @Test
    void relationsAreSavedCheckedListedAndFillTheSourceForm() throws Exception {
        FormBean source = FormTestSupport.publishedForm("Relation from " + System.nanoTime());
        FormBean target = FormTestSupport.publishedForm("Relation to " + System.nanoTime());
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        FormDataMasterBean targetRow = FormDataMasterBean.newInstance(target);
        targetRow.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        targetRow.addFieldValue("field0001", "from the target");
        api.saveOrUpdateFormData(targetRow, target.getId(), true);

        Map<String, Object> mapping = new HashMap<String, Object>();
        mapping.put("source", "field0001");
        mapping.put("target", "field0001");
        Map<String, Object> oneMapping = new HashMap<String, Object>();
        oneMapping.put("mapping", Collections.singletonList(mapping));
        List<Object> relationMapList = new ArrayList<Object>();
        relationMapList.add(oneMapping);
        Map<String, Object> info = new HashMap<String, Object>();
        String name = "Fill " + System.nanoTime();
        info.put("id", "0");
        info.put("name", name);
        info.put("state", "1");
        info.put("relationType", "2");
        info.put("sourceFormId", String.valueOf(source.getId()));
        info.put("targetFormId", String.valueOf(target.getId()));
        info.put("targetTable", target.getMasterTableBean().getTableName());
        info.put("relationMapList", relationMapList);
        HostTestSupport.Answer saved = FormTestSupport.ajax("cap4FormBusinessRelationManager", "saveBusinessRelation", info);
        assertEquals(200, saved.status, saved.toString());
        assertTrue(saved.body.contains("success"), saved.body);

        HostTestSupport.Answer taken = FormTestSupport.ajax("cap4FormBusinessRelationManager", "validateRelationName",
                source.getId(), "", name);
        assertEquals("false", taken.body, taken.toString());
        HostTestSupport.Answer list = FormTestSupport.ajax("cap4FormBusinessRelationManager", "getBusinessRelationByFormId",
                source.getId(), target.getId());
        assertTrue(list.body.contains(name), list.toString());

        // at run time the relation fills the source form's field from the target form's data
        CAP4FormCacheManager cache = FormTestSupport.bean("cap4FormCacheManager");
        FormBean cachedSource = cache.getForm(source.getId());
        assertEquals(1, cachedSource.getFormRelationshipIdList().size());
        // the designer marks the filled field with its relation (a field attribute of the form's definition)
        cachedSource.getFieldBeanByName("field0001").setRelationId(cachedSource.getFormRelationshipIdList().get(0));
        FormDataMasterBean sourceRow = FormDataMasterBean.newInstance(cachedSource);
        CAP4FormRelationActionManager relations = FormTestSupport.bean("cap4FormRelationActionManager");
        relations.dealSysRelation(cachedSource, sourceRow, null, cachedSource.getFieldBeanByName("field0001"), null,
                new HashSet<String>());
        assertEquals("from the target", String.valueOf(sourceRow.getFieldValue("field0001")));
    }

    @Test
    void theAfterSubmitEventOfATriggerWrittenRowReachesTheContextsListeners() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Submitted " + System.nanoTime());
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        FormDataMasterBean row = FormDataMasterBean.newInstance(form);
        row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        row.addFieldValue("field0001", "submitted");
        api.saveOrUpdateFormData(row, form.getId(), true);

        final List<Object> heard = new ArrayList<Object>();
        ((ConfigurableApplicationContext) HostTestSupport.context()).addApplicationListener(
                new ApplicationListener<ApplicationEvent>() {
                    @Override
                    public void onApplicationEvent(ApplicationEvent event) {
                        if (event instanceof FormDataAfterSubmitEvent) {
                            heard.add(event.getSource());
                        }
                    }
                });
        // the step a trigger action takes once the row it wrote has passed its checks
        FormTriggerBaseActionManager action = FormTestSupport.bean("formTriggerCreateUnflowAction");
        java.lang.reflect.Method after = FormTriggerBaseActionManager.class.getDeclaredMethod("dealOtherInfoAfterValidate",
                FormTriggerActionContext.class, FormBean.class, FormDataMasterBean.class, FormTriggerFillBackResultVo.class,
                boolean.class);
        after.setAccessible(true);
        after.invoke(action, null, form, row, new FormTriggerFillBackResultVo(), true);
        assertEquals(Collections.singletonList((Object) row), heard);
    }
}
