/*
 * Declares the service for a form's custom functions, most of them keyed by a function id together
 * with its form id. It covers paged queries, name checks, cache upkeep, lookup, deletion, reading
 * stored code and audit-state updates. It also wraps Groovy code in its definition syntax.
 */
package com.rentedex.cap4.form.modules.engin.formula;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;
import java.util.Map;

public interface CAP4FormCustomFunctionManager {
	FlipInfo customFunctionList(FlipInfo flipInfo, Map<String,Object> query) throws BusinessException;
	/**
	 * 检查如果Id不等于excID，而且自定义函数名称也等于传入参数Id的名称，返回false 不能存在
	 */
	boolean checkFunctionName(Long functionId, String functionName, Long excId) throws BusinessException;

	/**
	 * Both cache methods take the function together with the id of the form it belongs to.
	 */
	void addCache(FormCustomFunction formCustomFunction, Long formId) throws BusinessException;
	void updateCache(FormCustomFunction formCustomFunction, Long formId) throws BusinessException;
	
	/**
	 * 查询【自定义函数数据】
	 */
	FormCustomFunction selectById(Long functionId, Long formId) throws BusinessException;

	/**
	 * 按照模板ID提取所有的自定义函数
	 */
	List<FormCustomFunction> getFormCustomFunctionList(Long formId) throws BusinessException;
	void delById(Long functionId, Long formId) throws BusinessException;

	/**
	 * 包装groovy代码的定义语法
	 * @param resultType groovy代码返回值类型，事件：null，自定义函数：自定义函数返回值类型
	 */
	String preGroovyCode(String formulaId, String functionName, int resultType);

	/**
	 * Unlike the lookup methods above, this one takes only the function id.
	 */
	Map<String, String> readCodeFromFile(Long functionId);

	void updateAuditState(Map<String, Object> param)throws BusinessException;

	FlipInfo selectCustomFuncByFlipInfo(FlipInfo flipInfo, Map<String, Object> extParams) throws BusinessException;
}
