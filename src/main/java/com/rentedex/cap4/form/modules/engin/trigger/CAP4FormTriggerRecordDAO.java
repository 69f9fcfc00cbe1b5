/*
 * Declares storage for trigger record rows kept in tables whose name is passed to every method.
 * Tables are created and dropped by that name. Rows are read by master data id, optionally
 * narrowed by record id and then by data id or field name. Writes go through saveOrUpdate for one
 * row or a list, or through saveAll for new rows. Deletes take either one data id or an array of
 * them.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

public interface CAP4FormTriggerRecordDAO {

    /**
     * 动态创建表触发器销账表
     *
     * @param tableName               表名
     * @throws BusinessException      业务异常
     */
    void createTriggerRecordTable(String tableName) throws BusinessException;

    /**
     * Counterpart of createTriggerRecordTable; it removes the named table.
     */
    void dropRecordTable(String tableName) throws BusinessException;

    /**
     * 查询指定表在触发器记录表中的数据
     *
     * @param tableName         表名
     * @param masterDataId      主表数据ID
     */
    List<CAP4FormTriggerRecord> getRecordListByMasterId(String tableName, long masterDataId) throws BusinessException;

    /**
     * Narrows the master data id lookup to a single record id.
     */
    List<CAP4FormTriggerRecord> getRecordList(String tableName, long masterDataId, long recordId) throws BusinessException;

    /**
     * Adds a data id filter on top of the master and record id filters.
     */
    List<CAP4FormTriggerRecord> getRecordList(String tableName, long masterDataId, long recordId, long dataId) throws BusinessException;

    /**
     * Filters by field name in place of the data id.
     */
    List<CAP4FormTriggerRecord> getRecordList(String tableName, long masterDataId, long recordId, String fieldName) throws BusinessException;

    List<CAP4FormTriggerRecord> getRecordList(String tableName, long masterDataId, String fieldName) throws BusinessException;

    /**
     * Returns sub data ids rather than records, matched by master data id, trigger id and a date
     * tag.
     */
    List<Long> getTriggeredSubDataIds(String tableName, long masterDataId, long triggerId, int triggerDateTag) throws BusinessException;

    /**
     * 根据数据ID删除记录
     *
     * @param tableName     表名
     * @param dataId        数据ID
     */
    int delete(String tableName, Long dataId) throws BusinessException;

    /**
     * 根据数据ID删除记录
     *
     * @param tableName     表名
     * @param dataIds        数据ID集合
     */
    int delete(String tableName, Long[] dataIds) throws BusinessException;

    int saveOrUpdate(String tableName, CAP4FormTriggerRecord record) throws BusinessException;

    int saveOrUpdate(String tableName, List<CAP4FormTriggerRecord> recordList) throws BusinessException;

    int saveAll(String tableName, List<CAP4FormTriggerRecord> recordList) throws BusinessException;

}
