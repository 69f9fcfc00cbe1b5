/*
 * Base class for variable elements: its constructor registers the form-field, system-variable and
 * user-variable element classes under the keys "field", "sysVar" and "userVar", and it reports no
 * field bean.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.variation;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.engin.formula.variation.FormFieldVariationElement;
import com.rentedex.cap4.form.modules.engin.formula.variation.SystemVariationElement;
import com.rentedex.cap4.form.modules.engin.formula.variation.UserVariationElement;

/**
 * base for 变量元素
 */
public class BaseVariationElement extends BaseValueElement implements ExpressionVariationElement {
	public BaseVariationElement(){
		// Uses the inherited addElement(String, Class) overload, not the tree-building
		// addElement(ExpressionElement).
		this.addElement("field", FormFieldVariationElement.class);
		this.addElement("sysVar", SystemVariationElement.class);
		this.addElement("userVar", UserVariationElement.class);
	}

	@Override
	public FormFieldBean getFieldBean() {
		return null;
	}
}
