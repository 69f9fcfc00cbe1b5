/* Stand-in for the platform's form data log (table form_log, made on first use): only the members this module calls. */
package com.rentedex.ctp.form.modules.bind;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.content.mainbody.MainbodyStatus;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormDataMasterBean;
import com.rentedex.ctp.form.bean.FormFieldBean;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.UUIDLong;

public class FormLogManager {

    private static volatile boolean tableReady;

    private static void ensureTable(JDBCAgent agent) throws SQLException {
        if (!tableReady) {
            agent.execute("create table if not exists form_log (id bigint primary key, form_id bigint, form_type int,"
                    + " data_id bigint, module_id bigint, sub_id bigint, operate_type int, info text, user_id bigint, operate_date datetime)");
            tableReady = true;
        }
    }

    /** Writes one log row of a form record's operation. */
    public void saveOrUpdateLog(Long formId, int formType, Long dataId, Long moduleId, long subId, int operateType, String info,
            Long userId, Date date) throws BusinessException {
        JDBCAgent agent = new JDBCAgent();
        try {
            ensureTable(agent);
            List<Object> p = new ArrayList<Object>();
            p.add(UUIDLong.longUUID());
            p.add(formId);
            p.add(formType);
            p.add(dataId);
            p.add(moduleId);
            p.add(subId);
            p.add(operateType);
            p.add(info);
            p.add(userId);
            p.add(new Timestamp((date == null ? new Date() : date).getTime()));
            agent.execute("insert into form_log (id, form_id, form_type, data_id, module_id, sub_id, operate_type, info, user_id,"
                    + " operate_date) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", p);
        } catch (SQLException e) {
            throw new BusinessException("表单日志保存失败：" + e.getMessage(), e);
        } finally {
            agent.close();
        }
    }

    /** As above, for a record that is its own module. */
    public void saveOrUpdateLog(Long formId, int formType, Long dataId, long subId, int operateType, String info, Long userId,
            Date date) throws BusinessException {
        saveOrUpdateLog(formId, formType, dataId, dataId, subId, operateType, info, userId, date);
    }

    /** The log text of a saved record: each master field with its value. */
    public String getLogs(FormDataMasterBean bean, MainbodyStatus status, FormBean form) {
        return getLogs(bean, status, form, null);
    }

    /** The log text of a record: on update, each master field whose value changed ("name: old -> new"). */
    public String getLogs(FormDataMasterBean bean, MainbodyStatus status, FormBean form, FormDataMasterBean old) {
        StringBuilder sb = new StringBuilder();
        for (FormFieldBean f : form.getAllFieldBeans()) {
            if (!f.isMasterField()) {
                continue;
            }
            Object now = bean.getFieldValue(f.getName());
            if (status == MainbodyStatus.STATUS_POST_UPDATE && old != null) {
                Object before = old.getFieldValue(f.getName());
                if (before == null ? now == null : before.equals(now)) {
                    continue;
                }
                sb.append(f.getDisplay()).append(": ").append(before == null ? "" : before).append(" -> ")
                        .append(now == null ? "" : now).append("; ");
            } else if (now != null) {
                sb.append(f.getDisplay()).append(": ").append(now).append("; ");
            }
        }
        return sb.toString();
    }
}
