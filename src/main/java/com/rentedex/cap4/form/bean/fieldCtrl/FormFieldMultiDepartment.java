/*
 * Form field control for a field that holds several departments as a comma-separated string of
 * department ids, where an entry may carry a suffix after a | character. getDisplayValue4Ctrl
 * resolves each entry's leading id through the orgManager bean and writes joined names and
 * Department|-prefixed ids into the caller's array. It can add codes to names on export, and a
 * child-department note when needSub is set. getProtectedValue protects each entry through the
 * parent class and rejoins them. The other overrides give the registry key, label, sort, column
 * types and default-value lists.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.CustomSelectEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 
 * 多部门
 */
public class FormFieldMultiDepartment extends FormFieldDepartment {


	@Override
	public String getKey() {
		return FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey();
	}
	 
	@Override
	public void init() {
		super.setIcon("xuanduobumen");
	}

	@Override
	public String getText() {
		return FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getText();
	}


	@Override
	public Integer getSort() {
		return FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.ordinal();
	}

	@Override
	public Enums.FieldType[] getFieldType() {
		return new Enums.FieldType[]{Enums.FieldType.VARCHAR,Enums.FieldType.LONGTEXT};
	}

	/**
	 * Fills returnArr index 1 with names and index 2 with ids. For "5|x,7" with needSub true,
	 * index 2 is "Department|5|x,Department|7". With needSub false the suffix is cut, giving
	 * "Department|5,Department|7". In this method index 0 is written only on the empty path.
	 */
	@Override
    public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub ,boolean forExport)
            throws BusinessException {
        OrgManager extendMultiDepartmentOrgManager = (OrgManager) AppContext
                .getBean("orgManager");
        if (extendMultiDepartmentOrgManager != null && !StringUtil.checkNull(valueStr)) {
            String[] deptIds = valueStr.split(",");
            StringBuilder deptIdSB = new StringBuilder();
            StringBuilder deptNameSB = new StringBuilder();
            for (String deptId : deptIds) {
            	// The part before the first | is the numeric id used for the lookup, and entries
            	// without | are used whole. A non-numeric id makes Long.parseLong throw.
            	String orgId = deptId;
            	if(deptId.contains("|")){
            		orgId = deptId.substring(0, deptId.indexOf("|"));
            	}
                V3xOrgDepartment orgDepartment = extendMultiDepartmentOrgManager
                        .getDepartmentById(Long.parseLong(orgId));
                // Departments that do not resolve are skipped in both outputs, which keeps the
                // names and ids in step.
                if (orgDepartment != null) {
                    if ("".equals(deptIdSB.toString())) {
                    	// needSub decides whether the stored suffix is kept in the id output.
                    	if(needSub){
                            deptIdSB.append("Department|");
                            deptIdSB.append(deptId);
                    	}else{
                            deptIdSB.append("Department|");
                            deptIdSB.append(orgId);
                    	}
                    } else {
                    	if(needSub){
	                        deptIdSB.append(",Department|");
	                        deptIdSB.append(deptId);
                    	}else{
	                        deptIdSB.append(",Department|");
	                        deptIdSB.append(orgId);
                    	}
                    }
                    String fix = "";
                    if(needSub){
                    	//判断是否包含子部门
                    	if(AppContext.getThreadContext("isCalc")==null){
                    		// orgId differs from deptId only when the entry had a | suffix. Only
                    		// such entries get the selectPeople.excludeChildDepartment resource
                    		// text in parentheses.
                    		if(!orgId.equals(deptId)){
                    			fix = "(" + ResourceUtil.getString("selectPeople.excludeChildDepartment")+ ")";
                    		}
                    	}
                    	
                    }
                    if ("".equals(deptNameSB.toString())) {
                        deptNameSB.append(orgDepartment.getName());
                        // On export, a department with a non-blank code gets the code in
                        // parentheses when getOrgNum reports more than one match for its name,
                        // e.g. "Sales(S01)". fix is appended after the code.
                        if(forExport && Strings.isNotBlank(orgDepartment.getCode())){
                       		int departmentNums = getOrgNum(fieldBean,orgDepartment.getName());
                       		if(departmentNums > 1){
                       			deptNameSB.append("(").append(orgDepartment.getCode()).append(")");
                       		}
                       	}
                        deptNameSB.append(fix);
                    } else {
                        deptNameSB.append(",");
                        deptNameSB.append(orgDepartment.getName());
                        if(forExport && Strings.isNotBlank(orgDepartment.getCode())){
                       		int departmentNums = getOrgNum(fieldBean,orgDepartment.getName());
                       		if(departmentNums > 1){
                       			deptNameSB.append("(").append(orgDepartment.getCode()).append(")");
                       		}
                       	}
                        deptNameSB.append(fix);
                    }
                   
                }
            }
            returnArr[2] = deptIdSB.toString();
            returnArr[1] = deptNameSB.toString();
        } else{
        	returnArr[0] = null;
			returnArr[1] = "";
			returnArr[2] = "";
        }
    }
	@Override
	public String getProtectedValue(Object value) {
		// Each entry, suffix included, is protected separately by the parent implementation, and
		// the joined string then loses its trailing comma.
		String valueStr = getDbValue(value);
		if (Strings.isNotBlank(valueStr)) {
			String[] deptIds = valueStr.split(",");
			StringBuilder sb = new StringBuilder();
			for (String depId : deptIds) {
				sb.append(super.getProtectedValue(depId) + ",");
			}
			String sbStr = sb.toString();
			return sbStr.substring(0, sb.length() - 1);
		}
		return valueStr;
	}
	@Override
	public List<String[]>  getListShowDefaultVal(Integer externalType) {
		List<String[]> result = new ArrayList<String[]>();
		result.add(new String[]{FormulaEnums.FormulaVar.org_currentUserDepartmentId.getKey(),FormulaEnums.FormulaVar.org_currentUserDepartmentId.getText()});
		result.add(new String[]{FormulaEnums.FormulaVar.org_currentUserSuperiorDeptId.getKey(), FormulaEnums.FormulaVar.org_currentUserSuperiorDeptId.getText()});
		result.add(new String[]{CustomSelectEnums.SystemVar4CustomSelect.org_currentUserJZDeptId.getKey(), CustomSelectEnums.SystemVar4CustomSelect.org_currentUserJZDeptId.getText()});
		return result;
	}
	
	
	@Override
	public String[] getDefaultVal(String defaultValue) {
		// Both slots receive the same value, looked up from FormulaVar by the given key.
		String[] returnValue = new String[2];
		returnValue[0] = returnValue[1] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
		return returnValue;
	}
	@SuppressWarnings("rawtypes")
	@Override
    public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean,
            Long formId) throws BusinessException {
        // Returns disableMap, a null data_handWork, and four system department variables as [key,
        // text] pairs under data_system.
        Map<String, Object> returnMap = new HashMap<String, Object>(16);
        List<String[]> data_system = new ArrayList<String[]>(); 
        Map<String,String> disableMap = FormFieldUtil.getDisableMap2AuthDefaultValue("disabled", "", "");
        data_system.add(new String[]{FormulaEnums.FormulaVar.org_currentUserManagerDepartmentId.getKey(),FormulaEnums.FormulaVar.org_currentUserManagerDepartmentId.getText()});
        data_system.add(new String[]{FormulaEnums.FormulaVar.org_currentUserLeaderDepartmentId.getKey(),FormulaEnums.FormulaVar.org_currentUserLeaderDepartmentId.getText()});
        data_system.add(new String[]{FormulaEnums.FormulaVar.org_currentUserDeputyPostDepartmentId.getKey(),FormulaEnums.FormulaVar.org_currentUserDeputyPostDepartmentId.getText()});
        data_system.add(new String[]{FormulaEnums.FormulaVar.org_currentUserDeptAndDeputyPostDeptId.getKey(),FormulaEnums.FormulaVar.org_currentUserDeptAndDeputyPostDeptId.getText()});
        returnMap.put("disableMap", disableMap);
        returnMap.put("data_handWork", null);
        returnMap.put("data_system", data_system);
        return returnMap;
    }
}
