package com.rentedex.cap4.form.modules.engin.base.formBase;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.util.FlipInfo;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Contract for storing and querying form definitions. Failures surface as BusinessException;
 * initUpgradeMap may also throw SQLException.
 */
public interface CAP4FormDefinitionDAO {
	
	//==============================基础操作============================
	List<CAPFormDefinition> selectAll() throws BusinessException;
	
	/**
	 * The id is a primitive long, so callers holding a Long must unbox it, and null cannot be
	 * passed.
	 */
	CAPFormDefinition selectById(long id) throws BusinessException;
	
	/**
	 * Returns a list because more than one definition may match the given value within the
	 * category.
	 */
	List<CAPFormDefinition> selectByName(String id, long category) throws BusinessException;
	
	/**
	 * 表单新增
	 * @param formDefinitionList
	 * @return
	 */
	List<Long> insert(List<CAPFormDefinition> formDefinitionList)throws BusinessException;
	
	/**
	 * 表单新增
	 * @param formDefinition
	 * @return
	 */
	long insert(CAPFormDefinition formDefinition)throws BusinessException;
	
	
	/**
	 * 表单修改
	 * @param formDefinition
	 */
	void update(CAPFormDefinition formDefinition)throws BusinessException;

	/**
	 * 表单删除
	 * @param formDefinitionList
	 */
	void delete(List<CAPFormDefinition> formDefinitionList)throws BusinessException;
	

	/**
	 * 表单删除
	 * @param formDefinition
	 */
	void delete(CAPFormDefinition formDefinition)throws BusinessException;
	
	
	/**
	 * 自定义总数查询 & 分页
	 * @param flipInfo
	 * @param params
	 * @return
	 */
	List<Map<String, Object>> selectByFlipInfo(FlipInfo flipInfo, Map<String, Object> params) throws BusinessException;

	/**
	 * 基础信息维护列表数据查询
	 * @param flipInfo
	 * @param params
	 * @return
	 */
    List<Map<String, Object>> selectByFilpInfo4Flow(FlipInfo flipInfo, Map<String, Object> params) throws BusinessException;

	/**
	 * 获取还没有处理过权限的表单
	 * @return
	 */
	List<Map<String, Object>> findPrepareForm() throws BusinessException;

    /**
     * 根据表单id，获取模板的基础信息
     * @param datas
     * @param listFormDefinitions
     * @param orgAccountId
     * @return
     */
	List<CtpTemplate> selectTemplate4Forms(Map<String, Object> datas, List<FormBean> listFormDefinitions, Long orgAccountId) throws BusinessException;

	/**
	 * 根据文档分类获取表单对象
	 * @param folderId
	 * @return
	 */
	List<CAPFormDefinition> selectByCategoryId(long folderId) throws BusinessException;

	/**
	 * 查询升级页面表单列表信息，表单编码、表单名称、表单类型、流程升级状态
	 * @param upgradeMap
	 */
	void initUpgradeMap(Map<String, Object> upgradeMap) throws SQLException, BusinessException;

	/**
	 * 修改表单和用户绑定标识
	 * @param userFlag 0 未绑定 1 已绑定
	 * @param formIds 
	 * @param type 根据 formIds,0排除、1包含
	 * @throws BusinessException
	 */
	void updateFormUserFlag(int userFlag, List<Long> formIds, int type) throws BusinessException;
	
	/**
	 * Takes no flag, id list or include/exclude mode, so the implementation alone decides which
	 * forms change and which value they get.
	 */
	void updateFormUserFlag() throws BusinessException;

	/**
	 * 统计表单数量
	 * @param formIds
	 * @return
	 */
	int selectFormsCount(List<Long> formIds) throws BusinessException;

	/**
	 * 更新表单最后保存时间
	 * @param formId
	 */
	void updateFormModifyTime(Long formId, Date date) throws BusinessException;

	/**
	 * 更新表单的文档分类
	 * @param formId
	 * @param applyCategory
	 * @param updateRecord
	 */
	void updateFormCategoryId(Long formId,Long applyCategory, Date updateRecord) throws BusinessException;

	/**
	 * 根据文档分类获取表单对象
	 * @param categoryId 文档分类id
	 * @return
	 * @throws BusinessException
	 */
    List<CAPFormDefinition> selectFormsByCategoryId(long categoryId) throws BusinessException;

    /**
     * List rows come back as column maps rather than CAPFormDefinition entities, so callers read
     * values by key.
     */
    List<Map<String, Object>> showFormList(FlipInfo flipInfo, Map<String, Object> ps) throws BusinessException;

	/**
	 * 根据所有者id查询表单，用于模板中查询列表
	 * @param flipInfo
	 * @param condition
	 * @return
	 * @throws BusinessException
	 */
	List<Map<String, Object>> showFormListByOwner(FlipInfo flipInfo, Map<String, Object> condition) throws BusinessException;

    /**
     * Unlike the list queries above, this returns full entities, filtered by owner plus the extra
     * params.
     */
    List<CAPFormDefinition> queryBizForms(long ownerId, Map<String, Object> params) throws BusinessException;

    //==============================基础操作============================
}
