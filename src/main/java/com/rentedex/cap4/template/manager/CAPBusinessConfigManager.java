package com.rentedex.cap4.template.manager;

import com.rentedex.cap4.template.bo.CAPBusinessConfigBO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Collection;
import java.util.List;

/**
 * 业务模板CAPBusinessConfig管理服务
 */
public interface CAPBusinessConfigManager {

    /**
     * 缓存中获取业务配置(json版)
     * @param pathId
     * @return
     */
    CAPBusinessConfigBO getCAPBusinessConfigBOByPathId(Long pathId);

    /**
     * 缓存中获取业务配置信息(json版)
     * @param pathIds
     * @return
     */
    List<CAPBusinessConfigBO> getCAPBusinessConfigBOsByPathIds(Collection<Long> pathIds);

    /**
     * 新增配置
     * @param businessConfigBO
     * @return
     */
    boolean insertCAPBusinessConfigBO(CAPBusinessConfigBO businessConfigBO);

    /**
     *新增配置
     * @param businessConfigBOs
     * @throws BusinessException
     */
    void insertCAPBusinessConfigBOs(List<CAPBusinessConfigBO> businessConfigBOs) throws BusinessException;

    /**
     * 删除配置信息
     * @param businessConfigBOs
     * @throws BusinessException
     */
    void deleteCAPBusinessConfigBOs(List<CAPBusinessConfigBO> businessConfigBOs) throws BusinessException;

    /**
     * 根据PathId更新配置表
     * @param businessConfigBO
     * @return
     */
    boolean updateCAPBusinessConfigBO(CAPBusinessConfigBO businessConfigBO);

}
