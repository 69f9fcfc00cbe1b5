/*
 * Form control for an organization-unit (account) field, stored as a VARCHAR that holds the unit's
 * numeric id. It resolves that id to a name through the orgManager bean from AppContext, both for
 * display arrays and for the protected value, and falls back to the raw text when the lookup
 * fails. Its default value and authorization defaults offer only the current user's unit variable.
 * Its selectable entity list is simply the account list passed in.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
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
 * 表单数据控件：单位
 */
public class FormFieldAccount  extends FormFieldOrgCtrl{

    private static final Log LOGGER = CtpLogFactory.getLog(FormFieldAccount.class);

    @Override
    public void init() {
        setIcon("xuandanwei");
    }
    public String getKey() {
        return FormFieldComEnum.EXTEND_ACCOUNT.getKey();
    }

    @Override
    public String getText() {
        return FormFieldComEnum.EXTEND_ACCOUNT.getText();
    }

    @Override
    public Integer getSort() {
        // The sort position is the enum constant's ordinal, so reordering FormFieldComEnum changes
        // where this control sorts.
        return FormFieldComEnum.EXTEND_ACCOUNT.ordinal();
    }

    @Override
    public Enums.FieldType[] getFieldType() {
       return new Enums.FieldType[] { Enums.FieldType.VARCHAR };
    }

    @Override
    public boolean canInCalc() {
        return true;
    }

    @Override
    public boolean canBathUpdate() {
        return true;
    }

    /**
	 * 直接返回单位列表
     */
    @Override
    List<V3xOrgEntity> getV3xOrgEntityList(List<V3xOrgAccount> accountList, String secondPost, String orgType, String accountId, int isFilterDisable) throws BusinessException {
    	// The account list is copied into a new list widened to V3xOrgEntity. secondPost, orgType,
    	// accountId and isFilterDisable are not consulted.
    	return new ArrayList<V3xOrgEntity>(accountList);
    }

    /**
     * Fills returnArr by slot: index 1 is the display text and index 2 an "Account|id" reference,
     * while index 0 is written only when clearing. For example, "123" gives the name of account
     * 123 in slot 1 and "Account|123" in slot 2.
     */
    @Override
	public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub, boolean forExport) throws BusinessException {
        OrgManager extendAccountOrgManager = (OrgManager) AppContext.getBean("orgManager");
        if (extendAccountOrgManager != null && !StringUtil.checkNull(valueStr) && NumberUtils.isNumber(valueStr)) {
            try {
                // Slot 2 is set before the lookup so it survives a lookup failure, and the catch
                // then shows the raw id as the display text.
                returnArr[2] = "Account|" + valueStr;
                V3xOrgAccount org1 = extendAccountOrgManager.getAccountById(Long.parseLong(valueStr));
                if (org1 != null) {
                    returnArr[1] = org1.getName();
                } else {
                    // An id with no matching account yields empty text rather than the id.
                    returnArr[1] = "";
                }
            } catch (Exception e) {
                LOGGER.warn("获取表单数据失败：单位ID（" + valueStr + "):" + e);
                returnArr[1] = valueStr;
            }
        } else if (!StringUtil.checkNull(valueStr) && !NumberUtils.isNumber(valueStr)) {
            returnArr[1] = valueStr;
        } else {
            returnArr[0] = null;
            returnArr[1] = "";
            returnArr[2] = "";
        }
    }

    /**
     * Returns "name(id)" for a non-blank stored value, e.g. the account name followed by "(123)"
     * for id 123. Any failure during parsing or lookup logs a warning and returns the bare stored
     * value, and blank values are returned as is.
     */
    @Override
    public String getProtectedValue(Object value) {
        String valueStr = getDbValue(value);
        if (Strings.isNotBlank(valueStr)) {
            try {
                OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
                V3xOrgAccount account = orgManager.getAccountById(Long.parseLong(valueStr));

                return account.getName() + "(" + valueStr + ")";
            } catch (Exception e) {
                LOGGER.warn("获取签章数据失败", e);
                return valueStr;
            }
        }

        return valueStr;
    }


    /**
     * 获取默认值
     *
     * @return List
     */
    @Override
    public List<String[]> getListShowDefaultVal(Integer externalType) {

        // Only one default option is offered: the current user's unit id variable, as a [key,
        // text] pair.
        List<String[]> result = new ArrayList<String[]>();
        result.add(new String[]{FormulaEnums.FormulaVar.org_currentUserUnitId.getKey(),
                FormulaEnums.FormulaVar.org_currentUserUnitId.getText()});
        return result;
    }

    @Override
    public String[] getDefaultVal(String defaultValue) {
        // Slot 0 holds the unit id variable's value and slot 1 the unit name variable's value. The
        // defaultValue argument is not used.
        String[] returnValue = new String[2];
        returnValue[0] = FormulaEnums.FormulaVar.org_currentUserUnitId.getValue();
        returnValue[1] = FormulaEnums.FormulaVar.org_currentUserUnit.getValue();
        return returnValue;
    }

    @Override
    public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean, Long formId) throws BusinessException {

        // Builds the authorization default-value map. The disable map is built from ("disabled",
        // "", ""), there are no hand-entered options (null), and there is one system option, the
        // current user's unit id.
        Map<String, Object> returnMap = new HashMap<String, Object>(16);

        List<String[]> data_handWork = null;
        List<String[]> data_system = new ArrayList<String[]>();
        Map<String, String> disableMap = null;

        disableMap = FormFieldUtil.getDisableMap2AuthDefaultValue("disabled", "", "");
        data_system.add(new String[]{FormulaEnums.FormulaVar.org_currentUserUnitId.getKey(),
                FormulaEnums.FormulaVar.org_currentUserUnitId.getText()});

        returnMap.put("disableMap", disableMap);
        returnMap.put("data_handWork", data_handWork);
        returnMap.put("data_system", data_system);

        return returnMap;
    }
}
