package com.rentedex.cap4.template.dao;

import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * Persistence operations for business templates (CAPBusinessTemplate). The lookup by business ID
 * compares it with the template's eggId property and returns templates sorted by sort, then name.
 * The maximum sort lookup returns 0 when no template matches; for example, sorts 2, 5 and 9 give
 * 9. The lookup by pathId, type and client returns the first match or null.
 */
public interface CAPBusinessTemplateDAO {

    /**
     * 插入业务模板
     *
     * @param capBusinessTemplate
     * @throws BusinessException
     */
    public void insertCAPBusinessTemplate(CAPBusinessTemplate capBusinessTemplate) throws BusinessException;

    /**
     * 批量插入模板
     *
     * @param capBusinessTemplates
     * @throws BusinessException
     */
    public void insertCAPBusinessTemplates(List<CAPBusinessTemplate> capBusinessTemplates) throws BusinessException;

    /**
     * 批量更新模板
     *
     * @param capBusinessTemplates
     * @throws BusinessException
     */
    public void updateCAPBusinessTemplates(List<CAPBusinessTemplate> capBusinessTemplates) throws BusinessException;

    /**
     * 更新模板
     *
     * @param capBusinessTemplate
     * @throws BusinessException
     */
    public void updateCAPBusinessTemplate(CAPBusinessTemplate capBusinessTemplate) throws BusinessException;

    /**
     * 根据模板ID，获取对应当前的模板
     *
     * @param templateId
     * @return
     * @throws BusinessException
     */
    public CAPBusinessTemplate getCAPBusinessTemplateById(Long templateId) throws BusinessException;

    /**
     * 根据业务ID,获取对应的模板列表
     *
     * @param bizId
     * @throws BusinessException
     */
    public List<CAPBusinessTemplate> getCAPBusinessTemplatesByBizId(Long bizId) throws BusinessException;

    /**
     * 根据模板ID获取模板
     *
     * @param templateIds
     * @return
     * @throws BusinessException
     */
    public List<CAPBusinessTemplate> getCAPBusinessTemplatesByIds(List<Long> templateIds) throws BusinessException;

    /**
     * 根据模板删除对应的模板对象
     *
     * @param capBusinessTemplate
     * @throws BusinessException
     */
    public void deleteCAPBusinessTemplate(CAPBusinessTemplate capBusinessTemplate) throws BusinessException;

    /**
     * 根据模板ids批量删除对应的模板
     *
     * @param templateIds
     * @throws BusinessException
     */
    public void deleteCAPBusinessTemplatesByTemplateIds(List<Long> templateIds) throws BusinessException;

    /**
     * 根据业务ID和模板类型 获取到对应的最大排序号
     *
     * @param bizId
     * @param templateType
     * @throws BusinessException
     */
    public int getMaxSortByBizIdAndTemplateType(Long bizId, Integer templateType) throws BusinessException;

    /**
     * 根据pathId、templateType、client获取对应的模板
     *
     * @param pathId
     * @param templateType
     * @param client
     * @return
     * @throws BusinessException
     */
    public CAPBusinessTemplate getCAPBusinessTemplateByPathIdAndTypeAndClient(Long pathId, Integer templateType, Integer client) throws BusinessException;

    /**
     * 根据一组goodId获取对应的模板
     *
     * @param goodIds
     * @return
     * @throws BusinessException
     */
    public List<CAPBusinessTemplate> getCAPBusinessTemplatesByGoodId(List<Long> goodIds) throws BusinessException;
}
