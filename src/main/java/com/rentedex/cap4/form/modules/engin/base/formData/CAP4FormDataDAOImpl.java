/*
 * Writes turn a bean into a column/value map through rowValues and dbValue, then run insertRow or
 * updateRow on one JDBCAgent per call, and saveSubRows deletes a record's sub rows that the bean
 * no longer lists before upserting the rest. Reads build FormDataMasterBean objects from master
 * rows, and loadSubRows fetches and attaches sub rows, splitting id lists into chunks of IN_SIZE.
 * Paged reads go through page and flipOrder and put the page into the FlipInfo. Structure methods
 * create tables, add or drop columns and manage indexes: they first collect statements while
 * reading the schema, then run them through executeAll on a new connection.
 */
package com.rentedex.cap4.form.modules.engin.base.formData;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTableIndexBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.Strings;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Form data in the form's own tables through plain SQL: the master table (formmain_*) holds one
 * row per record with the system columns of Enums.MasterTableField, each sub table (formson_*)
 * rows linked to the master by formmain_id and ordered by sort. Values always go as parameters;
 * table and column names come from form definitions and are checked to be plain names.
 */
public class CAP4FormDataDAOImpl implements CAP4FormDataDAO {

    private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormDataDAOImpl.class);

    /**
     * Accepts a plain name or a name qualified as table.column, e.g. "field0001" or
     * "formson_1.formmain_id"; "a.b.c", inner spaces or a leading digit do not match.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    /**
     * Finds ":name" markers for runNamedBatch and captures the name without the colon.
     */
    private static final Pattern NAMED_PARAM = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");

    /**
     * System column keys come from the enums so that the SQL built here uses the same names as the
     * bean row maps.
     */
    private static final String ID = Enums.MasterTableField.id.getKey();

    private static final String FORMMAIN_ID = Enums.SubTableField.formmain_id.getKey();

    private static final String SORT = Enums.SubTableField.sort.getKey();

    /**
     * Largest number of ids put in one "in (...)" list; longer lists are split, e.g. 1200 ids give
     * queries of 500, 500 and 200.
     */
    private static final int IN_SIZE = 500;

    // ------------------------------------------------------------------ base helpers

    private static String name(String n) throws BusinessException {
        // Trims before checking and returns the trimmed text, so " field0001 " is accepted as
        // "field0001"; null or any other text throws BusinessException before any SQL is built.
        if (n == null || !NAME.matcher(n.trim()).matches()) {
            throw new BusinessException("非法的表名或字段名：" + n);
        }
        return n.trim();
    }

    /**
     * Opens a fresh JDBCAgent per call and closes it in finally even when execute throws; a null
     * params list runs the statement with no parameters.
     */
    private static List<Map<String, Object>> query(String sql, List<?> params) throws SQLException {
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute(sql, params == null ? Collections.emptyList() : params);
            return jdbc.resultSetToList();
        } finally {
            jdbc.close();
        }
    }

    /**
     * Same as query but returns the count that execute gives, for delete and update statements.
     */
    private static int update(String sql, List<?> params) throws SQLException {
        JDBCAgent jdbc = new JDBCAgent();
        try {
            return jdbc.execute(sql, params == null ? Collections.emptyList() : params);
        } finally {
            jdbc.close();
        }
    }

    /**
     * Runs the statements in order on one connection and logs each; a failure leaves the later
     * statements unrun.
     */
    private static void executeAll(List<String> sqls) throws SQLException {
        JDBCAgent jdbc = new JDBCAgent();
        try {
            for (String sql : sqls) {
                LOGGER.info("表单数据表：" + sql);
                jdbc.execute(sql);
            }
        } finally {
            jdbc.close();
        }
    }

    /**
     * Builds n comma-separated "?", e.g. 3 gives "?,?,?"; 0 gives an empty string, so callers
     * check for empty lists first.
     */
    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * Reads count results whatever type the driver returns: null or blank gives 0, a Number is
     * truncated, and text is parsed as a decimal and truncated, e.g. "2.9" gives 2; non-numeric
     * text throws NumberFormatException.
     */
    private static int intValue(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        String s = String.valueOf(o).trim();
        return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
    }

    /** The columns a table has: its system columns and its fields. */
    private static Set<String> columnsOf(FormTableBean table) {
        // The linked set keeps system columns first, then fields in definition order; field names
        // are lowercased here so rowValues can match its lowercased row keys.
        Set<String> cols = new LinkedHashSet<String>();
        if (table.isMainTable()) {
            for (Enums.MasterTableField f : Enums.MasterTableField.values()) {
                cols.add(f.getKey());
            }
        } else {
            for (Enums.SubTableField f : Enums.SubTableField.values()) {
                cols.add(f.getKey());
            }
        }
        for (FormFieldBean f : table.getFields()) {
            cols.add(f.getName().toLowerCase());
        }
        return cols;
    }

    /**
     * Chooses the type that dbValue converts to: the field's own type, else the master system
     * column's type, else DECIMAL for any other name.
     */
    private static String columnType(FormTableBean table, String col) {
        FormFieldBean f = table.getFieldBeanByName(col);
        if (f != null) {
            return f.getFieldType();
        }
        Enums.MasterTableField m = Enums.MasterTableField.getEnumByKey(col);
        if (m != null) {
            return m.getFieldType().getKey();
        }
        return Enums.FieldType.DECIMAL.getKey();
    }

    /** The value as the column takes it: blanks of numbers and dates are null. */
    private static Object dbValue(FormTableBean table, String col, Object value) {
        if (value == null) {
            return null;
        }
        String type = columnType(table, col);
        boolean text = Enums.FieldType.VARCHAR.getKey().equalsIgnoreCase(type)
                || Enums.FieldType.LONGTEXT.getKey().equalsIgnoreCase(type);
        // A collection is joined with commas before any type rule, e.g. [1, 2] becomes "1,2"; a
        // text column keeps that text, and a DECIMAL column fails to parse it and stores null.
        if (value instanceof java.util.Collection<?>) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (java.util.Collection<?>) value) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(o);
            }
            value = sb.toString();
        }
        // Text columns take any value as its string form, so an empty string stays empty instead
        // of becoming null.
        if (text) {
            return value instanceof String ? value : String.valueOf(value);
        }
        // For columns that are not text, a blank string becomes null, e.g. "" or "  " in a date
        // column.
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        // DECIMAL text is parsed after trimming, e.g. " 12.50 " gives 12.50; text that is not a
        // number is stored as null, so the write does not fail.
        if (Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase(type) && value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Booleans go in as 1 or 0 for columns that are not text; a text column has already kept
        // "true" or "false" above.
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        return value;
    }

    /** Column -> value of a row for writing, only the table's columns. */
    private static Map<String, Object> rowValues(FormDataBean bean, FormTableBean table) {
        // Row map keys are lowercased to match columnsOf, so "Field0001" and "field0001" map to
        // one column and the later entry wins; keys that are not columns of the table are dropped.
        Set<String> cols = columnsOf(table);
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : bean.getRowData().entrySet()) {
            String col = e.getKey() == null ? null : e.getKey().toLowerCase();
            if (col != null && cols.contains(col)) {
                values.put(col, dbValue(table, col, e.getValue()));
            }
        }
        // The bean's id always replaces any id the row map held, because update and existence
        // checks use the bean's id.
        values.put(ID, bean.getId());
        if (bean instanceof FormDataSubBean) {
            FormDataSubBean sub = (FormDataSubBean) bean;
            // For a sub bean, formmain_id comes from the attached master when there is one,
            // otherwise from the bean's own formmain id; sort comes from the bean.
            values.put(FORMMAIN_ID, sub.getMasterData() != null ? sub.getMasterData().getId() : sub.getFormmainId());
            values.put(SORT, sub.getSort());
        }
        return values;
    }

    /**
     * Throws when the bean has no table, because the table supplies both the SQL table name and
     * the columns that may be written.
     */
    private static FormTableBean tableOf(FormDataBean bean) throws BusinessException {
        if (bean.getFormTable() == null) {
            throw new BusinessException("表单数据没有所属的表：" + bean.getId());
        }
        return bean.getFormTable();
    }

    /**
     * With no fields it selects "*"; otherwise id goes first, only once even if listed again, and
     * blank entries are skipped, e.g. ["field0002", "id"] gives "id,field0002".
     */
    private static String selectColumns(String[] fields) throws BusinessException {
        if (fields == null || fields.length == 0) {
            return "*";
        }
        Set<String> cols = new LinkedHashSet<String>();
        cols.add(ID);
        for (String f : fields) {
            if (Strings.isNotBlank(f)) {
                cols.add(name(f));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String c : cols) {
            sb.append(sb.length() == 0 ? "" : ",").append(c);
        }
        return sb.toString();
    }

    /**
     * Each entry is a column, optionally followed by a direction; only the second word is read and
     * anything but "desc" means ascending, e.g. ["field0001 desc", "sort"] gives " order by
     * field0001 desc,sort asc"; entries that are all blank give an empty string.
     */
    private static String orderBy(String[] orderBy) throws BusinessException {
        if (orderBy == null || orderBy.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" order by ");
        boolean first = true;
        for (String o : orderBy) {
            if (Strings.isBlank(o)) {
                continue;
            }
            String[] parts = o.trim().split("\\s+");
            String dir = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " desc" : " asc";
            sb.append(first ? "" : ",").append(name(parts[0])).append(dir);
            first = false;
        }
        return first ? "" : sb.toString();
    }

    /**
     * Columns are appended in the map's iteration order and the parameters are added in the same
     * loop, so placeholders and values stay aligned.
     */
    private static int insertRow(JDBCAgent jdbc, String table, Map<String, Object> values) throws SQLException, BusinessException {
        StringBuilder cols = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            cols.append(cols.length() == 0 ? "" : ",").append(name(e.getKey()));
            params.add(e.getValue());
        }
        return jdbc.execute("insert into " + name(table) + " (" + cols + ") values (" + placeholders(params.size()) + ")", params);
    }

    /**
     * Skips the id entry in any letter case, since id is the where key; if no other column remains
     * nothing runs and 0 is returned; the id parameter goes last to match "where id=?".
     */
    private static int updateRow(JDBCAgent jdbc, String table, Long id, Map<String, Object> values) throws SQLException, BusinessException {
        StringBuilder set = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (ID.equalsIgnoreCase(e.getKey())) {
                continue;
            }
            set.append(set.length() == 0 ? "" : ",").append(name(e.getKey())).append("=?");
            params.add(e.getValue());
        }
        if (params.isEmpty()) {
            return 0;
        }
        params.add(id);
        return jdbc.execute("update " + name(table) + " set " + set + " where id=?", params);
    }

    /**
     * Uses the caller's JDBCAgent so the check runs on the same connection as the write that
     * follows; reads the single count row as a map.
     */
    private static boolean exists(JDBCAgent jdbc, String table, Long id) throws SQLException, BusinessException {
        jdbc.execute("select count(1) c from " + name(table) + " where id=?", Collections.singletonList(id));
        Map<String, Object> row = jdbc.resultSetToMap();
        return intValue(row.get("c")) > 0;
    }

    private static FormDataMasterBean toMaster(Map<String, Object> row, FormTableBean table) {
        return new FormDataMasterBean(row, table);
    }

    /** Sub rows for the masters, each linked to its master (and added to it). */
    private static List<FormDataSubBean> loadSubRows(Map<Long, FormDataMasterBean> masters, FormTableBean sub)
            throws SQLException, BusinessException {
        List<FormDataSubBean> result = new ArrayList<FormDataSubBean>();
        if (masters.isEmpty()) {
            return result;
        }
        // Rows are grouped per master id as they are read; the query orders by formmain_id, sort,
        // id, so each master's list ends in sort order with ties broken by id.
        Map<Long, List<FormDataSubBean>> byMaster = new LinkedHashMap<Long, List<FormDataSubBean>>();
        List<Long> ids = new ArrayList<Long>(masters.keySet());
        for (int i = 0; i < ids.size(); i += IN_SIZE) {
            List<Long> part = ids.subList(i, Math.min(ids.size(), i + IN_SIZE));
            List<Map<String, Object>> rows = query("select * from " + name(sub.getTableName()) + " where " + FORMMAIN_ID
                    + " in (" + placeholders(part.size()) + ") order by " + FORMMAIN_ID + "," + SORT + ",id", part);
            for (Map<String, Object> row : rows) {
                // formmain_id may come back as any numeric type or as text, so it is converted to
                // a Long to match the map keys.
                Long mid = row.get(FORMMAIN_ID) == null ? null : Long.valueOf(intOrLong(row.get(FORMMAIN_ID)));
                FormDataMasterBean master = masters.get(mid);
                FormDataSubBean bean = new FormDataSubBean(row, sub, master);
                List<FormDataSubBean> list = byMaster.get(mid);
                if (list == null) {
                    list = new ArrayList<FormDataSubBean>();
                    byMaster.put(mid, list);
                }
                list.add(bean);
                result.add(bean);
            }
        }
        // Each master passed in gets a list for this sub table, an empty one when no rows were
        // found; the returned list holds the rows of all masters together.
        for (Map.Entry<Long, FormDataMasterBean> e : masters.entrySet()) {
            List<FormDataSubBean> list = byMaster.get(e.getKey());
            e.getValue().setSubData(sub.getTableName(), list == null ? new ArrayList<FormDataSubBean>() : list, true);
        }
        return result;
    }

    /**
     * Like intValue but keeps the long range, for ids; callers check for null first, since the
     * text "null" does not parse.
     */
    private static long intOrLong(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return new BigDecimal(String.valueOf(o).trim()).longValue();
    }

    // ------------------------------------------------------------------ write

    @Override
    @CAPFormDataCacheRemove
    public int insertOrUpdateMasterData(FormDataMasterBean masterBean) throws BusinessException, SQLException {
        FormTableBean masterTable = tableOf(masterBean);
        JDBCAgent jdbc = new JDBCAgent();
        // The master row is written first, then each sub table in the bean's map, all on one
        // connection; the count adds up affected rows, including sub rows that saveSubRows
        // deletes.
        int count = 0;
        try {
            Map<String, Object> values = rowValues(masterBean, masterTable);
            // An existence check by id chooses between update and insert, so the same bean can be
            // saved again and again.
            if (exists(jdbc, masterTable.getTableName(), masterBean.getId())) {
                count += updateRow(jdbc, masterTable.getTableName(), masterBean.getId(), values);
            } else {
                count += insertRow(jdbc, masterTable.getTableName(), values);
            }
            for (Map.Entry<String, List<FormDataSubBean>> e : masterBean.getSubTables().entrySet()) {
                count += saveSubRows(jdbc, masterBean, e.getKey(), e.getValue());
            }
        } finally {
            jdbc.close();
        }
        return count;
    }

    /** Writes a sub table's rows of a record: rows no longer present go, the others are upserted. */
    private int saveSubRows(JDBCAgent jdbc, FormDataMasterBean master, String tableName, List<FormDataSubBean> rows)
            throws SQLException, BusinessException {
        int count = 0;
        // keep holds the master id first and then the ids of rows that already have one, in
        // placeholder order, e.g. master 9 with rows 11 and 12 gives "delete ... where
        // formmain_id=? and id not in (?,?)" bound to [9, 11, 12].
        List<Object> keep = new ArrayList<Object>();
        keep.add(master.getId());
        StringBuilder notIn = new StringBuilder();
        if (rows != null) {
            for (FormDataSubBean row : rows) {
                if (row.getId() != null) {
                    keep.add(row.getId());
                    notIn.append(notIn.length() == 0 ? "?" : ",?");
                }
            }
        }
        // With no existing row id the statement deletes every sub row of the master in this table,
        // which also happens when rows is null.
        String del = "delete from " + name(tableName) + " where " + FORMMAIN_ID + "=?" + (notIn.length() > 0 ? " and id not in (" + notIn + ")" : "");
        count += jdbc.execute(del, keep);
        // A null list only clears the table; an empty list gets the same delete and then has
        // nothing to write.
        if (rows == null) {
            return count;
        }
        int sort = 1;
        for (FormDataSubBean row : rows) {
            // New ids are assigned only after the delete, so new rows were never in the keep list
            // and are inserted below.
            if (row.getId() == null) {
                row.setId(com.rentedex.ctp.util.UUIDLong.longUUID());
            }
            // Attaching the master makes rowValues write the master's id as formmain_id.
            row.setMasterData(master);
            // A row without a positive sort takes the number after the previous row's, e.g. sorts
            // 0, 5, 0 become 1, 5, 6.
            if (row.getSort() <= 0) {
                row.setSort(sort);
            }
            sort = row.getSort() + 1;
            FormTableBean table = row.getFormTable() != null ? row.getFormTable() : null;
            if (table == null) {
                throw new BusinessException("明细数据没有所属的表：" + tableName);
            }
            Map<String, Object> values = rowValues(row, table);
            if (exists(jdbc, tableName, row.getId())) {
                count += updateRow(jdbc, tableName, row.getId(), values);
            } else {
                count += insertRow(jdbc, tableName, values);
            }
        }
        return count;
    }

    @Override
    @CAPFormDataCacheRemove
    public int insertData(FormDataBean formDataBean) throws BusinessException, SQLException {
        // Inserts without checking whether the id is already stored.
        return insertData(Collections.singletonList(formDataBean), false);
    }

    @Override
    @CAPFormDataCacheRemove
    public int insertData(List<? extends FormDataBean> formDataBeanList) throws BusinessException, SQLException {
        return insertData(formDataBeanList, false);
    }

    /**
     * Inserts the rows (a master bean with its sub rows); with beforeCheckData, rows whose id is
     * already stored are skipped.
     */
    @Override
    @CAPFormDataCacheRemove
    public int insertData(List<? extends FormDataBean> formDataBeanList, boolean beforeCheckData) throws BusinessException, SQLException {
        if (formDataBeanList == null || formDataBeanList.isEmpty()) {
            return 0;
        }
        int count = 0;
        JDBCAgent jdbc = new JDBCAgent();
        try {
            for (FormDataBean bean : formDataBeanList) {
                if (bean == null) {
                    continue;
                }
                // Beans without an id get a new one here, so the caller's bean holds the stored id
                // afterwards.
                if (bean.getId() == null) {
                    bean.setId(com.rentedex.ctp.util.UUIDLong.longUUID());
                }
                FormTableBean table = tableOf(bean);
                // Without beforeCheckData every row is inserted; with it, a row whose id is found
                // is left as it is and not updated.
                if (!beforeCheckData || !exists(jdbc, table.getTableName(), bean.getId())) {
                    count += insertRow(jdbc, table.getTableName(), rowValues(bean, table));
                }
                // Sub rows are handled even when the master row was skipped as existing, and each
                // is checked on its own id.
                if (bean instanceof FormDataMasterBean) {
                    FormDataMasterBean master = (FormDataMasterBean) bean;
                    for (Map.Entry<String, List<FormDataSubBean>> e : master.getSubTables().entrySet()) {
                        // Sort numbering restarts at 1 for each sub table and follows the same
                        // rule as saveSubRows.
                        int sort = 1;
                        for (FormDataSubBean row : e.getValue()) {
                            if (row.getId() == null) {
                                row.setId(com.rentedex.ctp.util.UUIDLong.longUUID());
                            }
                            row.setMasterData(master);
                            if (row.getSort() <= 0) {
                                row.setSort(sort);
                            }
                            sort = row.getSort() + 1;
                            FormTableBean subTable = tableOf(row);
                            if (!beforeCheckData || !exists(jdbc, subTable.getTableName(), row.getId())) {
                                count += insertRow(jdbc, subTable.getTableName(), rowValues(row, subTable));
                            }
                        }
                    }
                }
            }
        } finally {
            jdbc.close();
        }
        return count;
    }

    /**
     * Runs one statement per value map; the statement names its values as ":column" (bound from
     * the map) or takes "?" bound from the map's values in order. With beforeCheckData, maps whose
     * "id" is already stored in the statement's table are skipped.
     */
    @Override
    public int insertData(String sql, List<Map<String, Object>> dataList, boolean beforeCheckData) throws BusinessException, SQLException {
        if (dataList == null || dataList.isEmpty()) {
            return 0;
        }
        String table = null;
        if (beforeCheckData) {
            // The table for the check is read from the statement's "insert into name"; if no such
            // text is found, no row is checked.
            Matcher m = Pattern.compile("(?i)insert\\s+into\\s+([A-Za-z0-9_]+)").matcher(sql);
            if (m.find()) {
                table = m.group(1);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : dataList) {
            // Rows without a value under the id key are always kept; each check is a separate
            // count query on its own connection, made before the batch runs.
            if (table != null && row.get(ID) != null) {
                if (intValue(query("select count(1) c from " + name(table) + " where id=?",
                        Collections.singletonList(intOrLong(row.get(ID)))).get(0).get("c")) > 0) {
                    continue;
                }
            }
            rows.add(row);
        }
        return runNamedBatch(sql, rows);
    }

    private static int runNamedBatch(String sql, List<Map<String, Object>> dataList) throws SQLException {
        List<String> names = new ArrayList<String>();
        Matcher m = NAMED_PARAM.matcher(sql);
        StringBuffer sb = new StringBuffer();
        // Each ":name" becomes "?" and its name is recorded in order, so a name used twice is
        // bound twice, e.g. "insert into t (id, f1) values (:id, :f1)" runs as "... values (?, ?)"
        // with names [id, f1].
        while (m.find()) {
            names.add(m.group(1));
            m.appendReplacement(sb, "?");
        }
        m.appendTail(sb);
        // The statement is parsed before the empty check, but no connection is opened for an empty
        // list.
        if (dataList.isEmpty()) {
            return 0;
        }
        JDBCAgent jdbc = new JDBCAgent();
        try {
            // The agent's batch calls run in a fixed order: prepare once, add one parameter list
            // per row, then execute.
            jdbc.batch1Prepare(sb.toString());
            for (Map<String, Object> row : dataList) {
                List<Object> params = new ArrayList<Object>();
                // With no named markers the map's values are bound in its iteration order, so the
                // map must iterate in the order of the "?" marks, as a LinkedHashMap does.
                if (names.isEmpty()) {
                    params.addAll(row.values());
                } else {
                    for (String n : names) {
                        // A name missing from the map is looked up again in lower case, and null
                        // is bound if neither key exists.
                        params.add(row.containsKey(n) ? row.get(n) : row.get(n.toLowerCase()));
                    }
                }
                jdbc.batch2Add(params);
            }
            return jdbc.batch3Execute();
        } finally {
            jdbc.close();
        }
    }

    @Override
    @CAPFormDataCacheRemove(byFormId = true, formBeanPosition = 2)
    public boolean deleteForm(Long formId, FormBean formBean) throws BusinessException, SQLException {
        // Returns false without touching the database when there is no form bean; otherwise drops
        // each of its tables if present, and formId appears only in the log line here.
        if (formBean == null) {
            return false;
        }
        List<String> sqls = new ArrayList<String>();
        for (FormTableBean t : formBean.getTableList()) {
            sqls.add("drop table if exists " + name(t.getTableName()));
        }
        executeAll(sqls);
        LOGGER.info("删除表单数据表：form " + formId + " " + formBean.getAllTableName());
        return true;
    }

    @Override
    public int delete(Long id, String dataTableName, String idName) throws BusinessException, SQLException {
        // Deletes by whatever id column the caller names, e.g. formmain_id to remove a record's
        // sub rows, as deleteMasterData does.
        return update("delete from " + name(dataTableName) + " where " + name(idName) + "=?", Collections.singletonList(id));
    }

    @Override
    public int delete(Long[] ids, String dataTableName, String idName) throws BusinessException, SQLException {
        // Ids are deleted in chunks of IN_SIZE and the affected counts are summed.
        if (ids == null || ids.length == 0) {
            return 0;
        }
        int count = 0;
        List<Long> all = Arrays.asList(ids);
        for (int i = 0; i < all.size(); i += IN_SIZE) {
            List<Long> part = all.subList(i, Math.min(all.size(), i + IN_SIZE));
            count += update("delete from " + name(dataTableName) + " where " + name(idName) + " in (" + placeholders(part.size()) + ")", part);
        }
        return count;
    }

    // ------------------------------------------------------------------ read

    @Override
    public FormDataMasterBean selectDataByMasterId(Long masterId, FormBean formBean, String[] fields) throws BusinessException, SQLException {
        // Returns null when the id, the form or its master table is missing, and also when no row
        // has the id.
        if (masterId == null || formBean == null || formBean.getMasterTableBean() == null) {
            return null;
        }
        FormTableBean masterTable = formBean.getMasterTableBean();
        // selectColumns keeps id in the column list, which the sub-row lookup below needs.
        List<Map<String, Object>> rows = query("select " + selectColumns(fields) + " from " + name(masterTable.getTableName()) + " where id=?",
                Collections.singletonList(masterId));
        if (rows.isEmpty()) {
            return null;
        }
        FormDataMasterBean master = toMaster(rows.get(0), masterTable);
        // A one-entry map lets the shared loadSubRows attach each sub table's rows to this master.
        Map<Long, FormDataMasterBean> one = new HashMap<Long, FormDataMasterBean>();
        one.put(master.getId(), master);
        for (FormTableBean sub : formBean.getSubTableBean()) {
            loadSubRows(one, sub);
        }
        return master;
    }

    @Override
    public FormDataMasterBean selectMasterDataById(Long masterDataId, FormTableBean masterTable, String[] orderBy) throws BusinessException, SQLException {
        // A null id is dropped by the array method, so it gives null here.
        List<FormDataMasterBean> list = selectMasterDataById(new Long[] { masterDataId }, masterTable, orderBy);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<FormDataMasterBean> selectMasterDataById(Long[] masterDataId, FormTableBean masterTable, String[] orderBy) throws BusinessException, SQLException {
        List<FormDataMasterBean> result = new ArrayList<FormDataMasterBean>();
        if (masterDataId == null || masterDataId.length == 0 || masterTable == null) {
            return result;
        }
        // Null ids are dropped; with more than IN_SIZE ids the order by applies within each chunk
        // only, and the chunks follow one another.
        List<Long> all = new ArrayList<Long>();
        for (Long id : masterDataId) {
            if (id != null) {
                all.add(id);
            }
        }
        for (int i = 0; i < all.size(); i += IN_SIZE) {
            List<Long> part = all.subList(i, Math.min(all.size(), i + IN_SIZE));
            List<Map<String, Object>> rows = query("select * from " + name(masterTable.getTableName()) + " where id in (" + placeholders(part.size()) + ")"
                    + orderBy(orderBy), part);
            for (Map<String, Object> row : rows) {
                result.add(toMaster(row, masterTable));
            }
        }
        return result;
    }

    @Override
    public List<FormDataMasterBean> selectMasterDataById(Long[] masterDataId, FormBean formBean, String[] orderBy) throws BusinessException, SQLException {
        // Masters are keyed by id in query order so loadSubRows can attach their sub rows; the
        // list returned is the same masters with their sub data now set.
        List<FormDataMasterBean> masters = selectMasterDataById(masterDataId, formBean.getMasterTableBean(), orderBy);
        Map<Long, FormDataMasterBean> byId = new LinkedHashMap<Long, FormDataMasterBean>();
        for (FormDataMasterBean m : masters) {
            byId.put(m.getId(), m);
        }
        for (FormTableBean sub : formBean.getSubTableBean()) {
            loadSubRows(byId, sub);
        }
        return masters;
    }

    @Override
    public List<FormDataMasterBean> selectMasterDataList(FlipInfo flipInfo, FormTableBean formTableBean, String[] headFields, String condition,
            String conditionValue, List conditionValueSet) throws BusinessException, SQLException {
        // When conditionValueSet is given it supplies all parameters and conditionValue is
        // ignored; otherwise conditionValue is bound only when the condition contains a "?".
        List<Object> params = new ArrayList<Object>();
        if (conditionValueSet != null) {
            params.addAll(conditionValueSet);
        } else if (conditionValue != null && condition != null && condition.contains("?")) {
            params.add(conditionValue);
        }
        // Without a FlipInfo sort field, rows come newest id first; the condition text goes into
        // the where clause as written.
        String sql = "select " + selectColumns(headFields) + " from " + name(formTableBean.getTableName())
                + (Strings.isNotBlank(condition) ? " where " + condition : "") + flipOrder(flipInfo, " order by id desc");
        return toMasters(page(sql, params, flipInfo), formTableBean, flipInfo);
    }

    @Override
    public List<FormDataMasterBean> selectMasterDataList(FlipInfo fi, FormTableBean ftb, String[] headFields, Map<String, Object> condition) throws BusinessException {
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        if (condition != null) {
            for (Map.Entry<String, Object> e : condition.entrySet()) {
                where.append(where.length() == 0 ? "" : " and ");
                // A null value becomes "is null", an empty collection "1=0" so no row matches, a
                // collection an in list of its elements as given, and any other value "=?"
                // converted by dbValue, e.g. {field0001: "", field0002: [1,2]} gives "field0001=?
                // and field0002 in (?,?)" with null first for a decimal field0001.
                if (e.getValue() == null) {
                    where.append(name(e.getKey())).append(" is null");
                } else if (e.getValue() instanceof java.util.Collection) {
                    java.util.Collection<?> c = (java.util.Collection<?>) e.getValue();
                    if (c.isEmpty()) {
                        where.append("1=0");
                    } else {
                        where.append(name(e.getKey())).append(" in (").append(placeholders(c.size())).append(")");
                        params.addAll(c);
                    }
                } else {
                    where.append(name(e.getKey())).append("=?");
                    params.add(dbValue(ftb, e.getKey(), e.getValue()));
                }
            }
        }
        String sql = "select " + selectColumns(headFields) + " from " + name(ftb.getTableName())
                + (where.length() > 0 ? " where " + where : "") + flipOrder(fi, " order by id desc");
        try {
            return toMasters(page(sql, params, fi), ftb, fi);
        } catch (SQLException e) {
            throw new BusinessException("查询表单数据失败：" + ftb.getTableName(), e);
        }
    }

    /**
     * The page goes into the FlipInfo; workflowNode is the where condition (with "?" taken from
     * param), blank for all rows.
     */
    @Override
    public void selectMasterDataList(FlipInfo fi, FormTableBean ftb, String workflowNode, List param) throws BusinessException, SQLException {
        List<Object> params = new ArrayList<Object>();
        if (param != null) {
            params.addAll(param);
        }
        // workflowNode goes into the where clause as written and its "?" take the values of param
        // in order; without a FlipInfo all rows are read.
        String sql = "select * from " + name(ftb.getTableName()) + (Strings.isNotBlank(workflowNode) ? " where " + workflowNode : "")
                + flipOrder(fi, " order by id desc");
        List<FormDataMasterBean> list = toMasters(page(sql, params, fi), ftb, fi);
        if (fi != null) {
            fi.setData(list);
        }
    }

    /**
     * A FlipInfo sort field replaces the default order entirely; its name is checked and anything
     * but "desc" sorts ascending, e.g. field "field0003" with order "DESC" gives " order by
     * field0003 desc".
     */
    private static String flipOrder(FlipInfo fi, String dflt) throws BusinessException {
        if (fi != null && Strings.isNotBlank(fi.getSortField())) {
            String dir = "desc".equalsIgnoreCase(fi.getSortOrder()) ? " desc" : " asc";
            return " order by " + name(fi.getSortField()) + dir;
        }
        return dflt;
    }

    /**
     * Without a FlipInfo every matching row is returned; with one, the agent's findByPaging reads
     * the page.
     */
    private static List<Map<String, Object>> page(String sql, List<Object> params, FlipInfo fi) throws SQLException {
        if (fi == null) {
            return query(sql, params);
        }
        JDBCAgent jdbc = new JDBCAgent();
        try {
            return jdbc.findByPaging(sql, params, fi);
        } finally {
            jdbc.close();
        }
    }

    /**
     * Each row becomes a master bean of the given table; with a FlipInfo the bean list is also
     * stored as its data.
     */
    private static List<FormDataMasterBean> toMasters(List<Map<String, Object>> rows, FormTableBean table, FlipInfo fi) {
        List<FormDataMasterBean> list = new ArrayList<FormDataMasterBean>();
        for (Map<String, Object> row : rows) {
            list.add(toMaster(row, table));
        }
        if (fi != null) {
            fi.setData(list);
        }
        return list;
    }

    @Override
    public List<FormDataSubBean> selectSubDataByMasterId(FormDataMasterBean masterBean, FormTableBean tableBean) throws BusinessException, SQLException {
        // The master bean gets this table's sub rows set on it as well as having them returned.
        Map<Long, FormDataMasterBean> one = new HashMap<Long, FormDataMasterBean>();
        one.put(masterBean.getId(), masterBean);
        return loadSubRows(one, tableBean);
    }

    @Override
    public List<FormDataSubBean> selectSubDataByMasterId(Map<String, FormDataMasterBean> subBeanMap, FormTableBean tableBean) throws BusinessException, SQLException {
        // The map's keys are ignored; masters without an id are skipped, and for two entries with
        // the same id the later bean is kept.
        Map<Long, FormDataMasterBean> masters = new LinkedHashMap<Long, FormDataMasterBean>();
        for (FormDataMasterBean m : subBeanMap.values()) {
            if (m != null && m.getId() != null) {
                masters.put(m.getId(), m);
            }
        }
        return loadSubRows(masters, tableBean);
    }

    @Override
    public List<Map<String, Object>> selectDataById(Long[] ids, FormTableBean tableBean, String[] headFields) throws BusinessException, SQLException {
        // Returns plain row maps instead of beans; headFields are checked as names, and id is
        // among the columns whenever any fields are given.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (ids == null || ids.length == 0) {
            return result;
        }
        List<Long> all = Arrays.asList(ids);
        for (int i = 0; i < all.size(); i += IN_SIZE) {
            List<Long> part = all.subList(i, Math.min(all.size(), i + IN_SIZE));
            result.addAll(query("select " + selectColumns(headFields) + " from " + name(tableBean.getTableName()) + " where id in ("
                    + placeholders(part.size()) + ")", part));
        }
        return result;
    }

    @Override
    public boolean updateData(Long id, String tableName, String columnName, Object dataValue) throws BusinessException, SQLException {
        // True when at least one row changed; the value is bound unconverted, unlike writes
        // through rowValues.
        return update("update " + name(tableName) + " set " + name(columnName) + "=? where id=?", Arrays.asList(dataValue, id)) > 0;
    }

    @Override
    public boolean updateData(Long id, String tableName, Map<String, Object> updateMap) throws BusinessException, SQLException {
        // A null or empty map returns false without opening a connection; keys are checked as
        // column names, and updateRow ignores an id key.
        if (updateMap == null || updateMap.isEmpty()) {
            return false;
        }
        JDBCAgent jdbc = new JDBCAgent();
        try {
            return updateRow(jdbc, tableName, id, updateMap) > 0;
        } finally {
            jdbc.close();
        }
    }

    @Override
    public int updateDataBatch(String sql, List<Map<String, Object>> dataList) {
        // SQLException is rethrown as IllegalStateException because this signature declares no
        // checked exceptions; a null list runs nothing.
        try {
            return runNamedBatch(sql, dataList == null ? new ArrayList<Map<String, Object>>() : dataList);
        } catch (SQLException e) {
            throw new IllegalStateException("批量更新表单数据失败：" + sql, e);
        }
    }

    /**
     * Updates each row's stored columns by id; with batchUpdate, rows with the same columns go in
     * one batch.
     */
    @Override
    @CAPFormDataCacheRemove
    public int updateDataBatch(List<? extends FormDataBean> dataList, FormTableBean formTable, boolean batchUpdate) throws BusinessException, SQLException {
        if (dataList == null || dataList.isEmpty()) {
            return 0;
        }
        int count = 0;
        JDBCAgent jdbc = new JDBCAgent();
        try {
            for (FormDataBean bean : dataList) {
                // A bean's own table takes priority over formTable; each bean is updated in turn
                // by id on one connection, writing the table columns its row map holds plus, for
                // sub beans, formmain_id and sort.
                FormTableBean table = bean.getFormTable() != null ? bean.getFormTable() : formTable;
                count += updateRow(jdbc, table.getTableName(), bean.getId(), rowValues(bean, table));
            }
        } finally {
            jdbc.close();
        }
        return count;
    }

    // ------------------------------------------------------------------ tables

    /** Creates the form's tables that do not exist yet (master and sub tables, with their fields). */
    @Override
    public void saveTable4Db(FormBean formBean) throws BusinessException {
        List<String> sqls = new ArrayList<String>();
        // The connection is opened only to read the database dialect for field column types, and
        // it is closed before the statements run.
        JDBCAgent jdbc = new JDBCAgent();
        try {
            for (FormTableBean table : formBean.getTableList()) {
                StringBuilder sb = new StringBuilder("create table if not exists ").append(name(table.getTableName())).append(" (");
                // Master tables take their system columns from MasterTableField, typed by
                // systemColumnType; sub tables get the fixed id, formmain_id and sort columns.
                if (table.isMainTable()) {
                    boolean first = true;
                    for (Enums.MasterTableField f : Enums.MasterTableField.values()) {
                        sb.append(first ? "" : ", ").append(f.getKey()).append(" ").append(systemColumnType(f.getKey(), f.getFieldType()));
                        first = false;
                    }
                } else {
                    sb.append("id bigint not null, formmain_id bigint, sort int");
                }
                for (FormFieldBean field : table.getFields()) {
                    sb.append(", ").append(name(field.getName())).append(" ").append(fieldColumnType(jdbc, field)).append(" null");
                }
                // id is the primary key of every table created here.
                sb.append(", primary key (id))");
                sqls.add(sb.toString());
                // Sub tables also get an index on formmain_id, the column that loadSubRows and
                // saveSubRows filter by; because of "if not exists", a second run leaves existing
                // tables unchanged and does not add new fields to them.
                if (!table.isMainTable()) {
                    sqls.add("create index if not exists idx_" + table.getTableName() + "_fmid on " + table.getTableName() + " (" + FORMMAIN_ID + ")");
                }
            }
        } finally {
            jdbc.close();
        }
        try {
            executeAll(sqls);
        } catch (SQLException e) {
            throw new BusinessException("创建表单数据表失败：" + formBean.getAllTableName(), e);
        }
    }

    /**
     * Examples: the id key gives "bigint not null", any key ending in "_member_id" gives "bigint
     * null" whatever its enum type, VARCHAR gives "varchar(255) null", and any type other than
     * date, timestamp or varchar gives "int null".
     */
    private static String systemColumnType(String key, Enums.FieldType type) {
        if (ID.equals(key)) {
            return "bigint not null";
        }
        if (key.endsWith("_member_id")) {
            return "bigint null";
        }
        switch (type) {
        case DATETIME:
        case TIMESTAMP:
            return "datetime null";
        case VARCHAR:
            return "varchar(255) null";
        default:
            return "int null";
        }
    }

    /**
     * The field's length is passed as both size arguments of columnSql; a blank or non-numeric
     * length or digit count becomes 0.
     */
    private static String fieldColumnType(JDBCAgent jdbc, FormFieldBean field) {
        int length = intOf(field.getFieldLength());
        return Enums.FieldType.columnSql(jdbc.getDialect(), field.getFieldType(), length, length, intOf(field.getDigitNum()));
    }

    /**
     * Examples: "12" gives 12, while null, " " and "12.5" give 0 because parseInt accepts only
     * whole numbers.
     */
    private static int intOf(String s) {
        if (s == null || s.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Adds the columns of the fields the edited form added ("addField" on each table, see
     * FormTableBean.compareToColumnAttr) and the tables it added.
     */
    @Override
    public int saveAddFields4Db(FormBean newFormBean) throws BusinessException {
        // Creating the tables first adds any new tables with all their fields, so their added
        // fields already exist as columns and columnExists skips them below.
        saveTable4Db(newFormBean);
        List<String> sqls = new ArrayList<String>();
        JDBCAgent jdbc = new JDBCAgent();
        try {
            for (FormTableBean table : newFormBean.getTableList()) {
                for (String fieldName : attrList(table, "addField")) {
                    FormFieldBean field = table.getFieldBeanByName(fieldName);
                    // Only fields still defined on the table and not yet present as columns
                    // produce an add-column statement; the return value counts these statements.
                    if (field != null && !columnExists(jdbc, table.getTableName(), fieldName)) {
                        sqls.add(table.getAddColumnSql(jdbc.getDialect(), field));
                    }
                }
            }
        } catch (SQLException e) {
            // A failure while reading the schema stops the method before any statement runs.
            throw new BusinessException("读取表结构失败", e);
        } finally {
            jdbc.close();
        }
        try {
            executeAll(sqls);
        } catch (SQLException e) {
            throw new BusinessException("新增字段失败", e);
        }
        return sqls.size();
    }

    @SuppressWarnings("unchecked")
    private static List<String> attrList(FormTableBean table, String key) {
        Object o = table.getExtraAttr(key);
        return o instanceof List ? (List<String>) o : new ArrayList<String>();
    }

    /**
     * Looks the column up in information_schema for the current schema through database(), a
     * MySQL-style function; the table and column names are compared as given.
     */
    private static boolean columnExists(JDBCAgent jdbc, String table, String column) throws SQLException, BusinessException {
        jdbc.execute("select count(1) c from information_schema.columns where table_schema = database() and table_name = ? and column_name = ?",
                Arrays.asList(table, column));
        return intValue(jdbc.resultSetToMap().get("c")) > 0;
    }

    /**
     * Runs statements that change columns (as FormTableBean's modifyAColumnSql / type-change
     * statements build them); returns how many ran.
     */
    @Override
    public int saveModifyFields4Db(List<String> masterFieldList) throws BusinessException {
        if (masterFieldList == null || masterFieldList.isEmpty()) {
            return 0;
        }
        // All statements are checked before any runs, so a single one that does not start with
        // "alter table " or "update " (any case, after trimming) rejects the whole list.
        for (String sql : masterFieldList) {
            String s = sql.trim().toLowerCase();
            if (!(s.startsWith("alter table ") || s.startsWith("update "))) {
                throw new BusinessException("不支持的字段修改语句：" + sql);
            }
        }
        try {
            executeAll(masterFieldList);
        } catch (SQLException e) {
            throw new BusinessException("修改字段失败", e);
        }
        // Returns the number of statements run, not the number of rows affected.
        return masterFieldList.size();
    }

    /** Drops the columns of the fields the edited form removed ("delField" on each table). */
    @Override
    public void dropFields4Db(FormBean formBean) throws BusinessException {
        // Only "delField" names whose column still exists are dropped, so running the same edit
        // twice drops nothing the second time.
        List<String> sqls = new ArrayList<String>();
        JDBCAgent jdbc = new JDBCAgent();
        try {
            for (FormTableBean table : formBean.getTableList()) {
                for (String fieldName : attrList(table, "delField")) {
                    if (columnExists(jdbc, table.getTableName(), fieldName)) {
                        sqls.add("alter table " + name(table.getTableName()) + " drop column " + name(fieldName));
                    }
                }
            }
        } catch (SQLException e) {
            throw new BusinessException("读取表结构失败", e);
        } finally {
            jdbc.close();
        }
        try {
            executeAll(sqls);
        } catch (SQLException e) {
            throw new BusinessException("删除字段失败", e);
        }
    }

    /**
     * Puts an index on each field of the form's unique-field groups (removeIndex: takes off the
     * indexes of the fields no longer in a group of changeFormBean).
     */
    @Override
    public void saveTableIndex4Db(FormBean formBean, FormBean changeFormBean, boolean removeIndex) throws BusinessException {
        FormTableIndexBean indexBean = new FormTableIndexBean();
        // The wanted fields come from the unique-field groups of changeFormBean when given, else
        // of formBean; tables are always looked up in formBean, so a field it does not know gets
        // no index.
        Set<String> wanted = uniqueFields(changeFormBean != null ? changeFormBean : formBean);
        List<String> sqls = new ArrayList<String>();
        JDBCAgent jdbc = new JDBCAgent();
        try {
            for (String fieldName : wanted) {
                FormTableBean table = formBean.getFormTableBeanByFieldName(fieldName);
                if (table != null && !indexBean.checkIndex(jdbc, table.getTableName(), fieldName)) {
                    sqls.add(indexBean.createColumnIndexSql(table.getTableName(), fieldName));
                }
            }
            // Removal needs both removeIndex and changeFormBean: a field in formBean's groups but
            // not in the wanted set loses only the index whose name equals getIndexName, and other
            // indexes on the column stay.
            if (removeIndex && changeFormBean != null) {
                for (String fieldName : uniqueFields(formBean)) {
                    FormTableBean table = formBean.getFormTableBeanByFieldName(fieldName);
                    if (table != null && !wanted.contains(fieldName)) {
                        for (String idx : indexBean.getIndexNames(jdbc, table.getTableName(), fieldName)) {
                            if (idx.equals(indexBean.getIndexName(table.getTableName(), fieldName))) {
                                sqls.add(indexBean.dropColumnIndexSql(idx, table.getTableName(), fieldName));
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new BusinessException("读取表索引失败", e);
        } finally {
            jdbc.close();
        }
        try {
            executeAll(sqls);
        } catch (SQLException e) {
            throw new BusinessException("更新表索引失败", e);
        }
    }

    /**
     * Flattens the groups into one ordered set; a field in two groups appears once, and null
     * groups are skipped.
     */
    private static Set<String> uniqueFields(FormBean formBean) {
        Set<String> set = new LinkedHashSet<String>();
        if (formBean != null && formBean.getUniqueFieldList() != null) {
            for (List<String> group : formBean.getUniqueFieldList()) {
                if (group != null) {
                    set.addAll(group);
                }
            }
        }
        return set;
    }

    // ------------------------------------------------------------------ counts and queries

    @Override
    public int selectRecordCount(String sql) throws BusinessException, SQLException {
        // Text starting with "select" (any case) is counted as a subquery; anything else must be a
        // single table name, e.g. "formmain_0001" becomes "select count(1) c from formmain_0001".
        String s = sql.trim();
        if (s.toLowerCase().startsWith("select")) {
            List<Map<String, Object>> rows = query("select count(1) c from (" + s + ") t_count", null);
            return rows.isEmpty() ? 0 : intValue(rows.get(0).get("c"));
        }
        // a table name
        List<Map<String, Object>> rows = query("select count(1) c from " + name(s), null);
        return rows.isEmpty() ? 0 : intValue(rows.get(0).get("c"));
    }

    @Override
    public int selectRecordCount(FormTableBean ftb, long masterId) throws BusinessException {
        // On a master table this counts the record itself (0 or 1); on a sub table it counts the
        // rows linked to the record.
        String col = ftb.isMainTable() ? ID : FORMMAIN_ID;
        try {
            List<Map<String, Object>> rows = query("select count(1) c from " + name(ftb.getTableName()) + " where " + col + "=?",
                    Collections.singletonList(masterId));
            return rows.isEmpty() ? 0 : intValue(rows.get(0).get("c"));
        } catch (SQLException e) {
            throw new BusinessException("统计表单数据失败：" + ftb.getTableName(), e);
        }
    }

    /**
     * Rows of the table under the condition; a condition that is only a column name counts the
     * rows with a value in that column.
     */
    @Override
    public int selectRecordCount(String tableName, String condition) throws BusinessException, SQLException {
        String where = condition;
        // A condition that is only a name, e.g. "field0003", becomes "field0003 is not null and
        // field0003 <> ''"; any other condition is used as written, and a blank one counts all
        // rows.
        if (Strings.isNotBlank(condition) && NAME.matcher(condition.trim()).matches()) {
            String col = name(condition);
            where = col + " is not null and " + col + " <> ''";
        }
        List<Map<String, Object>> rows = query("select count(1) c from " + name(tableName) + (Strings.isNotBlank(where) ? " where " + where : ""), null);
        return rows.isEmpty() ? 0 : intValue(rows.get(0).get("c"));
    }

    @Override
    public boolean checkFieldHasData(String tableName, String fieldName) throws BusinessException, SQLException {
        // A field has data when any row holds a value that is neither null nor an empty string.
        String f = name(fieldName);
        List<Map<String, Object>> rows = query("select count(1) c from " + name(tableName) + " where " + f + " is not null and " + f + " <> ''", null);
        return !rows.isEmpty() && intValue(rows.get(0).get("c")) > 0;
    }

    /**
     * One page of master rows: the columns loopColumnName (all when empty), the where condition
     * with conditionValueSet; the rows carry the titles of headColumnTitle under "_titles".
     */
    @Override
    public FlipInfo selectFormData4Query(FormBean formBean, FlipInfo fi, String[] loopColumnName, String condition,
            Map<String, String> headColumnTitle, List conditionValueSet) throws BusinessException {
        // A missing FlipInfo is replaced with a new one, so the query is always paged and the
        // result always comes back in a FlipInfo.
        FlipInfo flip = fi == null ? new FlipInfo() : fi;
        List<Object> params = new ArrayList<Object>();
        if (conditionValueSet != null) {
            params.addAll(conditionValueSet);
        }
        String sql = "select " + selectColumns(loopColumnName) + " from " + name(formBean.getMasterTableBean().getTableName())
                + (Strings.isNotBlank(condition) ? " where " + condition : "") + flipOrder(flip, " order by id desc");
        try {
            List<Map<String, Object>> rows = page(sql, params, flip);
            if (headColumnTitle != null && !headColumnTitle.isEmpty()) {
                for (Map<String, Object> row : rows) {
                    // Every row gets the same title map object, not a copy.
                    row.put("_titles", headColumnTitle);
                }
            }
            flip.setData(rows);
        } catch (SQLException e) {
            throw new BusinessException("查询表单数据失败", e);
        }
        return flip;
    }

    /**
     * Columns of the source table's rows, joined with the target table when it is another table
     * of the same record (a sub table by formmain_id), under the condition.
     */
    @Override
    public List<Map> selectFormDataByTableBean(FormTableBean sourceTableBean, FormTableBean targetTableBean, String[] columnName, String condition,
            List conditionValueSet) throws BusinessException {
        String from = fromClause(sourceTableBean, targetTableBean);
        StringBuilder cols = new StringBuilder();
        // Without column names, all columns of the source table are read, even when a target table
        // is joined.
        if (columnName == null || columnName.length == 0) {
            cols.append(name(sourceTableBean.getTableName())).append(".*");
        } else {
            for (String c : columnName) {
                cols.append(cols.length() == 0 ? "" : ",").append(name(c));
            }
        }
        List<Object> params = new ArrayList<Object>();
        if (conditionValueSet != null) {
            params.addAll(conditionValueSet);
        }
        String sql = "select " + cols + " from " + from + (Strings.isNotBlank(condition) ? " where " + condition : "");
        try {
            return new ArrayList<Map>(query(sql, params));
        } catch (SQLException e) {
            throw new BusinessException("查询表单数据失败", e);
        }
    }

    /**
     * Example: source formmain_1 and target formson_2 give "formmain_1 left join formson_2 on
     * formson_2.formmain_id = formmain_1.id"; the same name or no target gives the source alone;
     * two sub tables or two masters are listed with a comma, and without a condition every pair of
     * their rows is returned.
     */
    private static String fromClause(FormTableBean source, FormTableBean target) throws BusinessException {
        String s = name(source.getTableName());
        if (target == null || target.getTableName().equalsIgnoreCase(source.getTableName())) {
            return s;
        }
        String t = name(target.getTableName());
        if (source.isMainTable() && !target.isMainTable()) {
            return s + " left join " + t + " on " + t + "." + FORMMAIN_ID + " = " + s + ".id";
        }
        if (!source.isMainTable() && target.isMainTable()) {
            return s + " left join " + t + " on " + s + "." + FORMMAIN_ID + " = " + t + ".id";
        }
        return s + ", " + t;
    }

    /**
     * The callers give the record ids (comma separated) and the table name, in either order: the
     * argument that is an id list is taken as the ids.
     * @return {ids, table}
     */
    private static String[] idsAndTable(String a, String b) {
        // Example: ("12,34", "formmain_1") and ("formmain_1", "12,34") both give {"12,34",
        // "formmain_1"}; a null first argument swaps them, and an empty id text gives no ids, so
        // callers return early.
        if (a != null && a.trim().matches("[-0-9, ]*") && !(b != null && b.trim().matches("[-0-9, ]+"))) {
            return new String[] { a, b };
        }
        return new String[] { b, a };
    }

    /** Sets the lock state (the state column of unflow data) of the records. */
    @Override
    public boolean updateLockState(String tableName, String recordId, int number) throws BusinessException, SQLException {
        // Each listed record's state is set to number; no ids gives false without a query, and a
        // piece that is not a whole number throws NumberFormatException.
        String[] it = idsAndTable(recordId, tableName);
        List<Object> ids = idList(it[0]);
        if (ids.isEmpty()) {
            return false;
        }
        List<Object> params = new ArrayList<Object>();
        params.add(number);
        params.addAll(ids);
        return update("update " + name(it[1]) + " set state=? where id in (" + placeholders(ids.size()) + ")", params) > 0;
    }

    /**
     * Splits on commas and skips blank pieces, e.g. "1, 2,,3" gives [1, 2, 3].
     */
    private static List<Object> idList(String ids) {
        List<Object> list = new ArrayList<Object>();
        if (ids == null) {
            return list;
        }
        for (String s : ids.split(",")) {
            if (Strings.isNotBlank(s)) {
                list.add(Long.valueOf(s.trim()));
            }
        }
        return list;
    }

    /** Whether any of the records (ids comma separated) is locked. */
    @Override
    public boolean findLock(String recordIds, String tableName) throws BusinessException, SQLException {
        String[] it = idsAndTable(recordIds, tableName);
        List<Object> ids = idList(it[0]);
        if (ids.isEmpty()) {
            return false;
        }
        // concat puts the locked state first and then the ids, the same order as the placeholders.
        List<Map<String, Object>> rows = query("select count(1) c from " + name(it[1]) + " where state=? and id in (" + placeholders(ids.size()) + ")",
                concat(Enums.FormDataStateEnum.UNFLOW_LOCKED.getKey(), ids));
        return !rows.isEmpty() && intValue(rows.get(0).get("c")) > 0;
    }

    private static List<Object> concat(Object first, List<Object> rest) {
        List<Object> list = new ArrayList<Object>();
        list.add(first);
        list.addAll(rest);
        return list;
    }

    /** id and state of the records (ids comma separated). */
    @Override
    public List<Map> getLockState(String recordIds, String tableName) throws BusinessException, SQLException {
        String[] it = idsAndTable(recordIds, tableName);
        List<Object> ids = idList(it[0]);
        if (ids.isEmpty()) {
            return new ArrayList<Map>();
        }
        return new ArrayList<Map>(query("select id, state from " + name(it[1]) + " where id in (" + placeholders(ids.size()) + ")", ids));
    }

    @Override
    public boolean isExist(String recordIds, String tableName) throws BusinessException, SQLException {
        return isExistReturnCount(recordIds, tableName) > 0;
    }

    /** How many of the records (ids comma separated) are stored. */
    @Override
    public int isExistReturnCount(String recordIds, String tableName) throws BusinessException, SQLException {
        String[] it = idsAndTable(recordIds, tableName);
        List<Object> ids = idList(it[0]);
        if (ids.isEmpty()) {
            return 0;
        }
        // Each stored id is counted once, so repeating an id does not raise the count, e.g. "5,5"
        // gives 1 when record 5 exists.
        List<Map<String, Object>> rows = query("select count(1) c from " + name(it[1]) + " where id in (" + placeholders(ids.size()) + ")", ids);
        return rows.isEmpty() ? 0 : intValue(rows.get(0).get("c"));
    }

    /** Whether any of the values (the beans' values) is already stored in the column. */
    @Override
    public boolean ckeckDataExist(List<SimpleObjectBean> masterBeandata, String tableName, String columnName) throws BusinessException, SQLException {
        // Null beans and null values are skipped; with no values left the answer is false without
        // a query.
        if (masterBeandata == null || masterBeandata.isEmpty()) {
            return false;
        }
        List<Object> values = new ArrayList<Object>();
        for (SimpleObjectBean b : masterBeandata) {
            if (b != null && b.getValue() != null) {
                values.add(b.getValue());
            }
        }
        if (values.isEmpty()) {
            return false;
        }
        List<Map<String, Object>> rows = query("select count(1) c from " + name(tableName) + " where " + name(columnName) + " in ("
                + placeholders(values.size()) + ")", values);
        return !rows.isEmpty() && intValue(rows.get(0).get("c")) > 0;
    }

    /**
     * Rows of the table whose columns equal the values given for them, the conditions joined by
     * logic ("AND" or "OR"); typeValues names the columns to read (all when empty).
     */
    @Override
    public List<Map> getValueByMap(String[] typeValues, Map<String, Object> values, String tableName, String logic) throws BusinessException, SQLException {
        // Only "OR" (any case, trimmed) joins the conditions with or; null or any other text joins
        // them with and. Each entry becomes column=? in map order with parameters in the same
        // order, and an empty map reads every row.
        String join = "OR".equalsIgnoreCase(logic == null ? "" : logic.trim()) ? " or " : " and ";
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        if (values != null) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                where.append(where.length() == 0 ? "" : join).append(name(e.getKey())).append("=?");
                params.add(e.getValue());
            }
        }
        String sql = "select " + selectColumns(typeValues) + " from " + name(tableName) + (where.length() > 0 ? " where " + where : "");
        return new ArrayList<Map>(query(sql, params));
    }

    @Override
    public List<Map> selectDataBySql(String sql) throws BusinessException {
        return selectDataBySql(sql, null);
    }

    @Override
    public List<Map> selectDataBySql(String sql, List<Object> params) throws BusinessException {
        try {
            // SQL failures are wrapped in BusinessException; the row maps are returned as a new
            // list.
            return new ArrayList<Map>(query(sql, params));
        } catch (SQLException e) {
            throw new BusinessException("查询表单数据失败", e);
        }
    }

    @Override
    public FlipInfo selectDataBySql(String sql, List<Object> params, FlipInfo flipInfo) throws BusinessException {
        // A new FlipInfo is made when none is given, so the query always goes through findByPaging
        // and a FlipInfo is always returned.
        FlipInfo fi = flipInfo == null ? new FlipInfo() : flipInfo;
        try {
            page(sql, params == null ? new ArrayList<Object>() : params, fi);
        } catch (SQLException e) {
            throw new BusinessException("查询表单数据失败", e);
        }
        return fi;
    }

    @Override
    public int selectDataCount(String sql) throws BusinessException, SQLException {
        // Any select can be counted by wrapping it as a subquery named t_count.
        List<Map<String, Object>> rows = query("select count(1) c from (" + sql + ") t_count", null);
        return rows.isEmpty() ? 0 : intValue(rows.get(0).get("c"));
    }

    /**
     * Figures of the form's master rows for a mobile indicator: indicatorName is the column
     * (summed), groupName the column grouped by (none when blank), under the condition.
     */
    @Override
    public List<Map> selectDataForPhoneIndicator(FormBean formBean, String condition, String groupName, List conditionValueSet, String indicatorName,
            String headId) throws BusinessException {
        FormTableBean master = formBean.getMasterTableBean();
        // Example: groupName "field0001", indicatorName "field0002" and headId "5" give "select
        // field0001 as groupname, sum(field0002) as indicator, count(1) as total from <master>
        // where (<condition>) and id=? group by field0001".
        StringBuilder sql = new StringBuilder("select ");
        if (Strings.isNotBlank(groupName)) {
            sql.append(name(groupName)).append(" as groupname, ");
        }
        if (Strings.isNotBlank(indicatorName)) {
            sql.append("sum(").append(name(indicatorName)).append(") as indicator, ");
        }
        sql.append("count(1) as total from ").append(name(master.getTableName()));
        List<Object> params = new ArrayList<Object>();
        StringBuilder where = new StringBuilder();
        // The condition is wrapped in parentheses so an "or" inside it cannot escape the id filter
        // added after it; its values are bound only when the condition is present.
        if (Strings.isNotBlank(condition)) {
            where.append("(").append(condition).append(")");
            if (conditionValueSet != null) {
                params.addAll(conditionValueSet);
            }
        }
        // headId limits the result to one record; its parameter follows the condition's because
        // its "?" comes last, and non-numeric text throws NumberFormatException.
        if (Strings.isNotBlank(headId)) {
            where.append(where.length() == 0 ? "" : " and ").append("id=?");
            params.add(Long.valueOf(headId.trim()));
        }
        if (where.length() > 0) {
            sql.append(" where ").append(where);
        }
        if (Strings.isNotBlank(groupName)) {
            sql.append(" group by ").append(name(groupName));
        }
        return selectDataBySql(sql.toString(), params);
    }

    @Override
    @CAPFormDataCacheRemove
    public void insertOrUpdateMasterData(List<FormDataMasterBean> returnMasterDataList, boolean removeIndex) throws BusinessException, SQLException {
        if (returnMasterDataList == null) {
            return;
        }
        // Each record is saved through the single-record method, so each one opens its own
        // connection.
        for (FormDataMasterBean m : returnMasterDataList) {
            insertOrUpdateMasterData(m);
        }
    }

    @Override
    @CAPFormDataCacheRemove
    public void deleteMasterData(List<FormDataMasterBean> deleteMasterDataList) throws BusinessException, SQLException {
        if (deleteMasterDataList == null) {
            return;
        }
        // Sub rows are deleted first, only from the sub tables the bean lists in its map, then the
        // master row by id.
        for (FormDataMasterBean m : deleteMasterDataList) {
            FormTableBean master = tableOf(m);
            for (String sub : m.getSubTables().keySet()) {
                delete(m.getId(), sub, FORMMAIN_ID);
            }
            delete(m.getId(), master.getTableName(), ID);
        }
    }

    /** The affair of a flow: affairId, associatedId (the flow summary) and lockState (its state). */
    @Override
    public Map selectDataBySummaryIdOrAffairId(String id) throws BusinessException, SQLException {
        Map<String, Object> result = new HashMap<String, Object>();
        if (Strings.isBlank(id)) {
            return result;
        }
        // The id is matched against both the affair id and its object id, and only the first row
        // returned is used; blank input or no match gives an empty map, and non-numeric text
        // throws NumberFormatException.
        Long value = Long.valueOf(id.trim());
        List<Map<String, Object>> rows = query("select id, object_id, state from ctp_affair where id=? or object_id=?", Arrays.asList(value, value));
        if (!rows.isEmpty()) {
            Map<String, Object> row = rows.get(0);
            result.put("affairId", row.get("id"));
            result.put("associatedId", row.get("object_id"));
            result.put("lockState", row.get("state"));
        }
        return result;
    }

    @Override
    public List<FormDataMasterBean> selectMasterDataList(FormBean cap4FormBean, FlipInfo fi) throws BusinessException, SQLException {
        // Reads all rows of the form's master table, newest id first unless fi sets a sort field;
        // with a FlipInfo, only one page.
        return selectMasterDataList(fi, cap4FormBean.getMasterTableBean(), null, (String) null, null, null);
    }

    @Override
    @CAPFormDataCacheRemove
    public void updateDataState2Unlock(List<FormDataMasterBean> masterDataList) throws BusinessException, SQLException {
        if (masterDataList == null) {
            return;
        }
        for (FormDataMasterBean m : masterDataList) {
            // The stored state and the bean's state are set to the same unlock value, so callers
            // see the change without reloading.
            updateData(m.getId(), tableOf(m).getTableName(), Enums.MasterTableField.state.getKey(), Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
            m.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        }
    }

    /**
     * Records of the target form matching a condition: the master table, joined with the target
     * sub table when one is given (its rows by formmain_id). Each result holds the master id as
     * "id" and, with a sub table, the matching sub row's id as "slave_id".
     * @param where the condition (with "?"), over the tables' names
     */
    @Override
    public List<Map> selectTargetDataId(FormTableBean originalTable, FormTableBean targetTable, String where, List conditionValueSet) throws BusinessException {
        String m = name(originalTable.getTableName());
        // Example: formmain_1 with target formson_2 gives "select distinct formmain_1.id as id,
        // formson_2.id as slave_id from formmain_1 inner join formson_2 on formson_2.formmain_id =
        // formmain_1.id", so records without sub rows are left out; with a master target or none,
        // only master ids come back.
        StringBuilder sql = new StringBuilder("select distinct ").append(m).append(".id as id");
        if (targetTable != null && !targetTable.isMainTable()) {
            String t = name(targetTable.getTableName());
            sql.append(", ").append(t).append(".id as slave_id from ").append(m).append(" inner join ").append(t).append(" on ").append(t)
                    .append(".").append(FORMMAIN_ID).append(" = ").append(m).append(".id");
        } else {
            sql.append(" from ").append(m);
        }
        if (Strings.isNotBlank(where)) {
            sql.append(" where ").append(where);
        }
        List<Object> params = new ArrayList<Object>();
        if (conditionValueSet != null) {
            params.addAll(conditionValueSet);
        }
        return selectDataBySql(sql.toString(), params);
    }

    @Override
    public boolean deleteAllFormDataByTableName(List<String> tableNames) throws BusinessException {
        // Empties each table but keeps its structure; null gives false, otherwise the result is
        // true once all deletes have run.
        if (tableNames == null) {
            return false;
        }
        try {
            for (String t : tableNames) {
                update("delete from " + name(t), null);
            }
        } catch (SQLException e) {
            throw new BusinessException("删除表单数据失败", e);
        }
        return true;
    }

    /** The flow templates (ctp_template) bound to the form. */
    @Override
    public List<Long> selectModuleIdByFormId(long formId) throws BusinessException {
        List<Long> list = new ArrayList<Long>();
        try {
            // The id column is read with intOrLong, so any numeric type or numeric text the driver
            // returns becomes a long.
            for (Map<String, Object> row : query("select id from ctp_template where form_app_id=?", Collections.singletonList(formId))) {
                list.add(intOrLong(row.get("id")));
            }
        } catch (SQLException e) {
            throw new BusinessException("查询表单绑定的模板失败：" + formId, e);
        }
        return list;
    }

    /**
     * Rows of a table for export: the columns of the comma-separated list showFields, of the
     * records that params' "masterSql" names (a comma-separated id list, or a query of master
     * rows whose "?" take "masterParams"); a sub table's rows by formmain_id. orderBy is the
     * order-by text (blank for none).
     */
    @Override
    public List getTableDataListForExport(String tableName, Map<String, Object> params, String showFields, String orderBy) throws BusinessException {
        String table = name(tableName);
        StringBuilder cols = new StringBuilder();
        if (Strings.isBlank(showFields)) {
            cols.append("*");
        } else {
            for (String c : showFields.split(",")) {
                if (Strings.isNotBlank(c)) {
                    cols.append(cols.length() == 0 ? "" : ",").append(name(c));
                }
            }
        }
        // Tables whose name starts with "formson" are filtered by formmain_id, all others by id.
        String idCol = table.toLowerCase().startsWith("formson") ? FORMMAIN_ID : ID;
        String masterSql = params == null || params.get("masterSql") == null ? "" : String.valueOf(params.get("masterSql")).trim();
        List<Object> sqlParams = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("select ").append(cols).append(" from ").append(table);
        // Example: masterSql "12, 34" is taken as the ids [12, 34] and gives "where id in (?,?)";
        // other text is used as a subquery whose id column filters the rows; blank text gives no
        // filter.
        if (masterSql.matches("[-0-9 ,]+")) {
            List<Object> ids = idList(masterSql.replace(" ", ""));
            // Text made only of commas, spaces or minus signs can yield no id, and an empty list
            // is then returned.
            if (ids.isEmpty()) {
                return new ArrayList<Map>();
            }
            sql.append(" where ").append(idCol).append(" in (").append(placeholders(ids.size())).append(")");
            sqlParams.addAll(ids);
        } else if (masterSql.length() > 0) {
            sql.append(" where ").append(idCol).append(" in (select t_m.id from (").append(masterSql).append(") t_m)");
            Object mp = params.get("masterParams");
            if (mp instanceof List) {
                sqlParams.addAll((List<?>) mp);
            }
        }
        if (Strings.isNotBlank(orderBy)) {
            String o = orderBy.trim();
            // orderBy may or may not start with "order by"; the rest of the text is used as
            // written.
            sql.append(o.toLowerCase().startsWith("order by") ? " " : " order by ").append(o);
        }
        return selectDataBySql(sql.toString(), sqlParams);
    }
}
