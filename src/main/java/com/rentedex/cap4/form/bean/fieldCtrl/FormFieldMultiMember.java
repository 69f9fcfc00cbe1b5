/*
 * Form field control for a field that holds several members as a comma-separated list of member
 * ids, optionally written with Member| prefixes. getDisplayValue4Ctrl strips those prefixes and
 * looks up each id through the orgManager bean. It fills the caller's array with the bare id
 * string, the joined names and the re-prefixed ids, and on export adds member codes when a name is
 * shared. getProtectedValue protects each id through the parent class and rejoins them.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.CustomSelectEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.List;

/***
 * 
 * 多人员
 */
public class FormFieldMultiMember extends FormFieldMember {

	@Override
	public String getKey() {
		return FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey();
	}

	@Override
	public void init() {
		super.setIcon("xuanduoren");
	}

	@Override
	public String getText() {
		return FormFieldComEnum.EXTEND_MULTI_MEMBER.getText();
	}

	@Override
	public Integer getSort() {
		return FormFieldComEnum.EXTEND_MULTI_MEMBER.ordinal();
	}

	@Override
	public Enums.FieldType[] getFieldType() {
		return new Enums.FieldType[] { Enums.FieldType.VARCHAR, Enums.FieldType.LONGTEXT };
	}

	@Override
	public List<String[]> getListShowDefaultVal(Integer externalType) {
		List<String[]> result = new ArrayList<String[]>();
		result.add(new String[] { FormulaEnums.FormulaVar.org_currentUserId.getKey(), FormulaEnums.FormulaVar.org_currentUserId.getText() });
		result.add(new String[] { CustomSelectEnums.SystemVar4CustomSelect.org_currentUserDeptManagerId.getKey(), CustomSelectEnums.SystemVar4CustomSelect.org_currentUserDeptManagerId.getText() });
		result.add(new String[] { CustomSelectEnums.SystemVar4CustomSelect.org_currentUserSuperiorDeptManagerId.getKey(), CustomSelectEnums.SystemVar4CustomSelect.org_currentUserSuperiorDeptManagerId.getText() });
		return result;
	}

	@Override
	public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub,boolean forExport) throws BusinessException {
		OrgManager extendMultiMemberOrgManager = (OrgManager) AppContext.getBean("orgManager");
		if (extendMultiMemberOrgManager != null
				&& !StringUtil.checkNull(valueStr)) {
			// Removing every Member| first lets both "Member|1,Member|2" and "1,2" parse to the
			// same ids. The stripped string is what lands in returnArr index 0.
			valueStr = valueStr.replace("Member|", "");
			String[] memIds = valueStr.split(",");
			StringBuilder memIdSB = new StringBuilder();
			StringBuilder memNameSB = new StringBuilder();
			for (String mId : memIds) {
				V3xOrgMember member = extendMultiMemberOrgManager.getMemberById(Long.parseLong(mId.trim()));
				if (member != null) {
					// Ids are trimmed before being re-prefixed, so " 2" becomes "Member|2".
					// Members that do not resolve are skipped in both outputs.
					if ("".equals(memIdSB.toString())) {

						memIdSB.append("Member|");
						memIdSB.append(mId.trim());
					} else {

						memIdSB.append(",Member|");
						memIdSB.append(mId.trim());
					}
					String name = "";
					// Only an export with a non-blank code can change the name. When getOrgNum
					// reports more than one member with this name, it becomes name(code), e.g.
					// "Name(0012)". Every other path gives the plain name.
					if (forExport || member.getOrgAccountId().equals(AppContext.currentAccountId())) {
						if (forExport && Strings.isNotBlank(member.getCode())) {
							int memberNums = getOrgNum(fieldBean, member.getName());
							if (memberNums > 1) {
								name = member.getName() + "(" + member.getCode() + ")";
							} else {
								name = member.getName();
							}
						} else {
							name = member.getName();
						}
					} else {
						name = member.getName();
					}
					if ("".equals(memNameSB.toString())) {

						memNameSB.append(name);
					} else {
						memNameSB.append(",");
						memNameSB.append(name);

					}
				}
			}
			returnArr[2] = memIdSB.toString();
			returnArr[1] = memNameSB.toString();
			returnArr[0] = valueStr;
		} else {
			returnArr[0] = null;
			returnArr[1] = "";
			returnArr[2] = "";
		}
	}

	@Override
	public String getProtectedValue(Object value) {
		// Each id goes through the parent's protection. For "1,2" the builder ends with a comma,
		// which the substring removes.
		String valueStr = getDbValue(value);
		if (Strings.isNotBlank(valueStr)) {
			String[] memIds = valueStr.split(",");
			StringBuilder sb = new StringBuilder();
			for (String mId : memIds) {
				sb.append(super.getProtectedValue(mId) + ",");
			}
			String sbStr = sb.toString();
			return sbStr.substring(0, sb.length() - 1);
		}
		return valueStr;

	}

	@Override
	public String[] getDefaultVal(String defaultValue) {
		// Both slots hold the same FormulaVar value, looked up by key.
		String[] returnValue = new String[2];
		returnValue[0] = returnValue[1] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
		return returnValue;
	}
	
	
	

}
