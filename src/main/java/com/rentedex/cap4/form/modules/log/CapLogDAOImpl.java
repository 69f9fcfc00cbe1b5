/*
 * Reads and writes the running and setting log tables. The save methods hand entities straight to
 * DBAgent. The two select methods build a query string and a named-parameter map together:
 * getConditionSql appends one AND clause for each usable filter entry while filling the same map.
 * getDateSql supplies the minute-precision date expression for the time-range filters on each
 * database. When findAll is present every row is fetched, otherwise fi is passed along. The delete
 * methods run plain SQL through a new JDBCAgent that is closed afterwards.
 */
package com.rentedex.cap4.form.modules.log;

import com.rentedex.cap4.form.po.CapRunningLog;
import com.rentedex.cap4.form.po.CapSettingLog;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.report.utils.ReportDBUtils;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

public class CapLogDAOImpl implements CapLogDAO {

    private static final Log logger = CtpLogFactory.getLog(CapLogDAOImpl.class);

    /**
     * Filter keys are spliced into the query as property names, so only identifier-shaped keys
     * become clauses; getConditionSql skips the rest.
     */
    private static final Pattern PROPERTY_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    @Override
    public void saveRunningLog(CapRunningLog log) throws BusinessException {
        DBAgent.save(log);
    }

    @Override
    public void saveAllRunningLog(List<CapRunningLog> list) throws BusinessException {
        DBAgent.saveAll(list);
    }

    @Override
    public void saveSettingLog(CapSettingLog log) throws BusinessException {
        DBAgent.save(log);
    }

    @Override
    public void saveAllSettingLog(List<CapSettingLog> list) throws BusinessException {
        DBAgent.saveAll(list);
    }

    @Override
    public List<Map<String, Object>> selectRunningLogByFlipInfo(FlipInfo fi, Map<String, Object> params) throws BusinessException, ParseException {
        Map<String, Object> p = new HashMap<>();
        StringBuilder sql = new StringBuilder();
        // A formId that is null, empty or 0 switches to the owner-scoped query; a non-numeric
        // formId makes Long.valueOf throw NumberFormatException before any query is built.
        if (params.get("formId") == null || "".equals(params.get("formId").toString()) || 0 == Long.valueOf(params.get("formId").toString())) {
            // 查找当前用户所属的运行记录
            Map<String, Object> cond = new HashMap<>(params);
            // formId is dropped here so a value of 0 does not add a cr.formId = :formId condition
            // to both halves.
            cond.remove("formId");
            // The first half returns logs of businesses owned by the current user, joined through
            // CapBizConfig.
            sql.append("SELECT new map(cr.id as id, cr.bizName as bizName, cr.formName as formName, cr.operateType as operateType, ");
            sql.append("cr.operator as operator, cr.operateDate as operateDate, cr.operatorOrgName as operatorOrgName, cr.creator as creator, ");
            sql.append("cr.createDate as createDate, cr.description as description, cr.ipAddress as ipAddress) FROM CapRunningLog cr, CapBizConfig cb ");
            sql.append("WHERE cb.id = cr.bizId and cb.ownerId = :ownerId");
            // getConditionSql runs for both halves of the UNION with the same map p, so each
            // clause appears twice while its parameter is written twice with the same value.
            sql.append(getConditionSql(p, cond));
            sql.append(" UNION ");
            sql.append("SELECT new map(cr.id as id, cr.bizName as bizName, cr.formName as formName, cr.operateType as operateType, ");
            sql.append("cr.operator as operator, cr.operateDate as operateDate, cr.operatorOrgName as operatorOrgName, cr.creator as creator, ");
            // The second half returns logs of forms the user owns through FormOwner, excluding any
            // form listed in CapBizConfigItem.
            sql.append("cr.createDate as createDate, cr.description as description, cr.ipAddress as ipAddress) FROM CapRunningLog cr, FormOwner fo ");
            sql.append("WHERE cr.formId = fo.formId ");
            sql.append(" AND cr.formId not in (select ccf.formId from CapBizConfigItem ccf )");
            sql.append(" AND fo.ownerId = :ownerId");
            sql.append(getConditionSql(p, cond));
            sql.append(" ORDER BY cr.operateDate DESC ");
            // Put after the conditions, so the current user's id overwrites any ownerId value that
            // getConditionSql stored from params.
            p.put("ownerId", AppContext.currentUserId());
        } else {
            sql.append("SELECT new map(cr.id as id, cr.bizName as bizName, cr.formName as formName, cr.operateType as operateType, ");
            sql.append("cr.operator as operator, cr.operateDate as operateDate, cr.operatorOrgName as operatorOrgName, cr.creator as creator, ");
            sql.append("cr.createDate as createDate, cr.description as description, cr.ipAddress as ipAddress) FROM CapRunningLog cr WHERE 1=1 ");
            // With a real formId every usable param, formId included, becomes a condition and no
            // owner check is applied.
            sql.append(getConditionSql(p, params));
            sql.append(" ORDER BY cr.operateDate DESC ");
        }
        // Any non-null findAll value, even "false", skips fi and fetches every row.
        if (params.get("findAll") != null) {
            return DBAgent.find(sql.toString(), p);
        }
        return DBAgent.find(sql.toString(), p, fi);
    }

    @Override
    public List<Map<String, Object>> selectSettingLogByFlipInfo(FlipInfo fi, Map<String, Object> params) throws BusinessException, ParseException {
        Map<String, Object> p = new HashMap<>();
        // Always owner-scoped: built like the running query without a formId, but it matches
        // resourceId to forms, selects resourceName and feeds the full params, formId included, to
        // both halves.
        StringBuilder sql = new StringBuilder();
        // 查找当前用户所属的设置记录
        sql.append("SELECT new map(cr.id as id, cr.bizName as bizName, cr.resourceName as resourceName, cr.operateType as operateType, ");
        sql.append("cr.operator as operator, cr.operateDate as operateDate, cr.operatorOrgName as operatorOrgName, cr.creator as creator, ");
        sql.append("cr.createDate as createDate, cr.description as description, cr.ipAddress as ipAddress) FROM CapSettingLog cr, CapBizConfig cb ");
        sql.append("WHERE cb.id = cr.bizId and cb.ownerId = :ownerId");
        sql.append(getConditionSql(p, params));
        sql.append(" UNION ");
        sql.append("SELECT new map(cr.id as id, cr.bizName as bizName, cr.resourceName as resourceName, cr.operateType as operateType, ");
        sql.append("cr.operator as operator, cr.operateDate as operateDate, cr.operatorOrgName as operatorOrgName, cr.creator as creator, ");
        sql.append("cr.createDate as createDate, cr.description as description, cr.ipAddress as ipAddress) FROM CapSettingLog cr, FormOwner fo ");
        sql.append("WHERE cr.resourceId = fo.formId ");
        sql.append(" AND cr.resourceId not in (select ccf.formId from CapBizConfigItem ccf )");
        sql.append(" AND fo.ownerId = :ownerId");
        sql.append(getConditionSql(p, params));
        sql.append(" ORDER BY cr.operateDate DESC ");
        // Put last for the same reason as in the running query: it overwrites any ownerId taken
        // from params.
        p.put("ownerId", AppContext.currentUserId());
        if (params.get("findAll") != null) {
            return DBAgent.find(sql.toString(), p);
        }
        return DBAgent.find(sql.toString(), p, fi);
    }

    /**
     * Appends one AND clause per usable entry of params and stores the value to bind in sqlParam
     * under the same name, converted to the type the property needs; returns "" when params is
     * null or no entry qualifies.
     */
    private String getConditionSql(Map<String, Object> sqlParam, Map<String, Object> params) {
        StringBuilder sql = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> map : params.entrySet()) {
                String key = map.getKey();
                Object pValue = map.getValue();
                // findAll only switches paging and bizId is not filtered here, so neither yields a
                // clause.
                if ("findAll".equals(key) || "bizId".equals(key)) {
                    continue;
                }
                if (pValue == null) {
                    continue;
                }
                // Strings that are empty or only whitespace count as no filter.
                if (Strings.isBlank(String.valueOf(pValue))) {
                    continue;
                }
                if (key == null || !PROPERTY_NAME.matcher(key).matches()) {
                    continue;
                }
                sql.append(" AND ");
                if ("beginoperatime".equals(key)) {
                    if (ReportDBUtils.isSQLServerRuntime()) {
                        // DATEDIFF(Mi, field, param) <= 0 holds when the parameter is at or before
                        // the field to the minute, so the field is at or after begin; style 120
                        // reads the parameter as yyyy-mm-dd hh:mi:ss.
                        sql.append("DATEDIFF(Mi, cr.").append("operateDate").append(", CONVERT(datetime, :").append(key).append(",120)) <= 0");
                    } else {
                        // Elsewhere the column is formatted to minutes and compared as text with
                        // the raw parameter, so the parameter must have the same yyyy-MM-dd HH:mm
                        // shape for text order to match time order.
                        sql.append(getDateSql("operateDate", "cr.")).append(" >= :").append(key).append(" ");
                    }

                } else if ("endoperatime".equals(key)) {
                    if (ReportDBUtils.isSQLServerRuntime()) {
                        // Mirror of the begin case: >= 0 keeps rows whose field is at or before
                        // the end parameter.
                        sql.append("DATEDIFF(Mi, cr.").append("operateDate").append(", CONVERT(datetime, :").append(key).append(",120)) >= 0");
                    } else {
                        sql.append(getDateSql("operateDate", "cr.")).append(" <= :").append(key).append(" ");
                    }

                } else if ("begincreatetime".equals(key)) {
                    if (ReportDBUtils.isSQLServerRuntime()) {
                        sql.append("DATEDIFF(Mi, cr.").append("createDate").append(", CONVERT(datetime, :").append(key).append(",120)) <= 0");
                    } else {
                        sql.append(getDateSql("createDate", "cr.")).append(" >= :").append(key).append(" ");
                    }

                } else if ("endcreatetime".equals(key)) {
                    if (ReportDBUtils.isSQLServerRuntime()) {
                        sql.append("DATEDIFF(Mi, cr.").append("createDate").append(", CONVERT(datetime, :").append(key).append(",120)) >= 0");
                    } else {
                        sql.append(getDateSql("createDate", "cr.")).append(" <= :").append(key).append(" ");
                    }

                } else if ("creator".equals(key) || "operator".equals(key)) {
                    // The value is bound as a list of ids built further down.
                    sql.append("cr.").append(key).append(" IN (:").append(key).append(") ");

                } else if ("description".equals(key)) {
                    // Words split on single spaces become OR-ed likes, e.g. "a b" gives (
                    // cr.description like :description0 OR cr.description like :description1 OR
                    // 1<>1 ); the trailing 1<>1 closes the last OR without changing the result.
                    String[] descArr = pValue.toString().split(" ");
                    sql.append("(");
                    for (int i = 0; i < descArr.length; i++) {
                        sql.append(" cr.description like :").append(key).append(i).append(" OR");
                    }
                    sql.append(" 1<>1 )");
                } else if ("bizName".equals(key)) {
                    sql.append(" cr.bizName like :").append(key).append(" ");
                    // Wrapped in % before the generic put below, so the name matches anywhere in
                    // bizName.
                    pValue = "%" + pValue + "%";
                } else {
                    // Any other key becomes an equality on the property of the same name.
                    sql.append("cr.").append(key).append(" = :").append(key).append(" ");
                }
                // description is bound per word as %word% under description0, description1 and so
                // on, and continue skips the generic put so no :description parameter is added.
                if ("description".equals(key)) {
                    String[] descArr = pValue.toString().split(" ");
                    for (int i = 0; i < descArr.length; i++) {
                        sqlParam.put(key + i, "%" + descArr[i] + "%");
                    }
                    continue;
                } else if ("formId".equals(key) || "recordId".equals(key)) {
                    // Id properties are bound as Long; a non-numeric value throws
                    // NumberFormatException.
                    pValue = Long.parseLong(pValue + "");
                } else if ("creator".equals(key) || "operator".equals(key)) {
                    List<Long> list = new ArrayList<>();
                    // Each comma-separated item may be "label|id"; the part after the first | is
                    // used, otherwise the whole item, e.g. "A|12,34" gives [12, 34].
                    String[] temp = pValue.toString().split(",");
                    for (String t : temp) {
                        String[] ta = t.split("\\|");
                        list.add(Long.parseLong(ta.length > 1 ? ta[1] : ta[0]));
                    }
                    pValue = list;
                } else if ("operateType".equals(key)) {
                    // 日志类型
                    pValue = Integer.parseInt(String.valueOf(pValue));
                }
                // Date keys reach this put as the caller's value, unconverted.
                sqlParam.put(key, pValue);
            }
        }
        return sql.toString();
    }

    /**
     * 按数据库类型生成精确到分钟的日期格式化表达式
     */
    private String getDateSql(String fieldName, String prefix) {
        StringBuilder sql = new StringBuilder();
        // Oracle and DM share one TO_CHAR mask; SQL Server yields "" because its callers build
        // DATEDIFF instead; any database not matched falls through to MySQL's DATE_FORMAT.
        if (ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()) {
            //日期格式化oracle到（分）
            sql.append("TO_CHAR(").append(prefix).append(fieldName).append(",'yyyy-MM-dd hh24:mi')");
        } else if (ReportDBUtils.isSQLServerRuntime()) {
            //sqlServer由调用方使用DATEDIFF比较，不生成表达式
        } else if (ReportDBUtils.isPostgreSQLRuntime()) {
            //日期格式化postgreSQL到（分）
            sql.append("TO_CHAR(").append(prefix).append(fieldName).append(",'YYYY-MM-DD HH24:MI')");
        } else {
            //日期格式化mysql到（分）
            sql.append("DATE_FORMAT(").append(prefix).append(fieldName).append(",'%Y-%m-%d %H:%i')");
        }
        return sql.toString();
    }

    @Override
    public void deleteByFormId(Long formId) throws BusinessException {
        StringBuilder sql = new StringBuilder();
        // Deletes every running-log row of the form through JDBC instead of DBAgent.
        sql.append("delete from cap_running_log where form_id = ").append(formId);
        JDBCAgent jdbc = new JDBCAgent();
        try {
            logger.warn("删除表单运行日志"+formId);
            jdbc.execute(sql.toString());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            jdbc.close();
        }
    }

    @Override
    public void deleteByRecordId(Long recordId) throws BusinessException {
        StringBuilder sql = new StringBuilder();
        // Same steps as deleteByFormId, keyed on record_id.
        sql.append("delete from cap_running_log where record_id = ").append(recordId);
        JDBCAgent jdbc = new JDBCAgent();
        try {
            logger.warn("删除表单运行日志"+recordId);
            jdbc.execute(sql.toString());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }finally {
            jdbc.close();
        }
    }
}
