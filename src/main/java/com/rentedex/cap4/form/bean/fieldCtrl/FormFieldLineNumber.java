/*
 * Field control for a row sequence number, stored as DECIMAL. It is excluded from relations and
 * batch updates and offers no enumerated default list. It keeps its value when a flow goes back to
 * its starter. Its default is the value of the formula variable whose key is passed in.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;

import java.util.List;

/**
 * 序号
 *
 */
public class FormFieldLineNumber extends FormFieldBasicCtrl {

    @Override
    public String getKey() {
        return FormFieldComEnum.LINE_NUMBER.getKey();
    }

    @Override
    public void init() {
        this.setIcon("xuhao");
    }

    @Override
    public String getText() {
        return FormFieldComEnum.LINE_NUMBER.getText();
    }

    public Integer getSort() {
        return FormFieldComEnum.LINE_NUMBER.ordinal();
    }

    @Override
    public boolean canRelation() {
        return false;
    }

    @Override
    public boolean canBathUpdate() {
        return false;
    }

    public Enums.FieldType[] getFieldType() {
        return new Enums.FieldType[] {Enums.FieldType.DECIMAL};
    }

    /**
     * ctrl默认值枚举信息集合
     *
     * @param externalType 外部类型
     * @return
     */
    @Override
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
        // The id slot and the display slot both receive the same formula variable value.
        returnValue[0] = returnValue[1] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
        return returnValue;
    }

    @Override
    public boolean needClearWhenBackToStarter() {
        // Returning false keeps the existing number when a flow is sent back to its starter,
        // instead of resetting it.
        return false;
    }

    @Override
    public InputTypeCategory getCategory() {
        return InputTypeCategory.BUSINESS;
    }

}
