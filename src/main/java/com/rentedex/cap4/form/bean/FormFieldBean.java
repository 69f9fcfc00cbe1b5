/*
 * Holds the definition of one form field (its column name, owning table, control kind, data type,
 * enum and formula settings) and turns stored values into display, import, database and formula
 * values. Most kind checks map inputType to a FormFieldComEnum and compare it. Value conversion
 * goes to a FormFieldCtrl that getFieldCtrl finds from the final input type and caches;
 * setInputType clears that cache. getFormulaValue converts values by the final field type.
 * getFormulaData builds formula text from the condition list when no text was set.
 * getJsonObj4Design gives the map the design page reads.
 */
package com.rentedex.cap4.form.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.util.Strings;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Several boolean getters compute their answer from inputType, ownerTableName or name rather than
 * from a stored flag. Callers should go by the getter and not by the field of the same name.
 */
public class FormFieldBean implements Serializable, Cloneable {

    private static final long serialVersionUID = 2817403553207719043L;


    /**
     * Compared with the system column keys in isConstantField, and printed by toString.
     */
    private String name;
    /**
     * The name's prefix decides isMasterField and isSubField, and findFormTableBean uses it to
     * find the form in the cache.
     */
    private String ownerTableName;
    /**
     * Key of the control kind, which getInputTypeEnum maps to an enum value. Change it through
     * setInputType so that the cached control is dropped.
     */
    private String inputType;
    /**
     * Data type key. isLongTextField compares it with the LONGTEXT key ignoring case.
     * getFinalFieldType falls back to it.
     */
    private String fieldType;
    private boolean masterField;
    private String display;
    private Integer externalType = 0;
    private boolean subField;
    private boolean attachment;
    private long enumId;
    /**
     * Starts empty. getFormulaData builds formula text from these conditions only while
     * formulaData is null.
     */
    private List<FormConditionActionBean> formConditionList = new ArrayList<FormConditionActionBean>();
    private String digitNum;
    private FormRelation formRelation;
    private int enumLevel;
    private boolean enumField;
    /**
     * Kept as text. getMaxLength parses it and falls back to maxLength when it is not a number.
     */
    private String fieldLength;
    private String formatType;
    private boolean isFinalChild;
    /**
     * Lazily filled by getFieldCtrl and reset to null by setInputType.
     */
    private FormFieldCtrl fieldCtrl;
    private boolean customerCtrl;
    private Long id;
    private boolean map;
    private String ownerTableDisplay;
    private boolean constantField;
    private String enumParent;
    private boolean inInnerRelation;
    private boolean sn;
    private String formulaData;
    private boolean inRelationCondition;
    private boolean multiOrg;
    private boolean org;
    /**
     * Used over fieldType only when it is not blank.
     */
    private String finalFieldType;
    private int ownerTableIndex;
    private Long relationId;
    private int maxImgSize;
    private boolean lbs;
    private FormRelationEnums.ToRelationAttrType possibleRelationAttrType;
    private String customParam;
    private boolean inCalculate;
    /**
     * Used over inputType only when it is not blank; it also picks the cached control.
     */
    private String finalInputType;
    private boolean relationField;
    private String desc;
    private String enumParams;
    /**
     * Free extra attributes, read and written through getExtraAttr and putExtraAttr; clone gives
     * the copy its own map.
     */
    private Map<String, Object> extraMap = new HashMap<String, Object>();
    private boolean calcField;
    private boolean formulaSn;
    private boolean inAuthCondition;
    private boolean relationMapField;
    private boolean advanceFormula;
    private boolean nullFlag;
    private boolean displayImage;
    private String placeHolder;
    private boolean mapPhoto;
    /**
     * Returned by getMaxLength only when fieldLength cannot be parsed as an integer.
     */
    private int maxLength;
    private boolean longTextField;
    private boolean imageEnumField;


    public FormFieldBean() {
    }

    /** A field bean for a system variable or field (not stored in a table definition). */
    public FormFieldBean(String name, String display, String fieldType, String inputType) {
        this.name = name;
        this.display = display;
        this.fieldType = fieldType;
        this.inputType = inputType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerTableName() {
        return ownerTableName;
    }

    public void setOwnerTableName(String ownerTableName) {
        this.ownerTableName = ownerTableName;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
        // Without this reset, getFieldCtrl would keep returning the control of the old input type.
        this.fieldCtrl = null;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /** Whether the field belongs to the master table (formmain_*). */
    public boolean isMasterField() {
        // A null owner table gives false. Any table name that starts with the master prefix
        // counts, whatever follows it.
        return ownerTableName != null && ownerTableName.startsWith(Enums.TableType.MASTER.getTableSufName());
    }

    public void setMasterField(boolean masterField) {
        this.masterField = masterField;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    /** The control kind of the field, from its inputType; null when unknown. */
    public FormFieldComEnum getInputTypeEnum() {
        // An unknown or null key gives null, so every kind check below then answers false.
        return FormFieldComEnum.getEnumByKey(inputType);
    }


    public Integer getExternalType() {
        return externalType;
    }

    /** Whether the field belongs to a sub table (formson_*). */
    public boolean isSubField() {
        return ownerTableName != null && ownerTableName.startsWith(Enums.TableType.SLAVE.getTableSufName());
    }

    /** Whether the field holds files (attachments, images, documents, map photos). */
    public boolean isAttachment() {
        // A map photo field counts both as an attachment and as a map field (see isMap).
        FormFieldComEnum e = getInputTypeEnum();
        return e == FormFieldComEnum.EXTEND_ATTACHMENT || e == FormFieldComEnum.EXTEND_IMAGE || e == FormFieldComEnum.EXTEND_DOCUMENT
                || e == FormFieldComEnum.MAP_PHOTO;
    }

    public long getEnumId() {
        return enumId;
    }

    public void setEnumId(long enumId) {
        this.enumId = enumId;
    }

    public List<FormConditionActionBean> getFormConditionList() {
        return formConditionList;
    }

    public void setFormConditionList(List<FormConditionActionBean> formConditionList) {
        this.formConditionList = formConditionList;
    }

    public String getDigitNum() {
        return digitNum;
    }

    public void setDigitNum(String digitNum) {
        this.digitNum = digitNum;
    }

    public FormRelation getFormRelation() {
        return formRelation;
    }

    public void setFormRelation(FormRelation formRelation) {
        this.formRelation = formRelation;
    }

    public int getEnumLevel() {
        return enumLevel;
    }

    public void setEnumLevel(int enumLevel) {
        this.enumLevel = enumLevel;
    }

    /** Whether the field's value is an enum item (select, radio and their image forms). */
    public boolean isEnumField() {
        FormFieldComEnum e = getInputTypeEnum();
        // Decided by the control kind alone; enumId and enumLevel are not consulted.
        return e == FormFieldComEnum.SELECT || e == FormFieldComEnum.RADIO || e == FormFieldComEnum.IMAGE_RADIO
                || e == FormFieldComEnum.IMAGE_SELECT;
    }

    public String getFieldLength() {
        return fieldLength;
    }

    public void setFieldLength(String fieldLength) {
        this.fieldLength = fieldLength;
    }

    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    public boolean getIsFinalChild() {
        return isFinalChild;
    }

    public void setIsFinalChild(boolean isFinalChild) {
        this.isFinalChild = isFinalChild;
    }

    /** The control implementation of the field's (final) control kind. */
    @JSONField(serialize = false)
    public FormFieldCtrl getFieldCtrl() {
        // The cache test is on null, so if the lookup gives null it runs again on the next call.
        if (fieldCtrl == null) {
            fieldCtrl = FormFieldUtil.getFormFieldCtrl(getFinalInputType());
        }
        return fieldCtrl;
    }

    public boolean isCustomerCtrl() {
        return getInputTypeEnum() == FormFieldComEnum.CUSTOM_CONTROL;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isMap() {
        FormFieldComEnum e = getInputTypeEnum();
        // Includes MAP_PHOTO, which isAttachment and isMapPhoto also match.
        return e == FormFieldComEnum.MAP_LOCATE || e == FormFieldComEnum.MAP_MARKED || e == FormFieldComEnum.MAP_PHOTO;
    }

    public String getOwnerTableDisplay() {
        return ownerTableDisplay;
    }

    public void setOwnerTableDisplay(String ownerTableDisplay) {
        this.ownerTableDisplay = ownerTableDisplay;
    }

    /** Whether the field is a system column of its table (id, state, start_date … / formmain_id, sort). */
    public boolean isConstantField() {
        // Without a name the field cannot match a system column.
        if (name == null) {
            return false;
        }
        // A key found in either enum counts, so a sub table column key is treated as constant even
        // on a master field, and the other way round.
        return Enums.MasterTableField.getEnumByKey(name) != null || Enums.SubTableField.getEnumByKey(name) != null;
    }

    public String getEnumParent() {
        return enumParent;
    }

    public boolean isInInnerRelation() {
        return inInnerRelation;
    }

    public void setInInnerRelation(boolean inInnerRelation) {
        this.inInnerRelation = inInnerRelation;
    }

    public boolean isSn() {
        return sn;
    }

    public void setSn(boolean sn) {
        this.sn = sn;
    }

    /**
     * The formula text the designer set; else, for a field with calculations (a form loaded from
     * the database), the text they hold, as FormDesignUtil.changeFormula2ConditionBeanList reads it:
     * the one formula of a calculation without condition, or a JSON list of its branches.
     */
    public String getFormulaData() {
        // Text set by the designer wins. With no conditions the field is returned as it is, which
        // may be null.
        if (formulaData != null || formConditionList == null || formConditionList.isEmpty()) {
            return formulaData;
        }
        List<Map<String, Object>> branches = new ArrayList<Map<String, Object>>();
        for (FormConditionActionBean c : formConditionList) {
            // A linked map keeps the key order stable in the JSON text.
            Map<String, Object> b = new LinkedHashMap<String, Object>();
            b.put("condition", c.getConditionFormula());
            b.put("formula", c.getActionFormulaBean() == null ? null : c.getActionFormulaBean().getFormulaForDisplay());
            b.put("forceCheck", c.getForceCheck());
            b.put("showDetail", c.getShowDetail());
            b.put("serialNumber", c.getSerialNumber());
            // Removing null values through the values view drops their entries, so a branch only
            // has the keys that were set.
            b.values().removeAll(Collections.singleton(null));
            branches.add(b);
        }
        // For a single branch holding only "formula", the plain formula text is returned; for
        // example a branch with formula a+b and no other values gives "a+b". A single branch with
        // nothing set has no keys, so it becomes the JSON text of a list with one empty object.
        return branches.size() == 1 && branches.get(0).keySet().equals(Collections.singleton("formula"))
                ? (String) branches.get(0).get("formula") : JSON.toJSONString(branches);
    }

    public void setFormulaData(String formulaData) {
        this.formulaData = formulaData;
    }

    public boolean isInRelationCondition() {
        return inRelationCondition;
    }

    public void setInRelationCondition(boolean inRelationCondition) {
        this.inRelationCondition = inRelationCondition;
    }

    /** Whether the field holds several organisation entity ids, comma separated. */
    public boolean isMultiOrg() {
        FormFieldComEnum e = getInputTypeEnum();
        return e == FormFieldComEnum.EXTEND_MULTI_MEMBER || e == FormFieldComEnum.EXTEND_MULTI_DEPARTMENT
                || e == FormFieldComEnum.EXTEND_MULTI_POST || e == FormFieldComEnum.EXTEND_MULTI_LEVEL
                || e == FormFieldComEnum.EXTEND_MULTI_ACCOUNT;
    }

    /** Whether the field holds organisation entity ids (member, department, post, level, account). */
    public boolean isOrg() {
        // Single org kinds plus every multi kind from isMultiOrg, so every multi org field is also
        // an org field.
        FormFieldComEnum e = getInputTypeEnum();
        return e == FormFieldComEnum.EXTEND_MEMBER || e == FormFieldComEnum.EXTEND_DEPARTMENT || e == FormFieldComEnum.EXTEND_POST
                || e == FormFieldComEnum.EXTEND_LEVEL || e == FormFieldComEnum.EXTEND_ACCOUNT || isMultiOrg();
    }

    /** The data type that decides the value: the related field's one when set, else the field's own. */
    public String getFinalFieldType() {
        // A blank finalFieldType counts as unset, the same as null.
        return Strings.isBlank(finalFieldType) ? fieldType : finalFieldType;
    }

    public int getOwnerTableIndex() {
        return ownerTableIndex;
    }

    public void setOwnerTableIndex(int ownerTableIndex) {
        this.ownerTableIndex = ownerTableIndex;
    }

    public Long getRelationId() {
        return relationId;
    }

    public void setRelationId(Long relationId) {
        this.relationId = relationId;
    }

    public int getMaxImgSize() {
        return maxImgSize;
    }

    public void setMaxImgSize(int maxImgSize) {
        this.maxImgSize = maxImgSize;
    }

    public boolean isLbs() {
        return lbs;
    }

    public FormRelationEnums.ToRelationAttrType getPossibleRelationAttrType() {
        return possibleRelationAttrType;
    }

    public String getCustomParam() {
        return customParam;
    }

    public void setCustomParam(String customParam) {
        this.customParam = customParam;
    }

    public boolean isInCalculate() {
        return inCalculate;
    }

    public void setInCalculate(boolean inCalculate) {
        this.inCalculate = inCalculate;
    }

    /** The control kind that decides the value: the related field's one when set, else the field's own. */
    public String getFinalInputType() {
        return Strings.isBlank(finalInputType) ? inputType : finalInputType;
    }

    public boolean isRelationField() {
        return relationField;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getEnumParams() {
        return enumParams;
    }

    public void setEnumParams(String enumParams) {
        this.enumParams = enumParams;
    }

    public Map<String, Object> getExtraMap() {
        return extraMap;
    }

    public boolean isCalcField() {
        return calcField;
    }

    public boolean isFormulaSn() {
        return formulaSn;
    }

    public void setInAuthCondition(boolean inAuthCondition) {
        this.inAuthCondition = inAuthCondition;
    }

    public boolean getRelationMapField() {
        return relationMapField;
    }

    public void setRelationMapField(boolean relationMapField) {
        this.relationMapField = relationMapField;
    }

    public boolean isAdvanceFormula() {
        return advanceFormula;
    }

    public boolean isNull() {
        return nullFlag;
    }

    public void setNull(boolean nullFlag) {
        this.nullFlag = nullFlag;
    }

    public boolean isDisplayImage() {
        return displayImage;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public boolean isMapPhoto() {
        return getInputTypeEnum() == FormFieldComEnum.MAP_PHOTO;
    }

    public int getMaxLength() {
        return getMaxLength(true);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isLongTextField() {
        return Enums.FieldType.LONGTEXT.getKey().equalsIgnoreCase(fieldType);
    }

    public boolean isImageEnumField() {
        FormFieldComEnum e = getInputTypeEnum();
        return e == FormFieldComEnum.IMAGE_RADIO || e == FormFieldComEnum.IMAGE_SELECT;
    }

    private Object outwriteFieldInputType;
    private Long formatEnumId;
    private int formatEnumLevel;
    private boolean formatEnumIsFinalChild;

    public Object getOutwriteFieldInputType() {
        return outwriteFieldInputType;
    }

    public Long getFormatEnumId() {
        return formatEnumId;
    }

    public int getFormatEnumLevel() {
        return formatEnumLevel;
    }

    public boolean isFormatEnumIsFinalChild() {
        return formatEnumIsFinalChild;
    }



    public void putExtraAttr(String key, Object value) {
        extraMap.put(key, value);
    }

    public Object getExtraAttr(String key) {
        return extraMap.get(key);
    }

    /** The last value of the field's formula (calculated field) or a formula data set on it. */
    public boolean needCalculation() {
        // Reads the formulaData field directly, not getFormulaData, so a field whose only formulas
        // are conditions counts only when one of the two flags is set.
        return isCalcField() || isInCalculate() || Strings.isNotBlank(formulaData);
    }

    /** The field's final control kind; resolved through the relation when asked to. */
    public String getFinalInputType(boolean resolveRelation) {
        // With false, the raw inputType is returned and finalInputType is ignored.
        return resolveRelation ? getFinalInputType() : inputType;
    }

    /**
     * Display value of a stored value: [0] the stored value (id), [1] the text to show, [2] the
     * underlying value (enum value …), as the field's control fills them.
     */
    public Object[] getDisplayValue(Object value) throws BusinessException {
        return getDisplayValue(value, true, false);
    }

    public Object[] getDisplayValue(Object value, boolean needSub) throws BusinessException {
        return getDisplayValue(value, needSub, false);
    }

    public Object[] getDisplayValue(Object value, boolean needSub, boolean forExport) throws BusinessException {
        // The default result shows the value itself, with null shown as empty text. The control
        // fills or overwrites the three slots of this array in place.
        Object[] returnArr = new Object[] { value, value == null ? "" : String.valueOf(value), value };
        String valueStr = value == null ? "" : String.valueOf(value);
        FormFieldCtrl ctrl = getFieldCtrl();
        if (ctrl != null) {
            ctrl.getDisplayValue4Ctrl(this, returnArr, valueStr, needSub, forExport);
        }
        return returnArr;
    }

    /** As getDisplayValue(value, needSub, forExport); a blank value gives blanks when asked to. */
    public Object[] getDisplayValue(Object value, boolean needSub, boolean forExport, boolean blankAsEmpty) throws BusinessException {
        // Checked before the control runs, so a value of only spaces never reaches it.
        if (blankAsEmpty && (value == null || Strings.isBlank(String.valueOf(value)))) {
            return new Object[] { "", "", "" };
        }
        return getDisplayValue(value, needSub, forExport);
    }

    /** The value to store for an imported (or already stored) value, with the import's message. */
    public ImpResultBean getValue4Import(String value, boolean isDbValue) {
        FormFieldCtrl ctrl = getFieldCtrl();
        if (ctrl != null) {
            // The final false argument is fixed for every call from this bean.
            return ctrl.getValue4Import(this, value, isDbValue, false);
        }
        // Without a control the imported text is kept unchanged.
        return new ImpResultBean(value);
    }

    /** The value as its column stores it. */
    public String getDbValue(Object value) {
        FormFieldCtrl ctrl = getFieldCtrl();
        if (ctrl != null) {
            return ctrl.getDbValue(value);
        }
        // Without a control a null value is stored as empty text.
        return value == null ? "" : String.valueOf(value);
    }

    /** The stored form of a default value (blank for none). */
    public String getDefaultVal4Db(Object defaultValue) {
        // A null default gives empty text without asking the control.
        return defaultValue == null ? "" : getDbValue(defaultValue);
    }

    /**
     * The value as formulas see it: numbers as BigDecimal (0 for blank in number formulas),
     * dates as Date, everything else as text. Lists are converted item by item.
     */
    public Object getFormulaValue(Object value, String formulaType) {
        // Each item is converted on its own, and nested lists are handled by the recursion.
        if (value instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object o : (List<?>) value) {
                list.add(getFormulaValue(o, formulaType));
            }
            return list;
        }
        // The final type (the related field's type when set) decides the conversion.
        String type = getFinalFieldType();
        if (Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase(type)) {
            if (value == null || Strings.isBlank(String.valueOf(value))) {
                // A blank number counts as zero only in number formulas. Any other formula type
                // gets null.
                return "formulaType_number".equals(formulaType) ? BigDecimal.ZERO : null;
            }
            if (value instanceof BigDecimal) {
                return value;
            }
            try {
                // Trimmed text such as " 12.50 " becomes 12.50.
                return new BigDecimal(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                // Text that is not a number, such as "abc", goes back unchanged instead of
                // failing.
                return value;
            }
        }
        if (Enums.FieldType.TIMESTAMP.getKey().equalsIgnoreCase(type) || Enums.FieldType.DATETIME.getKey().equalsIgnoreCase(type)) {
            if (value == null || value instanceof Date || Strings.isBlank(String.valueOf(value))) {
                // An existing Date passes through, and null or blank text becomes null.
                return value instanceof Date ? value : null;
            }
            String str = String.valueOf(value).trim();
            // The longest pattern is tried first, so text with hours and minutes but no seconds
            // fails it and is parsed by the second. Each try uses a new formatter in its default
            // lenient mode and the default time zone.
            String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
            for (String p : patterns) {
                try {
                    return new SimpleDateFormat(p).parse(str);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
            // Text that no pattern parses is returned as it came.
            return value;
        }
        // Values of every other type are returned unchanged, except that null becomes empty text.
        return value == null ? "" : value;
    }

    /** The table bean this field belongs to, from the form cache. */
    public FormTableBean findFormTableBean() {
        // A missing cache manager bean, or no form for the owner table, gives null rather than an
        // exception.
        CAP4FormCacheManager cacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
        FormBean form = cacheManager == null ? null : cacheManager.getFormByFormTableName(ownerTableName);
        return form == null ? null : form.getTableByTableName(ownerTableName);
    }

    @Override
    public FormFieldBean clone() {
        try {
            FormFieldBean b = (FormFieldBean) super.clone();
            // super.clone copies fields by reference, so these two containers are copied to let
            // the clone change them on its own. The condition beans, the relation and the cached
            // control are still shared.
            b.extraMap = new HashMap<String, Object>(extraMap);
            b.formConditionList = formConditionList == null ? null : new ArrayList<FormConditionActionBean>(formConditionList);
            return b;
        } catch (CloneNotSupportedException e) {
            // Cannot happen here, since the class implements Cloneable; it is wrapped so clone
            // needs no checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // For example a field named field0001 and shown as Amount prints as "field0001(Amount)".
        return name + "(" + display + ")";
    }

    /** Sets the control kind (its key becomes the inputType). */
    public void setInputTypeEnum(FormFieldComEnum inputTypeEnum) {
        // A null enum clears inputType. Either way setInputType drops the cached control.
        setInputType(inputTypeEnum == null ? null : inputTypeEnum.getKey());
    }

    /** The field as the design page reads it. */
    public Map<String, Object> getJsonObj4Design() {
        return getJsonObj4Design(false, false);
    }

    public Map<String, Object> getJsonObj4Design(boolean withFormula) {
        return getJsonObj4Design(withFormula, false);
    }

    /**
     * The field as the design page reads it: id, name, display, type, fieldType, length and
     * digits, format, owner table; with {@code withFormula} its calculation, with
     * {@code withDisplayInfo} its control's label and table display.
     */
    public Map<String, Object> getJsonObj4Design(boolean withFormula, boolean withDisplayInfo) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // The id is written as text; a null id stays null.
        m.put("id", id == null ? null : String.valueOf(id));
        m.put("name", name);
        m.put("display", display);
        // The design page reads the control kind key under "type".
        m.put("type", inputType);
        m.put("fieldType", fieldType);
        m.put("fieldLength", fieldLength);
        m.put("digitNum", digitNum);
        m.put("formatType", formatType);
        m.put("ownerTableName", ownerTableName);
        m.put("ownerTableIndex", ownerTableIndex);
        // Computed from the owner table prefix, not from a stored flag.
        m.put("isMasterField", isMasterField());
        m.put("enumId", enumId);
        m.put("enumLevel", enumLevel);
        m.put("isFinalChild", isFinalChild);
        if (withFormula) {
            // Goes through getFormulaData, so text built from the conditions is sent too.
            m.put("formulaInfo", getFormulaData());
        }
        if (withDisplayInfo) {
            FormFieldComEnum e = getInputTypeEnum();
            // When the key is unknown, the raw key stands in as the label.
            m.put("inputTypeText", e == null ? inputType : e.getText());
            m.put("ownerTableDisplay", ownerTableDisplay);
        }
        return m;
    }

    /**
     * The most bytes the column holds (its length for text, 3 bytes a character with
     * {@code inChars} false); 0 when it has no length.
     */
    public int getMaxLength(boolean inChars) {
        int len;
        try {
            // Integer.parseInt throws NumberFormatException for a null fieldLength as well, so
            // null also falls back.
            len = Integer.parseInt(fieldLength);
        } catch (NumberFormatException e) {
            return maxLength;
        }
        // For example, fieldLength "100" gives 100 when inChars is true and 300 when it is false.
        // A fieldLength of "abc" or null gives the maxLength field.
        return inChars ? len : len * 3;
    }
}
