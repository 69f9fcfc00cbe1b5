/*
 * Field control for choosing one job level from the organisation model, stored as a VARCHAR
 * holding the level id. The display, protected-value and entity-lookup paths each fetch the
 * orgManager bean from AppContext and resolve the id or name through it. Display text gets the
 * owning account's short name appended when the level could be ambiguous. Defaults always point to
 * the current user's job level formula variables. The authorised-default map offers only that
 * system option, except for FormFieldMultiLevel instances.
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
import com.rentedex.ctp.organization.bo.V3xOrgLevel;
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
 * 单选职务级别
 *
 */
public class FormFieldLevel extends FormFieldOrgCtrl {

    private static final Log LOGGER = CtpLogFactory.getLog(FormFieldLevel.class);

    public void init() {
        this.setIcon("xuanzhiwujibie");
    }

    public String getKey() {
        return FormFieldComEnum.EXTEND_LEVEL.getKey();
    }

    public String getText() {
        return FormFieldComEnum.EXTEND_LEVEL.getText();
    }

    public Integer getSort() {
        return FormFieldComEnum.EXTEND_LEVEL.ordinal();
    }

    public Enums.FieldType[] getFieldType() {
        return new Enums.FieldType[] {Enums.FieldType.VARCHAR};
    }

    List<V3xOrgEntity> getV3xOrgEntityList(List<V3xOrgAccount> accountList, String string, String name, String code,
                                            int externalType) throws BusinessException {
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        // Only the name argument is passed to the lookup; accountList, string, code and
        // externalType are not used. The result is the manager's list unchanged.
        List<V3xOrgEntity> orgEntityList = orgManager.getEntityNoRelation(V3xOrgLevel.class.getSimpleName(), "name", name, null, false, true, true);
        return orgEntityList;
    }

    public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub, boolean forExport) throws BusinessException {
        OrgManager extendLevelOrgManager = ((OrgManager) AppContext.getBean("orgManager"));
        // Only values that NumberUtils accepts as numbers reach the lookup. That check also
        // accepts forms such as "1.5", which Long.parseLong then rejects; the catch below handles
        // them by showing the raw text.
        if (extendLevelOrgManager != null && !StringUtil.checkNull(valueStr) && NumberUtils.isNumber(valueStr)) {
            try {
                V3xOrgLevel orgLevel = extendLevelOrgManager.getLevelById(Long.parseLong(valueStr.trim()));
                if (orgLevel != null) {
                    // Rule for adding the account suffix. On export, the suffix is added only when
                    // getOrgNum counts more than one level with this name for the field. On
                    // screen, it is added whenever the level belongs to an account other than the
                    // current one, for example "Manager(HQ)".
                    if (forExport || !orgLevel.getOrgAccountId().equals(AppContext.currentAccountId())) {
                        if (forExport) {
                            int levelNums = this.getOrgNum(fieldBean, orgLevel.getName());
                            if (levelNums > 1) {
                                V3xOrgAccount acc = extendLevelOrgManager.getAccountById(orgLevel.getOrgAccountId());
                                returnArr[1] = orgLevel.getName() + "(" + acc.getShortName() + ")";
                            } else {
                                returnArr[1] = orgLevel.getName();
                            }
                        } else {
                            V3xOrgAccount acc = extendLevelOrgManager.getAccountById(orgLevel.getOrgAccountId());
                            returnArr[1] = orgLevel.getName() + "(" + acc.getShortName() + ")";
                        }
                    } else {
                        returnArr[1] = orgLevel.getName();
                    }
                    // Slot 2 tags the id with the entity kind, so id 123 becomes "Level|123".
                    returnArr[2] = "Level|" + valueStr;
                } else {
                    // An id that parses but matches no level clears both text slots and leaves
                    // slot 0 as it was.
                    returnArr[1] = "";
                    returnArr[2] = "";
                }
            } catch (Exception e) {
                LOGGER.warn("获取表单数据失败：职务级别ID（" + valueStr + "):" + e);
                // On failure, slot 1 shows the raw stored text and slot 2 is left as it was.
                returnArr[1] = valueStr;
            }
        } else if (!StringUtil.checkNull(valueStr) && !NumberUtils.isNumber(valueStr)) {//用户输入非数字时
            // Non-numeric input is shown exactly as typed, without any lookup.
            returnArr[1] = valueStr;
        } else {
            // Reached for null or empty values, and also for a numeric value when the orgManager
            // bean is missing. All three slots are cleared.
            returnArr[0] = null;
            returnArr[1] = "";
            returnArr[2] = "";
        }
    }

    public String getProtectedValue(Object value) {
        // The result has the form "name(id)", for example "Director(123)". Any exception from
        // parsing or lookup is logged and the bare id is returned. A blank value is returned as
        // is.
        String valueStr = getDbValue(value);
        if (Strings.isNotBlank(valueStr)) {
            try {
                OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
                V3xOrgLevel orgLevel = orgManager.getLevelById(Long.parseLong(valueStr));
                return orgLevel.getName() + "(" + valueStr + ")";
            } catch (Exception e) {
                LOGGER.warn("获取签章数据失败", e);
                return valueStr;
            }
        }
        return valueStr;
    }

    public List<String[]> getListShowDefaultVal(Integer externalType) {
        return null;
    }

    /**
     * 获取表单默认值
     *
     * @param defaultValue
     * @return
     */
    public String[] getDefaultVal(String defaultValue) {
        String[] returnValue = new String[2];
        // The defaultValue argument is ignored. Slot 0 always gets the current user's job level id
        // variable, and slot 1 gets the job level name variable.
        returnValue[0] = FormulaEnums.FormulaVar.org_currentUserJobLevelId.getValue();
        returnValue[1] = FormulaEnums.FormulaVar.org_currentUserJobLevel.getValue();
        return returnValue;
    }

    @Override
    public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean, Long formId) throws BusinessException {
        // FormFieldMultiLevel instances take the parent's map instead of the single-option map
        // built below.
        if (this instanceof FormFieldMultiLevel) {
            return super.getAuthDefaultValueMap(fieldBean, formId);
        }
        Map<String, Object> returnMap = new HashMap<>(16);
        List<String[]> data_system = new ArrayList<>();
        // The map has three keys. "disableMap" comes from FormFieldUtil. "data_handWork" is null,
        // so no manual entry is offered. "data_system" holds one key/text pair for the current
        // user's job level id.
        Map<String, String> disableMap = FormFieldUtil.getDisableMap2AuthDefaultValue("disabled", "", "");
        //系统默认值
        data_system.add(new String[] { FormulaEnums.FormulaVar.org_currentUserJobLevelId.getKey(), FormulaEnums.FormulaVar.org_currentUserJobLevelId.getText() });

        returnMap.put("disableMap", disableMap);
        //手工输入值
        returnMap.put("data_handWork", null);
        //单选功能默认值
        returnMap.put("data_system", data_system);
        return returnMap;
    }

}
