/* Stand-in for the platform's older form engine data DAO (rows of the forms' formmain_/formson_ tables, read and
   written over JDBC): only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.base.formData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormDataMasterBean;
import com.rentedex.ctp.form.bean.FormDataSubBean;
import com.rentedex.ctp.form.bean.FormTableBean;
import com.rentedex.ctp.util.JDBCAgent;

public class FormDataDAO {

    static String checkedName(String name) throws BusinessException {
        if (name == null || !name.matches("[A-Za-z0-9_]+")) {
            throw new BusinessException("非法的表名或字段名：" + name);
        }
        return name;
    }

    private static List<Object> params(Object... values) {
        List<Object> list = new ArrayList<Object>();
        for (Object v : values) {
            list.add(v);
        }
        return list;
    }

    /** The master record with its sub records; null when there is none. fields is not used (all columns are read). */
    public FormDataMasterBean selectDataByMasterId(Long masterId, FormBean form, List<String> fields) throws BusinessException {
        FormTableBean master = form.getMasterTableBean();
        if (master == null || masterId == null) {
            return null;
        }
        JDBCAgent agent = new JDBCAgent();
        try {
            agent.execute("select * from " + checkedName(master.getTableName()) + " where id = ?", params(masterId));
            Map<String, Object> row = agent.resultSetToMap();
            if (row == null || row.isEmpty()) {
                return null;
            }
            FormDataMasterBean bean = new FormDataMasterBean(lower(row), master);
            for (FormTableBean sub : form.getSubTableBean()) {
                agent.execute("select * from " + checkedName(sub.getTableName()) + " where formmain_id = ? order by sort", params(masterId));
                for (Map<String, Object> subRow : agent.resultSetToList()) {
                    bean.addSubData(sub.getTableName(), new FormDataSubBean(lower(subRow), sub, bean, new boolean[] { false }));
                }
            }
            return bean;
        } catch (SQLException e) {
            throw new BusinessException("读取表单数据失败：" + e.getMessage(), e);
        } finally {
            agent.close();
        }
    }

    private static Map<String, Object> lower(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            m.put(e.getKey().toLowerCase(), e.getValue());
        }
        return m;
    }

    /**
     * The ids of the master records (and, with a sub table, of the matching sub records as "slave_id") meeting the
     * condition, whose "?" take the parameters.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public List<Map> selectTargetDataId(FormTableBean master, FormTableBean sub, String condition, List<Object> params) throws BusinessException {
        String m = checkedName(master.getTableName());
        StringBuilder sql = new StringBuilder("select ").append(m).append(".id as id");
        if (sub != null) {
            sql.append(", ").append(checkedName(sub.getTableName())).append(".id as slave_id");
        }
        sql.append(" from ").append(m);
        if (sub != null) {
            String s = checkedName(sub.getTableName());
            sql.append(" left join ").append(s).append(" on ").append(s).append(".formmain_id = ").append(m).append(".id");
        }
        if (condition != null && !condition.trim().isEmpty()) {
            sql.append(" where ").append(condition);
        }
        JDBCAgent agent = new JDBCAgent();
        try {
            agent.execute(sql.toString(), params);
            List rows = new ArrayList();
            rows.addAll(agent.resultSetToList());
            return rows;
        } catch (SQLException e) {
            throw new BusinessException("查询表单数据失败：" + e.getMessage(), e);
        } finally {
            agent.close();
        }
    }

    /** Writes the master record and its sub records (insert when new, update otherwise). */
    public void saveOrUpdate(FormDataMasterBean bean) throws BusinessException {
        JDBCAgent agent = new JDBCAgent();
        try {
            writeRow(agent, bean.getFormTable(), bean.getAllDataMap());
            for (Map.Entry<String, List<FormDataSubBean>> e : bean.getSubTables().entrySet()) {
                for (FormDataSubBean sub : e.getValue()) {
                    Map<String, Object> values = sub.getAllDataMap();
                    values.put("formmain_id", bean.getId());
                    FormTableBean t = sub.getFormTable();
                    if (t == null) {
                        t = new FormTableBean();
                        t.setTableName(e.getKey());
                    }
                    writeRow(agent, t, values);
                }
            }
        } catch (SQLException ex) {
            throw new BusinessException("保存表单数据失败：" + ex.getMessage(), ex);
        } finally {
            agent.close();
        }
    }

    private static void writeRow(JDBCAgent agent, FormTableBean table, Map<String, Object> values) throws SQLException, BusinessException {
        String t = checkedName(table.getTableName());
        Object id = values.get("id");
        agent.execute("select count(1) as c from " + t + " where id = ?", params(id));
        Map<String, Object> r = agent.resultSetToMap();
        Object c = r == null ? null : (r.containsKey("c") ? r.get("c") : r.get("C"));
        boolean exists = c instanceof Number && ((Number) c).intValue() > 0;
        List<Object> p = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        if (exists) {
            sql.append("update ").append(t).append(" set ");
            boolean first = true;
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if ("id".equalsIgnoreCase(e.getKey())) {
                    continue;
                }
                sql.append(first ? "" : ", ").append(checkedName(e.getKey())).append(" = ?");
                p.add(e.getValue());
                first = false;
            }
            if (first) {
                return;
            }
            sql.append(" where id = ?");
            p.add(id);
        } else {
            StringBuilder cols = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                cols.append(cols.length() == 0 ? "" : ", ").append(checkedName(e.getKey()));
                marks.append(marks.length() == 0 ? "?" : ", ?");
                p.add(e.getValue());
            }
            sql.append("insert into ").append(t).append(" (").append(cols).append(") values (").append(marks).append(")");
        }
        agent.execute(sql.toString(), p);
    }

    /** Deletes the master record and its sub records. */
    public void delete(FormBean form, Long masterId) throws BusinessException {
        JDBCAgent agent = new JDBCAgent();
        try {
            for (FormTableBean sub : form.getSubTableBean()) {
                agent.execute("delete from " + checkedName(sub.getTableName()) + " where formmain_id = ?", params(masterId));
            }
            agent.execute("delete from " + checkedName(form.getMasterTableBean().getTableName()) + " where id = ?", params(masterId));
        } catch (SQLException e) {
            throw new BusinessException("删除表单数据失败：" + e.getMessage(), e);
        } finally {
            agent.close();
        }
    }
}
