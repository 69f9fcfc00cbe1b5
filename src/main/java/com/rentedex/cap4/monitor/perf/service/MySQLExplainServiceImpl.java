/*
 * Builds a SQLExplainResult for MySQL from the EXPLAIN rows of MySQLExplainDao. analyze sums row
 * estimates and flags index use and full scans. analyzeIndex then cuts the SQL into one slice per
 * table, pulls condition, group by and order by columns from each slice with getAllFields, and
 * matches them against that table's indexes from MySQLIndexDao. Keyword matching is case-sensitive
 * and expects lowercase SQL.
 */
package com.rentedex.cap4.monitor.perf.service;

import com.rentedex.cap4.monitor.perf.dao.MySQLExplainDao;
import com.rentedex.cap4.monitor.perf.dao.MySQLExplainDaoImpl;
import com.rentedex.cap4.monitor.perf.dao.MySQLIndexDao;
import com.rentedex.cap4.monitor.perf.dao.MySQLIndexDaoImpl;
import com.rentedex.cap4.monitor.perf.po.ColumnIndexSuggest;
import com.rentedex.cap4.monitor.perf.po.IndexInfo;
import com.rentedex.cap4.monitor.perf.po.MySQLExplain;
import com.rentedex.cap4.monitor.perf.po.SQLExplain;
import com.rentedex.cap4.monitor.perf.po.SQLExplainResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Title MySQLExplainServiceImpl
 */
public class MySQLExplainServiceImpl implements SQLExplainService {

    /**
     * Both DAOs are built with the instance; nothing injects them.
     */
    private MySQLExplainDao explainDao = new MySQLExplainDaoImpl();

    private MySQLIndexDao indexDao = new MySQLIndexDaoImpl();

    /**
     * Captures an alphanumeric word followed by at most one whitespace and a comparison operator,
     * in, not or is; for where id = 1 it yields id.
     */
    private Pattern fieldsPattern = Pattern.compile("([a-zA-Z0-9]+)\\s?(?:=|!=|>|<|in|not|is|>=|<=|><|<>)");

    @Override
    public SQLExplainResult analyze(String sql) {
        // Null means EXPLAIN could not run, and analyze then returns null as well.
        List<SQLExplain> ses = explainDao.getSQLExplain(sql);
        if (ses != null) {
            SQLExplainResult ser = new SQLExplainResult();
            ser.setSql(sql);
            ser.setExplains(ses);
            ser.setNest(ses.size());
            Set<String> tables = new HashSet<String>();
            Set<String> indexs = new HashSet<String>();
            long rows = 0;
            for (SQLExplain tse : ses) {
                // The cast relies on MySQLExplainDaoImpl filling the list with MySQLExplain
                // objects.
                MySQLExplain se = (MySQLExplain) tse;
                if (se.getRows() != null) {
                    rows = rows + se.getRows();
                }
                if (se.getKey() != null) {
                    ser.setUseIndex(true);
                    indexs.add(se.getKey());
                }
                // Skips rows without an id and placeholders such as <derived2>, so only real table
                // names reach analyzeIndex.
                if (se.getId() != null && se.getTable() != null && !se.getTable().contains("<")) {
                    tables.add(se.getTable());

                    boolean indexScene = sql.contains("where") || sql.contains("order") || sql.contains("group");

                    // A full scan with no key counts as needing an index only when the SQL
                    // contains a lowercase where, order or group.
                    if ("ALL".equals(se.getType()) && se.getKey() == null && indexScene) {
                        ser.setNeedIndex(true);
                    }
                }
            }
            ser.setRows(rows);

            analyzeIndex(sql, ser, tables, indexs);

            if (ser.isUseIndex()) {
                // Example: 20000 rows and nest 2 give (30 + 500 * 20000 / 10000) * 2 = 2060, or
                // 20600 without any index; integer division means 10 rows contribute 0.
                ser.setNeedTime((30 + 500 * ser.getRows() / 10000) * ser.getNest());
            } else {
                ser.setNeedTime((30 + 500 * ser.getRows() / 10000) * ser.getNest() * 10);
            }
            return ser;
        }
        return null;
    }

    private void analyzeIndex(String sql, SQLExplainResult ser, Set<String> tables, Set<String> indexs) {
        int i = 1;
        int size = tables.size();
        for (String table : tables) {
            // 如果，嵌套了多条SQL则该段SQL之内的内容属于该表的操作，
            String tempSql = sql;
            if (i < size) {
                // The slice runs from the first occurrence of the table name to the next select
                // after it; the name must appear in the SQL and a select must follow it, or
                // substring throws.
                tempSql = sql.substring(sql.indexOf(table), sql.indexOf("select", sql.indexOf(table)));
            } else {
                tempSql = sql.substring(sql.indexOf(table), sql.length());
            }
            i = i + 1;
            // 分析该段SQL的字段，包括条件中的字段以及group by、order by里的字段名
            Set<String> fields = getAllFields(tempSql);
            List<IndexInfo> iis = indexDao.getIndexs(table);
            // Tables with no extracted fields or no indexes get no entry in the suggestion map.
            if (!fields.isEmpty() && !iis.isEmpty()) { // 该表存在字段查询
                if (ser.getTableIndexSuggests() == null) {
                    ser.setTableIndexSuggests(new HashMap<String, List<ColumnIndexSuggest>>());
                }
                ser.getTableIndexSuggests().put(table, new ArrayList<ColumnIndexSuggest>());
                for (String field : fields) {
                    ColumnIndexSuggest cis = new ColumnIndexSuggest();
                    cis.setTable(table);
                    cis.setColumn(field);
                    cis.setIndexs(new ArrayList<String>());
                    cis.setUseIndexs(new ArrayList<String>());
                    for (IndexInfo ii : iis) {
                        // Column names compare exactly; every matching index is listed, and it
                        // also counts as used only if EXPLAIN chose that key.
                        if (ii.getColumnName().equals(field)) {
                            cis.setHasIndex(true);
                            cis.getIndexs().add(ii.getIndexName());
                            if (indexs.contains(ii.getIndexName())) {
                                cis.getUseIndexs().add(ii.getIndexName());
                                cis.setUseIndex(true);
                            }
                        }
                    }
                    ser.getTableIndexSuggests().get(table).add(cis);
                }
            }
        }
    }

    private Set<String> getAllFields(String sql) {
        Set<String> fields = new HashSet<String>();
        Matcher matcher = fieldsPattern.matcher(sql);
        while (matcher.find()) {
            String field = matcher.group(1);
            fields.add(field);
        }

        // Group by columns end at having, else at order by, else at the end of the text; 8 is the
        // length of group by. Example: group by a, b order by c gives a and b.
        if (sql.contains("group by")) {
            int index = 0;
            if (sql.contains("having")) {
                index = sql.indexOf("having");
            } else if (sql.contains("order by")) {
                index = sql.indexOf("order by");
            } else {
                index = sql.length();
            }

            String tempSql = sql.substring(sql.indexOf("group by") + 8, index).replace("asc", "").replace("desc", "")
                    .replace(" ", "");
            String[] arr = tempSql.split(",");
            fields.addAll(Arrays.asList(arr));
        }
        if (sql.contains("order by")) {
            // Everything after order by, with spaces removed, is split on commas, so order by c, d
            // adds c and d.
            String tempSql = sql.substring(sql.indexOf("order by") + 8, sql.length()).replace(" ", "");
            String[] arr = tempSql.split(",");
            fields.addAll(Arrays.asList(arr));
        }
        return fields;
    }

}
