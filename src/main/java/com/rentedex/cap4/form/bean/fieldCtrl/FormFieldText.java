/*
 * Form control for a plain text field stored in a VARCHAR or DECIMAL column. Its default-value
 * options come from system variables. The list view uses FormFieldUtil's system variable list.
 * Authorization defaults pick FormulaVar entries by field type and, for master fields, add the
 * form's unused serial numbers from the formCacheManager bean. No hand-picked options are offered.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.service.FormCacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormFieldText extends FormFieldBasicCtrl {
	@Override
	public String getKey() {
		return FormFieldComEnum.TEXT.getKey();
	}

	@Override
	public void init() {
		setIcon("wenben");
	}

	@Override
	public String getText() {
		return FormFieldComEnum.TEXT.getText();
	}

	@Override
	public Integer getSort() {
		return FormFieldComEnum.TEXT.ordinal();
	}

	@Override
	public Enums.FieldType[] getFieldType() {
		return new Enums.FieldType[] { Enums.FieldType.VARCHAR, Enums.FieldType.DECIMAL };
	}

	@Override
	public List<String[]> getListShowDefaultVal(Integer externalType) {
		return FormFieldUtil.getSystemVarList();
	}

	@Override
	public String[] getDefaultVal(String defaultValue) {
		String[] returnValue = new String[2];
		returnValue[0] = returnValue[1] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
		return returnValue;
	}

	@Override
	public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean,Long formId) throws BusinessException {
		Map<String, Object> returnMap = new HashMap<String, Object>(16);
		List<String[]> data_system = new ArrayList<String[]>();
		Map<String, String> disableMap;
		// A field with any form conditions gets all three flags disabled and no system options at
		// all.
		if (fieldBean.getFormConditionList() != null && fieldBean.getFormConditionList().size() > 0)
			disableMap = FormFieldUtil.getDisableMap2AuthDefaultValue("disabled", "disabled", "disabled");
		else {
			// URL-formatted fields disable only the second flag; all others disable none.
			if ("urlPage".equals(fieldBean.getFormatType()))
				disableMap = FormFieldUtil.getDisableMap2AuthDefaultValue("", "disabled", "");
			else
				disableMap = FormFieldUtil.getDisableMap2AuthDefaultValue("", "", "");
			
			// DECIMAL fields may only default to FormulaVar entries whose key starts with
			// date_dec_. The type comparison ignores case.
			if (fieldBean.getFieldType().equalsIgnoreCase(Enums.FieldType.DECIMAL.getKey())) {
				for (FormulaEnums.FormulaVar fv : FormulaEnums.FormulaVar.values()) {
					if (fv.getKey().startsWith("date_dec_"))
						data_system.add(new String[] { fv.getKey(), fv.getText() });
				}
			} else {
				for (FormulaEnums.FormulaVar fv : FormulaEnums.FormulaVar.values()) {
					// Text fields take every FormulaVar marked as settable as a default.
					if (fv.isCanSetDefault())
						data_system.add(new String[] { fv.getKey(), fv.getText() });
				}

				// Only master fields also offer the account's unused serial numbers for this form.
				// Each is given as id, variable name and the marker isserialnum.
				if (fieldBean.isMasterField()) {
					FormCacheManager formCacheManager = (FormCacheManager) AppContext.getBean("formCacheManager");
					List<FormSerialNumberBean> numberList = formCacheManager.getAccountUnuseSerialNumberList(formId);
					for (FormSerialNumberBean fsb : numberList) {
						data_system.add(new String[] { fsb.getId() + "", fsb.getVariableName(), "isserialnum" });
					}
				}
			}
			
		}
		returnMap.put("disableMap", disableMap);
		// data_handWork is null here, not an empty list.
		returnMap.put("data_handWork", null);
		returnMap.put("data_system", data_system);
		return returnMap;
	}

	@Override
	public boolean canInCap3RelationCondition() {
		return true;
	}

}
