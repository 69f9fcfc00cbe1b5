/*
 * Component named showItem: keeps the inherited form-field listing but sets its own filter flags
 * and limits system variables to creator, create date and modify date on the master table.
 */
package com.rentedex.cap4.form.modules.component.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.component.Left2RightFilterVO;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示项
 *
 */
public class ComponentLeft2Right4ShowItem extends SimpleLeft2RightImpl {
	@Override
	public String getName() {
		return "showItem";
	}

	@Override
	public Left2RightFilterVO getFilterVO() {
		// Every flag is true except filterFlowDealOption and filterImage, and notFilterMapLocate
		// is true here.
		return new Left2RightFilterVO(true, true, true, false, true, true, true, true, false);
	}
	
	@Override
	public List<Left2RightVO> filterSystemVarList(FormBean formBean) {
		// Unlike relationList, the form type adds no state entries here.
		List<Left2RightVO> result = new ArrayList<Left2RightVO>();
		result.add(new Left2RightVO(FormulaEnums.SystemDataField.creator,formBean.getMasterTableBean().getTableName()));
		result.add(new Left2RightVO(FormulaEnums.SystemDataField.createDate,formBean.getMasterTableBean().getTableName()));
		result.add(new Left2RightVO(FormulaEnums.SystemDataField.modify_date,formBean.getMasterTableBean().getTableName()));
		return result;
	}
}
