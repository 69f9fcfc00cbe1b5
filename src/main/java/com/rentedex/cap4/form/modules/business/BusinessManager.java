package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.vo.FormTreeNode;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.po.CtpBizMap;
import com.rentedex.ctp.portal.portlet.ImagePortletLayout;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.po.PrivMenu;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.annotation.AjaxAccess;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 业务框架Manager接口
 */
public interface BusinessManager {

	/**
	 * 业务框架列表分页显示 根据条件查询业务框架
	 * 
	 * @param flipInfo
	 * @param condition
	 *            支持条件 name 业务框架名称
	 * @return
	 * @throws BusinessException
	 */
	Map<String, Object> listBusiness(FlipInfo flipInfo, Map<String, Object> condition) throws BusinessException;

	/**
	 * 获取Cache中的所有业务框架表单设置信息
	 * 
	 * @return
	 * @throws BusinessException
	 */
	List<BizConfigBean> getAllBizConfigInCache() throws BusinessException;

	/**
	 * 授权中心列表分页显示 根据条件查询业务框架
	 * 
	 * @param flipInfo
	 * @param condition
	 *            支持条件 isInstall 是否授权中心主动拉起
	 * @return
	 * @throws BusinessException
	 */
	FlipInfo listBusinessLicenses(FlipInfo flipInfo, Map<String, Object> condition) throws BusinessException;

	/**
	 * 查询
	 * 
	 * @return [业务数据表名 , List<BusinessBO>]
	 */
	Map<String, Object> listBusinessInstall() throws BusinessException;

	/**
	 * 获取系统和业务V5手工创建的表单
	 * 
	 * @return
	 * @throws BusinessException
	 */
	public List getBusinessList4CurrentUser() throws BusinessException;

	/**
	 * 根据ID查找业务框架定义
	 * 
	 * @param bizConfigId
	 * @return
	 * @throws BusinessException
	 */
	BizConfigBean findBizConfigById(Long bizConfigId) throws BusinessException;

	/**
	 * 根据业务菜单ID查找业务框架定义
	 * 
	 * @param menuId
	 * @return
	 * @throws BusinessException
	 */
	BizConfigBean findBizConfigByMenuId(Long menuId) throws BusinessException;

	/**
	 * 根据表单ID查找业务框架定义
	 * 
	 * @param formId
	 * @return
	 * @throws BusinessException
	 */
	BizConfigBean findBizConfigByFormId(Long formId) throws BusinessException;

	/**
	 * 根据表单ID初始化业务框架定义
	 * 
	 * @param formId
	 * @return
	 * @throws BusinessException
	 */
	BizConfigBean initBizConfig(Long formId) throws BusinessException;

	/**
	 * 查找所有业务框架
	 * 
	 * @return
	 * @throws BusinessException
	 */
	List<CapBizConfig> findAllBizConfig() throws BusinessException;

	/**
	 * 新建业务框架表单初始化，验证是否可以新建
	 * 
	 */
	void validateNewBiz() throws Exception;

	/**
	 * 删除业务表单 返回值 isDefaultForm 表示删除的是否为业务模板 bizMapTotal 该类型的业务表单总数
	 * bizMapTotal 0 表示已经删除掉所有的该类型业务表单；如果大于0 表示还有n个表单
	 * 
	 * @param bizConfigId
	 * @return
	 * @throws BusinessException
	 * @throws SQLException
	 */
	Map<String, Object> deleteCap4BizConfig(String bizConfigId) throws BusinessException, SQLException;

	/**
	 * 回滚业务表单<br/>
	 * 流程绑定、导航、预览等页面关闭时，回滚当前的导航操作，如果当前业务表单为预览状态，则回滚之后直接删除 <br/>
	 * 
	 * @param bizConfigId
	 * @throws BusinessException
	 */
	void cap4BizImportRollBack(Long bizConfigId) throws BusinessException;

	/**
	 * 删除业务框架所属表单
	 * 
	 * @param bizConfigId
	 *            业务框架ID
	 * @param formId
	 *            表单ID
	 * @return
	 * @throws BusinessException
	 * @throws SQLException
	 */
	Map<String, Object> deleteFormBelongsBiz(Long bizConfigId, Long formId) throws BusinessException, SQLException;

	/**
	 * 检查业务框架所属表单
	 * 
	 * @param bizConfigId
	 *            业务框架ID
	 * @param formId
	 *            表单ID
	 * @return
	 * @throws BusinessException
	 * @throws SQLException
	 */
	Map<String, Object> checkFormBelongsBiz(Long bizConfigId, Long formId) throws BusinessException, SQLException;

	/**
	 * 通过业务框架ID查询业务框架定义表
	 * 
	 * @param bizConfigId
	 *            业务框架ID
	 * @return
	 * @throws BusinessException
	 */
	List<CtpBizConfigItem> findBizConfigItemByBizConfigId(Long bizConfigId) throws BusinessException;

	/**
	 * 新增or更新业务框架
	 * 
	 * @param bizConfig
	 * @throws Exception
	 */
	void doSaveOrUpdateBizConfig(CapBizConfig bizConfig) throws Exception;

	/**
	 * 业务框架数据统计
	 * <p/>
	 * 业务框架完成数据统计，返回统计结果
	 * 
	 * @return
	 * @throws BusinessException
	 */
	Map<String, Object> bizStatisticalInfo() throws BusinessException;

	/**
	 * 保存或更新 业务表单
	 * 
	 * @param bizConfig
	 * @param ctpBizConfigItems
	 * @throws BusinessException
	 */
	void doSaveBizConfig4Import(CapBizConfig bizConfig, List<CtpBizConfigItem> ctpBizConfigItems) throws BusinessException;

	/**
	 * 更新业务框架图标
	 * 
	 * @param params
	 * @throws BusinessException
	 */
	void updateBizIcon(Map<String, Object> params) throws BusinessException;

	/**
	 * 更新业务逻辑图
	 * 
	 * @param params
	 * @throws BusinessException
	 */
	void updateBizLogicImg(Map<String, Object> params) throws BusinessException;

	/**
	 * 删除业务逻辑图
	 * 
	 * @param id
	 * @param flag
	 * @throws BusinessException
	 */
	void deleteBizLogicImg(Long id, Long flag) throws BusinessException;

	/**
	 * 
	 * @param bizConfigId
	 *            业务框架ID
	 * @param publishType
	 *            表单发布类型
	 * @return type 操作类型
	 *         <ul>
	 *         <li>1:添加</li>
	 *         <li>2:更新</li>
	 *         <li>3:删除</li>
	 *         </ul>
	 * @throws Exception
	 */

	Map<String, Object> bizConfigPublish(Long bizConfigId, int publishType) throws Exception;

	/**
	 * <p>
	 * 根据formIds删除表单所有的数据
	 * </p>
	 * 卸载CAP、网络应用部署时调用，默认不考虑归档的数据，归档表的数据清除根据配置确定是否清除
	 * 
	 * @param bizConfigId
	 *            业务框架ID
	 * @param formIds
	 *            表单ID集合
	 * @return
	 * @throws Exception
	 */
	Map<String, Object> clearFormDataBelongsBiz(Long bizConfigId, String formIds) throws Exception;

	/**
	 * <p>
	 * 根据taskId删除表单所有的数据(包含已删除的)
	 * </p>
	 * 卸载CAP时调用，默认不考虑归档的数据，归档表的数据清除根据配置确定是否清除
	 * 
	 * @param taskId
	 *            ID集合
	 * @param accountId
	 *            单位ID
	 * @param isNetDeployAdmin
	 *            网络应用部署后台调用
	 * @param mode
	 *            模式: 1: taskId 集合(bo_biz_map.id 集合) 2: 业务数据表ID集合(CtpBizMap.id 开头字母为T)
	 * @return
	 * @throws Exception
	 */
	Map<String, Object> clearFormData(String taskId, String accountId, Boolean isNetDeployAdmin, int mode) throws Exception;

	/**
	 * 通过业务框架ID查找对应配置的业务表单
	 * 
	 * @param bizConfigId
	 *            业务框架ID
	 * @return
	 * @throws BusinessException
	 */
	List<FormAppBO> getFormListByBizId(Long bizConfigId) throws BusinessException;

	/**
	 * 通过业务框架ID查找对应已发布的业务表单
	 * 
	 * @param bizConfigId
	 *            业务框架ID
	 * @return
	 * @throws BusinessException
	 */
	List<Map<String, Object>> getPublishedFormListByBizId(final Long bizConfigId) throws BusinessException;

	/**
	 * 通过业务框架ID查找对应已发布的业务表单
	 * 
	 * @param bizConfigId
	 *            业务框架ID
	 * @return
	 * @throws BusinessException
	 */
	List<FormBean> getFormBeanListByBizId(final Long bizConfigId) throws BusinessException;

	/**
	 * 统一授权配置保存
	 * 
	 * @param unifiedAuthInfo
	 * @throws Exception
	 */
	@AjaxAccess
	void unifiedAuthSave(String unifiedAuthInfo) throws Exception;

	/**
	 * 根据记录ID获取权限配置
	 * 
	 * @param authId
	 * @return
	 * @throws BusinessException
	 */
	Map<String, Object> getUnifiedAuth(String authId) throws BusinessException;

	/**
	 * 列出统一权限内容
	 * 
	 * @param flipInfo
	 * @param params
	 * @return
	 * @throws BusinessException
	 */
	FlipInfo listUnifiedAuth(FlipInfo flipInfo, Map<String, Object> params) throws BusinessException;

	/**
	 * 根据业务框架ID获取相关表单列表
	 * <p/>
	 * 
	 * @param bizConfigId
	 * @throws BusinessException
	 * @return
	 */

	List<CAPFormDefinition> getCAP4FormByBizId(Long bizConfigId) throws BusinessException;

	/**
	 * 删除统一授权，包括设置的权限内容删除
	 * 
	 * @param authId
	 * @throws Exception
	 */
	@AjaxAccess
	void unifiedAuthRemove(String authId) throws Exception;

	/**
	 * 业务框架控件下拉树加载数据
	 * 
	 * @param bizConfigId
	 * @param params
	 * @return
	 * @throws BusinessException
	 */
	List<FormTreeNode> getBizFormTree(String bizConfigId, Map<String, Object> params) throws BusinessException;

	/**
	 * 业务框架关联表信息
	 * 
	 * @param bizConfigId
	 * @param dataFormat
	 *            页面控件展现方式
	 * @return map Map<String,List<CAPFormBindReport>>
	 * @return list 关联表列表List<CAPFormBindReport>
	 * @return success true：配置正确，false：配置不正确
	 * @throws BusinessException
	 */
	Map<String, Object> getCap4BizRealtion(String bizConfigId, String dataFormat) throws BusinessException;

	/**
	 * 表单浏览 加载表单内容
	 * 
	 * @param formId
	 * @param bizConfigId
	 * @return
	 * @throws BusinessException
	 */
	Map<String, Object> showCap4FormView(String formId, String bizConfigId) throws BusinessException;

	/**
	 * 批量权限设置保存
	 * 
	 * @param menuId
	 * @param menuAuthInfo
	 * @throws Exception
	 */
	void menuAuthSave(Long menuId, String menuAuthInfo) throws Exception;

	/**
	 * 删除业务框架
	 * 
	 * @param bizIds
	 * @throws BusinessException
	 */
	void deleteBizConfig(List<Long> bizIds) throws BusinessException;

	/**
	 * 根据菜单ID校验业务框架是否已经存在
	 * 
	 * @param menuId
	 * @return
	 * @throws BusinessException
	 */
	boolean checkBizConfigMenuId(Long menuId) throws BusinessException;

	/**
	 * 根据name校验业务框架是否已经存在
	 * 
	 * @param name
	 * @param id
	 * @return
	 * @throws BusinessException
	 */
	boolean checkBizConfigName(String name, String id) throws BusinessException;

	/**
	 * 获取执行对象：通过表单ID和业务框架ID获取执行的业务逻辑
	 * 
	 * @param bizConfigItem
	 * @param bizConfig
	 * @return
	 * @throws BusinessException
	 */
	String getAction(CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig) throws BusinessException;

	/**
	 * 得到模版列表
	 * 
	 * @return
	 */
	List<FormAppBO> getTemplateList(User user, String type, String name, boolean isfiltrate) throws BusinessException;

	/**
	 * 权限校验-根据用户校验
	 * 
	 * @param memberId
	 * @throws BusinessException
	 */
	List<PrivMenuBO> checkMenuAuth(Long memberId) throws BusinessException;

	/**
	 * 权限校验-根据用户和单位校验
	 * 
	 * @param memberId
	 * @param accountId
	 * @throws BusinessException
	 */
	List<PrivMenuBO> checkMenuAuth(Long memberId, Long accountId) throws BusinessException;

	/**
	 * 根据原来的菜单权限快速校验新的集合是否有权限 不需要重新循环所有权限
	 * 
	 * @param memberId
	 * @param oldMenus
	 * @return
	 * @throws BusinessException
	 */
	List<PrivMenuBO> checkMenuAuthForShortCut(Long memberId, List<PrivMenuBO> oldMenus) throws BusinessException;

	/**
	 * 权限校验-批量（首页）
	 * 
	 * @param accountIdList
	 * @param privMenuMap
	 * @throws BusinessException
	 */
	Map<String, ImagePortletLayout> checkMenuAuthBatch(Set<Integer> accountIdList, Map<String, List<PrivMenuBO>> privMenuMap) throws BusinessException;

	/**
	 * 菜单授权时根据菜单ID获取对应的PrivMenu对象
	 * 
	 * @param menuId
	 * @param roleId
	 * @return
	 * @throws BusinessException
	 */
	PrivMenu getPrivResourceByMenuId(Long menuId, Long roleId) throws BusinessException;

	/**
	 * 根据业务框架ID获取业务表 信息
	 * 
	 * @param bizConfigId
	 * @param ctpBizMapSet
	 * @throws BusinessException
	 */
	void getBizMapsById(Long bizConfigId, Set<CtpBizMap> ctpBizMapSet) throws BusinessException;

	/**
	 * 根据业务表ID删除
	 * 
	 * @param bizMapIdList
	 * @throws BusinessException
	 */
	void deleteBizMapById(List<Long> bizMapIdList) throws BusinessException;

	/**
	 * 批量更新人员归属
	 * 
	 * @param userIds
	 * @param bizConfigId
	 * @param businessName
	 * @param roleId
	 * @param originalFormId
	 * @return
	 * @throws BusinessException
	 */
	Map<String, Object> updatePeopleBelongBatch(String userIds, Long bizConfigId, String businessName, String roleId, Long originalFormId)
			throws BusinessException;

	/**
	 * Looks up the members who hold roleId within the business framework bizConfigId. Unlike the
	 * other IDs here, roleId is passed as a String, and the members come back as one String rather
	 * than a list.
	 */
	String getMembersByRole(Long bizConfigId, String roleId) throws BusinessException;

	/**
	 * Fetches the PrivMenu by menu ID alone. getPrivResourceByMenuId also takes a role ID and is
	 * meant for granting menu rights.
	 */
	PrivMenu getPrivMenuById(Long menuId) throws BusinessException;

	/**
	 * 验证表单名称是否重复
	 * 
	 * @param formName
	 *            当前表单名称
	 * @param ctpFormGroup
	 *            表单分类，用于校验当前分类下名称是否重复
	 * @param formId
	 * @return
	 * @throws BusinessException
	 */
	String validateFormName(String formName, String ctpFormGroup, Long formId) throws BusinessException;

	/**
	 * 根据查询定义ID获取指标字段列表
	 * 
	 * @param queryId
	 *            查询定义ID
	 * @param formId
	 *            表单ID
	 * @return
	 * @throws BusinessException
	 */
	Map<String, Object> getIndicatorByQueryId(Long queryId, Long formId) throws BusinessException;

	/**
	 * 根据formIds获取相关的表单name
	 * 
	 * @param formIds
	 * @param reg
	 * @return
	 */
	@AjaxAccess
	String getFormNames(String formIds, String reg) throws BusinessException;

	/**
	 * 业务框架导出
	 * 
	 * 判断是否有表单挂接业务框架：
	 * <ul>
	 * <li>若没有，则直接导出该业务框架到Excel表格</li>
	 * <li>若有，把有关联的表单先进行表单导出，然后再把该业务框架导出到Excel表格，把表单导出得到的zip包一同压缩到业务框架导出的zip文件中</li>
	 * </ul>
	 * 
	 * @param params
	 * @return
	 */
	Map<String, Object> exportBusiness(Map<String, Object> params) throws BusinessException;

	/**
	 * 单据状态处理
	 * 
	 * @param params
	 * @return
	 * @throws BusinessException
	 */
	@AjaxAccess
	Map<String, Object> handleStatus(Map<String, Object> params) throws BusinessException;

	/**
	 * 获取业务表中数据条数
	 * 
	 * @param bizConfigId
	 * @return
	 * @throws BusinessException
	 */
	Map<String, Object> getCap4BizInfoCount(Long bizConfigId) throws BusinessException;

	/**
	 * 根据FormId 查询所在业务框架的数据条数
	 * 
	 * @param formId
	 * @return
	 */
	public Map<String, Object> getCap4BizInfoCountByFormId(Long formId) throws BusinessException;

	/**
	 * 加载业务框架的数量 排列类似于 应用菜单的数量
	 * 
	 * @param bizConfig
	 * @throws Exception
	 */
	public void loadBizCounts(BizConfigBean bizConfig) throws Exception;
}
