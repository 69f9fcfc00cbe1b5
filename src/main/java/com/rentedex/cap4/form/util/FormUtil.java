package com.rentedex.cap4.form.util;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaBaseBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaDataFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaOperationBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;

/**
 * Helpers of the form module: authority strings, formula and condition text, value formats,
 * flow deal option (signet) values, SQL where-clause fixes, custom control deployment.
 */
public final class FormUtil {

    private static final Log LOGGER = CtpLogFactory.getLog(FormUtil.class);

    /** A signet in a flow deal option value: [signet:&lt;id&gt;] or [signet:&lt;id&gt;:&lt;name&gt;]. */
    private static final Pattern SIGNET_PATTERN = Pattern.compile("\\[signet:(\\d+)(?::([^\\]]*))?\\]");


    private FormUtil() {
    }

    /** Whether the signed-in member works from the phone client. */
    public static boolean isPhoneLogin() {
        return isMobileLogin();
    }

    /** Whether the signed-in member works from a mobile client (user agent "mobile"/"phone"/"m3"). */
    public static boolean isMobileLogin() {
        if (AppContext.getCurrentUser() == null) {
            return false;
        }
        String from = AppContext.getCurrentUser().getUserAgentFrom();
        if (from == null) {
            return false;
        }
        String f = from.toLowerCase();
        // "m3" must be the whole agent name; the other words may appear anywhere in it.
        return f.contains("mobile") || f.contains("phone") || f.equals("m3") || f.contains("weixin");
    }

    /**
     * The operation (authority) ids of a right string: entries separated by '|', ',' or '_',
     * each "viewId.authId" or a bare authId.
     */
    public static String[] paraseOperationIds(String rightId) {
        if (Strings.isBlank(rightId)) {
            return new String[0];
        }
        List<String> ids = new ArrayList<String>();
        // Example: "1.2|3.4_5" gives ["2", "4", "5"]. Only the part after the last dot is kept,
        // and empty entries are skipped.
        for (String part : rightId.split("[|,_]")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            int dot = p.lastIndexOf('.');
            ids.add(dot >= 0 ? p.substring(dot + 1) : p);
        }
        return ids.toArray(new String[ids.size()]);
    }

    /** Whether the member may edit the form: its owner may (administrators via their own rights). */
    public static boolean isRightEditForm(Long userId, FormOwner formOwner) {
        if (userId == null || formOwner == null) {
            return false;
        }
        return userId.equals(formOwner.getOwnerId());
    }

    /** Whether the text equals the label of the i18n key (or the key itself). */
    public static boolean isEqualsWithI18nValue(String text, String i18nKey) {
        if (text == null || i18nKey == null) {
            return false;
        }
        return text.equals(i18nKey) || text.equals(ResourceUtil.getString(i18nKey));
    }

    /**
     * A calculated value in the form the field stores: numbers rounded to the field's digits
     * (half up), dates formatted as yyyy-MM-dd and date-times as yyyy-MM-dd HH:mm, text as is.
     */
    public static Object formatCalcValue(FormFieldBean field, Object value, String formulaType) {
        if (value == null) {
            return null;
        }
        String type = field.getFinalFieldType();
        if (Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase(type) || "formulaType_number".equals(formulaType)) {
            // Dates and blank values cannot be rounded and are returned unchanged. Text that is
            // not a number falls to the catch below and is also returned unchanged.
            if (value instanceof Date || Strings.isBlank(String.valueOf(value))) {
                return value;
            }
            try {
                BigDecimal d = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value).trim());
                int digits = 0;
                try {
                    // A missing or unreadable digit count means 0 digits, and negative counts are
                    // raised to 0. For example, 2.345 with "2" gives 2.35, and with "" it gives 2.
                    digits = Integer.parseInt(field.getDigitNum());
                } catch (NumberFormatException e) {
                    digits = 0;
                }
                return d.setScale(Math.max(digits, 0), RoundingMode.HALF_UP);
            } catch (NumberFormatException e) {
                return value;
            }
        }
        if (value instanceof Date) {
            if (Enums.FieldType.TIMESTAMP.getKey().equalsIgnoreCase(type)) {
                // A new SimpleDateFormat is built per call because that class is not thread-safe.
                return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            }
            if (Enums.FieldType.DATETIME.getKey().equalsIgnoreCase(type)) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm").format((Date) value);
            }
            // Dates in fields that are neither date nor date-time keep seconds.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }

    /** The browse authority ("viewId.authId") of an app binding of the form, or null. */
    public static String getUnflowFormAuth(FormBean formBean, String bindAuthId) {
        if (formBean == null || formBean.getBind() == null || bindAuthId == null) {
            return null;
        }
        FormBindAuthBean auth = formBean.getBind().getFormBindAuthBean(bindAuthId);
        return auth == null ? null : auth.getShowFormAuth();
    }

    /**
     * The access (edit, add, browse, hide) the authority string gives the field: the first of its
     * operations that names the field decides; browse when none does.
     */
    public static String getFieldAnthString(FormBean formBean, FormFieldBean field, String auth) {
        for (String id : paraseOperationIds(auth)) {
            try {
                // An id that is not a number is logged and skipped, and the next operation is
                // tried.
                FormAuthViewBean authView = formBean.getAuthViewBeanById(Long.valueOf(id));
                if (authView != null) {
                    FormAuthViewFieldBean af = authView.getFormAuthorizationField(field.getName());
                    // The first view in the string that names the field with an access wins. Later
                    // views are not consulted.
                    if (af != null && af.getAccess() != null) {
                        return af.getAccess();
                    }
                }
            } catch (NumberFormatException e) {
                LOGGER.warn("权限ID无效：" + id);
            }
        }
        return Enums.FieldAccessType.browse.getKey();
    }

    /**
     * Rows of form data with each field value replaced by its display text; with an authority,
     * fields it hides are blanked. {@code isSub}: the rows are sub rows. {@code keepRaw}: the raw
     * value stays under "&lt;field&gt;_value". {@code forExport}: texts as an export writes them.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static List<Map<String, Object>> setShowValueList(FormBean formBean, String auth, List data, boolean isSub, boolean keepRaw,
            boolean forExport) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (data == null) {
            return result;
        }
        for (Object o : data) {
            // Entries that are not maps are dropped. Keys that are not fields of the form keep
            // their raw value.
            if (!(o instanceof Map)) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<String, Object>((Map<String, Object>) o);
            // Iterates the original map while writing to the copy. Adding the "_value" keys to the
            // map being iterated would break the iteration.
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                FormFieldBean field = formBean.getFieldBeanByName(e.getKey());
                if (field == null) {
                    continue;
                }
                if (auth != null && Enums.FieldAccessType.hide.getKey().equals(getFieldAnthString(formBean, field, auth))) {
                    // A hidden field keeps its key with an empty value, so the row shape stays the
                    // same for every caller.
                    row.put(e.getKey(), "");
                    continue;
                }
                try {
                    Object[] display = field.getDisplayValue(e.getValue(), isSub, forExport);
                    row.put(e.getKey(), display[1]);
                    if (keepRaw) {
                        row.put(e.getKey() + "_value", e.getValue());
                    }
                } catch (BusinessException ex) {
                    // On a failed conversion the raw value stays in the row and the other fields
                    // are still converted.
                    LOGGER.error("显示值转换失败：" + field.getName(), ex);
                }
            }
            result.add(row);
        }
        return result;
    }

    /** The Excel cell kind of a field: 2 number, 3 date, 4 date-time, 1 text. */
    public static int toExcelFieldType(FormFieldBean field) {
        if (field == null) {
            return 1;
        }
        String type = field.getFinalFieldType();
        // Enum and organization fields are exported as text even when stored as decimals.
        if (Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase(type) && !field.isEnumField() && !field.isOrg()) {
            return 2;
        }
        if (Enums.FieldType.TIMESTAMP.getKey().equalsIgnoreCase(type)) {
            return 3;
        }
        if (Enums.FieldType.DATETIME.getKey().equalsIgnoreCase(type)) {
            return 4;
        }
        return 1;
    }

    /** Whether the category is a root category (no parent, or the virtual root 0/-1). */
    public static boolean isBaseRootCatg(CtpTemplateCategory category) {
        // A null category counts as a root.
        Long parent = category == null ? null : category.getParentId();
        return parent == null || parent.longValue() == 0L || parent.longValue() == -1L;
    }

    /** Splits ids into chunks of at most {@code size} (SQL IN lists). */
    public static Collection<Collection<Long>> splitCollection(List<Long> ids, int size) {
        Collection<Collection<Long>> chunks = new ArrayList<Collection<Long>>();
        if (ids == null) {
            return chunks;
        }
        // size must be above zero.
        for (int i = 0; i < ids.size(); i += size) {
            chunks.add(new ArrayList<Long>(ids.subList(i, Math.min(ids.size(), i + size))));
        }
        // An empty list still yields one empty chunk, so callers always get at least one chunk.
        // Only null yields none.
        if (chunks.isEmpty()) {
            chunks.add(new ArrayList<Long>());
        }
        return chunks;
    }

    /** The entity's name, followed by its account's short name when that is not the login account. */
    public static String getOrgEntityName(V3xOrgEntity entity, OrgManager orgManager) {
        if (entity == null) {
            return null;
        }
        String name = entity.getName();
        Long accountId = entity.getOrgAccountId();
        if (accountId != null && AppContext.getCurrentUser() != null && !accountId.equals(AppContext.getCurrentUser().getLoginAccount())) {
            try {
                V3xOrgAccount account = orgManager.getAccountById(accountId);
                // An account's own name is not followed by its own short name.
                if (account != null && !account.getId().equals(entity.getId())) {
                    name = name + "(" + (Strings.isNotBlank(account.getShortName()) ? account.getShortName() : account.getName()) + ")";
                }
            } catch (BusinessException e) {
                // If the account lookup fails, the plain name is returned.
                LOGGER.error(e.getMessage(), e);
            }
        }
        return name;
    }

    /**
     * The parts of a field reference "type_field_x_role_roleDisplay_idType_length_digits"; a table
     * name (formmain_0001) counts as one part.
     */
    public static String[] getFieldName(String value) {
        if (value == null) {
            return new String[0];
        }
        String[] raw = value.split("_");
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < raw.length; i++) {
            // A master or slave table suffix followed by an all-digit part is joined back with
            // "_", so a table name stays one part.
            if ((raw[i].equals(Enums.TableType.MASTER.getTableSufName()) || raw[i].equals(Enums.TableType.SLAVE.getTableSufName()))
                    && i + 1 < raw.length && Strings.isDigits(raw[i + 1])) {
                parts.add(raw[i] + "_" + raw[i + 1]);
                i++;
            } else {
                parts.add(raw[i]);
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * The comparisons of a condition "{a} == {b} and {c} == 'x'": one map per comparison with
     * fieldName (left), operator and fieldValue (right, as written).
     */
    public static List<Map<String, String>> getConditionMap(String formula) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        if (Strings.isBlank(formula)) {
            return list;
        }
        Matcher m = FormFormulaBean.initBeanMapPattern.matcher(formula);
        List<String> tokens = new ArrayList<String>();
        while (m.find()) {
            tokens.add(m.group());
        }
        // Starts at 1 and stops one before the end, so each operator has a token on both sides.
        // The right side keeps its quotes or braces.
        for (int i = 1; i + 1 < tokens.size(); i++) {
            String op = tokens.get(i);
            if ("==".equals(op) || "=".equals(op) || "!=".equals(op) || "<>".equals(op) || ">".equals(op) || "<".equals(op) || ">=".equals(op)
                    || "<=".equals(op)) {
                Map<String, String> c = new LinkedHashMap<String, String>();
                c.put("fieldName", stripBraces(tokens.get(i - 1)));
                c.put("operator", op);
                c.put("fieldValue", tokens.get(i + 1));
                list.add(c);
            }
        }
        return list;
    }

    private static String stripBraces(String s) {
        return s.startsWith("{") && s.endsWith("}") ? s.substring(1, s.length() - 1) : s;
    }

    /** The comparisons of a condition (see getConditionMap) as JSON. */
    public static String getConditionJson(String formula) {
        return JSONUtil.toJSONString(getConditionMap(formula));
    }

    /**
     * The field pairs of a system relation's condition: this form's field name -> the related
     * form's field (as written, without braces), for each comparison of two fields.
     */
    public static Map<String, String> getRelationFormulaFieldMap(FormFormulaBean formula) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (formula == null) {
            return map;
        }
        List<FormulaBaseBean> list = formula.getFormulaBeanList();
        for (int i = 1; i + 1 < list.size(); i++) {
            if (list.get(i) instanceof FormulaOperationBean && list.get(i - 1) instanceof FormulaDataFieldBean
                    && list.get(i + 1) instanceof FormulaDataFieldBean) {
                String op = list.get(i).getValue();
                if ("==".equals(op) || "=".equals(op)) {
                    FormulaDataFieldBean left = (FormulaDataFieldBean) list.get(i - 1);
                    FormulaDataFieldBean right = (FormulaDataFieldBean) list.get(i + 1);
                    // The related field's display form is preferred when it has one.
                    map.put(left.getValue(), right.getDisplay() != null ? right.getDisplay() : right.getValue());
                }
            }
        }
        // The display text is parsed only when the bean list gave no field-to-field equality.
        if (map.isEmpty() && formula.getFormulaForDisplay() != null) {
            for (Map<String, String> c : getConditionMap(formula.getFormulaForDisplay())) {
                map.put(c.get("fieldName"), stripBraces(c.get("fieldValue")));
            }
        }
        return map;
    }

    /**
     * A condition over the related form as SQL with parameters: fields of {@code formBean} take
     * their values from {@code rowData} as parameters, other fields are columns. Returns {sql,
     * params}.
     */
    public static Object[] preDealFlowCondition(FormBean formBean, Map<String, Object> rowData, FormFormulaBean condition, boolean withTableName,
            boolean nullAsSqlNull) {
        List<Object> params = new ArrayList<Object>();
        if (condition == null) {
            return new Object[] { "", params };
        }
        StringBuilder sql = new StringBuilder();
        appendConditionSql(sql, condition.getFormulaBeanList(), formBean, rowData, withTableName, nullAsSqlNull, params);
        return new Object[] { sql.toString().trim(), params };
    }

    private static void appendConditionSql(StringBuilder sql, List<FormulaBaseBean> list, FormBean formBean, Map<String, Object> rowData,
            boolean withTableName, boolean nullAsSqlNull, List<Object> params) {
        for (FormulaBaseBean b : list) {
            // Every token is preceded by a space, which keeps words like "and" apart from
            // operands. The caller trims the result.
            sql.append(' ');
            if (b instanceof FormFormulaBean.FormulaFunctionBean) {
                sql.append(b.getValue());
                // The function name is written, then its argument tokens, through the same rules
                // and into the same parameter list.
                appendConditionSql(sql, ((FormFormulaBean.FormulaFunctionBean) b).getList(), formBean, rowData, withTableName, nullAsSqlNull, params);
            } else if (b instanceof FormulaOperationBean) {
                String op = b.getValue();
                // Formula operators become SQL ones: == to =, != to <>, && to and, || to or.
                // Anything else is written as it is.
                sql.append("==".equals(op) ? "=" : "!=".equals(op) ? "<>" : "&&".equals(op) ? "and" : "||".equals(op) ? "or" : op);
            } else if (b instanceof FormulaDataFieldBean) {
                FormulaDataFieldBean d = (FormulaDataFieldBean) b;
                FormFieldBean own = formBean == null ? null : formBean.getFieldBeanByName(d.getValue());
                if (own != null && rowData != null) {
                    Object v = rowData.get(own.getName());
                    // With nullAsSqlNull a missing value is written as the literal null instead of
                    // a parameter. Otherwise null is bound as a parameter.
                    if (v == null && nullAsSqlNull) {
                        sql.append("null");
                    } else {
                        sql.append('?');
                        params.add(v);
                    }
                } else {
                    FormFieldBean f = d.getFieldBean();
                    sql.append(withTableName && f != null ? f.getOwnerTableName() + "." + f.getName() : d.getValue());
                }
            } else {
                String v = b.getValue();
                // A quoted constant becomes a parameter with its first and last characters
                // removed. Unquoted constants such as numbers go into the SQL as written.
                if (v.startsWith("'") || v.startsWith("\"")) {
                    sql.append('?');
                    params.add(v.substring(1, v.length() - 1));
                } else {
                    sql.append(v);
                }
            }
        }
    }

    /** Turns comparisons with null into SQL null tests (= null -> is null, &lt;&gt; null -> is not null). */
    public static String changeAndAddNullWhereSql(String where) {
        if (where == null) {
            return null;
        }
        // Must run first. Otherwise the "=" in "!= null" would be rewritten by the next step. "a
        // <> null" becomes "a  is not null".
        String s = where.replaceAll("(?i)(<>|!=)\\s*null\\b", " is not null");
        // Runs after the not-equal rewrite. The lookbehind leaves "<=", ">=" and "!=" alone, so
        // only a plain "=" before null becomes "is null". For example, "a = null" becomes "a  is
        // null". The \b keeps a name that starts with "null" from matching.
        s = s.replaceAll("(?i)(?<![<>!])=\\s*null\\b", " is null");
        return s;
    }

    /**
     * Compares enum fields of the form by their stored item ids: a comparison of an enum column
     * with a text constant is turned into a comparison with the text as number when it is one.
     */
    public static String changeEnumFieldsCompare(FormBean formBean, String where) {
        if (where == null || formBean == null) {
            return where;
        }
        String s = where;
        for (FormFieldBean f : formBean.getAllFieldBeans()) {
            if (f.isEnumField()) {
                // Only "=" and "<>" with an all-digit quoted constant are changed, so "f = '12'"
                // becomes "f = 12". The name is quoted as a literal and anchored at a word start,
                // so a longer name that ends with it is not touched.
                s = s.replaceAll("(\\b" + Pattern.quote(f.getName()) + "\\s*(=|<>)\\s*)'(\\d+)'", "$1$3");
            }
        }
        return s;
    }

    /**
     * A LIKE test of a department value against a multi-department column: the id alone, first,
     * last or in the middle of the comma-separated list.
     */
    public static String getDepartmentsLogicString(String value, String fieldName, String operator) {
        if (Strings.isBlank(value)) {
            return "";
        }
        String v = value.trim().replace("'", "''");
        // Quotes in the value are doubled. With value 5 and operator " like " this tests '5',
        // '5,%', '%,5' and '%,5,%'.
        return "(" + fieldName + operator + "'" + v + "' or " + fieldName + operator + "'" + v + ",%' or " + fieldName + operator + "'%," + v
                + "' or " + fieldName + operator + "'%," + v + ",%')";
    }

    /** As getDepartmentsLogicString, with the values as parameters. */
    public static FormQueryWhereClause getDepartmentsLogicWhereClauseSQL(String tableName, String value, String fieldName, String operator) {
        if (Strings.isBlank(value)) {
            // Returns null for a blank value, while the string form returns "".
            return null;
        }
        // The table name may be given with or without its trailing dot.
        String column = (Strings.isBlank(tableName) ? "" : tableName.endsWith(".") ? tableName : tableName + ".") + fieldName;
        String v = value.trim();
        FormQueryWhereClause clause = new FormQueryWhereClause();
        clause.setAllSqlClause("(" + column + operator + "? or " + column + operator + "? or " + column + operator + "? or " + column + operator
                + "?)");
        List<Object> params = new ArrayList<Object>();
        params.add(v);
        params.add(v + ",%");
        params.add("%," + v);
        params.add("%," + v + ",%");
        clause.setQueryParams(params);
        return clause;
    }

    /** Department ids as a quoted, comma-separated SQL list ('1','2'). */
    public static String getDepartmentsCommaString(String value) {
        StringBuilder sb = new StringBuilder();
        if (value == null) {
            return sb.toString();
        }
        for (String id : value.split(",")) {
            if (Strings.isNotBlank(id)) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // Example: "1, 2,,3" gives '1','2','3'.
                sb.append('\'').append(id.trim().replace("'", "''")).append('\'');
            }
        }
        return sb.toString();
    }

    /** Whether the record (master values) meets the filter condition; no condition always does. */
    public static boolean isMatchFilterCondition(FormFormulaBean formula, FormDataMasterBean masterBean) throws BusinessException {
        return isMatchFilterCondition(formula, masterBean, null);
    }

    /** Whether the record, with one sub row's values, meets the filter condition. */
    public static boolean isMatchFilterCondition(FormFormulaBean formula, FormDataMasterBean masterBean, FormDataSubBean subBean)
            throws BusinessException {
        if (formula == null || Strings.isBlank(formula.getExecuteFormulaForGroove())) {
            return true;
        }
        Map<String, Object> map = masterBean == null ? new LinkedHashMap<String, Object>() : masterBean.getFormulaMap("componentType_condition");
        if (subBean != null) {
            // Sub row values are added after the master values, so on a shared key the sub row's
            // value wins.
            map.putAll(subBean.getFormulaMap("componentType_condition"));
        }
        Object r = FormulaUtil.isMatch(formula.getExecuteFormulaForGroove(), map);
        // The formula result may come back as a Boolean or as text. Either "true" counts as a
        // match, and anything else does not.
        return Boolean.TRUE.equals(r) || "true".equals(String.valueOf(r));
    }

    /**
     * A form body (CtpContentAll) of the record: creator, module, template and data ids, type and
     * title, with a new id and the current time.
     */
    public static CtpContentAll getCtpContentAll(long creator, Long moduleId, int moduleType, Long moduleTemplateId, Integer contentType,
            Long contentTemplateId, Long contentDataId, String title) {
        CtpContentAll c = new CtpContentAll();
        c.setId(UUIDLong.longUUID());
        c.setCreateId(creator);
        c.setModifyId(creator);
        // One Date is used, so the create and modify times are equal.
        Date now = new Date();
        c.setCreateDate(now);
        c.setModifyDate(now);
        c.setModuleId(moduleId);
        c.setModuleType(moduleType);
        c.setModuleTemplateId(moduleTemplateId);
        c.setContentType(contentType);
        c.setContentTemplateId(contentTemplateId);
        c.setContentDataId(contentDataId);
        c.setTitle(title);
        c.setSort(0);
        return c;
    }

    /** The deal option format of old forms (separated by | or ;) in the current form (comma separated). */
    public static String transOldFlowOption(String formatType) {
        if (formatType == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Spaces also separate. For example, "a|b; c" gives "a,b,c", and runs of separators leave
        // no empty items.
        for (String p : formatType.split("[|;,\\s]+")) {
            if (p.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(p);
            }
        }
        return sb.toString();
    }

    /** A flow deal option value with its signets shown as images (for display). */
    public static String dealFlowDealSignet(String value) {
        return String.valueOf(getFlowDealSignetHtml(value).get("html"));
    }

    /** A flow deal option value with its signets as text [签章:name] (for data exchange). */
    public static String replaceDealOptionSinget(String value) {
        if (value == null) {
            return null;
        }
        Matcher m = SIGNET_PATTERN.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // A signet without a name is shown by its id.
            String name = m.group(2) == null ? m.group(1) : m.group(2);
            // quoteReplacement keeps "$" and "\" in names from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement("[" + ResourceUtil.getString("form.flowdealoption.signet.label") + ":" + name + "]"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * A flow deal option value with each signet as an image of the signet file; "html" holds the
     * text, "signetIds" the ids of the signets.
     */
    public static Map<String, Object> getFlowDealSignetHtml(String value) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        List<String> ids = new ArrayList<String>();
        if (value == null) {
            result.put("html", "");
            result.put("signetIds", ids);
            return result;
        }
        Matcher m = SIGNET_PATTERN.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Ids are kept in the order found, duplicates included.
            ids.add(m.group(1));
            // Quotes in the name are escaped because the name goes inside the title attribute.
            String title = m.group(2) == null ? "" : m.group(2).replace("\"", "&quot;");
            m.appendReplacement(sb, Matcher.quoteReplacement("<img class=\"signet\" src=\"/fileUpload.do?method=showRTE&fileId=" + m.group(1)
                    + "&type=image\" title=\"" + title + "\"/>"));
        }
        m.appendTail(sb);
        result.put("html", sb.toString());
        result.put("signetIds", ids);
        return result;
    }

    /**
     * Deploys a custom control or button package (a zip): its files are unpacked into the
     * application folder; {@code overwrite} replaces existing files.
     */
    public static void deployCustomCtrl(File packageFile, File applicationFolder, boolean overwrite) {
        if (packageFile == null || !packageFile.isFile() || applicationFolder == null) {
            return;
        }
        InputStream in = null;
        ZipInputStream zin = null;
        try {
            in = new FileInputStream(packageFile);
            zin = new ZipInputStream(in);
            String base = applicationFolder.getCanonicalPath();
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(applicationFolder, entry.getName());
                String targetPath = target.getCanonicalPath();
                // Entries whose canonical path falls outside the application folder are skipped,
                // so names with ".." cannot write elsewhere. The separator is appended before the
                // prefix test so a sibling folder such as "/app2" does not pass as inside "/app".
                if (!targetPath.equals(base) && !targetPath.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                    LOGGER.warn("自定义控件包中的路径越界，已跳过：" + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Existing files are kept unless overwrite is set. Directory entries are always
                // created.
                if (target.exists() && !overwrite) {
                    continue;
                }
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    // Copies only the current entry's bytes, because the zip stream ends each
                    // entry at its boundary.
                    IOUtils.copy(zin, out);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            // An I/O error stops the deployment. Files already written stay in place.
            LOGGER.error("自定义控件部署失败：" + packageFile.getName(), e);
        } finally {
            IOUtils.closeQuietly(zin);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Beans of one column kind from comma-separated values and their texts (value i shown as text
     * i); a missing text shows the value.
     */
    public static List<SimpleObjectBean> getSimpleObjectList(String type, String values, String texts) {
        List<SimpleObjectBean> list = new ArrayList<SimpleObjectBean>();
        if (Strings.isBlank(values)) {
            return list;
        }
        String[] vs = values.split(",");
        String[] ts = texts == null ? new String[0] : texts.split(",");
        for (int i = 0; i < vs.length; i++) {
            String v = vs[i].trim();
            if (v.isEmpty()) {
                continue;
            }
            SimpleObjectBean b = new SimpleObjectBean(v, v);
            b.setType(type);
            // Texts are matched by position in the raw values, blanks included. For example,
            // values "1,,2" with texts "a,b,c" give 1 shown as a and 2 shown as c.
            b.setDisplay(i < ts.length ? ts[i].trim() : v);
            list.add(b);
        }
        return list;
    }

    /** The operation (authority) id of a workflow node's form operation ("viewId.authId …"); "" without one. */
    public static String parseOperationId(String operationName) {
        String[] ids = paraseOperationIds(operationName);
        // Only the first id counts; "" when the string has none.
        return ids.length == 0 ? "" : ids[0];
    }
}
