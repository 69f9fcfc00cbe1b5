package com.rentedex.cap4.form.modules.engin.formula;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.serialNumber.CAP4SerialNumberManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DBAgent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * The functions the Groovy form of formulas calls (FormulaUtil imports them statically). Master
 * fields are bound to their value, subtable fields to the list of their rows' values. Functions
 * that take a condition as text (exist, all, sumif ...) evaluate it per subtable row against the
 * values of the running formula ({@link #getContext()}).
 */
public class FormulaFunction {

    private static final ThreadLocal<Map<String, Object>> CONTEXT = new ThreadLocal<Map<String, Object>>();

    /** The values the running formula was given (field name -&gt; value), or null. */
    public static Map<String, Object> getContext() {
        return CONTEXT.get();
    }

    /** Sets (null: clears) the values of the running formula. */
    public static void setContext(Map<String, Object> values) {
        if (values == null) {
            // remove drops the thread's entry, so a pooled thread carries no values into its next
            // formula.
            CONTEXT.remove();
        } else {
            CONTEXT.set(values);
        }
    }

    // ---------------------------------------------------------------- the record a formula runs on

    /**
     * The form, field and record a formula runs for: the form id, the field whose value it gives,
     * the master record id and the sub row id (null for a master formula). Set by FormulaUtil.
     */
    public static final class Scope {
        private final Long formId;
        private final String fieldName;
        private final Long dataId;
        private final Long subId;

        public Scope(Long formId, String fieldName, Long dataId, Long subId) {
            this.formId = formId;
            this.fieldName = fieldName;
            this.dataId = dataId;
            this.subId = subId;
        }

        public Long getFormId() {
            return formId;
        }

        public String getFieldName() {
            return fieldName;
        }

        public Long getDataId() {
            return dataId;
        }

        public Long getSubId() {
            return subId;
        }
    }

    private static final ThreadLocal<Scope> SCOPE = new ThreadLocal<Scope>();

    /** The form, field and record of the running formula, or null. */
    public static Scope getScope() {
        return SCOPE.get();
    }

    /** Sets (null: clears) the form, field and record of the running formula. */
    public static void setScope(Scope scope) {
        if (scope == null) {
            SCOPE.remove();
        } else {
            SCOPE.set(scope);
        }
    }

    /**
     * The scope of the running formula with its form: where none was given, the form being
     * worked on (thread context "EXPRESSION_FUNCTION_FORM_BEAN"), else the form of the record the
     * request holds.
     */
    private static Scope requireScope(String function) throws BusinessException {
        Scope s = getScope();
        // A scope without a form is completed and stored back, so later calls in the same formula
        // skip the lookup.
        if (s != null && s.getFormId() == null) {
            Long formId = null;
            Object form = AppContext.getThreadContext("EXPRESSION_FUNCTION_FORM_BEAN");
            if (form instanceof FormBean) {
                formId = ((FormBean) form).getId();
            } else if (s.getDataId() != null) {
                FormDataMasterBean data = ((CAP4FormManager) AppContext.getBean("cap4FormManager")).getSessioMasterDataBean(s.getDataId());
                formId = data == null || data.getFormTable() == null ? null : data.getFormTable().getFormId();
            }
            s = new Scope(formId, s.getFieldName(), s.getDataId(), s.getSubId());
            setScope(s);
        }
        // With no scope at all, or no form found, the function cannot run.
        if (s == null || s.getFormId() == null) {
            throw new BusinessException(function + "：公式未指定表单");
        }
        return s;
    }

    private static FormBean scopeForm(Scope s, String function) throws BusinessException {
        FormBean form = ((CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager")).getForm(s.getFormId());
        if (form == null) {
            throw new BusinessException(function + "：表单不存在 " + s.getFormId());
        }
        return form;
    }

    private static FormFieldBean scopeField(FormBean form, String name, String function) throws BusinessException {
        FormFieldBean field = name == null ? null : form.getFieldBeanByName(name.trim());
        if (field == null) {
            throw new BusinessException(function + "：字段不存在 " + name);
        }
        return field;
    }

    /** A format with the given number of decimals; zero "0" keeps a 0 before the point. */
    public static DecimalFormat getDecimalFormat(int digit, String zero) {
        // With decimals the pattern always starts with "0"; zero matters only when digit is 0 or
        // less. For example, digit 2 gives "0.00".
        StringBuilder p = new StringBuilder("0".equals(zero) || digit > 0 ? "0" : "#0");
        if (digit > 0) {
            p.append('.');
            for (int i = 0; i < digit; i++) {
                p.append('0');
            }
        }
        DecimalFormat f = new DecimalFormat(p.toString());
        // HALF_UP: 2.5 with digit 0 gives "3".
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f;
    }

    // ---------------------------------------------------------------- values

    private static List<Object> values(Object o) {
        if (o == null) {
            return Collections.emptyList();
        }
        if (o instanceof Collection) {
            // A copy, so callers may change the list without touching the context.
            return new ArrayList<Object>((Collection<?>) o);
        }
        if (o instanceof Object[]) {
            List<Object> l = new ArrayList<Object>();
            Collections.addAll(l, (Object[]) o);
            return l;
        }
        // Any other single value becomes a one-element list.
        return Collections.singletonList(o);
    }

    private static BigDecimal num(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            // Going through toString keeps a Double 0.1 as 0.1, not its binary expansion.
            return new BigDecimal(o.toString());
        }
        String s = o.toString().trim();
        if (s.length() == 0) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<BigDecimal> nums(Object o) {
        List<BigDecimal> l = new ArrayList<BigDecimal>();
        for (Object v : values(o)) {
            BigDecimal b = num(v);
            if (b != null) {
                l.add(b);
            }
        }
        return l;
    }

    private static Date toDateValue(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Date) {
            return (Date) o;
        }
        String s = o.toString().trim();
        if (s.length() == 0) {
            return null;
        }
        String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
        for (String p : patterns) {
            // The pattern is chosen by text length, so a 10-character text is tried only as a date
            // without time.
            if (s.length() == p.length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    // Non-lenient parsing rejects values such as month 13 instead of rolling them
                    // over.
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // next pattern
                }
            }
        }
        return null;
    }

    private static Calendar cal(Object o) {
        Date d = toDateValue(o);
        if (d == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    // ---------------------------------------------------------------- numbers

    public static BigDecimal sum(Object field) {
        BigDecimal r = BigDecimal.ZERO;
        for (BigDecimal b : nums(field)) {
            r = r.add(b);
        }
        return r;
    }

    public static BigDecimal aver(Object field) {
        List<BigDecimal> l = nums(field);
        if (l.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Ten decimals, HALF_UP, then stripped: 10 / 3 gives 3.3333333333, and 6 / 3 gives 2.
        return sum(l).divide(new BigDecimal(l.size()), 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    public static BigDecimal max(Object field) {
        BigDecimal r = null;
        for (BigDecimal b : nums(field)) {
            r = r == null || b.compareTo(r) > 0 ? b : r;
        }
        // With no numbers the result is 0, not null.
        return r == null ? BigDecimal.ZERO : r;
    }

    public static BigDecimal min(Object field) {
        BigDecimal r = null;
        for (BigDecimal b : nums(field)) {
            r = r == null || b.compareTo(r) < 0 ? b : r;
        }
        return r == null ? BigDecimal.ZERO : r;
    }

    /** The integer part (towards zero). */
    public static BigDecimal getInt(Object value) {
        BigDecimal b = num(value);
        // DOWN cuts toward zero: -2.7 gives -2.
        return b == null ? BigDecimal.ZERO : b.setScale(0, RoundingMode.DOWN);
    }

    /** The remainder of a divided by b; 0 when b is 0 or missing. */
    public static BigDecimal getMod(Object a, Object b) {
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x == null || y == null || y.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // The sign follows a: -7 and 3 give -1.
        return x.remainder(y);
    }

    /** The length of the text; 0 for null. */
    public static int len(Object value) {
        return value == null ? 0 : value.toString().length();
    }

    // ---------------------------------------------------------------- dates

    public static Object year(Object date) {
        Calendar c = cal(date);
        return c == null ? null : c.get(Calendar.YEAR);
    }

    public static Object month(Object date) {
        Calendar c = cal(date);
        // Calendar months count from 0.
        return c == null ? null : c.get(Calendar.MONTH) + 1;
    }

    public static Object day(Object date) {
        Calendar c = cal(date);
        return c == null ? null : c.get(Calendar.DAY_OF_MONTH);
    }

    /** Day of the week, 1 = Sunday ... 7 = Saturday. */
    public static Object weekday(Object date) {
        Calendar c = cal(date);
        return c == null ? null : c.get(Calendar.DAY_OF_WEEK);
    }

    /** The date part "yyyy-MM-dd". */
    public static Object date(Object date) {
        Date d = toDateValue(date);
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    /** The time part "HH:mm". */
    public static Object time(Object date) {
        Date d = toDateValue(date);
        return d == null ? null : new SimpleDateFormat("HH:mm").format(d);
    }

    /** The text as a date. */
    public static Object to_date(Object text) {
        return toDateValue(text);
    }

    /** Whole days from b to a (a - b). */
    public static Object differDate(Object a, Object b) {
        // Going through date() drops the times, so only the calendar days count.
        Date x = toDateValue(date(a));
        Date y = toDateValue(date(b));
        if (x == null || y == null) {
            return null;
        }
        return new BigDecimal((x.getTime() - y.getTime()) / (24L * 3600 * 1000));
    }

    /** Hours (two decimals) from b to a. */
    public static Object differDateTime(Object a, Object b) {
        Date x = toDateValue(a);
        Date y = toDateValue(b);
        if (x == null || y == null) {
            return null;
        }
        // Milliseconds to hours at two decimals: 90 minutes gives 1.50.
        return new BigDecimal(x.getTime() - y.getTime()).divide(new BigDecimal(3600 * 1000), 2, RoundingMode.HALF_UP);
    }

    /** The date plus n days, "yyyy-MM-dd". */
    public static Object calcDate(Object date, Object days) {
        Calendar c = cal(date);
        BigDecimal n = num(days);
        if (c == null || n == null) {
            return null;
        }
        // intValue drops the fraction: 2.9 days adds 2.
        c.add(Calendar.DAY_OF_MONTH, n.intValue());
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** The date and time plus n hours (fractions in minutes), "yyyy-MM-dd HH:mm". */
    public static Object calcDateTime(Object date, Object hours) {
        Calendar c = cal(date);
        BigDecimal n = num(hours);
        if (c == null || n == null) {
            return null;
        }
        // 1.5 hours adds 90 minutes; fractions of a minute are dropped.
        c.add(Calendar.MINUTE, n.multiply(new BigDecimal(60)).intValue());
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
    }

    public static Object calcDateTimeByHour(Object date, Object hours) {
        return calcDateTime(date, hours);
    }

    private static boolean isWorkDay(Calendar c) {
        int d = c.get(Calendar.DAY_OF_WEEK);
        return d != Calendar.SATURDAY && d != Calendar.SUNDAY;
    }

    /** The date plus n work days (Monday to Friday), "yyyy-MM-dd". */
    public static Object calcDateByWorkDay(Object date, Object days) {
        Calendar c = cal(date);
        BigDecimal n = num(days);
        if (c == null || n == null) {
            return null;
        }
        addWorkDays(c, n.intValue());
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** The date and time plus n work days (Monday to Friday), "yyyy-MM-dd HH:mm". */
    public static Object calcDateTimeByWorkDay(Object date, Object days) {
        Calendar c = cal(date);
        BigDecimal n = num(days);
        if (c == null || n == null) {
            return null;
        }
        addWorkDays(c, n.intValue());
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
    }

    private static void addWorkDays(Calendar c, int days) {
        // The start day itself is never counted, so Friday plus 1 and Saturday plus 1 both give
        // Monday, and 0 leaves even a weekend date as it is.
        int step = days < 0 ? -1 : 1;
        int left = Math.abs(days);
        while (left > 0) {
            c.add(Calendar.DAY_OF_MONTH, step);
            if (isWorkDay(c)) {
                left--;
            }
        }
    }

    /**
     * The date and time plus n hours counted on work days only (Monday to Friday): time on
     * Saturdays and Sundays is skipped; negative n goes back. "yyyy-MM-dd HH:mm".
     */
    public static Object calcDateTimeByWorkDayHour(Object date, Object hours) {
        Calendar c = cal(date);
        BigDecimal n = num(hours);
        if (c == null || n == null) {
            return null;
        }
        // Works in whole minutes, truncated: 1.5 hours is 90 minutes, and 0.01 hours is 0, which
        // leaves the time unchanged.
        long left = Math.abs(n.multiply(new BigDecimal(60)).longValue());
        boolean back = n.signum() < 0;
        while (left > 0) {
            Calendar dayStart = (Calendar) c.clone();
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);
            dayStart.set(Calendar.MILLISECOND, 0);
            // Minutes since midnight of the current day.
            long sinceStart = (c.getTimeInMillis() - dayStart.getTimeInMillis()) / 60000L;
            if (back) {
                // At midnight, the step back measures the whole previous day instead.
                if (sinceStart == 0) {
                    dayStart.add(Calendar.DAY_OF_MONTH, -1);
                    sinceStart = (c.getTimeInMillis() - dayStart.getTimeInMillis()) / 60000L;
                }
                // Only a Monday-to-Friday day gives time. For example, going back 3 hours from
                // Monday 01:00 uses Monday's 60 minutes, skips Sunday and Saturday, and ends at
                // Friday 22:00.
                long free = isWorkDay(dayStart) ? sinceStart : 0;
                if (left <= free) {
                    // left is at most one day's minutes here, so the int cast cannot overflow.
                    c.add(Calendar.MINUTE, (int) -left);
                    left = 0;
                } else {
                    left -= free;
                    // c moves to a fresh clone at midnight; the loop measures again from there.
                    c = dayStart;
                }
            } else {
                Calendar next = (Calendar) dayStart.clone();
                next.add(Calendar.DAY_OF_MONTH, 1);
                // On a weekend the whole day is skipped. For example, Friday 22:00 plus 3 hours
                // uses 120 minutes on Friday, skips the weekend, and ends at Monday 01:00.
                long free = isWorkDay(c) ? (next.getTimeInMillis() - c.getTimeInMillis()) / 60000L : 0;
                if (left <= free) {
                    c.add(Calendar.MINUTE, (int) left);
                    left = 0;
                } else {
                    left -= free;
                    c = next;
                }
            }
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
    }

    /** Work days (Monday to Friday) from b to a: negative when a is before b. */
    public static Object differDateByWorkDay(Object a, Object b) {
        Date x = toDateValue(date(a));
        Date y = toDateValue(date(b));
        if (x == null || y == null) {
            return null;
        }
        boolean negative = x.before(y);
        Calendar from = Calendar.getInstance();
        from.setTime(negative ? x : y);
        Calendar to = Calendar.getInstance();
        to.setTime(negative ? y : x);
        int n = 0;
        // Counts the work days after the earlier date up to and including the later one: Friday to
        // the next Monday gives 1, and the same day gives 0.
        while (from.before(to)) {
            from.add(Calendar.DAY_OF_MONTH, 1);
            if (isWorkDay(from)) {
                n++;
            }
        }
        return new BigDecimal(negative ? -n : n);
    }

    /** Work days (Monday to Friday) between the dates of two date-times. */
    public static Object differDateTimeByWorkDay(Object a, Object b) {
        return differDateByWorkDay(a, b);
    }

    public static Object earliest(Object field) {
        Date r = null;
        for (Object v : values(field)) {
            Date d = toDateValue(v);
            // Values that are not dates are skipped; null when none is a date.
            r = d != null && (r == null || d.before(r)) ? d : r;
        }
        return r;
    }

    public static Object latest(Object field) {
        Date r = null;
        for (Object v : values(field)) {
            Date d = toDateValue(v);
            r = d != null && (r == null || d.after(r)) ? d : r;
        }
        return r;
    }

    // ---------------------------------------------------------------- text

    private static final String[] CN_DIGITS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
    private static final String[] CN_UNITS = { "", "拾", "佰", "仟" };
    private static final String[] CN_SECTIONS = { "", "万", "亿", "万亿" };

    private static String upperInteger(long n) {
        if (n == 0) {
            return CN_DIGITS[0];
        }
        StringBuilder sb = new StringBuilder();
        int section = 0;
        boolean emptyBetween = false;
        int lowerPart = 0;
        while (n > 0) {
            int part = (int) (n % 10000);
            if (part == 0) {
                if (sb.length() > 0) {
                    emptyBetween = true;
                }
            } else {
                StringBuilder ps = new StringBuilder();
                boolean zeroGap = false;
                int p = part;
                for (int i = 0; i < 4 && p > 0; i++) {
                    int d = p % 10;
                    if (d == 0) {
                        // A zero is written only once a lower non-zero digit exists, so trailing
                        // zeros of a section give nothing. For example, 1010 gives 壹仟零壹拾.
                        zeroGap = ps.length() > 0;
                    } else {
                        if (zeroGap) {
                            ps.insert(0, CN_DIGITS[0]);
                            zeroGap = false;
                        }
                        ps.insert(0, CN_DIGITS[d] + CN_UNITS[i]);
                    }
                    p /= 10;
                }
                // Puts a 零 between sections when a whole zero section was skipped, or when the
                // lower section has fewer than four digits. For example, 10005 gives 壹万零伍 and
                // 100000001 gives 壹亿零壹, while 100000000 gives 壹亿.
                if (sb.length() > 0 && (emptyBetween || lowerPart < 1000)) {
                    sb.insert(0, CN_DIGITS[0]);
                }
                // Math.min keeps the section index inside CN_SECTIONS for the largest long values.
                sb.insert(0, ps.toString() + CN_SECTIONS[Math.min(section, CN_SECTIONS.length - 1)]);
                emptyBetween = false;
                lowerPart = part;
            }
            n /= 10000;
            section++;
        }
        return sb.toString();
    }

    /** A money amount in Chinese capitals: 1234.5 gives 壹仟贰佰叁拾肆元伍角. */
    public static String toUpperForLong(Object value) {
        BigDecimal b = num(value);
        if (b == null) {
            return "";
        }
        String sign = b.signum() < 0 ? "负" : "";
        b = b.abs().setScale(2, RoundingMode.HALF_UP);
        long yuan = b.longValue();
        // The cents come from the two decimals left after rounding. For example, 1234.567 becomes
        // 1234.57, giving yuan 1234 and cents 57.
        int cents = b.subtract(new BigDecimal(yuan)).multiply(new BigDecimal(100)).intValue();
        StringBuilder sb = new StringBuilder(sign).append(upperInteger(yuan)).append("元");
        if (cents == 0) {
            sb.append("整");
        } else {
            int jiao = cents / 10;
            int fen = cents % 10;
            if (jiao > 0) {
                sb.append(CN_DIGITS[jiao]).append("角");
            } else {
                // When there are no jiao but some fen, a 零 stands in: 1.05 gives 壹元零伍分.
                sb.append(CN_DIGITS[0]);
            }
            if (fen > 0) {
                sb.append(CN_DIGITS[fen]).append("分");
            }
        }
        return sb.toString();
    }

    /** The number in Chinese capitals, digit by digit after the point: 12.5 gives 壹拾贰点伍. */
    public static String toUpper(Object value) {
        BigDecimal b = num(value);
        if (b == null) {
            return "";
        }
        String sign = b.signum() < 0 ? "负" : "";
        // stripTrailingZeros drops 12.50 to 12.5. toPlainString then keeps the 1E+2 that stripping
        // 100 yields from reaching the split as exponent text.
        String plain = b.abs().stripTrailingZeros().toPlainString();
        String[] parts = plain.split("\\.");
        StringBuilder sb = new StringBuilder(sign).append(upperInteger(Long.parseLong(parts[0])));
        if (parts.length > 1) {
            sb.append("点");
            for (char c : parts[1].toCharArray()) {
                sb.append(CN_DIGITS[c - '0']);
            }
        }
        return sb.toString();
    }

    /** The number's digits in Chinese capitals one by one: 105 gives 壹零伍. */
    public static String toUpperForShort(Object value) {
        BigDecimal b = num(value);
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.signum() < 0 ? "负" : "");
        // Every character is spelled, zeros included: 1.50 gives 壹点伍.
        for (char c : b.abs().stripTrailingZeros().toPlainString().toCharArray()) {
            sb.append(c == '.' ? "点" : CN_DIGITS[c - '0']);
        }
        return sb.toString();
    }

    /** Whether the text contains the other. */
    public static boolean like(Object value, Object part) {
        // A null on either side is false, so not_like is true then.
        return value != null && part != null && value.toString().contains(part.toString());
    }

    public static boolean not_like(Object value, Object part) {
        return !like(value, part);
    }

    // ---------------------------------------------------------------- organisation

    private static List<String> ids(Object o) {
        List<String> l = new ArrayList<String>();
        if (o == null) {
            return l;
        }
        for (Object v : values(o)) {
            if (v == null) {
                continue;
            }
            for (String s : v.toString().split(",")) {
                // Text between double colons is removed, and from a "|" on, the rest is dropped.
                String t = s.replaceAll("::[^:]*::", "").trim();
                if (t.contains("|")) {
                    t = t.substring(0, t.indexOf('|'));
                }
                if (t.length() > 0) {
                    l.add(t);
                }
            }
        }
        return l;
    }

    /**
     * in(a, b): every org value of a is one of the ids of b, or (for a department id of b not
     * marked "|1") one of its child departments.
     */
    public static boolean inner(Object a, Object b) throws BusinessException {
        List<String> left = ids(a);
        // An empty left side is never inside anything.
        if (left.isEmpty() || b == null) {
            return false;
        }
        List<String> right = new ArrayList<String>();
        OrgManager orgManager = null;
        for (Object v : values(b)) {
            if (v == null) {
                continue;
            }
            for (String s : v.toString().split(",")) {
                // Quotes are also stripped from the right side.
                String t = s.replaceAll("::[^:]*::", "").replace("'", "").trim();
                if (t.length() == 0) {
                    continue;
                }
                // A "|" marks an exact id; no child departments are added for it.
                boolean exact = t.contains("|");
                String id = exact ? t.substring(0, t.indexOf('|')) : t;
                right.add(id);
                // Only numeric ids are looked up as departments, and the org manager is fetched
                // only when first needed.
                if (!exact && id.matches("-?\\d+")) {
                    if (orgManager == null) {
                        orgManager = (OrgManager) AppContext.getBean("orgManager");
                    }
                    if (orgManager.getDepartmentById(Long.valueOf(id)) != null) {
                        List<V3xOrgDepartment> children = orgManager.getChildDepartments(Long.valueOf(id), false);
                        if (children != null) {
                            for (V3xOrgDepartment d : children) {
                                right.add(String.valueOf(d.getId()));
                            }
                        }
                    }
                }
            }
        }
        for (String x : left) {
            if (!right.contains(x)) {
                return false;
            }
        }
        return true;
    }

    /** include(a, b): the multiple org value a holds every id of b. */
    public static boolean include(Object a, Object b) {
        List<String> left = ids(a);
        // An empty b is always included.
        for (String x : ids(b)) {
            if (!left.contains(x)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the member holds the role (by id or by name in the member's unit). */
    public static boolean isRole(Object member, Object role, Object mainPost, Object secondPost, Object concurrentPost)
            throws BusinessException {
        List<String> members = ids(member);
        if (members.isEmpty() || role == null) {
            return false;
        }
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        String r = role.toString().replaceAll("::[^:]*::", "").replace("'", "").trim();
        // Numeric text is a role id; any other text is a role name in the current account.
        V3xOrgRole roleBean = r.matches("-?\\d+") ? orgManager.getRoleById(Long.valueOf(r))
                : orgManager.getRoleByName(r, AppContext.currentAccountId());
        if (roleBean == null) {
            return false;
        }
        for (String m : members) {
            // Member ids must be numeric text for Long.valueOf.
            V3xOrgMember mem = orgManager.getMemberById(Long.valueOf(m));
            if (mem == null) {
                continue;
            }
            // Only the role holders of the member's own department are checked.
            List<V3xOrgMember> holders = orgManager.getMembersByRole(mem.getOrgDepartmentId(), roleBean.getId());
            if (holders != null) {
                for (V3xOrgMember h : holders) {
                    if (mem.getId().equals(h.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isNotRole(Object member, Object role, Object mainPost, Object secondPost, Object concurrentPost)
            throws BusinessException {
        return !isRole(member, role, mainPost, secondPost, concurrentPost);
    }

    // ---------------------------------------------------------------- subtable rows

    /** The values of the running formula for row i of the subtable fields (lists) it holds. */
    private static List<Map<String, Object>> rows() {
        Map<String, Object> ctx = getContext();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (ctx == null) {
            return rows;
        }
        // The row count is the longest list: with {a: 5, b: [1, 2, 3], c: [x]} there are 3 rows.
        int n = 0;
        for (Object v : ctx.values()) {
            if (v instanceof List) {
                n = Math.max(n, ((List<?>) v).size());
            }
        }
        for (int i = 0; i < n; i++) {
            // Each row copies the whole context, so master values stay and only list values are
            // replaced by the row's element.
            Map<String, Object> row = new HashMap<String, Object>(ctx);
            for (Map.Entry<String, Object> e : ctx.entrySet()) {
                if (e.getValue() instanceof List) {
                    List<?> l = (List<?>) e.getValue();
                    // Shorter lists give null in the rows past their end, as c does in rows 2 and
                    // 3.
                    row.put(e.getKey(), i < l.size() ? l.get(i) : null);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private static boolean rowMatches(String condition, Map<String, Object> row) throws BusinessException {
        // A blank condition matches every row, so exist("") holds only when there is a row, and
        // all("") always holds.
        if (condition == null || condition.trim().length() == 0) {
            return true;
        }
        return FormulaUtil.isMatch(condition, row);
    }

    private static List<Object> matching(String field, String condition) throws BusinessException {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> row : rows()) {
            if (rowMatches(condition, row)) {
                list.add(row.get(field.trim()));
            }
        }
        return list;
    }

    /** exist("condition"): some subtable row meets the condition. */
    public static boolean exist(String condition) throws BusinessException {
        // No rows: exist is false, all is true.
        for (Map<String, Object> row : rows()) {
            if (rowMatches(condition, row)) {
                return true;
            }
        }
        return false;
    }

    /** all("condition"): every subtable row meets the condition. */
    public static boolean all(String condition) throws BusinessException {
        for (Map<String, Object> row : rows()) {
            if (!rowMatches(condition, row)) {
                return false;
            }
        }
        return true;
    }

    public static BigDecimal sumif(String field, String condition) throws BusinessException {
        return sum(matching(field, condition));
    }

    public static BigDecimal averif(String field, String condition) throws BusinessException {
        return aver(matching(field, condition));
    }

    public static BigDecimal maxif(String field, String condition) throws BusinessException {
        return max(matching(field, condition));
    }

    public static BigDecimal minif(String field, String condition) throws BusinessException {
        return min(matching(field, condition));
    }

    private static Object column(String field) {
        Map<String, Object> ctx = getContext();
        return ctx == null ? null : ctx.get(field.trim());
    }

    public static Object getSubValueByFirst(String field) {
        List<Object> l = values(column(field));
        return l.isEmpty() ? null : l.get(0);
    }

    public static Object getSubValueByLast(String field) {
        List<Object> l = values(column(field));
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** The value of field in the row where byField is largest. */
    public static Object getSubValueByMax(String field, String byField) {
        return pick(field, byField, true, false);
    }

    public static Object getSubValueByMin(String field, String byField) {
        return pick(field, byField, false, false);
    }

    public static Object getSubValueByLatest(String field, String byField) {
        return pick(field, byField, true, true);
    }

    public static Object getSubValueByEarliest(String field, String byField) {
        return pick(field, byField, false, true);
    }

    private static Object pick(String field, String byField, boolean largest, boolean dates) {
        List<Object> values = values(column(field));
        List<Object> keys = values(column(byField));
        Object best = null;
        Comparable<Object> bestKey = null;
        // Values and keys pair by index up to the shorter list. Keys that are not numbers (or
        // dates) are skipped, and on a tie the first row is kept.
        for (int i = 0; i < values.size() && i < keys.size(); i++) {
            Object k = dates ? toDateValue(keys.get(i)) : num(keys.get(i));
            if (k == null) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Comparable<Object> ck = (Comparable<Object>) k;
            if (bestKey == null || (largest ? ck.compareTo(bestKey) > 0 : ck.compareTo(bestKey) < 0)) {
                bestKey = ck;
                best = values.get(i);
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- summarize

    /** summarizeSum(subtable field): the sum of the field over the subtable rows. */
    public static BigDecimal summarizeSum(Object field) {
        return sum(field);
    }

    /** summarizeAver(subtable field): the average of the field over the subtable rows. */
    public static BigDecimal summarizeAver(Object field) {
        return aver(field);
    }

    /** summarizeMax(subtable field): the largest value of the field over the subtable rows. */
    public static BigDecimal summarizeMax(Object field) {
        return max(field);
    }

    /** summarizeMin(subtable field): the smallest value of the field over the subtable rows. */
    public static BigDecimal summarizeMin(Object field) {
        return min(field);
    }

    // ---------------------------------------------------------------- enums

    /**
     * compareEnumValue('field', 'opr', right): compares the enum item the field holds with right
     * (an enum item id, or the value of another enum field). "=" and "&lt;&gt;" compare the item
     * ids; the ordering operators compare the items' enum values as numbers, and only hold for
     * two items of the same enum (as the SQL form of the function does).
     */
    public static boolean compareEnumValue(String field, String opr, Object right) throws BusinessException {
        Object left = field == null ? null : column(field);
        String l = left == null ? null : left.toString().trim();
        String r = right == null ? null : right.toString().trim();
        if (l == null || r == null || l.length() == 0 || r.length() == 0 || opr == null) {
            return false;
        }
        String op = opr.trim();
        if ("=".equals(op) || "==".equals(op)) {
            // Ids compare as numbers when both parse, so "1" and "1.0" are the same item.
            return sameId(l, r);
        }
        if ("<>".equals(op) || "!=".equals(op)) {
            return !sameId(l, r);
        }
        BigDecimal leftId = num(l);
        BigDecimal rightId = num(r);
        if (leftId == null || rightId == null) {
            return false;
        }
        EnumManager enumManager = (EnumManager) AppContext.getBean("enumManagerNew");
        CtpEnumItem a = enumManager.getEnumItem(leftId.longValue());
        CtpEnumItem b = enumManager.getEnumItem(rightId.longValue());
        // Items of different enums never order against each other.
        if (a == null || b == null || a.getRefEnumid() == null || !a.getRefEnumid().equals(b.getRefEnumid())) {
            return false;
        }
        BigDecimal x = num(a.getEnumvalue());
        BigDecimal y = num(b.getEnumvalue());
        if (x == null || y == null) {
            return false;
        }
        int c = x.compareTo(y);
        if (">".equals(op)) {
            return c > 0;
        }
        if (">=".equals(op)) {
            return c >= 0;
        }
        if ("<".equals(op)) {
            return c < 0;
        }
        if ("<=".equals(op)) {
            return c <= 0;
        }
        // Reached only when both items exist in one enum, so an unknown operator otherwise just
        // gives false.
        throw new BusinessException("compareEnumValue: unknown operator " + op);
    }

    private static boolean sameId(String a, String b) {
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.equals(b);
    }

    // ---------------------------------------------------------------- custom functions

    /**
     * selfFunction('name'): runs the form's custom function of that name, its stored Groovy code
     * evaluated with the values of the running formula (field name -&gt; value), and gives the
     * result as its return type says (0 number, 1 text, 6 condition). Only functions whose code
     * passed the audit (or that have no audit state) run.
     */
    public static Object selfFunction(String name) throws BusinessException {
        String n = name == null ? "" : name.trim();
        FormCustomFunction fn = findCustomFunction(n);
        if (fn == null) {
            throw new BusinessException("自定义函数不存在：" + n);
        }
        Integer audit = fn.getAuditState();
        // A function with no audit state runs as well.
        if (audit != null && audit.intValue() != Enums.FormCustomFuncAuditEnum.AUDITEDPASS.getKey()) {
            throw new BusinessException("自定义函数未审核通过：" + n);
        }
        Map<String, Object> ctx = getContext();
        // Without a context, the code runs with an empty map.
        Object r = FormulaUtil.doResult(fn.getCodeText(), ctx == null ? new HashMap<String, Object>() : ctx);
        int type = fn.getReturnType() == null ? 0 : fn.getReturnType().intValue();
        if (type == 6) {
            // For type 6, any result other than a Boolean is true only for the text "true" in any
            // case.
            return r instanceof Boolean ? r : Boolean.valueOf(r != null && "true".equalsIgnoreCase(r.toString().trim()));
        }
        if (type == 0) {
            // For type 0, a result that is not a number gives null.
            return num(r);
        }
        return r == null ? null : r.toString();
    }

    /** The custom function of that name: of the form being worked on, else the only stored one of that name. */
    private static FormCustomFunction findCustomFunction(String name) throws BusinessException {
        Object form = AppContext.getThreadContext("EXPRESSION_FUNCTION_FORM_BEAN");
        if (form instanceof FormBean && ((FormBean) form).getCustomFunctionList() != null) {
            for (FormCustomFunction f : ((FormBean) form).getCustomFunctionList()) {
                if (name.equals(f.getFunctionName())) {
                    return f;
                }
            }
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        @SuppressWarnings("unchecked")
        List<FormCustomFunction> found = DBAgent.find("from FormCustomFunction where functionName = :name", params);
        if (found == null || found.isEmpty()) {
            return null;
        }
        // Two stored functions with one name cannot be told apart without the form.
        if (found.size() > 1) {
            throw new BusinessException("自定义函数重名，无法确定表单：" + name);
        }
        return found.get(0);
    }

    // ---------------------------------------------------------------- preRow, unique, serialNumber

    /** preRow('field'): the field's value in the previous row of its sub table (0 for a number field on the first row). */
    public static Object preRow(String field) throws BusinessException {
        return preRow(field, null, null);
    }

    /** preRow("field", "key1|key2"): the field's value in the nearest earlier row whose key fields hold this row's values. */
    public static Object preRow(String field, String keys) throws BusinessException {
        return preRow(field, keys, null);
    }

    /**
     * preRow("field", "keys", "start"): as preRow("field", "keys"); where no earlier row matches, the
     * value of this row's start field.
     */
    public static Object preRow(String field, String keys, String start) throws BusinessException {
        Scope s = requireScope("preRow");
        FormBean form = scopeForm(s, "preRow");
        FormFieldBean fieldBean = scopeField(form, field, "preRow");
        List<String> keyFields = new ArrayList<String>();
        if (keys != null) {
            // Keys are split on "|", and blank keys are dropped.
            for (String k : keys.split("[|]")) {
                if (k.trim().length() > 0) {
                    keyFields.add(k.trim());
                }
            }
        }
        FormDataSubBean previous = null;
        // A master formula (no sub row) or one without a record never has a previous row.
        if (s.getDataId() != null && s.getSubId() != null) {
            List<FormDataSubBean> rows = subRows(form, s.getDataId(), fieldBean.getOwnerTableName());
            // If the running row is not among the rows, at stays -1 and the search below never
            // runs.
            int at = -1;
            for (int i = 0; i < rows.size(); i++) {
                if (s.getSubId().equals(rows.get(i).getId())) {
                    at = i;
                    break;
                }
            }
            // Searches backwards, so the nearest earlier row with the same keys wins. With no key
            // fields, the row just before is taken.
            for (int i = at - 1; i >= 0 && previous == null; i--) {
                if (sameKeys(rows.get(i), rows.get(at), keyFields)) {
                    previous = rows.get(i);
                }
            }
        }
        if (previous != null) {
            return fieldBean.getFormulaValue(previous.getFieldValue(fieldBean.getName()), "formulaType_number");
        }
        // The start field is used only when no earlier row matched.
        if (start != null && start.trim().length() > 0) {
            return column(start);
        }
        return fieldBean.getFormulaValue(null, "formulaType_number");
    }

    /** The rows of the sub table of the record: as the request holds it, else as stored. */
    private static List<FormDataSubBean> subRows(FormBean form, Long dataId, String tableName) throws BusinessException {
        CAP4FormManager formManager = (CAP4FormManager) AppContext.getBean("cap4FormManager");
        // The copy the request holds comes first, so rows not yet saved still count.
        FormDataMasterBean master = formManager.getSessioMasterDataBean(dataId);
        if (master == null) {
            try {
                master = formManager.getDataMasterBeanById(dataId, form, null);
            } catch (java.sql.SQLException e) {
                throw new BusinessException("preRow：读取表单数据失败 " + dataId, e);
            }
        }
        List<FormDataSubBean> rows = master == null ? null : master.getSubData(tableName);
        // A missing record or sub table gives no rows rather than null.
        return rows == null ? new ArrayList<FormDataSubBean>() : rows;
    }

    /**
     * Whether the row holds the values the running formula's row has in the key fields; where the
     * context binds a sub table key field to its column, current (the running formula's row) gives it.
     */
    private static boolean sameKeys(FormDataSubBean row, FormDataSubBean current, List<String> keyFields) {
        for (String k : keyFields) {
            Object mine = column(k);
            // The context binds a sub table field to its whole column (a list), so the running
            // row's own value is read from current instead.
            if (mine instanceof List) {
                mine = current.getFieldValue(k);
            }
            Object theirs = row.getFieldValue(k);
            String a = mine == null ? "" : mine.toString().trim();
            String b = theirs == null ? "" : theirs.toString().trim();
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            // Numbers compare by value, so 1 and 1.00 match. Anything else compares as trimmed
            // text, and a null matches an empty value.
            if (x != null && y != null ? x.compareTo(y) != 0 : !a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * unique('field'): whether the field's value is unique in the form's table: no other record
     * (for a sub table field: no row of another record, nor another row of this one) holds it. An
     * empty value is unique.
     */
    public static boolean unique(String field) throws BusinessException {
        Scope s = requireScope("unique");
        FormBean form = scopeForm(s, "unique");
        FormFieldBean fieldBean = scopeField(form, field, "unique");
        List<Object> params = new ArrayList<Object>();
        Set<String> seen = new HashSet<String>();
        for (Object v : values(column(fieldBean.getName()))) {
            // Numbers are normalised so that 5 and 5.00 count as the same value.
            String text = v == null ? "" : (v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString().trim());
            if (text.length() == 0) {
                continue;
            }
            // A value repeated within this record (for example, in two sub rows) is not unique,
            // and no query runs.
            if (!seen.add(text)) {
                return false;
            }
            // Dates and numbers are bound as they are; everything else is bound as trimmed text.
            params.add(v instanceof Date || v instanceof Number ? v : text);
        }
        if (params.isEmpty()) {
            return true;
        }
        StringBuilder sql = new StringBuilder("select count(*) from ").append(fieldBean.getOwnerTableName())
                .append(" where ").append(fieldBean.getName()).append(" in (");
        for (int i = 0; i < params.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(")");
        if (s.getDataId() != null) {
            // Leaves out this record: a master field by its id, a sub field by all rows of the
            // record. Rows of this record are therefore checked only by the duplicate test above.
            sql.append(" and ").append(fieldBean.isMasterField() ? "id" : "formmain_id").append(" <> ?");
            params.add(s.getDataId());
        }
        CAP4FormDataDAO dao = (CAP4FormDataDAO) AppContext.getBean("cap4FormDataDAO");
        @SuppressWarnings("rawtypes")
        List<Map> found = dao.selectDataBySql(sql.toString(), params);
        // No result row counts as unique.
        if (found == null || found.isEmpty() || found.get(0).isEmpty()) {
            return true;
        }
        // The count is the first column of the first row.
        BigDecimal count = num(found.get(0).values().iterator().next());
        return count == null || count.signum() == 0;
    }

    /**
     * serialNumber('name'): the form's serial number of that name for the field and record of the
     * running formula (CAP4SerialNumberManager.getSerialCalValue: drawn once per field and row of a
     * record that produces numbers, empty for a record that does not).
     */
    public static String serialNumber(String name) throws BusinessException {
        Scope s = requireScope("serialNumber");
        String fieldName = s.getFieldName();
        // When the scope names no field, the field is found from the formulas that draw this
        // serial number.
        if (fieldName == null) {
            fieldName = serialField(scopeForm(s, "serialNumber"), name);
        }
        CAP4SerialNumberManager serials = (CAP4SerialNumberManager) AppContext.getBean("cap4SerialNumberManager");
        try {
            return serials.getSerialCalValue(name, fieldName, s.getDataId(), s.getFormId(), s.getSubId());
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException("serialNumber：" + name + " " + e.getMessage(), e);
        }
    }

    /** The field of the form whose formula draws the serial number of that name. */
    private static String serialField(FormBean form, String name) throws BusinessException {
        String n = name == null ? "" : name.trim();
        for (FormFieldBean f : form.getAllFieldBeans()) {
            List<String> formulas = new ArrayList<String>();
            // The field's own formula and the formulas of its condition actions are both searched.
            formulas.add(f.getFormulaData());
            if (f.getFormConditionList() != null) {
                for (FormConditionActionBean c : f.getFormConditionList()) {
                    if (c.getActionFormulaBean() != null) {
                        formulas.add(c.getActionFormulaBean().getFormulaForDisplay());
                    }
                }
            }
            for (String formula : formulas) {
                if (formula == null) {
                    continue;
                }
                Matcher m = FormFieldUtil.serialNumberPattern.matcher(formula);
                while (m.find()) {
                    // After double quotes become single ones, the text between the first pair of
                    // quotes of the match is taken as the name.
                    String[] parts = m.group().replace("\"", "'").split("'");
                    if (parts.length > 2 && n.equals(parts[1].trim())) {
                        return f.getName();
                    }
                }
            }
        }
        throw new BusinessException("serialNumber：没有字段使用流水号 " + n);
    }
}
