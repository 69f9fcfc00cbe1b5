package com.rentedex.cap4.template.manager;

import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.po.CAPBusinessElement;
import com.rentedex.cap4.template.vo.config.ConfigElementVO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * CAP业务填单字段管理服务
 */
public interface CAPBusinessElementManager {

    /**
     * 批量保存字段项
     *
     * @param elementBOs
     * @throws BusinessException
     */
    void saveCAPBusinessElementBOs(List<CAPBusinessElementBO> elementBOs) throws BusinessException;

    /**
     * 根据字段id获取字段项信息
     *
     * @param columnId
     * @return
     * @throws BusinessException
     */
    List<CAPBusinessElementBO> getCAPBusinessElementBOsByColumnId(Long columnId) throws BusinessException;
    /**
     * 根据字段id获取字段项信息
     *
     * @param columnId
     * @return
     * @throws BusinessException
     */
    List<CAPBusinessElement> getCAPBusinessElementsByColumnId(Long columnId) throws BusinessException;

    /**
     * 根据字段ids获取字段项信息map
     *
     * @param columnIds
     * @return
     * @throws BusinessException
     */
    Map<String, List<CAPBusinessElementBO>> getCAPBusinessElementBOsMapByColumnIds(List<Long> columnIds) throws BusinessException;

    /**
     * 根据字段ids获取字段项信息
     *
     * @param columnIds
     * @return
     * @throws BusinessException
     */
    List<CAPBusinessElementBO> getCAPBusinessElementBOsByColumnIds(List<Long> columnIds) throws BusinessException;

    /**
     * 根据字段ids获取字段项信息
     *
     * @param columnIds
     * @return
     * @throws BusinessException
     */
    List<CAPBusinessElement> getCAPBusinessElementsByColumnIds(List<Long> columnIds) throws BusinessException;

    /**
     * 根据字段项Ids获取字段项信息
     *
     * @param elementIds
     * @return
     * @throws BusinessException
     */
    List<CAPBusinessElement> getCAPBusinessElementsByElementIds(List<Long> elementIds) throws BusinessException;

    /**
     * 更新字段项
     *
     * @param elements
     * @return
     * @throws BusinessException
     */
    boolean updateCAPBusinessElements(List<CAPBusinessElement> elements) throws BusinessException;

    /**
     * 获取业务填单字段关联的data Id 列表
     *
     * @param bizId
     * @param dataType
     * @param clientType
     * @return
     * @throws BusinessException
     */
    List getCAPBusinessDataIds(Long bizId, Integer dataType, Integer clientType) throws BusinessException;

    /**
     * 自动对应对应字段中对应字段项dataSource
     *
     * @param templateId
     * @param columnId
     * @return
     * @throws BusinessException
     */
    @Deprecated
    boolean autoMatchElementData(Long templateId, List<Long> columnId) throws BusinessException;

    /**
     * 解析下载的字段项信息
     * @param elementsConfigs
     * @param originColumnVO
     * @param params
     * @return
     */
    List<CAPBusinessElementBO> analysisDownloadElement(List<ConfigElementVO> elementsConfigs, CAPBusinessColumnBO originColumnVO, Map<String, Object> params);
}
