/*
 * Defines the isRole condition function, which tests a member field against a role under main,
 * secondary and concurrent post flags. validate and translateFormula both split the argument
 * string on commas and read the same five positions: a braced member field, a role reference, and
 * three true/false flags. validate throws a BusinessException on the first bad argument.
 * translateFormula looks up the role through the orgManager bean from AppContext and builds a
 * readable sentence. The Groovy string is passed through unchanged, no SQL where clause is built,
 * and business-import validation is left to the base class.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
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

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class FormFormulaFunctionIsRole extends FormFormulaBaseFunction {

	private static final Log LOGGER = CtpLogFactory.getLog(FormFormulaFunctionIsRole.class);

	public FormFormulaFunctionIsRole(){}

	@Override
	public String getId() {
		return "isRole";
	}

	@Override
	public String getI18nName() {
		return "isRole";
	}

	@Override
	public boolean canUse() {
		return true;
	}

	@Override
	public String getComponentType() {
		return "componentType_condition";
	}

	@Override
	public String getFormulaType() {
		return null;
	}

	@Override
	public String getConditionType(){
		// The function is offered in no-function, SQL and business-check conditions, and these
		// keys are joined by the base class's getTypeString.
		return getTypeString(new String[]{"conditionType_noFunction", "conditionType_sql", "conditionType_BizCheck"});
	}

	@Override
	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.CONDITIONFUNCTION;
	}

	@Override
	public String getFunctionName() {
		return "isRole";
	}

	@Override
	public String getFunctionName4Groove() {
		return "isRole";
	}

	@Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {

		// 1、先检查字符参数串中是否有逗号
		FormulaFunctionUitl.checkComma(exp);
		// isRole; ((文本1, '角色名',true, false, true))
		String[] params = exp.split(",");
		// The argument string is split on every comma, so a role value that itself contains a
		// comma yields more than five parts and is rejected here.
		if (params.length != 5) {// 如果参数个数不是五个，抛出异常提示
			throw new BusinessException(ResourceUtil.getString("form.formula.function.role.msg", getFunctionName()));
		}

		String first = params[0].trim();// 参数1
		String second = params[1].trim();// 参数2

		String mainpost = params[2].trim();// 参数3
		String secondpost = params[3].trim();// 参数4
		String concurrpost = params[4].trim();// 参数5

		// 第一个参数必须是表单中的人员字段
		if (Strings.isNotBlank(first) && first.startsWith("{") && first.endsWith("}")) {
			// When oFormBean is present, the field is resolved against it; otherwise formBean is
			// used. The two branches are otherwise identical, so a change to one must be made in
			// the other.
			if(oFormBean != null){
				FormulaFunctionUitl.isFormField(first, null, oFormBean, true);
				FormulaFunctionUitl.isMemberField(first, null, oFormBean, true, "isRole函数第一个参数不是有效的选择人员控件！");
				// Every ::...:: segment is removed before the numeric test, so "5::x::" becomes
				// "5". The role is then validated as ids when the result is a plain number, or as
				// a role name otherwise.
				String id = second.replaceAll("::[^:]*::", "");
				boolean isCustom = FormulaFunctionUitl.isSimpleNumber(id, false);
				if(isCustom){
					// The id check receives the unstripped second argument, including any ::
					// segments.
					FormulaFunctionUitl.validateString4Ids(second);
				}else{
					FormulaFunctionUitl.validateRoleValid(id, true, "isRole函数第二个参数不是一个角色！");
				}
				// All three trailing flags must be boolean literals; a single bad flag fails the
				// whole formula.
				FormulaFunctionUitl.isBooleanValue(true, "后面三个参数只能是true或者false！", new String[]{mainpost, secondpost, concurrpost});
			}else{
				FormulaFunctionUitl.isFormField(first, formBean, null, true);
				FormulaFunctionUitl.isMemberField(first, formBean, null, true, "isRole函数第一个参数不是有效的选择人员控件！");
				String id = second.replaceAll("::[^:]*::", "");
				boolean isCustom = FormulaFunctionUitl.isSimpleNumber(id, false);
				if(isCustom){
					FormulaFunctionUitl.validateString4Ids(second);
				}else{
					FormulaFunctionUitl.validateRoleValid(id, true, "isRole函数第二个参数不是一个角色！");
				}
				FormulaFunctionUitl.isBooleanValue(true, "后面三个参数只能是true或者false！", new String[]{mainpost, secondpost, concurrpost});
			}

		} else {
			throw new BusinessException(ResourceUtil.getString("form.formula.validate.first.is.formfield"));
		}
		// Reaching this line means every check passed. Failures leave the method only by
		// exception, never by returning false.
		return true;
	}

	/**
	 * Example: with the flags true,false,true, the scope becomes the main-post and concurrent-post
	 * labels joined by a comma. The result is the field name, then the localized message filled
	 * with that scope, then the role's display name.
	 */
	@Override
	public String translateFormula(String formula, FormBean fb) {
		// isRole; ((文本1, '角色ID', true, true, true))
		String[] params = formula.split(",");

		String fieldName = params[0].trim();// 参数1
		String secondParam = params[1].trim();// 参数2
		String mainpost = params[2].trim();// 参数3
		String secondpost = params[3].trim();// 参数4
		String concurrpost = params[4].trim();// 参数5

		OrgManager orgManager = (OrgManager)AppContext.getBean("orgManager");
		String roleName = "";
		// Surrounding single quotes are dropped, so "'42'" becomes "42" before the lookup.
		if(secondParam.startsWith("'")  && secondParam.endsWith("'")){
			secondParam = secondParam.substring(1, secondParam.length()-1);
		}
		// Any lookup failure is logged instead of thrown, for example a non-numeric id, an unknown
		// role, or a null role at getShowName. roleName then stays empty, and the raw parameter is
		// shown instead.
		try {
			String id = secondParam.replaceAll("::[^:]*::", "");
			boolean isCustom = FormulaFunctionUitl.isSimpleNumber(id, false);
			V3xOrgRole secR = null;
			if(isCustom){
				// A numeric reference is looked up by id. Any other reference is looked up by name
				// within the current user's account.
				secR = orgManager.getRoleById(Long.valueOf(id));
			}else{
				secR = orgManager.getRoleByName(id, AppContext.currentAccountId());
			}
			roleName = secR.getShowName();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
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
		// Drops the trailing comma left by the last appended label. When all three flags are
		// false, scope stays empty and this step is skipped.
		if(!Strings.isBlank(scope) && scope.length() >0){
			scope = scope.substring(0,scope.length()-1);
		}

		// The role's display name is preferred; the quote-stripped parameter is used when the
		// lookup produced nothing.
		return fieldName + ResourceUtil.getString("form.formula.function.role.msg1", scope) + (Strings.isBlank(roleName) ? secondParam : roleName);
	}

	@Override
	public String procFormulaStrForGroovy(String formulaStr) {
		// The formula string needs no rewriting for Groovy and is returned as given.
		return formulaStr;
	}

	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName,FormBean formBean, FormBean oFormBean, FormFormulaBean.FormulaFunctionBean fbean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		return null;
	}

	@Override
	public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(String exp, FormBean formBean) throws BusinessException {
		// Business-import validation adds nothing beyond the base class behaviour.
		return super.procValidateFormulaStr4BizImport(exp, formBean);
	}

}
