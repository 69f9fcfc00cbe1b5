/*
 * Handles design-time setup for the update kind of form trigger. It converts an action between the
 * designer's flat string map, the action bean and a JSON map used for storage and import.
 * getActionFromMap parses the relation-condition formula against the source form and registers it
 * on the trigger, then reads with-holding fields as pipe-separated pairs; getParamFromAction
 * rebuilds that flat map, refreshing the formula from the cache. initializeActionBean and
 * toJsonObject handle the JSON direction, and initializeActionBean remaps table names on import.
 * Each override calls the superclass version first and adds its own keys to the result.
 */
package com.rentedex.cap4.form.modules.engin.trigger.design;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerBean.ActionParam;
import com.rentedex.cap4.form.bean.FormTriggerBean.CheckResultEnum;
import com.rentedex.cap4.form.bean.FormTriggerBean.ConditionType;
import com.rentedex.cap4.form.bean.FormTriggerBean.FillBackType;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerType;
import com.rentedex.cap4.form.bean.FormTriggerConditionBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.util.Enums.FormType;
import com.rentedex.cap4.form.util.Enums.TableType;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 关联修改的设计类
 *
 */
public class FormTriggerUpdateDesignManager extends FormTriggerOuterDesignManager{

	@Override
	public String getId() {
		return TriggerType.Update.getKey();
	}

	@Override
	public String getName() {
		return TriggerType.Update.getText();
	}
	
	@Override
	public Integer getSort(){
		// The sort position is the enum ordinal, so reordering the TriggerType constants changes
		// where this trigger sorts.
		return TriggerType.Update.ordinal();
	}
	
	/**
	 * 判断当前关联数据类型是否可以使用该触发事件
	 * 
	 * @param sourceType 源表单类型，与Enums类中FormType定义一致
	 * @param targetType 目标表单类型，与Enums类中FormType定义一致
	 * @return 目标表单为无流程表单时返回true
	 */
	@Override
	public boolean canUse4FormType(FormType sourceType, FormType targetType){
		// The source form type is not consulted; only the target type decides.
		return targetType == FormType.unFlowForm;
	}
	
	@Override
	public FormTriggerActionBean getActionFromMap(FormTriggerBean triggerBean, Map<String, String> map) throws BusinessException {
		FormTriggerActionBean actionBean = super.getActionFromMap(triggerBean, map);
		// Both flags go through Integer.valueOf, so the map must carry a numeric string for each
		// key; a missing key throws NumberFormatException.
		actionBean.setAddSlaveRow(Integer.valueOf(map.get(ActionParam.AddSlaveRow.getKey())));
		actionBean.setNoMatchDataWarn(Integer.valueOf(map.get(ActionParam.NoMatchDataWarn.getKey())));
		FormBean sourceFormBean = this.getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());
		
		//如果存在匹配条件则获取数据
		String conditionId = map.get("relationConditionId");
		String conditionValue = map.get("relationConditionValue");
		// A relation condition is built only when formula text is present; otherwise the action
		// keeps whatever the superclass set.
		if (Strings.isNotBlank(conditionValue)) {//公式内容
			//解析公式
			FormFormulaBean formulaBean = new FormFormulaBean(sourceFormBean);
			formulaBean.loadFromFormula(conditionValue);
			// Without an explicit formula id, the formula keeps the id it has after
			// loadFromFormula.
			if(Strings.isNotBlank(map.get("relationConditionFormulaId"))){
				formulaBean.setFormulaId(Long.parseLong(map.get("relationConditionFormulaId")));
			}
			
			// The formula is registered on the trigger as well as on the condition, so the
			// trigger's formula list and the condition refer to the same object.
			triggerBean.addFormula(formulaBean);
			
			FormTriggerConditionBean relationCondition = new FormTriggerConditionBean(triggerBean);
			// Only the empty string produces a fresh id; any other value must parse as a long, and
			// a null id would fail in Long.parseLong.
			relationCondition.setId("".equals(conditionId) ? UUIDLong.longUUID() : Long.parseLong(conditionId));
			relationCondition.setType(ConditionType.relation.getKey());
			// A null formula id is stored as an empty string.
			relationCondition.setConditionFormulaId(formulaBean.getFormulaId() == null ? "" : (formulaBean.getFormulaId() + ""));
			relationCondition.setConditionFormula(formulaBean);
			
			actionBean.setRelationCondition(relationCondition);
			// The condition map is derived from the SQL form of the formula, not from the display
			// text.
			actionBean.setRelationConditionMap(FormTriggerUtil.parseRelationCondition(formulaBean.getExecuteFormulaForSQL()));
		}
		
		//如果源表单为流程表单，则获取加签字段
		if(sourceFormBean.getFormType() == FormType.processesForm.getKey()){
			String withHoldingFieldKey = map.get("withHoldingFieldKey");
			String withHoldingFieldValue = map.get("withHoldingFieldValue");
			
			List<SimpleObjectBean> withHoldingFields = new ArrayList<SimpleObjectBean>();
			
			if(Strings.isNotBlank(withHoldingFieldKey)){
				// split takes a regex, so the pipe is escaped. Keys "a|b" with values "x|y" give
				// the pairs (a,x) and (b,y). The value string must be present and hold at least as
				// many parts as the key string. Trailing empty parts are dropped by split.
				String[] withHoldingFieldKeys = withHoldingFieldKey.split("\\|");
				String[] withHoldingFieldValues = withHoldingFieldValue.split("\\|");
				
				for(int i = 0 ; i < withHoldingFieldKeys.length ; i++){
					SimpleObjectBean object = new SimpleObjectBean();
					object.setName(withHoldingFieldKeys[i]);
					object.setValue(withHoldingFieldValues[i]);
					withHoldingFields.add(object);
				}
				actionBean.addParam(ActionParam.WithHoldingFields.getKey(), withHoldingFields);
			}
		}
		
		String multiAttrFields = map.get(ActionParam.MultiAttrFields.getKey());
		if(Strings.isNotBlank(multiAttrFields)){
			actionBean.addParam(ActionParam.MultiAttrFields.getKey(), multiAttrFields);
		}
		
		return actionBean;
	}
	
	@Override
	public Map<String, Object> getParamFromAction(FormTriggerBean triggerBean, FormTriggerActionBean bean) throws BusinessException {
		Map<String, Object> actionMap = super.getParamFromAction(triggerBean, bean);
		actionMap.put(ActionParam.AddSlaveRow.getKey(), bean.getAddSlaveRow());
		// The warn flag is written as the text of isNoMatchDataWarn(), while AddSlaveRow is
		// written as the raw value.
		actionMap.put(ActionParam.NoMatchDataWarn.getKey(), String.valueOf(bean.isNoMatchDataWarn()));

		FormTriggerConditionBean relationCondition = bean.getRelationCondition();
		actionMap.put("relationConditionId", relationCondition.getId());
		//基本数据
		Long conditionFormulaId = Long.valueOf(relationCondition.getConditionFormulaId());
		actionMap.put("relationConditionFormulaId", conditionFormulaId);
		
		//数据获取
		FormFormulaBean formulaBean = null;
		// Cache failures are swallowed, so the method falls back to the formula already held by
		// the condition.
		try {
			FormBean sourceFormBean = this.getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());
			formulaBean = this.getCap4FormCacheManager().loadFormFormulaBean(sourceFormBean, conditionFormulaId);
		} catch (BusinessException e) {
			//formulaBean remain null
		}
		
		if(formulaBean != null){//如果查询到了公式信息
			relationCondition.setConditionFormula(formulaBean);//修改条件数据
			FormFormulaBean formula = triggerBean.getFormula(conditionFormulaId);
			// The stale formula with the same id is removed before the fresh one is added, so the
			// trigger does not hold two formulas for one id.
			triggerBean.getFormulaList().remove(formula);//移除触发事件里的旧数据。
			triggerBean.addFormula(formulaBean);//放入新数据
		}else{
			formulaBean = relationCondition.getConditionFormula();
		}
		
		actionMap.put("relationConditionValue", formulaBean.getFormulaForDisplay());
		
		//加签字段
		List<SimpleObjectBean> withHoldingFields = (List<SimpleObjectBean>)bean.getParam(ActionParam.WithHoldingFields.getKey());
		if (withHoldingFields != null && !withHoldingFields.isEmpty()) {
			Map<String, Object> withHoldingFieldMap = new HashMap<String, Object>();
			StringBuilder keys = new StringBuilder();
			StringBuilder values = new StringBuilder();
			
			int fillSize = withHoldingFields.size();
			int size = 0;
			String flag;
			for(SimpleObjectBean object : withHoldingFields){
				// The separator is added after every entry except the last, so fields a, b and c
				// give "a|b|c". This is the format getActionFromMap splits back apart.
				flag = size<fillSize-1?"|":"";
				keys.append(object.getName()).append(flag);
				values.append(object.getValue()).append(flag);
				size++;
			}
			withHoldingFieldMap.put("withHoldingFieldKey", keys.toString());
			withHoldingFieldMap.put("withHoldingFieldValue", values.toString());
			actionMap.putAll(withHoldingFieldMap);
		}
		
		return actionMap;
	}
	
	/**
	 * 检查字段在动作设置中是否被使用，如果字段在以下规则中被使用，则无法删除
	 * <p>
	 * 1、触发事件匹配条件中
	 * 2、作为加签字段被使用时
	 * <p>
	 * @param formBean
	 * @param fieldName
	 * @param actionBean
	 * @return
	 * @throws BusinessException 
	 */
	@Override
	public String checkFieldInActionSet(FormBean formBean, String fieldName, FormTriggerActionBean actionBean) throws BusinessException{
		String result = super.checkFieldInActionSet(formBean, fieldName, actionBean);
		
		// Any non-none result from the superclass short-circuits these checks.
		if(!CheckResultEnum.none.getKey().equals(result)){
			return result;
		}
		
		//检查是否是执行条件里面的字段
		FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
		String tableIndex;
		// The field must exist on the form; a missing name yields a null bean here. The table
		// index is the table name with the type suffix and its underscore removed, so a table
		// named S_7, where S is the suffix, gives the key "7.fieldName".
		if (fieldBean.isMasterField()) {
			String mainTableName = formBean.getMasterTableBean().getTableName();
			tableIndex = mainTableName.replace(TableType.MASTER.getTableSufName() + "_", "");
		} else {
			tableIndex = fieldBean.getOwnerTableName().replace(TableType.SLAVE.getTableSufName() + "_", "");
		}
		
		String fieldNameWithTableIndex = tableIndex + "." + fieldName;
		
		// The field counts as in use when this qualified name appears in the relation-condition
		// formula.
		if(actionBean.getRelationCondition().getConditionFormula().isInThisFormula(fieldNameWithTableIndex)){
			return CheckResultEnum.relation.getKey();
		}
		
		//检查是否是加签的字段
		if(formBean.getId().equals(actionBean.getFormTriggerBean().getTargetFormId())){
			List<SimpleObjectBean> sobList = actionBean.getWithHoldingFields();
			if(Strings.isEmpty(actionBean.getWithHoldingFields())){
				return CheckResultEnum.none.getKey();
			}
			for(SimpleObjectBean sob:sobList){
				// This is a substring test against both name and value, not an exact comparison.
				if(sob.getValue().contains(fieldNameWithTableIndex)||sob.getName().contains(fieldNameWithTableIndex)){
					return CheckResultEnum.withHolding.getKey();
				}
			}
		}
		
		return CheckResultEnum.none.getKey();
	}
	
	@Override
	public void initializeActionBean(FormTriggerActionBean actionBean, Map<String, Object> jsonMap, BusinessDataBean businessDataBean) throws BusinessException {
		//基本数据
		super.initializeActionBean(actionBean, jsonMap, businessDataBean);
		// The conflict entry is cast and unboxed, so it must be present as a Boolean. It is copied
		// into the relation-condition map so that the condition constructor sees it.
		boolean conflict = (Boolean) jsonMap.get("conflict");
		//无匹配数据停留提示和添加从表数据
		actionBean.setNoMatchDataWarn(jsonMap.get(ActionParam.NoMatchDataWarn.getKey())==null?0:Integer.valueOf(jsonMap.get(ActionParam.NoMatchDataWarn.getKey()).toString()));
		actionBean.setAddSlaveRow(jsonMap.get(ActionParam.AddSlaveRow.getKey()) == null ? 0 : Integer.valueOf(
				jsonMap.get(ActionParam.AddSlaveRow.getKey()).toString()));
		FormTriggerBean triggerBean = actionBean.getFormTriggerBean();
		//执行条件及相关设置
		//relationCondition
		Map<String, Object> relationConditionMap = (Map<String, Object>)jsonMap.get("relationCondition");
		relationConditionMap.put("conflict", conflict);
		FormTriggerConditionBean relationCondition = new FormTriggerConditionBean(triggerBean, relationConditionMap, businessDataBean);
		actionBean.setRelationCondition(relationCondition);
		// The relation-condition map is parsed only outside import; on import it is left as set by
		// the superclass.
		if(businessDataBean == null){
			actionBean.setRelationConditionMap(FormTriggerUtil.parseRelationCondition(relationCondition.getConditionFormula().getExecuteFormulaForSQL()));
		}
		
		//非基本参数
		Map<String, Object> paramJsonMap = (Map<String, Object>)jsonMap.get("param");
		
		//加签字段
		if(paramJsonMap.get(ActionParam.WithHoldingFields.getKey())!=null){
			List<Map<String,Object>> flowMemMap = (List<Map<String,Object>>)paramJsonMap.get(ActionParam.WithHoldingFields.getKey());
			List<SimpleObjectBean> withHoldingFields = new ArrayList<SimpleObjectBean>();
			for(Map<String,Object> map : flowMemMap){
				SimpleObjectBean object = new SimpleObjectBean();
				String name = null;
				String value = null;
				if(businessDataBean == null){
					object.setName((String)map.get("name"));
					object.setValue((String)map.get("value"));
				}else{
					//如果是导入的保存，那么需要将id能对上
					name = (String)map.get("name");
					// On import, the part of the name before the first dot is treated as the old
					// table name, so the name must contain a dot. If the business data maps it,
					// for example t1 to t2, String.replace swaps every occurrence of it in both
					// name and value, turning "t1.f" into "t2.f". Without a mapping, both are kept
					// unchanged.
					String oldTableName = name.substring(0,name.indexOf("."));
					String newTableName = businessDataBean.getOldAndNewStringMap(oldTableName);
					if(Strings.isNotEmpty(newTableName)){
						//可以对应到新的表
						name = name.replace(oldTableName, newTableName);
						object.setName(name);
						//新的字段id
						value = (String)map.get("value");
						value = value.replace(oldTableName, newTableName);
						object.setValue(value);
					}else{
						object.setName(name);
						object.setValue((String)map.get("value"));
					}
				}
				withHoldingFields.add(object);
			}
			actionBean.addParam(ActionParam.WithHoldingFields.getKey(), withHoldingFields);
		}
	}
	
	@Override
	public Map<String, Object> toJsonObject(FormTriggerActionBean actionBean, BusinessDataBean businessDataBean, boolean forRecord) {
		Map<String, Object> jsonMap = super.toJsonObject(actionBean, businessDataBean, forRecord);
		//前置首先做基本处理，然后开始处理不同的数据
		List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean.getParam(ActionParam.FillBack.getKey());
		// Fill-back entries are serialized only for records. Each entry gets formula XML keyed by
		// formula id and by display key, taken from the formulas attached to the entry.
		if (forRecord && Strings.isNotEmpty(fillBackList)){
			List<Map<String, Object>> fillBackJsonList = new ArrayList<Map<String, Object>>();
			for (SimpleObjectBean objectBean : fillBackList){
				Map<String, Object> fillJsonMap = new HashMap<String, Object>();
				if (FillBackType.formula.getKey().equals(objectBean.getType()) ){
					//防止保存的是已经删除的公式Id
					Long formulaId = Long.valueOf(objectBean.getValue());
					FormFormulaBean ffb = (FormFormulaBean) objectBean.getExtraAttr(formulaId.toString());
					if (ffb != null){
						fillJsonMap.put(objectBean.getValue(), ffb.getXmlString(0));
					}
				}
				//由于一个数据回填可能有多个条件对应不同的公式，所以这个地方加上显示位置标识key
				if (Strings.isNotBlank(objectBean.getDisplay())){
					FormFormulaBean rowCon = (FormFormulaBean) objectBean.getExtraAttr(objectBean.getDisplay());
					if (rowCon != null){
						//防止保存的是已经删除的公式Id
						fillJsonMap.put(objectBean.getDisplay(), rowCon.getXmlString(0));
					}		
				}
				// The entry's own database JSON is merged last, so its keys override any formula
				// XML stored under the same key.
				fillJsonMap.putAll(objectBean.getJsonObj4Db(false));
				fillBackJsonList.add(fillJsonMap);
			}
			jsonMap.put(ActionParam.FillBack.getKey(), fillBackJsonList);
		} 
		List<SimpleObjectBean> withHoldingFields = (List<SimpleObjectBean>) actionBean.getParam(ActionParam.WithHoldingFields.getKey());
		// With-holding and multi-attribute fields are always written; a missing multi-attribute
		// parameter becomes an empty string.
		jsonMap.put(ActionParam.WithHoldingFields.getKey(), FormDesignUtil.getJsonObjList4SimpleObj(withHoldingFields));
		Object multiAttrFields = actionBean.getParam(ActionParam.MultiAttrFields.getKey());
		jsonMap.put(ActionParam.MultiAttrFields.getKey(), multiAttrFields == null ? "" : multiAttrFields.toString());
		return jsonMap;
	}
}
