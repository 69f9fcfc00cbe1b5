package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormSaveAsBean;
import com.rentedex.cap4.form.bean.ImpResultBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.Strings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A kind of form field control (text, select, member, date, attachment ...): what it stores, how
 * its value is shown, imported and offered as a default, and where the designer lets it be used.
 * FormFieldUtil keeps one instance per key (the FormFieldComEnum key).
 */
public abstract class FormFieldCtrl {

    /** Groups of controls in the designer's palette. */
    public static enum InputTypeCategory {
        /**
         * The second value of each entry is the label shown in the palette.
         */
        BASE("base", "基础控件"), BUSINESS("business", "业务控件"), ORG("org", "组织机构控件"), CUSTOM("custom", "自定义控件");

        private final String key;
        private final String text;

        private InputTypeCategory(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static InputTypeCategory getEnumByKey(String key) {
            for (InputTypeCategory c : values()) {
                if (c.key.equals(key)) {
                    return c;
                }
            }
            return null;
        }
    }

    private String icon;

    /** The control's key (FormFieldComEnum key). */
    public abstract String getKey();

    /** The control's label. */
    public abstract String getText();

    /** Sets the control up (its icon ...); FormFieldUtil calls it once on registration. */
    public void init() {
    }

    /** The place in the designer's palette (ascending). */
    public Integer getSort() {
        FormFieldComEnum e = FormFieldComEnum.getEnumByKey(getKey());
        // Controls whose key is not in FormFieldComEnum all share the index values().length, so
        // they sort after every listed control.
        return e == null ? Integer.valueOf(FormFieldComEnum.values().length) : Integer.valueOf(e.ordinal());
    }

    /** The icon's name in the designer. */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /** The palette group. */
    public InputTypeCategory getCategory() {
        return InputTypeCategory.BASE;
    }

    /** The column types the control may store its value in. */
    public Enums.FieldType[] getFieldType() {
        return new Enums.FieldType[] { Enums.FieldType.VARCHAR };
    }

    /** Whether the control may be used (its plug-in is present). */
    public boolean canUse() {
        // By default every control depends on the "cap4" plug-in.
        return AppContext.hasPlugin("cap4");
    }

    /** Whether forms of the type may use the control. */
    public boolean canUse(Enums.FormType formType) {
        return canUse();
    }

    public boolean canInCalc() {
        return false;
    }

    public boolean canInjectionWord() {
        return false;
    }

    public boolean canInSubTable() {
        return true;
    }

    public boolean canInWorkFlowBranch() {
        return false;
    }

    public boolean canInSearchCondition() {
        return true;
    }

    public boolean canRelation() {
        return false;
    }

    public boolean canExtend() {
        return false;
    }

    public boolean canBathUpdate() {
        return false;
    }

    public boolean canInCap3RelationCondition() {
        return false;
    }

    public boolean isAttachment() {
        return false;
    }

    /** Whether the value is reset when the flow goes back to its starter. */
    public boolean needClearWhenBackToStarter() {
        return true;
    }

    /** Resets the field to its default when the flow goes back to its starter. */
    public void clearWhenBackToStarter(FormBean formBean, Long masterDataId, FormFieldBean fieldBean, Map<String, Object> fillBackMap,
            Map<String, Long> attachments) throws BusinessException {
        if (needClearWhenBackToStarter() && fillBackMap != null && fieldBean != null) {
            // Puts the field's default value into fillBackMap under the field's name; this method
            // does not write the record.
            fillBackMap.put(fieldBean.getName(), fieldBean.getDefaultVal4Db(null));
        }
    }

    /** The value as its column stores it: numbers in plain notation, lists comma-joined. */
    public String getDbValue(Object value) {
        if (value == null) {
            // A null value gives "", not null.
            return "";
        }
        if (value instanceof BigDecimal) {
            // Plain notation avoids exponents: 1E+3 is stored as "1000".
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) value) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                // A null element leaves an empty entry, so [1, null, 3] gives "1,,3".
                sb.append(o == null ? "" : String.valueOf(o));
            }
            return sb.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Fills returnArr for the stored value: [0] the value, [1] its display text, [2] its reference
     * (e.g. "Member|id"). The base shows the value as it is.
     */
    public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub, boolean forExport)
            throws BusinessException {
        // A blank value gives a null value with an empty display and reference. returnArr needs at
        // least three slots.
        if (Strings.isBlank(valueStr)) {
            returnArr[0] = null;
            returnArr[1] = "";
            returnArr[2] = "";
        } else {
            returnArr[0] = valueStr;
            returnArr[1] = valueStr;
            returnArr[2] = valueStr;
        }
    }

    /** The value shown in a signature (the protected copy of the data). */
    public String getProtectedValue(Object value) {
        return getDbValue(value);
    }

    /** The stored value of the field in the record, for a document's red header. */
    public String getTaoHongValue(FormDataMasterBean masterBean, FormFieldBean fieldBean, Map<String, Object> special)
            throws BusinessException {
        Object value = null;
        // containsKey lets a special entry override the record even when its value is null, which
        // gives "".
        if (special != null && fieldBean != null && special.containsKey(fieldBean.getName())) {
            value = special.get(fieldBean.getName());
        } else if (masterBean != null && fieldBean != null) {
            value = masterBean.getFieldValue(fieldBean.getName());
        }
        return value == null ? "" : getDbValue(value);
    }

    /** The text the full-text index keeps for the value (params: value, and fieldBean where known). */
    public String convertVal4Index(Map<String, Object> params) throws Exception {
        Object value = params == null ? null : params.get("value");
        if (value == null) {
            // A missing value gives null here, not "" as getTaoHongValue does.
            return null;
        }
        Object fieldBean = params.get("fieldBean");
        if (fieldBean instanceof FormFieldBean) {
            // With a field bean, the display text (slot 1) is indexed; without one, the stored
            // form is.
            Object[] display = ((FormFieldBean) fieldBean).getDisplayValue(value, false);
            return display[1] == null ? null : String.valueOf(display[1]);
        }
        return getDbValue(value);
    }

    /**
     * The value to store for an imported one: isDbValue when it already is the stored form. The
     * base keeps the text; a number column takes a number (a text that is none fails the value);
     * an empty value gives no result.
     */
    public ImpResultBean getValue4Import(FormFieldBean fieldBean, Object value, boolean isDbValue, boolean isForScan) {
        // Whitespace-only input also gives null, so callers must handle a null result as well as a
        // failed one.
        if (value == null || Strings.isBlank(String.valueOf(value))) {
            return null;
        }
        // Starts as the stored text; only a decimal column replaces it with a number.
        ImpResultBean result = new ImpResultBean(getDbValue(value));
        if (fieldBean != null && Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase(fieldBean.getFieldType())) {
            // Commas are dropped as thousands separators: "1,234.50" becomes 1234.50, but "12,5"
            // becomes 125.
            String text = String.valueOf(value).trim().replace(",", "");
            try {
                result.setResult(new BigDecimal(text));
            } catch (NumberFormatException e) {
                result.setState(false);
                // Cleared so the rejected text is not stored.
                result.setResult(null);
                result.setErrorMsg(fieldBean.getDisplay() + "：" + value + " 不是数字");
            }
        }
        return result;
    }

    /** The system variables offered as the field's default ([key, label]). */
    public List<String[]> getListShowDefaultVal(Integer externalType) {
        return new ArrayList<String[]>();
    }

    /** The default for a system variable key: [stored value, display value]. */
    public String[] getDefaultVal(String defaultValue) {
        return new String[] { defaultValue, defaultValue };
    }

    /**
     * The choices of the default-value page of the field's authorisation: "disableMap" (which of
     * hand-entered, system and formula defaults are disabled), "data_handWork" and "data_system".
     * The base offers hand-entered values only.
     */
    public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean, Long formId) throws BusinessException {
        Map<String, Object> returnMap = new HashMap<String, Object>(16);
        boolean hasCondition = fieldBean != null && fieldBean.getFormConditionList() != null && !fieldBean.getFormConditionList().isEmpty();
        // Any condition passes all three as disabled; otherwise only the middle one is disabled.
        returnMap.put("disableMap", hasCondition ? FormFieldUtil.getDisableMap2AuthDefaultValue("disabled", "disabled", "disabled")
                : FormFieldUtil.getDisableMap2AuthDefaultValue("", "disabled", ""));
        // Null means there are no preset hand-entered choices.
        returnMap.put("data_handWork", null);
        returnMap.put("data_system", new ArrayList<String[]>());
        return returnMap;
    }

    /**
     * When the form is saved as a new form: the field's own settings (its custom parameter) are
     * moved to the new form's ids and table names.
     */
    public void otherSave(FormFieldBean fieldBean, FormBean newFormBean, FormSaveAsBean saveAsBean) {
        if (fieldBean == null || saveAsBean == null || Strings.isBlank(fieldBean.getCustomParam())) {
            return;
        }
        fieldBean.setCustomParam(remap(fieldBean.getCustomParam(), saveAsBean.getOld2NewIdMap(), saveAsBean.getHtTable()));
    }

    /**
     * The text with every id of ids (whole numbers of 6 or more digits) replaced by its new id and
     * every old name of names by its new one.
     */
    protected static String remap(String text, Map<Long, Long> ids, Map<String, String> names) {
        if (Strings.isBlank(text)) {
            return text;
        }
        String result = text;
        // Names are replaced before ids, so a run of six or more digits inside a new name is then
        // looked up as an old id too.
        if (names != null) {
            for (Map.Entry<String, String> e : names.entrySet()) {
                if (Strings.isNotBlank(e.getKey()) && e.getValue() != null) {
                    result = result.replace(e.getKey(), e.getValue());
                }
            }
        }
        if (ids != null && !ids.isEmpty()) {
            // Only runs of six or more digits, with an optional minus, are treated as ids, so
            // short numbers are never remapped. With 1234567 mapped to 7654321, "id=1234567"
            // becomes "id=7654321".
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?\\d{6,}").matcher(result);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String token = m.group();
                Long newId = null;
                try {
                    newId = ids.get(Long.valueOf(token));
                } catch (NumberFormatException e) {
                    newId = null;
                }
                // The replacement holds only digits and a minus sign, so it needs no escaping of $
                // or \.
                m.appendReplacement(sb, newId == null ? token : String.valueOf(newId));
            }
            m.appendTail(sb);
            result = sb.toString();
        }
        return result;
    }

    @Override
    public String toString() {
        // The control's key, the same one FormFieldUtil uses to register it.
        return getKey();
    }
}
