/*
 * Marks formula elements that are brackets. isStartBracket tells an opening bracket from a closing
 * one, and BaseBracketElement branches on it when placing elements.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.bracket;

import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionElement;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionElementExtend;
import com.rentedex.ctp.common.exceptions.BusinessException;

public interface ExpressionBracketElement extends ExpressionElement ,ExpressionElementExtend {

	public boolean isStartBracket() throws BusinessException;

}
