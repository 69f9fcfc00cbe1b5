package com.rentedex.cap4.template.dao;

import com.rentedex.cap4.template.po.CAPBusinessConfig;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Collection;
import java.util.List;

/**
 * Persistence operations for template configuration items (CAPBusinessConfig), keyed by ID or by
 * pathId. The lookup by a single pathId yields at most one item: the first row found, or null. The
 * collection lookup returns every match and accepts any Collection, so a Set of pathIds can be
 * passed as is.
 */
public interface CAPBusinessConfigDAO {

    /**
     * 插入模板配置信息
     *
     * @param cap4BusinessConfig
     * @throws BusinessException
     */
    public void insertCAPBusinessConfig(CAPBusinessConfig cap4BusinessConfig) throws BusinessException;

    /**
     * 批量插入模板配置信息
     *
     * @param cap4BusinessConfigs
     * @throws BusinessException
     */
    public void insertCAPBusinessConfigs(List<CAPBusinessConfig> cap4BusinessConfigs) throws BusinessException;
    /**
     * 更新模板配置信息
     *
     * @param cap4BusinessConfig
     * @throws BusinessException
     */
    public void updateCAPBusinessConfig(CAPBusinessConfig cap4BusinessConfig) throws BusinessException;


    /**
     * 根据模板配置信息ID获取对应的配置信息
     *
     * @param configId
     * @return
     * @throws BusinessException
     */
    public CAPBusinessConfig getCAPBusinessConfigById(Long configId) throws BusinessException;

    /**
     * 根据pathId获取对应的对应的配置项 ==》通过模板实体pathId获取到 对应的配置项
     *
     * @param pathId
     * @return
     * @throws BusinessException
     */
    public CAPBusinessConfig getCAPBusinessConfigByPathId(Long pathId) throws BusinessException;

    /**
     * 根据pathId s获取到具体的业务配置
     * @param pathIds
     * @return
     */
    public List<CAPBusinessConfig> getCAPBusinessConfigsByPathIds(Collection<Long> pathIds) throws BusinessException;

    /**
     * 批量删除栏目对应的配置项
     *
     * @param capBusinessConfigs
     * @throws BusinessException
     */
    public void deleteCAPBusinessConfigs(List<CAPBusinessConfig> capBusinessConfigs) throws BusinessException;
}
