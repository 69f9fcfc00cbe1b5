/*
 * Implements the isNotRole condition function, which takes five comma-separated arguments: a
 * braced member field, a role given by numeric id or by name, and three true/false flags for main,
 * second and concurrent posts. validate checks these arguments against a related form when one is
 * given and against the current form otherwise. translateFormula renders them as readable text
 * using the role's display name, and the Groovy form is passed through unchanged.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Strings;

import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 公式中的isNotRole函数，含义是判断人员是否不属于某个组织角色
 */
public class FormFormulaFunctionIsNotRole extends FormFormulaBaseFunction {

	private static final Log LOGGER = CtpLogFactory.getLog(FormFormulaFunctionIsNotRole.class);

    @Override
    public String getId() {
        return "isNotRole";
    }
    
    public String getI18nName(){
    	return "isNotRole";
    }
    
    @Override
    public boolean canUse() {
        return true;
    }

    public String getComponentType() {
        return "componentType_condition";
    }

    public String getFormulaType() {
        return null;
    }

    @Override
    public String getConditionType() {
        return getTypeString(new String[]{"conditionType_noFunction","conditionType_sql","conditionType_BizCheck"});
    }

    @Override
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.CONDITIONFUNCTION;
    }

    @Override
    public String getFunctionName() {
        return "isNotRole";
    }
    
    @Override
    public String getFunctionName4Groove() {
    	return "isNotRole";
    }
    
    /**
     * Throws BusinessException at the first broken rule and otherwise returns true. The two
     * branches run the same checks and differ only in whether oFormBean or formBean supplies the
     * field. Splitting on every comma requires exactly five parts, so no argument may itself
     * contain a comma.
     */
    public boolean validate(String exp, FormBean formBean,FormBean oFormBean,String formulaComponentType,String formulaType) throws BusinessException{
        FormulaFunctionUitl.checkComma(exp);
        String[] params = exp.split(",");
        if(params.length != 5){
            throw new BusinessException(ResourceUtil.getString("form.formula.function.role.msg", this.getFunctionName()));
        }

        String first = params[0].trim();
        String second = params[1].trim();
        String mainpost = params[2].trim(), secondpost = params[3].trim(), concurrpost = params[4].trim();

        if (!(Strings.isNotBlank(first) && first.startsWith("{") && first.endsWith("}"))) {
            throw new BusinessException(ResourceUtil.getString("form.formula.validate.first.is.formfield"));
        }

        if(oFormBean!=null){
            FormulaFunctionUitl.isFormField(first,null,oFormBean,true);
            FormulaFunctionUitl.isMemberField(first,null,oFormBean,true,"isNotRole函数第一个参数不是有效的选择人员控件！");
            // Strips ::...:: segments before testing. A plain number is taken as a role id and the
            // unstripped text goes through the id-string check; any other text must name a valid
            // role.
            String id = second.replaceAll("::[^:]*::", "");
            boolean isCustom = FormulaFunctionUitl.isSimpleNumber(id,false);
            if(isCustom){
                FormulaFunctionUitl.validateString4Ids(second);
            }else{
                FormulaFunctionUitl.validateRoleValid(id,true, "isRole函数第二个参数不是一个角色！");
            }
            FormulaFunctionUitl.isBooleanValue(true, "后面三个参数只能是true或者false！",new String[]{mainpost,secondpost,concurrpost});
        }else{
            FormulaFunctionUitl.isFormField(first,formBean,null,true);
            FormulaFunctionUitl.isMemberField(first,formBean,null,true,"isNotRole函数第一个参数不是有效的选择人员控件！");
            String id = second.replaceAll("::[^:]*::", "");
            boolean isCustom = FormulaFunctionUitl.isSimpleNumber(id,false);
            if(isCustom){
                FormulaFunctionUitl.validateString4Ids(second);
            }else{
                FormulaFunctionUitl.validateRoleValid(id,true, "isRole函数第二个参数不是一个角色！");
            }
            FormulaFunctionUitl.isBooleanValue(true, "后面三个参数只能是true或者false！",new String[]{mainpost,secondpost,concurrpost});
        }
        return true;
    }

    @Override
    public String translateFormula(String formula, FormBean formBean) {
        String[] params = formula.split(",");
        String fieldName = params[0].trim();
        String secondParam = params[1].trim();
        String mainpost = params[2].trim(), secondpost = params[3].trim(),concurrpost = params[4].trim();
        OrgManager orgManager = (OrgManager)AppContext.getBean("orgManager");
        String roleName = "";
        // Removes surrounding single quotes so the bare id or name can be looked up.
        if(secondParam.startsWith("'") && secondParam.endsWith("'")) {
        	secondParam = secondParam.substring(1, secondParam.length() - 1);
        }
        // A numeric id is looked up directly, and a name within the current account. Any exception
        // from the lookup or from role.getShowName() is only logged. roleName then stays empty and
        // the message shows the raw second argument instead.
        try {
        	String id = secondParam.replaceAll("::[^:]*::", "");
        	boolean isCustom = FormulaFunctionUitl.isSimpleNumber(id,false);
        	V3xOrgRole role = null;
        	if(isCustom) {
        		role = orgManager.getRoleById(Long.valueOf(id));
        	} else {
        		role = orgManager.getRoleByName(id, AppContext.currentAccountId());
        	}
			roleName = role.getShowName();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
        // Lists the labels of flags equal to "true" with commas and then drops the trailing comma.
        // For example, true,false,true gives "<main>,<concurrent>", and all false leaves scope
        // empty.
        String scope = "";
        if("true".equals(mainpost)){
            scope += ResourceUtil.getString("form.formula.mainpost.label")+",";
        }
        if("true".equals(secondpost)){
            scope += ResourceUtil.getString("form.formula.secondpost.label")+",";
        }
        if("true".equals(concurrpost)){
            scope += ResourceUtil.getString("form.formula.concurrpost.label")+",";
        }
        if(!Strings.isBlank(scope) && scope.length() > 0) {
        	scope = scope.substring(0,scope.length()-1);	
        }
        return fieldName+ResourceUtil.getString("form.formula.function.role.msg2",scope,(Strings.isBlank(roleName) ? secondParam: roleName));
    }

    /**
     * No rewriting is done for Groovy; the expression is returned exactly as it came.
     */
    public String procFormulaStrForGroovy(String formulaStr){
        return formulaStr;
    }

	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		return null;
	}
}
