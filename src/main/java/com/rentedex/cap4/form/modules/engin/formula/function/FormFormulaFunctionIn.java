/*
 * Implements the "in" condition function of the form formula engine, which tests whether an
 * organization value falls within a set of department ids. Each entry point splits its argument
 * text at the first comma into a first and a second operand. procFormulaStrForSQL and
 * procFormulaStrForWhereClauseSQL turn the operands into SQL; getDepartmentIds and
 * getDepartmentIdList widen a department id with the departments that OrgManager returns as its
 * children, unless the id ends in "|1". validate checks which kinds of operand are allowed,
 * translateFormula builds display text, and procFormulaStrForGroovy records the second operand in
 * the thread context for later checks.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.validate.ExpressionUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.SQLWildcardUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormFormulaFunctionIn extends FormFormulaBaseFunction {

	@Override
	public String getId() {
		// The same "in" string is also returned by getI18nName.
		return "in";
	}

	
	@Override
	public String getI18nName() {
		return "in";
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
	
	/**
	 * 获取公式类型,返回多选公式类型
	 */
	@Override
	public String getConditionType() {
		// Allows the function in plain conditions, SQL conditions and business checks. validate
		// rejects a form-field second operand only when formulaType is conditionType_sql.
		return this.getTypeString(new String[] { "conditionType_noFunction", "conditionType_sql", "conditionType_BizCheck" });
	}

	/**
	 * 返回条件函数类型
	 */
	@Override
	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.CONDITIONFUNCTION;
	}

	@Override
	public String getFunctionName() {
		return "funin";
	}

	@Override
	public String getFunctionName4Groove() {
		return "inner";
	}

	@Override
	public String procFormulaStrForSQL(String formulaStr) {
		// Stays empty when formulaStr is blank or either operand is blank.
		String result = "";
		if (Strings.isNotBlank(formulaStr)) {
			// With no comma, indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException.
			String fieldName = formulaStr.substring(0, formulaStr.indexOf(",")).trim();
			String valueField = formulaStr.substring(formulaStr.indexOf(",") + 1).trim();
			if (Strings.isNotBlank(fieldName) && Strings.isNotBlank(valueField)) {
				// A first operand containing "field" is treated as a column, and the second
				// operand holds the ids to match.
				if (fieldName.contains("field")) {
					// The literal text null yields an IS NULL test instead of an id list.
					if("null".equals(valueField)){
						return " " + fieldName + " is null";
					}else{
						result = this.getSqlFromValueField(false,null,fieldName, valueField);
					}
					
				} else {
					// Otherwise the first operand is a quoted id and the second names the column
					// to search. Appending "|1" makes getDepartmentIds skip the org lookup and
					// return only the bare id.
					if (fieldName.startsWith("'") && fieldName.endsWith("'")) {
						fieldName = fieldName.substring(1, fieldName.length() - 1);
					}
					fieldName += "|1";
					// For example, "'123'" becomes "123|1" and returns "123", which gives " ( col
					// like '%123%' ) ".
					String sysVarValue = getDepartmentIds(fieldName);

					String logicOp = " or ";
					StringBuilder sb = new StringBuilder(" ");
					String[] ids = sysVarValue.split(",");
					sb.append(" ( ");
					for (int i = 0; i < ids.length; i++) {
						String myId = ids[i];
						if (i != 0) {
							sb.append(logicOp);
						}
						// toSqlStringLiteral doubles any quotes and backslashes inside the LIKE
						// pattern.
						sb.append(valueField+" like ").append(toSqlStringLiteral("%" + myId + "%"));
					}
					sb.append(" ) ");
					result = sb.toString();
				}
			}
		}
		return result;
	}

	/**
	 * Returns a comma-joined list of the id and its child department ids. For example, "5" with
	 * children 7 and 8 gives "5,7,8". A blank id is returned unchanged.
	 */
	private String getDepartmentIds(String id) {
		if (Strings.isBlank(id)) {
			return id;
		}
		StringBuilder sb = new StringBuilder();
		if (!id.contains("|1")) {
			OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
			try {
				V3xOrgDepartment dept = orgManager.getDepartmentById(Long.parseLong(id));
				if (dept != null) {
					List<V3xOrgDepartment> list = orgManager.getChildDepartments(dept.getId(), false);
					sb.append(id);
					if (list != null && !list.isEmpty()) {
						sb.append(",");
						int len = list.size();
						for (int j = 0; j < len; j++) {
							V3xOrgDepartment v3xOrgDepartment = list.get(j);
							sb.append(v3xOrgDepartment.getId());
							if (j != len - 1) {
								sb.append(",");
							}
						}
					}
				} else {
					// An unknown department, or a failed lookup such as a non-numeric id, falls
					// back to the id alone.
					sb.append(id);
				}
			} catch (Exception e) {
				sb.append(id);
			}
		} else {
			// Keeps the text before the first "|" and does no lookup.
			sb.append(id.substring(0,id.indexOf("|")));
		}
		return sb.toString();
	}

	
	@Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType,
			String formulaType) throws BusinessException {
		FormulaFunctionUitl.checkComma(exp);
		String first = exp.substring(0,exp.indexOf(",")).trim();
		String second = exp.substring(exp.indexOf(",") + 1).trim();
		
		// Handles three shapes: a braced first operand that is a field of oFormBean, a braced
		// field of formBean, or a non-field first operand.
		if(Strings.isNotBlank(first) && first.startsWith("{") && first.endsWith("}")){
			if (oFormBean != null) {
				FormulaFunctionUitl.isFormField(first, null, oFormBean,true); 
				// The first operand must be a single-org control. The second may be a multi-org
				// field, a system variable or user field, or an id string.
				FormulaFunctionUitl.isSingleOrgField(first, null, oFormBean, true, "in 函数第一个参数不是有效的单组织机构控件！"); 
				if(Strings.isNotBlank(second) && second.startsWith("{") && second.endsWith("}")){
					FormulaFunctionUitl.isFormField(second, formBean, null,true); 
					FormulaFunctionUitl.isMultOrgField(second, formBean, null, true, "in函数第二个参数不是有效的多组织机构控件！");
				}else if(!FormulaFunctionUitl.isSysVarOrUserField(second, false, formBean, false)){						
					FormulaFunctionUitl.validateString4Ids(second);	
				}
			}else{
				FormulaFunctionUitl.isFormField(first, formBean, null,true);
				FormulaFunctionUitl.isSingleOrgField(first, formBean, null, true, "in 函数第一个参数不是有效的单组织机构控件！");
				FormFieldBean fieldBean = FormulaFunctionUitl.getFormFieldBeanFromFormula(second, formBean, null, false);	
				if(fieldBean != null){
					// Comparing two fields of the same form is refused when the formula is a SQL
					// condition.
					if("conditionType_sql".equals(formulaType)){
						throw new BusinessException("此处不支持"+"in("+exp+")这种设置！");
					}else{
						FormulaFunctionUitl.isFormField(second, formBean, null,true); 
						FormulaFunctionUitl.isMultOrgField(second, formBean, null, true, "in函数第二个参数不是有效的多组织机构控件！");
					}
				}else if(!FormulaFunctionUitl.isSysVarOrUserField(second, false, formBean, false)){						
					FormulaFunctionUitl.validateString4Ids(second);						
				}
			}
		}else{
			// A non-field first operand must be a system variable, a user field or an id string,
			// and the second must be a multi-org field.
			if(!FormulaFunctionUitl.isSysVarOrUserField(first, false, formBean, false)){						
				FormulaFunctionUitl.validateString4Ids(first);						
			}
			FormulaFunctionUitl.isFormField(second, formBean, oFormBean, true);
			FormulaFunctionUitl.isMultOrgField(second, formBean, oFormBean, true, "in 函数第二个参数不是有效的多组织机构控件！");
		}
		
		return true;
	}

	/**
	 * 针对Groove校验
	 * 第一个参数为部门控件时，将第二个参数的值存入线程上下文供后续校验使用
	 */
	@Override
	public String procFormulaStrForGroovy(String formulaStr) {
		// Works only if the caller has stored the form under "in_formBean"; without it the string
		// passes through unchanged.
		FormBean formBean = (FormBean) AppContext.getThreadContext("in_formBean");
		if (formBean == null) {
			return formulaStr;
		}
		String first = formulaStr.substring(0,formulaStr.indexOf(",")).trim();
		String second = formulaStr.substring(formulaStr.indexOf(",") + 1).trim();
		
		FormFieldBean formFieldBean = formBean.getFieldBeanByName(first);
		if (formFieldBean == null) {
			return formulaStr;
		}
		// Records values only when the first operand is a department-extension field.
		if(!FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(formFieldBean.getInputType())) {
			return formulaStr;
		}
		
		if (second.contains("|1")) {
			return formulaStr;
		}
		// Strips one quote from each end, so "'12,34'" is stored under the key "in_value12,34".
		if (second.startsWith("'")) {
			second = second.substring(1);
		}
		if (second.endsWith("'")) {
			second = second.substring(0, second.length() - 1);
		}
		// The formula string is always returned unchanged; the only effect is this thread-context
		// entry.
		AppContext.putThreadContext("in_value" + second, second);		
		return formulaStr;
	}
	
	/**
	 * 处理当前公式数据到业务Import数据同步校验
	 * in(f1,c2)：第二个参数为ID串时校验其与f1的匹配性，其余情况交由父类处理
	 */
	@Override
	public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(String formulaStr, FormBean formBean) throws BusinessException {
		String fieldName = formulaStr.substring(0, formulaStr.indexOf(",")).trim();
		if(Strings.isNotBlank(fieldName) && fieldName.startsWith("{") && fieldName.endsWith("}")) {
			String selValue = formulaStr.substring(formulaStr.indexOf(",") + 1).trim();
			// in(f1,c2)
			if(FormulaFunctionUitl.validateString4Ids(selValue, false)) {
				return FormulaFunctionUitl.validateMultiOrgValueIsMatch4BizRedirect(formBean, fieldName, formulaStr.substring(formulaStr.indexOf(",") + 1).trim());
			}
		}
		return super.procValidateFormulaStr4BizImport(formulaStr, formBean);
	}
	
	@Override
	public String translateFormula(String formulaStr, FormBean formBean) {
		String fieldName = formulaStr.substring(0, formulaStr.indexOf(",")).trim();
		String secondParam = formulaStr.substring(formulaStr.indexOf(",") + 1).trim();
		// A braced second operand is shown wrapped between msg1 and msg2. Ids are shown as
		// whatever getIdOrNameFromFormula resolves.
		if(secondParam.startsWith("{") && secondParam.endsWith("}")){
			return fieldName + ResourceUtil.getString("form.formula.function.in.msg1") + secondParam + ResourceUtil.getString("form.formula.function.in.msg2");
		}else{
			return fieldName + ResourceUtil.getString("form.formula.function.in.msg1") + FormulaFunctionUitl.getIdOrNameFromFormula(secondParam, true);
		}
	}
	
	private String getSqlFromValueField(boolean isNeedTableName,FormBean formBean,String fieldName,String valueField){
		// This table prefix is joined to the column name in every IN term.
		String masterTableName = super.getFieldOwnerTableName(isNeedTableName, formBean, fieldName);
		String sql = "";
		if(Strings.isNotBlank(valueField)){
			// Strips one quote from each end of the value list.
			if(valueField.startsWith("'")){
				valueField = valueField.substring(1);
			}
			if(valueField.endsWith("'")){
				valueField = valueField.substring(0, valueField.length() - 1);
			}
		}
		// An empty value list, for example "''", produces an IS NULL test.
		if (Strings.isBlank(valueField)) {
			sql = " "+fieldName + " is null";
		} else {
			StringBuilder vstr = new StringBuilder();
			// Each id is expanded on its own and gathered into a set, so shared children appear
			// once. HashSet does not keep the input order.
			if (valueField.contains(",")) {
				String[] values = valueField.split(",");
				Set<String> idSet = new HashSet<String>();
				for (int i = 0; i < values.length; i++) {
					List<String> tempIdList = getDepartmentIdList(values[i]);
					// Blank entries, such as the middle of "1,,2", return null and are skipped.
					if(Strings.isNotEmpty(tempIdList)){
						idSet.addAll(tempIdList);
					}
				}
				if(Strings.isNotEmpty(idSet)){
					vstr.append(" ").append(getSqlString4InExpression(masterTableName + fieldName,
							new ArrayList<String>(idSet)));
				}
			} else {
				List<String> idList = getDepartmentIdList(valueField);
				if(Strings.isNotEmpty(idList)){
					vstr.append(" ").append(getSqlString4InExpression(masterTableName + fieldName,
							idList));
				}
			}
			// If no id yields anything, the result is an empty string.
			sql = vstr.toString();
		}
		return sql;
	}

	/**
	 * 返回 in ( id1,id2,id3) 范围字符串
	 */
	private String getSqlString4InExpression(String fieldName, List<String> idList) {
		StringBuilder sb = new StringBuilder();
		if(Strings.isNotEmpty(idList)){
			List<String> newIdList = new ArrayList<String>(idList.size());
			String firstId = idList.get(0);
			// SQL Server下为未加引号的ID补上单引号
			if (firstId == null || "null".equalsIgnoreCase(firstId) || firstId.contains("'") || (!"Microsoft SQL Server".equalsIgnoreCase(JDBCAgent.getDBType()))) {
				newIdList = idList;
			} else {
				for(String id:idList){
					StringBuilder idSb = new StringBuilder();
					newIdList.add(idSb.append("'").append(id).append("'").toString());
				}
			}
			sb.append(" ( ");
			//oracl中in的最大个数为1000个
			List<String>[] idListArr = Strings.splitList(newIdList, 900);
			int len = idListArr.length;
			for(int i=0;i<len;i++){
				List<String> list = idListArr[i];
				sb.append(fieldName).append(" in (").append(Strings.join(list, ",")).append(")");
				if(i<len-1){
					sb.append(" or ");
				}
			}
			sb.append(" ) ");
		}
		return sb.toString();
	}

	/**
	 * Returns quoted ids for the department and its children, or null for a blank id.
	 */
	private List<String> getDepartmentIdList(String id) {
		List<String> returnList = null;
		if (Strings.isBlank(id)) {
			return returnList;
		}
		
		returnList = new ArrayList<String>();
		if (!id.contains("|1")) {
			OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
			try {
				V3xOrgDepartment dept = orgManager.getDepartmentById(Long.parseLong(id));
				if (dept != null) {
					returnList.add("'" + String.valueOf(dept.getId()) + "'");
					List<V3xOrgDepartment> list = orgManager.getChildDepartments(dept.getId(), false);
					if (list != null && !list.isEmpty()) {
						int len = list.size();
						for (int j = 0; j < len; j++) {
							V3xOrgDepartment v3xOrgDepartment = list.get(j);
							returnList.add("'" + String.valueOf(v3xOrgDepartment.getId()) + "'");
						}
					}
				} else {
					// An unknown department adds the raw, unquoted id, which is the case the SQL
					// Server branch of getSqlString4InExpression quotes.
					returnList.add(id);
				}
			} catch (Exception e) {
				// A lookup failure, such as a non-numeric id, adds the id as an escaped literal.
				returnList.add(toSqlStringLiteral(id));
			}
		} else {
			// A "|1" id skips the lookup and keeps the text before the first "|".
			returnList.add(toSqlStringLiteral(id.substring(0, id.indexOf("|"))));
		}
		return returnList;
	}

	/**
	 * Doubles backslashes first, then quotes, so a'b becomes 'a''b'.
	 */
	private static String toSqlStringLiteral(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}
	
	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName,FormBean formBean, FormBean relationFormBean,FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		// Reads the first operand from position 1 of the bean list and the second from position 3.
		List<FormFormulaBean.FormulaBaseBean> list = formulaFunctionBean.getList();
		// in(field001,'3'):  FormFormulaBean.FormulaDataFieldBean FormFormulaBean.FormulaValueBean
		FormFormulaBean.FormulaDataFieldBean fieldBean = (FormFormulaBean.FormulaDataFieldBean)list.get(1);
		String fieldName = fieldBean.getValue();
		
		boolean isSystemVar = false;
		// When the first operand is a formula variable, its value becomes the id set and the
		// second operand becomes the column searched.
		FormulaEnums.FormulaVar e1 = formulaVarMap.get(fieldName);
		if (null != e1) {
			fieldName = e1.getValue();
			isSystemVar = true;
		}
		boolean isThirdField = list.get(3) instanceof FormFormulaBean.FormulaDataFieldBean;
		String valueField = "";
		FormFormulaBean.FormulaBaseBean thirdBean = list.get(3);
		if (isThirdField) {
			valueField = ((FormFormulaBean.FormulaDataFieldBean)thirdBean).getValue();
			FormulaEnums.FormulaVar e = formulaVarMap.get(valueField);
			if (null != e) {
				valueField = e.getValue();
			}
		} else {
			valueField = ((FormFormulaBean.FormulaValueBean)thirdBean).getValue();
		}
		// Removes every "::...::" segment (non-greedy) and all single quotes, so "'::x::12'"
		// becomes "12".
		valueField = valueField == null ? "" : valueField.replaceAll("::.*?::", "").replaceAll("'", "");
		String sql = "";
		List<Object> params = new ArrayList<Object>();
		FormQueryWhereClause whereClause = null;
		if (isSystemVar) {
			// The arguments are passed in swapped order: the variable's value fills the
			// sysVarValue parameter and valueField fills the fieldName parameter.
			whereClause = getSysVarCompareWhereClauseSQL(isNeedTableName,formBean, fieldName,valueField, "like");
		}else{
			sql = this.getSqlFromValueField(isNeedTableName,formBean, fieldName, valueField);
			whereClause = new FormQueryWhereClause();
			whereClause.setAllSqlClause(sql);
			// The list stays empty because getSqlFromValueField writes the ids into the SQL text.
			whereClause.setQueryParams(params);
		}
		return whereClause;
	}
	
	private FormQueryWhereClause getSysVarCompareWhereClauseSQL(boolean isNeedTableName,FormBean formBean,String sysVarValue, String fieldName, String operator) {
		String tableName = super.getFieldOwnerTableName(isNeedTableName, formBean, fieldName);
		FormQueryWhereClause whereClause = new FormQueryWhereClause();
		// Any operator containing "like" wraps each bound value in % signs.
		boolean isLike = operator.indexOf("like") >= 0;
		String sql = "";
		List<Object> params = new ArrayList<Object>();
		// A blank value binds a single placeholder; with like, an empty string becomes the pattern
		// "%%".
		if (Strings.isBlank(sysVarValue)) {
			sql = tableName+fieldName + " "+operator + " ? ";
			if(isLike){
				params.add("%" + sysVarValue + "%");
			}else{
				params.add(sysVarValue);
			}
		} else {
			// A "<>" operator joins the per-id terms with and; any other operator uses or.
			String logicOp = operator.contains("<>") ? " and " : " or ";
			StringBuilder sb = new StringBuilder(" ");
			String[] ids = sysVarValue.split(",");
			sb.append(" ( ");
			for (int i = 0; i < ids.length; i++) {
				String myId = ids[i];
				if (i != 0) {
					sb.append(logicOp);
				}
				// Each id gets its own placeholder plus a not-null guard. For like,
				// SQLWildcardUtil escapes wildcard characters in the id before it is bound.
				sb.append(" ( ").append(tableName+fieldName).append(" ").append(operator).append(" ? ")
				.append(" and ").append(tableName+fieldName).append(" is not null ) ");
				if(isLike){
					params.add("%" + SQLWildcardUtil.escape(myId) + "%");
				}else{
					params.add(myId);
				}
			}
			sb.append(" ) ");
			sql = sb.toString();
		}
		whereClause.setAllSqlClause(sql);
		whereClause.setQueryParams(params);
		return whereClause;
	}
	
	@Override
	public String replaceFieldWithValue(String formulaStr, FormBean formBean, Map<String, Object> data) throws BusinessException {
		// Only the second operand has its field references replaced with data values; the first
		// operand is kept as written.
		String first = formulaStr.substring(0,formulaStr.indexOf(",")).trim();
		String second = formulaStr.substring(formulaStr.indexOf(",") + 1).trim();
		return first + "," + ExpressionUtil.replaceFieldWithValue(second, formBean, data);
	}
}
