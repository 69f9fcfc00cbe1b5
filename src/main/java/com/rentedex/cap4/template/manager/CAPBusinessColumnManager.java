package com.rentedex.cap4.template.manager;

import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.po.CAPBusinessColumn;
import com.rentedex.cap4.template.vo.config.ConfigColumnVO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * CAP字段管理服务
 */
public interface CAPBusinessColumnManager {

    /**
     * 保存字段
     *
     * @param columnBOs
     * @throws BusinessException
     */
    void saveCAPBusinessColumnBOs(List<CAPBusinessColumnBO> columnBOs) throws BusinessException;

    /**
     * 更新字段
     *
     * @param columns
     * @return
     * @throws BusinessException
     */
    boolean updateCAPBusinessColumns(List<CAPBusinessColumn> columns) throws BusinessException;

    /**
     * 从缓存中获取字段
     *
     * @param templateId
     * @param columnId
     * @return
     * @throws BusinessException
     */
    CAPBusinessColumnBO getCAPBusinessColumnBOFromCacheById(Long templateId, Long columnId) throws BusinessException;

    /**
     * 根据模板Ids获取字段列表
     *
     * @param templateIds
     * @return
     * @throws BusinessException
     */
    List<CAPBusinessColumn> getCAPBusinessColumnsByTemplateIds(List<Long> templateIds) throws BusinessException;

    /**
     * 根据模板Ids获取字段列表
     *
     * @param templateIds
     * @return
     * @throws BusinessException
     */
    List<CAPBusinessColumnBO> getCAPBusinessColumnBOsByTemplateIds(List<Long> templateIds) throws BusinessException;

    /**
     * 根据模板Id获取字段列表
     *
     * @param templateId
     * @return
     * @throws BusinessException
     */
    List<CAPBusinessColumn> getCAPBusinessColumnsByTemplateId(Long templateId) throws BusinessException;

    /**
     * 根据模板Id获取字段列表
     *
     * @param templateId
     * @return
     * @throws BusinessException
     */
    List<CAPBusinessColumnBO> getCAPBusinessColumnBOsByTemplateId(Long templateId) throws BusinessException;

    /**
     * 通过字段ids获取字段列表
     *
     * @param columnIds
     * @return
     */
    List<CAPBusinessColumn> getCAPBusinessColumnsByColumnIds(List<Long> columnIds) throws BusinessException;

    /**
     * 解析下载的字段信息
     * @param configColumn
     * @param dependencies
     * @param upgrade
     * @param parentKey
     * @param version
     * @return
     */
    CAPBusinessColumnBO analysisDownloadColumn(ConfigColumnVO configColumn, String dependencies, String upgrade,
            String parentKey, String version);

}
