/*
 * Stores slow SQL records as given and lists them with paged HQL queries, newest createTime first.
 * Application queries filter by appId and alarm level. Form queries keep only rows with no appId
 * and may be limited to a set of form ids. Both rewrite typed values in the caller's map and pass
 * a createTime list to the shared range helper with its default alias and column.
 */
package com.rentedex.cap4.monitor.dao;

import com.rentedex.cap4.monitor.po.SlowSql;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;

import java.util.List;
import java.util.Map;

public class SlowSqlDaoImpl extends BaseDaoImpl implements SlowSqlDao {

    @Override
    public void insertSlowSql(SlowSql slowSql) throws BusinessException {
        DBAgent.save(slowSql);
    }

    @Override
    public void insertSlowSqls(List<SlowSql> slowSqls) throws BusinessException {
        DBAgent.saveAll(slowSqls);
    }

    @Override
    public List<SlowSql> getAppSlowSqls(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        StringBuilder hql = new StringBuilder("FROM SlowSql ss WHERE 1=1");
        if (params != null && params.size() != 0) {
            if (params.containsKey("appId")) {
                hql.append(" AND ss.appId = :appId");
                // The value is replaced by its long, read through ParamUtil; alarmLevel below is
                // converted to an int the same way.
                params.put("appId", ParamUtil.getLong(params, "appId"));
            }
            if (params.containsKey("alarmLevel")) {
                hql.append(" AND ss.alarmLevel = :alarmLevel");
                params.put("alarmLevel", ParamUtil.getInt(params, "alarmLevel"));
            }
            // Only reached for a non-empty map; it uses alias "ss" and column createTime.
            handleCreateTime(hql,params);
        }
        hql.append(" order by ss.createTime desc");
        return DBAgent.find(hql.toString(), params, fi);
    }

    @Override
    public List<SlowSql> getFormSlowSqls(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        // "appId is null" is fixed in the base query so form listings leave out rows tied to an
        // application; 1=1 still lets the later filters begin with AND.
        StringBuilder hql = new StringBuilder("FROM SlowSql ss WHERE ss.appId is null AND 1=1");
        if (params != null && params.size() != 0) {
            if (params.containsKey("formIds")) {
                // Rows with no formId pass alongside those whose formId is in the collection bound
                // to :formIds.
                hql.append(" AND (ss.formId in (:formIds) OR ss.formId is null)");
            }
            if (params.containsKey("alarmLevel")) {
                hql.append(" AND ss.alarmLevel = :alarmLevel");
                params.put("alarmLevel", ParamUtil.getInt(params, "alarmLevel"));
            }
            handleCreateTime(hql,params);
        }
        hql.append(" order by ss.createTime desc");
        return DBAgent.find(hql.toString(), params, fi);
    }
}
