/*
 * Implements preRow over a sub-table field. Its result type follows the type of the first
 * argument's field, which is looked up in a form bean read from the thread context. validate
 * checks that every argument, including each |-separated condition, is a form field in a
 * sub-table. It also checks that the argument count fits the field type and the component kind.
 * For Groovy the arguments are re-emitted as quoted strings, and no where clause is produced.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.util.Strings;

import java.util.List;
import java.util.Map;

public class FormFormulaFunctionPreRow extends FormFormulaBaseFunction {

    @Override
    public String getId() {
        return "preRow";
    }

    @Override
    public String getI18nName() {
        return "form.function.detail.form.preRow";
    }

    @Override
    public boolean canUse() {
        return true;
    }

    @Override
    public String getComponentType() {
        return "componentType_formula,componentType_condition";
    }

    @Override
    public String getFormulaType() {
        return "formulaType_number,formulaType_varchar";
    }

    @Override
    public String getConditionType() {
        return "conditionType_all";
    }
   
    /**
     * Fallback type used when no argument text is available.
     */
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.FORMULA_VARCHAR;
    }

    @Override
    public FormulaEnums.FunctionType getFunctionType(String params) {
        if(Strings.isNotBlank(params)){
            String[] fieldArrays = params.split(",");
            // The form bean comes from the thread context under EXPRESSION_FUNCTION_FORM_BEAN, so
            // the caller must set it on this thread first; otherwise the type stays VARCHAR.
            FormBean formBean = (FormBean)AppContext.getThreadContext("EXPRESSION_FUNCTION_FORM_BEAN");
            if(formBean==null) {
                return FormulaEnums.FunctionType.FORMULA_VARCHAR;
            }
            if(fieldArrays.length>0){
               // Braces are stripped, so a first argument written as {Amount} is looked up by the
               // display name Amount.
               FormFieldBean field = formBean.getFieldBeanByDisplay(fieldArrays[0].trim().replace("{", "").replace("}", ""));
               if(field!=null){
                   if(field.getFieldType().equals(Enums.FieldType.VARCHAR.getKey()) ){
                       return FormulaEnums.FunctionType.FORMULA_VARCHAR;
                   }else if(field.getFieldType().equals(Enums.FieldType.DECIMAL.getKey())){
                       return FormulaEnums.FunctionType.FORMULA_NUMBER;
                   }else if(field.getFieldType().equals(Enums.FieldType.DATETIME.getKey())){
                       return FormulaEnums.FunctionType.FORMULA_DATETIME;
                   }else if(field.getFieldType().equals(Enums.FieldType.TIMESTAMP.getKey())){
                       return FormulaEnums.FunctionType.FORMULA_DATE;
                   }else{
                       return FormulaEnums.FunctionType.FORMULA_VARCHAR;
                   }
               }
            }
         }
        return super.getFunctionType(params);
    }
    
	@Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
		if(Strings.isNotBlank(exp)){
			// Arguments are split on commas, and an argument containing | is treated as a list of
			// conditions, each checked on its own.
			String[] fieldArrays = exp.split(",");
			if(formBean!=null && fieldArrays.length>0){
				for(String str:fieldArrays){
					if(str.contains("|")){
						// The character class [|] matches a literal bar; a bare | in a regex would
						// mean alternation.
						String[] conditions = str.split("[|]");
						for(String con:conditions){
							// A condition naming the first argument, the field the formula is
							// built on, is rejected.
							if(con.trim().equals(fieldArrays[0].trim())){
								throw new BusinessException("条件式中不能包含设置公式字段");
							}
							// Each condition, and each plain argument in the else branch, goes
							// through the same two helper checks, with the preRow text as the
							// sub-table error message.
							FormulaFunctionUitl.isFormField(con, formBean, null,true);
							FormulaFunctionUitl.isSubField(con, formBean, oFormBean,true, "preRow 函数参数非子表字段！");
						}
					}else{
						FormulaFunctionUitl.isFormField(str, formBean, null,true);
						FormulaFunctionUitl.isSubField(str, formBean, oFormBean,true, "preRow 函数参数非子表字段！");
					}
				}
				//真正的字段
				FormFieldBean field = formBean.getFieldBeanByDisplay(fieldArrays[0].trim().replace("{", "").replace("}", ""));

                // Count rules by type: VARCHAR needs 2 arguments; DECIMAL needs 1 in a condition
                // component and otherwise 2 or 3; DATETIME and TIMESTAMP need 1; other types are
                // not counted. For example, a DECIMAL field with "{A},0" passes as a formula but
                // fails as a condition.
                if (field.getFieldType().equals(Enums.FieldType.VARCHAR.getKey())) {
                    if(fieldArrays.length != 2){
                      throw new BusinessException("preRow 参数个数不对");
                    }
                }else if(field.getFieldType().equals(Enums.FieldType.DECIMAL.getKey())){
					//如果是条件式的时候只能有一个
					if(formulaComponentType.equals("componentType_condition")){
						if(fieldArrays.length != 1){
							throw new BusinessException("preRow 参数个数不对");
						}
					} else {
						if(fieldArrays.length != 2 && fieldArrays.length != 3){
							throw new BusinessException("preRow 参数个数不对");
						}
					}
				}else if(field.getFieldType().equals(Enums.FieldType.DATETIME.getKey()) || field.getFieldType().equals(Enums.FieldType.TIMESTAMP.getKey())){
                    if(fieldArrays.length != 1){
                      throw new BusinessException("preRow 参数个数不对");
                    }
                }
			}
		}
		// Failures are reported only by exception. A blank expression or a null formBean returns
		// true without any check.
		return true ;
	}      
    
	@Override
	public String translateFormula(String formula, FormBean formBean) throws BusinessException {
		// Only the first field found in the expression is described; the other arguments are
		// ignored here.
		List<FormFieldBean> fieldBeans = FormulaFunctionUitl.findFieldBeanFromExpression(formula, formBean, null);
		if(Strings.isNotEmpty(fieldBeans)) {
			FormFieldBean formFieldBean = fieldBeans.get(0);
			return new StringBuilder()
					.append(ResourceUtil.getString("form.formula.detail.form.field.msg"))
					.append("{")
					.append(formFieldBean.getDisplay())
					.append("}")
					.append("的上一行值").toString();
		}
		// Falls back to the parent's translation when the expression has no recognizable field.
		return super.translateFormula(formula, formBean);
	}
	@Override
	public boolean isSubFieldFunction() {
		return true;
	}
	
	@Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
        return null;
    }
	
	@Override
	public String procFormulaStrForGroovy(String formulaStr) {
	    // One argument becomes a single-quoted string. Several become double-quoted strings joined
	    // by commas, so A,B,C gives "A","B","C".
	    String[] exps = formulaStr.split(",");
	    if(exps.length == 1){
	        return "'" + exps[0] + "'";
	    }else {
	        StringBuilder sb = new StringBuilder();
	    	for(int i =0 ;i<exps.length;i++){
	    		// exps.length-i>1 holds for every index except the last, so no comma trails the
	    		// final element.
	    		sb.append("\"").append(exps[i]).append("\"").append(exps.length-i>1?",":"");
	    	}
	    	return sb.toString();
	    }
	}
}
