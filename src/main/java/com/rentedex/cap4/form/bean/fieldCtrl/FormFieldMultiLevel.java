/*
 * Form field control for a field that holds several job levels as a comma-separated string of
 * level ids. getDisplayValue4Ctrl looks up each id through the orgManager bean and writes joined
 * names and Level|-prefixed ids into the caller's array. On export it adds the owning unit's short
 * name when a level name is shared. getProtectedValue protects each id through the parent class
 * and rejoins them.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgLevel;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

/***
 * 
 * 多职务级别
 */
public class FormFieldMultiLevel extends FormFieldLevel {

	@Override
	public String getKey() {
		return FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey();
	}
	 
	@Override
	public void init() {
		super.setIcon("xuanduozhiwujibie");
	}

	@Override
	public String getText() {
		return FormFieldComEnum.EXTEND_MULTI_LEVEL.getText();
	}


	@Override
	public Integer getSort() {
		return FormFieldComEnum.EXTEND_MULTI_LEVEL.ordinal();
	}

	@Override
	public Enums.FieldType[] getFieldType() {
		return new Enums.FieldType[]{Enums.FieldType.VARCHAR,Enums.FieldType.LONGTEXT};
	}


	/**
	 * For "3,4" with both levels found, returnArr index 2 becomes "Level|3,Level|4" and index 1
	 * gets the names joined by commas. Unresolved ids are left out of both, and ids are appended
	 * untrimmed.
	 */
	@Override
    public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub,boolean forExport)
            throws BusinessException {
        OrgManager extendLevelsOrgManager = (OrgManager) AppContext
                .getBean("orgManager");
        if (extendLevelsOrgManager != null && !StringUtil.checkNull(valueStr)) {
            String[] levls = valueStr.split(",");
            StringBuilder levlIdSB = new StringBuilder();
            StringBuilder levlNameSB = new StringBuilder();
            for (String levelid : levls) {
                V3xOrgLevel orgLevel = extendLevelsOrgManager
                        .getLevelById(Long.parseLong(levelid.trim()));
                if (orgLevel != null) {
                	String name = "";
                	// Outside export each branch assigns the plain level name, whatever account
                	// owns the level.
                	if(forExport || orgLevel.getOrgAccountId().equals(AppContext.currentAccountId())){
                		
                		if(forExport){
                			// On export, when getOrgNum reports more than one level with this
                			// name, the owning unit's short name is added in parentheses, e.g.
                			// "Manager(HQ)".
                			int levelNums = getOrgNum(fieldBean,orgLevel.getName());
                			V3xOrgAccount acc = extendLevelsOrgManager.getAccountById(orgLevel.getOrgAccountId());
                			if(levelNums >1){
                				name = orgLevel.getName() + "(" + acc.getShortName() + ")";
                			}else{
                				name = orgLevel.getName();
                			}
                			
                		}else{
                			
                			name = orgLevel.getName();
                		}
	            		
	            	}else{
	            		name = orgLevel.getName();
	            	}
                    if ("".equals(levlNameSB.toString())) {

                    	levlNameSB.append(name);
                        levlIdSB.append("Level|");
                        levlIdSB.append(levelid);
                    } else {
                        levlNameSB.append(",");
                        levlNameSB.append(name);
                        levlIdSB.append(",Level|");
                        levlIdSB.append(levelid);
                    }
                }
            }
            returnArr[1] = levlNameSB.toString();
            returnArr[2] = levlIdSB.toString();
        }else{
        	returnArr[0] = null;
			returnArr[1] = "";
			returnArr[2] = "";
        }
    }
	
	@Override
	public String getProtectedValue(Object value) {
		// Each id is protected by the parent implementation and the results are rejoined, with the
		// substring dropping the last comma. A blank value is returned as it came from getDbValue.
		String valueStr = getDbValue(value);
		if (Strings.isNotBlank(valueStr)) {
			String[] levelIds = valueStr.split(",");
			StringBuilder sb = new StringBuilder();
			for (String levelId : levelIds) {
				sb.append(super.getProtectedValue(levelId) + ",");
			}
			String sbStr = sb.toString();
			return sbStr.substring(0, sb.length() - 1);
		}
		return valueStr;
	}



	
	@Override
	public String[] getDefaultVal(String defaultValue) {
		// Both slots get the value of the FormulaVar found by key.
		String[] returnValue = new String[2];
		returnValue[0] = returnValue[1] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
		return returnValue;
	}
	
}
