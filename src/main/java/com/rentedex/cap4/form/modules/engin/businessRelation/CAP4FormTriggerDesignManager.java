package com.rentedex.cap4.form.modules.engin.businessRelation;

import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * editTrigger and getActionList take their input as a single String rather than a map.
 */
public interface CAP4FormTriggerDesignManager {
	/**
	 * 通过选择的主表字段信息中获取触发字段
	 * @param paramMap 主表字段
	 * @return 触发字段
	 */
	Map<String, Object> editTrigger(String paramMap) throws BusinessException;

	/**
	 * 获取自定义动作列表
	 * @param paramMap 自定义动作列表
	 * @return 自定义动作列表
	 */
	Map<String, Object> getActionList(String paramMap) throws BusinessException;

	/**
	 * 校验触发名称是否重复
	 * @param triggerName 触发名称
	 * @param formId 表单Id
	 * @param triggerId 触发Id
	 * @return 名称是否重复
	 */
	boolean validateTriggerName(String triggerName, String formId, String triggerId);

	/**
	 * Returns its outcome as a String and declares no checked exception, unlike saveTrigger2DB.
	 */
	String validateTrigger4Save(Long formId, Long triggerId);

	String saveTrigger2DB(Map<String, String> triggerMap, List<Map<String, String>> actionList) throws BusinessException;

	/**
	 * Takes a list of ids as strings, so several triggers can be deleted in one call.
	 */
	void deleteTrigger(List<String> triggerId) throws BusinessException;

	/**
	 * 获取条件中字段所在的子表名称
	 * @param formId 表单Id
	 * @param fieldName 字段名称
	 * @param fromMasterTable 是否从动作里获取
	 * @return 子表名称
	 */
	String getSubTableNameInCondition(long formId, String fieldName, boolean fromMasterTable) throws BusinessException;

	boolean senderIsSubField(long formId, String fieldName, String senderName) throws BusinessException;

	/**
	 * Overload that takes the sub-table name directly instead of only the field name.
	 */
	boolean senderIsSubField(long formId, String subTableName, String senderField, String senderName) throws BusinessException;

	String getSubTableNameInMsgContent(long formId, String fieldName) throws BusinessException;
}
