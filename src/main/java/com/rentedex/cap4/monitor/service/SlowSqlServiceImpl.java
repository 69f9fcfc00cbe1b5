/*
 * Records slow SQL statements reported by the JDBC tracking layer and serves them as paged view
 * objects. init registers a timeout callback that builds a SlowSql from each timed-out statement,
 * using the alarm thresholds held by MonitorConfigService, and stores it through the DAO. The
 * query methods fill the caller's FlipInfo with records converted by transfer2VO. The form query
 * first collects the ids of the listed forms. The weekly count reuses the application query with a
 * date range.
 */
package com.rentedex.cap4.monitor.service;

import com.rentedex.cap4.form.modules.formlist.CAP4FormListManager;
import com.rentedex.cap4.monitor.dao.SlowSqlDao;
import com.rentedex.cap4.monitor.enums.AlarmLevelEnum;
import com.rentedex.cap4.monitor.enums.ConfigEnum;
import com.rentedex.cap4.monitor.enums.IndicatorEnum;
import com.rentedex.cap4.monitor.po.SlowSql;
import com.rentedex.cap4.monitor.utils.CAP4MonitorUtil;
import com.rentedex.cap4.monitor.vo.SlowSqlVO;
import com.rentedex.ctp.common.AbstractSystemInitializer;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.IOnSQLTimeOutTrack;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMManager;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackObjcet_SQLStatementItem;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackUtils;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SlowSqlServiceImpl extends AbstractSystemInitializer implements SlowSqlService {
    private static final Log log = LogFactory.getLog(SlowSqlServiceImpl.class);

    private SlowSqlDao slowSqlDao;

    private MonitorConfigService monitorConfigService;

    private CAP4FormListManager cap4FormListManager;

    public void setSlowSqlDao(SlowSqlDao slowSqlDao) {
        this.slowSqlDao = slowSqlDao;
    }

    public void setMonitorConfigService(MonitorConfigService monitorConfigService) {
        this.monitorConfigService = monitorConfigService;
    }

    public void setCap4FormListManager(CAP4FormListManager cap4FormListManager) {
        this.cap4FormListManager = cap4FormListManager;
    }

    @Override
    public void init() throws BusinessException {
        // Without the proxy driver no callback or timeout thread is set up; destroy checks the
        // same condition.
        if (!JMTrackUtils.isProxyDriverOk())
            return;

        JMTrackUtils.get();

        JMManager.regTrackCallback();

        // Called per timed-out statement; a BusinessException while saving is logged so it does
        // not escape the callback.
        JMManager.setSQLTimeOutEvent(new IOnSQLTimeOutTrack() {
            @Override
            public void onTrack(String[] aTags, JMTrackObjcet_SQLStatementItem aSQLItem) {
                try {
                    // 执行超时
                    log.info(aTags + "-" + aSQLItem);
                    SlowSql slowSql = new SlowSql();
                    slowSql.setNewId();
                    // getValue is called directly, relying on the SlowSqlSection entry that
                    // MonitorConfigServiceImpl.initialize seeds.
                    String alarmLevel = monitorConfigService.getMonitorConfig(ConfigEnum.SlowSqlSection.getKey()).getValue();
                    slowSql.setAlarmLevel(CAP4MonitorUtil.getAlarmLevel(alarmLevel, aSQLItem.getUseTime()));
                    // Parameters are appended to the SQL text so the stored record shows the bound
                    // values too.
                    slowSql.setSqlText(aSQLItem.getSQL() + " params:" + aSQLItem.getParams());
                    // The statement's start time, in milliseconds, becomes the record's creation
                    // time rather than the time of saving.
                    slowSql.setCreateTime(new Date(aSQLItem.getStartTime()));
                    slowSql.setTimeUsed(aSQLItem.getUseTime());
                    slowSql.setIndicatorId(IndicatorEnum.SlowSql.getId());
                    slowSql.setIndicatorName(IndicatorEnum.SlowSql.getName());
                    CAP4MonitorUtil.splitTags(aTags, slowSql);
                    insertSlowSql(slowSql);
                } catch (BusinessException e) {
                    log.error("慢速sql保存错误", e);
                }
            }
        });

        // The timeout thread starts only after the event handler is registered, so early timeouts
        // already have a handler.
        JMManager.startTimeOutThread();
    }

    public void destroy() {
        if (!JMTrackUtils.isProxyDriverOk())
            return;

        // Waits for pending timeout events to finish before shutdown.
        JMManager.waitSQLTimeOutEventEnd();
    }


    @Override
    public void insertSlowSql(SlowSql slowSql) throws BusinessException {
        slowSqlDao.insertSlowSql(slowSql);
    }

    @Override
    public void insertSlowSqls(List<SlowSql> slowSqls) throws BusinessException {
        slowSqlDao.insertSlowSqls(slowSqls);
    }

    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {OrgConstants.Role_NAME.BusinessDesigner})
    public FlipInfo getAppSlowSqls(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        // The DAO applies the paging in fi and the filters in params; the records are then
        // replaced by view objects.
        List<SlowSql> slowSqls = slowSqlDao.getAppSlowSqls(fi, params);
        fi.setData(transfer2VO(slowSqls));
        return fi;
    }

    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {OrgConstants.Role_NAME.BusinessDesigner})
    public FlipInfo getFormSlowSqls(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        // A separate FlipInfo is used for the form list so the caller's fi keeps its own paging
        // for the slow SQL query.
        FlipInfo fiTemp = new FlipInfo(-1);
        fiTemp = cap4FormListManager.showFormList(fiTemp, null);
        // The "id" of every listed form is collected into formIds, which the DAO uses to limit the
        // results to those forms.
        List formIds = new ArrayList<>();
        List<Map<String, Object>> forms = fiTemp.getData();
        if (CollectionUtils.isNotEmpty(forms)) {
            for (Map<String, Object> formMap : forms) {
                formIds.add(formMap.get("id"));
            }
            // params is the caller's map, so formIds is added to it and stays there after the
            // call.
            params.put("formIds", formIds);
        } else {
            // 其实应该返回个查询为空，为了满足这里，设置数据库里面不存在的id。
            params.put("formIds", -1L);
        }

        List<SlowSql> slowSqls = slowSqlDao.getFormSlowSqls(fi, params);
        fi.setData(transfer2VO(slowSqls));
        return fi;
    }

    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {OrgConstants.Role_NAME.BusinessDesigner})
    public int getSlowSqlLastWeekNumber() throws BusinessException {
        // The range runs from the start of the week to now; the count is the size of the data list
        // that getAppSlowSqls sets on flipInfo.
        FlipInfo flipInfo = new FlipInfo(-1);
        Map<String, Object> params = new HashMap<>();
        List<Date> createTimes = new ArrayList<>();
        createTimes.add(CAP4MonitorUtil.getWeekStartDate());
        createTimes.add(new Date());
        params.put("createTime", createTimes);
        this.getAppSlowSqls(flipInfo, params);
        return flipInfo.getData().size();
    }

    private List<SlowSqlVO> transfer2VO(List<SlowSql> slowSqls) {
        List<SlowSqlVO> slowSqlVOS = new ArrayList<>();
        // Null or empty input gives an empty list.
        if (CollectionUtils.isNotEmpty(slowSqls)) {
            for (SlowSql slowSql : slowSqls) {
                SlowSqlVO slowSqlVO = new SlowSqlVO(slowSql);
                // The alarm level key is mapped to its display name through AlarmLevelEnum.
                slowSqlVO.setAlarmLevelName(AlarmLevelEnum.getEnumByKey(slowSql.getAlarmLevel()).getName());
                slowSqlVO.setCreateTimeStr(DateUtil.format(slowSql.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
                // Entity and form names are joined with null parts treated as empty; for example,
                // entity null and form "Leave" give "Leave".
                slowSqlVO.setFormOrEntityStr((slowSql.getEntityName() != null ? slowSql.getEntityName() : "") + (slowSql.getFormName() != null ? slowSql.getFormName() : ""));
                slowSqlVOS.add(slowSqlVO);
            }
        }
        return slowSqlVOS;
    }
}
