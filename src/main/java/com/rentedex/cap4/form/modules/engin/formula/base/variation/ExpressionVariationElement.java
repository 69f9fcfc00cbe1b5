package com.rentedex.cap4.form.modules.engin.formula.base.variation;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionElementExtend;

/**
 * 变量元素接口
 */
public interface ExpressionVariationElement extends ExpressionValueElement,ExpressionElementExtend {
	// 获取字段信息
	public FormFieldBean getFieldBean();
}
