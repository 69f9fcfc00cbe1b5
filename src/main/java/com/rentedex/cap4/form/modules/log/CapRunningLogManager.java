package com.rentedex.cap4.form.modules.log;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.po.CapRunningLog;
import com.rentedex.ctp.common.content.mainbody.MainbodyStatus;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 运行日志服务
 */
public interface CapRunningLogManager {

    /**
     * 保存运行日志
     * @param capRunningLog 运行日志记录
     * @throws BusinessException 业务异常
     */
    void saveRunningLog(CapRunningLog capRunningLog) throws BusinessException;

    /**
     * 保存运行日志
     * @param capRunningLogs 运行日志记录列表
     * @throws BusinessException 业务异常
     */
    void saveRunningLog(List<CapRunningLog> capRunningLogs) throws BusinessException;

    /**
     * 保存运行日志
     * @param formId 表单主表id
     * @param formName 表单主表模板名称
     * @param bizConfigId 业务配置id
     * @param bizName 业务名称
     * @param recordId 数据表id
     * @param operateType 操作类型
     * @param operator 操作人
     * @param operatorOrgId 操作人所在部门
     * @param dataId 数据id
     * @param operateDate 操作时间
     * @param ipAddress 操作ip地址
     * @param description 描述
     * @throws BusinessException
     */
    public void saveRunningLog(Long formId, String formName, Long bizConfigId, String bizName, Long recordId, int operateType,
							   String operator, Long operatorOrgId, Long dataId,  Date operateDate, String ipAddress, String description) throws BusinessException ;

    /**
     * 获取表单操作日志
     * @param form 数据表单模板
     * @param masterData 主表数据
     * @param ms 数据模板
     * @return 表单操作日志
     * @throws BusinessException 业务异常
     */
    String getDataLog(FormBean form, FormDataMasterBean masterData, MainbodyStatus ms) throws BusinessException;

    /**
     * 获取表单操作日志
     * @param form 数据表单模板
     * @param newData 新主表数据
     * @param ms 数据模板
     * @param oldData 旧主表数据
     * @return 表单操作日志
     * @throws BusinessException 业务异常
     */
    String getDataLog(FormBean form, FormDataMasterBean newData, MainbodyStatus ms, FormDataMasterBean oldData) throws BusinessException;

    /**
     * 获取表单操作日志
     * @param form 数据表单模板
     * @param newData 新主表数据
     * @param ms 数据模板
     * @param oldData 旧主表数据
     * @param compare 需对比的字段列表
     * @return 表单操作日志
     * @throws BusinessException 业务异常
     */
    String getDataLog(FormBean form, FormDataMasterBean newData, MainbodyStatus ms, FormDataMasterBean oldData, List<String> compare) throws BusinessException;


    /**
     * 查找运行日志列表
     * @param fi 分页参数
     * @param params 查询条件
     * @return 运行期列表
     * @throws BusinessException 业务异常
     * @throws ParseException 时间解析异常
     */
    public FlipInfo getRunningLogList(FlipInfo fi, Map<String, Object> params) throws BusinessException, ParseException;

    /**
     * 获取删除日志
     * @param form
     * @param masterData
     * @throws BusinessException
     */
    public String getDeleteLog(FormBean form, FormDataMasterBean masterData) throws BusinessException;
}
