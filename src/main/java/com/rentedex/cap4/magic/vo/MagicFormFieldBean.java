/*
 * Wraps a form field from one of two form models and forwards each read to the model that the
 * ServiceOwnerType selects: DEFAULT_FORM_CAP3 reads the ctp bean and DEFAULT_FORM reads the cap4
 * bean. Every accessor except isNull and isMasterField dereferences the selected bean directly, so
 * that bean must be set before they are called. For any other type, the accessors fall back to
 * fixed defaults instead of reading a bean.
 */
package com.rentedex.cap4.magic.vo;

import com.rentedex.ctp.form.bean.FormFieldComBean;

public class MagicFormFieldBean {
    private MagicEnums.ServiceOwnerType type;
    private com.rentedex.cap4.form.bean.FormFieldBean cap4FormFieldBean;
    private com.rentedex.ctp.form.bean.FormFieldBean cap3FormFieldBean;

    public MagicFormFieldBean(MagicEnums.ServiceOwnerType type) {
        this.type = type;
    }

    public MagicEnums.ServiceOwnerType getType() {
        return type;
    }

    public void setType(MagicEnums.ServiceOwnerType type) {
        this.type = type;
    }

    public com.rentedex.cap4.form.bean.FormFieldBean getCap4FormFieldBean() {
        return cap4FormFieldBean;
    }

    public void setCap4FormFieldBean(com.rentedex.cap4.form.bean.FormFieldBean cap4FormFieldBean) {
        this.cap4FormFieldBean = cap4FormFieldBean;
    }

    public com.rentedex.ctp.form.bean.FormFieldBean getCap3FormFieldBean() {
        return cap3FormFieldBean;
    }

    public void setCap3FormFieldBean(com.rentedex.ctp.form.bean.FormFieldBean cap3FormFieldBean) {
        this.cap3FormFieldBean = cap3FormFieldBean;
    }

    public String getFieldType() {
        // A switch on a null type throws NullPointerException, so only isNull tolerates a missing
        // type. Other types drop out of the switch and return null.
        switch (type){
            case DEFAULT_FORM_CAP3:
                return cap3FormFieldBean.getFieldType();
            case DEFAULT_FORM:
                return cap4FormFieldBean.getFieldType();
        }
        return null;
    }

    /**
     * True when the type is null, when the type is neither of the two handled ones, or when the
     * bean for the chosen type is unset.
     */
    public boolean isNull(){
        if(type == null)
            return true;
        switch (type){
            case DEFAULT_FORM_CAP3:
                return cap3FormFieldBean == null;
            case DEFAULT_FORM:
                return cap4FormFieldBean == null;
        }
        return true;
    }

    public String getOwnerTableName() {
        switch (type) {
            case DEFAULT_FORM_CAP3:
                return cap3FormFieldBean.getOwnerTableName();
            case DEFAULT_FORM:
                return cap4FormFieldBean.getOwnerTableName();
        }
        return null;
    }

    public String getName() {
        switch (type) {
            case DEFAULT_FORM_CAP3:
                return cap3FormFieldBean.getName();
            case DEFAULT_FORM:
                return cap4FormFieldBean.getName();
        }
        return null;
    }

    public boolean isMasterField(){
        switch (type){
            case DEFAULT_FORM_CAP3:
                // A missing bean counts as a master field, and so does any unhandled type.
                return cap3FormFieldBean == null ? true : cap3FormFieldBean.isMasterField();
            case DEFAULT_FORM:
                return cap4FormFieldBean == null ? true : cap4FormFieldBean.isMasterField();
        }
        return true;
    }

    public String getDisplay(){
        switch (type) {
            case DEFAULT_FORM_CAP3:
                return cap3FormFieldBean.getDisplay();
            case DEFAULT_FORM:
                return cap4FormFieldBean.getDisplay();
        }
        return null;
    }

    public int getEnumLevel(){
        switch (type){
            case DEFAULT_FORM_CAP3:
                // When a cap3 field's input type matches the OUTWRITE key, the enum level comes
                // from the format-enum properties instead of the plain enum ones. getIsFinalChild
                // and getEnumId apply the same rule.
                if (FormFieldComBean.FormFieldComEnum.OUTWRITE.getKey().equals(cap3FormFieldBean.getInputType())) {
                    return cap3FormFieldBean.getFormatEnumLevel();
                } else {
                    return cap3FormFieldBean.getEnumLevel();
                }
            case DEFAULT_FORM:
                return cap4FormFieldBean.getEnumLevel();
        }
        return 0;
    }

    public boolean getIsFinalChild(){
        switch (type){
            case DEFAULT_FORM_CAP3:
                if (FormFieldComBean.FormFieldComEnum.OUTWRITE.getKey().equals(cap3FormFieldBean.getInputType())) {
                    return cap3FormFieldBean.isFormatEnumIsFinalChild();
                } else {
                    return cap3FormFieldBean.getIsFinalChild();
                }
            case DEFAULT_FORM:
                return cap4FormFieldBean.getIsFinalChild();
        }
        return false;
    }

    public long getEnumId(){
        switch (type){
            case DEFAULT_FORM_CAP3:
                if (FormFieldComBean.FormFieldComEnum.OUTWRITE.getKey().equals(cap3FormFieldBean.getInputType())) {
                    return cap3FormFieldBean.getFormatEnumId();
                } else {
                    return cap3FormFieldBean.getEnumId();
                }
            case DEFAULT_FORM:
                return cap4FormFieldBean.getEnumId();
        }
        return 0;
    }

    public String getFieldLength(){
        switch (type){
            case DEFAULT_FORM_CAP3:
                return cap3FormFieldBean.getFieldLength();
            case DEFAULT_FORM:
                return cap4FormFieldBean.getFieldLength();
        }
        // The default length for unhandled types is a string, matching the String type this method
        // returns.
        return "255";
    }

    public String getDigitNum(){
        switch (type){
            case DEFAULT_FORM_CAP3:
                return cap3FormFieldBean.getDigitNum();
            case DEFAULT_FORM:
                return cap4FormFieldBean.getDigitNum();
        }
        // Unhandled types report zero digits as the string "0".
        return "0";
    }

    public String getInputType() {
        switch (type) {
            case DEFAULT_FORM_CAP3:
                // The cap3 bean is asked for its final input type with the flag set to true, while
                // the cap4 bean returns its input type directly.
                return cap3FormFieldBean.getFinalInputType(true);
            case DEFAULT_FORM:
                return cap4FormFieldBean.getInputType();
        }
        return null;
    }

    public String getInputTypeText(){
        switch (type){
            case DEFAULT_FORM_CAP3:
                // Returns the display text of the bean's input-type enum rather than its key.
                return cap3FormFieldBean.getInputTypeEnum().getText();
            case DEFAULT_FORM:
                return cap4FormFieldBean.getInputTypeEnum().getText();
        }
        return null;
    }


}
