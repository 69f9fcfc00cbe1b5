/*
 * Holds the in-memory caches for CAP4 forms and the beans that hang off them, and keeps other
 * cluster nodes in step by sending reload notifications. The loader-backed maps (formulas,
 * condition lists, custom functions, relations, owners, forms, business relations, triggers) are
 * each built with a loader and this cache. The tables, views, fields and authors maps are
 * sub-caches: their getBeanFromMasterMap lookups resolve a key through the owning FormBean in
 * forms. Removing a form walks that bean's tables, views, fields, auth views, formulas,
 * conditions, functions, relations and triggers to evict their entries, then drops the form and
 * broadcasts the change.
 */
package com.rentedex.cap4.form.service;

import com.rentedex.cap4.cache.map.BeanCacheMap;
import com.rentedex.cap4.cache.map.SubBeanCacheMap;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.beanloader.CtpFormulaLoader;
import com.rentedex.cap4.form.beanloader.FormBeanLoader;
import com.rentedex.cap4.form.beanloader.FormBusinessRelationLoader;
import com.rentedex.cap4.form.beanloader.FormBusinessTriggerLoader;
import com.rentedex.cap4.form.beanloader.FormConditionActionBeanListLoader;
import com.rentedex.cap4.form.beanloader.FormCustomFunctionListLoader;
import com.rentedex.cap4.form.beanloader.FormFieldConditionActionBeanCacheMap;
import com.rentedex.cap4.form.beanloader.FormOwnerLoader;
import com.rentedex.cap4.form.beanloader.FormRelationLoader;
import com.rentedex.ctp.cluster.notification.NotificationManager;
import com.rentedex.ctp.cluster.notification.NotificationType;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.po.CtpFormula;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.dom4j.DocumentException;

/**
 * Abstract base cache; init() is an empty hook and destroy() releases the maps, so subclasses
 * decide how the caches are filled and when they are torn down.
 */
public abstract class CAP4FormCache {
    private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormCache.class);
    /**
     * Formula cache keyed by CtpFormula id; entries are evicted per formula by removeFormula,
     * using ids that getFormulaList collects from a form.
     */
    protected ConcurrentMap<Long, CtpFormula> formulas = new BeanCacheMap<Long, CtpFormula>(
            new CtpFormulaLoader(), this);
    /**
     * 表单的授权公式
     */
    protected ConcurrentMap<Long, List<FormConditionActionBean>> authConditions = new BeanCacheMap<Long, List<FormConditionActionBean>>(
            new FormConditionActionBeanListLoader("auth"), this);
    /**
     * 表单自定义的校验公式
     */
    protected ConcurrentMap<Long, List<FormConditionActionBean>> formCheckRules = new BeanCacheMap<Long, List<FormConditionActionBean>>(
            new FormConditionActionBeanListLoader("check"), this);
    /**
     * 字段的默认值公式、校验公式、计算公式
     */
    protected ConcurrentMap<Long, List<FormConditionActionBean>> fieldFormulaConditions = new FormFieldConditionActionBeanCacheMap(new FormConditionActionBeanListLoader("field"), this);
    /**
     * 表单自定义公式函数
     */
    protected ConcurrentMap<Long, List<FormCustomFunction>> formCustomFunctions = new BeanCacheMap<Long, List<FormCustomFunction>>(
            new FormCustomFunctionListLoader(), this);

    /**
     * Keyed by FormRelation id; removeFormRelation evicts the ids listed in a form's
     * getRelationList.
     */
    protected ConcurrentMap<Long, FormRelation> relations = new BeanCacheMap<Long, FormRelation>(
            new FormRelationLoader(), this);
    /**
     * Keyed by the owning form id, because addFormOwner stores each owner under
     * formOwner.getFormId().
     */
    protected ConcurrentMap<Long, FormOwner> ownerMap = new BeanCacheMap<Long, FormOwner>(
            new FormOwnerLoader(), this);
    /**
     * Master map of forms by form id; the four sub-cache maps below resolve their beans through
     * it, so a form's tables, views, fields and auth views depend on its FormBean being present
     * here.
     */
    protected ConcurrentMap<Long, FormBean> forms = new BeanCacheMap<Long, FormBean>(
            new FormBeanLoader(), this);
    /**
     * Business-relation beans keyed by relation id; a FormBean refers to its entries through
     * getFormRelationshipIdList.
     */
    protected ConcurrentMap<Long, FormRelationshipBean> formRelationshipMap = new BeanCacheMap<Long, FormRelationshipBean>(
            new FormBusinessRelationLoader(), this);
    /**
     * Trigger beans keyed by trigger id; a FormBean refers to its entries through
     * getFormTriggerIdList.
     */
    protected ConcurrentMap<Long, FormTriggerBean> formTriggerMap = new BeanCacheMap<Long, FormTriggerBean>(
            new FormBusinessTriggerLoader(), this);
    /**
     * Tables are keyed by table name, not id; the master lookup asks the form for the table with
     * that name and yields null when the form is not cached.
     */
    protected SubBeanCacheMap<String, FormTableBean> tables = new SubBeanCacheMap<String, FormTableBean>() {
        @Override
        public FormTableBean getBeanFromMasterMap(String key, Long formId) {
            FormBean formBean = forms.get(formId);
            if (formBean != null) {
                return formBean.getTableByTableName(key);
            }
            return null;
        }
    };

    protected SubBeanCacheMap<Long, FormViewBean> views = new SubBeanCacheMap<Long, FormViewBean>() {
        @Override
        public FormViewBean getBeanFromMasterMap(Long key, Long formId) {
            FormBean formBean = forms.get(formId);
            if (formBean != null) {
                return formBean.getFormView(key);
            }
            return null;
        }
    };
    /**
     * Resolves a field by scanning every field of the form in order and returning the first whose
     * id equals fieldId, or null if none matches or the form is absent.
     */
    protected SubBeanCacheMap<Long, FormFieldBean> fields = new SubBeanCacheMap<Long, FormFieldBean>() {
        @Override
        public FormFieldBean getBeanFromMasterMap(Long fieldId, Long formId) {
            FormBean formBean = forms.get(formId);
            if (formBean != null) {
                List<FormFieldBean> allFieldBeans = formBean.getAllFieldBeans();
                for (FormFieldBean ffb : allFieldBeans) {
                    if (ffb.getId().equals(fieldId)) {
                        return ffb;
                    }
                }
            }
            return null;
        }
    };
    protected SubBeanCacheMap<Long, FormAuthViewBean> authors = new SubBeanCacheMap<Long, FormAuthViewBean>() {
        @Override
        public FormAuthViewBean getBeanFromMasterMap(Long key, Long formId) {
            FormBean formBean = forms.get(formId);
            if (formBean != null) {
                return formBean.getAuthViewBeanById(key);
            }
            return null;
        }
    };
    protected ConcurrentMap<String, Long> formCodeMap = new ConcurrentHashMap<String, Long>();

    /**
     * 初始化表单缓存
     */
    protected void init() throws BusinessException, DocumentException {

    }

    /**
     * Only these seven maps are set to null; the formula, condition, relation, owner, relationship
     * and trigger maps keep their references.
     */
    protected void destroy() {
        formCustomFunctions = null;
        authors = null;
        fields = null;
        views = null;
        tables = null;
        forms = null;
        formCodeMap = null;
    }

    public ConcurrentMap<Long, FormBean> getForms() {
        return forms;
    }

    public FormBean getForm(long id) {
        return forms.get(id);
    }

    /**
     * Keeps only forms whose type matches and whose edit flag is 0, so beans with any other edit
     * flag are left out of the result.
     */
    public List<FormBean> getFormsByType(int formType) {
        List<FormBean> list = new ArrayList<FormBean>();
        for (Map.Entry<Long, FormBean> entry : forms.entrySet()) {
            FormBean fb = entry.getValue();
            if ((fb.getFormType() == formType) && (fb.getEditFlag() == 0))
                list.add(fb);
        }
        return list;
    }

    /**
     * Each form is tested against every entry of formTypes, so a type listed twice adds the same
     * matching form twice; an empty array yields an empty list.
     */
    public List<FormBean> getFormsByTypes(int[] formTypes) {
        List<FormBean> list = new ArrayList<FormBean>();
        for (Map.Entry<Long, FormBean> entry : forms.entrySet()) {
            FormBean fb = entry.getValue();
            for (int formType : formTypes) {
                if ((fb.getFormType() == formType) && (fb.getEditFlag() == 0))
                    list.add(fb);
            }
        }
        return list;
    }

    public FormTableBean getTable(String tableName) {
        return tables.get(tableName);
    }

    public void addTable(String tableName, FormTableBean tableBean, Long formId) {
        tables.put(tableName, tableBean, formId);
    }

    public FormViewBean getView(long id) {
        return views.get(id);
    }

    public void addView(Long viewId, FormViewBean viewBean, Long formId) {
        views.put(viewId, viewBean, formId);
    }

    public FormAuthViewBean getAuth(long id) {
        return authors.get(id);
    }

    public void addAuthView(Long authId, FormAuthViewBean authViewBean, Long formId) {
        authors.put(authId, authViewBean, formId);
    }

    public FormFieldBean getField(long id) {
        return fields.get(id);
    }

    public void addField(Long fieldId, FormFieldBean fieldBean, Long formId) {
        fields.put(fieldId, fieldBean, formId);
    }

    public CtpFormula getFormula(long id) {
        return formulas.get(id);
    }

    public List<FormConditionActionBean> getFormCheckRule(long id) {
        return formCheckRules.get(id);
    }

    public List<FormConditionActionBean> getFieldFormulaCondition(long id) {
        return fieldFormulaConditions.get(id);
    }

    public List<FormCustomFunction> getFormCustomFunction(Long id) {
        return formCustomFunctions.get(id);
    }

    public FormRelationshipBean getFormRelationshipBean(long id) {
        return formRelationshipMap.get(id);
    }

    public List<FormRelationshipBean> getFormRelationshipBeanList() {
        return (List) formRelationshipMap.values();
    }

    /**
     * Requires the form to be cached. Ids listed on the form that have no entry in
     * formRelationshipMap are skipped, and the HashSet drops duplicate beans.
     */
    public Set<FormRelationshipBean> getFormRelationshipBeanListByFormId(long formId) {
        Set<FormRelationshipBean> set = new HashSet<FormRelationshipBean>();
        FormBean formBean = getForm(formId);
        List<Long> relationshipIdList = formBean.getFormRelationshipIdList();
        for (Long relationId : relationshipIdList) {
            FormRelationshipBean relation = formRelationshipMap.get(relationId);
            if (relation != null) {
                set.add(relation);
            }
        }
        return set;
    }

    public FormTriggerBean getFormTriggerBean(long id) {
        return formTriggerMap.get(id);
    }

    public List<FormTriggerBean> getFormTriggerBeanList() {
        return (List) formTriggerMap.values();
    }

    /**
     * Same pattern as the relationship lookup: ids from the form's trigger list are resolved in
     * formTriggerMap, missing ones are skipped and duplicates collapse in the set.
     */
    public Set<FormTriggerBean> getFormTriggerBeanListByFormId(long formId) {
        Set<FormTriggerBean> set = new HashSet<FormTriggerBean>();
        FormBean formBean = getForm(formId);
        List<Long> triggerIdList = formBean.getFormTriggerIdList();
        for (Long triggerId : triggerIdList) {
            FormTriggerBean trigger = formTriggerMap.get(triggerId);
            if (trigger != null) {
                set.add(trigger);
            }
        }
        return set;
    }

    /**
     * Returns every cached form with edit flag 0 in map iteration order, which ConcurrentMap does
     * not fix.
     */
    public List<FormBean> getFormList() {
        List<FormBean> list = new ArrayList<FormBean>();
        for (Map.Entry<Long, FormBean> entry : forms.entrySet()) {
            if (entry.getValue().getEditFlag() == 0)
                list.add(entry.getValue());
        }
        return list;
    }

    /**
     * Synchronized with the removal methods so a put and its Form_init notification are not
     * interleaved with a concurrent removal on this cache.
     */
    public synchronized void addFormBean(long id, FormBean fb) {
        forms.put(id, fb);
        sendNotification(id, FormCacheType.Form_init);
    }

    /**
     * Sub-caches are cleaned before the form itself leaves forms, because each remove helper reads
     * its ids from the FormBean; if the form is not cached, only the map removal, logging and
     * notification run.
     */
    public synchronized void removeFormBean(long id) {
        FormBean bean = forms.get(id);
        if (bean != null) {
            // For a bean with edit flag 1, cleanup uses whatever bean is stored under that bean's
            // own getId() instead of the one stored under id.
            if (bean.getEditFlag() == 1) {
                bean = forms.get(bean.getId());
            }
            if (bean != null) {
                removeFormTable(bean);
                removeFormView(bean);
                removeFormField(bean);
                removeFormAuth(bean);
                removeFormFormula(bean);
                removeFormConditionAction(bean);
                removeFormCustomFunction(bean);
                removeFormRelation(bean);
                // removeFormRelationshipBean and removeFormTriggerBean clear the id lists on the
                // bean, so they run last among these steps and after them the bean no longer lists
                // any relationship or trigger ids.
                removeFormRelationshipBean(bean);
                removeFormTriggerBean(bean);
            }
        }
        // Removal by the original id runs even when no bean was found, so the notification below
        // is sent in every case.
        forms.remove(Long.valueOf(id));
        // The deletion is logged only when AppContext.currentUserId() does not return -1L.
        long currentUserId = AppContext.currentUserId();
        if (currentUserId != -1L) {
            showStackTrace(AppContext.currentUserName() + "删除表单 " + id);
        }
        sendNotification(id, FormCacheType.Form_remove);
    }


    /**
     * 仅从缓存中删除相关的form，不删除任何表
     *
     * @param id
     */
    public synchronized void removeOnlyFormBean(long id) {
        // Unlike removeFormBean, no sub-cache entries are evicted and the log line is written
        // regardless of the current user.
        forms.remove(Long.valueOf(id));
        showStackTrace(AppContext.currentUserName() + "删除表单 " + id);
        sendNotification(id, FormCacheType.Form_remove);
    }

    /**
     * Removes by table name, matching the key used by addTable and getTable.
     */
    public void removeFormTable(FormBean bean) {
        List<FormTableBean> tableList = bean.getTableList();
        for (FormTableBean table : tableList) {
            tables.remove(table.getTableName());
        }
    }

    public void removeFormView(FormBean bean) {
        List<FormViewBean> formViewList = bean.getFormViewList();
        for (FormViewBean view : formViewList) {
            views.remove(view.getId());
        }
    }

    public void removeFormField(FormBean bean) {
        List<FormFieldBean> formFieldList = bean.getAllFieldBeans();
        for (FormFieldBean field : formFieldList) {
            fields.remove(field.getId());
        }
    }

    public void removeFormAuth(FormBean bean) {
        List<FormAuthViewBean> formAuthViewBeanList = bean.getAllFormAuthViewBeans();
        for (FormAuthViewBean authView : formAuthViewBeanList) {
            authors.remove(authView.getId());
        }
    }

    /**
     * Builds the form's formula list first and then evicts each formula by id from the formulas
     * cache.
     */
    public void removeFormFormula(FormBean bean) {
        List<CtpFormula> formulaList = getFormulaList(bean);
        removeFormula(formulaList);
    }

    /**
     * Collects formulas from four sources: form check rules, each field's condition list, formulas
     * attached to the bind's unflow-template auth entries, and conditions on the form's auth
     * views. Nothing here removes duplicates, so a formula reached from two sources appears twice.
     */
    public List<CtpFormula> getFormulaList(FormBean formBean) {
        List<CtpFormula> list = new ArrayList<CtpFormula>();
        // 公式校验
        List<FormConditionActionBean> checkRuleList = formBean.getCheckRuleList();
        if (Strings.isNotEmpty(checkRuleList)) {
            for (FormConditionActionBean conditionBean : checkRuleList) {
                list.addAll(conditionBean.getAllFormulaList());
            }
        }
        // 字段默认值公式
        for (FormFieldBean fieldBean : formBean.getAllFieldBeans()) {
            if (Strings.isNotEmpty(fieldBean.getFormConditionList())) {
                for (FormConditionActionBean formCondition : fieldBean.getFormConditionList()) {
                    list.addAll(formCondition.getAllFormulaList());
                }
            }
        }
        //范围公式
        Map<String, FormBindAuthBean> authMap = formBean.getBind().getUnFlowTemplateMap();
        Set<String> set = authMap.keySet();
        for(String s: set){
        	FormBindAuthBean formBindAuthBean = authMap.get(s);
        	FormFormulaBean formulaBean = formBindAuthBean.getFormFormulaBean();
        	if(formulaBean != null){
        		list.add(formBean.newCTPFormula4Save(formulaBean, 2));
        	}
        }
        //授权管理条件公式
        for (FormAuthViewBean favb : formBean.getAllFormAuthViewBeans(true)) {
            for (FormConditionActionBean fcab : favb.getFormConditionActionBeanList()) {
                if (fcab != null) {
                    list.addAll(fcab.getAllFormulaList());
                }
            }
        }
        return list;
    }

    /**
     * Returns immediately on an empty list, as tested by Strings.isEmpty.
     */
    public void removeFormula(List<CtpFormula> formulaList) {
        if (Strings.isEmpty(formulaList))
            return;
        for (CtpFormula ctpFormula : formulaList) {
            formulas.remove(ctpFormula.getId());
        }
    }

    /**
     * The auth and check-rule lists are keyed by form id, while field formula conditions are keyed
     * by field id, so every field of the form is removed individually.
     */
    public void removeFormConditionAction(FormBean bean) {
        authConditions.remove(bean.getId());
        formCheckRules.remove(bean.getId());
        List<FormFieldBean> formFieldBeanList = bean.getAllFieldBeans();
        for (FormFieldBean formFieldBean : formFieldBeanList) {
            fieldFormulaConditions.remove(formFieldBean.getId());
        }
    }

    public void removeFormCustomFunction(FormBean bean) {
        formCustomFunctions.remove(bean.getId());
    }

    public void removeFormRelation(FormBean bean) {
        List<FormRelation> relationList = bean.getRelationList();
        for (FormRelation relation : relationList) {
            relations.remove(relation.getId());
        }
    }

    /**
     * Announces the bean itself, not its id, so receivers get the whole relationship bean as the
     * second argument.
     */
    public void addFormRelationshipBean(long id, FormRelationshipBean relation) {
        formRelationshipMap.put(id, relation);
        sendNotification(relation, FormCacheType.FormBusinessRelation_add);
    }

    /**
     * Evicts each listed relationship, then clears the form's id list so later lookups through
     * getFormRelationshipBeanListByFormId find nothing for this form.
     */
    public void removeFormRelationshipBean(FormBean formBean) {
        List<Long> relationIdList = formBean.getFormRelationshipIdList();
        for (Long relationId : relationIdList) {
            formRelationshipMap.remove(relationId);
        }
        relationIdList.clear();
    }

    /**
     * Uses the FormBusinessRelation_add notification type, the same type that
     * addFormRelationshipBean sends.
     */
    public void addFormTriggerBean(long id, FormTriggerBean trigger) {
        formTriggerMap.put(id, trigger);
        sendNotification(trigger, FormCacheType.FormBusinessRelation_add);
    }

    /**
     * A trigger survives only when this form is its target form, its type is FormOuter, OuterForm
     * or DataInterface, and at least one of its actions is a distribution. For example, an
     * OuterForm trigger targeting this form with one action whose type is not Distribution but
     * whose triggerType param is Distribution stays cached, while the same trigger owned by
     * another target form is removed.
     */
    public void removeFormTriggerBean(FormBean formBean) {
        List<Long> triggerIdList = formBean.getFormTriggerIdList();
        for (Long triggerId : triggerIdList) {
            FormTriggerBean triggerBean = formTriggerMap.get(triggerId);
            // 表单外数据触发，如存在分配的不删除
            boolean hasDis = false;
            if (triggerBean != null) {
                // Comparison runs from the form id side, so a null target form id on the trigger
                // simply counts as not matching.
                boolean isTargetForm = formBean.getId().equals(triggerBean.getTargetFormId());
                boolean needCheck = (FormTriggerBean.TriggerBusinessType.FormOuter.getKey().equals(triggerBean.getType())
                        || FormTriggerBean.TriggerBusinessType.OuterForm.getKey().equals(triggerBean.getType())
                        || FormTriggerBean.TriggerBusinessType.DataInterface.getKey().equals(triggerBean.getType()));
                if (isTargetForm && needCheck) {
                    Iterator iterator = triggerBean.getActionList().iterator();
                    while (iterator.hasNext()) {
                        FormTriggerActionBean actionBean = (FormTriggerActionBean) iterator.next();
                        boolean isDistribution = FormTriggerBean.TriggerType.Distribution.getKey().equals(actionBean.getType());
                        if (!isDistribution) {
                            // When the action type is not Distribution, the triggerType parameter
                            // is checked as a second source of the same marker; the loop stops at
                            // the first match.
                            isDistribution = actionBean.getParam("triggerType") != null && FormTriggerBean.TriggerType.Distribution.getKey().equals(actionBean.getParam("triggerType"));
                        }
                        if (isDistribution) {
                            hasDis = true;
                            break;
                        }
                    }
                }
            }
            if (!hasDis) {
                formTriggerMap.remove(triggerId);
            }
        }
        // The list is cleared even when some triggers were kept, so those kept triggers remain in
        // formTriggerMap but are no longer listed by this form.
        triggerIdList.clear();
    }

    /**
     * Single-trigger removal that also notifies the cluster, using FormBusinessRelation_remove as
     * the type.
     */
    public void removeFormTriggerBean(long id) {
        formTriggerMap.remove(Long.valueOf(id));
        sendNotification(id, FormCacheType.FormBusinessRelation_remove);
    }

    public FormOwner getFormOwner(Long formId) {
        return ownerMap.get(formId);
    }

    /**
     * Replaces any owner already stored for that form id; the result is always true.
     */
    public boolean addFormOwner(FormOwner formOwner) {
        ownerMap.put(formOwner.getFormId(), formOwner);
        return true;
    }

    /**
     * Writes only the given message at info level.
     */
    private void showStackTrace(String info) {
        LOGGER.info(info);
    }

    /**
     * Builds a two-element argument list, type at index 0 and payload at index 1, and sends it
     * under CapFormAppReload; the payload is also serialised to JSON for the log line.
     */
    public void sendNotification(Object obj, FormCacheType type) {
        List<Object> args = new ArrayList<Object>();
        args.add(0, type);
        args.add(1, obj);
        NotificationManager.getInstance().send(NotificationType.CapFormAppReload, args);
        LOGGER.info("CAP4发送表单缓存同步通知:type-" + type.name() + "  obj:" + JSONUtil.toJSONString(obj));
    }

    /**
     * Operation codes passed as the first argument of each sendNotification call; this class sends
     * Form_init, Form_remove, FormBusinessRelation_add and FormBusinessRelation_remove.
     */
    public enum FormCacheType {
        SerialNum_add,
        SerialNum_remove,
        Form_init,
        Form_remove,
        Change_owner,
        FromBizConfig_Reload,
        FromBizConfig_remove,
        FormBusinessRelation_add,
        FormBusinessRelation_remove,
        CustomTemplate_Modify_Config,
        CustomTemplate_Delete_Template,
        CustomTemplate_Download_Template,
        CustomTemplate_Download_Column,
        CustomTemplate_Remove_Cache,
        CustomTemplate_Import_Business,
        CustomTemplate_Copy_Template,
        CustomTemplate_Save_Editable_Template,
        CustomControl_Reload,
        CustomFunction_Reload
    }

    public ConcurrentMap<Long, List<FormConditionActionBean>> getAuthConditions() {
        return authConditions;
    }

    public ConcurrentMap<Long, List<FormConditionActionBean>> getFormCheckRules() {
        return formCheckRules;
    }

    public ConcurrentMap<Long, List<FormConditionActionBean>> getFieldFormulaConditions() {
        return fieldFormulaConditions;
    }

    public ConcurrentMap<Long, FormRelation> getRelations() {
        return relations;
    }
}
