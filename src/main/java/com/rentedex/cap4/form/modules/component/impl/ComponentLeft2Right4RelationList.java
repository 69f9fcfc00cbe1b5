/*
 * Component named relationList with sort 2: filters form fields through Left2RightUtil by this
 * component's name and returns them without table prefixes. It also supplies its own fixed list of
 * system variables on the master table.
 */
package com.rentedex.cap4.form.modules.component.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.component.Left2RightFilterVO;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * 关联列表
 *
 */
public class ComponentLeft2Right4RelationList extends SimpleLeft2RightImpl {
	private static final Log LOGGER = CtpLogFactory.getLog(ComponentLeft2Right4RelationList.class);
	
	@Override
	public String getName() {
		return "relationList";
	}
	
	@Override
	public Integer getSort() {
		return 2;
	}
	
	@Override
	public List<Left2RightVO> filterFieldList(FormBean formBean) throws BusinessException {
		List<FormFieldBean> fieldBeans = Left2RightUtil.filterFormFieldBean(formBean, Left2RightUtil.getFilterVO(getName()));
		return Left2RightUtil.convertFields2Vos(fieldBeans, false);
	}
	
	@Override
	public Left2RightFilterVO getFilterVO() {
		// Every flag is true except filterFlowDealOption and notFilterMapLocate.
		return new Left2RightFilterVO(true, true, true, false, true, false, true, true, true);
	}

	//关联列表的主表，能选择系统变量的创建人、创建时间、修改时间；流程表单还可选审批、核定和流程状态
	@Override
	public List<Left2RightVO> filterSystemVarList(FormBean formBean){
		// The list is built fresh on each call from the master table name, so formBean and its
		// master table bean must be non-null.
		List<Left2RightVO> result = new ArrayList<Left2RightVO>();
		// The order is fixed: creator, create date and modify date first, then the state entries.
		result.add(new Left2RightVO(FormulaEnums.SystemDataField.creator,formBean.getMasterTableBean().getTableName()));
		result.add(new Left2RightVO(FormulaEnums.SystemDataField.createDate,formBean.getMasterTableBean().getTableName()));
		result.add(new Left2RightVO(FormulaEnums.SystemDataField.modify_date,formBean.getMasterTableBean().getTableName()));
		// Form type 1 adds approval, ratify and flow state, giving six entries instead of three.
		if(formBean.getFormType()==1){
			result.add(new Left2RightVO(FormulaEnums.SystemDataField.approvalState,formBean.getMasterTableBean().getTableName()));
			result.add(new Left2RightVO(FormulaEnums.SystemDataField.ratifyState,formBean.getMasterTableBean().getTableName()));
			result.add(new Left2RightVO(FormulaEnums.SystemDataField.flowState,formBean.getMasterTableBean().getTableName()));
		}
		return result;
	}
}
