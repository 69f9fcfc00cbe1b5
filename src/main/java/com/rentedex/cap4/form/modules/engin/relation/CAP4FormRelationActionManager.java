package com.rentedex.cap4.form.modules.engin.relation;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.modules.engin.relation.bo.CAP4RelationQueryParamsBO;
import com.rentedex.cap4.form.po.CAPFormRelationRecord;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Title       : 关联字段数据处理Manager接口</p>
 */
public interface CAP4FormRelationActionManager {

    /**
     * 移除缓存中的关联数据
     *
     * @param masterDatadId
     */
    void removeCacheRelationData(Long masterDatadId);

    /**
     * 添加源表单数据关联缓存
     *
     * @param masterDataId
     * @param relationDataCache
     */
    void addCacheRelationData(Long masterDataId, Map<String, Object> relationDataCache);

    /**
     * 获得源表单数据所有的表字段所关联缓存
     *
     * @param masterDataId
     */
    Map<String, Object> getCacheRelationData(Long masterDataId);

    /**
     * 获得关联字段主表数据
     *
     * @param flipInfo        分页信息
     * @param queryParam      查询条件
     * @param relationDataMap 关联数据集合
     * @return
     * @throws BusinessException
     */
    FlipInfo getFormRelationDataList(FlipInfo flipInfo, CAP4RelationQueryParamsBO queryParam, List<Map<String, Object>> relationDataMap) throws BusinessException;

    /**
     * 获得关联字段明细表数据
     *
     * @param flipInfo        分页信息
     * @param queryParam      查询条件
     * @param relationDataMap 关联数据集合
     * @return
     * @throws BusinessException
     */
    FlipInfo getFormRelationSubDataList(FlipInfo flipInfo, CAP4RelationQueryParamsBO queryParam, List<Map<String, Object>> relationDataMap) throws BusinessException;

    /**
     * 获得单个表单主表数据所有的关联记录
     *
     * @param masterDataId
     * @return
     */
    List<CAPFormRelationRecord> getCAPFormRelationRecordsByMasterDataId(Long masterDataId);

    /**
     * 保存单个主表数据关联记录
     *
     * @param masterDataId
     * @param relationRecords
     */
    void saveOrUpdateCAPFormRelationRecords(Long masterDataId, List<CAPFormRelationRecord> relationRecords);

    /**
     * 根据主表数据ID批量删除关联记录<br>
     *
     * @param masterIds
     * @throws BusinessException
     * @throws SQLException
     */
    void deleteCAPFormRelationRecordByFromMasterIds(List<Long> masterIds) throws BusinessException, SQLException;

    /**
     * 根据源表单id和字段名得到关联关系对象
     *
     * @param formId
     * @param fieldName
     * @return
     */
    FormRelationshipBean getFormRelationshipBeanByFieldName(Long formId, String fieldName);

    /**
     * 根据formId和field得到对应的关联映射对象
     */
    FormRelationshipMapBean getFormRelationshipMapBeanByFieldName(Long fromFormId, String fromFormFieldName);

    /**
     * 根据关联关系对象和被关联的字段名得到对应的关联映射对象
     */
    FormRelationshipMapBean getFormRelationshipMapBeanBySelectedFieldName(FormRelationshipBean relationshipBean, String selectedFieldName);

    /**
     * 根据触发表单和触发类型获得关联映射Bean列表
     *
     * @param formBean           触发的formBean
     * @param triggerType        触发类型
     * @return
     */
    List<FormRelationshipMapBean> getValidFormRelationshipMapBeansByType(FormBean formBean, int triggerType);
    
    /**
     * 当前表单中，存在自增关联的条件字段有哪些
     * @param formBean
     * @return
     */
    Set<String> getValidAutoIncreaseConditionFields(FormBean formBean);
    
    /**
     * 根据条件字段查询被自动关联的关联项
     * @param formBean
     * @param conditionField
     * @return
     */
    Set<FormRelationshipMapBean> getAutoIncreaseByConditionField(FormBean formBean,FormFieldBean conditionField);


    /**
     * 获得表单元数据中，所有的手动关联的字段
     *
     * @return map 标准Field Name :关联映射Bean
     */
    Map<String, FormRelationshipMapBean> getField4ManualFormRelationshipMapBean(FormBean formBean);

    /**
     * 是否是"魔术按钮"手动关联添加
     *
     * @param formRelationshipBean
     * @return
     */
    boolean isMagicManualRelation(FormRelationshipBean formRelationshipBean);

    /**
     * 是否是手动关联 ---关联自身
     *
     * @param formRelationshipBean
     * @return
     */
    boolean isManualRelationSelf(FormRelationshipBean formRelationshipBean);

    /**
     * 判断字段名是否是系统字段，是否由关联处理的
     *
     * @param fieldName
     * @return
     */
    boolean isSysRelation(Long formId, String fieldName);

    /**
     * 返回关联计算的需要替换的字段和标准字段，返回参数<mulExpression,fieldName>
     *
     * @return
     */
    Map<String, String> getRelationFormulaFieldMap(FormFormulaBean formulaBean);

    /**
     * 强制处理系统关联处理是否需要处理，主要是用于新增记录的时候,强制重置数据的时候处理
     *
     * @param fieldBean
     * @return
     */
    boolean forceDealSysRelation(FormFieldBean fieldBean, final FormAuthViewBean formAuthViewBean);

    /**
     * 系统级别关联处理，如，填充，清空数据，手动关联
     *
     * @throws BusinessException
     */
    void dealSysRelation(final FormBean formBean, FormDataMasterBean formDataMasterBean, FormAuthViewBean formAuthViewBean, final FormFieldBean formFieldBean, FormDataSubBean clientFormDataSubBean, Set<String> refreshFields) throws BusinessException;

    /**
     * 取得字段相关数据
     *
     * @param masterBean
     * @param masterDataId
     * @param fieldMapBean
     * @return
     * @throws BusinessException
     */
    List<Map<String, Object>> getSysRelationDatas(FormDataMasterBean masterBean, Long masterDataId, FormRelationshipMapBean fieldMapBean) throws BusinessException;

    /**
     * 获取关联数据需要在列表中需要处理的字段
     */
    List<String> getRelationQueryFields(FormRelationshipMapBean fieldMapBean);

    /**
     * 关联数据处理
     *
     * @param formBean
     * @param masterDataBean
     * @param authViewBean
     * @param field
     * @param clientSubData
     * @param refreshFields
     * @param type
     * @param sysRelation
     * @return
     * @throws BusinessException
     */
    Set<String> dealRelationByType(FormBean formBean, FormDataMasterBean masterDataBean,
                                   FormAuthViewBean authViewBean, FormFieldBean field,
                                   FormDataSubBean clientSubData, Set<String> refreshFields, FormRelationEnums.ToRelationAttrType type, boolean sysRelation) throws BusinessException;

    /**
     * 枚举字段处理相关关联
     *
     * @param formBean
     * @param masterDataBean
     * @param authViewBean
     * @param formFieldBean
     * @param clientFormDataSubBean
     * @param refreshFields
     * @param sysRelation           是否要执行系统相关关联处理
     * @param sysRelationMapBeans   外部传入的映射系统关联对象
     * @return
     * @throws BusinessException
     */
    Set<String> dealEnumRelation(FormBean formBean, FormDataMasterBean masterDataBean,
                                 FormAuthViewBean authViewBean, FormFieldBean formFieldBean,
                                 FormDataSubBean clientFormDataSubBean, Set<String> refreshFields,
                                 boolean sysRelation, Map<String, Object> sysRelationMapBeans) throws BusinessException;

    /**
     * 判断关联字段的值是否改变<br>
     * 明细表辅助<br>
     *
     * @param field  改变字段
     * @param subRow 服务器端，所有查询出来的明细表数据
     * @return
     */
    boolean getInnerRelationValueChanged(FormFieldBean field, FormDataSubBean subRow);

    /**
     * 判断砖模式 空间的权限
     *
     * @param zhuanId 砖的id
     * @return
     * @throws BusinessException
     */
    boolean hasRightForRelation(Long zhuanId, Long formApp) throws BusinessException;

    /**
     * 拿最新出实状态回来的值
     *
     * @param type
     * @param dataIds
     * @param isLast
     * @return Map<MasterDataId , MoudleId>
     * @throws BusinessException
     */
    Map<Long, Long> getMasterIdToModuleIdAndAddRight(int type, Set<Long> dataIds, boolean isLast) throws BusinessException;

    /**
     * 生成关联填充数据和清空数据
     *
     * @param queryResult
     * @param formBean
     * @param masterData
     * @param fieldMapping
     */
    void dealfillOrCleanSysRelationData(List<Map<String, Object>> queryResult, FormBean formBean, FormDataMasterBean masterData, Map<String, String> fieldMapping, Set refreshFields, boolean isClear, Map<String, String> isRsFlagMapping, String flowRight, Long masterDataId) throws BusinessException;

    /**
     * 处理关联自身，自增行 以便适应 列表 表单数据
     *
     * @param formBean
     * @param clientFData
     * @param authViewBean
     * @param fRBean
     * @param subFieldMap
     * @return
     */
    Map<String, List<FormDataSubBean>> getRelationAutoSummaryFromSelf(FormBean formBean, FormDataMasterBean clientFData,
                                                                      FormAuthViewBean authViewBean, FormRelationshipMapBean fRBean,
                                                                      Map<String, Set<String>> subFieldMap) throws BusinessException;

    /**
     * 获得自动增行的数据
     *
     * @param formBean
     * @param clientFData
     * @param authViewBean
     * @param fRBean
     * @param subFieldMap
     * @return
     * @throws BusinessException
     */
    Map<String, List<FormDataSubBean>> getRelationAutoIncreaseRow(FormBean formBean, FormDataMasterBean clientFData,
                                                                  FormAuthViewBean authViewBean, FormRelationshipMapBean fRBean,
                                                                  Map<String, Set<String>> subFieldMap, Set<String> refreshFields) throws BusinessException;


    //如果是已执行、已归档、回退的流程里面的数据，那么就需要强制拥有数据权限，否则这些流程的明细数据将不能相关，也不能被填充
    void addRelationThroughUnFlowRight(FormRelationshipMapBean fRBean, String oid);
}
