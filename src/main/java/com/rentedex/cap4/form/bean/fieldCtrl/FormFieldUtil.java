package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.button.CommonBtn;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.util.Strings;

import org.apache.commons.logging.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Registry of the field controls: one instance per control key (the FormFieldComEnum key of the
 * field's input type), the built-in ones plus the custom controls and buttons that installed
 * packages declare as beans. Also the format checks of entered values.
 */
public class FormFieldUtil {

    private static final Log LOGGER = CtpLogFactory.getLog(FormFieldUtil.class);

    /** serialNumber('name') or serialNumber("name") in a formula. */
    public static final Pattern serialNumberPattern = Pattern.compile("serialNumber\\s*\\(\\s*['\"][^'\"]*['\"]\\s*\\)");

    /**
     * Keeps registration order. It is filled only under the lock in init() and read without
     * locking once inited is true.
     */
    private static final Map<String, FormFieldCtrl> CTRLS = new LinkedHashMap<String, FormFieldCtrl>();
    /**
     * Volatile: a reader that sees true also sees every control put into CTRLS before it was set.
     */
    private static volatile boolean inited = false;

    /**
     * Synchronized with a re-check, so only one thread fills the map even when several see inited
     * false.
     */
    private static synchronized void init() {
        if (inited) {
            return;
        }
        FormFieldCtrl[] builtIn = new FormFieldCtrl[] { new FormFieldText(), new FormFieldTextarea(), new FormFieldSelect(),
                new FormFieldRadio(), new FormFieldCheckbox(), new FormFieldMember(), new FormFieldMultiMember(),
                new FormFieldDepartment(), new FormFieldMultiDepartment(), new FormFieldPost(), new FormFieldMultiPost(),
                new FormFieldLevel(), new FormFieldMultiLevel(), new FormFieldAccount(), new FormFieldMultiAccount(),
                new FormFieldDate(), new FormFieldDateTime(), new FormFieldAttachment(), new FormFieldDocument(),
                new FormFieldFlowDealOption(), new FormFieldImageRadio(), new FormFieldImageSelect(), new FormFieldLineNumber(),
                new FormFieldMapLocate(), new FormFieldMapMarked(), new FormFieldMapPhoto() };
        for (FormFieldCtrl c : builtIn) {
            register(c);
        }
        // Set last, so readers never see a half-filled map.
        inited = true;
    }

    private static void register(FormFieldCtrl c) {
        try {
            c.init();
        } catch (RuntimeException e) {
            LOGGER.warn("控件初始化失败：" + c.getKey() + " " + e.getMessage());
        }
        // A later control with the same key replaces the earlier one.
        CTRLS.put(c.getKey(), c);
    }

    /** The control of the key (input type), built-in or custom; null for an unknown key. */
    public static FormFieldCtrl getFormFieldCtrl(String key) {
        if (!inited) {
            init();
        }
        if (key == null) {
            return null;
        }
        // A built-in control wins over a custom control with the same key.
        FormFieldCtrl c = CTRLS.get(key);
        if (c == null) {
            // Custom controls are fetched from the context on every call, not cached.
            c = getCustomCtrlByKey(key);
        }
        return c;
    }

    /** The custom controls the installed packages declare (beans of FormFieldCustomCtrl), by key. */
    public static Map<String, FormFieldCustomCtrl> getCustomCtrlMap() {
        Map<String, FormFieldCustomCtrl> map = new LinkedHashMap<String, FormFieldCustomCtrl>();
        try {
            Map<String, FormFieldCustomCtrl> beans = AppContext.getBeansOfType(FormFieldCustomCtrl.class);
            if (beans != null) {
                for (FormFieldCustomCtrl c : beans.values()) {
                    // Two beans with the same key: the later one wins.
                    map.put(c.getKey(), c);
                }
            }
        } catch (RuntimeException e) {
            // A context failure yields an empty map, so custom keys then resolve to null.
            LOGGER.debug("custom controls not loaded: " + e.getMessage());
        }
        return map;
    }

    /** The custom control of the key, or null. */
    public static FormFieldCustomCtrl getCustomCtrlByKey(String key) {
        return key == null ? null : getCustomCtrlMap().get(key);
    }

    private static Map<String, CommonBtn> buttons() {
        try {
            Map<String, CommonBtn> beans = AppContext.getBeansOfType(CommonBtn.class);
            return beans == null ? new HashMap<String, CommonBtn>() : beans;
        } catch (RuntimeException e) {
            return new HashMap<String, CommonBtn>();
        }
    }

    /** The custom button an installed package declares under the id (its bean name), or null. */
    public static CommonBtn getCustomBtnById(String id) {
        return id == null ? null : buttons().get(id);
    }

    /** The button of a binding's custom button type: the declared one, else the common one. */
    public static CommonBtn getBindBtnByKey(String key) {
        CommonBtn btn = getCustomBtnById(key);
        // A new CommonBtn is made on each call when none is declared.
        return btn == null ? new CommonBtn() : btn;
    }

    /**
     * Which default-value sources the authorisation page disables ("disabled" or ""): hand-entered
     * values, system variables, formulas.
     */
    public static Map<String, String> getDisableMap2AuthDefaultValue(String handWork, String system, String formula) {
        Map<String, String> map = new HashMap<String, String>(4);
        map.put("handWork", handWork);
        map.put("system", system);
        map.put("formula", formula);
        return map;
    }

    /** The system variables a text field may take as default ([key, label]). */
    public static List<String[]> getSystemVarList() {
        List<String[]> list = new ArrayList<String[]>();
        for (FormulaEnums.FormulaVar v : FormulaEnums.FormulaVar.values()) {
            list.add(new String[] { v.getKey(), v.getText() });
        }
        return list;
    }

    private static EnumManager enumManager() {
        return (EnumManager) AppContext.getBean("enumManagerNew");
    }

    /**
     * With a blank display: the enum item of the id. Otherwise the item of the enum (id) whose
     * shown value is the display, at the level (-1: any level).
     */
    public static CtpEnumItem getItemByEnumId(String fieldName, long id, String display, int level) throws BusinessException {
        EnumManager em = enumManager();
        // With a blank display the id is an item id. Otherwise it is the enum's id.
        if (Strings.isBlank(display)) {
            return em.getEnumItem(id);
        }
        // Only a level above 0 restricts; 0 and negatives mean any level.
        List<CtpEnumItem> items = level > 0 ? em.getCtpEnumItem(id, level) : em.getEmumItemByEmumId(id);
        if (items == null) {
            return null;
        }
        String d = display.trim();
        for (CtpEnumItem item : items) {
            // Matches the shown or the stored value; the first item in the list wins.
            if (d.equals(item.getShowvalue()) || d.equals(item.getEnumvalue())) {
                return item;
            }
        }
        return null;
    }

    /** Marks the enum item as used by form data. */
    public static void updateEnumItemRef(Long itemId) throws BusinessException {
        if (itemId != null) {
            enumManager().updateEnumItemRef(itemId);
        }
    }

    private static boolean parses(String text, String pattern) {
        // The length check rejects what parse alone lets through: single-digit months or days, and
        // trailing text after the pattern.
        if (text.length() != pattern.length()) {
            return false;
        }
        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // Non-lenient, so out-of-range fields such as month 13 are refused instead of rolled over.
        f.setLenient(false);
        try {
            f.parse(text);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Checks an entered value against the field's control and column type; null when it fits,
     * else the reason. strict refuses the longer forms (a date with a time, seconds) that a form
     * page accepts.
     */
    public static String checkFormat(String inputType, String fieldType, Object data, boolean strict) {
        // A blank value always passes.
        if (data == null || Strings.isBlank(String.valueOf(data))) {
            return null;
        }
        String s = String.valueOf(data).trim();
        if (FormFieldComEnum.EXTEND_DATE.getKey().equals(inputType)) {
            // A date field also takes a date with minutes or seconds, unless strict.
            if (parses(s, "yyyy-MM-dd") || (!strict && (parses(s, "yyyy-MM-dd HH:mm") || parses(s, "yyyy-MM-dd HH:mm:ss")))) {
                return null;
            }
            return "日期格式不正确，应为yyyy-MM-dd";
        }
        if (FormFieldComEnum.EXTEND_DATETIME.getKey().equals(inputType)) {
            // A date-time field never takes a bare date.
            if (parses(s, "yyyy-MM-dd HH:mm") || (!strict && parses(s, "yyyy-MM-dd HH:mm:ss"))) {
                return null;
            }
            return "日期时间格式不正确，应为yyyy-MM-dd HH:mm";
        }
        // The number check applies only to decimal columns entered through text or textarea.
        if (Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase(fieldType)
                && (FormFieldComEnum.TEXT.getKey().equals(inputType) || FormFieldComEnum.TEXTAREA.getKey().equals(inputType))) {
            try {
                // Non-strict drops thousands separators, so "1,234.5" passes; strict refuses it.
                // BigDecimal also accepts exponents such as "1E3".
                new BigDecimal(strict ? s : s.replace(",", ""));
                return null;
            } catch (NumberFormatException e) {
                return "数字格式不正确";
            }
        }
        // Other controls and column types are not checked.
        return null;
    }

    /** Whether the number has no more decimals than the field allows (a blank or non-number passes). */
    public static boolean checkNumberDigitLength(FormFieldBean fieldBean, Object value) {
        if (fieldBean == null || value == null || Strings.isBlank(String.valueOf(value))) {
            return true;
        }
        BigDecimal b;
        try {
            b = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            // A non-number passes here.
            return true;
        }
        // A blank digitNum allows no decimals.
        int digits = 0;
        if (Strings.isNotBlank(fieldBean.getDigitNum())) {
            try {
                digits = Integer.parseInt(fieldBean.getDigitNum().trim());
            } catch (NumberFormatException e) {
                // An unreadable digitNum passes every value.
                return true;
            }
        }
        // Trailing zeros do not count: "1.50" has scale 1, and "100" strips to scale -2, floored
        // to 0. With 1 digit allowed, "1.50" passes and "1.55" fails.
        return Math.max(b.stripTrailingZeros().scale(), 0) <= digits;
    }
}
