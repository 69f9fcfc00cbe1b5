/*
 * Saves data and config log records through DBAgent and reads them back as filtered, paged HQL
 * queries, newest operTime first. Before any save, missing user, unit, IP and time fields are
 * filled from the current request context, so callers may leave them null. Both queries share
 * jointHql, which edits the caller's parameter map: text filters are wrapped in % wildcards, appId
 * becomes a long, and a createTime list becomes an operTime range.
 */
package com.rentedex.cap4.monitor.dao;

import com.rentedex.cap4.monitor.po.CapConfigLog;
import com.rentedex.cap4.monitor.po.CapDataLog;
import com.rentedex.cap4.monitor.po.CapLog;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class CapLogDaoImpl extends BaseDaoImpl implements CapLogDao {
    @Override
    public void insertCapDataLog(CapDataLog capDataLog) throws BusinessException {
        loadProps(capDataLog);
        DBAgent.save(capDataLog);
    }

    @Override
    public void insertCapDataLogs(List<CapDataLog> capDataLogs) throws BusinessException {
        // Every element is filled before the single batch save, so the whole list takes the same
        // request context.
        for (CapDataLog capDataLog : capDataLogs) {
            loadProps(capDataLog);
        }
        DBAgent.saveAll(capDataLogs);
    }

    @Override
    public void insertCapConfigLog(CapConfigLog capConfigLog) throws BusinessException {
        loadProps(capConfigLog);
        DBAgent.save(capConfigLog);
    }

    @Override
    public void insertCapConfigLogs(List<CapConfigLog> capConfigLogs) throws BusinessException {
        for (CapConfigLog capConfigLog : capConfigLogs) {
            loadProps(capConfigLog);
        }
        DBAgent.saveAll(capConfigLogs);
    }

    @Override
    public List<CapDataLog> getDataLogs(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        StringBuilder hql = new StringBuilder("FROM CapDataLog ss WHERE 1=1");
        // A null or empty map skips all filtering, and "WHERE 1=1" lets each appended filter begin
        // with AND.
        if (params != null && params.size() != 0) {
            jointHql(params, hql);
        }
        // The ordering is appended after the filters because ORDER BY must close the HQL
        // statement.
        hql.append(" order by ss.operTime desc");
        return DBAgent.find(hql.toString(), params, fi);
    }

    @Override
    public List<CapConfigLog> getConfigLogs(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        StringBuilder hql = new StringBuilder("FROM CapConfigLog ss WHERE 1=1");
        if (params != null && params.size() != 0) {
            jointHql(params, hql);
        }
        hql.append(" order by ss.operTime desc");
        return DBAgent.find(hql.toString(), params, fi);
    }

    private void jointHql(Map<String, Object> params, StringBuilder hql) {
        // Each text filter becomes a substring match: a value "abc" is rebound as "%abc%" under
        // the same key.
        if(params.containsKey("operDescription")){
            hql.append(" AND ss.operDescription like :operDescription");
            params.put("operDescription","%"+params.get("operDescription")+"%");
        }
        if(params.containsKey("objectName")){
            hql.append(" AND ss.objectName like :objectName");
            params.put("objectName","%"+params.get("objectName")+"%");
        }
        if(params.containsKey("operTypeName")){
            hql.append(" AND ss.operTypeName like :operTypeName");
            params.put("operTypeName","%"+params.get("operTypeName")+"%");
        }
        if(params.containsKey("userName")){
            hql.append(" AND ss.userName like :userName");
            params.put("userName","%"+params.get("userName")+"%");
        }
        if(params.containsKey("appId")){
            // appId is an exact match, and its value is replaced by the long that ParamUtil reads
            // from the map.
            params.put("appId",ParamUtil.getLong(params, "appId"));
            hql.append(" AND ss.appId = :appId");
        }
        // Log tables keep their time in operTime, so the shared range helper is pointed at that
        // column instead of its createTime default.
        handleCreateTime(hql,params,"ss", "operTime");
    }

    /**
     * Only null fields are filled, so values the caller set are kept; operTime falls back to the
     * moment of saving.
     */
    private void loadProps(CapLog capLog) {
        if(null==capLog.getUserId())capLog.setUserId(AppContext.currentUserId());
        if(null==capLog.getUserName())capLog.setUserName(AppContext.currentUserName());
        if(null==capLog.getUnitId())capLog.setUnitId(AppContext.currentAccountId());
        if(null==capLog.getUnitName())capLog.setUnitName(AppContext.currentAccountName());
        if(null==capLog.getOperIp())capLog.setOperIp(AppContext.getRemoteAddr());
        if(null==capLog.getOperTime())capLog.setOperTime(new Date());
    }
}
