package com.rentedex.cap4.form.modules.engin.bind;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * Design-time operations on a form's bindings, flow templates and archive jobs.
 * CAP4FormBindDesignController passes parameter maps parsed from the request JSON to
 * saveOrUpdateBindAuth, saveOrUpdateCodeAndLogs and saveOrUpdateFlowTemplate. It writes the map
 * from editFlowTemplate as HTML-escaped JSON. The controller ignores the string returned by
 * saveOrUpdateBindAuth and always redirects to the index page of the form named by the formId
 * parameter, so any message in that string never reaches the page. Methods taking both formId and
 * bindId address one binding within a form. newFormBindQuartzJob and delFormBindQuartzJob take the
 * design form id, and the two are meant as a create and remove pair for the same form.
 * getBathUpdateFields and checkSameCode each have two overloads that differ only in the inputs
 * shown.
 */
public interface CAP4FormBindDesignManager {
    /**
     * 获取绑定信息书集合
     * @param params
     * @throws BusinessException
     */
    String editBindAuth(Map<String,Object> params) throws BusinessException;

    /**
     * 保存、修改绑定信息
     * @param params
     * @return
     * @throws BusinessException
     */
    public String saveOrUpdateBindAuth(Map<String, String> params) throws BusinessException;

    /**
     * 批量修改权限设置时获取可批量修改字段信息
     * @param fb
     * @return
     * @throws BusinessException
     */
	public List<FormFieldBean> getBathUpdateFields(FormBean fb) throws BusinessException;

	/**
	 * 批量修改权限设置时获取可批量修改字段信息
	 * @param fb
	 * @throws BusinessException
	 */
	List<FormFieldBean> getBathUpdateFields(FormBean fb, List<FormFieldBean> xformDateFields) throws BusinessException;

	/**
	 * 删除一行绑定信息
	 * @param params
	 * @return
	 */
	public String deleteBindAuth(Map<String, Object> params);

	/**
	 * 保存、修改关联显示与编号信息
	 * @param params
	 * @throws BusinessException
	 */
	public void saveOrUpdateCodeAndLogs(Map<String, String> params) throws BusinessException;

	/**
	 * 打开流程模板信息
	 * @param id
	 * @param formId
	 * @throws BusinessException
	 */
	public Map<String,Object> editFlowTemplate(String id, Long formId) throws BusinessException;

	/**
	 * 保存、修改流程模板
	 * @param params
	 * @param file_area
	 * @throws BusinessException
	 */
	public void saveOrUpdateFlowTemplate(Map<String, String> params, List<Map<String, String>> file_area) throws BusinessException;

    /**
     * 保存模板数据至DB
     * @param fb
     */
    void saveTemplate2DB(FormBean fb) throws BusinessException;

    /**
     * 删除流程模板
     * @param ids
     * @param formId
     * @throws BusinessException
     */
    String delFlowTemplate(List<String> ids, Long formId) throws BusinessException;

    /**
     * 校验流程是否允许在复制的表单下被启动
     * @param bindId
     * @param formId
     * @return
     * @throws BusinessException
     */
    String validateWorkFlowCopy(String bindId, Long formId) throws BusinessException;

    /**
     * 同名绑定校验
     * @param formId
     * @param bingName
     * @param bindId
     * @return
     * @throws BusinessException
     */
    String checkSameBindName(Long formId, String bingName, Long bindId) throws BusinessException;

    /**
     * 校验同名编号
     * @param params
     * @return
     * @throws BusinessException
     */
    String checkSameCode(Map<String, Object> params) throws BusinessException;

    /**
     * 判断编号是否相同
     * @param code
     * @param bindId
     * @param formId
     * @return
     * @throws BusinessException
     */
    String checkSameCode(String code, String bindId, Long formId) throws BusinessException;

    /**
     * 创建归档等JOB
     * @param formId 设计表单ID
     * @throws BusinessException
     */
    void newFormBindQuartzJob(Long formId) throws BusinessException;

    /**
     * 删除归档等JOB
     * @param formId 设计表单ID
     * @throws BusinessException
     */
    void delFormBindQuartzJob(Long formId) throws BusinessException;

    /**
     * 批量修改
     * @param bindId
     * @param xformStr
     * @return
     * @throws BusinessException
     */
    boolean updateAuthBatch(String bindId, String xformStr, Integer appType) throws BusinessException;

    /**
     * 拼装附件路径
     * @param s
     * @return
     * @throws BusinessException
     */
    String getDocResFullPath(String s) throws BusinessException;

    /**
     * 获取主题描述
     * @param formId 绑定主表ID
     * @param bindId 绑定信息ID
     * @param masterId 主表数据ID
     * @param flag 是否复制
     * @return
     * @throws BusinessException
     */
    String getCollSubjuet(Long formId, String bindId, Long masterId, boolean flag) throws BusinessException;

    /**
     * 获取绑定信息
     * @param formId 绑定主表id
     * @param bindId 绑定信息id
     * @return
     */
    FormBindAuthBean getFormBindAuthBeanById(Long formId, String bindId) throws BusinessException;

    /**
     * 获取绑定信息name
     * @param bindId 绑定信息id
     * @return
     */
    String getBindAuthName(String bindId)throws BusinessException;

    /**
     * 新增表单，根据绑定列表信息进行附加信息组装
     * @param fb 表单
     * @param fieldList 绑定主字段
     * @param bindList 绑定信息
     */
    void mergeBindInfo4Design(FormBean fb, List<String> fieldList, List<String> bindList);
}
