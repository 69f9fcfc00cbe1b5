/*
 * Form field control for a field that holds several organisation units as a comma-separated string
 * of unit ids. getDisplayValue4Ctrl looks up each id through the orgManager bean. It fills a
 * caller-supplied array with the joined names and with Account|-prefixed ids, and skips ids that
 * resolve to nothing. getProtectedValue applies the inherited single-unit protection to each id
 * and rejoins the results. The other overrides supply the registry key, label, sort position,
 * column types and default-value choices.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 
 * 多单位
 */
public class FormFieldMultiAccount extends FormFieldAccount {

	@Override
	public String getKey() {
		return FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey();
	}
	 
	@Override
	public void init() {
		super.setIcon("xuanduodanwei");
	}

	@Override
	public String getText() {
		return FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getText();
	}


	/**
	 * The sort position is the enum constant's ordinal, so reordering FormFieldComEnum changes
	 * where this control is listed.
	 */
	@Override
	public Integer getSort() {
		return FormFieldComEnum.EXTEND_MULTI_ACCOUNT.ordinal();
	}

	@Override
	public Enums.FieldType[] getFieldType() {
		return new Enums.FieldType[]{Enums.FieldType.VARCHAR,Enums.FieldType.LONGTEXT};
	}

	
	/**
	 * Index 1 of returnArr gets the names joined by commas and index 2 gets the ids, each prefixed
	 * with Account|. For "11,22" with both units found, index 2 becomes "Account|11,Account|22".
	 * Ids are trimmed only for the lookup and are appended as given, and a non-numeric id makes
	 * Long.parseLong throw.
	 */
	@Override
    public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub,boolean forExport)
            throws BusinessException {
        OrgManager extendMultiAccountOrgManager = (OrgManager) AppContext
                .getBean("orgManager");
        if (extendMultiAccountOrgManager != null && !StringUtil.checkNull(valueStr)) {
            String[] accIds = valueStr.split(",");
            StringBuilder accountIdSB = new StringBuilder();
            StringBuilder accountNameSB = new StringBuilder();
            for (String accId : accIds) {
                V3xOrgAccount orgAccount = extendMultiAccountOrgManager.getAccountById(Long
                        .parseLong(accId.trim()));
                // Unknown ids are dropped from both outputs, so the names and ids stay aligned
                // position for position.
                if (orgAccount != null) {
                    if ("".equals(accountIdSB.toString())) {
                        accountIdSB.append("Account|");
                        accountIdSB.append(accId);
                    } else {
                        accountIdSB.append(",Account|");
                        accountIdSB.append(accId);
                    }
                    if ("".equals(accountNameSB.toString())) {
                        accountNameSB.append(orgAccount.getName());
                    } else {
                        accountNameSB.append(",");
                        accountNameSB.append(orgAccount.getName());
                    }
                }
            }
            returnArr[1] = accountNameSB.toString();
            returnArr[2] = accountIdSB.toString();
        } else{
        	// With no orgManager bean or an empty value, all three slots are reset so callers get
        	// a blank display.
        	returnArr[0] = null;
			returnArr[1] = "";
			returnArr[2] = "";
        }
    }
	
    
    
    @Override
    public String getProtectedValue(Object value) {
		// Each id is protected separately by the parent implementation. For "1,2" the builder
		// holds p(1)+","+p(2)+",", and the substring drops the final comma.
		String valueStr = getDbValue(value);
		if (Strings.isNotBlank(valueStr)) {
			String[] accIds = valueStr.split(",");
			StringBuilder sb = new StringBuilder();
			for (String accId : accIds) {
				sb.append(super.getProtectedValue(accId) + ",");
			}
			String sbStr = sb.toString();
			return sbStr.substring(0, sb.length() - 1);
		}
    	return valueStr;
    }
        
    
    
    @Override
	public List<String[]>  getListShowDefaultVal(Integer externalType) {
		List<String[]> result = new ArrayList<String[]>();
		result.add(new String[]{FormulaEnums.FormulaVar.org_currentUserUnitId.getKey(),FormulaEnums.FormulaVar.org_currentUserUnitId.getText()});
		return result;
	}



	
    @SuppressWarnings("rawtypes")
	@Override
    public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean,
            Long formId) throws BusinessException {
        // The map carries three keys: disableMap, data_handWork set to null, and data_system
        // holding [key, text] pairs for system-supplied defaults.
        Map<String, Object> returnMap = new HashMap<String, Object>(16);
        List<String[]> data_system = new ArrayList<String[]>(); 
        Map<String,String> disableMap = FormFieldUtil.getDisableMap2AuthDefaultValue("disabled", "", "");
        data_system.add(new String[]{FormulaEnums.FormulaVar.org_currentUserIncludeChildUnitId.getKey(),FormulaEnums.FormulaVar.org_currentUserIncludeChildUnitId.getText()});
        returnMap.put("disableMap", disableMap);
        returnMap.put("data_handWork", null);
        returnMap.put("data_system", data_system);
        return returnMap;
    }
	
}
