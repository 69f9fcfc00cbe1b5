/*
 * Turns form search input into SQL where-clause text with positional parameters, and reshapes
 * report condition maps. getCustomConditionFormQueryWhereClause walks a map of field names to raw
 * values and hands each field to getQuerySql4ConditionWhereClause. That method picks a builder
 * (enum IN list, date ranges, decimal range, LIKE terms or a chunked org IN list) and returns SQL
 * together with a parameter list in placeholder order. The report helpers merge session-stored
 * defaults with runtime user conditions, turn stored default values into condition maps plus
 * display entries, and rewrite operation names into SQL operators. Org values move between these
 * forms as "Type|id" strings, gaining or losing the prefix as they go, and a "|1" suffix on a
 * department id turns off child-department expansion.
 */
package com.rentedex.cap4.form.util;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.formula.CustomSelectEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.dao.OrgHelper;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.report.engine.api.ReportConstants;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Datetimes;
import com.rentedex.ctp.util.SQLWildcardUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;

/**
 * Only static helpers; the only static state is the logger and one string constant, so calls share
 * nothing between requests except the session and thread-context values that some methods read.
 */
public class FormSearchUtil {
    private static final Log LOGGER = CtpLogFactory.getLog(FormSearchUtil.class);
    /**
     * Written as both "value" and "showValue2" of the date and datetime display maps built in
     * getReportDefaultConditions, next to the startTime and endTime entries.
     */
    private static final String DATE_CUSTOM = "date_custom";

    /**
     * Builds the prefixed org string that the search builders later strip with replaceAll, by
     * putting orgType and "|" before each comma-separated id.
     */
    public static String showOrgEntities(String orgIds, String orgType) {
        String ret = "";
        // Input that fails Strings.isNotEmpty returns the empty string, so deleteCharAt below
        // never runs on an empty builder.
        if (Strings.isNotEmpty(orgIds)) {
            StringBuilder sb = new StringBuilder();
            String[] idArr = orgIds.split("[,]");
            for (String idstr : idArr) {
                sb.append(",").append(orgType).append("|").append(idstr);
            }
            // Every id is written after a leading comma, so dropping index 0 removes only the
            // first separator; e.g. "1,2" with "Member" gives "Member|1,Member|2".
            ret = sb.deleteCharAt(0).toString();
        }

        return ret;
    }

    /**
     * Builds one AND-joined where clause from a map of form field names to raw search values,
     * appending each field's parameters in the same iteration order as its SQL so placeholders and
     * values stay aligned.
     */
    public static FormQueryWhereClause getCustomConditionFormQueryWhereClause(FormBean formBean,
                                                                              Map<String, Object> params) {

        FormQueryWhereClause whereClause = new FormQueryWhereClause();
        StringBuilder sb = new StringBuilder("");
        List<Object> queryParams = new ArrayList<Object>();

        // The try covers the whole loop, so an exception on one field (unknown name, bad number,
        // bad id) stops all remaining keys, while clauses and parameters already collected are
        // still returned.
        try {
            Iterator<String> ite = params.keySet().iterator();
            while (ite.hasNext()) {
                String key = ite.next();
                // Null values and the listed control keys (sorting, form ids, relation source
                // data) are not form fields and get no condition.
                if (params.get(key) == null
                        || ("sortStr".equals(key) || "formId".equals(key) || "formTemplateId".equals(key)
                        || "fromFormId".equals(key) || "fromDataId".equals(key) || "fromRecordId".equals(key)
                        || "fromRelationAttr".equals(key) || "userOrderBy".equals(key))) {
                    continue;
                } else {
                    // The field bean supplies the input type that selects the builder; a name it
                    // cannot resolve makes the next line throw, which ends the loop through the
                    // catch.
                    FormFieldBean fieldBean = formBean.getFieldBeanByName(key, true);
                    FormFieldComEnum fieldComEnum = FormFieldComEnum.getEnumByKey(fieldBean.getInputType());
                    // Each field's clause is wrapped in its own parentheses by the builder, so
                    // joining them with "and" keeps any inner "or" terms grouped.
                    FormQueryWhereClause myWhereClause = getQuerySql4ConditionWhereClause(fieldBean, fieldComEnum, key,
                            params.get(key));
                    if (null != myWhereClause) {
                        // A builder can return blank SQL (e.g. a checkbox value with more than two
                        // parts), and that field then adds nothing.
                        if (Strings.isNotBlank(myWhereClause.getAllSqlClause())) {
                            sb.append("and ").append(myWhereClause.getAllSqlClause());
                        }
                        // Parameters are appended only here, in step with the SQL, which keeps the
                        // placeholder order equal to the list order.
                        if (null != myWhereClause.getQueryParams() && !myWhereClause.getQueryParams().isEmpty()) {
                            queryParams.addAll(myWhereClause.getQueryParams());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error is only logged; the caller gets whatever was built before the failure
            // rather than an exception.
            LOGGER.error("getCustomConditionFormQueryWhereClause error", e);
        }
        whereClause.setQueryParams(queryParams);
        // Removes the first three characters of the leading "and " and keeps its space; on an
        // empty builder delete clamps the end index, so no conditions yields an empty clause.
        whereClause.setAllSqlClause(sb.delete(0, 3).toString());

        return whereClause;
    }

    /**
     * Produces " op ( f is null or f = '' ) ", treating SQL null and the empty string as the same
     * blank value; passing "or" lets the test be appended after an IN list.
     */
    public static String getNullSql(String operation, String fieldName) {
        StringBuilder sb = new StringBuilder();
        sb.append(" ").append(operation).append(" ( ").append(fieldName).append(" is null ").append("or ")
                .append(fieldName).append(" = ").append("'' ) ");
        return sb.toString();
    }

    /**
     * An empty operation leaves only spaces before the parenthesis, giving a stand-alone blank
     * test.
     */
    public static String getNullSql(String fieldName) {
        return getNullSql("", fieldName);
    }

    /**
     * Picks the SQL shape from the field's input type and returns a clause whose parameters follow
     * placeholder order; values is always turned into text with toString, so a null here would
     * throw.
     */
    private static FormQueryWhereClause getQuerySql4ConditionWhereClause(FormFieldBean fieldBean, FormFieldComEnum fieldComEnum,
                                                                         String fieldName, Object values) throws Exception {

        StringBuilder conditionSb = new StringBuilder("");
        List<Object> queryParams = new ArrayList<Object>();
        switch (fieldComEnum) {
            // Enum and radio values arrive as comma-separated ids, where a blank element means the
            // user also selected the empty option.
            case SELECT:
            case RADIO:
                /** 枚举  单选 */
                String[] selectArr = values.toString().split("[,]", -1);
                StringBuilder selectSb = new StringBuilder("");
                String isNullString = "";
                for (String select : selectArr) {
                    // A single blank element means the search is only for empty values; e.g. ""
                    // splits into [""] and yields the stand-alone null test.
                    if (Strings.isBlank(select) && selectArr.length == 1) {
                        isNullString = getNullSql(fieldName);
                    } else if (Strings.isBlank(select)) {
                        // A blank among other ids adds the null test joined by "or"; several
                        // blanks just set the same string again.
                        isNullString = getNullSql("or", fieldName);
                    } else {
                        // Each non-blank id becomes one placeholder; e.g. "a,,b" gives "? ,? "
                        // with params [a, b] plus the or-null test.
                        selectSb.append(",? ");
                        queryParams.add(select);
                    }
                }
                // When no real id was seen, the clause is only the null test, and the IN list is
                // skipped because "in ()" would be invalid SQL.
                if (Strings.isNotEmpty(selectSb.toString())) {
                    selectSb.deleteCharAt(0);
                    // 为空，用户选存在空值选项
                    conditionSb.append(" (").append(MessageFormat.format(" {0} in ({1}) ", fieldName, selectSb.toString()))
                            .append(isNullString).append(") ");
                } else {
                    // Here isNullString is never empty, because reaching this branch means every
                    // element was blank.
                    conditionSb.append(" (").append(isNullString).append(") ");
                }

                break;
            case CHECKBOX:
                /** checkbox true false */
                String[] checkBoxs = values.toString().split("[,]");
                // Checkbox values split without the -1 limit, so "" gives one empty parameter
                // while "," gives no parts and adds no condition; only one or two parts are
                // handled.
                if (checkBoxs.length == 1) {
                    conditionSb.append(" (").append(fieldName).append(" = ? ").append(") ");
                    queryParams.add(checkBoxs[0]);
                }
                // Two parts such as "0,1" match either stored value, which searches both checked
                // and unchecked rows.
                if (checkBoxs.length == 2) {
                    conditionSb.append(" (").append(fieldName).append(" = ? ")
                            .append(" or ").append(fieldName).append(" = ? ").append(") ");
                    queryParams.add(checkBoxs[0]);
                    queryParams.add(checkBoxs[1]);
                }
                break;
            case EXTEND_DATE:
            case EXTEND_DATETIME:
                /** 日期或日期时间 */
                Object[] timeOjb = getTimeSql(values.toString(), fieldName);
                String isNullSql = "";
                // getTimeSql returns {sql, params}; the blank test looks at the string form of
                // each element and adds the null-or-empty test when one is blank.
                for (Object object : timeOjb) {
                    if (Strings.isBlank(String.valueOf(object))) {
                        isNullSql = getNullSql(fieldName);
                    }
                }
                // 为空，用户选存在空值选项
                conditionSb.append(" (").append(timeOjb[0]).append(isNullSql).append(") ");
                // The second element is always the List built by getTimeSql, holding one Date per
                // placeholder.
                queryParams.addAll((List<Object>) timeOjb[1]);

                break;
            case TEXT:
            case TEXTAREA:

                // 是否数字类型
                if (Enums.FieldType.DECIMAL.getKey().equals(fieldBean.getFieldType())) {
                    // 判断null
                    if (",".equals(values)) {
                        // For a decimal field the value "," means both range ends are empty; it is
                        // caught here because splitting "," yields an empty array and
                        // getDecimalSql would then fail on index 0.
                        conditionSb.append(getNullSql(fieldName));
                        break;
                    }
                    // 区间判定
                    Object[] numberOrg = getDecimalSql(fieldName, values.toString());
                    // The decimal builder returns {sql, BigDecimal params}; a value that is not a
                    // number throws NumberFormatException, which the outer catch logs.
                    conditionSb.append(" (").append(numberOrg[0]).append(") ");
                    queryParams.addAll((List<Object>) numberOrg[1]);
                } else {
                    // 目前默认 关键字为 like
                    String[] textArr = values.toString().split("[ ]");
                    // Words split on single spaces must all match (AND of LIKE terms); e.g. "foo
                    // bar" becomes "f like ? and f like ?" with params "%foo%" and "%bar%".
                    Object[] textObj = appendLikeSql(fieldName, Arrays.asList(textArr), " and ");
                    conditionSb.append(" (").append(textObj[0]).append(") ");
                    queryParams.addAll((List<Object>) textObj[1]);
                }
                break;
            case EXTEND_ACCOUNT:
                /** 单位 单选 */
                String[] orgAccArr = values.toString().replaceAll("Account[|]", "").split("[,]");
                // The Account| prefix is removed before building an IN list of ids; a lone blank
                // id turns into the null test inside getSingleOrgSQL.
                Object[] orgAccObj = getSingleOrgSQL(fieldName, orgAccArr);
                conditionSb.append(" (").append(orgAccObj[0]).append(") ");
                queryParams.addAll((List<Object>) orgAccObj[1]);
                break;
            case EXTEND_DEPARTMENT:
                /** 部门 单选 */
                String[] orgDepArr = values.toString().replaceAll("Department[|]", "").split("[,]");
                // The list collects the final department ids, with each selected department
                // followed by its child departments unless it is marked "|1".
                List<String> orgDepList = new ArrayList<String>();
                for (String orgDep : orgDepArr) {
                    // A blank id is kept as is, so a lone blank still reaches getSingleOrgSQL's
                    // null-test branch.
                    if (Strings.isBlank(orgDep)) {
                        orgDepList.add(orgDep);
                    } else if (!orgDep.endsWith("|1")) {
                        orgDepList.add(orgDep);
                        // Long.valueOf throws for a non-numeric id, which ends the whole outer
                        // loop through its catch.
                        List<V3xOrgDepartment> depList = OrgHelper.getOrgManager().getChildDepartments(Long.valueOf(orgDep), false);
                        for (V3xOrgDepartment v3xDep : depList) {
                            orgDepList.add(v3xDep.getId().toString());
                        }
                    } else {
                        // "20|1" keeps only "20" and adds no children; dealValueByFieldInputType
                        // and the department defaults in getFilterFieldsDefaultCondition put this
                        // suffix on.
                        orgDepList.add(orgDep.split("[|]")[0]);
                    }
                }
                // 这里做关联
                Object[] orgDepObj = getSingleOrgSQL(fieldName, orgDepList.toArray(new String[orgDepList.size()]));
                // The list can exceed the IN limit after child expansion, which getSingleOrgSQL
                // handles by splitting into OR-joined chunks.
                conditionSb.append(" (").append(orgDepObj[0]).append(") ");
                queryParams.addAll((List<Object>) orgDepObj[1]);
                break;
            case EXTEND_MEMBER:
                /** 人员 单选 */
                String[] orgMemArr = values.toString().replaceAll("Member[|]", "").split("[,]");
                // Member, post and level single selects use the same strip-prefix-then-IN path as
                // accounts, differing only in the prefix removed.
                Object[] orgMemObj = getSingleOrgSQL(fieldName, orgMemArr);
                conditionSb.append(" (").append(orgMemObj[0]).append(") ");
                queryParams.addAll((List<Object>) orgMemObj[1]);
                break;
            case EXTEND_POST:
                /** 岗位单选 */
                String[] orgPostArr = values.toString().replaceAll("Post[|]", "").split("[,]");
                Object[] orgPostObj = getSingleOrgSQL(fieldName, orgPostArr);
                conditionSb.append(" (").append(orgPostObj[0]).append(") ");
                queryParams.addAll((List<Object>) orgPostObj[1]);
                break;
            case EXTEND_LEVEL:
                /** 职务级单选 */
                String[] orgLevelArr = values.toString().replaceAll("Level[|]", "").split("[,]");
                Object[] orgLevelObj = getSingleOrgSQL(fieldName, orgLevelArr);
                conditionSb.append(" (").append(orgLevelObj[0]).append(") ");
                queryParams.addAll((List<Object>) orgLevelObj[1]);
                break;
            case EXTEND_MULTI_ACCOUNT:
                /** 单位多选 */
                String[] orgMultiAccArr = values.toString().replaceAll("Account[|]", "").split("[,]");
                // Multi-select org fields store several ids in one column, so each selected id is
                // matched by substring LIKE and the terms are OR-joined: a row matches if it holds
                // any selected id.
                Object[] multiAccObj = appendLikeSql(fieldName, Arrays.asList(orgMultiAccArr), " or ");
                conditionSb.append(" (").append(multiAccObj[0]).append(") ");
                queryParams.addAll((List<Object>) multiAccObj[1]);
                break;
            case EXTEND_MULTI_DEPARTMENT:
                /** 部门多选 */
                String[] orgMultiDepArr = values.toString().replaceAll("Department[|]", "").split("[,]");
                Object[] multiDepObj = appendLikeSql(fieldName, Arrays.asList(orgMultiDepArr), " or ");
                conditionSb.append(" (").append(multiDepObj[0]).append(") ");
                queryParams.addAll((List<Object>) multiDepObj[1]);
                break;
            case EXTEND_MULTI_MEMBER:
                /** 人员多选 */
                String value = values.toString().replaceAll("Member[|]", "");
                // A blank multi-member value, including one that was only prefixes, searches for
                // empty values.
                if (Strings.isBlank(value)) {
                    conditionSb.append(getNullSql(fieldName));
                    break;
                }
                // Multi-member uses exact equality on the whole stripped string, so
                // "Member|1,Member|2" is bound as the single parameter "1,2" rather than split
                // into LIKE terms.
                conditionSb.append(" (").append(fieldName).append(" = ? ").append(") ");
                queryParams.add(value);
                break;
            case EXTEND_MULTI_POST:
                /** 岗位多选 */
                String[] orgMultiPostArr = values.toString().replaceAll("Post[|]", "").split("[,]");
                Object[] multiPostObj = appendLikeSql(fieldName, Arrays.asList(orgMultiPostArr), " or ");
                conditionSb.append(" (").append(multiPostObj[0]).append(") ");
                queryParams.addAll((List<Object>) multiPostObj[1]);
                break;
            case EXTEND_MULTI_LEVEL:
                /** 职务级多选 */
                String[] orgMultiLevelArr = values.toString().replaceAll("Level[|]", "").split("[,]");
                Object[] multiLevelObj = appendLikeSql(fieldName, Arrays.asList(orgMultiLevelArr), " or ");
                conditionSb.append(" (").append(multiLevelObj[0]).append(") ");
                queryParams.addAll((List<Object>) multiLevelObj[1]);
                break;
            default:
                // Other input types use plain equality on the value's text, with blank text turned
                // into the null-or-empty test.
                if (Strings.isBlank(values.toString())) {
                    conditionSb.append(getNullSql(fieldName));
                    break;
                }
                conditionSb.append(" (").append(fieldName).append(" = ? ").append(") ");
                queryParams.add(values.toString());
                break;
        }

        // Every branch breaks to here; a type with no matching builder output returns an empty
        // clause, which the caller skips.
        FormQueryWhereClause whereClause = new FormQueryWhereClause();
        whereClause.setAllSqlClause(conditionSb.toString());
        whereClause.setQueryParams(queryParams);
        return whereClause;
    }

    /**
     * Builds a closed, half-open or open numeric range from "min,max" and returns {sql, BigDecimal
     * params}; new BigDecimal throws on text that is not a number.
     */
    private static Object[] getDecimalSql(String fieldName, String values) {
        List<Object> params = new ArrayList<Object>();
        String[] dataArr = values.split("[,]");
        String dateStartSql = " 1=1 ";
        // A missing lower bound leaves " 1=1 " so the upper bound can still be appended with " and
        // "; e.g. ",5" gives " 1=1  and f <= ? " with [5].
        if (org.apache.commons.lang.StringUtils.isNotEmpty(dataArr[0])) {
            dateStartSql = fieldName + " >= ? ";
            params.add(new BigDecimal(dataArr[0]));
        }
        // The length check is needed because split drops trailing empty strings: "1," gives ["1"],
        // so only "f >= ? " with [1] is produced.
        if (dataArr.length > 1 && org.apache.commons.lang.StringUtils.isNotEmpty(dataArr[1])) {
            dateStartSql = dateStartSql + " and " + fieldName + " <= ? ";
            params.add(new BigDecimal(dataArr[1]));
        }

        return new Object[]{dateStartSql, params};
    }

    /**
     * Turns a comma-separated list of date items into OR-joined ranges and returns {sql, Date
     * params}; each item is either a preset key known to DateTime4CustomSelect or an explicit
     * "start|end" pair.
     */
    private static Object[] getTimeSql(String values, String fieldName) {
        StringBuilder dateSb = new StringBuilder("");
        List<Object> params = new ArrayList<Object>();
        String[] dateArr = values.split("[,]");
        // 对所有时间范围做or的合并
        for (String dateStr : dateArr) {
            // A key that getEnumByKey does not recognise is treated as an explicit range instead
            // of a preset.
            CustomSelectEnums.DateTime4CustomSelect dateTimeEnum = CustomSelectEnums.DateTime4CustomSelect.getEnumByKey(dateStr);
            if (null == dateTimeEnum) {
                boolean isMasterDate = false;
                Enums.MasterTableField masterTableField = Enums.MasterTableField.getEnumByKey(fieldName);
                // For the master-table start_date and modify_date fields, bounds go through
                // Datetimes.getTodayFirstTime and getTodayLastTime instead of Datetimes.parse, so
                // the day-level input is widened before comparing.
                if (null != masterTableField && (masterTableField == Enums.MasterTableField.start_date || masterTableField == Enums.MasterTableField.modify_date)) {
                    isMasterDate = true;
                }

                // Either side of "start|end" may be empty; e.g. "A|" gives "f >= ?" with one param
                // and "|B" gives " 1=1  and f <= ? ".
                String[] startEndStr = dateStr.split("[|]");
                String dateStartSql = " 1=1 ";
                if (org.apache.commons.lang.StringUtils.isNotEmpty(startEndStr[0])) {
                    // Parsing errors from Datetimes are not caught here and reach the catch in
                    // getCustomConditionFormQueryWhereClause.
                    Date startTime = isMasterDate ? Datetimes.getTodayFirstTime(startEndStr[0]) : Datetimes.parse(startEndStr[0]);
                    dateStartSql = fieldName + " >= ? ";
                    params.add(startTime);
                }
                if (startEndStr.length > 1
                        && org.apache.commons.lang.StringUtils.isNotEmpty(startEndStr[1])) {
                    Date endTime = isMasterDate ? Datetimes.getTodayLastTime(startEndStr[1]) : Datetimes.parse(startEndStr[1]);
                    dateStartSql = dateStartSql + " and " + fieldName + " <= ? ";
                    params.add(endTime);
                }
                // Every range, preset or explicit, is appended with a leading "or", so the items
                // are alternatives.
                dateSb.append("or (").append(dateStartSql).append(") ");
            } else {
                // A preset supplies both ends itself, and the two Dates are added in the same
                // order as the two placeholders.
                Date[] dateVal = CustomSelectEnums.DateTime4CustomSelect.getEnumByKey(dateStr).getTimeValue();
                dateSb.append("or (").append(fieldName).append(" >= ? ").append("and ").append(fieldName)
                        .append(" <= ? ) ");
                params.add(dateVal[0]);
                params.add(dateVal[1]);
            }
        }
        // Strips the "or" before the first range; e.g. two items give "( ... ) or ( ... ) ". An
        // empty builder is left unchanged because delete clamps the end index.
        dateSb.delete(0,2);
        return new Object[]{dateSb.toString(),params};
    }

    /**
     * Joins one LIKE term per string with the given link (" and " or " or ") and returns {sql,
     * params}; blank entries become the null-or-empty test instead of a LIKE.
     */
    private static Object[] appendLikeSql(String fieldName, List<String> strList, String link) {
        StringBuilder sb = new StringBuilder("");
        List<Object> params = new ArrayList<Object>();

        // A single blank entry means search for empty values only and produces no parameters.
        if (strList.size() == 1 && Strings.isBlank(strList.get(0))) {
            sb.append(getNullSql(fieldName));
        } else if (CollectionUtils.isNotEmpty(strList)) {
            for (String str : strList) {
                if (org.apache.commons.lang.StringUtils.isNotEmpty(str)) {
                    // Each non-empty string is matched as a substring: it is passed through
                    // SQLWildcardUtil.escape and then wrapped in '%' on both sides.
                    sb.append(link).append(fieldName).append(" like ? ");
                    // 转义 参数
                    params.add('%' + SQLWildcardUtil.escape(str) + '%');
                } else {
                    sb.append(link).append(getNullSql(fieldName));
                }
            }
            // Every term starts with the link, so removing link.length() characters drops only the
            // leading joiner.
            sb.delete(0, link.length());
        }
        return new Object[]{sb.toString(), params};
    }

    // 获取org单选类的SQL
    private static Object[] getSingleOrgSQL(String fieldName, String[] strArr) {
        // Builds "f in (?, ...)" for single-select org fields and returns {sql, params}; a lone
        // blank id becomes the null-or-empty test instead.
        StringBuilder sb = new StringBuilder("");
        List<Object> params = new ArrayList<Object>();

        if (strArr.length == 1 && Strings.isBlank(strArr[0])) {
            sb.append(getNullSql(fieldName));
        } else {
            // 多选避免过多的in，拼接sql， 超过950个条件切分数组
            final int max_in = 950;// oracle单个查询条件最多1000
            // Ids beyond the first 950 are built by a recursive call whose SQL comes first,
            // followed by " or " and the IN list of the first 950; e.g. 2000 ids give IN lists of
            // 100, 950 and 950 joined by or.
            if (strArr.length > max_in) {
                Object[] o = getSingleOrgSQL(fieldName, Arrays.copyOfRange(strArr, max_in, strArr.length));
                sb.append(o[0]).append(" or ");
                // The tail's parameters are added before the head's, which matches the order their
                // SQL was appended, so placeholders still line up.
                params.addAll((List<Object>) o[1]);
                // After trimming, this call only binds the first 950 ids, and the tail stays with
                // the recursive result.
                strArr = Arrays.copyOf(strArr, max_in);
            }

            StringBuilder cutSb = new StringBuilder("");
            for (String str : strArr) {
                cutSb.append(",? ");
                params.add(str);
            }
            // 去除第一个逗号
            cutSb.deleteCharAt(0);
            // Blank ids inside a longer array are still bound as empty-string parameters here.
            sb.append(MessageFormat.format(" {0} in ({1}) ", fieldName, cutSb.toString()));
        }
        return new Object[]{sb.toString(), params};
    }
    
    /**
     * 转换报表 include 条件 为 like
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getReportUserConditions(List<Map<String, Object>> userConditions) {
        // A null input gives an empty list rather than null, so getMergeConditions can call
        // isEmpty on the result.
        List<Map<String, Object>> userConditionList = new ArrayList<Map<String, Object>>();
        if (userConditions == null) {
            return userConditionList;
        }
        Map<String, Object> userCondition = null;
        for (Iterator<Map<String, Object>> iterator = userConditions
                .iterator(); iterator.hasNext();) {
            userCondition = iterator.next();
            // The change is made in the caller's own condition maps, so "Include" (in any case)
            // becomes "Like" in the input as well; the returned list holds those same maps.
            if ("Include".equalsIgnoreCase(String.valueOf(userCondition.get("operation")))) {
                userCondition.put("operation", "Like");
            }
            userConditionList.add(userCondition);
        }
        return userConditionList;
    }
    
    /**
     * 合并 默认显示条件和运行时显示条件
     */
    @SuppressWarnings("unchecked")
    public static void getMergeConditions(String reportId,
                                          Map<String, Map<String, Object>> defaultValueMap,
                                          List<Map<String, Object>> finalUserConditions,
                                          List<Map<String, Object>> paramUserConditions,
                                          boolean isRemoveSessionDefaultValue) throws BusinessException {
        // Stays empty when no defaults are stored under reportId, so only user conditions reach
        // the output.
        List<Map<String, Object>> sessionContextUserConditions = new ArrayList<Map<String, Object>>();
        /**
         * 默认查询条件保存在 session 中
         * isRemoveSessionDefaultValue 为 true 时，取出后从 session 中移除
         */
        if (AppContext.getSessionContext(reportId) != null) {
            // The session entry holds the stored default conditions for this report, each a map
            // from a field-description map to its default value.
            List<Map<Map<String, Object>, Object>> defaultContions = (List<Map<Map<String, Object>, Object>>)AppContext.getSessionContext(reportId);
            // Removing it after reading makes the defaults apply only once, on the first run that
            // asks for removal.
            if(isRemoveSessionDefaultValue){
                AppContext.removeSessionArrribute(reportId);
            }
            // This call also fills defaultValueMap with display entries, as a side effect the
            // caller depends on.
            sessionContextUserConditions = FormSearchUtil.getReportDefaultConditions(defaultContions, defaultValueMap);
        }
        List<Map<String, Object>> userConditions = FormSearchUtil.getReportUserConditions(paramUserConditions);
        /*
         * 两个查询条件同时存在时，以用户运行时配置的查询条件为优先级，故需要修改默认显示的查询条件
         */
        if (!sessionContextUserConditions.isEmpty() && !userConditions.isEmpty()) {
            // Keys are "aliasTableName_fieldName"; String.valueOf turns missing parts into "null",
            // so two conditions lacking the same parts share a key.
            Map<String, String> ucMap = new HashMap<String, String>(userConditions.size());
            StringBuilder sb = new StringBuilder();
            for (Map<String, Object> uc : userConditions) {
                sb.append(String.valueOf(uc.get("aliasTableName"))).append("_")
                        .append(String.valueOf(uc.get("fieldName")));
                ucMap.put(sb.toString(), CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
                sb.setLength(0);
            }
            // A default whose field the user also set at runtime is removed, so the user's value
            // wins and the same field is not filtered twice.
            Iterator<Map<String, Object>> sessionUserconditionIterator = sessionContextUserConditions.iterator();
            while (sessionUserconditionIterator.hasNext()) {
                Map<String, Object> suc = sessionUserconditionIterator.next();
                sb.append(String.valueOf(suc.get("aliasTableName"))).append("_")
                        .append(String.valueOf(suc.get("fieldName")));
                // The constant TRUE key is only a presence marker; the map is used as a set.
                if (CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(ucMap.get(sb.toString()))) {
                    sessionUserconditionIterator.remove();
                }
                sb.setLength(0);
            }
        }
        // Results go into the caller's list: remaining defaults first, then user conditions;
        // nothing is returned.
        finalUserConditions.addAll(sessionContextUserConditions);
        finalUserConditions.addAll(userConditions);
    }
    
    /**
     * Turns stored default values into condition maps (via getCondition, so each is "and"-joined
     * and parenthesized) and, for most types, records display data in defaultValueMap under
     * "aliasTableName_name". Types with a display entry put the selected value into "value" and
     * "showValue2" and the text shown to the user into "showValue". The enum and org managers are
     * fetched from AppContext, and id lookups use Long.valueOf on the stored value.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getReportDefaultConditions(List<Map<Map<String, Object>, Object>> defaultContions,
                                                                       Map<String, Map<String, Object>> defaultValueMap) throws BusinessException {
        EnumManager enumManager = (EnumManager)AppContext.getBean("enumManagerNew");
        OrgManager orgManager = (OrgManager)AppContext.getBean("orgManager");
        List<Map<String, Object>> defaultConditions = new ArrayList<Map<String, Object>>();
        
        // Each default entry's key map supplies fieldComType, name, aliasTableName and, for some
        // types, aliasDisplay and dbType.
        for (Map<Map<String, Object>, Object> defaultContion : defaultContions) {
            for (Map.Entry<Map<String, Object>, Object> entry : defaultContion.entrySet()) {
                Object value = entry.getValue();
                Map<String, Object> key = entry.getKey();
                String fieldComTypeName = String.valueOf(key.get("fieldComType"));
                String name = String.valueOf(key.get("name"));
                String aliasTableName = String.valueOf(key.get("aliasTableName"));
                // A null default still adds an Equal condition with empty value, but no display
                // entry.
                if (value == null) {
                    defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Equal", ""));
                    continue;
                }
                // The component type name from the key map selects the value format: ids for
                // enums, formatted text for dates, "Type|id" strings for org fields.
                ReportConstants.FieldComType fieldComType = ReportConstants.FieldComType.of(fieldComTypeName);
                switch (fieldComType) {
                    case SELECT:
                    case RADIO:
                    case IMAGEENUM:
                    {
                        // 值为 0 时不添加条件
                        if ("0".equals(String.valueOf(value))) {
                            // The break leaves only the block; the outer break that follows then
                            // ends this case, so no condition is added.
                            break;
                        }
                        // The stored value is an enum item id; the condition value is a
                        // one-element list of {id, name, value} built from that item.
                        CtpEnumItem ctpEnumItem = enumManager.getCtpEnumItem(Long.valueOf(String.valueOf(value)));
                        List<Map<String, Object>> selectValues = new ArrayList<Map<String, Object>>();
                        Map<String, Object> selectValue = new HashMap<String, Object>();
                        selectValue.put("id", value);
                        selectValue.put("name", ctpEnumItem.getShowvalue());
                        selectValue.put("value", ctpEnumItem.getValue());
                        selectValues.add(selectValue);
                        defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Equal", selectValues));
                    }
                    break;
                    case DATE:
                        // The default must be a Date, since the cast throws for any other type; it
                        // is turned into day text and used for the condition and both ends of the
                        // display range.
                        String dataValue = DateUtil.format((Date) value, "yyyy-MM-dd");
                        defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Equal", dataValue));
                        //新增字段显示内容
                        Map<String, Object> defaultDateValue = new HashMap<String, Object>();
                        defaultDateValue.put("value", DATE_CUSTOM);
                        defaultDateValue.put("showValue", key.get("aliasDisplay"));
                        defaultDateValue.put("showValue2", DATE_CUSTOM);
                        defaultDateValue.put("startTime", dataValue);
                        defaultDateValue.put("endTime", dataValue);
                        // Date and datetime display entries use DATE_CUSTOM as value and
                        // showValue2 and the field's aliasDisplay as showValue, along with
                        // startTime and endTime.
                        defaultValueMap.put(aliasTableName + "_" + name, defaultDateValue);
                        break;
                    case DATETIME:
                    {
                        // Datetime defaults keep the raw value unformatted in the condition and in
                        // startTime and endTime.
                        defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Equal", value));
                        //新增字段显示内容
                        Map<String, Object> defaultDateTimeValue = new HashMap<String, Object>();
                        defaultDateTimeValue.put("value", DATE_CUSTOM);
                        defaultDateTimeValue.put("showValue", key.get("aliasDisplay"));
                        defaultDateTimeValue.put("showValue2", DATE_CUSTOM);
                        defaultDateTimeValue.put("startTime", value);
                        defaultDateTimeValue.put("endTime", value);
                        defaultValueMap.put(aliasTableName + "_" + name, defaultDateTimeValue);
                    }
                    break;
                    case TEXT:    
                    case TEXTAREA:
                        // Decimal columns and the "id" column use Equal; other text defaults use
                        // Like, so they match as substrings.
                        if (Enums.FieldType.DECIMAL.getKey().equals(String.valueOf(key.get("dbType")))) {
                            defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Equal", value));
                        } else {
                            if ("id".equals(name)) {
                                defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Equal", value));
                            } else {
                                defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Like", value));
                            }
                        }
                        
                        //新增字段显示内容,文本组件默认显示value
                        Map<String, Object> defaultTextValue = new HashMap<String, Object>();
                        defaultTextValue.put("value", value);
                        defaultTextValue.put("showValue", value);
                        defaultTextValue.put("showValue2", value);
                        defaultValueMap.put(aliasTableName + "_" + name, defaultTextValue);
                        break;
                    case MEMBER:
                        List<String> memberSelectValue = new ArrayList<String>(1);
                        // Single member values become "Member|id" inside a one-element list, the
                        // shape a runtime single-select condition has.
                        String memberValue = "Member|" + String.valueOf(value);
                        memberSelectValue.add(memberValue);
                        defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Equal", memberSelectValue));
                        
                        //新增字段显示内容,人员组件默认显示值属性
                        V3xOrgMember orgMember = orgManager.getMemberById(Long.valueOf(String.valueOf(value)));
                        Map<String, Object> defaultMemberValue = new HashMap<String, Object>();
                        defaultMemberValue.put("value", memberValue);
                        // The member's name from orgManager is what is shown, while value and
                        // showValue2 keep the prefixed id.
                        defaultMemberValue.put("showValue", orgMember.getName());
                        defaultMemberValue.put("showValue2", memberValue);
                        defaultValueMap.put(aliasTableName + "_" + name, defaultMemberValue);
                        break;
                    case MULTIMEMBER:
                        String multiMemberValue = String.valueOf(value);
                        StringBuilder stringBuilder = new StringBuilder();
                        String multiMemberSelectValue;
                        StringBuilder multiMemberNameBulder = new StringBuilder();
                        // Comma-separated ids are rebuilt item by item; e.g. "1,2" gives
                        // "Member|1,Member|2" and names "A,B", looking each member up once.
                        if (multiMemberValue.contains(",")) {
                            String[] valueArray = multiMemberValue.split(",");
                            for (int i = 0; i < valueArray.length; i++) {
                                V3xOrgMember currentOrgMember = orgManager.getMemberById(Long.valueOf(valueArray[i]));
                                // The last item gets no trailing comma, which keeps ids and names
                                // aligned one to one.
                                if (i == (valueArray.length - 1)) {
                                    stringBuilder.append("Member|").append(valueArray[i]);
                                    multiMemberNameBulder.append(currentOrgMember.getName());
                                } else {
                                    stringBuilder.append("Member|").append(valueArray[i]).append(",");
                                    multiMemberNameBulder.append(currentOrgMember.getName()).append(",");
                                }
                            }
                            multiMemberSelectValue = stringBuilder.toString();
                        } else {
                            V3xOrgMember currentOrgMember = orgManager.getMemberById(Long.valueOf(multiMemberValue));
                            multiMemberNameBulder.append(currentOrgMember.getName());
                            multiMemberSelectValue = "Member|" + String.valueOf(value);
                        }
                        Map<String, Object> defaultMultiMemberValue = new HashMap<String, Object>();
                        defaultMultiMemberValue.put("value", multiMemberSelectValue);
                        defaultMultiMemberValue.put("showValue", multiMemberNameBulder.toString());
                        defaultMultiMemberValue.put("showValue2", multiMemberSelectValue);
                        defaultValueMap.put(aliasTableName + "_" + name, defaultMultiMemberValue);
                        
                        // Multi-member defaults are passed as one prefixed string with Like,
                        // unlike single members, which use Equal with a list.
                        defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Like", multiMemberSelectValue));
                        break;
                    case DEPARTMENT:
                        List<String> departmentSelectValue = new ArrayList<String>(1);
                        // Department defaults follow the member pattern: a one-element
                        // "Department|id" list with Equal, and the department name for display.
                        String departmentValue = "Department|" + String.valueOf(value);
                        departmentSelectValue.add(departmentValue);
                        defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Equal", departmentSelectValue));
                        
                        //新增字段显示内容,部门组件默认显示值属性
                        V3xOrgDepartment orgDepartment = orgManager.getDepartmentById(Long.valueOf(String.valueOf(value)));
                        Map<String, Object> defaultDepartMentValue = new HashMap<String, Object>();
                        defaultDepartMentValue.put("value", departmentValue);
                        defaultDepartMentValue.put("showValue", orgDepartment.getName());
                        defaultDepartMentValue.put("showValue2", departmentValue);
                        defaultValueMap.put(aliasTableName + "_" + name, defaultDepartMentValue);
                        break;
                    case MULTIDEPARTMENT:
                        StringBuilder stringMultiBuilder = new StringBuilder();
                        String multiDepartmentValue = String.valueOf(value);
                        String multiDepartmentSelectValue;
                        StringBuilder departmentNameBuilder = new StringBuilder();
                        if (multiDepartmentValue.contains(",")) {
                            String[] valueArray = multiDepartmentValue.split(",");
                            for (int i = 0; i < valueArray.length; i++) {
                                V3xOrgDepartment currentOrgDepartment = orgManager.getDepartmentById(Long.valueOf(valueArray[i]));
                                if (i == (valueArray.length - 1)) {
                                    stringMultiBuilder.append("Department|").append(valueArray[i]);
                                    departmentNameBuilder.append(currentOrgDepartment.getName());
                                } else {
                                    stringMultiBuilder.append("Department|").append(valueArray[i]).append(",");
                                    departmentNameBuilder.append(currentOrgDepartment.getName()).append(",");
                                }
                            }
                            multiDepartmentSelectValue = stringMultiBuilder.toString();
                        } else {
                            V3xOrgDepartment currentOrgDepartment = orgManager.getDepartmentById(Long.valueOf(multiDepartmentValue));
                            departmentNameBuilder.append(currentOrgDepartment.getName());
                            multiDepartmentSelectValue = "Department|" + String.valueOf(value);
                        }
                        defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Like", multiDepartmentSelectValue));
                        //新增字段显示内容,多部门默认显示值属性
                        Map<String, Object> defaultMultiDepartmentValue = new HashMap<String, Object>();
                        defaultMultiDepartmentValue.put("value", multiDepartmentSelectValue);
                        defaultMultiDepartmentValue.put("showValue", departmentNameBuilder.toString());
                        defaultMultiDepartmentValue.put("showValue2", multiDepartmentSelectValue);
                        defaultValueMap.put(aliasTableName + "_" + name, defaultMultiDepartmentValue);
                        break;
                    case POST:
                        // Post defaults add only a condition; they have no display entry in
                        // defaultValueMap.
                        List<String> postSelectValue = new ArrayList<String>(1);
                        postSelectValue.add("Post|" + String.valueOf(value));
                        defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Equal", postSelectValue));
                        break;
                    case MULTIPOST:
                        String postValue = String.valueOf(value);
                        // Both branches produce the same shape; the loop only adds "Post|" before
                        // each comma-separated id.
                        if (postValue.contains(",")) {
                            String[] valueArray = postValue.split(",");
                            StringBuilder stringPostBuilder = new StringBuilder();
                            String mulitPostSelectValue;
                            for (int i = 0; i < valueArray.length; i++) {
                                if (i == (valueArray.length - 1)) {
                                    stringPostBuilder.append("Post|").append(valueArray[i]);
                                } else {
                                    stringPostBuilder.append("Post|").append(valueArray[i]).append(",");
                                }
                            }
                            mulitPostSelectValue = stringPostBuilder.toString();
                            defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Like", mulitPostSelectValue));
                        } else {
                            String mulitPostSelectValue = "Post|" + String.valueOf(value);
                            defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Like", mulitPostSelectValue));
                        }
                        break;
                    case LEVEL:
                        List<String> levelSelectValue = new ArrayList<String>(1);
                        levelSelectValue.add("Level|" + String.valueOf(value));
                        defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Equal", levelSelectValue));
                        break;
                    case MULTILEVEL:
                        String levelValue = String.valueOf(value);
                        // Multi-level defaults use Equal on the joined prefixed string, while
                        // multi member, department, account and post use Like.
                        String multiLevelSelectValue;
                        if (levelValue.contains(",")) {
                            String[] valueArray = levelValue.split(",");
                            StringBuilder stringLevelBuilder = new StringBuilder();
                            for (int i = 0; i < valueArray.length; i++) {
                                if (i == (valueArray.length - 1)) {
                                    stringLevelBuilder.append("Level|").append(valueArray[i]);
                                } else {
                                    stringLevelBuilder.append("Level|").append(valueArray[i]).append(",");
                                }
                            }
                            multiLevelSelectValue = stringLevelBuilder.toString();
                        } else {
                            multiLevelSelectValue = "Level|" + String.valueOf(value);
                        }
                        defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Equal", multiLevelSelectValue));
                        break;
                    case ACCOUNT:
                        List<String> accountSelectValue = new ArrayList<String>(1);
                        // Account defaults follow the member pattern, using getAccountById for the
                        // display name.
                        accountSelectValue.add("Account|" + String.valueOf(value));
                        defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Equal", accountSelectValue));
                        //新增字段显示内容,单位组件默认显示值属性
                        V3xOrgAccount orgAccount = orgManager.getAccountById(Long.valueOf(String.valueOf(value)));
                        Map<String, Object> defaultAccountValue = new HashMap<String, Object>();
                        defaultAccountValue.put("value", "Account|" + String.valueOf(value));
                        defaultAccountValue.put("showValue", orgAccount.getName());
                        defaultAccountValue.put("showValue2", "Account|" + String.valueOf(value));
                        defaultValueMap.put(aliasTableName + "_" + name, defaultAccountValue);
                        break;
                    case MULTIACCOUNT:
                        String accountValue = String.valueOf(value);
                        StringBuilder stringAccountBuilder = new StringBuilder();
                        String multiAccountSelectValue;
                        StringBuilder accountNameBuilder = new StringBuilder();
                        // Each id in a comma list is looked up separately to build the shown
                        // names; e.g. "3,4" gives "Account|3,Account|4".
                        if (accountValue.contains(",")) {
                            String[] valueArray = accountValue.split(",");
                            for (int i = 0; i < valueArray.length; i++) {
                                V3xOrgAccount currentOrgAccount = orgManager.getAccountById(Long.valueOf(valueArray[i]));
                                if (i == (valueArray.length - 1)) {
                                    stringAccountBuilder.append("Account|").append(valueArray[i]);
                                    accountNameBuilder.append(currentOrgAccount.getName());
                                } else {
                                    stringAccountBuilder.append("Account|").append(valueArray[i]).append(",");
                                    accountNameBuilder.append(currentOrgAccount.getName()).append(",");
                                }
                            }
                            multiAccountSelectValue = stringAccountBuilder.toString();
                        } else {
                            V3xOrgAccount currentOrgAccount = orgManager.getAccountById(Long.valueOf(accountValue));
                            accountNameBuilder.append(currentOrgAccount.getName());
                            multiAccountSelectValue = "Account|" + String.valueOf(value);
                        }
                        defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Like", multiAccountSelectValue));
                        //新增字段显示内容,多单位默认显示值属性
                        Map<String, Object> defaultMultiAccountValue = new HashMap<String, Object>();
                        defaultMultiAccountValue.put("value", multiAccountSelectValue);
                        defaultMultiAccountValue.put("showValue", accountNameBuilder.toString());
                        defaultMultiAccountValue.put("showValue2", multiAccountSelectValue);
                        defaultValueMap.put(aliasTableName + "_" + name, defaultMultiAccountValue);
                        break;
                    default:
                        // Any other type keeps the raw value for the condition and for all three
                        // display entries.
                        Map<String, Object> defaultValue = new HashMap<String, Object>();
                        defaultValue.put("value", value);
                        defaultValue.put("showValue", value);
                        defaultValue.put("showValue2", value);
                        defaultValueMap.put(aliasTableName + "_" + name, defaultValue);
                        defaultConditions.add(FormSearchUtil.getCondition(aliasTableName, name, "Equal", value));
                        break;
                }
            }
        }
        return defaultConditions;
    }

    /**
     * Rewrites runtime user conditions into the shape the report query expects: fields are
     * resolved through formBean, or through the "magicCAP3FormBean" thread-context form when
     * formBean is null. Dates become text, enum lists become comma ids (splitting off a blank
     * choice into a second null condition), org lists lose their "Type|" prefixes, and every
     * output map passes through conversionOperation exactly once. Input maps are changed in place
     * and returned inside a new list.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getUserConditions(FormBean formBean, List<Map<String, Object>> userConditions) {
        List<Map<String, Object>> userConditionList = new ArrayList<Map<String, Object>>();
        if (userConditions == null) {
            return userConditionList;
        }
        Map<String, Object> userCondition = null;
        for (Iterator<Map<String, Object>> iterator = userConditions.iterator(); iterator.hasNext();) {
            userCondition = iterator.next();

            String fieldName = "";
            String key = "";

            // fieldName becomes the resolved field's name and key its input-type key; both drive
            // the branch choice below.
            if (formBean != null) {
                FormFieldBean formFieldBean = formBean.getFieldBeanByName((String) userCondition.get("fieldName"), true);
                fieldName = formFieldBean.getName();
                key = formFieldBean.getInputTypeEnum().getKey();
            } else {
                // 从线程上下文获取 CAP3 表单
                com.rentedex.ctp.form.bean.FormBean formBean3 = (com.rentedex.ctp.form.bean.FormBean) AppContext
                        .getThreadContext("magicCAP3FormBean");
                com.rentedex.ctp.form.bean.FormFieldBean formFieldBean = formBean3
                        .getFieldBeanByName((String) userCondition.get("fieldName"), true);
                fieldName = formFieldBean.getName();
                // CAP3 forms give the input type through getFinalInputType(true) and CAP4 forms
                // through getInputTypeEnum().getKey(); the comparisons below use the CAP4 keys for
                // both.
                key = formFieldBean.getFinalInputType(true);
            }

            // 三个状态 改作枚举
            if (Enums.MasterTableField.state.getKey().equals(fieldName)
                    || Enums.MasterTableField.ratifyflag.getKey().equals(fieldName)
                    || Enums.MasterTableField.finishedflag.getKey().equals(fieldName)) {
                // The state, ratifyflag and finishedflag master columns are handled as CUSTOMENUM
                // whatever their real input type, so their list values are read from "value"
                // instead of "id".
                key = ReportConstants.FieldComType.CUSTOMENUM.getComName();
            }

            // Date values are turned into "yyyy-MM-dd" text; any value that is already text or
            // null is passed on as it is.
            if (key.equals(FormFieldComEnum.EXTEND_DATE.getKey())) {
                Object fieldValue = userCondition.get("fieldValue");
                if (fieldValue != null) {
                    if (fieldValue instanceof Date) {
                        Date date = (Date) fieldValue;
                        userCondition.put("fieldValue", DateUtil.format(date, "yyyy-MM-dd"));
                    }
                }

                userConditionList.add(conversionOperation(userCondition));
            } else if (key.equals(FormFieldComEnum.EXTEND_DATETIME.getKey())) {
                Object fieldValue = userCondition.get("fieldValue");
                if (fieldValue != null) {
                    if (fieldValue instanceof Date) {
                        Date date = (Date) fieldValue;
                        userCondition.put("fieldValue", DateUtil.format(date, "yyyy-MM-dd HH:mm"));
                    }
                }

                userConditionList.add(conversionOperation(userCondition));
            } else if (key.equals(FormFieldComEnum.SELECT.getKey()) || key.equals(FormFieldComEnum.RADIO.getKey())
                    || key.equals(FormFieldComEnum.IMAGE_RADIO.getKey()) || key.equals(FormFieldComEnum.IMAGE_SELECT.getKey())) {
                Object fieldValue = userCondition.get("fieldValue");
                // A non-list value, e.g. text already holding ids, skips the join and goes
                // straight to operator conversion.
                if (fieldValue instanceof List) {
                    List<Map<String, Object>> enums = (List<Map<String, Object>>) fieldValue;
                    // A single option with blank id means "only empty values", so the condition is
                    // replaced by a null condition holding the same layout fields and an empty
                    // value.
                    if (enums.size() == 1 && Strings.isBlank((String) enums.get(0).get("id"))) {
                        userConditionList.add(conversionOperation(getNullCondition(userCondition)));
                    } else {
                        StringBuilder sb = new StringBuilder();
                        // A blank id is expected only as the last option; blank ids in other
                        // positions are joined like real ids.
                        Map<String, Object> lastEnum = enums.get(enums.size() - 1);
                        // With the blank last, the ids before it are joined; e.g. [3, 5, ""] gives
                        // fieldValue "3,5" and then a separate null condition.
                        if (Strings.isBlank((String) lastEnum.get("id"))) {
                            for (int i = 0; i < enums.size() - 1; i++) {
                                if (i == (enums.size() - 2)) {
                                    sb.append(enums.get(i).get("id"));
                                } else {
                                    sb.append(enums.get(i).get("id")).append(",");
                                }
                            }
                            // The closing bracket is saved for the null condition, so it closes
                            // the group after the second condition rather than after the first.
                            String rightChar = String.valueOf(userCondition.get("rightChar"));
                            userCondition.put("fieldValue", sb.toString());
                            userCondition.put("rightChar", "");
                            // The first condition keeps leftChar and drops rightChar; it is
                            // converted before the copy below is made.
                            userCondition.put("rowOperation","or");
                            userConditionList.add(conversionOperation(userCondition));

                            /**
                             *为列转行查询带空转换后的              
                             *                    (  (  age = 1 or age = 2  ) or 
                               (  age is null or age = ''  )  ) */
                            Map<String, Object> nullCondition = new HashMap<String, Object>();
                            // Copying after conversion gives the null condition the
                            // already-translated operator, so it is not passed through
                            // conversionOperation again.
                            nullCondition.putAll(userCondition);
                            nullCondition.put("rowOperation","and");
                            nullCondition.put("leftChar", "");
                            nullCondition.put("rightChar", rightChar);
                            // getNullCondition resets fieldValue to "", so the joined ids copied
                            // into nullCondition are not carried over.
                            userConditionList.add(getNullCondition(nullCondition));
                        } else {
                            // Without a blank choice all ids are joined into one comma list; e.g.
                            // [3, 5] gives "3,5".
                            for (int i = 0; i < enums.size(); i++) {
                                if (i == (enums.size() - 1)) {
                                    sb.append(enums.get(i).get("id"));
                                } else {
                                    sb.append(enums.get(i).get("id")).append(",");
                                }
                            }
                            userCondition.put("fieldValue", sb.toString());
                            userConditionList.add(conversionOperation(userCondition));
                        }
                    }
                } else {
                    userConditionList.add(conversionOperation(userCondition));
                }
            } else {
                if (key.equals(ReportConstants.FieldComType.CUSTOMENUM.getComName())) {
                    Object fieldValue = userCondition.get("fieldValue");
                    if (fieldValue instanceof List) {
                        List<Map<String, Object>> enums = (List<Map<String, Object>>) fieldValue;
                        // Custom enum options are read by "value" through String.valueOf, so a
                        // missing value reads as "null", which is not blank; otherwise the logic
                        // mirrors the select branch above.
                        if (enums.size() == 1 && Strings.isBlank(String.valueOf(enums.get(0).get("value")))) {
                            userConditionList.add(conversionOperation(getNullCondition(userCondition)));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            Map<String, Object> lastEnum = enums.get(enums.size() - 1);
                            // A blank last option is split off into a separate null condition, the
                            // same as for selects, with brackets and rowOperation moved the same
                            // way.
                            if (Strings.isBlank(String.valueOf(lastEnum.get("value")))) {
                                for (int i = 0; i < enums.size() - 1; i++) {
                                    if (i == (enums.size() - 2)) {
                                        sb.append(enums.get(i).get("value"));
                                    } else {
                                        sb.append(enums.get(i).get("value")).append(",");
                                    }
                                }
                                String rightChar = String.valueOf(userCondition.get("rightChar"));
                                userCondition.put("fieldValue", sb.toString());
                                userCondition.put("rightChar", "");
                                userCondition.put("rowOperation","or");
                                userConditionList.add(conversionOperation(userCondition));

                                /**
                                 *为列转行查询带空转换后的
                                 *                    (  (  age = 1 or age = 2  ) or
                                 (  age is null or age = ''  )  ) */
                                Map<String, Object> nullCondition = new HashMap<String, Object>();
                                nullCondition.putAll(userCondition);
                                nullCondition.put("rowOperation","and");
                                nullCondition.put("leftChar", "");
                                nullCondition.put("rightChar", rightChar);
                                userConditionList.add(getNullCondition(nullCondition));
                            } else {
                                for (int i = 0; i < enums.size(); i++) {
                                    if (i == (enums.size() - 1)) {
                                        sb.append(enums.get(i).get("value"));
                                    } else {
                                        sb.append(enums.get(i).get("value")).append(",");
                                    }
                                }
                                userCondition.put("fieldValue", sb.toString());
                                userConditionList.add(conversionOperation(userCondition));
                            }
                        }
                    } else {
                        userConditionList.add(conversionOperation(userCondition));
                    }
                } else if (key.equals(FormFieldComEnum.EXTEND_MEMBER.getKey())
                        || key.equals(FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey())) {
                    StringBuilder memberSb = new StringBuilder();
                    // List values such as ["Member|1","Member|2"] become "1,2"; the org branches
                    // below differ only in the prefix removed.
                    if (userCondition.get("fieldValue") instanceof List) {
                        List<String> values = (List<String>) userCondition.get("fieldValue");
                        for (int i = 0; i < values.size(); i++) {
                            if (i == (values.size() - 1)) {
                                memberSb.append(values.get(i).replaceAll("Member[|]", ""));
                            } else {
                                memberSb.append(values.get(i).replaceAll("Member[|]", "")).append(",");
                            }
                        }
                    } else {
                        // A non-list value must be a String here; blank or null text leaves the
                        // builder empty, so fieldValue becomes "".
                        String value = (String) userCondition.get("fieldValue");
                        if (Strings.isNotBlank(value)) {
                            memberSb.append(value.replaceAll("Member[|]", ""));
                        }
                    }
                    // fieldValue is always replaced, including with "" when nothing was selected.
                    userCondition.put("fieldValue", memberSb.toString());
                    userConditionList.add(conversionOperation(userCondition));
                } else if (key.equals(FormFieldComEnum.EXTEND_DEPARTMENT.getKey())
                        || key.equals(FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey())) {

                    StringBuilder departmentSb = new StringBuilder();
                    if (userCondition.get("fieldValue") instanceof List) {
                        List<String> values = (List<String>) userCondition.get("fieldValue");
                        for (int i = 0; i < values.size(); i++) {
                            if (i == (values.size() - 1)) {
                                departmentSb.append(values.get(i).replaceAll("Department[|]", ""));
                            } else {
                                departmentSb.append(values.get(i).replaceAll("Department[|]", "")).append(",");
                            }
                        }
                    } else {
                        String value = (String) userCondition.get("fieldValue");
                        if (Strings.isNotBlank(value)) {
                            departmentSb.append(value.replaceAll("Department[|]", ""));
                        }
                    }
                    userCondition.put("fieldValue", departmentSb.toString());
                    userConditionList.add(conversionOperation(userCondition));
                } else if (key.equals(FormFieldComEnum.EXTEND_POST.getKey())
                        || key.equals(FormFieldComEnum.EXTEND_MULTI_POST.getKey())) {
                    StringBuilder postSb = new StringBuilder();
                    if (userCondition.get("fieldValue") instanceof List) {
                        List<String> values = (List<String>) userCondition.get("fieldValue");
                        for (int i = 0; i < values.size(); i++) {
                            if (i == (values.size() - 1)) {
                                postSb.append(values.get(i).replaceAll("Post[|]", ""));
                            } else {
                                postSb.append(values.get(i).replaceAll("Post[|]", "")).append(",");
                            }
                        }
                    } else {
                        String value = (String) userCondition.get("fieldValue");
                        if (Strings.isNotBlank(value)) {
                            postSb.append(value.replaceAll("Post[|]", ""));
                        }
                    }
                    userCondition.put("fieldValue", postSb.toString());
                    userConditionList.add(conversionOperation(userCondition));

                } else if (key.equals(FormFieldComEnum.EXTEND_LEVEL.getKey())
                        || key.equals(FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey())) {
                    StringBuilder levelSb = new StringBuilder();
                    if (userCondition.get("fieldValue") instanceof List) {
                        List<String> values = (List<String>) userCondition.get("fieldValue");
                        for (int i = 0; i < values.size(); i++) {
                            if (i == (values.size() - 1)) {
                                levelSb.append(values.get(i).replaceAll("Level[|]", ""));
                            } else {
                                levelSb.append(values.get(i).replaceAll("Level[|]", "")).append(",");
                            }
                        }
                    } else {
                        String value = (String) userCondition.get("fieldValue");
                        if (Strings.isNotBlank(value)) {
                            levelSb.append(value.replaceAll("Level[|]", ""));
                        }
                    }
                    userCondition.put("fieldValue", levelSb.toString());
                    userConditionList.add(conversionOperation(userCondition));

                } else if (key.equals(FormFieldComEnum.EXTEND_ACCOUNT.getKey())
                        || key.equals(FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey())) {
                    StringBuilder accountSb = new StringBuilder();
                    if (userCondition.get("fieldValue") instanceof List) {
                        List<String> values = (List<String>) userCondition.get("fieldValue");
                        for (int i = 0; i < values.size(); i++) {
                            if (i == (values.size() - 1)) {
                                accountSb.append(values.get(i).replaceAll("Account[|]", ""));
                            } else {
                                accountSb.append(values.get(i).replaceAll("Account[|]", "")).append(",");
                            }
                        }
                    } else {
                        String value = (String) userCondition.get("fieldValue");
                        if (Strings.isNotBlank(value)) {
                            accountSb.append(value.replaceAll("Account[|]", ""));
                        }
                    }
                    userCondition.put("fieldValue", accountSb.toString());
                    userConditionList.add(conversionOperation(userCondition));

                } else {
                    userConditionList.add(conversionOperation(userCondition));
                }
            }
        }
        return userConditionList;
    }

    /**
     * Maps operation names to SQL operators in the given map and returns that same map; anything
     * unrecognised, including null, becomes "=". Only "Include" is matched without regard to case.
     * A second pass is not neutral: "Like" becomes "like" on the first call, and "like" becomes
     * "=" on the next, so each map should be converted once.
     */
    public static Map<String, Object> conversionOperation(Map<String, Object> userCondition) {
        if ("Like".equals(userCondition.get("operation"))) {
            userCondition.put("operation", "like");
        } else if ("Equal".equals(userCondition.get("operation"))) {
            userCondition.put("operation", "=");
        } else if ("NotEqual".equals(userCondition.get("operation"))) {
            userCondition.put("operation", "<>");
        } else if ("Less".equals(userCondition.get("operation"))) {
            userCondition.put("operation", "<");
        } else if ("LessEqual".equals(userCondition.get("operation"))) {
            userCondition.put("operation", "<=");
        } else if ("GreatEqual".equals(userCondition.get("operation"))) {
            userCondition.put("operation", ">=");
        } else if ("Greater".equals(userCondition.get("operation"))) {
            userCondition.put("operation", ">");
        } else if ("NotLike".equals(userCondition.get("operation"))) {
            userCondition.put("operation", "not_like");
        } else if ("Include".equalsIgnoreCase(String.valueOf(userCondition.get("operation")))) {
            userCondition.put("operation", "include");
        } else {
            userCondition.put("operation", "=");
        }
        return userCondition;
    }

    /**
     * Builds a fresh map that keeps the layout fields (alias, row operator, brackets, field,
     * operation) and sets an empty fieldValue, the form used to search for blank values; the input
     * map is not changed.
     */
    private static Map<String, Object> getNullCondition(Map<String, Object> userCondition) {
        Map<String, Object> condition = new HashMap<String, Object>();
        condition.put("aliasTableName", userCondition.get("aliasTableName"));
        condition.put("rowOperation", userCondition.get("rowOperation"));
        condition.put("fieldName", userCondition.get("fieldName"));
        condition.put("rightChar", userCondition.get("rightChar"));
        condition.put("leftChar", userCondition.get("leftChar"));
        condition.put("operation", userCondition.get("operation"));
        condition.put("fieldValue", "");
        return condition;
    }

    /**
     * Default-condition template used by the report and filter helpers: joined with "and" and
     * wrapped in its own "(" and ")", so each condition stands as one bracketed term.
     */
    private static Map<String, Object> getCondition(String aliasTableName, String fieldName, String operation,
                                                    Object fieldValue) {
        Map<String, Object> condition = new HashMap<String, Object>();
        condition.put("aliasTableName", aliasTableName);
        condition.put("rowOperation", "and");
        condition.put("fieldName", fieldName);
        condition.put("leftChar", "(");
        condition.put("rightChar", ")");
        condition.put("operation", operation);
        condition.put("fieldValue", fieldValue);
        return condition;
    }

    /**
     * 获取筛选字段的默认条件
     */
    public static List<Map<String, Object>> getFilterFieldsDefaultCondition(FormBean formBean,
                                                                            FormBindAuthBean bindAuthBean) throws BusinessException {
        // Builds default filter conditions from each bound search field's "defaultValJOSN" ext
        // attribute; unlike the report defaults, the operations here are already SQL forms ("=",
        // ">=", "<=", "like", "include").
        List<Map<String, Object>> conditions = new ArrayList<Map<String, Object>>();
        // 如果有筛选字段 则添加默认查询条件
        List<SimpleObjectBean> searchFields = bindAuthBean.getSearchFieldList();
        // Fields that getFormFieldBean cannot resolve are skipped, and line-number fields never
        // get a default.
        for (SimpleObjectBean simpleObjectBean : searchFields) {
            FormFieldBean formFieldBean = getFormFieldBean(formBean, simpleObjectBean);
            if (null != formFieldBean) {
                if (!FormFieldComEnum.LINE_NUMBER.getKey().equals(formFieldBean.getInputType())) {
                    FormFieldComEnum formFieldComEnum = FormFieldComEnum.getEnumByKey(formFieldBean.getInputType());
                    // The parsed JSON is read without a null check, so every resolved search field
                    // other than a line-number field needs this ext attribute.
                    Map<String, Object> defaultValueJson = JSONUtil.parseJSONString(simpleObjectBean.getExtAttr("defaultValJOSN"), Map.class);
                    switch (formFieldComEnum) {
                        case CHECKBOX:
                            /** checkbox true false */
                            if (defaultValueJson.get("isSettingDefaultVal") != null) {
                                // The flag is compared to the string "true", so a JSON boolean
                                // true fails the comparison and adds no condition.
                                if ("true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                                    String defaultVal = (String) defaultValueJson.get("defaultVal");
                                    // A default of "0" adds no condition (compared ignoring case),
                                    // so only other checkbox defaults filter rows.
                                    if (!"0".equalsIgnoreCase(defaultVal)) {
                                        conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(), "=", defaultVal));
                                    }
                                }
                            }
                            break;
                        case EXTEND_DATE:
                            // 时间范围
                            if (defaultValueJson.get("defaultCheckFirst") != null) {
                                // Only when defaultCheckFirst is the string "1" is the first entry
                                // of dateTimeYzxxValue.rightArray used as a preset range.
                                if ("1".equals(defaultValueJson.get("defaultCheckFirst"))) {
                                    Map<String, Object> dateTimeYzxxValueJson = (Map<String, Object>) defaultValueJson.get("dateTimeYzxxValue");
                                    if (dateTimeYzxxValueJson != null) {
                                        List<Map<String, String>> rightArray = (List<Map<String, String>>) dateTimeYzxxValueJson.get("rightArray");
                                        // A missing rightArray would throw here; an empty one adds
                                        // nothing.
                                        if (rightArray.size() >= 1) {
                                            Map<String, String> firstJson = rightArray.get(0);
                                            // Only keys that DateTime4CustomSelect knows produce
                                            // conditions; any other first value is ignored.
                                            CustomSelectEnums.DateTime4CustomSelect dateTime4CustomSelect = CustomSelectEnums.DateTime4CustomSelect.getEnumByKey(firstJson.get("value"));
                                            if (dateTime4CustomSelect != null) {
                                                // The preset gives [start, end]; each end that is
                                                // present becomes its own >= or <= condition, so an
                                                // open range adds one.
                                                Date[] datas = dateTime4CustomSelect.getTimeValue();
                                                Date startDate = datas[0];
                                                if (startDate != null) {
                                                    // Date fields compare on day text, while the
                                                    // datetime branch below formats to seconds.
                                                    Object date =  DateUtil.format(startDate, "yyyy-MM-dd");
                                                    conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(), ">=",date));
                                                }

                                                Date endDate = datas[1];
                                                if (endDate != null) {
                                                    Object date =  DateUtil.format(endDate, "yyyy-MM-dd");
                                                    conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(), "<=",date));
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                            break;
                        case EXTEND_DATETIME:
                            // 时间范围
                            if (defaultValueJson.get("defaultCheckFirst") != null) {
                                if ("1".equals(defaultValueJson.get("defaultCheckFirst"))) {
                                    Map<String, Object> dateTimeYzxxValueJson = (Map<String, Object>) defaultValueJson.get("dateTimeYzxxValue");
                                    if (dateTimeYzxxValueJson != null) {
                                        List<Map<String, String>> rightArray = (List<Map<String, String>>) dateTimeYzxxValueJson.get("rightArray");
                                        if (rightArray.size() >= 1) {
                                            Map<String, String> firstJson = rightArray.get(0);
                                            CustomSelectEnums.DateTime4CustomSelect dateTime4CustomSelect = CustomSelectEnums.DateTime4CustomSelect.getEnumByKey(firstJson.get("value"));
                                            if (dateTime4CustomSelect != null) {
                                                Date[] datas = dateTime4CustomSelect.getTimeValue();
                                                Date startDate = datas[0];
                                                if (startDate != null) {
                                                    Object date =  DateUtil.format(startDate, "yyyy-MM-dd HH:mm:ss");
                                                    conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(), ">=",date));
                                                }

                                                Date endDate = datas[1];
                                                if (endDate != null) {
                                                    Object date =  DateUtil.format(endDate, "yyyy-MM-dd HH:mm:ss");
                                                    conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(), "<=",date));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;

                        case TEXT:
                        case TEXTAREA:
                            // 是否数字类型
                            if (defaultValueJson.get("isSettingDefaultVal") != null) {
                                if ("true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                                    String showValue = "";
                                    String defaultVal = (String) defaultValueJson.get("defaultVal");
                                    // For "extend" defaults the value names a variable: FormulaVar
                                    // gives getValue(), and SystemVar4CustomSelect gives
                                    // getIdValue(), which wins when both match.
                                    if ("extend".equals(defaultValueJson.get("defaultType"))) {
                                        FormulaEnums.FormulaVar formulaVar = FormulaEnums.FormulaVar.getEnumByKey(defaultVal);
                                        CustomSelectEnums.SystemVar4CustomSelect systemVar4CustomSelect = CustomSelectEnums.SystemVar4CustomSelect.getEnumByKey(defaultVal);
                                        if (formulaVar != null) {
                                            showValue = formulaVar.getValue();
                                        }
                                        if (systemVar4CustomSelect != null) {
                                            showValue = systemVar4CustomSelect.getIdValue();
                                        }
                                    } else {
                                        // A plain default is used unchanged as the shown value.
                                        showValue = defaultVal;
                                    }
                                    // Decimal fields get >= and <= on the same value, which
                                    // together act as equality; other text uses like.
                                    if (Enums.FieldType.DECIMAL.getKey().equals(formFieldBean.getFieldType())) {
                                        conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(), ">=", showValue));
                                        conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(), "<=", showValue));
                                    } else {
                                        conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(), "like", showValue));
                                    }
                                }
                            }
                            break;
                        case EXTEND_ACCOUNT:
                        case EXTEND_MEMBER:
                        case EXTEND_MULTI_ACCOUNT:
                        case EXTEND_MULTI_MEMBER:
                            if (defaultValueJson.get("isSettingDefaultVal") != null) {
                                if ("true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                                    String showValue = "";
                                    String defaultVal = (String) defaultValueJson.get("defaultVal");
                                    if ("extend".equals(defaultValueJson.get("defaultType"))) {
                                        FormulaEnums.FormulaVar formulaVar = FormulaEnums.FormulaVar.getEnumByKey(defaultVal);
                                        CustomSelectEnums.SystemVar4CustomSelect systemVar4CustomSelect = CustomSelectEnums.SystemVar4CustomSelect.getEnumByKey(defaultVal);
                                        if (formulaVar != null) {
                                            showValue = formulaVar.getValue();
                                        }
                                        if (systemVar4CustomSelect != null) {
                                            showValue = systemVar4CustomSelect.getIdValue();
                                        }
                                        // Single member and account fields compare with "=", and
                                        // their multi-select forms use "include", because a multi
                                        // column can hold several ids.
                                        if (FormFieldComEnum.EXTEND_MEMBER.getKey().equals(formFieldComEnum.getKey()) || FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(formFieldComEnum.getKey())) {
                                            conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(), "=", showValue));
                                        } else {
                                            conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(), "include", showValue));
                                        }

                                    } else {
                                        // Hand-picked org defaults take their ids from handOrgIds,
                                        // not defaultVal.
                                        showValue = (String) defaultValueJson.get("handOrgIds");
                                        if (FormFieldComEnum.EXTEND_MEMBER.getKey().equals(formFieldComEnum.getKey()) || FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(formFieldComEnum.getKey())) {
                                            conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(),"=", showValue));
                                        } else {
                                            conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(), "include", showValue));
                                        }
                                    }
                                }
                            }
                            break;
                        case EXTEND_DEPARTMENT:
                        case EXTEND_MULTI_DEPARTMENT:
                            if (defaultValueJson.get("isSettingDefaultVal") != null) {
                                if ("true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                                    String showValue = "";
                                    String defaultVal = (String) defaultValueJson.get("defaultVal");
                                    if ("extend".equals(defaultValueJson.get("defaultType"))) {
                                        FormulaEnums.FormulaVar formulaVar = FormulaEnums.FormulaVar.getEnumByKey(defaultVal);
                                        CustomSelectEnums.SystemVar4CustomSelect systemVar4CustomSelect = CustomSelectEnums.SystemVar4CustomSelect.getEnumByKey(defaultVal);
                                        if (formulaVar != null) {
                                            showValue = formulaVar.getValue();
                                        }
                                        if (systemVar4CustomSelect != null) {
                                            showValue = systemVar4CustomSelect.getIdValue();
                                            // The current user's department, concurrent department
                                            // and superior department variables get the "|1"
                                            // marker, the one the search builder reads as "do not
                                            // add child departments".
                                            switch (systemVar4CustomSelect) {
                                                case org_currentUserDepartmentId:
                                                case org_currentUserJZDeptId:
                                                case org_currentUserSuperiorDeptId:
                                                    // Other system and formula variables keep their
                                                    // value without the suffix.
                                                    showValue = showValue + "|1";
                                                    break;
                                            }
                                        }
                                        conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(), "include", showValue));
                                    } else {
                                        // Hand-picked departments are used as stored, with no "|1"
                                        // added here.
                                        showValue = (String) defaultValueJson.get("handOrgIds");
                                        conditions.add(getCondition(formFieldBean.getOwnerTableName(), formFieldBean.getName(), "include", showValue));
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

            }
        }
        return conditions;
    }

    /**
     * Resolves a search field to its FormFieldBean: "table.field" names use the part after the
     * dot, bare names are tried as master-table fields, and a name containing "field" falls back
     * to a direct lookup.
     */
    public static FormFieldBean getFormFieldBean(FormBean formBean, SimpleObjectBean sob) {
        FormFieldBean formFieldBean = null;
        // E.g. "t1.field0001" looks up "field0001"; a name with more than one dot still uses only
        // the second part.
        if (sob.getName().indexOf(".") > -1) {
            String[] strs = sob.getName().split("[.]");
            formFieldBean = formBean.getFieldBeanByName(strs[1]);
        } else {
            // Master-table names such as state or start_date get their bean from the enum instead
            // of the form.
            Enums.MasterTableField mtf = Enums.MasterTableField.getEnumByKey(sob.getName());
            if (mtf != null) {
                formFieldBean = mtf.getFormFieldBean();
            }
        }
        // This fallback runs after both tries, so a dotted name that was not found is looked up
        // again by its full text.
        if(formFieldBean == null && sob.getName().indexOf("field") > -1){
        	formFieldBean = formBean.getFieldBeanByName(sob.getName());
        }
        return formFieldBean;
    }

    /**
     * 通过字段类型对值进行转换
     */
    public static Object dealValueByFieldInputType(FormFieldBean formFieldBean, Object value) {
        //对时间、部门类型进行转换
        Object resultValue = value;
        // Formats Date values by input type ("yyyy-MM-dd" for dates, "yyyy-MM-dd HH:mm:ss" for
        // datetimes); any other value or type is returned as it came.
        if (FormFieldComEnum.EXTEND_DATE.getKey().equals(formFieldBean.getInputType()) && value instanceof Date) {
            resultValue = DateUtil.format((Date) value, "yyyy-MM-dd");
        } else if (FormFieldComEnum.EXTEND_DATETIME.getKey().equals(formFieldBean.getInputType()) && value instanceof Date) {
            resultValue = DateUtil.format((Date) value, "yyyy-MM-dd HH:mm:ss");
        } else if ((FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(formFieldBean.getInputType())
                || FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(formFieldBean.getInputType())) && Strings.isNotBlank(String.valueOf(value))) {
            // Department values get "|1" on every id; String.valueOf means a null value reads as
            // "null", which is not blank and so becomes "null|1".
            StringBuilder sb = new StringBuilder();
            String valueString = String.valueOf(value);
            String[] values = valueString.split("[,]");
            for (int i = 0, j = values.length; i < j; i++) {
                if (i == (j - 1)) {
                    // E.g. "10,20" becomes "10|1,20|1", so these departments are later searched
                    // without their child departments.
                    sb.append(values[i]).append("|1");
                } else {
                    sb.append(values[i]).append("|1").append(",");
                }
            }
            resultValue = sb.toString();
        }
        return resultValue;
    }
}
