/*
 * Wraps a concrete function looked up in the FunctionUtil registry and forwards most calls to it.
 * init picks the delegate from the expression text, and initParam strips the outer parentheses to
 * get the argument string and builds a fresh Expression. Translation, validation and Groovy or SQL
 * conversion then pass that stored argument string, not the text they receive, to the delegate.
 * Type and sort come from setters, not from the delegate.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.Expression;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionUtil;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionElementType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.cap4.form.modules.engin.formula.base.variation.BaseValueElement;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class BaseFunctionElement extends BaseValueElement implements ExpressionFunctionElement{
    /**
     * Delegate chosen in init; getId, isSubFieldFunction and the other forwarded calls need it set
     * first.
     */
    protected ExpressionFunctionElement function;
    
    protected Expression exp;
    /**
     * Argument text with one outer pair of parentheses removed, set by initParam.
     */
    protected String paramStr;
    
    private ExpressionType type;
    
    private Integer sort;
    
    public BaseFunctionElement() {
        this.addElement("function", BaseFunctionElement.class);
    }
    
    @Override
    public boolean is(ElementParamVO vo) throws BusinessException {
        // Matches only when the text is non-empty and equals a registered function id.
        return Strings.isNotEmpty(vo.getExp()) && FunctionUtil.getFunction(vo.getExp()) != null;
    }

    @Override
    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    @Override
    public ExpressionFunctionElement getFunction(String id) {
        return FunctionUtil.getFunction(id);
    }

    /**
     * 国际化资源Key
     */
    public String getI18nName() {
        return "";
    }
    
    @Override
    public String getId() {
        return function.getId();
    }
    @Override
    public String getName() {
        return ResourceUtil.getString(this.getI18nName());
    }
    
    @Override
    public String getFunctionName() {
        return this.getId();
    }
    @Override
    public String getFunctionName4Groove() {
        return this.getFunctionName();
    }
    
    @Override
    public boolean canUse() {
        // A false here keeps an element out of FunctionUtil's usable-function map.
        return false;
    }
    
    @Override
    public boolean isSubFieldFunction() {
        return function.isSubFieldFunction();
    }
    
    @Override
    public String procFormulaStrForGroovy(String exp) {
        // The exp argument is ignored; the delegate receives the stored argument string instead.
        return function.procFormulaStrForGroovy(this.paramStr);
    }
    @Override
    public String procFormulaStrForSQL(String exp) {
        return function.procFormulaStrForSQL(this.paramStr);
    }

    @Override
    public ExpressionResultType getResultType(ElementParamVO vo) throws BusinessException {
        return function.getResultType(vo);
    }
    @Override
    public ResultVO validate(ElementParamVO vo, ExpressionType type, ExpressionComponentType componentType) throws BusinessException {
        // A BusinessException from the delegate becomes a failed ResultVO carrying its message, so
        // callers get a result rather than an exception.
        try {
            boolean result = function.validate(paramStr, vo.getFormBean(), vo.getoFormBean(), type.getKey(), componentType.getKey());
            return new ResultVO(result);
        }catch(BusinessException e) {
            return new ResultVO(false, e.getMessage());
        }
    }
    
    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
        return false;
    }
    
    /**
     * Strips one pair of surrounding single quotes, so 'abc' becomes abc, while abc or a blank
     * string is returned as given.
     */
    protected String getReallyString(String str) {
        if (Strings.isNotBlank(str) && str.startsWith("'") && str.endsWith("'")) {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }
    
    /**
     * Gives the owning table name plus a dot, such as T1., for a known field when a table name is
     * wanted, otherwise an empty string.
     */
    protected String getFieldOwnerTableName(boolean isNeedTableName, FormBean formBean, String fieldName) {
        if (isNeedTableName) {
            FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
            if (formFieldBean != null) {
                return formFieldBean.getOwnerTableName() + ".";
            }
        }
        return "";
    }
    
    @Override
    public boolean initValue(String exp, FormBean formBean, FormBean oFormBean) throws BusinessException{
        // This element's initParam must build paramStr and exp first; then the delegate
        // initialises its own parameters, and its initValue result is returned.
        initParam(exp, formBean, oFormBean);
        function.initParam(exp, formBean, oFormBean);
        return function.initValue(exp, formBean, oFormBean);
    }
    
    @Override
    public void initParam(String exp, FormBean formBean, FormBean oFormBean) throws BusinessException {
        paramStr = exp;
        if (ExpressionUtil.isStartsAndEndWithStr(paramStr, "(", ")" )) {
            // For (a, b), paramStr becomes a, b; text lacking either outer parenthesis is kept as
            // is.
            paramStr = paramStr.substring(1, paramStr.length()-1).trim();
        }
        // The raw text, parentheses included, is appended to the current value, so repeated calls
        // keep adding to it.
        this.setValue(getValue() + exp);
        // Each call replaces any earlier Expression, typed by getType and getComponentType.
        this.exp = new Expression(this.getType(), this.getComponentType());
    }
    
    @Override
    public void init(ElementParamVO vo) throws BusinessException {
        this.function = this.getFunction(vo.getExp());  
        // The delegate is the instance held in FunctionUtil's map, so this value change is seen by
        // later lookups of the same id.
        this.function.setValue(vo.getExp());
    }
    
    @Override
    public ExpressionResultType getResultType() throws BusinessException {
        return this.function.getResultType();
    }

    @Override
    public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(ElementParamVO vo) throws BusinessException {
        List<FormulaValidateResultBean> list = new ArrayList<FormulaValidateResultBean>();
        // The delegate gets new parameters with paramStr in place of the expression text.
        ElementParamVO newVo = new ElementParamVO(paramStr, vo.getFormBean(), vo.getoFormBean(), vo.getQueryOrReportId());
        list.addAll(function.procValidateFormulaStr4BizImport(newVo));
        return list;
    }
    @Override
    public String translateFormula(ElementParamVO vo)throws BusinessException {
        ElementParamVO newVo = new ElementParamVO(paramStr, vo.getFormBean(), vo.getoFormBean(), vo.getQueryOrReportId());
        return this.function.translateFormula(newVo);
    }

    @Override
    public ExpressionElementType getElementType() {
        return ExpressionElementType.function;
    }

    @Override
    public ExpressionType getType() {
        // Null until setType runs; the condition and formula subclasses override this with fixed
        // types.
        return type;
    }

    public void setType(ExpressionType type) {
        this.type = type;
    }

}
