/*
 * Lists and stores setting logs, which record actions on a resource rather than on form data.
 * getSettingLogList turns one page of DAO rows into display maps and resolves operator and creator
 * ids to member names through the organization manager. saveSettingLog builds a new entry with a
 * fresh id and the current time and hands it to the DAO. The DAO and the organization manager come
 * through setters and must be set before either method runs.
 */
package com.rentedex.cap4.form.modules.log;

import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.po.CapSettingLog;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.annotation.AjaxAccess;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CapSettingLogManagerImpl implements CapSettingLogManager {
    private static final Log LOGGER = CtpLogFactory.getLog(CapSettingLogManagerImpl.class);
    private CapLogDAO capLogDAO;
    private CAP4FormDataDAO cap4FormDataDAO;
    private OrgManager orgManager;

    /**
     * 查询设置日志列表
     *
     * @param params params
     * @param fi     fi
     * @return fi
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public FlipInfo getSettingLogList(FlipInfo fi, Map<String, Object> params) throws BusinessException, ParseException {
        // Logs the start and end wall-clock times, rather than an elapsed figure.
        LOGGER.info("开始执行时间：" + new Date());
        // Any exception while mapping, such as a cast failure on operator or operateType, is
        // logged and rethrown as one BusinessException, so the whole page fails.
        try {
            List<Map<String, Object>> settingLogs = capLogDAO.selectSettingLogByFlipInfo(fi, params);
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> log : settingLogs) {
                Map<String, Object> hm = new HashMap<String, Object>();
                hm.put("id", log.get("id"));
                hm.put("operatedate", log.get("operateDate"));
                hm.put("createtime", log.get("createDate"));
                hm.put("operatetype", Enums.CapLogType.getLogTypeByKey((Integer) log.get("operateType")).getText());
                hm.put("ipAddress", log.get("ipAddress"));
                hm.put("bizName", log.get("bizName"));
                hm.put("operatorOrgName", log.get("operatorOrgName"));
                // Rows carry resourceName where running logs carry formName.
                hm.put("resourceName", log.get("resourceName"));
                hm.put("creator", "");
                hm.put("operator", "");
                // Operator id 0 stands for the system and gets a localized label; otherwise the
                // member name is used, or empty text if no member is found.
                if (((Long) log.get("operator")).longValue() == 0L) {
                    //系统
                    hm.put("operator", ResourceUtil.getString("form.trigger.triggerSet.unflow.log.system"));
                } else {
                    V3xOrgMember member = orgManager.getMemberById((Long) log.get("operator"));
                    if (member != null) {
                        hm.put("operator", member.getName());
                    }
                }
                // The creator has no system case; it stays empty when no member matches.
                V3xOrgMember member = orgManager.getMemberById((Long) log.get("creator"));
                if (member != null) {
                    hm.put("creator", member.getName());
                }
                hm.put("description", "");
                // A missing description maps to null, which isNotBlank rejects, so the empty
                // default stays.
                String desc = log.get("description") == null ? null : log.get("description").toString();
                if (Strings.isNotBlank(desc)) {
                    // Trimmed text of 1024 or more characters keeps its first 1024; for example,
                    // 2000 become 1024.
                    if (desc.trim().length() >= 1024) {
                        hm.put("description", desc.trim().substring(0, 1024));
                    } else {
                        hm.put("description", desc.trim());
                    }
                }
                data.add(hm);
            }
            fi.setData(data);
            LOGGER.info("结束执行时间：" + new Date());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new BusinessException("查询异常");
        }
        return fi;
    }


    /**
     * 保存设置日志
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
    @Override
    public void saveSettingLog(Long bizId, String bizName, Long resourceId, String resourceName, int operateType, String desc, Long operator, Long creator, Date createDate, String operatorOrgName, String ipAddress) throws BusinessException {
        CapSettingLog log = new CapSettingLog();
        // Each call gets a new id; operateDate is the current time, while createDate is what the
        // caller passed.
        log.setId(UUIDLong.longUUID());
        log.setBizId(bizId);
        log.setBizName(bizName);
        log.setResourceId(resourceId);
        log.setResourceName(resourceName);
        log.setOperateType(operateType);
        log.setOperateDate(DateUtil.currentDate());
        log.setOperator(operator);
        log.setOperatorOrgName(operatorOrgName);
        log.setCreator(creator);
        log.setCreateDate(createDate);
        log.setIpAddress(ipAddress);
        // A null or empty description stays unset. Text over 1333 characters keeps its first 1333,
        // so 1333 characters stay whole and 1334 lose one.
        if (Strings.isNotEmpty(desc)) {
            int allowLen = 1333;
            if (allowLen >= desc.length()) {
                log.setDescription(desc);
            } else {
                log.setDescription(desc.substring(0, allowLen));
            }
        }
        capLogDAO.saveSettingLog(log);
    }

    /**
     * 设置 CapLogDAO capLogDAO
     *
     * @param capLogDAO CapLogDAO
     */
    public void setCapLogDAO(CapLogDAO capLogDAO) {
        this.capLogDAO = capLogDAO;
    }

    /**
     * 设置org
     *
     * @param orgManager OrgManager
     */
    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

    /**
     * 设置 CAP4FormDataDAO cap4FormDataDAO
     *
     * @param cap4FormDataDAO CAP4FormDataDAO
     */
    public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
        this.cap4FormDataDAO = cap4FormDataDAO;
    }
}
