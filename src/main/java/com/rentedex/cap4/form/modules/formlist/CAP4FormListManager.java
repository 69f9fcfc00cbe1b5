package com.rentedex.cap4.form.modules.formlist;

import com.rentedex.cap4.form.vo.FormTreeNode;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.annotation.AjaxAccess;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Form list operations. Many methods take formIds as one comma-separated string. Several results
 * are coded strings or map flags rather than booleans: checkForm gives "1" to "5",
 * beforeViewOneRecord gives "1" or "2", and exportForm sets flag to 1 or 2. The export constants
 * belong together: EXPORT_PARAM_VERSION_VALUE is written under the EXPORT_PARAM_VERSION key of
 * param.xml inside the zip. CURRENT_VERSION and MIN_VERSION are floats kept by hand. When the
 * version changes, "V5.6" and 5.6f must be changed together, since nothing ties them.
 */
public interface CAP4FormListManager {
    
    /** 导出的zip包里面包含的固定文件名 */
    public static final String EXPORT_PARAM_FILE_NAME    = "param.xml";
    
    /** param.xml文件中存放的版本字段  */
    public static final String EXPORT_PARAM_VERSION      = "version";
    
    /** param.xml文件中存放的版本字段值  */
    public static final String EXPORT_PARAM_VERSION_VALUE= "V5.6";
    
    /** 当前版本，手动维护  */
    public static final float CURRENT_VERSION= 5.6f;
    
    /** 最小兼容版本，手动维护  */
    public static final float MIN_VERSION= 5.0f;
    
    /** 分页获取表单列表 
     * @param fi 
     * @param params */
    FlipInfo showFormList(FlipInfo fi, Map<String, Object> params) throws BusinessException;

    /** 获取基本信息 */
    Map<String, Object> initFormMgrInfo() throws Exception;

    /** 删除表单及表单基基本信息 */
    boolean deleteForms(String formIds) throws BusinessException;
    
    /** 转移表单
     * @param oldOwnerId
     * @param newOwnerId
     * @throws BusinessException
     */
    String changeOwner(String formIds, Long oldOwnerId, Long newOwnerId) throws BusinessException;
    
    /** 判断是否是其所属表单所有者 */
    boolean isFormOwner(String formId) throws BusinessException;
    
    /** 
     * 判断当前用户与表单所有者是不是同一个人 
     * @param formIds 如果多个以逗号分隔
     * @return List<Map<String,Object>>{{ownerName=所有者姓名1, formName=表单1},{ownerName=所有者姓名2, formName=表单2}}
     * */
    List<Map<String,Object>> checkFormOwner(String formIds) throws BusinessException;
    
    /** 
     * 判断表单是否正在被修改
     * @param formIds 如果多个以逗号分隔
     * @return List<Map<String,Object>>{
     *      {
     *          formName=表单1,
     *          canRelease=true,
     *          isReleased=true,
     *          isRefrenced(表单关联的流程或者视图)=true
     *      },
     *      {
     *          formName=表单2,
     *          canRelease=false,
     *          isReleased=true,
     *          isRefrenced(表单关联的流程或者视图)=false
     *      }
     * }
     * */
    List<Map<String,Object>> checkFormIsEdit(String formIds) throws BusinessException;
    
    /** 
     * 校验单个表单是否可以导出（是否正被编辑）
     * @param formId
     * @return 
     *      1-正常，可以导出
     *      2-表单不存在
     *      3-表单已被删除
     *      4-表单已停用
     *      5-表单正被别人编辑，暂时不能导出
     * */
    String checkForm(String formId) throws BusinessException,SQLException;
    
    /** 校验表单所对应的报表信息 */
    @Deprecated
    Map<String, Object> checkFormReport(String formId) throws BusinessException;
    
    /** 
     * 停用表单 （将表单的enable字段变为false）
     *    @param formIds 如果多个以逗号分隔
     **/
    boolean disableForms(String formIds) throws BusinessException;
    
    /** 
     * 批量发布或者取消发布表单
     * 	  @param formIds 如果多个以逗号分隔
     *    @param flag true-发版  false-取消发版
     * */
    Map<String,Object> releaseForms(String formIds, boolean flag) throws BusinessException;
    
    /** 
     * 重新启用表单/ 将enable字段变为true
     *    @param formIds 如果多个以逗号分隔
     **/
    String ableForms(String formIds) throws BusinessException;
    
    
    /** 
     * 导出表单到本地磁盘
     * @param formMap
     * @return flag为1：有报表,为2：没有报表
     */
    Map<String, Object> exportForm(Map<String, Object> formMap) throws BusinessException;
    
	/**
	 * 表单设置
	 * @param params  
	 * @return
	 * @throws BusinessException
	 */
    Map<String, Object> formSetup(Map<String,Object> params) throws BusinessException;

    /**
     * 流程导出功能
     * @param formId
     * @param templateId
     * @return
     */
    Map<String,Object> workflowExport(String formId,String templateId) throws BusinessException,SQLException;

    /** 取得当前登录人的nodeId 数据字典的根目录  */
    Map<String, Object> getDataDictionary(Long formId) throws BusinessException;
    
    /**
     * 获得当前登录人所在Account(包含兼职)的分类,和主Account下的Public分类
     * @param conditionMap
     */
    List<Map<String, Object>> getFormCategoryListByMyAccount(Map<String, String> conditionMap)throws BusinessException;
        
    /**
     * 获取统一添加的流程模板
     * @param flipInfo
     * @param params
     * @return
     * @throws BusinessException
     */
    FlipInfo getFlowTemplateList(FlipInfo flipInfo, Map<String,Object> params) throws BusinessException;
    
    /**
     * 判断所选分类下是否存在表单 
     *@return true：存在则无法被删除  false：不存在则可以被删除
     *@throws BusinessException
     */
    boolean checkCategorys(Long categoryId) throws BusinessException;
    
    /**
     * 表单数据共享保存
     * @param formDataSet
     * @throws BusinessException
     */
    public void saveFormDataset(List formDataSet) throws BusinessException;
    /**
     * 获取已经存在的表单数据Id
     * @param formDataSet 源表单信息
     * @return
     * @throws BusinessException
     */
    List<String> checkFormDatasetExists(List formDataSet) throws BusinessException;
    
    /**
     * 判断当前用户是否有对应表单的权限
     * 过滤掉当前用户没有权限的表单Id,然后查询出权限有关的数据
     * @param formDataSet 源表单信息
     * @return
     * @throws BusinessException
     */
    List<String> checkFormDatasetExistsAuth(List formDataSet)throws BusinessException;
    
    /**
     * 保存表单权限
     * @param formDataSet
     * @param formAuth
     * @throws BusinessException
     */
    public void saveFormDatasetAuth(List formDataSet,List formAuth)throws BusinessException;

    /**
     * 获取无流程List
     * @param flipInfo
     * @param params
     * @return
     * @throws BusinessException
     */
    FlipInfo getUnflowList(FlipInfo flipInfo,Map<String,Object> params) throws BusinessException;
    
    /**
     * 获取无流程表单的绑定列表
     * @param params 
     */
    List<FormTreeNode> getUnFlowFormBindList(Map<String, Object> params) throws BusinessException;

    /**
     * 判断当前回写的recordId是否是出于 暂存状态
     * @param recordId
     * @return  1 : 正常跳转  2 : 跳转到提升页面
     * @throws BusinessException
     */
    String beforeViewOneRecord(Long recordId) throws BusinessException;
    
    /**
     * 每次打开表单-包括流程和非流程表单的时候都需要调用：表单更新了则更新缓存
     * @param formId
     * @throws BusinessException
     */
    @AjaxAccess
    void updateFormCache(String formId)throws BusinessException;
}
