package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerConditionBean;
import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FormTriggerQuartzDataVo;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.affair.CtpAffair;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Many methods here are overloads told apart only by parameter types. The two six-argument
 * doTrigger methods differ only in the last argument: a boolean isSync picks the plain trigger,
 * while a String isSync picks the write-off variant. Passing a literal null for the last argument
 * of getRecordList(form, masterId, recordId, ...) is ambiguous between the Long dataId and String
 * fieldName overloads and will not compile, so cast the null. The recordId parameter is documented
 * as meaningful only together with masterId.
 */
public interface CAP4FormTriggerManager {
    /**
     * 触发入口
     *
     * @param triggerType   触发类型
     * @param formId        表单ID
     * @param masterDataId  主表数据ID
     * @param triggerPoint  触发点
     */
    void doTrigger(int triggerType, long formId, long masterDataId, String triggerPoint) throws
            BusinessException, SQLException;

    /**
     * 重载触发方法，增加可触发触发器控制
     * @param triggerType           触发类型
     * @param formId                表单ID
     * @param masterDataId          主表数据ID
     * @param triggerPoint          触发点
     * @param sameFormDataSuccess   同表单已处理的触发器
     */
    void doTrigger(int triggerType, long formId, long masterDataId, String triggerPoint, List<String> sameFormDataSuccess, boolean isSync) throws
            BusinessException, SQLException;


    /**
     * 执行定时触发器
     *
     * @param quartzData        定时触发器任务
     * @throws BusinessException    业务异常
     */
    void doTrigger(FormTriggerQuartzDataVo quartzData) throws BusinessException, SQLException;

    /**
     * 执行补偿触发器
     *
     * @param triggerType           触发类型
     * @param formId                表单ID
     * @param masterDataId          主表数据ID
     * @param dataId                子数据ID
     * @param recordId              记录ID
     * @param sameFormDataSuccess   同表单已处理的触发器
     */
    void doTrigger(int triggerType, long formId, long masterDataId, long dataId, long recordId, List<String> sameFormDataSuccess)
            throws BusinessException;

    /**
     * 执行补偿触发器
     *
     * @param triggerType           触发类型
     * @param formId                表单ID
     * @param masterDataId          主表数据ID
     * @param dataId                子数据ID
     * @param recordId              记录ID
     * @param sameFormDataSuccess   同表单已处理的触发器
     * @param triggerPoint          触发点
     */
    void doTrigger(int triggerType, long formId, long masterDataId, long dataId, long recordId
            , List<String> sameFormDataSuccess, String triggerPoint) throws BusinessException;

    /**
     * 基于销账处理触发器
     *
     * @param triggerType           触发类型
     * @param formId                表单ID
     * @param masterDataId          主表数据ID
     * @param triggerPoint          触发状态
     * @param sameFormDataSuccess   同表单已处理的触发器
     * @param isSync                同步触发标记
     */
    void doTrigger(int triggerType, long formId, long masterDataId, String triggerPoint
            , List<String> sameFormDataSuccess, String isSync) throws BusinessException, SQLException;

    /**
     * 执行按节点小流程触发器
     *
     * @param affair        待办（销账）
     * @param triggerType   触发类型
     * @param formId        表单ID
     * @param triggerPoint  触发点
     * @param extra         扩展参数
     */
    void doTrigger(CtpAffair affair, int triggerType, long formId, FormTriggerBean.TriggerPoint triggerPoint, String extra) throws BusinessException, SQLException;

    /**
     * 触发异步触发入口
     */
    void doTriggerAfterCommit(CAP4FormTriggerFireEvent fireEvent) throws BusinessException, SQLException;

    /**
     * 获取指定表单预处理时可用的扩展
     * @param form      表单
     * @param masterId  主表数据ID
     * @return          可执行的触发器列表
     */
    List<FormTriggerBean> getNeedExecTriggerList(FormBean form, long masterId) throws BusinessException;

    /**
     * 查询指定表在触发器记录表中的数据
     * @param form          表单
     * @param masterId      主表id
     * @param recordId      触发器记录ID（需与masterId联合使用）
     * @param dataId        数据ID
     * @return              触发器任务列表
     */
    List<CAP4FormTriggerRecord> getRecordList(FormBean form, Long masterId, Long recordId, Long dataId) throws BusinessException;

    /**
     * 根据主表 master id 和 子表 triggerField 查询触发任务列表
     *
     * @param   form        表单
     * @param   masterId    主表id
     * @param   recordId    触发器记录ID
     * @param   fieldName   触发器字段ID
     * @return              触发器任务列表
     */
    List<CAP4FormTriggerRecord> getRecordList(FormBean form, Long masterId, Long recordId, String fieldName) throws BusinessException;

    /**
     * 根据主表 master id 和 子表 triggerField 查询触发任务列表
     * @param form      表单
     * @param masterId  主表id
     * @param fieldName 触发器字段ID
     * @return          触发器任务列表
     */
    List<CAP4FormTriggerRecord> getRecordList(FormBean form, Long masterId, String fieldName) throws BusinessException;

    /**
     * Single-record form of the saveOrUpdate pair. The record DAO takes a table name where this
     * takes a FormBean. The meaning of the int result is not defined here.
     */
    int saveOrUpdate(FormBean form, CAP4FormTriggerRecord record) throws BusinessException;

    /**
     * List form of saveOrUpdate. Use saveAll instead when every record is known to be new.
     */
    int saveOrUpdate(FormBean form, List<CAP4FormTriggerRecord> recordList) throws BusinessException;

    /**
     * 保存所有新 record
     *
     * @param form          表单
     * @param recordList    是新增 records
     */
    void saveAll(FormBean form, List<CAP4FormTriggerRecord> recordList) throws BusinessException;

    /**
     * 新增定时触发器任务
     *
     * @param logParam      日志参数
     * @param masterData    主表数据
     * @param condition     定时触发器条件vo
     */
    void addTriggerQuartzJob(Map<String, String> logParam, FormDataMasterBean masterData, FormTriggerConditionBean condition) throws Exception;

    /**
     * 修改定时触发器任务
     */
    void updateTriggerQuartzJob(FormTriggerBean trigger, boolean isZCDZ, String cron, String quartzJobName) throws BusinessException;

    /**
     * 触发预处理，不继续后续处理
     */
    void doPreWrite(int taskId, long eventId, FormBean form, long dataId, FormTriggerBean.TriggerPoint tg, String type)  throws BusinessException, SQLException;

    /**
     * 保存前回写
     *
     * @param masterId              主表ID
     * @throws BusinessException    业务异常
     * @throws SQLException         sql异常
     */
    void rollBackWithHolding(long masterId) throws BusinessException, SQLException;

    /**
     * 保存前回写
     *
     * @param masterId              主表ID
     * @throws BusinessException    业务异常
     * @throws SQLException         sql异常
     */
    void rollBackWithHolding(long masterId, Set<Long> delSet, FormBean form, Map<Long, FormDataMasterBean> masterMap) throws BusinessException, SQLException;

    /**
     * 构造销账表实体对象
     *
     * @param context              触发上下文
     * @param masterId             主表ID
     * @param recordId             销账id
     * @param state                动作
     * @param dataId               数据ID
     * @throws BusinessException   业务异常
     */
    void getNewRecord(TriggerActionContext context, Long masterId, String recordId, FormTriggerBean.TriggerState state, Collection<Long> dataId) throws BusinessException;

    /**
     * 根据给定变量构造销账表实体对象并保存
     *
     * @param context       触发上下文
     * @param masterId      主表ID
     * @param pRecordId     销账id
     * @param state              动作
     * @param dataId            数据ID
     * @throws BusinessException
     */
    void getNewRecord(TriggerActionContext context, Long masterId, String pRecordId, FormTriggerBean.TriggerState state, Long dataId) throws BusinessException;

    /**
     * 记录日志（表单）
     *
     * @param form                  表单
     * @param masterData            主表数据
     * @param objRecordId           销账id
     */
    void saveLog(FormBean form, FormDataMasterBean masterData, String msg, Enums.CapLogType logType, Long objRecordId, String operation, String extra);

    /**
     * 记录日志（表单）
     *
     * @param form                  表单
     * @param objRecordId           销账id
     */
    void saveLog(FormBean form, String msg, Enums.CapLogType logType, Long objRecordId, String operation, String extra) throws BusinessException;

}
