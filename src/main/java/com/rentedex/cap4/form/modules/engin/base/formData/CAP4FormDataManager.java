package com.rentedex.cap4.form.modules.engin.base.formData;

import com.rentedex.apps.collaboration.enums.ColHandleType;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryResult;
import com.rentedex.cap4.form.bean.FormQueryTypeEnum;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.content.comment.Comment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.affair.CtpAffair;
import com.rentedex.ctp.util.FlipInfo;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract for reading, writing, deleting, locking and validating form data. Many operations are
 * overloaded by a trailing flag or by one bean versus a list, so changing one overload's
 * parameters can silently send existing calls to another overload.
 */
public interface CAP4FormDataManager {

	/**
	 * Interface fields are implicitly public static final, so both are compile-time constants
	 * fixed at zero for every implementer. They are also inlined into calling classes, which must
	 * be recompiled if a value changes.
	 */
	int TOTAL_DOWNLOAD_NUM = 0;
	int TOTAL_BATCH_UPDATE_NUM = 0;

	/**
	 * Single-bean form. The list overload further down takes an explicit isInsert flag instead.
	 */
	void insertOrUpdateMasterData(FormDataMasterBean bean) throws BusinessException, SQLException;

	/**
	 * 重新复制vjoin关联内容
	 * @param form
	 * @param removeField
	 * @param master
	 * @param datas
	 * @param warnFields
	 * @param authViewBean
	 * @param recopy
	 * @throws BusinessException
	 */
	public void calcAllWithFieldIn(FormBean form, FormFieldBean removeField,
								   FormDataMasterBean master, FormDataSubBean datas,
								   Set<String> warnFields,
							FormAuthViewBean authViewBean, boolean recopy) throws BusinessException;

	/**
	 * cap4表单常用表单事件的返回处理结果
	 *
	 * @param form
	 *            form
	 * @param authViewBean
	 *            authViewBean
	 * @param masterData
	 *            masterData
	 * @param currVal
	 *            fillDefaultVal
	 * @return 表单事件返回前端
	 * @throws NumberFormatException
	 *             NumberFormatException
	 * @throws BusinessException
	 *             BusinessException
	 */
	Map<String, Object> dealFormRightChangeResult(FormBean form, FormAuthViewBean authViewBean,
			FormDataMasterBean masterData, boolean currVal) throws NumberFormatException, BusinessException;

	/**
	 * Returns nothing, so results reach the caller only through mutable arguments such as
	 * masterData and warnFields, or through state outside this call.
	 */
	void calc4EditingForm(FormBean form, FormFieldBean removeField, FormDataMasterBean masterData,
			FormDataSubBean masterDataSub, Set<String> warnFields, FormAuthViewBean authViewBean, boolean saveResult)
			throws BusinessException;

	/**
	 * The four trailing booleans share one type, so a swapped pair still compiles. Keep their
	 * order when editing callers.
	 */
	Set<String> calcAll(FormBean form, FormDataMasterBean masterData, FormAuthViewBean auth, boolean needCalcDefault,
			boolean calcFormula, boolean calcConnectInput, boolean calcNeedLocation) throws BusinessException;

	/**
	 * 字段默认值处理方法
	 *
	 * @param formDataBean
	 *            主子表单对象
	 * @param authViewBean
	 *            权限对象可为空
	 * @param sysVar
	 *            是否处理系统变量
	 * @param field
	 *            字段
	 * @throws BusinessException 
	 */
	void procFieldDefaultVal(FormDataBean formDataBean, FormAuthViewBean authViewBean,
			boolean sysVar, FormFieldBean field) throws BusinessException;

	/**
	 * 通过一条数据对另一条数据的值覆盖
	 *
	 * @param master
	 *            目的数据
	 * @param masterTemp
	 *            覆盖后的数据
	 * @param form
	 *            表单对象
	 */
	void mergeFormData(FormDataMasterBean master, FormDataMasterBean masterTemp, FormBean form);

	/**
	 * @param dataId
	 * @param tableName
	 * @param formId
	 * @return true 删除成功, false 删除失败
	 * @throws BusinessException
	 * @throws SQLException
	 */
	 boolean delFormData(Long dataId, String tableName, Long formId) throws BusinessException, SQLException;

	/**
	 *
	 * @param dataId
	 * @param tableName
	 * @param formId
	 * @param physicDel
	 * @return true 删除成功, false 删除失败
	 * @throws BusinessException
	 * @throws SQLException
	 */
	boolean delFormData(Long dataId, String tableName, Long formId, boolean physicDel)
			throws BusinessException, SQLException;

	/**
	 * 设置表单锁
	 *
	 * @param dataId
	 *            对应的表单数据id
	 * @param lockUserId
	 *            锁定的用户ID
	 * @param moduleId
	 * @throws BusinessException
	 * @throws SQLException
	 */
	String setLock(Long dataId, String lockUserId, Long moduleId)
			throws NumberFormatException, BusinessException, SQLException;

	/**
	 * 解表单锁
	 *
	 * @param dataId
	 *            对应的表单数据id
	 * @param lockUserId
	 *            锁定的用户ID
	 * @param formId
	 * @return 解锁成功: true, 解锁失败, false
	 * @throws BusinessException
	 * @throws SQLException
	 */
	boolean unLock(Long dataId, String lockUserId, Long formId) throws BusinessException, SQLException;

	/**
	 * form_master分页查询方法（管理台使用）
	 *
	 * @param info
	 * @param params 包含带查询参数的字段bean
	 * @param managerSelectFields 管理台显示字段
	 */
	@SuppressWarnings("all")
	FlipInfo getFormMasterDataListByFormId(FlipInfo info, Map<String, Object> params, boolean managerSelectFields) throws BusinessException;

	/**
	 * 流程处理后，需要回写的数据状态
	 *
	 * @param summary
	 * @param affair
	 * @param handleType
	 * @param memo
	 */
	void updateDataState(ColSummary summary, CtpAffair affair, ColHandleType handleType,
			List<Comment> memo) throws BusinessException, SQLException;

	/**
	 * 判断表字段添加唯一约束方法
	 *
	 * @param var
	 * @param fields
	 *            当前表单中需要添加唯一约束的字段
	 * @throws BusinessException
	 */
	boolean isFieldHasUnique(String var, String fields) throws BusinessException;

	/**
	 * 字段唯一性校验方法
	 *
	 * @param form
	 *            当前表单
	 * @param dataContent
	 *            主表数据
	 * @return 1.errorField: 错误字段 b:true,为主表唯一 false:为综合唯一，需要在修改或新增时
	 *         tempSeqId判断重复是自身数据还是其他
	 *         2.errorValue: 校验失败的字段值
	 *         3.errorMsg: 校验失败报错信息
	 *         4.errorTableName: 错误字段所在表名称
	 *         5.tempSeqId:子表的数据id示例:{'errorField': '名字', 'b': true}
	 */
	Map<String, Object> validateDataUnique(FormBean form, FormDataMasterBean dataContent)
			throws BusinessException;

	/**
	 * 判断新增表单数据，字段是否唯一
	 *
	 * @param formBean
	 *            formBean对象
	 * @param dataContent
	 *            主表数据
	 * @param fieldNames
	 *            当前表单(关联)的唯一字段 allUniqueFieldNames
	 * @return Boolean true:唯一 false:重复
	 * @throws BusinessException
	 */
	boolean isUniqueMarked(FormBean formBean, FormDataMasterBean dataContent, List<String> fieldNames)
			throws BusinessException;

	/**
	 * 表单字段替换方法
	 * @param str			待替换信息
	 * @param form			form
	 * @param data			多字段key:"tablefieldname" ,多字段value:Map<Long,Map类型(插件使用;key:"subTable"即可)
	 * @param isCtpAndPortal
	 * @return
	 * @throws BusinessException
	 */
	String getReplaceMsg(String str, FormBean form,  Map<String, Object> data,  boolean isCtpAndPortal)
			throws BusinessException;

	/**
	 * 流程和拜访回写状态
	 *
	 * @param moduleId
	 *            datatype为1则为业务生成器ID,datatype为0则为流程模板ID
	 * @param masterDataId
	 *            dataId
	 * @param lastTableName
	 * @param memberNum
	 */
	void updateDataState(Long moduleId, Long masterDataId, String lastTableName, int memberNum) throws BusinessException;
	/**
	 *
	 * @param fieldNames
	 * @param tableName
	 * @param dataId
	 * @param ids
	 * @return
	 * @throws BusinessException
	 * @throws SQLException
	 */
	List<Map<String, Object>> getFormSlaveDataListById(String[] fieldNames, String tableName,
			String dataId, List<Long> ids) throws BusinessException, SQLException;

	/**
	 * Declares no checked exception and returns nothing, so a failure can surface only as an
	 * unchecked exception.
	 */
	void deleteNotInFormDataLbs(FormDataMasterBean master, String guid);

	/**
	 * 获取搜索结果的主数据
	 *
	 * @param formId
	 * @param flipInfo 分页对象
	 * @param isSearch
	 * @param formBean
	 * @param userId
	 * @param queryType
	 *            查询类型取---1统计报表查询, 2查看列表判断上下条查询, 3查看列表,4通过SQL语句获取查询语句查询
	 * @param fixedWhereClause
	 * @param fields  业务对象自定义查询字段集合
	 * @param businessObjectDataIds 业务对象查看数据时过滤
	 * @param whereClause
	 * @param businessObjectWhereClause
	 * @param isPrivAll          控制是否关联权限侦听
	 * @return
	 */
	@SuppressWarnings("all")
	FormQueryResult getFormQueryResult(Long formId, FlipInfo flipInfo, boolean isSearch, FormBean formBean, Long userId, FormQueryTypeEnum queryType,
									   FormQueryWhereClause fixedWhereClause, List<Map<String, Object>> fields,
									   Set<String> businessObjectDataIds, FormQueryWhereClause whereClause, FormQueryWhereClause businessObjectWhereClause, boolean isPrivAll) throws BusinessException;

	/**
	 * 通过查询条件生成查询语句
	 *
	 * @param bean
	 * @param queryConditionMap
	 *            条件字段信息
	 * @return
	 */
	FormQueryWhereClause getRelationConditionFormQueryWhereClause(FormBean bean, Map<String, Object> queryConditionMap);

	String checkBindsNum(Map<String, Object> condition);

	/**
	 * Insert-only list form. Compare insertOrUpdateMasterData(List, boolean) and insertData(List),
	 * which also take lists of beans.
	 */
	void insertMasterData(List<FormDataMasterBean> masterDatas) throws BusinessException, SQLException;

	/**
	 * isInsert is a single value for the whole list, so it cannot differ per item within one call.
	 */
	void insertOrUpdateMasterData(List<FormDataMasterBean> masterDatas, boolean isInsert) throws BusinessException, SQLException;

	void deleteMasterData(List<FormDataMasterBean> masterDatas) throws BusinessException, SQLException;

	void deleteData(Long formId, FormBean formBean) throws BusinessException, SQLException;

	void deleteFlowData(FormBean formBean, List<Long> formId2Ids) throws BusinessException, SQLException;

	/**
	 * isUniqueMarked has three overloads. They take, in turn, a data bean with field names, field
	 * names alone, and subtables plus a list of pending rows (insertList).
	 */
	boolean isUniqueMarked(FormBean formBean, List<String> shouldCheckFieldNames) throws BusinessException;

	boolean isUniqueMarked(FormBean formBean, List<String> shouldCheckFieldNames, List<String> checkSubTables, List<FormDataMasterBean> insertList)
			throws BusinessException;

	/**
	 * listDatas is List<Object>, so values of any type compile here.
	 */
	boolean isFieldUnique(FormBean formBean, String col, List<Object> listDatas) throws BusinessException;

	FlipInfo getFormMasterDataListBySearch(FlipInfo flipInfo, Map<String, Object> param, boolean formManager) throws BusinessException;

	List<FormFieldBean> getBatchUpdateFieldBeans(FormBean formBean, String fromTableName) throws BusinessException;

	/**
	 * Declares the broad checked Exception. Callers must catch or rethrow Exception itself, not
	 * only the narrower exceptions used elsewhere in this interface.
	 */
	FormFormulaBean changeFormFormulaBean(FormBean masterFormBean, FormDataMasterBean dataContent, Long userId, String create_monthly_hours_summary, Long create_monthly_hours_day_statistics) throws Exception;

	FlipInfo getFormDataList(FlipInfo flipInfo, Map<String, Object> param, FormBean formBean, boolean formManager) throws BusinessException;

	FormQueryResult getFormDataQueryResult(FlipInfo flipInfo, Map<String, Object> param, FormBean formBean, boolean formManager) throws BusinessException;

	FormQueryWhereClause getFormQueryResultClauseForExport(FormBean formBean, Map<String, Object> param) throws BusinessException;

	void refreshCustomControls(Map<String, Object> beanObj);

	int insertData(FormDataBean bean) throws BusinessException, SQLException;

	/**
	 * The wildcard accepts lists of any FormDataBean subtype, such as List<FormDataMasterBean>.
	 * The list can be read but not added to through this parameter.
	 */
	int insertData(List<? extends FormDataBean> formDataBeans) throws BusinessException, SQLException;

	/**
	 * Same input as the overload above plus the direct flag.
	 */
	int insertData(List<? extends FormDataBean> formDataBeans, boolean direct) throws BusinessException, SQLException;

	boolean deleteForm(Long formId, FormBean formBean) throws BusinessException, SQLException;

	FormQueryWhereClause getSQLStrWhereClause(List<Map<String, Object>> fields, Object fieldName, boolean isLike);

	FormAuthViewFieldBean getFormAuthorizationField(FormAuthViewBean authViewBean, String fieldName, Map<String, Object> dataBean);

	FormQueryWhereClause getCustomConditionFormQueryWhereClause(FormBean formBean, Map<String, Object> condition);

	/**
	 * Returns void, so the order-by it builds can reach the caller only through the passed
	 * formQueryWhereClause or other shared state.
	 */
	void getCustomOrderByString(List<Map<String, Object>> lstconditions, FormQueryWhereClause formQueryWhereClause, boolean isAsc, String tableAlias);

	FormQueryWhereClause getFieldDataConditionFormQueryWhereClause(FormBean bean, List<Map<String, Object>> searchDataContent,
			boolean queryAll);

	/**
	 * The state overload returns nothing. The column and map overloads below return a boolean
	 * outcome.
	 */
	void updateData(Long dataId, Long formId, Enums.FormDataStateEnum state) throws BusinessException, SQLException;

	/**
	 * Writes one column per call, and value is Object, so any type compiles. Use the map overload
	 * for several columns.
	 */
	boolean updateData(Long dataId, String tableName, String col, Object value) throws BusinessException, SQLException;

	boolean updateData(Long dataId, String tableName, Map<String, Object> updateMap) throws BusinessException, SQLException;

	List<FormDataMasterBean> selectMasterDataList(FlipInfo flipInfo, FormTableBean table, String[] fieldsName, Map<String, Object> params) throws BusinessException;

	/**
	 * Ids arrive as List<String> here, while most other methods take Long ids.
	 */
	void saveBatchChangeData(List<String> dataId, FormFieldBean srcField, FormFieldBean destField, FormBean formBean) throws BusinessException;
}
