/*
 * Wraps a form table from either the ctp (cap3) or the cap4 form model, chosen by
 * ServiceOwnerType, and exposes its name, its display label and its fields as MagicFormFieldBean
 * wrappers that carry the same type. The filtered getFieldsByName narrows cap4 fields by business
 * method type and filter type, using four private predicates that reject control kinds such as
 * map, custom and line-number controls. The bean for the chosen type must be set first, and a null
 * type throws NullPointerException at each switch.
 */
package com.rentedex.cap4.magic.vo;

import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCustomCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldLineNumber;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldMapCtrl;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.form.bean.FormFieldBean;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MagicFormTableBean {
    private MagicEnums.ServiceOwnerType type;
    private com.rentedex.cap4.form.bean.FormTableBean cap4FormTableBean;
    private com.rentedex.ctp.form.bean.FormTableBean cap3FormTableBean;

    public MagicFormTableBean(MagicEnums.ServiceOwnerType type) {
        this.type = type;
    }

    public MagicEnums.ServiceOwnerType getType() {
        return type;
    }

    public void setType(MagicEnums.ServiceOwnerType type) {
        this.type = type;
    }

    public com.rentedex.cap4.form.bean.FormTableBean getCap4FormTableBean() {
        return cap4FormTableBean;
    }

    public void setCap4FormTableBean(com.rentedex.cap4.form.bean.FormTableBean cap4FormTableBean) {
        this.cap4FormTableBean = cap4FormTableBean;
    }

    public com.rentedex.ctp.form.bean.FormTableBean getCap3FormTableBean() {
        return cap3FormTableBean;
    }

    public void setCap3FormTableBean(com.rentedex.ctp.form.bean.FormTableBean cap3FormTableBean) {
        this.cap3FormTableBean = cap3FormTableBean;
    }

    public String getTableName() {
        switch (type) {
            case DEFAULT_FORM_CAP3:
                return cap3FormTableBean.getTableName();
            case DEFAULT_FORM:
                return cap4FormTableBean.getTableName();
        }
        return null;
    }

    public String getDisplay() {
        switch (type) {
            case DEFAULT_FORM_CAP3:
                // Main cap3 tables use their own display text. A detail table gets a fixed Chinese
                // prefix followed by its table index, so index 2 yields the prefix plus "2".
                if(cap3FormTableBean.isMainTable())
                    return cap3FormTableBean.getDisplay();
                else
                    return "明细表" + cap3FormTableBean.getTableIndex();
            case DEFAULT_FORM:
                return cap4FormTableBean.getDisplay();
        }
        return null;
    }

    public List<MagicFormFieldBean> getFieldsByName() {
        // Each call builds a new list of new wrappers, so removing entries from the list does not
        // touch the table. An unhandled type returns the list empty.
        List<MagicFormFieldBean> list = new LinkedList<>();
        switch (type) {
            case DEFAULT_FORM_CAP3:
                for (FormFieldBean ffb : cap3FormTableBean.getFieldsByName()) {
                    MagicFormFieldBean mffb = new MagicFormFieldBean(type);
                    mffb.setCap3FormFieldBean(ffb);
                    list.add(mffb);
                }
                break;
            case DEFAULT_FORM:
                for (com.rentedex.cap4.form.bean.FormFieldBean ffb : cap4FormTableBean.getFieldsByName()) {
                    MagicFormFieldBean mffb = new MagicFormFieldBean(type);
                    mffb.setCap4FormFieldBean(ffb);
                    list.add(mffb);
                }
                break;
        }
        return list;
    }

    public List<MagicFormFieldBean> getFieldsByName(String methodType, String filterType) {
        List<MagicFormFieldBean> list = new LinkedList<>();
        switch (type) {
            case DEFAULT_FORM_CAP3:
                // The cap3 branch ignores both filter arguments and returns every field.
                for (FormFieldBean ffb : cap3FormTableBean.getFieldsByName()) {
                    MagicFormFieldBean mffb = new MagicFormFieldBean(type);
                    mffb.setCap3FormFieldBean(ffb);
                    list.add(mffb);
                }
                break;
            case DEFAULT_FORM:
                // When valueOfName gives null for the method name, every cap4 field is returned
                // unfiltered.
                MagicEnums.BusinessMethodType businessMethodType = MagicEnums.BusinessMethodType.valueOfName(methodType);
                List<com.rentedex.cap4.form.bean.FormFieldBean> allFieldBeans = cap4FormTableBean.getFieldsByName();
                if (businessMethodType == null) {
                    for (com.rentedex.cap4.form.bean.FormFieldBean ffb : allFieldBeans) {
                        MagicFormFieldBean mffb = new MagicFormFieldBean(type);
                        mffb.setCap4FormFieldBean(ffb);
                        list.add(mffb);
                    }
                } else {
                    // A method type not listed in either group below falls through this switch and
                    // also yields an empty list.
                    switch (businessMethodType) {
                        case RELATION:
                        case RELATION_SYS:
                        case RELATION_USER:
                            // Relation methods accept the filter types condition and result. Any
                            // other filter type leaves the list empty; for example, filterType
                            // formData returns no fields here.
                            if ("condition".equals(filterType)) {
                                for (com.rentedex.cap4.form.bean.FormFieldBean ffb : allFieldBeans) {
                                    // Fields keep the table's getFieldsByName order, since the
                                    // filter only skips entries.
                                    if (!checkFieldCanUseForCondition(ffb)) continue;
                                    MagicFormFieldBean mffb = new MagicFormFieldBean(type);
                                    mffb.setCap4FormFieldBean(ffb);
                                    list.add(mffb);
                                }
                            } else if ("result".equals(filterType)) {
                                for (com.rentedex.cap4.form.bean.FormFieldBean ffb : allFieldBeans) {
                                    if (!checkFieldCanUseForRelationFillBack(ffb)) continue;
                                    MagicFormFieldBean mffb = new MagicFormFieldBean(type);
                                    mffb.setCap4FormFieldBean(ffb);
                                    list.add(mffb);
                                }
                            }
                            break;
                        case TRIGGER_CREATE:
                        case TRIGGER_DISTRIBUTE:
                        case TRIGGER_UPDATE:
                        case TRIGGER_FEEDBACK:
                        case QUERY:
                            // Trigger and query methods accept condition and formData instead. A
                            // filter type of result, or any other value, yields an empty list.
                            if ("condition".equals(filterType)) {
                                for (com.rentedex.cap4.form.bean.FormFieldBean ffb : allFieldBeans) {
                                    if (!checkFieldCanUseFormTriggerCondition(ffb)) continue;
                                    MagicFormFieldBean mffb = new MagicFormFieldBean(type);
                                    mffb.setCap4FormFieldBean(ffb);
                                    list.add(mffb);
                                }
                            } else if ("formData".equals(filterType)) {
                                for (com.rentedex.cap4.form.bean.FormFieldBean ffb : allFieldBeans) {
                                    if (!checkFieldCanUseForTriggerFillBack(ffb)) continue;
                                    MagicFormFieldBean mffb = new MagicFormFieldBean(type);
                                    mffb.setCap4FormFieldBean(ffb);
                                    list.add(mffb);
                                }
                            }
                            break;
                    }
                }
        }
        return list;
    }

    /**
     * Uses instanceof to reject fields whose control is an extend, map, custom or line-number
     * control. A null control passes, because instanceof is false for null.
     */
    private boolean checkFieldCanUseForCondition(com.rentedex.cap4.form.bean.FormFieldBean field) {
        com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCtrl ctrl = field.getFieldCtrl();
        if ((ctrl instanceof com.rentedex.cap4.form.bean.fieldCtrl.FormFieldExtendCtrl) || (ctrl instanceof FormFieldMapCtrl)
                || (ctrl instanceof FormFieldCustomCtrl) || ctrl instanceof FormFieldLineNumber)
            return false;
        return true;
    }

    /**
     * For relation result fill-back, the only fields excluded are customer controls.
     */
    private boolean checkFieldCanUseForRelationFillBack(com.rentedex.cap4.form.bean.FormFieldBean field) {
        if (field.isCustomerCtrl()) {
            return false;
        }
        return true;
    }

    /**
     * Rejects customer controls and fields whose input-type enum is map locate, map photo, line
     * number or custom control. The set is rebuilt on every call.
     */
    private boolean checkFieldCanUseForTriggerFillBack(com.rentedex.cap4.form.bean.FormFieldBean field) {
        if (field.isCustomerCtrl()) {
            return false;
        }
        FormFieldComEnum[] filters = {FormFieldComEnum.MAP_LOCATE, FormFieldComEnum.MAP_PHOTO,
                FormFieldComEnum.LINE_NUMBER, FormFieldComEnum.CUSTOM_CONTROL};
        Set<FormFieldComEnum> filterStr = new HashSet<>(Arrays.asList(filters));
        if (!filterStr.contains(field.getInputTypeEnum())
                ) {
            return true;
        }
        return false;
    }

    /**
     * Rejects customer controls. For an input type outside the four listed types, it also rejects
     * long text, attachment, LBS and multi-organisation fields. An input type inside the set
     * returns true without those extra checks.
     */
    private boolean checkFieldCanUseFormTriggerCondition(com.rentedex.cap4.form.bean.FormFieldBean field) {
        if (field.isCustomerCtrl()) {
            return false;
        }
        FormFieldComEnum[] filters = {FormFieldComEnum.MAP_LOCATE, FormFieldComEnum.MAP_PHOTO,
                FormFieldComEnum.LINE_NUMBER, FormFieldComEnum.CUSTOM_CONTROL};
        Set<FormFieldComEnum> filterStr = new HashSet<>(Arrays.asList(filters));
        if (!filterStr.contains(field.getInputTypeEnum())
                ) {
            if(field.getFieldType().equals(Enums.FieldType.LONGTEXT.getKey()) || field.isAttachment() || field.isLbs() || field.isCustomerCtrl() || field.isMultiOrg())
                return false;
            return true;
        }
        return true;
    }
}
