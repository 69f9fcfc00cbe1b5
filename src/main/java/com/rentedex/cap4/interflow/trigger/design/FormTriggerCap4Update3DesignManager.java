/*
 * Describes one trigger type, a CAP4 form updating data in a CAP3 form, by reading its id, name,
 * sort order and business type from the Cap4UpdateCap3 enum entry, and converts its actions
 * between request maps, display maps and action beans on top of the base design manager. Each
 * conversion calls the base class first, then adds the no-match warning flag, the add-slave-row
 * flag and the relation condition. getParamFromAction swaps the trigger's cached condition formula
 * for the current one from the CAP4 source form when that formula can still be loaded.
 */
package com.rentedex.cap4.interflow.trigger.design;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerConditionBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.ParamUtil;

import java.util.Map;

/**
 * <p>Title       : 表单触发设计Cap4触发更新Cap3</p>
 * <p>Description : 表单触发设计Cap4触发更新Cap3</p>
 */

public class FormTriggerCap4Update3DesignManager extends FormTriggerCap4Trigger3BaseDesignManager{

  @Override
  public String getId() {
    return FormTriggerBean.TriggerType.Cap4UpdateCap3.getKey();
  }

  @Override
  public String getName() {
    return FormTriggerBean.TriggerType.Cap4UpdateCap3.getText();
  }

  /**
   * Sort order is the enum's declaration position, so reordering TriggerType changes where this
   * type is listed.
   */
  public Integer getSort() {
    return FormTriggerBean.TriggerType.Cap4UpdateCap3.ordinal();
  }

  @Override
  public String getTriggerBusinessTypeKey() {
    return FormTriggerBean.TriggerType.Cap4UpdateCap3.getOwnerType().getKey();
  }

  @Override
  public String getTriggerBusinessTypeText() {
    return FormTriggerBean.TriggerType.Cap4UpdateCap3.getOwnerType().getText();
  }

  @Override
  public String getConfigPageURL() {
    return super.getConfigPageURL();
  }

  public boolean canUse4FormType(Enums.FormType sourceType, Enums.FormType targetType) {
    // Only the target form type matters; any source type is accepted as long as the target is an
    // unflowed form.
    return targetType == Enums.FormType.unFlowForm;
  }

  /**
   * 从传入的动作对象，获取参数数据【fieldName、field、value、condition、conditionValue】
   * 涉及一些特殊处理的参数：条件
   * @param map 动作数据Map
   * @return actionBean
   */
  @Override
  public FormTriggerActionBean getActionFromMap(FormTriggerBean triggerBean, Map<String, String> map) throws BusinessException {
    FormTriggerActionBean actionBean = super.getActionFromMap(triggerBean, map);

    // Both keys must be present with integer text, since Integer.valueOf throws
    // NumberFormatException on a missing or non-numeric value.
    actionBean.setNoMatchDataWarn(Integer.valueOf(map.get(FormTriggerBean.ActionParam.NoMatchDataWarn.getKey())));
    actionBean.setAddSlaveRow(Integer.valueOf(map.get(FormTriggerBean.ActionParam.AddSlaveRow.getKey())));

    return actionBean;
  }

  /**
   * 根据传入的数据，转换成参数数据【fieldName、field、value、condition、conditionValue】
   *
   * @param bean 动作对象
   * @return resultMap
   */
  @Override
  public Map<String, Object> getParamFromAction(FormTriggerBean triggerBean, FormTriggerActionBean bean) throws BusinessException {
    Map<String, Object> actionMap = super.getParamFromAction(triggerBean, bean);

    actionMap.put(FormTriggerBean.ActionParam.NoMatchDataWarn.getKey(), bean.isNoMatchDataWarn());
    actionMap.put(FormTriggerBean.ActionParam.AddSlaveRow.getKey(), bean.getAddSlaveRow());

    //关联条件 - 特殊处理
    FormTriggerConditionBean relationCondition = bean.getRelationCondition();
    actionMap.put("relationConditionId", relationCondition.getId());
    // The condition's formula id must be numeric text; it is used both in the map and to look up
    // the CAP4 formula below.
    Long conditionFormulaId = Long.valueOf(relationCondition.getConditionFormulaId());
    actionMap.put("relationConditionFormulaId", conditionFormulaId);
    //先获取Cap4的公式条件 - 重点
    FormFormulaBean formulaBean = null;
    // A BusinessException from the cache leaves formulaBean null, which sends control to the CAP3
    // fallback branch instead of failing the whole conversion.
    try {
      FormBean sourceFormBean = getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());
      formulaBean = getCap4FormCacheManager().loadFormFormulaBean(sourceFormBean, conditionFormulaId);
    } catch (BusinessException e) {
      //忽略
    }
    if (formulaBean != null) {
      relationCondition.setConditionFormula(formulaBean);
      // The old formula with this id is removed and the freshly loaded one added, so the trigger's
      // formula list and the relation condition both hold the same current formula.
      FormFormulaBean formula = triggerBean.getFormula(conditionFormulaId);
      triggerBean.getFormulaList().remove(formula);
      triggerBean.addFormula(formulaBean);
    } else {
      //已经删除的CAP4公式，使用Cap3条件
      formulaBean = relationCondition.getConditionFormula();
    }
    // The display text comes from the CAP4 formula when it loaded, otherwise from the condition's
    // own stored formula.
    actionMap.put("relationConditionValue", formulaBean.getFormulaForDisplay());

    return actionMap;
  }

  /**
   * 根据参数数据，重新处理ActionBean【fieldName、field、value、condition、conditionValue】
   * 这里特殊处理，isAll、关联条件(condition,重点是conditionValue)
   *
   * @param actionBean              动作对象
   * @param jsonMap                 新的动作所有参数
   * @param businessDataBeanExtence 拓展对象
   */
  @Override
  public void initializeActionBean(FormTriggerActionBean actionBean, Map<String, Object> jsonMap, BusinessDataBean businessDataBeanExtence) throws BusinessException {
    super.initializeActionBean(actionBean, jsonMap, businessDataBeanExtence);

    //关联条件-特殊处理
    boolean conflict = (boolean) jsonMap.get("conflict");
    // A missing value becomes 0; otherwise its text form is parsed, so both numbers and numeric
    // strings are accepted.
    actionBean.setAddSlaveRow(jsonMap.get(FormTriggerBean.ActionParam.AddSlaveRow.getKey()) == null ? 0 : Integer.valueOf(jsonMap.get(FormTriggerBean.ActionParam.AddSlaveRow.getKey()).toString()));
    actionBean.setNoMatchDataWarn(ParamUtil.getInt(jsonMap, FormTriggerBean.ActionParam.NoMatchDataWarn.getKey(), 0));

    Map<String, Object> relationConditionMap = (Map) jsonMap.get("relationCondition");
    // The conflict flag is copied into the nested map so the condition bean built from it sees the
    // same value.
    relationConditionMap.put("conflict", conflict);

    FormTriggerConditionBean relationCondition = new FormTriggerConditionBean(actionBean.getFormTriggerBean(), relationConditionMap, businessDataBeanExtence);
    actionBean.setRelationCondition(relationCondition);

    //没有拓展对象时，从条件公式解析关联条件
    if (businessDataBeanExtence == null) {
      // The relation map is parsed from the condition formula's SQL form, so that formula must
      // already be set by the constructor above.
      actionBean.setRelationConditionMap(FormTriggerUtil.parseRelationCondition(relationCondition.getConditionFormula().getExecuteFormulaForSQL()));
    }

  }

}
