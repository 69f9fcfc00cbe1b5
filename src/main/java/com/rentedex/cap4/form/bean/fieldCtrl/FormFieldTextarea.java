/*
 * Describes the multi-line text field control. Its key, display text and sort position come from
 * the TEXTAREA enum entry, and its value can be stored as VARCHAR or LONGTEXT. Default values come
 * from the system formula variables. getAuthDefaultValueMap builds the map used when default
 * values are set under field permissions, and it locks those choices when the field has form
 * conditions.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormFieldTextarea extends FormFieldBasicCtrl{
	public String getKey() {
		return FormFieldComEnum.TEXTAREA.getKey();
	}
	public void init(){
		this.setIcon("wenbenyu");
	}
	public String getText() {
		return FormFieldComEnum.TEXTAREA.getText();
	}
	public Integer getSort() {
		// The sort position is the enum ordinal, so reordering the FormFieldComEnum constants
		// moves this control.
		return FormFieldComEnum.TEXTAREA.ordinal();
	}
	public Enums.FieldType[] getFieldType(){
		return new Enums.FieldType[]{Enums.FieldType.VARCHAR,Enums.FieldType.LONGTEXT};
	}
	@Override
	public List<String[]> getListShowDefaultVal(Integer externalTypes) {
		return FormFieldUtil.getSystemVarList();
	}
	public String[] getDefaultVal(String defaultValue) {
		String[] returnValue=new String[2];
		// Both array slots receive the same value, the one looked up from the formula variable
		// whose key matches defaultValue.
		returnValue[0]=returnValue[1]=FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
		return returnValue;
	}
	@Override
	public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean, Long formId) throws BusinessException {
		Map<String, Object> returnMap = new HashMap<String, Object>(16);
		Map<String, String> disableMap;
		List<String[]> data_system =new ArrayList<String[]>();
		// With a non-empty condition list, all three flags become "disabled" and data_system stays
		// empty. Otherwise the flags are blank and each formula variable allowed as a default is
		// offered as a {key, text} pair.
		if(fieldBean.getFormConditionList()!=null&&fieldBean.getFormConditionList().size()>0){
			disableMap = FormFieldUtil.getDisableMap2AuthDefaultValue("disabled", "disabled", "disabled");
		}else{
			disableMap = FormFieldUtil.getDisableMap2AuthDefaultValue("", "", "");
			for(FormulaEnums.FormulaVar fv : FormulaEnums.FormulaVar.values()){
				if(fv.isCanSetDefault()){
					data_system.add(new String[]{ fv.getKey(), fv.getText() });
				}
			}
		}
		returnMap.put("disableMap", disableMap);
		// The key is present but always maps to null, so readers must handle a null handwork list.
		returnMap.put("data_handWork",null);
		returnMap.put("data_system", data_system);
		return returnMap;
	}
}
