package com.rentedex.cap4.form.modules.engin.businessRelation;

import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

/**
 * Every method takes a loosely typed parameter map, so the key names form a contract with callers.
 * saveFormInnerRelation packs several results into one String, and checkLoopCollect signals
 * success with 0.
 */
public interface CAP4FormInnerBusinessManager {
	/**
	 * 获取关联的来源表及配置
	 * @param paramMap 查询信息
	 * @return 包含表和字段
	 */
	Map<String, Object> getFormSource4Relation(Map<String, Object> paramMap) throws BusinessException;

	/**
	 * 查询表单下面的所有关联的信息
	 * @param paramMap 查询信息
	 * @return 表单下面的所有关联的信息
	 */
	Map<String, Object> getFormInnerBusiness(Map<String, Object> paramMap) throws BusinessException;

	/**
	 * 保存关联信息
	 * @param paramMap JSON格式的相关信息
	 * @return resultCount 更新的关联数量; 关联中文名称;isExist 已发数据是否存在
	 */
	String saveFormInnerRelation(Map<String, Object> paramMap) throws BusinessException;

	/**
	 * 取关联配置信息
	 * @param paramMap 记录ID
	 * @return 配置信息
	 */
	Map<String, Object> getRelationConfigInfo(Map<String, Object> paramMap) throws BusinessException;

	/**
	 * 关联校验存储流程
	 * @param paramMap 记录ID、校验类型、展现方式ID
	 * @return 校验结果:0为成功、其他为失败；存储流程ID
	 */
	Map<String, Object> checkLoopCollect(Map<String, Object> paramMap) throws BusinessException;

}
