/*
 * Handles the single-member control, where the stored value is one member id. FormFieldOrgCtrl
 * drives the shared import, display and export logic, calling back here for the member name
 * search, the id lookup and the export name that tells namesakes apart. The key, label and palette
 * place all come from the EXTEND_MEMBER constant. Defaults come from system variables: the list
 * below offers them, and getDefaultVal turns the chosen key into member ids.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.CustomSelectEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Strings;

import org.apache.commons.logging.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选人控件：the stored value is the member id.
 */
public class FormFieldMember extends FormFieldOrgCtrl {

    private static final Log LOGGER = CtpLogFactory.getLog(FormFieldMember.class);

    @Override
    public void init() {
        setIcon("xuanren");
    }

    @Override
    public String getKey() {
        return FormFieldComEnum.EXTEND_MEMBER.getKey();
    }

    @Override
    public String getText() {
        return FormFieldComEnum.EXTEND_MEMBER.getText();
    }

    @Override
    public Integer getSort() {
        return FormFieldComEnum.EXTEND_MEMBER.ordinal();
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

    /** Members bearing the name (and code where given). */
    @Override
    List<V3xOrgEntity> getV3xOrgEntityList(List<V3xOrgAccount> accountList, String orgType, String name, String code, int externalType)
            throws BusinessException {
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        List<V3xOrgEntity> list = new ArrayList<V3xOrgEntity>();
        // The search runs by name over all members; the external-type, account and code checks
        // below narrow the result.
        List<V3xOrgMember> members = orgManager.getMemberByName(name);
        if (members != null) {
            for (V3xOrgMember m : members) {
                // Members whose external type differs from the field's are dropped; a member with
                // a null type never matches, since Integer.equals(null) is false.
                if (!Integer.valueOf(externalType).equals(m.getExternalType())) {
                    continue;
                }
                // A null accountList turns the account filter off, while an empty list drops every
                // member.
                if (accountList != null) {
                    boolean inAccount = false;
                    for (V3xOrgAccount account : accountList) {
                        if (account != null && account.getId() != null && account.getId().equals(m.getOrgAccountId())) {
                            inAccount = true;
                            break;
                        }
                    }
                    if (!inAccount) {
                        continue;
                    }
                }
                // A blank code keeps every namesake left; otherwise only the member whose code
                // equals it exactly is kept, e.g. code "007" keeps only the member coded 007.
                if (Strings.isBlank(code) || code.equals(m.getCode())) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    @Override
    protected V3xOrgEntity getEntityById(Long id) throws BusinessException {
        return getOrgManager().getMemberById(id);
    }

    /** "name(code)" of a member whose name others share; the name alone without a code. */
    @Override
    protected String getExportName(V3xOrgEntity entity) {
        // For name A and code 007 this gives "A(007)", which FormFieldOrgCtrl.getValue4Import
        // splits at the last "(" into name and code to find the same member on import.
        return Strings.isBlank(entity.getCode()) ? entity.getName() : entity.getName() + "(" + entity.getCode() + ")";
    }

    @Override
    public List<String[]> getListShowDefaultVal(Integer externalType) {
        List<String[]> result = new ArrayList<String[]>();
        // The keys come from two enums, FormulaVar and SystemVar4CustomSelect; getDefaultVal looks
        // the chosen key up in both to resolve it.
        result.add(new String[] { FormulaEnums.FormulaVar.org_currentUserId.getKey(), FormulaEnums.FormulaVar.org_currentUserId.getText() });
        result.add(new String[] { CustomSelectEnums.SystemVar4CustomSelect.org_currentUserDeptManagerId.getKey(),
                CustomSelectEnums.SystemVar4CustomSelect.org_currentUserDeptManagerId.getText() });
        result.add(new String[] { CustomSelectEnums.SystemVar4CustomSelect.org_currentUserSuperiorDeptManagerId.getKey(),
                CustomSelectEnums.SystemVar4CustomSelect.org_currentUserSuperiorDeptManagerId.getText() });
        return result;
    }

    /**
     * The members the system variable names (the current member, the managers of the current
     * member's department ...): [ids, ids].
     */
    @Override
    public String[] getDefaultVal(String defaultValue) {
        String ids = "";
        try {
            CustomSelectEnums.SystemVar4CustomSelect custom = CustomSelectEnums.SystemVar4CustomSelect.getEnumByKey(defaultValue);
            FormulaEnums.FormulaVar var = FormulaEnums.FormulaVar.getEnumByKey(defaultValue);
            // When a key is known to both enums, the FormulaVar value is used, because it is
            // checked first.
            if (var != null) {
                Object value = var.getValue();
                ids = value == null ? "" : String.valueOf(value);
            } else if (custom != null) {
                ids = custom.getIdValue();
            }
        } catch (Exception e) {
            LOGGER.warn("默认值计算失败：" + defaultValue + " " + e.getMessage());
        }
        // The stored value and the display value are both the id text.
        return new String[] { ids, ids };
    }

    @Override
    public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean, Long formId) throws BusinessException {
        Map<String, Object> returnMap = new HashMap<String, Object>(16);
        List<String[]> dataSystem = new ArrayList<String[]>();
        dataSystem.add(new String[] { FormulaEnums.FormulaVar.org_currentUserId.getKey(), FormulaEnums.FormulaVar.org_currentUserId.getText() });
        // The flags follow the base's order: hand-entered, then system, then formula. Hand-entered
        // defaults are disabled and the other two stay open. Unlike the base, the field's
        // conditions do not disable anything, and the current member is the only system choice
        // offered.
        returnMap.put("disableMap", FormFieldUtil.getDisableMap2AuthDefaultValue("disabled", "", ""));
        returnMap.put("data_handWork", null);
        returnMap.put("data_system", dataSystem);
        return returnMap;
    }
}
