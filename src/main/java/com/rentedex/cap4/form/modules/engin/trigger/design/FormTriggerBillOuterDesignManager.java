/*
 * Design-time manager for triggers that act on target bills. It extends the inherited fill-back
 * handling with a target-bill condition, a sub-row locate expression and a target sub-table. Page
 * maps come in through getActionFromMap and go out through getParamFromAction; each calls the
 * parent first and then adds these extras. initializeActionBean and toJsonObject do the same for
 * stored JSON. The target-bill condition is a formula against the trigger's source form, held as
 * the action's relation condition.
 */
package com.rentedex.cap4.form.modules.engin.trigger.design;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerConditionBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 类<code>FormTriggerBillOuterDesignManager</code>
 * 在表单结构设计过程中按目标单据条件触发的对象
 */
public class FormTriggerBillOuterDesignManager extends FormTriggerAutoBaseDesignManager {

    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerBillOuterDesignManager.class);


    @Override
    public String getId() {
        return FormTriggerBean.TriggerType.BillOuter.getKey();
    }

    @Override
    public String getName() {
        return FormTriggerBean.TriggerType.BillOuter.getText();
    }

    /**
     * 返回该触发器的枚举类型顺序
     * @return 枚举顺序
     */
    public Integer getSort() {
        return FormTriggerBean.TriggerType.BillOuter.ordinal();
    }

    /**
     * 从表单触发器设计界面点保存返回的Map对象，创建表单触发器动作对象
     * 另外处理目标单据条件、子表行定位和目标子表
     *
     * @param triggerBean       当前父触发器
     * @param map 界面返回Map对象
     * @return 表单触发器动作对象
     */
    @Override
    public FormTriggerActionBean getActionFromMap(FormTriggerBean triggerBean, Map<String, String> map) throws BusinessException {
        // The parent sets the id, type, name, DataRight and fill-back list before the extra
        // parameters are added.
        FormTriggerActionBean actionBean = super.getActionFromMap(triggerBean, map);

        FormBean sourceFormBean = this.getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());

        String conditionId = map.get(FormTriggerBean.ActionParam.TargetBill.getKey());
        String conditionValue = map.get(FormTriggerBean.ActionParam.TargetBillValue.getKey());

        // The condition is built only when target-bill formula text was sent; otherwise no
        // relation condition is set here.
        if (Strings.isNotBlank(conditionValue)) {
            FormFormulaBean formulaBean = new FormFormulaBean(sourceFormBean);
            formulaBean.loadFromFormula(conditionValue);
            // Reusing a posted formula id keeps the formula's identity across edits; without one,
            // the id is left as FormFormulaBean sets it.
            if (Strings.isNotBlank(map.get(FormTriggerBean.ActionParam.TargetBillFormulaId.getKey())))
                formulaBean.setFormulaId(Long.parseLong(map.get(FormTriggerBean.ActionParam.TargetBillFormulaId.getKey())));
            triggerBean.addFormula(formulaBean);

            FormTriggerConditionBean targetBillCondition = new FormTriggerConditionBean(triggerBean);
            // An empty condition id gets a fresh long UUID; any other value is parsed as a long.
            targetBillCondition.setId("".equals(conditionId) ? UUIDLong.longUUID() : Long.parseLong(conditionId));
            targetBillCondition.setType(FormTriggerBean.ConditionType.targetBill.getKey());
            // A null formula id is stored as an empty string rather than as the text "null".
            targetBillCondition.setConditionFormulaId(formulaBean.getFormulaId() == null ? "" : ("" + formulaBean.getFormulaId()));
            targetBillCondition.setConditionFormula(formulaBean);
            actionBean.setRelationCondition(targetBillCondition);
        }
        // SubRowLocate and TargetSub are stored even when absent from the map, as null values.
        actionBean.addParam(FormTriggerBean.ActionParam.SubRowLocate.getKey(),
                map.get(FormTriggerBean.ActionParam.SubRowLocate.getKey()));
        actionBean.addParam(FormTriggerBean.ActionParam.TargetSub.getKey(),
                map.get(FormTriggerBean.ActionParam.TargetSub.getKey()));
        return actionBean;
    }

    /**
     * 把触发器动作对象获取需要界面输出的Map对象
     * 另外输出目标单据条件、子表行定位和目标子表
     *
     * @param triggerBean 当前父触发器
     * @param bean        表单结构使用的触发器动作对象
     * @return 界面使用的Map对象
     */
    @Override
    public Map<String, Object> getParamFromAction(FormTriggerBean triggerBean, FormTriggerActionBean bean) throws BusinessException {
        Map<String, Object> actionMap = super.getParamFromAction(triggerBean, bean);
        FormTriggerConditionBean targetBillCondition = bean.getRelationCondition();
        // All three target-bill entries read the relation condition and its formula, so the action
        // must carry one, which getActionFromMap sets only when a target-bill value was given.
        actionMap.put(FormTriggerBean.ActionParam.TargetBill.getKey(), targetBillCondition.getId());
        // The display text is what the page edits and posts back as TargetBillValue.
        actionMap.put(FormTriggerBean.ActionParam.TargetBillValue.getKey(), targetBillCondition.getConditionFormula().getFormulaForDisplay());
        actionMap.put(FormTriggerBean.ActionParam.TargetBillFormulaId.getKey(), targetBillCondition.getConditionFormula().getFormulaId());
        // The parent loop already copied these params under the same keys; they are put again with
        // the same values.
        actionMap.put(FormTriggerBean.ActionParam.SubRowLocate.getKey(), bean.getParam(FormTriggerBean.ActionParam.SubRowLocate.getKey()));
        actionMap.put(FormTriggerBean.ActionParam.TargetSub.getKey(), bean.getParam(FormTriggerBean.ActionParam.TargetSub.getKey()));
        return actionMap;
    }

    @Override
    public String checkFieldInActionSet(FormBean formBean, String fieldName, FormTriggerActionBean actionBean) throws BusinessException {
        // The checks run in the order target bill, sub-row locate, fill-back, and the first hit
        // wins; for example, a field used in both the condition formula and a fill-back reports
        // targetBill.
        if (actionBean.getRelationCondition().getConditionFormula().isInThisFormula(fieldName)) {
            return FormTriggerBean.CheckResultEnum.targetBill.getKey();
        }
        Object subLocate = actionBean.getParam(FormTriggerBean.ActionParam.SubRowLocate.getKey());
        // The locate value is tested by substring on its string form, and a null value skips this
        // check.
        if (subLocate != null && String.valueOf(subLocate).contains(fieldName)) {
            return FormTriggerBean.CheckResultEnum.subRowLocate.getKey();
        }
        return super.checkFieldInActionSet(formBean, fieldName, actionBean);
    }

    /**
     * 把从json中读取的数据映射到触发器动作对象
     * @param actionBean      要初始化的动作对象
     * @param jsonMap         提交的触发器动作相关Map对象，用于初始化各项值
     * @param businessDataBean 组织结构pid转换后的BusinessDataBean
     */
    @Override
    public void initializeActionBean(FormTriggerActionBean actionBean, Map<String, Object> jsonMap, BusinessDataBean businessDataBean) throws BusinessException {
        super.initializeActionBean(actionBean, jsonMap, businessDataBean);
        // The conflict flag is read from the top level and copied into the relationCondition map
        // so that the condition bean is built with it; the cast unboxes, so the key must be
        // present.
        boolean conflict = (Boolean) jsonMap.get("conflict");
        Map<String, Object> relationConditionMap = (Map<String, Object>) jsonMap.get("relationCondition");
        relationConditionMap.put("conflict", conflict);
        // The condition is rebuilt from JSON and replaces any relation condition already on the
        // action.
        FormTriggerConditionBean relationCondition = new FormTriggerConditionBean(actionBean.getFormTriggerBean(), relationConditionMap, businessDataBean);
        actionBean.setRelationCondition(relationCondition);

        // TargetSub is copied unchanged; only SubRowLocate is remapped below.
        Map<String, Object> paramJsonMap = (Map<String, Object>) jsonMap.get("param");
        actionBean.addParam(FormTriggerBean.ActionParam.TargetSub.getKey(), paramJsonMap.get(FormTriggerBean.ActionParam.TargetSub.getKey()));
        Object subLocateObj = paramJsonMap.get(FormTriggerBean.ActionParam.SubRowLocate.getKey());
        // With a businessDataBean, the table name before the first "." is mapped to its new name, if any,
        // e.g. "t1.f2" becomes "<new t1>.f2". The value must contain a "." or substring throws.
        // replace changes every occurrence of the old name in the string.
        if (businessDataBean != null && subLocateObj != null) {
            String subRowLocate = (String) subLocateObj;
            String oldTableName = subRowLocate.substring(0, subRowLocate.indexOf("."));
            String newTableName = businessDataBean.getOldAndNewStringMap(oldTableName);
            if (Strings.isNotBlank(newTableName)) {
                subRowLocate = subRowLocate.replace(oldTableName, newTableName);
            }
            actionBean.addParam(FormTriggerBean.ActionParam.SubRowLocate.getKey(), subRowLocate);
        } else {
            // Without a businessDataBean or without a value, the locate entry is stored as read,
            // possibly null.
            actionBean.addParam(FormTriggerBean.ActionParam.SubRowLocate.getKey(), subLocateObj);
        }

    }

    /**
     * 获取指定的动作对象向json对象的映射Map
     * @param actionBean       要进行转换的触发器动作对象
     * @param businessDataBean 组织结构数据Bean
     * @param forRecord        是否用于回退,false:用于baseParam,true:用于record
     * @return 转换后的json对象中间Map
     */
    @Override
    public Map<String, Object> toJsonObject(FormTriggerActionBean actionBean, BusinessDataBean businessDataBean, boolean forRecord) {
        // forRecord is only passed on to the parent. This override adds TargetSub and SubRowLocate
        // as stored, without the table-name remapping that is done on input.
        Map<String, Object> jsonMap = super.toJsonObject(actionBean, businessDataBean, forRecord);

        jsonMap.put(FormTriggerBean.ActionParam.TargetSub.getKey(), actionBean.getParam(FormTriggerBean.ActionParam.TargetSub.getKey()));
        jsonMap.put(FormTriggerBean.ActionParam.SubRowLocate.getKey(), actionBean.getParam(FormTriggerBean.ActionParam.SubRowLocate.getKey()));

        return jsonMap;
    }
}
