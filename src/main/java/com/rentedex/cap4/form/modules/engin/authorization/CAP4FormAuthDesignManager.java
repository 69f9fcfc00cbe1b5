/*
 * Declares the design-time operations on form authorizations, the per-view operation settings of a
 * form. It covers loading one for editing, saving, deleting, paging and saving copies, as well as
 * default values, serial-number checks, choosing fields for import, merging and name-repeat
 * checks. Nearly every method takes plain maps of request parameters or form beans and declares
 * BusinessException; only the paging method does not.
 */
package com.rentedex.cap4.form.modules.engin.authorization;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;
import java.util.Map;

public interface CAP4FormAuthDesignManager {

	/**
	 * 根据id加载auth，返回的信息用于编辑时的字符串转换
	 * @param authId
	 * @return
	 */
	public Map<String, Object> getAuthById4Edit(long authId, Long definitionId) throws BusinessException;

	/**
	 * Ids arrive as a list of plain objects; the definition id is a primitive and so always
	 * present, while the view id is boxed and may be null.
	 */
	public String deleteAuthByIds(List<Object> idList, long definitionId,Long viewId) throws BusinessException;

	/**
	 * Two save overloads share the parameter map; the second also receives a summary map.
	 */
	public String saveOrUpdateAuth(Map params) throws BusinessException;
	public String saveOrUpdateAuth(Map params, Map summary) throws BusinessException;
	
	/**
	 * 根据fieldbean信息，判断该字段在该设计态中是否可以默认有值，
	 * 如果可以有值，还有其他信息，值类型、默认值的转义、默认值的完整名称、选择值类型的字典值等信息
	 * @return
	 */
	public Map<String, Object> designAuthDefaultValue(FormFieldBean fieldBean, Long formDefinitionBeanId) throws BusinessException;

	/**
	 * 校验流水号字段长度与流水号字符是否匹配
	 * @param serialNumber
	 * @throws BusinessException 
	 */
	public String checkSerialNumberLength(String serialNumber, String defaultValue, Long formDefinitionBeanId) throws BusinessException;
	/**
	 * 获取导入的字段集合
	 * @param formBean
	 * @param authViews
	 * @param accessType  权限，查看、添加、修改权限
	 * @param authViewNames  导入
	 * @param mainFormFlag  是否为主表
	 * @return
	 * @throws BusinessException
	 */
	public List<FormFieldBean> getFormFieldBean4Import(FormBean formBean, 
			List<FormAuthViewBean> authViews, Enums.FieldAccessType accessType, List<String> authViewNames, boolean mainFormFlag) throws BusinessException;
	
	/**
	 * Unlike getFormFieldBean4Import, this takes a single authorization view and a field id string
	 * instead of a list of views, an access type and a main-table flag.
	 */
	public List<FormFieldBean> getFormFieldBean4RepeatImport(FormBean formBean, 
			FormAuthViewBean authView, String fieldIdStr, List<String> authViewNames) throws BusinessException;
	/**
	 * Results are keyed by string, each holding a list of string arrays; the field type is boxed
	 * and may be null.
	 */
	public Map<String, List<String[]>> customSelectDefaultValue(FormFieldComEnum fomField,Integer fieldType) throws BusinessException;
	/**
	 * 合并权限，按名称查找，替换重名，新增不重名。
	 */
	public void mergeAuth4Design(FormBean formBean, List<String> openNewAuth, List<String> newAuthAccess, Map<String, String> repeatAuthMap) throws BusinessException;
	
	/**
	 * Both name-repeat checks read their inputs from a loose parameter map and answer with a
	 * string.
	 */
	public String checkAuthNameRepeatByForms(Map<String, Object> parameterMap) throws BusinessException;
	
	public String checkAuthNameRepeat(Map<String, Object> parameterMap) throws BusinessException;
	
	/**
	 * Both save-as variants are driven only by the parameter map.
	 */
	public String saveAs(Map<String, Object> paramertMap) throws BusinessException;
	
	public String saveAsByType(Map<String, Object> paramertMap) throws BusinessException;

    /**
     * Takes a paging object and returns one, and is the only method here that declares no
     * BusinessException.
     */
    public FlipInfo authListPageing(FlipInfo flipInfo, Map<String,Object> parameterMap);
}
