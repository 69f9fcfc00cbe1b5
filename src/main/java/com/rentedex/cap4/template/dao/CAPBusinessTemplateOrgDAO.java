package com.rentedex.cap4.template.dao;

import com.rentedex.cap4.template.po.CAPBusinessTemplateOrg;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * Persistence operations for the person ranges (CAPBusinessTemplateOrg) attached to templates
 * through templateId. Removal goes by template IDs and deletes every range row of each listed
 * template in a single statement.
 */
public interface CAPBusinessTemplateOrgDAO {

    /**
     * 批量插入人员范围对象
     *
     * @param capBusinessTemplateOrgs
     * @throws BusinessException
     */
    public void insertCAPBusinessTemplateOrgs(List<CAPBusinessTemplateOrg> capBusinessTemplateOrgs) throws BusinessException;

    /**
     * 根据模板ID获取对应的人员范围
     *
     * @param templateId
     * @return
     * @throws BusinessException
     */
    public List<CAPBusinessTemplateOrg> getCAPBusinessTemplateOrgsByTemplateId(Long templateId) throws BusinessException;

    /**
     * 批量删除模板对应的人员范围
     *
     * @param templateIds
     * @throws BusinessException
     */
    public void deleteCAPBusinessTemplateOrgsByTemplateIds(List<Long> templateIds) throws BusinessException;

    /**
     * 根据单位获取对应的模板人员范围对象
     *
     * @param orgIds
     * @return
     * @throws BusinessException
     */
    public List<CAPBusinessTemplateOrg> getCAPBusinessTemplateOrgsByOrgIds(List<Long> orgIds) throws BusinessException;


}
