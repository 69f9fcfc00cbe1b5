/*
 * Carries a business package's data mappings (form relationships) and data triggers through
 * export, import, redirect and rollback. exportData writes a "businessRelation" map holding
 * "relation" and "trigger" lists, and importData reads that same map back into bean lists on
 * BusinessDataBean. saveImportData and rollBackImportData hand those beans to the caller as
 * persistence objects. redirectBusiness stores the imported ids in the session under
 * "<userId>_<bizConfigId>_relation" and "_trigger". mergeRedirectData, finalSaveRedirectData and
 * clearBusinessData act only on those stored ids, so redirectBusiness must run before them in the
 * same user session.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormBusinessRelationDAO;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormBusinessRelationManager;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerRecordDAO;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.po.CAPFormBusinessRelation;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.engin.formula.FormulaDAO;
import com.rentedex.ctp.form.po.CtpFormula;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * 业务数据映射
 */
public class BusinessModuleExportManager4BusinessRelation extends AbstractBusinessModuleExportManager {

    /**
     * Used only by clearBusinessData, to log a failed rollback instead of throwing it.
     */
    private final Log logger = CtpLogFactory.getLog(BusinessModuleExportManager4BusinessRelation.class);

    /**
     * Set through the setters below. The cache manager supplies every relationship, trigger, form
     * and formula bean that this class reads.
     */
    private CAP4FormCacheManager cap4FormCacheManager;
    private CAP4FormBusinessRelationDAO cap4FormBusinessRelationDAO;
    private FormulaDAO formulaDAO;
    private CAP4FormTriggerRecordDAO cap4FormTriggerRecordDAO;
    private CAP4FormBusinessRelationManager cap4FormBusinessRelationManager;

    @Override
    public Integer getSort() {
        return 4;
    }

    @Override
    public void exportData(BusinessDataBean businessDataBean, Map<String, Object> rootMap) throws BusinessException {
        List<Map<String, Object>> relationMapList = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> triggerMapList = new ArrayList<Map<String, Object>>();

        List<FormBean> formBeans = businessDataBean.getFormBeanList();

        for (FormBean formBean : formBeans) {
            if (null == formBean) {
                continue;
            }
            //导出表单下面的数据映射以及表单数据触发
            Set<FormRelationshipBean> relationList = cap4FormCacheManager.getFormRelationshipBeanListByFormId(formBean.getId());
            for (FormRelationshipBean relation : relationList) {
                // A relationship is skipped only when it is an inner relationship whose object
                // type is not the current form. Any non-inner relationship is exported, and so is
                // an inner one that targets the current form.
                if (!FormRelationEnums.relationApplicationType.inner.getKey().equals(relation.getApplicationType()) || FormRelationEnums.RelationObjType.RELATION_CURRENT_FORM.getKey().equals(relation.getRelationObjType())) {
                    relationMapList.add(relation.getJsonMap4Export(businessDataBean));
                }
            }

            Set<FormTriggerBean> triggerList = cap4FormCacheManager.getFormTriggerBeanListByFormId(formBean.getId());

            for (FormTriggerBean triggerBean : triggerList) {
                // Data-magic triggers are left out. So is any trigger whose target form is the
                // form being walked, meaning a trigger that fires back into its own form. Only
                // triggers that reach another form are exported.
                if (!triggerBean.isDataMagic() && formBean.getId().longValue() != triggerBean.getTargetFormId()) {
                    triggerMapList.add(triggerBean.getJsonMap4Export(businessDataBean));
                }
            }
        }

        // The keys "businessRelation", "relation" and "trigger" must match the keys that
        // importData reads.
        Map<String, Object> businessRelationMap = new HashMap<String, Object>();
        businessRelationMap.put("relation", relationMapList);
        businessRelationMap.put("trigger", triggerMapList);

        rootMap.put("businessRelation", businessRelationMap);
    }

    @Override
    public void importData(BusinessDataBean businessDataBean, Map<String, Object> dataMap) throws BusinessException {
        Map<String, Object> businessRelationMap = (Map<String, Object>) dataMap.get("businessRelation");

        List<Map<String, Object>> relationMapList = (List<Map<String, Object>>) businessRelationMap.get("relation");
        if (Strings.isNotEmpty(relationMapList)) {
            List<FormRelationshipBean> relationList = businessDataBean.getRelationshipBeanList();
            for (Map<String, Object> jsonMap : relationMapList) {
                boolean conflict = false;
                // Conflicts can only happen when original ids are kept. If the exported id already
                // resolves to a cached relationship, the bean is built with conflict=true. When
                // ids are reset, the check is skipped.
                if (!businessDataBean.isResetId()) {
                    Long oldId = ParamUtil.getLong(jsonMap, "id");
                    if (null != cap4FormCacheManager.getFormRelationshipBean(oldId)) {
                        conflict = true;
                    }
                }
                relationList.add(new FormRelationshipBean(businessDataBean, jsonMap, conflict));
            }
        }

        List<Map<String, Object>> triggerMapList = (List<Map<String, Object>>) businessRelationMap.get("trigger");
        if (Strings.isNotEmpty(triggerMapList)) {
            List<FormTriggerBean> triggerList = businessDataBean.getTriggerBeanList();
            for (Map<String, Object> jsonMap : triggerMapList) {
                boolean conflict = false;
                if (!businessDataBean.isResetId()) {
                    // The id is parsed through toString, so a numeric value and a numeric string
                    // both work. A missing "id" throws here.
                    Long oldId = Long.valueOf(jsonMap.get("id").toString());
                    conflict = (null != cap4FormCacheManager.getFormTriggerBean(oldId));
                }
                //先按源表单导入触发中的公式，再构建触发
                List<Map<String, Object>> formulaMapList = (List<Map<String, Object>>) jsonMap.get("formulaList");
                if (Strings.isNotEmpty(formulaMapList)) {
                    // The exported source form id is mapped to its new id through
                    // BusinessDataBean. The form entries must therefore already be imported and
                    // cached, because the cached source form is the context for each formula.
                    Long oldSourceFormId = Long.valueOf(jsonMap.get("sourceFormId").toString());
                    Long newSourceFormId = businessDataBean.getNewIdByOldId(oldSourceFormId);
                    FormBean sourceForm = cap4FormCacheManager.getForm(newSourceFormId);
                    for (Map<String, Object> formulaMap : formulaMapList) {
                        FormDesignUtil.getFormulaFromMap4Import(businessDataBean, formulaMap, sourceForm, 2, true);
                    }
                }

                // Built only after the trigger's formulas are imported, as the comment above
                // requires.
                FormTriggerBean triggerBean = new FormTriggerBean(jsonMap, businessDataBean, conflict);
                triggerList.add(triggerBean);
            }
        }
    }

    @Override
    public void saveImportData(BusinessDataBean businessDataBean, List directSaveList) throws BusinessException {
        directSaveList.addAll(businessDataBean.getSingleHandFormulaList());
        List<FormRelationshipBean> relationshipBeanList = businessDataBean.getRelationshipBeanList();
        for (FormRelationshipBean relationshipBean : relationshipBeanList) {
            directSaveList.add(relationshipBean.toCAPFormBusinessRelation());
        }
        List<FormTriggerBean> triggerBeanList = businessDataBean.getTriggerBeanList();
        for (FormTriggerBean triggerBean : triggerBeanList) {
            directSaveList.add(triggerBean.toCAPFormBusinessRelation());
        }
    }

    @Override
    public void rollBackImportData(BusinessDataBean businessDataBean, List directDeleteList) throws BusinessException {
        directDeleteList.addAll(businessDataBean.getSingleHandFormulaList());
        List<FormRelationshipBean> relationshipBeanList = businessDataBean.getRelationshipBeanList();
        for (FormRelationshipBean relationshipBean : relationshipBeanList) {
            directDeleteList.add(relationshipBean.toCAPFormBusinessRelation());
        }
        List<FormTriggerBean> triggerBeanList = businessDataBean.getTriggerBeanList();
        for (FormTriggerBean triggerBean : triggerBeanList) {
            directDeleteList.add(triggerBean.toCAPFormBusinessRelation());
        }

        clearSessionContent(businessDataBean.getBizConfigBean().getId());
    }

    @Override
    public void redirectBusiness(BusinessRedirectDataBean businessRedirectDataBean, BusinessDataBean businessDataBean) throws BusinessException {
        //数据映射从内存获取
        List<FormRelationshipBean> importRelationList = new ArrayList<FormRelationshipBean>(businessDataBean.getRelationshipBeanList());
        if (Strings.isNotEmpty(importRelationList)) {
            List<Long> relationIdList = new ArrayList<Long>();
            for (FormRelationshipBean relation : importRelationList) {
                // The cached bean, not the imported one, decides whether a redirect is needed.
                // Every relationship id is recorded, even when no redirect happens, so later steps
                // still revisit it.
                FormRelationshipBean cacheRelationBean = cap4FormCacheManager.getFormRelationshipBean(relation.getId());
                relationIdList.add(relation.getId());
                boolean needRedirect = false;
                // Redirect applies to two cases: a between-forms relationship that is a user or
                // add-row relationship, or an inner user relationship whose object is the current
                // form.
                if (FormRelationEnums.relationApplicationType.between.getKey().equals(cacheRelationBean.getApplicationType()) && (cacheRelationBean.isUserRelation() || cacheRelationBean.isIncreaseRowRelation())) {
                    needRedirect = true;
                }
                if (FormRelationEnums.relationApplicationType.inner.getKey().equals(cacheRelationBean.getApplicationType()) && cacheRelationBean.isUserRelation() && FormRelationEnums.RelationObjType.RELATION_CURRENT_FORM.getKey().equals(cacheRelationBean.getRelationObjType())) {
                    needRedirect = true;
                }
                if (needRedirect) {
                    cap4FormBusinessRelationManager.redirectBusiness(businessRedirectDataBean, cacheRelationBean);
                }
            }

            // Example: user 5 importing business config 9 stores the ids under "5_9_relation".
            // mergeRedirectData, finalSaveRedirectData and clearBusinessData read that key back.
            AppContext.putSessionContext(AppContext.currentUserId() + "_" + businessDataBean.getBizConfigBean().getId() + "_relation", relationIdList);
        }

        //数据触发从内存获取
        List<FormTriggerBean> importTriggerList = new ArrayList<FormTriggerBean>(businessDataBean.getTriggerBeanList());
        if (Strings.isNotEmpty(importTriggerList)) {
            List<Long> triggerIdList = new ArrayList<Long>();
            for (FormTriggerBean triggerBean : importTriggerList) {
                // Data-magic triggers are neither redirected nor recorded, so the later steps
                // never touch them.
                if (triggerBean.isDataMagic()) {
                    continue;
                }
                FormTriggerBean cacheTriggerBean = cap4FormCacheManager.getFormTriggerBean(triggerBean.getId());
                cacheTriggerBean.redirectBusiness(businessRedirectDataBean);
                // Swaps the imported bean for the redirected cached bean. Later code that reads
                // BusinessDataBean's trigger list then sees the redirected state. The id is the
                // same, so the recorded id still resolves.
                businessDataBean.getTriggerBeanList().remove(triggerBean);
                businessDataBean.getTriggerBeanList().add(cacheTriggerBean);
                triggerIdList.add(triggerBean.getId());
            }
            AppContext.putSessionContext(AppContext.currentUserId() + "_" + businessDataBean.getBizConfigBean().getId() + "_trigger", triggerIdList);
        }
    }

    @Override
    public void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, BizConfigBean bizConfigBean) throws BusinessException {
        List<Map<String, Object>> redirectMapList = redirectData.get("businessRelation");
        if (Strings.isEmpty(redirectMapList)) {
            return;
        }

        Map<Long, List<Map<String, Object>>> assortedRedirectMap = new HashMap<Long, List<Map<String, Object>>>();
        for (Map<String, Object> map : redirectMapList) {
            Long sourceId = Long.valueOf(map.get("sourceId").toString());
            List<Map<String, Object>> list = assortedRedirectMap.get(sourceId);
            if (list == null) {
                list = new ArrayList<Map<String, Object>>();
                assortedRedirectMap.put(sourceId, list);
            }
            list.add(map);
        }

        // Only ids that redirectBusiness recorded are considered. Grouped maps whose sourceId
        // matches no recorded id are ignored, and recorded ids with no maps are left unchanged.
        List<Long> relationIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_relation");
        if (Strings.isNotEmpty(relationIdList)) {
            for (Long relationId : relationIdList) {
                FormRelationshipBean relationBean = cap4FormCacheManager.getFormRelationshipBean(relationId);
                List<Map<String, Object>> redirectMap = assortedRedirectMap.get(relationId);
                if (redirectMap != null && !redirectMap.isEmpty()) {
                    cap4FormBusinessRelationManager.updateRedirectData(redirectMap, relationBean);
                }
            }
        }

        // The same lookup is used for triggers. The update happens on the cached trigger bean,
        // which finalSaveRedirectData later reads and persists.
        List<Long> triggerIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_trigger");
        if (Strings.isNotEmpty(triggerIdList)) {
            for (Long triggerId : triggerIdList) {
                FormTriggerBean triggerBean = cap4FormCacheManager.getFormTriggerBean(triggerId);
                List<Map<String, Object>> redirectMap = assortedRedirectMap.get(triggerId);
                if (redirectMap != null && !redirectMap.isEmpty()) {
                    triggerBean.updateRedirectData(redirectMap);
                }
            }
        }
    }

    @Override
    public void finalSaveRedirectData(BizConfigBean bizConfigBean) throws BusinessException {
        List<Long> relationIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_relation");
        if (Strings.isNotEmpty(relationIdList)) {
            List<CtpFormula> ctpFormulaList = new ArrayList<CtpFormula>();
            List<CtpFormula> newFormulaList = new ArrayList<CtpFormula>();
            for (Long relationId : relationIdList) {
                FormRelationshipBean relationBean = cap4FormCacheManager.getFormRelationshipBean(relationId);
                if (!(relationBean.isUserRelation() || relationBean.isIncreaseRowRelation())) {
                    continue;
                }
                FormBean formBean = cap4FormCacheManager.getForm(relationBean.getSourceFormId());
                for (FormRelationshipMapBean relationshipMapBean : relationBean.getRelationMapList()) {
                    // For each condition, the old cached formula is queued for deletion, and a
                    // replacement built from the condition text of the possibly redirected
                    // relationship is queued for insertion.
                    if (relationshipMapBean.getConditionFormulaId() != 0) {
                        ctpFormulaList.add(cap4FormCacheManager.getFormula(relationshipMapBean.getConditionFormulaId()));
                        CtpFormula ctpFormula = formBean.newCTPFormula4Save(relationshipMapBean.getConditionFormula(), 2);
                        newFormulaList.add(ctpFormula);
                    }
                }
            }
            // The two lists grow in step, so checking one of them is enough. The old rows are
            // deleted before the new ones are inserted.
            if (Strings.isNotEmpty(ctpFormulaList)) {
                formulaDAO.deleteList(ctpFormulaList);
                formulaDAO.insertList(newFormulaList);
            }
        }

        List<Long> triggerIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_trigger");
        if (Strings.isNotEmpty(triggerIdList)) {
            // For each recorded trigger, the cached formulas that still exist are replaced with
            // the trigger's current formula list. Its relation row is replaced by deleting by id
            // and saving a fresh record.
            for (Long triggerId : triggerIdList) {
                FormTriggerBean triggerBean = cap4FormCacheManager.getFormTriggerBean(triggerId);
                List<FormFormulaBean> formulaList = triggerBean.getFormulaList();
                List<CtpFormula> ctpFormulas = new ArrayList<CtpFormula>();
                for (FormFormulaBean formula : formulaList) {
                    CtpFormula ctpFormula = cap4FormCacheManager.getFormula(formula.getFormulaId());
                    if (ctpFormula != null) {
                        ctpFormulas.add(ctpFormula);
                    }
                }
                formulaDAO.deleteList(ctpFormulas);
                formulaDAO.insertList(triggerBean.getCtpFormulaList());

                cap4FormBusinessRelationDAO.deleteById(triggerBean.getId());
                CAPFormBusinessRelation businessRelation = triggerBean.toCAPFormBusinessRelation();
                cap4FormBusinessRelationDAO.save(businessRelation);

                // Makes sure the trigger record table named after the trigger's source form
                // exists.
                FormBean sourceForm = cap4FormCacheManager.getForm(triggerBean.getSourceFormId());
                cap4FormTriggerRecordDAO.createTriggerRecordTable(FormTriggerUtil.getTriggerRecordName(sourceForm));
            }
        }
    }

    @Override
    public void clearBusinessData(BizConfigBean bizConfigBean) {
        List<CtpFormula> ctpFormulas = new ArrayList<CtpFormula>();
        List<CAPFormBusinessRelation> capFormBusinessRelations = new ArrayList<CAPFormBusinessRelation>();

        try {
            // The ids must be read before clearSessionContent runs, because that call removes
            // these same keys.
            List<Long> relationIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_relation");
            List<Long> triggerIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_trigger");

            clearSessionContent(bizConfigBean.getId());

            if (Strings.isNotEmpty(relationIdList)) {
                AppContext.removeSessionArrribute(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_relation");
                for (Long relationId : relationIdList) {
                    FormRelationshipBean formRelationshipBean = cap4FormCacheManager.getFormRelationshipBean(relationId);
                    // A relationship that is no longer cached is skipped. Triggers are looked up
                    // without such a check.
                    if (formRelationshipBean == null) {
                        continue;
                    }
                    List<FormRelationshipMapBean> relationshipMapList = formRelationshipBean.getRelationMapList();
                    for (FormRelationshipMapBean relationship : relationshipMapList) {
                        Long formulaId = relationship.getConditionFormulaId();
                        if (formulaId != 0) {
                            CtpFormula ctpFormula = cap4FormCacheManager.getFormula(formulaId);
                            if (null != ctpFormula) {
                                ctpFormulas.add(ctpFormula);
                            }
                        }
                    }
                    capFormBusinessRelations.add(formRelationshipBean.toCAPFormBusinessRelation());
                }

            }
            if (Strings.isNotEmpty(triggerIdList)) {
                AppContext.removeSessionArrribute(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_trigger");
                for (Long id : triggerIdList) {
                    FormTriggerBean triggerBean = cap4FormCacheManager.getFormTriggerBean(id);

                    List<FormFormulaBean> formulaList = triggerBean.getFormulaList();

                    for (FormFormulaBean formula : formulaList) {
                        CtpFormula ctpFormula = cap4FormCacheManager.getFormula(formula.getFormulaId());
                        if (ctpFormula != null) {
                            ctpFormulas.add(ctpFormula);
                        }
                    }
                    capFormBusinessRelations.add(triggerBean.toCAPFormBusinessRelation());

                    FormBean sourceForm = cap4FormCacheManager.getForm(triggerBean.getSourceFormId());
                    // The record table is dropped per trigger while looping, before the batch
                    // deletes below. A failure here therefore leaves the formulas and relation
                    // rows in place.
                    cap4FormTriggerRecordDAO.dropRecordTable(FormTriggerUtil.getTriggerRecordName(sourceForm));
                }
            }
            // The batch deletes run once, after both loops have finished collecting.
            if (!ctpFormulas.isEmpty()) {
                formulaDAO.deleteList(ctpFormulas);
            }
            if (!capFormBusinessRelations.isEmpty()) {
                cap4FormBusinessRelationDAO.delete(capFormBusinessRelations);
            }
        } catch (Exception e) {
            logger.info("取消安装回滚数据异常：" + e.getMessage(), e);
        }
    }

    /**
     * Removes both session id lists for the current user and the given business config. It is
     * called by rollBackImportData and clearBusinessData.
     */
    private void clearSessionContent(Long bizConfigId) {
        AppContext.removeSessionArrribute(AppContext.currentUserId() + "_" + bizConfigId + "_relation");
        AppContext.removeSessionArrribute(AppContext.currentUserId() + "_" + bizConfigId + "_trigger");
    }

    /**
     * Setter used to inject the cache manager, which every other method depends on.
     */
    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    /**
     * Setter for the DAO used for relation-row deletes and saves in finalSaveRedirectData and
     * clearBusinessData.
     */
    public void setCap4FormBusinessRelationDAO(CAP4FormBusinessRelationDAO cap4FormBusinessRelationDAO) {
        this.cap4FormBusinessRelationDAO = cap4FormBusinessRelationDAO;
    }

    /**
     * Setter for the formula DAO, which handles formula deletes and inserts.
     */
    public void setFormulaDAO(FormulaDAO formulaDAO) {
        this.formulaDAO = formulaDAO;
    }

    /**
     * Setter for the DAO that creates and drops trigger record tables.
     */
    public void setCap4FormTriggerRecordDAO(CAP4FormTriggerRecordDAO cap4FormTriggerRecordDAO) {
        this.cap4FormTriggerRecordDAO = cap4FormTriggerRecordDAO;
    }

    /**
     * Setter for the manager that performs relationship redirects and applies merged redirect
     * data.
     */
    public void setCap4FormBusinessRelationManager(CAP4FormBusinessRelationManager cap4FormBusinessRelationManager) {
        this.cap4FormBusinessRelationManager = cap4FormBusinessRelationManager;
    }
}
