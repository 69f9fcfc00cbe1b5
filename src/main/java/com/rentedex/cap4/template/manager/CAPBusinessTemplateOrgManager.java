package com.rentedex.cap4.template.manager;

import com.rentedex.cap4.template.bo.CAPBusinessOrgBO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * TemplateOrg服务
 */
public interface CAPBusinessTemplateOrgManager {

	/**
	 * 创建多个模板OrgBO信息保存到缓存中
	 * @param templateId
	 * @param orgBOs
	 * @return
	 */
	boolean saveCAPBusinessTemplateOrgs(List<Long> templateId, List<CAPBusinessOrgBO> orgBOs);

	/**
	 * 根据单个模板id获取模板下组织多信息
	 * @param templateId
	 * @return
	 */
	List<CAPBusinessOrgBO> getCAPBusinessOrgBOsByTemplateId(Long templateId);

	/**
	 * 根据组织id获取缓存中所有组织生效列表
	 * @param orgIds
	 * @return
	 */
	List<CAPBusinessOrgBO> getCAPBusinessOrgBOsByOrgIds(List<Long> orgIds);

	/**
	 * 创建组织业务关联
	 * @param orgBOs
	 * @throws BusinessException
	 */
	boolean saveCAPBusinessTemplateOrgs(List<CAPBusinessOrgBO> orgBOs) throws BusinessException;
}
