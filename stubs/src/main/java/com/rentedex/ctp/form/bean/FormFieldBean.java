/* Stand-in for the platform's older form engine field bean: only the members this module calls. */
package com.rentedex.ctp.form.bean;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.rentedex.ctp.form.bean.FormFieldComBean.FormFieldComEnum;
import com.rentedex.ctp.form.po.FormRelation;

public class FormFieldBean implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String display;
    private String fieldType;
    private String fieldLength;
    private String digitNum;
    private String inputType;
    private FormFieldComEnum fieldTypeEnum;
    private String formatType;
    private Integer externalType;
    private String ownerTableName;
    private int ownerTableIndex;
    private boolean masterField = true;
    private boolean constantField;
    private long enumId;
    private int enumLevel;
    private boolean isFinalChild;
    private long formatEnumId;
    private int formatEnumLevel;
    private boolean formatEnumIsFinalChild;
    private FormRelation formRelation;
    /** For an outwrite or prepare-write field: the field whose control it shows. */
    private FormFieldBean realFieldBean;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldLength() {
        return fieldLength;
    }

    public void setFieldLength(String fieldLength) {
        this.fieldLength = fieldLength;
    }

    public String getDigitNum() {
        return digitNum;
    }

    public void setDigitNum(String digitNum) {
        this.digitNum = digitNum;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public void setFieldTypeEnum(FormFieldComEnum fieldTypeEnum) {
        this.fieldTypeEnum = fieldTypeEnum;
        if (fieldTypeEnum != null && this.inputType == null) {
            this.inputType = fieldTypeEnum.getKey();
        }
    }

    /** The control of the field, from its input type. */
    public FormFieldComEnum getInputTypeEnum() {
        FormFieldComEnum e = FormFieldComEnum.getEnumByKey(inputType);
        if (e == null) {
            e = fieldTypeEnum != null ? fieldTypeEnum : FormFieldComEnum.TEXT;
        }
        return e;
    }

    /** For an outwrite field, the control of the field it shows; otherwise its own control. */
    public FormFieldComEnum getOutwriteFieldInputType() {
        if (realFieldBean != null && realFieldBean != this) {
            return realFieldBean.getInputTypeEnum();
        }
        return getInputTypeEnum();
    }

    public String getFinalInputType() {
        return getFinalInputType(false);
    }

    /** The input type shown: an outwrite field's is that of the field it shows (when asked to follow it). */
    public String getFinalInputType(boolean followOutwrite) {
        if (followOutwrite && FormFieldComEnum.OUTWRITE.getKey().equals(inputType)) {
            return getOutwriteFieldInputType().getKey();
        }
        return inputType;
    }

    /** The column type shown: that of the field an outwrite field shows. */
    public String getFinalFieldType() {
        if (realFieldBean != null && realFieldBean != this) {
            return realFieldBean.getFieldType();
        }
        return fieldType;
    }

    /** The field whose control this one shows (itself unless it is an outwrite field). */
    public FormFieldBean findRealFieldBean() {
        return realFieldBean != null ? realFieldBean : this;
    }

    public void setRealFieldBean(FormFieldBean realFieldBean) {
        this.realFieldBean = realFieldBean;
    }

    /** Whether a CAP4 relation may use the field as a condition: not attachments, images, signatures or labels. */
    public boolean canBeRelationConditionByCap4() {
        FormFieldComEnum e = getInputTypeEnum();
        switch (e) {
            case HANDWRITE:
            case LABLE:
            case EXTEND_ATTACHMENT:
            case EXTEND_DOCUMENT:
            case EXTEND_IMAGE:
            case MAP_PHOTO:
            case CUSTOM_CONTROL:
            case CUSTOM_PLAN:
                return false;
            default:
                return true;
        }
    }

    /** The field as the designer lists it. */
    public Map<String, Object> getJsonObj4Design() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("name", name);
        map.put("display", display);
        map.put("fieldType", fieldType);
        map.put("fieldLength", fieldLength);
        map.put("digitNum", digitNum);
        map.put("type", getInputTypeEnum().getKey());
        map.put("inputType", inputType);
        map.put("formatType", formatType);
        map.put("enumId", enumId);
        map.put("enumLevel", enumLevel);
        map.put("isFinalChild", isFinalChild);
        map.put("ownerTableName", ownerTableName);
        return map;
    }

    /** The stored value and the shown value of a raw value: [value, display]. */
    public Object[] getDisplayValue(Object value, boolean forExport) {
        if (value == null) {
            return new Object[] { null, null };
        }
        Object shown = value;
        if (value instanceof java.util.Date) {
            String pattern = "TIMESTAMP".equalsIgnoreCase(fieldType) || FormFieldComEnum.EXTEND_DATE.getKey().equals(inputType)
                    ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm";
            shown = new java.text.SimpleDateFormat(pattern).format((java.util.Date) value);
        } else if (value instanceof java.math.BigDecimal) {
            shown = ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return new Object[] { value, shown };
    }

    public Object[] getDisplayValue(Object value) {
        return getDisplayValue(value, false);
    }

    /** Whether the field holds attachments (and, when asked, images or related documents). */
    public boolean isAttachment(boolean withImage, boolean withDocument) {
        FormFieldComEnum e = getInputTypeEnum();
        return e == FormFieldComEnum.EXTEND_ATTACHMENT || (withImage && e == FormFieldComEnum.EXTEND_IMAGE)
                || (withDocument && e == FormFieldComEnum.EXTEND_DOCUMENT);
    }

    public String getFormatType() {
        return formatType == null ? "" : formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    public Integer getExternalType() {
        return externalType;
    }

    public void setExternalType(Integer externalType) {
        this.externalType = externalType;
    }

    public String getOwnerTableName() {
        return ownerTableName;
    }

    public void setOwnerTableName(String ownerTableName) {
        this.ownerTableName = ownerTableName;
    }

    public int getOwnerTableIndex() {
        return ownerTableIndex;
    }

    public void setOwnerTableIndex(int ownerTableIndex) {
        this.ownerTableIndex = ownerTableIndex;
    }

    public boolean isMasterField() {
        return masterField;
    }

    public void setMasterField(boolean masterField) {
        this.masterField = masterField;
    }

    public boolean isSubField() {
        return !masterField;
    }

    public boolean isConstantField() {
        return constantField;
    }

    public void setConstantField(boolean constantField) {
        this.constantField = constantField;
    }

    public long getEnumId() {
        return enumId;
    }

    public void setEnumId(long enumId) {
        this.enumId = enumId;
    }

    public int getEnumLevel() {
        return enumLevel;
    }

    public void setEnumLevel(int enumLevel) {
        this.enumLevel = enumLevel;
    }

    public boolean getIsFinalChild() {
        return isFinalChild;
    }

    public void setIsFinalChild(boolean isFinalChild) {
        this.isFinalChild = isFinalChild;
    }

    public long getFormatEnumId() {
        return formatEnumId;
    }

    public void setFormatEnumId(long formatEnumId) {
        this.formatEnumId = formatEnumId;
    }

    public int getFormatEnumLevel() {
        return formatEnumLevel;
    }

    public void setFormatEnumLevel(int formatEnumLevel) {
        this.formatEnumLevel = formatEnumLevel;
    }

    public boolean isFormatEnumIsFinalChild() {
        return formatEnumIsFinalChild;
    }

    public void setFormatEnumIsFinalChild(boolean formatEnumIsFinalChild) {
        this.formatEnumIsFinalChild = formatEnumIsFinalChild;
    }

    public FormRelation getFormRelation() {
        return formRelation;
    }

    public void setFormRelation(FormRelation formRelation) {
        this.formRelation = formRelation;
    }

    /** A copy of the field (its relation and real field are shared). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
