package com.rentedex.cap4.template.manager;

import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.vo.config.ConfigTemplateVO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * 可编辑模板管理服务
 */
public interface CAPBusinessTemplate4EditManager {

    /**
     * 保存可编辑模板
     * @param templateId
     * @param configTemplate
     * @throws BusinessException
     */
    void saveEditableTemplate(Long templateId, ConfigTemplateVO configTemplate) throws BusinessException;

    /**
     * 恢复可编辑模板到初始状态
     * @param templateId
     * @throws BusinessException
     */
    void restoreEditableTemplateToInitial(Long templateId) throws BusinessException;

    /**
     * 初始化可编辑模板到缓存
     * @param templateBO
     * @return
     * @throws BusinessException
     */
    boolean initForEdit(final CAPBusinessTemplateBO templateBO) throws BusinessException;

    /**
     * 复制template files 到可编辑状态
     * @param templateId
     * @throws BusinessException
     */
    void copyTemplateFilesForEdit(final Long templateId) throws BusinessException;

    /**
     * 复制template files 到可编辑状态
     * @param templateIds
     * @throws BusinessException
     */
    void copyTemplatesFilesForEdit(final List<Long> templateIds) throws BusinessException;

    /**
     * 获取缓存中未保存的模板配置信息
     * @param templateId
     * @return
     * @throws BusinessException
     */
    ConfigTemplateVO getCacheEditableTemplateConfigJSON(Long templateId) throws BusinessException;

    /**
     * put模板配置信息到缓存中
     * @param templateId
     * @param configTemplate
     * @throws BusinessException
     */
    void putCacheEditableTemplateConfigJSON(Long templateId, ConfigTemplateVO configTemplate) throws BusinessException;

    /**
     * 取消编辑可编辑模板
     * @param templateId
     * @throws BusinessException
     */
    void cancelEditTemplate(Long templateId) throws BusinessException;

    /**
     * 清除可编辑备份文件
     * @param oldTemplate
     */
    void clearEditableBackupFile(CAPBusinessTemplate oldTemplate);

    /**
     * 从缓存中获取可编辑字段实体
     * @param templateId
     * @param columnId
     * @return
     * @throws BusinessException
     */
    CAPBusinessColumnBO getCacheEditableCAPBusinessColumnBO(Long templateId, Long columnId) throws BusinessException;

    /**
     * 从缓存中获取可编辑字段实体列表
     * @param templateId
     * @param columnKeys
     * @param isCloned
     * @return
     * @throws BusinessException
     */
    List<CAPBusinessColumnBO> getCacheEditableCAPBusinessColumnBOs(Long templateId, List<String> columnKeys, boolean isCloned) throws BusinessException;

    /**
     * 获取所有可编辑字段信息
     * @param templateId
     * @return
     * @throws BusinessException
     */
    List<CAPBusinessColumnBO> getAllCAPBusinessColumnBOs(Long templateId) throws BusinessException;

    /**
     * 保存可编辑字段到缓存中
     * @param columnBO
     * @param id
     * @throws BusinessException
     */
    void putCacheEditableCAPBusinessColumnBO(CAPBusinessColumnBO columnBO, Long id) throws BusinessException;

    /**
     * 更新所有可编辑字段
     * @param templateId
     * @param columnIds
     *          可编辑字段Ids
     * @throws BusinessException
     */
    void updateCacheEditableColumns(Long templateId, List<Long> columnIds, Map<String, Object> params) throws BusinessException;

    /**
     * 删除缓存中可编辑字段
     * @param originId
     * @param columnId
     */
    @Deprecated
    void removeCacheEditableCAPBusinessColumnBO(Long originId, Long columnId);

    /**
     * 从缓存中获取字段项列表
     * @param templateId
     * @param columnId
     * @param isGroup
     * @return
     * @throws BusinessException
     */
    List<CAPBusinessElementBO> getEditableCAPBusinessElementBOs(Long templateId, Long columnId, boolean isGroup) throws BusinessException;

    /**
     * 更新缓存中可编辑字段项
     * @param templateId
     * @param elementId
     * @param elementInfo
     * @return
     * @throws BusinessException
     */
    List<CAPBusinessElementBO> updateCacheEditableElement(Long templateId, Long elementId, Map<String, Object> elementInfo) throws BusinessException;

    /**
     *  自动匹配字段对应表单数据源字段
     * @param templateId
     * @param columnId
     * @throws BusinessException
     */
    void autoMatchEditableElementDataSource(Long templateId, Long columnId) throws BusinessException;

    /**
     * 复制字段
     * @param columnBO
     * @return
     * @throws BusinessException
     * @throws CloneNotSupportedException
     */
    CAPBusinessColumnBO cloneCAPBusinessColumnBOWithElementBOs(CAPBusinessColumnBO columnBO) throws BusinessException, CloneNotSupportedException;

    /**
     * copy原模板数据源信息
     * @param templateId
     * @param columnId
     * @param dataSource
     * @param sourceId
     * @throws BusinessException
     */
    void putCacheEditableColumnPreDataSource(Long templateId, Long columnId, Map<String, Object> dataSource, Long sourceId) throws BusinessException;

    /**
     * 获取编辑字段原数据源信息
     * @param templateId
     * @param columnId
     * @return
     * @throws BusinessException
     */
    Map<String, Object> getCacheEditableColumnPreDataSource(Long templateId, Long columnId) throws BusinessException;

    /**
     * 在缓存中记录被替换的字段id
     * @param templateId
     * @param columnId
     * @throws BusinessException
     */
    void putCacheEditableReplacedColumnIds(Long templateId, Long columnId) throws BusinessException;

    /**
     * Takes no arguments and returns nothing, so its effect is only on the implementation's own
     * state.
     */
    void initializeStart();

}
