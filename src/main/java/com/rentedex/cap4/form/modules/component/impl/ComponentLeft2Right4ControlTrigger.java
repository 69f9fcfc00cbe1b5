/*
 * Component named controlTrigger: filters form fields with the flags Left2RightUtil looks up by
 * this component's name and returns them as entries without table prefixes.
 */
package com.rentedex.cap4.form.modules.component.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.component.Left2RightFilterVO;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * 控制触发
 *
 */
public class ComponentLeft2Right4ControlTrigger extends SimpleLeft2RightImpl {
	@Override
	public String getName() {
		return "controlTrigger";
	}
	
	@Override
	public List<Left2RightVO> filterFieldList(FormBean formBean) throws BusinessException {
		List<FormFieldBean> fieldBeans = Left2RightUtil.filterFormFieldBean(formBean, Left2RightUtil.getFilterVO(getName()));
		return Left2RightUtil.convertFields2Vos(fieldBeans, false);
	}
	
	@Override
	public Left2RightFilterVO getFilterVO() {
		// Every flag is true except filterRFlow, notFilterMapLocate and filterTextArea.
		return new Left2RightFilterVO(true, true, false, true, true, false, true, false, true);
	}
}
