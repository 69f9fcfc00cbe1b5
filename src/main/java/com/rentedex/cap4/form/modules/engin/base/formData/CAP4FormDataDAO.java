/*
 * Declares the persistence contract for form business data. It covers writing and deleting master
 * and sub-table records and loading them into FormDataMasterBean and FormDataSubBean objects. It
 * also changes the physical tables behind a FormBean, counts records, reads and sets lock state,
 * and runs raw SQL for queries and export. Most methods declare both BusinessException and
 * SQLException, so callers must handle database failures as well as business ones. Many lookups
 * take a condition string together with a separate list of values for it, and paged variants take
 * a FlipInfo.
 */
package com.rentedex.cap4.form.modules.engin.base.formData;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface CAP4FormDataDAO{

	//基础接口

    /**
     * 插入或更新数据
     *@param masterBean
     * @return
     */
    int insertOrUpdateMasterData(FormDataMasterBean masterBean) throws BusinessException,SQLException;

    /**
     * 一次插入一份数据
     *
     */
    int insertData(FormDataBean formDataBean) throws BusinessException,SQLException;

    /**
     * 批量插入
     *
     */
    int insertData(List<? extends FormDataBean> formDataBeanList) throws BusinessException,SQLException;

    /**
     * 批量插入
     *
     */
    int insertData(List<? extends FormDataBean> formDataBeanList,boolean beforeCheckData) throws BusinessException,SQLException;

    /**
     * 批量插入
     *
     */
    int insertData(String sql,List<Map<String,Object>> dataList,boolean beforeCheckData) throws BusinessException,SQLException;

    boolean deleteForm(Long formId,FormBean formBean) throws BusinessException,SQLException;

    /**
     * The caller names both the data table and its id column, so one method serves any form table.
     */
    int delete(Long id,String dataTableName,String idName) throws BusinessException,SQLException;

    /**
     * Same as the single-id delete, but for an array of ids that share one table and one id
     * column.
     */
    int delete(Long[] ids,String dataTableName,String idName) throws BusinessException,SQLException;

    /**
     * 获取bean
     *
     * @param masterId
     * @param fields 为空时 获取所有属性
     * @return
     * @throws BusinessException
     */
    FormDataMasterBean selectDataByMasterId(Long masterId,FormBean formBean,String[] fields) throws BusinessException,SQLException;

    /**
     * The three selectMasterDataById overloads differ in taking one id or an array, and a
     * FormTableBean or a whole FormBean as the source of the table.
     */
    FormDataMasterBean selectMasterDataById(Long masterDataId, FormTableBean masterTable, String[] orderBy) throws BusinessException, SQLException;

    List<FormDataMasterBean> selectMasterDataById(Long[] masterDataId, FormTableBean masterTable, String[] orderBy) throws BusinessException, SQLException;

    List<FormDataMasterBean> selectMasterDataById(Long[] masterDataId, FormBean formBean, String[] orderBy) throws BusinessException, SQLException;

    /**
     * 获取实体主表数据
     */
    List<FormDataMasterBean> selectMasterDataList(FlipInfo flipInfo, FormTableBean formTableBean,String[] headFields, String condition, String conditionValue,List conditionValueSet) throws BusinessException, SQLException;

	/**
	 * Takes its conditions as a map and declares only BusinessException, unlike the
	 * string-condition overload above.
	 */
	List<FormDataMasterBean> selectMasterDataList(FlipInfo fi,FormTableBean ftb,String[] headFields,Map<String, Object> condition) throws BusinessException;

	/**
	 * Declared void, unlike its overloads, so any rows it produces can reach the caller only
	 * through the FlipInfo or list passed in.
	 */
	void selectMasterDataList(FlipInfo fi,FormTableBean ftb,String workflowNode,List param) throws BusinessException, SQLException;

    List<FormDataSubBean> selectSubDataByMasterId(FormDataMasterBean masterBean,FormTableBean tableBean) throws BusinessException,SQLException;

    /**
     * Takes string-keyed master beans instead of one master, so sub rows for several masters come
     * back in one call.
     */
    List<FormDataSubBean> selectSubDataByMasterId(Map<String,FormDataMasterBean > subBeanMap,FormTableBean tableBean) throws BusinessException,SQLException;

    /**
     * Returns plain maps rather than beans, with columns limited to headFields of the given table.
     */
    List<Map<String,Object>> selectDataById(Long[] ids,FormTableBean tableBean,String[] headFields)throws BusinessException,SQLException;

    boolean updateData(Long id,String tableName,String columnName,Object dataValue)throws BusinessException,SQLException;

    /**
     * Multi-column form of updateData: keys of updateMap are column names and its values are the
     * new values for row id.
     */
    boolean updateData(Long id,String tableName, Map<String, Object> updateMap) throws BusinessException, SQLException;

    /**
     * Declares no checked exceptions, unlike the bean-based updateDataBatch below.
     */
    int updateDataBatch(String sql,List<Map<String,Object>> dataList);

    int updateDataBatch(List<? extends FormDataBean> dataList, FormTableBean formTable,boolean batchUpdate) throws BusinessException, SQLException;

    // 物理表开发
    void saveTable4Db(FormBean oldFormBean) throws BusinessException;

    /**
     * Schema methods, not row updates: they add fields from a form bean, modify the master fields
     * named in a list, and drop fields, each building on the form definition.
     */
    int saveAddFields4Db(FormBean newFormBean) throws BusinessException;

    int saveModifyFields4Db(List<String> masterFieldList) throws BusinessException;

    void dropFields4Db(FormBean formBean) throws BusinessException;

    /**
     * 提供给扩展字段和字段CRUD使用，会生成空间
     * @param formBean
     * @param changeFormBean
     * @param removeIndex
     */
    void saveTableIndex4Db(FormBean formBean,FormBean changeFormBean,boolean removeIndex) throws BusinessException;
    //----------------------------------------------------
    int selectRecordCount(String sql) throws BusinessException,SQLException;

    /**
     * Counts the rows of one table that belong to a master id, declaring only BusinessException,
     * unlike the SQL-string overloads.
     */
    int selectRecordCount(FormTableBean ftb, long masterId) throws BusinessException;

    int selectRecordCount(String tableName,String condition) throws BusinessException,SQLException;

    /**
     * Boolean check on one column of a named table, kept apart from the row-count methods.
     */
    boolean checkFieldHasData(String tableName,String fieldName) throws BusinessException, SQLException;

    /**
     * 上传文件与导入文件执行操作
     * @return
     */
    FlipInfo selectFormData4Query(FormBean formBean, FlipInfo fi, String[] loopColumnName, String condition, Map<String, String> headColumnTitle, List conditionValueSet) throws BusinessException;

    List<Map> selectFormDataByTableBean(FormTableBean sourceTableBean, FormTableBean targetTableBean, String[] columnName, String condition, List conditionValueSet) throws BusinessException;

    /**
     * updateLockState writes a numeric state for one record, findLock checks a table for a lock
     * id, and getLockState reads the state back as maps.
     */
    boolean updateLockState(String tableName, String recordId, int number) throws BusinessException, SQLException;

    boolean findLock(String tableName, String lock_audit_id) throws BusinessException, SQLException;

    List<Map> getLockState(String tableName, String recordId) throws BusinessException, SQLException;

    /**
     * isExist answers yes or no, while isExistReturnCount below returns a count for the same table
     * and id arguments.
     */
    boolean isExist(String tableName, String tableId) throws BusinessException, SQLException;

    int isExistReturnCount(String tableName, String tableId) throws BusinessException, SQLException;

    boolean ckeckDataExist(List<SimpleObjectBean> masterBeandata,String tableName,String columnName) throws BusinessException, SQLException;

    List<Map> getValueByMap(String[] typeValues, Map<String, Object> values, String tableName,String headId) throws BusinessException, SQLException;

    /**
     * Raw SQL reads come in three forms: no parameters, a positional parameter list, or parameters
     * plus a FlipInfo, with the paged result returned as a FlipInfo.
     */
    List<Map> selectDataBySql(String sql) throws BusinessException;

    List<Map> selectDataBySql(String sql, List<Object> params) throws BusinessException;

    FlipInfo selectDataBySql(String sql, List<Object> params,FlipInfo flipInfo) throws BusinessException;

    /**
     * 根据sql语句把总数都查处来
     * @param sql
     * @return
     * @throws BusinessException
     */
    int selectDataCount(String sql) throws BusinessException, SQLException;

    /**
     * Takes a condition string with its value list, plus group and indicator names, and returns
     * the rows as maps.
     */
    List<Map> selectDataForPhoneIndicator(FormBean formBean, String condition, String groupName, List conditionValueSet, String indicatorName, String headId) throws BusinessException;

    /**
     * 批量更新实体数据
     * @param returnMasterDataList
     * @param removeIndex 是否移除索引
     * @throws BusinessException
     */
    void insertOrUpdateMasterData(List<FormDataMasterBean> returnMasterDataList, boolean removeIndex) throws BusinessException, SQLException;

    /**
     * Removes master records given as beans; it pairs with the list form of
     * insertOrUpdateMasterData above.
     */
    void deleteMasterData(List<FormDataMasterBean> deleteMasterDataList) throws BusinessException, SQLException;

    /**
     * 提供给表单解锁组件 回调接口
     * @param id
     * @return 返回lockState affairId associatedId
     * @throws BusinessException
     * @throws SQLException
     */
    public Map selectDataBySummaryIdOrAffairId(String id) throws BusinessException,SQLException;

    /**
     * 提供联动结果中的替换选择接口，使用FlipInfo
     * @param cap4FormBean 目标表单，更新值的表单
     * @param fi
     * @return
     */
    List<FormDataMasterBean> selectMasterDataList(FormBean cap4FormBean, FlipInfo fi) throws BusinessException, SQLException;

    /**
     * 解锁指定数据，在首页中使用
     */
    void updateDataState2Unlock(List<FormDataMasterBean> masterDataList) throws BusinessException, SQLException;

    /**
     * dataIds is passed as one string rather than an array, unlike the id-array lookups above.
     */
    List<Map> selectTargetDataId(FormTableBean originalTable,FormTableBean targetTable,String dataIds,List conditionValueSet) throws BusinessException;

    /**
     * 删除表单全部数据
     * @param tableNames
     * @return
     * @throws BusinessException
     */
    boolean deleteAllFormDataByTableName(List<String> tableNames) throws BusinessException;

    /**
     * Given a form id, returns the module ids as a list of longs, declaring only
     * BusinessException.
     */
    List<Long> selectModuleIdByFormId(long formId) throws BusinessException;

    /**
     * 导出的时候，获取字段值
     * @param tableName
     * @param columnMap
     * @param condtion
     * @param valueSet
     * @return
     * @throws BusinessException
     */
    List getTableDataListForExport(String tableName,Map<String,Object> columnMap,String condtion,String valueSet) throws BusinessException;
}
