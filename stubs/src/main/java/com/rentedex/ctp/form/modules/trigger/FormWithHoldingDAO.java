/* Stand-in for the platform's withholding DAO (amounts a trigger writes back, kept per source record; table
   form_withholding, made on first use): only the members this module calls. */
package com.rentedex.ctp.form.modules.trigger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.JDBCAgent;

public class FormWithHoldingDAO {

    private static volatile boolean tableReady;

    private static void ensureTable(JDBCAgent agent) throws SQLException {
        if (!tableReady) {
            agent.execute("create table if not exists form_withholding (source_id bigint not null, form_id bigint not null,"
                    + " field_name varchar(100) not null, record_id bigint not null, amount decimal(30,8),"
                    + " primary key (source_id, form_id, field_name, record_id))");
            tableReady = true;
        }
    }

    private static List<Object> params(Object... values) {
        List<Object> list = new ArrayList<Object>();
        for (Object v : values) {
            list.add(v);
        }
        return list;
    }

    /** Records (or replaces) the amount the source record holds on the target record's field. */
    public void saveWithHolding(Long sourceId, Long formId, String fieldName, Long recordId, Object value) throws BusinessException {
        JDBCAgent agent = new JDBCAgent();
        try {
            ensureTable(agent);
            Double amount = value == null || "".equals(String.valueOf(value)) ? 0d : Double.valueOf(String.valueOf(value));
            agent.execute("delete from form_withholding where source_id = ? and form_id = ? and field_name = ? and record_id = ?",
                    params(sourceId, formId, fieldName, recordId));
            agent.execute("insert into form_withholding (source_id, form_id, field_name, record_id, amount) values (?, ?, ?, ?, ?)",
                    params(sourceId, formId, fieldName, recordId, amount));
        } catch (SQLException | NumberFormatException e) {
            throw new BusinessException("预提值保存失败：" + e.getMessage(), e);
        } finally {
            agent.close();
        }
    }

    public void deleteWithHolding(Long sourceId, Long formId, String fieldName, long recordId) throws BusinessException {
        JDBCAgent agent = new JDBCAgent();
        try {
            ensureTable(agent);
            agent.execute("delete from form_withholding where source_id = ? and form_id = ? and field_name = ? and record_id = ?",
                    params(sourceId, formId, fieldName, recordId));
        } catch (SQLException e) {
            throw new BusinessException("预提值删除失败：" + e.getMessage(), e);
        } finally {
            agent.close();
        }
    }

    /** The sum of the amounts all sources hold on the record's field. */
    public Double selectSumValue(Long formId, String fieldName, Long recordId) throws BusinessException {
        JDBCAgent agent = new JDBCAgent();
        try {
            ensureTable(agent);
            agent.execute("select sum(amount) as s from form_withholding where form_id = ? and field_name = ? and record_id = ?",
                    params(formId, fieldName, recordId));
            Map<String, Object> row = agent.resultSetToMap();
            Object s = row == null ? null : (row.containsKey("s") ? row.get("s") : row.get("S"));
            return s == null ? 0d : ((Number) s).doubleValue();
        } catch (SQLException e) {
            throw new BusinessException("预提值查询失败：" + e.getMessage(), e);
        } finally {
            agent.close();
        }
    }
}
