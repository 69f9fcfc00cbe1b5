/*
 * Contract for formula function elements, which are also value elements, extension points and
 * sortable. getFunction resolves a registered function by id, initParam parses argument text
 * against the current and original form beans, and the proc methods render the call as Groovy or
 * SQL text. canUse decides whether FunctionUtil records the element as usable.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.component.FormCollectionSortInterface;
import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionElementExtend;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.cap4.form.modules.engin.formula.base.variation.ExpressionValueElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

public interface ExpressionFunctionElement extends ExpressionValueElement, ExpressionElementExtend , FormCollectionSortInterface {
    
    String getId();
    
    ExpressionFunctionElement getFunction(String id);
    
    void initParam(String exp, FormBean formBean, FormBean oFormBean) throws BusinessException;
    
    ExpressionType getType();
    
    ExpressionComponentType getComponentType();
    
    String getName();
    String getFunctionName();
    String getFunctionName4Groove();

    boolean canUse();
    boolean isSubFieldFunction();
    String procFormulaStrForGroovy(String exp);
    String procFormulaStrForSQL(String exp);
    ExpressionResultType getResultType(ElementParamVO vo) throws BusinessException;
    /**
     * Returns true when the argument text is valid for the given form beans and type keys.
     */
    boolean validate(String exp,FormBean formBean,FormBean oFormBean,String formulaComponentType, String formulaType) throws BusinessException;
}
