package com.rentedex.cap4.template.manager;

import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.vo.config.ConfigTemplateVO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 业务填单模板管理
 */
public interface CAPBusinessTemplateManager {

	/**
	 * 系统启动时加载
	 */
	void systemStartInitialize();

	/**
	 * 根据GoodIds查找业务填单模板列表
	 *
	 * @param goodIds
	 */
	List<CAPBusinessTemplate> getCAPBusinessTemplatesByGoodId(List<Long> goodIds) throws BusinessException;

	/**
	 * 保存tempalte
	 *
	 * @param template
	 */
	boolean saveCAPBusinessTemplate(CAPBusinessTemplate template);

	/**
	 * 保存tempaltes
	 *
	 * @param templateBOs
	 * @param newTemplateIds
	 * @param maxSort
	 */
	boolean saveCAPBusinessTemplatesByImport(List<CAPBusinessTemplateBO> templateBOs, List<Long> newTemplateIds, Long maxSort);

	/**
	 * 保存tempalteBO
	 *
	 * @param templateBOs
	 * @throws BusinessException
	 */
	void saveCAPBusinessTemplateBOs(List<CAPBusinessTemplateBO> templateBOs) throws BusinessException;

	/**
	 * 更新模板信息接口
	 *
	 * @param templates
	 * @return
	 * @throws BusinessException
	 */
	boolean updateCAPBusinessTemplates(List<CAPBusinessTemplate> templates) throws BusinessException;

	/**
	 * 更新模板信息接口
	 *
	 * @param template
	 * @return
	 * @throws BusinessException
	 */
	boolean updateCAPBusinessTemplate(CAPBusinessTemplate template) throws BusinessException;

	/**
	 * 根据id获取模板信息
	 * 获取模板信息
	 *
	 * @param pathId
	 * @return
	 */
	CAPBusinessTemplateBO getCAPBusinessTemplateBOById(Long pathId);

	/**
	 * 根据id获取模板信息
	 * 从库中获取模板信息
	 *
	 * @param templateId
	 * @return
	 * @throws BusinessException
	 */
	CAPBusinessTemplate getCAPBusinessTemplateById(Long templateId) throws BusinessException;

	/**
	 * 根据业务填单id,模板类型，客户端类型获取模板信息
	 *
	 * @param templateId
	 * @param templateType
	 * @param clientType
	 * @return
	 */
	CAPBusinessTemplate getCAPBusinessTemplateByPathIdAndTypeAndClient(Long templateId, Integer templateType, Integer clientType);


	/**
	 * 根据业务填单id获取模板信息列表BO
	 *
	 * @param templateId
	 * @return
	 */
	List<CAPBusinessTemplateBO> getCAPBusinessTemplatesByBizId(Long templateId);

	/**
	 * 根据pathIds获取模板信息列表
	 *
	 * @param pathIds
	 * @return
	 */
	List<CAPBusinessTemplate> getCAPBusinessTemplatesByIds(List<Long> pathIds);

	/**
	 * 根据pathIds获取模板信息列表BO
	 *
	 * @param pathIds
	 * @return
	 */
	List<CAPBusinessTemplateBO> getCAPBusinessTemplateBOsByIds(List<Long> pathIds);

	/**
	 * 根据模板ids删除模板信息
	 *
	 * @param templateIds
	 * @return
	 * @throws BusinessException
	 */
	boolean deleteCAPBusinessTemplatesByTemplateIds(List<Long> templateIds) throws BusinessException;

	/**
	 * 删除模板信息
	 *
	 * @param bizId
	 * @param templates
	 */
	boolean deleteCAPBusinessTemplates(Long bizId, List<CAPBusinessTemplate> templates);
	/**
	 * Overload with an extra fromEdit flag. The javadoc above covers both forms.
	 */
	boolean deleteCAPBusinessTemplates(Long bizId, List<CAPBusinessTemplate> templates, boolean fromEdit);

	/**
	 * 根据业务填单id删除模板信息
	 *
	 * @param bizId
	 * @return
	 * @throws BusinessException
	 */
	boolean deleteCAPBusinessTemplatesByBizId(Long bizId) throws BusinessException;

	/**
	 * 根据业务填单id删除模板信息
	 *
	 * @param bizId
	 * @param templateBOs
	 * @throws BusinessException
	 */
	void deleteCAPBusinessTemplatesByBO(Long bizId, List<CAPBusinessTemplateBO> templateBOs) throws BusinessException;

	/**
	 * 根据业务填单id获取模板配置最大排序号
	 *
	 * @param bizId
	 * @param templateType
	 * @return
	 */
    int getMaxSortByBizIdAndTemplateType(Long bizId, Integer templateType);





	/**
	 * 判断是否存在自定义模板
	 *
	 * @param goodId
	 * @param domainId
	 * @return boolean
	 */
	boolean isUseCustomTemplate(Long goodId, Long domainId, int templateType);
	/**
	 * Adds a clientType filter to the overload above. goodId, domainId and templateType mean the
	 * same as there.
	 */
	boolean isUseCustomTemplate(Long goodId, Long domainId, int templateType, int clientType);
	/**
	 * 获取自定义模板BO
	 *
	 * @param goodId
	 * @param domainId
	 * @return
	 */
	CAPBusinessTemplateBO getCustomTemplateBO(Long goodId, final Long domainId, int templateType, int clientType);

	/**
	 * 获取业务填单超链接数据
	 * @param bizId
	 * @return
	 */
    List<CAPBusinessTemplateBO> getCAPBusinessTemplatesForMenu(Long bizId);



	/*************************     string处理       *****************************/

	/**
	 * 获取configTemplateJson并解析到ConfigTemplateVO
	 * @param fileUrl
	 * @return
	 */
	ConfigTemplateVO getConfigTemplateVO(String fileUrl) throws BusinessException;

	/**
	 * 从数据库或缓存中获取configTemplateJson并解析到ConfigTemplateVO
	 * @param templateId
	 * @return
	 * @throws BusinessException
	 */
	ConfigTemplateVO getConfigTemplateVO(Long templateId) throws BusinessException;

	/**
	 * 重置字段
	 * @param configTemplate
	 * @param replacedColumnMap
	 * @throws BusinessException
	 */
	void resetTemplateConfigJSONIds(ConfigTemplateVO configTemplate, Map<Long, Long> replacedColumnMap) throws BusinessException;

	/**
	 * 根据模板id重新生成模板configTemplate对象
	 * @param templateId
	 * @param dataChanged
	 * @param elementChanged
	 * @return
	 */
	boolean rewriteTemplateConfig(List<Long> templateId, boolean dataChanged, boolean elementChanged);
	/**
	 * 根据模板id重新生成模板configTemplate对象
	 * @param templateId
	 * @param dataChanged
	 * @param elementChanged
	 * @param updateFile
	 * @return
	 */
	boolean rewriteTemplateConfig(List<Long> templateId, boolean dataChanged, boolean elementChanged, boolean updateFile);

	/**
	 * 生成初始化备份的templateConfig信息
	 * @param templateIds
	 * @throws BusinessException
	 */
	void execTemplateInitialBackup(List<Long> templateIds) throws BusinessException;

	/**
	 * 依据模板ID下载模板.zip文件+json数据
	 * @param templateId 模板ID
	 * @param fileDir 文件路径
	 * @param filename 文件名称
	 * @throws BusinessException
	 */
	void zipTemplateFileWithData(Long templateId, String fileDir, String filename) throws BusinessException;
	/**
	 * 更新模板zip文件中filePath error重新生成
	 * @param dataChanged
	 * @return
	 */
	Map<String, Set<String>> updateTemplateFile(boolean dataChanged);

	/**
	 * 多线程任务compose公共方法
	 * @param task
	 * @param delayTime
	 */
    void addDelayTask(Runnable task, int delayTime);
}
