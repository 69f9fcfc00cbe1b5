package com.rentedex.cap4.form.modules.log;

import com.rentedex.cap4.form.po.CapRunningLog;
import com.rentedex.cap4.form.po.CapSettingLog;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 * Persistence for running logs and setting logs. Queries return rows as maps keyed by the "as"
 * aliases (id, bizName, operateDate and so on). Both delete methods remove running logs only.
 * Setting logs are never deleted through this interface.
 */
public interface CapLogDAO {

    // ------------ 保存运行日志 -----------------

    void saveRunningLog(CapRunningLog capRunningLog) throws BusinessException;

    /**
     * 保存运行日志
     * @param capRunningLogs 运行日志记录列表
     * @throws BusinessException 业务异常
     */
    void saveAllRunningLog(List<CapRunningLog> capRunningLogs) throws BusinessException;

    // ------------ 保存配置日志 -----------------

    void saveSettingLog(CapSettingLog capSettingLog) throws BusinessException;

    /**
     * 保存配置日志
     * @param capSettingLogs 配置日志记录列表
     * @throws BusinessException 业务异常
     */
    void saveAllSettingLog(List<CapSettingLog> capSettingLogs) throws BusinessException;

    // ------------ 查看运行日志列表 -----------------

    /**
     * 查询运行日志
     * @param fi 列表分页
     * @param params 条件
     * @return 运行日志列表
     * @throws BusinessException 业务异常
     * @throws ParseException 时间格式化异常
     */
    List<Map<String, Object>> selectRunningLogByFlipInfo(FlipInfo fi, Map<String, Object> params) throws BusinessException, ParseException;

    /**
     * 查询配置日志
     * @param fi 列表分页
     * @param params 条件
     * @return 配置日志列表
     * @throws BusinessException 业务异常
     * @throws ParseException 时间格式化异常
     */
    List<Map<String, Object>> selectSettingLogByFlipInfo(FlipInfo fi, Map<String, Object> params) throws BusinessException, ParseException;

    // ------------ 删除表单相关运行日志表 -----------------

    /**
     * 根据表单ID删除运行日志
     * @param formId 表单id
     * @throws BusinessException 业务异常
     */
    void deleteByFormId(Long formId) throws BusinessException;

    /**
     * 根据数据ID删除运行日志
     * @param recordId 数据表id
     * @throws BusinessException 业务异常
     */
    void deleteByRecordId(Long recordId) throws BusinessException;
}
