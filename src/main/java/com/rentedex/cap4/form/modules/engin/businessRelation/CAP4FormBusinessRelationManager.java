package com.rentedex.cap4.form.modules.engin.businessRelation;

import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessRedirectDataBean;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * Service for form data relations and triggers. Relations are returned as FormRelationshipBean and
 * triggers as FormTriggerBean. filterRelationship4QueryBtn and getSysRelationDetailInfoMap declare
 * no BusinessException, unlike the other methods. The save and delete methods report their outcome
 * in the returned String.
 */
public interface CAP4FormBusinessRelationManager {
	/**
	 * 检测关联（触发）是否可以启用
	 * @param id 关联（触发）Id
	 * @return 能否启用
	 */
	boolean canSwitchRelationState(Long id) throws BusinessException;

	/**
	 * 检测名称是否重复
	 * @param formId 表单Id
	 * @param name 关联/触发名称
	 * @param str 带-Relation, 关联，其他：触发
	 * @return 名称是否重复
	 */
	boolean validateRelationName(Long formId, String name, String str) throws BusinessException;

	/**
	 * 保存数据关联
	 * @param relationInfo 关联信息
	 * @return 保存是否成功
	 */
	String saveBusinessRelation(Map<String, Object> relationInfo) throws BusinessException;

	/**
	 * 删除数据关联
	 * @param relationId 关联主键
	 * @return 删除是否成功
	 */
	String deleteBUsinessRelation(Long relationId) throws BusinessException;

	/**
	 * 初始化关联信息
	 * @param relationId 关联主键
	 * @param formId 表单Id
	 * @return 初始化的关联信息
	 */
	Map<String, Object> getBusinessRelationByFormId(Long relationId, Long formId) throws BusinessException;

	/**
	 * Relationship counterpart of getFormTriggerListByFormId. Only this variant also takes
	 * queryParam.
	 */
	List<FormRelationshipBean> getFormRelationshipListByFormId(Long formId, Long businessId, String queryParam) throws BusinessException;

	/**
	 * Trigger list for a form, taking the same formId and businessId as the relationship variant
	 * above.
	 */
	List<FormTriggerBean> getFormTriggerListByFormId(Long formId, Long businessId) throws BusinessException;

	/**
	 * 获取关联或触发的个数
	 * @param formId 源表单Id
	 * @param condition 查询条件，type-表单类型
	 * @return 关联或者触发的个数 key:type value:count
	 * @throws BusinessException
	 */
	Map<String , Object> getRelationOrTriggerCountByFormId(Long formId, Map<String, Object> condition) throws BusinessException;

	/**
	 * 获得formId为源表单和目标表单的双向关联
	 * @param formId 表单Id
	 * @return 双向关联列表
	 */
	List<FormRelationshipBean> selectTwoWayRelation(long formId) throws BusinessException;

	/**
	 * 获得formId为源表单和目标表单的双向触发
	 * @param formId 表单Id
	 * @return 双向触发列表
	 */
	List<FormTriggerBean> selectTwoWayTrigger(long formId) throws BusinessException;

	/**
	 * 查询表单formId触发的关联
	 * @param targetFormId 表单Id
	 * @return 关联列表
	 */
	List<FormRelationshipBean> getFormRelationshipBeanByTargetFormId(Long targetFormId) throws BusinessException;

	/**
	 * 查询表单formId触发的触发
	 * @param targetFormId 目标表单Id
	 * @return 触发列表
	 */
	List<FormTriggerBean> getFormTriggerBeanByTargetFormId(Long targetFormId) throws BusinessException;

	/**
	 * 根据关联配置进行单据重定向
	 * @param businessRedirectDataBean 重定向关联数据
	 * @param formRelationshipBean 关联配置
	 */
	void redirectBusiness(BusinessRedirectDataBean businessRedirectDataBean, FormRelationshipBean formRelationshipBean) throws BusinessException;

	/**
	 * 更新业务数据
	 * @param mainDataList 更新数据
	 * @param formRelationshipBean 关联配置
	 */
	void updateRedirectData(List<Map<String, Object>> mainDataList, FormRelationshipBean formRelationshipBean) throws BusinessException;

	/**
	 * 过滤关联信息
	 * @param formId 表单Id
	 * @param realType realType
	 * @return 关联信息
	 */
	Map<String, Object> filterRelationship4QueryBtn(Long formId, String realType);

	/**
	 * 获取业务关联的详细信息映射
	 * @param type 业务关联类型
	 * @return 业务关联详细信息
	 */
	Map<String, Object> getSysRelationDetailInfoMap(String type);
}
