/*
 * Component named advancedSet: lists form fields through Left2RightUtil using a filter whose flags
 * are all false, and converts them to picker entries without table-name prefixes.
 */
package com.rentedex.cap4.form.modules.component.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.component.Left2RightFilterVO;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * 高级设置
 *
 */
public class ComponentLeft2Right4AdvancedSet extends SimpleLeft2RightImpl {
	@Override
	public String getName() {
		return "advancedSet";
	}
	
	@Override
	public Left2RightFilterVO getFilterVO() {
		return new Left2RightFilterVO(false, false, false, false, false, false, false, false, false);
	}
	
	@Override
	public List<Left2RightVO> filterFieldList(FormBean formBean) throws BusinessException {
		// The filter is fetched from Left2RightUtil by this component's name instead of by calling
		// getFilterVO directly.
		List<FormFieldBean> fieldBeans = Left2RightUtil.filterFormFieldBean(formBean, Left2RightUtil.getFilterVO(getName()));
		return Left2RightUtil.convertFields2Vos(fieldBeans, false);
	}
}
