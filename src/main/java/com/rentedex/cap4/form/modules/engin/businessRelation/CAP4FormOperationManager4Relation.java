/*
 * Checks whether a form design change would break a form relation that refers to the form, and
 * reports any conflict in a ResultInfoVO. onFieldInfoChange loads the form's two-way relations and
 * checks the non-inner ones itself. It then passes the relations whose object is the current form
 * to fieldInfoChange4RelationCurrentForm and the other inner relations to fieldInfoChangeMagic,
 * and all three write into one shared result object. checkView4Delete and checkTable4Delete scan
 * relations whose target is this form for references to a view id or a table name. When the caller
 * passes from = "maintenance", hits are gathered as tip entries instead of ending the check with a
 * message.
 */
package com.rentedex.cap4.form.modules.engin.businessRelation;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormOperationBaseManager;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.form.vo.ResultInfoVO;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Each check starts from a successful ResultInfoVO and sets success to false when it finds a
 * reference. Both relation managers must be injected through their setters before a check runs.
 */
public class CAP4FormOperationManager4Relation extends CAP4FormOperationBaseManager {
    /**
     * Source of business relations: the two-way list used by the field checks, and the relations
     * targeting a form used by the view and table checks. It is set only through its setter.
     */
    private CAP4FormBusinessRelationManager cap4FormBusinessRelationManager;
    /**
     * Supplies the relation map beans that the second phase of checkView4Delete scans. It stays
     * null until setCap4MagicManager is called.
     */
    private ICAP4MagicManager cap4MagicManager;

    /**
     * Fixed ordering value 6 that this manager reports.
     */
    public Integer getSort() {
        return 6;
    }

    @Override
    public String getId() {
        // Constant key this manager reports as its id.
        return "relation";
    }

    /**
     * Decides whether the field named by param "name" may be updated or deleted. The result stays
     * successful when the field is unknown or no two-way relation exists. Otherwise each matching
     * reference sets success to false. Outside maintenance mode the first hit writes a message and
     * ends the check; in maintenance mode each hit adds a tip and the scan continues.
     */
    @Override
    public ResultInfoVO onFieldInfoChange(FormBean formBean, Map<String, Object> param) throws BusinessException {
    	ResultInfoVO resultInfoVO = new ResultInfoVO(true);
        String fieldName = ParamUtil.getString(param, "name");
        FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
        // An unknown field name leaves nothing to check, so the untouched successful result is
        // returned.
        if(formFieldBean==null){
            return resultInfoVO;
        }
        String handleType = ParamUtil.getString(param, "handleType");
        // Only the exact value "delete" counts as deletion. Any other or missing handleType is
        // treated as an update, which changes the operation label placed in every message below.
        boolean deleteFlag = "delete".equals(handleType);

        String from = ParamUtil.getString(param, "from");
        String handleTips = deleteFlag ? ResourceUtil.getString("form.datamatch.del.label") : ResourceUtil.getString("form.oper.update.label");
        // 获取该字段对应的表名
        FormTableBean formTableBean = formBean.getTableByTableName(formFieldBean.getOwnerTableName());
        // Aliases a and b name the source-side and target-side tables inside relation condition
        // formulas. Each is built by replacing the first occurrence of the table-type suffix plus
        // underscore with the letter. For example, with suffix sfx and table sfx_7, aShortName is
        // a7 and bShortName is b7.
        String aShortName = "";
        String bShortName = "";

        // Master and detail tables use different suffixes, so the table type picks which suffix is
        // replaced. A field whose owner table cannot be found has no table to read here.
        if (formTableBean.isMainTable()) {
            aShortName = StringUtils.replaceOnce(formTableBean.getTableName(), Enums.TableType.MASTER.getTableSufName() + "_", "a");
            bShortName = StringUtils.replaceOnce(formTableBean.getTableName(), Enums.TableType.MASTER.getTableSufName() + "_", "b");
        } else {
            aShortName = StringUtils.replaceOnce(formTableBean.getTableName(), Enums.TableType.SLAVE.getTableSufName() + "_", "a");
            bShortName = StringUtils.replaceOnce(formTableBean.getTableName(), Enums.TableType.SLAVE.getTableSufName() + "_", "b");
        }
        // Relations in both directions are fetched, so the current form may be either the source
        // or the target of each one.
        List<FormRelationshipBean> formRelationshipBeanList = cap4FormBusinessRelationManager.selectTwoWayRelation(formBean.getId());
        if (Strings.isEmpty(formRelationshipBeanList)) {
            return resultInfoVO;
        }
        // These two lists are filled during the loop and checked only after it. Relations to the
        // current form are checked first and the remaining inner relations second; the second
        // check is skipped when the first one stops with a message.
        List<FormRelationshipBean> innerShip = new ArrayList<>();
        List<FormRelationshipBean> relationCurrentForm = new ArrayList<>();
        for (FormRelationshipBean temp : formRelationshipBeanList) {
            // Inner relations are only sorted here. Every check in the rest of this loop body
            // applies to non-inner relations.
            if (FormRelationEnums.relationApplicationType.inner.getKey().equals(temp.getApplicationType())) {
                if(FormRelationEnums.RelationObjType.RELATION_CURRENT_FORM.getKey().equals(temp.getRelationObjType())){
                    relationCurrentForm.add(temp);
                }else {
                    innerShip.add(temp);
                }
                continue;
            }
            List<FormRelationshipMapBean> relationMapList = temp.getRelationMapList();
            // isSource picks the side of each mapping where the field is looked up: the key when
            // this form is the source, the value when it is the target.
            boolean isSource = true;
            for (FormRelationshipMapBean mapBean : relationMapList) {
                // The comparison uses the relation's target form id, so the result depends on the
                // relation and not on the map bean being scanned.
                if (formBean.getId().equals(temp.getTargetFormId())) {
                    isSource = false;
                }
                List<Map<String, String>> relationFieldMap = mapBean.getRelationFieldMap();
                // Each map in relationFieldMap is one mapping row. A row is a hit when the key or
                // value chosen by isSource contains the field name as a substring.
                for (Map<String, String> map : relationFieldMap) {
                    boolean isContain = false;
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        if (isSource) {
                            if (entry.getKey().contains(fieldName)) {
                                isContain = true;
                                break;
                            }
                        } else {
                            if (entry.getValue().contains(fieldName)) {
                                isContain = true;
                                break;
                            }
                        }
                    }
                    if (isContain) {
                    	resultInfoVO.setSuccess(false);
                        // In maintenance mode the tip records form name, id, type, module label,
                        // relation name and setting label, and the scan moves on to the next
                        // mapping row. In other modes the first hit ends the whole check.
                        if("maintenance".equals(from)) {
                            resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                    , "业务关系-关联", temp.getName(), "映射设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                            continue;
                        }
                    	// The message names the relation and carries the update or delete label
                    	// from handleTips.
                    	resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为映射字段，不能" + handleTips + "！");
                        return resultInfoVO;
                    }
                }
                FormFormulaBean formFormulaBean = mapBean.getConditionFormula();
                if (formFormulaBean != null) {
                    // Formulas refer to fields as alias dot name, for example a7.field0001 on the
                    // source side or b7.field0001 on the target side. The lookup string is built
                    // the same way, using isSource to choose the alias.
                    String finalFieldName = (isSource ? aShortName : bShortName) + "." + fieldName;
                    if (formFormulaBean != null && formFormulaBean.isInThisFormula(finalFieldName)) {
                    	resultInfoVO.setSuccess(false);
                        // The setting label defaults to the selector system condition text. A
                        // system relation replaces it, and an increase-row relation replaces it
                        // only when the relation is not a system relation.
                        String conditionType = "选择器设置-系统条件";
                        if(temp.isSystemRelation()){
                            conditionType = "关联条件";
                        }else if(temp.isIncreaseRowRelation()){
                            conditionType = "筛选条件";
                        }
                        // In maintenance mode this branch has no continue, so the scan goes on to
                        // the control-trigger check of the same map bean.
                        if("maintenance".equals(from)) {
                            resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                    , "业务关系-关联", temp.getName(), conditionType, formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                        }else{
                            resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为" + conditionType + "，不能" + handleTips + "！");
                            return resultInfoVO;
                        }
                    }
                }
                // Control triggers are checked on both source and target side; a null trigger set
                // is skipped.
                List<SimpleObjectBean> controlTriggerSet = mapBean.getControlTriggerSet();
                if(null != controlTriggerSet){
                    for (SimpleObjectBean simpleObjectBean : controlTriggerSet) {
                        if (simpleObjectBean.getName().contains(fieldName)) {
                        	resultInfoVO.setSuccess(false);
                            if("maintenance".equals(from)) {
                                resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                        , "业务关系-关联", temp.getName(), "选择器设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                                continue;
                            }
                        	resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为了控件触发，不能" + handleTips + "！");
                            return resultInfoVO;
                        }
                    }
                }

                // Selector lists, query fields and sort fields are read only when this form is the
                // relation's target.
                if (!isSource) {
                    if(temp.isUserRelation()) {
                        List<SimpleObjectBean> showFieldList = mapBean.getShowFieldList();
                        // A user relation's map bean must carry a non-null showFieldList, because
                        // it is iterated without a check.
                        for (SimpleObjectBean simpleObjectBean : showFieldList) {
                            if (simpleObjectBean.getName().contains(fieldName)) {
                            	resultInfoVO.setSuccess(false);
                                if("maintenance".equals(from)) {
                                    resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                            , "业务关系-关联", temp.getName(), "选择器设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                                    continue;
                                }
                            	resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为了选择器列表，不能" + handleTips + "！");
                                return resultInfoVO;
                            }
                        }
                        List<SimpleObjectBean> queryFieldList = mapBean.getQueryFieldList();
                        // Query fields are scanned only when Strings.isNotEmpty accepts the list.
                        if(Strings.isNotEmpty(queryFieldList)){
                            for (SimpleObjectBean simpleObjectBean : queryFieldList) {
                                if (simpleObjectBean.getName().contains(fieldName)) {
                                	resultInfoVO.setSuccess(false);
                                    if("maintenance".equals(from)) {
                                        resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                                , "业务关系-关联", temp.getName(), "选择器设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                                        continue;
                                    }
                                	resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为了筛选条件，不能" + handleTips + "！");
                                    return resultInfoVO;
                                }
                            }
                        }
                    }

                    // Sort fields are checked only for increase-row relations, and only when the
                    // list is non-empty.
                    if(temp.isIncreaseRowRelation()){
                        List<SimpleObjectBean> sortFieldList = mapBean.getSortFieldList();
                        if(Strings.isNotEmpty(sortFieldList)){
                            for (SimpleObjectBean simpleObjectBean : sortFieldList) {
                                if (simpleObjectBean.getName().contains(fieldName)) {
                                	resultInfoVO.setSuccess(false);
                                    if("maintenance".equals(from)) {
                                        resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                                , "业务关系-关联", temp.getName(), "选择器设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                                        continue;
                                    }
                                	resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为了排序设置，不能" + handleTips + "！");
                                    return resultInfoVO;
                                }
                            }
                        }
                    }
                }
            }
        }
        // A false return means a non-maintenance hit has already written the message, so the
        // inner-relation check is skipped. In maintenance mode the helper returns true, and tips
        // from every phase pile up in the same result.
        if(!fieldInfoChange4RelationCurrentForm(resultInfoVO,formBean,formFieldBean,handleTips,from,relationCurrentForm)){
            return resultInfoVO;
        }
        // This last check can mark the result as needing confirmation rather than refusing. Its
        // outcome exists only in resultInfoVO.
        fieldInfoChangeMagic(resultInfoVO,formBean,formFieldBean,deleteFlag,from,innerShip);

        return resultInfoVO;
    }

    /**
     * Checks relations whose related object is the current form itself. Source and target are the
     * same form, so a mapping row matches on either its key or its value, and formulas are
     * searched for the bare field name with no a or b alias. Returns false only when a
     * non-maintenance hit has set the message. Maintenance hits only add tips, so the method then
     * returns true.
     */
    private boolean fieldInfoChange4RelationCurrentForm(ResultInfoVO resultInfoVO, FormBean formBean,FormFieldBean formFieldBean,String handleTips,String from, List<FormRelationshipBean> relationCurrentFormList){
        for (FormRelationshipBean temp : relationCurrentFormList) {
            List<FormRelationshipMapBean> relationMapList = temp.getRelationMapList();
            for (FormRelationshipMapBean mapBean : relationMapList) {
                List<Map<String, String>> relationFieldMap = mapBean.getRelationFieldMap();
                for (Map<String, String> map : relationFieldMap) {
                    boolean isContain = false;
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        // The key is tested first, then the value; a match on either marks the
                        // row.
                        if (entry.getKey().contains(formFieldBean.getName())) {
                            isContain = true;
                            break;
                        }else if(entry.getValue().contains(formFieldBean.getName())){
                            isContain = true;
                            break;
                        }
                    }
                    if (isContain) {
                        resultInfoVO.setSuccess(false);
                        if("maintenance".equals(from)) {
                            resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                    , "业务关系-关联", temp.getName(), "映射设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                            continue;
                        }
                        resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为映射字段，不能" + handleTips + "！");
                        return false;
                    }
                }
                // User relations check the condition formula, the selector list and the query
                // fields, then continue to the next map bean. Collect formulas and sort fields are
                // therefore checked only for other relation kinds.
                if(temp.isUserRelation()) {
                    FormFormulaBean formFormulaBean = mapBean.getConditionFormula();
                    if(formFormulaBean!= null && formFormulaBean != null && formFormulaBean.isInThisFormula(formFieldBean.getName())) {
                        resultInfoVO.setSuccess(false);
                        // In maintenance mode a formula hit adds a tip and the scan falls through
                        // to the selector list of the same map bean.
                        if("maintenance".equals(from)) {
                            resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                    , "业务关系-关联", temp.getName(), (temp.isUserRelation() ? "选择器设置-系统条件" : "关联条件"), formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                        }else{
                            resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为" + (temp.isUserRelation() ? "选择器设置-系统条件" : "关联条件") + "，不能" + handleTips + "！");
                            return false;
                        }
                    }
                    // The selector list is iterated directly, so a user relation's map bean needs
                    // a non-null showFieldList.
                    List<SimpleObjectBean> showFieldList = mapBean.getShowFieldList();
                    for (SimpleObjectBean simpleObjectBean : showFieldList) {
                        if (simpleObjectBean.getName().contains(formFieldBean.getName())) {
                            resultInfoVO.setSuccess(false);
                            if("maintenance".equals(from)) {
                                resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                        , "业务关系-关联", temp.getName(), "选择器设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                                continue;
                            }
                            resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为了选择器列表，不能" + handleTips + "！");
                            return false;
                        }
                    }
                    // Query fields are scanned only when Strings.isNotEmpty accepts the list.
                    List<SimpleObjectBean> queryFieldList = mapBean.getQueryFieldList();
                    if(Strings.isNotEmpty(queryFieldList)){
                        for (SimpleObjectBean simpleObjectBean : queryFieldList) {
                            if (simpleObjectBean.getName().contains(formFieldBean.getName())) {
                                resultInfoVO.setSuccess(false);
                                if("maintenance".equals(from)) {
                                    resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                            , "业务关系-关联", temp.getName(), "选择器设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                                    continue;
                                }
                                resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为了筛选条件，不能" + handleTips + "！");
                                return false;
                            }
                        }
                    }
                    continue;
                }
                // Collect formulas are keyed by Long, but only the formula values are read; null
                // values are skipped and an empty map is ignored.
                Map<Long, FormFormulaBean> collectFormula = mapBean.getCollectFormulaBean();
                if(collectFormula != null && collectFormula.size()>0){
                    for (Map.Entry<Long, FormFormulaBean> entry : collectFormula.entrySet()) {
                        if(entry.getValue()!=null && entry.getValue().isInThisFormula(formFieldBean.getName())){
                            resultInfoVO.setSuccess(false);
                            if("maintenance".equals(from)) {
                                resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                        , "业务关系-关联", temp.getName(), "汇总公式", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                                continue;
                            }
                            resultInfoVO.setMsg("字段参与【" + temp.getName() + "】关联的汇总公式，不能" + handleTips + "！");
                            return false;
                        }
                    }
                }
                // Sort fields are read without an emptiness check, so map beans of non-user
                // relations need a non-null sortFieldList.
                List<SimpleObjectBean> sortFieldList = mapBean.getSortFieldList();
                for (SimpleObjectBean simpleObjectBean : sortFieldList) {
                    if (simpleObjectBean.getName().contains(formFieldBean.getName())) {
                        resultInfoVO.setSuccess(false);
                        if("maintenance".equals(from)) {
                            resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                    , "业务关系-关联", temp.getName(), "排序设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                            continue;
                        }
                        resultInfoVO.setMsg("字段参与【" + temp.getName() + "】关联的排序设置，不能" + handleTips + "！");
                        return false;
                    }
                }
            }
        }
        // Reaching the end means no hit stopped the scan, whether or not any tips were added.
        return true;
    }

    /**
     * Checks the inner relations that do not point at the current form. Mapping rows,
     * selector-list fields and sort fields on the target side set needConfirm with a message
     * asking whether to continue. Condition formulas and query fields set a plain refusal instead.
     * The method returns nothing; every outcome is written to resultInfoVO, and a return ends the
     * scan at the first non-maintenance hit that returns.
     */
    private void fieldInfoChangeMagic(ResultInfoVO resultInfoVO, FormBean formBean, FormFieldBean fieldName, boolean deleteFlag,String from,List<FormRelationshipBean> innerShipBean) throws BusinessException {
        for (FormRelationshipBean temp : innerShipBean) {
            List<FormRelationshipMapBean> relationMapList = temp.getRelationMapList();
            boolean isSource = true;
            String handleTips = deleteFlag ? ResourceUtil.getString("form.datamatch.del.label") : ResourceUtil.getString("form.oper.update.label");
            String aShortName = "";
            String bShortName = "";

            // 获取该字段对应的表名
            FormTableBean formTableBean = formBean.getTableByTableName(fieldName.getOwnerTableName());
            // Same alias derivation as in onFieldInfoChange: a or b replaces the first
            // suffix-plus-underscore in the owner table name.
            if (formTableBean.isMainTable()) {
                aShortName = StringUtils.replaceOnce(formTableBean.getTableName(), Enums.TableType.MASTER.getTableSufName() + "_", "a");
                bShortName = StringUtils.replaceOnce(formTableBean.getTableName(), Enums.TableType.MASTER.getTableSufName() + "_", "b");
            } else {
                aShortName = StringUtils.replaceOnce(formTableBean.getTableName(), Enums.TableType.SLAVE.getTableSufName() + "_", "a");
                bShortName = StringUtils.replaceOnce(formTableBean.getTableName(), Enums.TableType.SLAVE.getTableSufName() + "_", "b");
            }

            for (FormRelationshipMapBean mapBean : relationMapList) {
                // The target form id is read through the map bean's reference to its relation
                // rather than from temp.
                Long targetFormId = mapBean.getRelationshipBean().getTargetFormId();
                if (formBean.getId().equals(targetFormId)) {
                    isSource = false;
                }
                List<Map<String, String>> relationFieldMap = mapBean.getRelationFieldMap();
                for (Map<String, String> map : relationFieldMap) {
                    boolean isContain = false;
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        if (isSource) {
                            if (entry.getKey().contains(fieldName.getName())) {
                                isContain = true;
                                break;
                            }
                        } else {
                            if (entry.getValue().contains(fieldName.getName())) {
                                isContain = true;
                                break;
                            }
                        }
                    }
                    if (isContain) {
                        resultInfoVO.setSuccess(false);
                        if("maintenance".equals(from)) {
                            resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                    , "数据魔方-关联", temp.getName(), "映射设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                            continue;
                        }
                        // Here a mapping hit asks for confirmation instead of refusing.
                        // needConfirm is set together with success false and the confirm message.
                        resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为映射字段，请确认是否继续" + handleTips + "！");
                        resultInfoVO.setNeedConfirm(true);
                        return;
                    }
                }
                // When this form is the target of a system relation,
                // FormUtil.getRelationFormulaFieldMap splits the condition formula into a field
                // map, and the field must equal one of its values exactly. In every other case the
                // alias-prefixed substring lookup in the else branch is used.
                if (temp.isSystemRelation() && !isSource) {
                    FormFormulaBean formFormulaBean = mapBean.getConditionFormula();
                    if(formFormulaBean != null){
                        Map<String, String> contionFieldMap = FormUtil.getRelationFormulaFieldMap(formFormulaBean);
                        for (Map.Entry<String, String> c : contionFieldMap.entrySet()) {
                            if (c.getValue().equals(fieldName.getName())) {
                                resultInfoVO.setSuccess(false);
                                if("maintenance".equals(from)) {
                                    resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                            , "数据魔方-关联", temp.getName(), (temp.isUserRelation() ? "选择器设置-筛选条件" : "关联条件"), formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                                }else{
                                    resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为" + (temp.isUserRelation() ? "选择器设置-筛选条件" : "关联条件") + "，不能" + handleTips + "！");
                                    return;
                                }
                                // After a maintenance tip, this break stops only the scan of this
                                // formula's fields. The remaining checks of the map bean still
                                // run.
                                break;
                            }
                        }
                    }
                } else {
                    FormFormulaBean formFormulaBean = mapBean.getConditionFormula();
                    if(formFormulaBean != null){
                        String finalFieldName = (isSource ? aShortName : bShortName) + "." + fieldName.getName();
                        if (formFormulaBean != null && formFormulaBean.isInThisFormula(finalFieldName)) {
                            resultInfoVO.setSuccess(false);

                            if("maintenance".equals(from)) {
                                resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                        , "数据魔方-关联", temp.getName(), (temp.isUserRelation() ? "选择器设置-筛选条件" : "关联条件"), formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                            }else{
                                // Message label: user relation first, then increase-row relation,
                                // otherwise the relation condition text.
                                String text = "关联条件";
                                if(temp.isUserRelation()){
                                    text = "选择器设置-筛选条件";
                                }else if(temp.isIncreaseRowRelation()){
                                    text = "筛选条件";
                                }
                                resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为"+text+"，不能" + handleTips + "！");
                                return;
                            }
                        }
                    }
                }
                // Control triggers are checked here only on the source side and only for deletion,
                // so an update skips this check.
                if (isSource && deleteFlag) {
                    List<SimpleObjectBean> controlTriggerSet = mapBean.getControlTriggerSet();
                    if(controlTriggerSet!=null){
                        for (SimpleObjectBean simpleObjectBean : controlTriggerSet) {
                            if (simpleObjectBean.getName().contains(fieldName.getName())) {
                                resultInfoVO.setSuccess(false);
                                if("maintenance".equals(from)) {
                                    resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                            , "业务关系-关联", temp.getName(), "选择器设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                                    continue;
                                }
                                resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为了控件触发，不能" + handleTips + "！");
                            }
                        }
                    }
                }

                // The target-side checks follow onFieldInfoChange. Selector-list and sort hits ask
                // for confirmation, while query-field hits refuse.
                if (!isSource) {
                    if(temp.isUserRelation()) {
                        List<SimpleObjectBean> showFieldList = mapBean.getShowFieldList();
                        for (SimpleObjectBean simpleObjectBean : showFieldList) {
                            if (simpleObjectBean.getName().contains(fieldName.getName())) {
                                resultInfoVO.setSuccess(false);
                                if("maintenance".equals(from)) {
                                    resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                            , "数据魔方-关联", temp.getName(), "选择器设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                                    continue;
                                }
                                resultInfoVO.setNeedConfirm(true);
                                resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为了选择器列表，请确认是否继续" + handleTips + "！");
                                return;
                            }
                        }
                        // Query fields are scanned only when Strings.isNotEmpty accepts the list;
                        // a hit ends the check without asking for confirmation.
                        List<SimpleObjectBean> queryFieldList = mapBean.getQueryFieldList();
                        if(Strings.isNotEmpty(queryFieldList)){
                            for (SimpleObjectBean simpleObjectBean : queryFieldList) {
                                if (simpleObjectBean.getName().contains(fieldName.getName())) {
                                    resultInfoVO.setSuccess(false);
                                    if("maintenance".equals(from)) {
                                        resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                                , "业务关系-关联", temp.getName(), "选择器设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                                        continue;
                                    }
                                    resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为了筛选条件，不能" + handleTips + "！");
                                    return;
                                }
                            }
                        }
                    }

                    // Sort fields are checked only for increase-row relations with a non-empty
                    // sort list.
                    if(temp.isIncreaseRowRelation()){
                        List<SimpleObjectBean> sortFieldList = mapBean.getSortFieldList();
                        if(Strings.isNotEmpty(sortFieldList)){
                            for (SimpleObjectBean simpleObjectBean : sortFieldList) {
                                if (simpleObjectBean.getName().contains(fieldName.getName())) {
                                    resultInfoVO.setSuccess(false);
                                    if("maintenance".equals(from)) {
                                        resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType())
                                                , "业务关系-关联", temp.getName(), "选择器设置", formBean.getId().toString(), Enums.CheckCategory.BUSINESS_RELATION.getKey()));
                                        continue;
                                    }
                                    resultInfoVO.setNeedConfirm(true);
                                    resultInfoVO.setMsg("字段被【" + temp.getName() + "】关联设置为了排序设置，确认是否继续" + handleTips + "！");
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refuses deletion of view viewId when something still refers to it. Two sources are checked:
     * relations that target this form, then the magic relation beans of this form. View references
     * are stored as strings and matched by checking whether they contain viewId.toString(); for id
     * 42 this tests whether "42" appears in the stored value. A hit among business relations
     * returns at once, and the magic phase reports only its first hit.
     */
    @Override
    public ResultInfoVO checkView4Delete(FormBean formBean, Long viewId) throws BusinessException {
    	ResultInfoVO resultInfoVO = new ResultInfoVO(true);
        // 检查 业务管理模块
        List<FormRelationshipBean> relationshipBeanList = cap4FormBusinessRelationManager.getFormRelationshipBeanByTargetFormId(formBean.getId());
        if (relationshipBeanList != null) {
            for (FormRelationshipBean temp : relationshipBeanList) {
                // Non-inner relations and relations to the current form are checked; other inner
                // relations are skipped in this phase.
                if (!FormRelationEnums.relationApplicationType.inner.getKey().equals(temp.getApplicationType())
                 || FormRelationEnums.RelationObjType.RELATION_CURRENT_FORM.getKey().equals(temp.getRelationObjType())) {
                    List<FormRelationshipMapBean> relationMapList = temp.getRelationMapList();
                    for (FormRelationshipMapBean mapBean : relationMapList) {
                        // User relations refer to views through two switches: viewThrough for the
                        // PC and phone form views, and listThrough for the list views. Each switch
                        // counts only when it equals 1.
                        if(temp.isUserRelation()){
                            if(mapBean.getViewThrough() == 1){
                                String pcView = mapBean.getPcView();
                                String phoneView = mapBean.getPhoneView();
                                if((pcView != null && pcView.contains(viewId.toString()))||(phoneView != null && phoneView.contains(viewId.toString()))){
                                	resultInfoVO.setSuccess(false);
                                	resultInfoVO.setMsg(ResourceUtil.getString("form.business.relation.check.form.view.bind.tips", temp.getName()));
                                	return resultInfoVO;
                                }
                            }
                            if(mapBean.getListThrough() == 1){
                                String listPcView = mapBean.getListPcView();
                                String listPhoneView = mapBean.getListPhoneView();
                                if((listPcView != null && listPcView.contains(viewId.toString()))||(listPhoneView != null && listPhoneView.contains(viewId.toString()))){
                                	resultInfoVO.setSuccess(false);
                                    resultInfoVO.setMsg(ResourceUtil.getString("form.business.relation.check.form.view.bind.tips", temp.getName()));
                                    return resultInfoVO;
                                }
                            }
                            // User relations never reach the refresh-operation check below.
                            continue;
                        }
                        // Other relations refer to views through their add and update refresh
                        // operations. Blank values are skipped.
                        String refreshOperationAdd = mapBean.getRefreshOperationAdd();
                        String refreshOperationUpdate = mapBean.getRefreshOperationUpdate();
                        if(Strings.isNotBlank(refreshOperationAdd) && refreshOperationAdd.contains(viewId.toString())){
                        	resultInfoVO.setSuccess(false);
                            resultInfoVO.setMsg(ResourceUtil.getString("form.business.relation.check.form.view.bind.tips", temp.getName()));
                            return resultInfoVO;
                        }
                        if(Strings.isNotBlank(refreshOperationUpdate) && refreshOperationUpdate.contains(viewId.toString())){
                        	resultInfoVO.setSuccess(false);
                            resultInfoVO.setMsg(ResourceUtil.getString("form.business.relation.check.form.view.bind.tips", temp.getName()));
                            return resultInfoVO;
                        }
                    }
                }
            }
        }
        // 检查 数据魔方
        List<FormRelationshipMapBean> magicShipBean = cap4MagicManager.getRelationBeansByFormId(formBean.getId());
        for (FormRelationshipMapBean mapBean : magicShipBean) {
            // The relation name in the message comes from the map bean's reference to its
            // relation.
            FormRelationshipBean temp = mapBean.getRelationshipBean();
            if (mapBean.getViewThrough() == 1) {
                String pcView = mapBean.getPcView();
                String phoneView = mapBean.getPhoneView();
                if ((pcView != null && pcView.contains(viewId.toString())) || (phoneView != null && phoneView.contains(viewId.toString()))) {
                	resultInfoVO.setSuccess(false);
                	resultInfoVO.setMsg(ResourceUtil.getString("form.business.relation.check.form.view.bind.tips", temp.getName()));
                	// break leaves the loop over map beans, so only the first hit is reported and
                	// the method goes on to return the result.
                	break;
                }
            }
            if (mapBean.getListThrough() == 1) {
                String listPcView = mapBean.getListPcView();
                String listPhoneView = mapBean.getListPhoneView();
                if ((listPcView != null && listPcView.contains(viewId.toString())) || (listPhoneView != null && listPhoneView.contains(viewId.toString()))) {
                	resultInfoVO.setSuccess(false);
                	resultInfoVO.setMsg(ResourceUtil.getString("form.business.relation.check.form.view.bind.tips", temp.getName()));
                	break;
                }
            }
        }
        return resultInfoVO;
    }

    /**
     * Refuses deletion of a table when a non-inner user or system relation that targets this form
     * names the table. The match is a substring test of tableName within getTargetTable. The first
     * hit stops the loop, and a null relation list yields success.
     */
    @Override
    public ResultInfoVO checkTable4Delete(FormBean formBean, String tableName) throws BusinessException {
    	ResultInfoVO resultInfoVO = new ResultInfoVO(true);
        List<FormRelationshipBean> relationshipBeanList = cap4FormBusinessRelationManager.getFormRelationshipBeanByTargetFormId(formBean.getId());
        if (relationshipBeanList == null) {
            return resultInfoVO;
        }
        for (FormRelationshipBean temp : relationshipBeanList) {
            if (FormRelationEnums.relationApplicationType.inner.getKey().equals(temp.getApplicationType())) {
                continue;
            }
            // Relations of other kinds are not checked. For user and system relations the target
            // table must be non-null, since contains is called on it directly.
            if(temp.isUserRelation() || temp.isSystemRelation()){
                String targetTable = temp.getTargetTable();
                if (targetTable.contains(tableName)) {
                	resultInfoVO.setSuccess(false);
                	resultInfoVO.setMsg("该明细表已被【" + temp.getName() + "】关联使用，不能删除！");
                    break;
                }
            }
        }
        return resultInfoVO;
    }

    /**
     * Injects the business relation manager that every check in this class reads; no getter is
     * defined.
     */
    public void setCap4FormBusinessRelationManager(CAP4FormBusinessRelationManager cap4FormBusinessRelationManager) {
        this.cap4FormBusinessRelationManager = cap4FormBusinessRelationManager;
    }

    public ICAP4MagicManager getCap4MagicManager() {
        return cap4MagicManager;
    }

    /**
     * Must be called before checkView4Delete, whose second phase dereferences the magic manager.
     */
    public void setCap4MagicManager(ICAP4MagicManager cap4MagicManager) {
        this.cap4MagicManager = cap4MagicManager;
    }
}
