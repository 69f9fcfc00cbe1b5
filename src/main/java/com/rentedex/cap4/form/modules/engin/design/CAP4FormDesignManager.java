package com.rentedex.cap4.form.modules.engin.design;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.DataContainer;
import com.rentedex.ctp.util.annotation.AjaxAccess;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Manages forms under edit as well as publish, save and delete checks. Editing copies are
 * addressed by isTemplate and formId, and some overloads also take panelId.
 */
public interface CAP4FormDesignManager {
	
	void init() throws BusinessException;
	
	/**
	 * Takes the result container as an argument and also returns a DataContainer.
	 */
	DataContainer saveFrom(Map<String,Object> formMap,DataContainer result)throws BusinessException;

	FormBean addEditForm(FormBean form);

	FormBean getEditingForm(boolean isTemplate, Long formId);

	FormBean getEditingForm(boolean isTemplate, Long formId, Long panelId);

	void saveEditingForm(FormBean form);

	void removeEditForm(boolean isTemplate,Long formId);
	void removeEditForm(boolean isTemplate, Long formId, Long panelId);
	
	void removeEditFormByUser(boolean isTemplate, Long formId);

	boolean checkFormIsEdit(Long formId);
	
	/**
	 * 设计表单发布
	 * @param values
	 * @return
	 */
	String designForm(Map<String ,Object> values) throws BusinessException;
	/**
	 * 从文件中获取自定控件代码，设置到页面中
	 * @param values
	 * @return
	 * @throws BusinessException
	 */
	String downLoadCustomCtrl(Map<String, Object> values) throws BusinessException;

	String getCustomList() throws BusinessException;
	/**
	 * 检查需要加载的表单，如有需要，加载到Session
	 * @param formId 加载的表单ID
	 * @param type 来源类型
	 * @return 当前加载的表单（基本信息）
	 */
	FormBean checkAndLoadForm2Session(Long formId, String type) throws BusinessException;
	
	/**
	 * 对表单名称/表单模板名称进行校验
	 * @param values
	 * @return
	 */
	String validateFormName(Map<String, Object> values) throws BusinessException;

	/**
	 * Overload for callers that already hold the FormBean. The map variant above takes request
	 * values.
	 */
	String validateFormName(String formName, FormBean formBean) throws BusinessException;

	/**
	 * Takes the form id as a String, unlike most methods here, which use Long.
	 */
	boolean hasRedTemplete(String formId) throws BusinessException;

	String saveForm2DB(Map<String , Object> values) throws BusinessException;
	/**
	 * 查询修改模态框所选模板模板的分类目录
	 * @return
	 */
	String getFormTemplateCategorys() throws BusinessException;

	boolean hasFormData(Long formId) throws BusinessException;

	String formDataIsUnique(Map<String, Object> values) throws BusinessException;

	String validateFormNameRepeat(String formName, Long folderId, String type) throws BusinessException;
	/**
	 * 表单发布数据完整性校验
	 * @param values
	 * @return
	 * @throws BusinessException
	 */
	String validateGenerateData(Map<String, Object> values) throws BusinessException, SQLException;

	/**
	 *  表单删除前校验是否被封装
	 * @param values
	 * @return
	 * @throws BusinessException
	 */
	String checkView4Delete(Map<String, Object> values) throws BusinessException;

	/**
	 * Declares SQLException as well as BusinessException, like validateGenerateData, so callers
	 * must handle both.
	 */
	String checkTable4Delete(Map<String, Object> values) throws BusinessException, SQLException;

	/**
	 * 发布依赖其他对象有效性校验方法
	 *
	 * @param values 表单的XML code
	 */
	String checkHasBind4Publish(Map<String, Object> values) throws BusinessException;

	/**
	 * 获取发布依赖其他对象有效性校验的管理器
	 * @param viewType 展现方式类型
	 * @return 发布依赖其他对象有效性校验的管理器
	 */
	List<CAP4FormOperationBaseManager> getCheckManagerList(int viewType);
	/**
	 * 获取发布依赖其他对象有效性校验的管理器
	 * @param viewType 展现方式类型
	 * @return 发布依赖其他对象有效性校验的管理器
	 */
	List<CAP4FormOperationBaseManager> getCheckManagerList(Enums.FormType viewType);

	/**
	 * 根据调用类型获取manager
	 * @param invokeType 调用类型
	 * @return manager
	 */
	CAP4FormOperationBaseManager getCheckManager(String invokeType);

	/**
	 * bizConfig 的调用, 和业务配置那边交互的接口
	 * @param designFormBean
	 */
	boolean bizConfigPublish(FormBean designFormBean) throws BusinessException;

	/**
	 * 清除表单下的测试数据
	 * @param formCode
	 * @return
	 * @throws BusinessException
	 */
	boolean cleanFormTestData(String formCode) throws BusinessException;

	@AjaxAccess
	boolean validateProcessMonitor(String processCode, String category, String processName) throws BusinessException;

	Map<String, Object> saveAs(Map<String, Object> values) throws BusinessException;

	/**
	 * Raw List: the element type is not declared, so callers must cast the elements.
	 */
	List bussinessList() throws BusinessException;

	/**
	 * 表单绑定
	 * @param values
	 * @return
	 * @throws BusinessException
	 */
	String designFormBind(Map<String, Object> values) throws BusinessException;
}
