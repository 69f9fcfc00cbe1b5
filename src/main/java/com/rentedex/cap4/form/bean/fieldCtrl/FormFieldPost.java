/*
 * Defines the post-picker field control, whose stored value is a post id held in a single VARCHAR
 * column. It registers under the EXTEND_POST key of FormFieldComEnum, and its listing text and
 * sort value come from that same constant. Posts are resolved by name through the organization
 * manager bean, or by id through the inherited getOrgManager(). The only system default it offers
 * is the current user's post id, both in the default-value list and on the authorisation page.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.bo.V3xOrgPost;
import com.rentedex.ctp.organization.manager.OrgManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选岗位控件：the stored value is the post id.
 */
public class FormFieldPost extends FormFieldOrgCtrl {

    @Override
    public void init() {
        setIcon("xuangangwei");
    }

    @Override
    public String getKey() {
        return FormFieldComEnum.EXTEND_POST.getKey();
    }

    @Override
    public String getText() {
        return FormFieldComEnum.EXTEND_POST.getText();
    }

    @Override
    public Integer getSort() {
        // The sort value is the constant's declaration position in FormFieldComEnum, so reordering
        // or inserting constants before EXTEND_POST changes it.
        return FormFieldComEnum.EXTEND_POST.ordinal();
    }

    @Override
    public Enums.FieldType[] getFieldType() {
        return new Enums.FieldType[] { Enums.FieldType.VARCHAR };
    }

    /** Posts bearing the name, matched by name only. */
    @Override
    List<V3xOrgEntity> getV3xOrgEntityList(List<V3xOrgAccount> accountList, String orgType, String name, String code, int externalType)
            throws BusinessException {
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        // Matches on the "name" property alone: accountList, orgType, code and externalType are
        // ignored, so same-named posts of every account are returned.
        List<V3xOrgEntity> list = orgManager.getEntityNoRelation(V3xOrgPost.class.getSimpleName(), "name", name, null, false, true, true);
        // A null answer becomes an empty list, so callers can iterate without a null check.
        return list == null ? new ArrayList<V3xOrgEntity>() : list;
    }

    @Override
    protected V3xOrgEntity getEntityById(Long id) throws BusinessException {
        return getOrgManager().getPostById(id);
    }

    @Override
    public List<String[]> getListShowDefaultVal(Integer externalType) {
        List<String[]> result = new ArrayList<String[]>();
        // The result holds a single [key, label] pair whatever externalType is passed.
        result.add(new String[] { FormulaEnums.FormulaVar.org_currentUserPostId.getKey(), FormulaEnums.FormulaVar.org_currentUserPostId.getText() });
        return result;
    }

    @Override
    public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean, Long formId) throws BusinessException {
        // 16 is HashMap's default capacity, so the map behaves as a plain new HashMap.
        Map<String, Object> returnMap = new HashMap<String, Object>(16);
        List<String[]> dataSystem = new ArrayList<String[]>();
        dataSystem.add(new String[] { FormulaEnums.FormulaVar.org_currentUserPostId.getKey(), FormulaEnums.FormulaVar.org_currentUserPostId.getText() });
        // Hand-entered defaults are disabled, while system variables and formulas stay enabled
        // (empty string).
        returnMap.put("disableMap", FormFieldUtil.getDisableMap2AuthDefaultValue("disabled", "", ""));
        // The key is present with a null value, matching the disabled hand-entry source.
        returnMap.put("data_handWork", null);
        returnMap.put("data_system", dataSystem);
        return returnMap;
    }
}
