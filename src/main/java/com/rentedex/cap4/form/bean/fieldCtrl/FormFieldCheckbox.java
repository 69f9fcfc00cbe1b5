/*
 * Checkbox control storing "1" for checked and "0" otherwise, in a VARCHAR or DECIMAL column. It
 * maps localized display text to those codes on import and back to text on display. Its
 * authorization defaults offer both states for hand entry unless the field has form conditions.
 * Unchecked values are skipped when indexing, and getTaoHongValue returns the display text rather
 * than the stored code.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.ImpResultBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基础数据控件：复选框
 */
public class FormFieldCheckbox extends FormFieldBasicCtrl {

    @Override
    public String getKey() {
        return FormFieldComEnum.CHECKBOX.getKey();
    }

    @Override
    public void init() {
        setIcon("fuxuan-xuanzhong");
    }

    @Override
    public String getText() {
        return FormFieldComEnum.CHECKBOX.getText();
    }

    @Override
    public Integer getSort() {
        return FormFieldComEnum.CHECKBOX.ordinal();
    }

    /**
     * Unlike the base class, the checkbox allows extension.
     */
    @Override
    public boolean canExtend() {
        return true;
    }

    @Override
    public Enums.FieldType[] getFieldType() {
        return new Enums.FieldType[]{Enums.FieldType.VARCHAR, Enums.FieldType.DECIMAL};
    }

    /**
     * An empty value returns null, and database values pass through as given. Display text becomes
     * "1" only when, trimmed, it equals the localized selected label; any other text, including
     * unknown words, becomes "0".
     */
    @Override
    public ImpResultBean getValue4Import(FormFieldBean fieldBean, Object value, boolean isDbValue, boolean isForScan) {
        if (StringUtil.checkNull(String.valueOf(value)))
            return null;

        ImpResultBean resultBean = new ImpResultBean(value);

        String displayValue = String.valueOf(value);
        if (!isDbValue) {
            if (displayValue.trim().equals(ResourceUtil.getString("form.base.checkbox.selected")))
                resultBean.setResult("1");
            else
                resultBean.setResult("0");
        }
        return resultBean;
    }

    /**
     * Only the exact string "1" counts as checked. null, "0", "1.0" or anything else displays as
     * not selected, with code "0".
     */
    @Override
    public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub, boolean forExport) throws BusinessException {
        if ("1".equals(valueStr)) {
            returnArr[0] = "1";
            returnArr[1] = ResourceUtil.getString("form.base.checkbox.selected");
        } else {
            returnArr[0] = "0";
            returnArr[1] = ResourceUtil.getString("form.base.checkbox.noselected");
        }
    }

    @Override
    public List<String[]> getListShowDefaultVal(Integer externalType) {
        return null;
    }

    /**
     * Both slots receive the value of the formula variable whose key is defaultValue.
     */
    @Override
    public String[] getDefaultVal(String defaultValue) {
        String[] returnValue = new String[2];
        returnValue[0] = returnValue[1] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue)
                .getValue();
        return returnValue;
    }

    @Override
    public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean,
                                                      Long formId) throws BusinessException {
        Map<String, Object> returnMap = new HashMap<String, Object>(16);

        List<String[]> data_handWork = null;
        Map<String, String> disableMap = null;

        // With form conditions present, all three disable flags are set and no hand-entered
        // options are offered. Otherwise only the middle flag is disabled, and the user may choose
        // selected ("1") or not selected ("0").
        if (fieldBean.getFormConditionList() != null
                && fieldBean.getFormConditionList().size() > 0) {
            disableMap = FormFieldUtil.getDisableMap2AuthDefaultValue(
                    "disabled", "disabled", "disabled");
        } else {
            disableMap = FormFieldUtil.getDisableMap2AuthDefaultValue("",
                    "disabled", "");
            data_handWork = new ArrayList<String[]>();
            data_handWork
                    .add(new String[]{"1",
                            ResourceUtil
                                    .getString("form.base.checkbox.selected")});
            data_handWork
                    .add(new String[]{"0",
                            ResourceUtil
                                    .getString("form.base.checkbox.noselected")});
        }

        returnMap.put("disableMap", disableMap);
        returnMap.put("data_handWork", data_handWork);
        // The system option list is always an empty list here, unlike the null used when there are
        // no hand-entered options.
        returnMap.put("data_system", new ArrayList<>());

        return returnMap;
    }

    @Override
    public boolean canInCap3RelationCondition() {
        return true;
    }

    /**
     * Unchecked ("0") values are left out of the index by returning null. Other values use the
     * inherited conversion.
     */
    @Override
    public String convertVal4Index(Map<String, Object> params) throws Exception {
        Object value = params.get("value");
        if ("0".equals(value)) {
            return null;
        }
        return super.convertVal4Index(params);
    }

    /**
     * The inherited value is the stored code. It is passed through the field bean's display
     * conversion, and element 1 of the result is returned as text.
     */
    @Override
    public String getTaoHongValue(FormDataMasterBean masterBean, FormFieldBean fieldBean, Map<String, Object> special)
            throws BusinessException {
        String idValue = super.getTaoHongValue(masterBean, fieldBean, special);
        Object[] displayValue = fieldBean.getDisplayValue(idValue, false);
        return displayValue[1].toString();
    }
}
