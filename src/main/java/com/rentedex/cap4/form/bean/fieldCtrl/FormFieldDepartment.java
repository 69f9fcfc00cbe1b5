/*
 * Department form field control, stored as a VARCHAR holding a department id, or an id followed by
 * a two-character "|" suffix that marks a selection without child departments. OrgManager is
 * looked up from AppContext on each call and resolves ids to departments for display, export and
 * the protected-value text. getDisplayValue4Ctrl fills a three-slot array: slot 0 the bare id (set
 * only in the suffix case), slot 1 the display text and slot 2 a "Department|"-prefixed value. The
 * default-value lists depend on the external type: inner users get several current-user department
 * variables, and each of the two interconnect types gets one external-department variable.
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
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;

/**
 * 组织机构部门控件
 *
 */
public class FormFieldDepartment extends FormFieldOrgCtrl {
    /**
     * Shared logger used by the display and protected-value conversions to record failed
     * department lookups as warnings.
     */
    private static final Log LOGGER = CtpLogFactory.getLog(FormFieldDepartment.class);

    public void init() {
        this.setIcon("xuanbumen");
    }

    public String getKey() {
        return FormFieldComEnum.EXTEND_DEPARTMENT.getKey();
    }

    public String getText() {
        return FormFieldComEnum.EXTEND_DEPARTMENT.getText();
    }

    /**
     * 显示顺序<br>
     */
    public Integer getSort() {
        return FormFieldComEnum.EXTEND_DEPARTMENT.ordinal();
    }

    public Enums.FieldType[] getFieldType() {
        return new Enums.FieldType[] { Enums.FieldType.VARCHAR };
    }

    List<V3xOrgEntity> getV3xOrgEntityList(List<V3xOrgAccount> accountList, String string, String name,String code, int externalType) throws BusinessException {
        OrgManager orgManager = (OrgManager)AppContext.getBean("orgManager");
        // The lookup asks OrgManager for department entities whose "name" attribute equals the
        // given name; the remaining arguments of this method take no part in the query.
        List<V3xOrgEntity> orgEntityList = orgManager.getEntityNoRelation(V3xOrgDepartment.class.getSimpleName(),"name", name, null, false, true, true);
        return orgEntityList;
    }

    public void getDisplayValue4Ctrl(FormFieldBean fieldBean,Object[] returnArr,String valueStr,boolean needSub,boolean forExport) throws BusinessException{
        OrgManager extendDepartmentOrgManager = (OrgManager) AppContext.getBean("orgManager");
        // NumberUtils.isNumber also accepts forms such as decimals, which Long.parseLong rejects;
        // those end up in the catch block, where slot 1 shows the raw text.
        if (extendDepartmentOrgManager != null && !StringUtil.checkNull(valueStr) && NumberUtils.isNumber(valueStr)) {
            try {
                // Slot 2 is set before the lookup, so it stays filled even when the department is
                // missing or the lookup throws.
                returnArr[2] = "Department|" + valueStr;
                V3xOrgDepartment org = extendDepartmentOrgManager.getDepartmentById(Long.parseLong(valueStr));
                if (org != null) {
                    // 导出时存在同名部门，则附加编码以区分
                    if(forExport && Strings.isNotBlank(org.getCode())){
                        int departmentNums = getOrgNum(fieldBean, org.getName());
                        if(departmentNums > 1){
                            // Example: two departments named Sales with codes S1 and S2 are
                            // exported as "Sales(S1)" and "Sales(S2)", so they can be told apart.
                            returnArr[1] = org.getName() + "(" + org.getCode() + ")";
                        } else {
                            returnArr[1] = org.getName();
                        }
                    } else {
                        returnArr[1] = org.getName();
                    }
                } else {
                    // An id with no matching department shows as empty text.
                    returnArr[1] = "";
                }
            } catch (Exception e) {
                // The exception is only logged as a warning, and slot 1 falls back to the raw id
                // so the value is still visible.
                LOGGER.warn("获取表单数据失败：部门ID（" + valueStr + "):" + e);
                returnArr[1] = valueStr;
			}
        } else if (extendDepartmentOrgManager != null && !StringUtil.checkNull(valueStr) && valueStr.indexOf("|") == valueStr.length() - 2 && valueStr.indexOf("|") != -1) {
            // 格式为 部门ID|x，表示不包含子部门
            String orialValue = "0";
            // This branch takes values whose first "|" is the second-to-last character, e.g.
            // "123|x" (pipe at index 3, length 5); orialValue starts as "0" so the catch block has
            // something to log and show if the failure comes before it is reassigned.
            try {
                orialValue = valueStr.substring(0,valueStr.indexOf("|"));
                returnArr[0] = orialValue;
                returnArr[2] = "Department|" + valueStr;
                V3xOrgDepartment org = extendDepartmentOrgManager.getDepartmentById(Long.parseLong(orialValue));
                if (org != null) {
                    // The department name is followed by the localized "exclude child departments"
                    // text in parentheses.
                    returnArr[1] = org.getName() + "(" + ResourceUtil.getString("selectPeople.excludeChildDepartment") + ")";
                } else {
                    returnArr[1] = "";
                }
            } catch (Exception e) {
                LOGGER.warn("获取表单数据失败：部门ID（" + orialValue + "):" + e);
                returnArr[1] = orialValue;
            }
        } else if (!StringUtil.checkNull(valueStr) && !NumberUtils.isNumber(valueStr)) {
            // A non-empty value that is not numeric and does not match the suffix form is shown as
            // is; slots 0 and 2 keep whatever the caller passed in.
            returnArr[1] = valueStr;
        } else {
            // Reached for empty values, and also for non-empty numeric or suffix values when the
            // orgManager bean is absent; all three slots are cleared.
            returnArr[0] = null;
            returnArr[1] = "";
            returnArr[2] = "";
        }
    }

    public String getProtectedValue(Object value) {
        // The value is first normalised by the inherited getDbValue, then read as a department id.
        String valueStr = getDbValue(value);
        if (Strings.isNotBlank(valueStr)) {
            try {
                OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
                V3xOrgDepartment  department = orgManager.getDepartmentById(Long.parseLong(valueStr));
                // The protected text is the department name followed by its id in parentheses,
                // e.g. "Sales(123)".
                return department.getName() + "(" + valueStr + ")";
            } catch (Exception e) {
                // Any failure here is logged and the bare stored string is returned, including a
                // non-numeric id or a null department, which throws on getName.
                LOGGER.warn("获取签章数据失败", e);
            }
        }
        return valueStr;
    }

    public List<String[]> getListShowDefaultVal(Integer externalType) {
        List<String[]> result = new ArrayList<String[]>();
        // The externalType argument is compared with the ordinals of OrgConstants.ExternalType; an
        // externalType that matches none of the three yields an empty list, not null.
        if (externalType == OrgConstants.ExternalType.Inner.ordinal()) {
            //内部人员
            result.add(new String[]{CustomSelectEnums.SystemVar4CustomSelect.org_currentUserDepartmentId.getKey()
                    , CustomSelectEnums.SystemVar4CustomSelect.org_currentUserDepartmentId.getText()});

            result.add(new String[]{CustomSelectEnums.SystemVar4CustomSelect.org_currentUserSuperiorDeptId.getKey()
                    , CustomSelectEnums.SystemVar4CustomSelect.org_currentUserSuperiorDeptId.getText()});

            result.add(new String[]{CustomSelectEnums.SystemVar4CustomSelect.org_currentUserJZDeptId.getKey()
                    , CustomSelectEnums.SystemVar4CustomSelect.org_currentUserJZDeptId.getText()});

            result.add(new String[]{CustomSelectEnums.SystemVar4CustomSelect.org_currentUserIncludeChildDepartmentId.getKey()
                    , CustomSelectEnums.SystemVar4CustomSelect.org_currentUserIncludeChildDepartmentId.getText()});

            result.add(new String[]{CustomSelectEnums.SystemVar4CustomSelect.org_currentUserIncludeChildSuperiorDeptId.getKey()
                    , CustomSelectEnums.SystemVar4CustomSelect.org_currentUserIncludeChildSuperiorDeptId.getText()});

            result.add(new String[]{CustomSelectEnums.SystemVar4CustomSelect.org_currentUserIncludeChildFirstDeptId.getKey()
                    , CustomSelectEnums.SystemVar4CustomSelect.org_currentUserIncludeChildFirstDeptId.getText()});
        } else if (externalType == OrgConstants.ExternalType.Interconnect1.ordinal()) {
            // The first interconnect type offers only the external user's superior department.
            result.add(new String[]{FormulaEnums.FormulaVar.org_currentUserExternalSuperiorDepartmentId.getKey()
                    , FormulaEnums.FormulaVar.org_currentUserExternalSuperiorDepartmentId.getText()});
        } else if (externalType == OrgConstants.ExternalType.Interconnect2.ordinal()) {
            // The second interconnect type offers only the external user's own department.
            result.add(new String[]{FormulaEnums.FormulaVar.org_currentUserExternalDepartmentId.getKey()
                    , FormulaEnums.FormulaVar.org_currentUserExternalDepartmentId.getText()});
        }
        return result;
    }

    public String[] getDefaultVal(String defaultValue) {
        String[] returnValue = new String[2];
        // Slot 0 uses the full key, and slot 1 uses the variable whose key is the same key without
        // its last two characters.
        returnValue[0] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
        returnValue[1] = FormulaEnums.FormulaVar
                .getEnumByKey(defaultValue.substring(0, defaultValue.length() - 2)).getValue();
        return returnValue;
    }

    @Override
    public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean, Long formId) throws BusinessException{
        Map<String, Object> returnMap = new HashMap<String, Object>(16);
        List<String[]> data_system = new ArrayList<String[]>();
        // Unlike the date controls, this control always disables only the first option, whatever
        // conditions the field has.
        Map<String, String> disableMap = FormFieldUtil
                .getDisableMap2AuthDefaultValue("disabled", "", "");
        // These inner-user options come from FormulaEnums and cover the user's department, the
        // superior department and the first-level department, so they differ from the
        // custom-select list above.
        if (fieldBean.getExternalType() == OrgConstants.ExternalType.Inner.ordinal()) {
            //内部人员
            data_system.add(new String[]{FormulaEnums.FormulaVar.org_currentUserDepartmentId.getKey()
                    , FormulaEnums.FormulaVar.org_currentUserDepartmentId.getText()});
            data_system.add(new String[]{FormulaEnums.FormulaVar.org_currentUserSuperiorDeptId.getKey()
                    , FormulaEnums.FormulaVar.org_currentUserSuperiorDeptId.getText()});
            data_system.add(new String[]{FormulaEnums.FormulaVar.org_currentUserFirstDeptId.getKey()
                    , FormulaEnums.FormulaVar.org_currentUserFirstDeptId.getText()});
        } else if (fieldBean.getExternalType() == OrgConstants.ExternalType.Interconnect1.ordinal()) {
            // Each interconnect type gets a single external-department variable, the same one as
            // in the list-default method.
            data_system.add(new String[]{FormulaEnums.FormulaVar.org_currentUserExternalSuperiorDepartmentId.getKey()
                    , FormulaEnums.FormulaVar.org_currentUserExternalSuperiorDepartmentId.getText()});
        } else if (fieldBean.getExternalType() == OrgConstants.ExternalType.Interconnect2.ordinal()) {
            data_system.add(new String[]{FormulaEnums.FormulaVar.org_currentUserExternalDepartmentId.getKey()
                    , FormulaEnums.FormulaVar.org_currentUserExternalDepartmentId.getText()});
        }
        returnMap.put("disableMap", disableMap);
        returnMap.put("data_handWork", null);
        returnMap.put("data_system", data_system);
        return returnMap;
    }
}
