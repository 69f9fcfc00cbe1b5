package com.rentedex.cap4.form.modules.log;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

/**
 * Writes and lists configuration logs. The operator value 0 is shown as the system. Stored
 * descriptions are capped at 1333 characters, and listed descriptions are cut to 1024.
 */
public interface CapSettingLogManager {

    /**
     * 保存日志
     *
     * @param bizId           业务id
     * @param bizName         业务名称
     * @param resourceId      资源id
     * @param resourceName    资源名称
     * @param operateType     操作类型
     * @param desc            日志描述
     * @param operator        操作者
     * @param creator         创建者
     * @param createDate      创建时间
     * @param operatorOrgName 操作组织名称
     * @throws BusinessException
     */
    void saveSettingLog(Long bizId, String bizName, Long resourceId, String resourceName, int operateType, String desc, Long operator, Long creator, Date createDate, String operatorOrgName, String ipAddress) throws BusinessException;

    /**
     * 获取log列表
     *
     * @param fi     fi
     * @param params Map<String, Object>
     * @return fi
     * @throws BusinessException
     * @throws ParseException
     */
    FlipInfo getSettingLogList(FlipInfo fi, Map<String, Object> params) throws BusinessException, ParseException;

}
