package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.ImpResultBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.SQLWildcardUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;

public class CAPBatchOperationService extends AbstractCAPFormDataService {

	private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);

	/**
	 * Builds a "field_value_" key for the given fields, lowercased. For example, field0001="A" and
	 * field0002=5 give "field0001_a_field0002_5_". If any field is null the result is "", which
	 * means no key.
	 */
	private String getOneselfTableFieldData(FormDataBean formDataBean, FormBean formBean, List<String> fieldInfos, Map<String, DecimalFormat> fieldDecimalFormat) {
		StringBuilder stringBuilder = new StringBuilder();
		for (String fieldName : fieldInfos) {
			Object value = formDataBean.getFieldValue(fieldName);
			if(value == null) {
				stringBuilder.setLength(0);
				break;
			} else {
				FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName,true);
				stringBuilder.append(fieldName).append("_").append(this.getFormatData(formFieldBean,value,fieldDecimalFormat)).append("_");
			}
		}
		return stringBuilder.toString().toLowerCase();
	}

	/**
	 * Appends to the caller's builder, using only master fields when isMasterTable and only sub
	 * fields otherwise. A null value empties the whole builder, including text the caller added
	 * before, and stops the loop.
	 */
	private void getDbTableFieldData(StringBuilder stringBuilder, Map<String, Object> dataMap, FormBean formBean, List<String> fieldInfos,boolean isMasterTable, Map<String, DecimalFormat> fieldDecimalFormat) {
		for (String fieldName : fieldInfos) {
			FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName,true);
			if(isMasterTable && formFieldBean.isMasterField()) {
				Object value = dataMap.get(fieldName);
				if(value != null) {
					stringBuilder.append(fieldName).append("_").append(this.getFormatData(formFieldBean,value,fieldDecimalFormat)).append("_");
				} else {
					stringBuilder.setLength(0);
					break;
				}
			} else if(!isMasterTable && formFieldBean.isSubField()) {
				Object value = dataMap.get(fieldName);
				if(value != null) {
					stringBuilder.append(fieldName).append("_").append(this.getFormatData(formFieldBean,value,fieldDecimalFormat)).append("_");
				} else {
					stringBuilder.setLength(0);
					break;
				}
			}
		}
	}

	/**
	 * Date values must be java.util.Date and are always written with seconds. Decimal text fields
	 * use the DecimalFormat stored under the field name, so that map needs an entry for each such
	 * field.
	 */
	private String getFormatData(FormFieldBean formFieldBean,Object value, Map<String, DecimalFormat> fieldDecimalFormat) {
		String result;
		FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
		switch (formFieldComEnum) {
			case EXTEND_DATE:
			case EXTEND_DATETIME:
				result = DateUtil.format((Date) value,"yyyy-MM-dd HH:mm:ss");
				break;
			case TEXT:
				if (Enums.FieldType.DECIMAL.getKey().equals(formFieldBean.getFieldType())) {
					DecimalFormat decimalFormat = fieldDecimalFormat.get(formFieldBean.getName());
					result = decimalFormat.format(value);
				} else {
					result = String.valueOf(value);
				}
				break;
			default:
				result = String.valueOf(value);
				break;
		}
		return result;
	}

	/**
	 * id must not be null because it is converted with toString().
	 */
	private void addErrorData(List<Map<String, Object>> datas, Integer id, Map<String, Object> oneLineDataResult) {
		Map<String, Object> oneLineMasterData = new HashMap<>();
		oneLineMasterData.put("masterId",id.toString());
		oneLineMasterData.put("dataList",oneLineDataResult.get("dataList"));
		oneLineMasterData.put("error",oneLineDataResult.get("error"));
		datas.add(oneLineMasterData);
	}
	
	/**
	 * 获取根据执行条件
	 *
	 * @param ids
	 * @param selectDataSql 查询语句
	 * @param param         执行条件
	 * @param fieldName     字段名
	 */
	private void getWhereSqlAndParam(List<String> ids, StringBuilder selectDataSql, List<Object> param, String fieldName) {
		// With null or empty ids nothing is appended, so the query stays unfiltered. For example,
		// ids ["3","7"] give " WHERE <field> IN (?,?)" with params [3,7]. Non-numeric ids throw
		// NumberFormatException.
		if (ids != null && ids.size() > 1) {
			selectDataSql.append(" WHERE ").append(fieldName).append(" IN (");
			for (int i = 0; i < ids.size(); i++) {
				if (i == ids.size() - 1) {
					selectDataSql.append("?");
				} else {
					selectDataSql.append("?,");
				}
				param.add(Integer.valueOf(ids.get(i)));
			}
			selectDataSql.append(")");
		} else if (ids != null && ids.size() == 1) {
			selectDataSql.append(" WHERE ").append(fieldName).append(" = ?");
			param.add(Integer.valueOf(ids.get(0)));
		}
	}

	/**
	 *  封装CtpContentAll对象
	 * @param formMasterId  数据id
	 * @param contentTemplateId 模板id
	 * @param id  表单id
	 * @return  封装好的CtpContentAll对象
	 */
	private CtpContentAll buildCtpContentAll(Long formMasterId,Long contentTemplateId,Long id) {
		CtpContentAll ctpContentAll =  new CtpContentAll();
		// The module id and the content data id are both the form data id. Creator and modifier
		// are the current user.
		ctpContentAll.setIdIfNew();
		ctpContentAll.setModuleType(ModuleType.cap4UnflowForm.getKey());
		ctpContentAll.setModuleId(formMasterId);
		ctpContentAll.setContentType(20);
		ctpContentAll.setContentTemplateId(contentTemplateId);
		ctpContentAll.setContentDataId(formMasterId);
		ctpContentAll.setModuleTemplateId(id);
		ctpContentAll.setModifyId(AppContext.currentUserId());
		ctpContentAll.setModifyDate(new Date());
		ctpContentAll.setCreateId(AppContext.currentUserId());
		ctpContentAll.setCreateDate(new Date());
		ctpContentAll.setSort(0);
		return ctpContentAll;
	}

	/**
	 * Result codes are 3000 for success, 3001 for missing or invalid parameters, 3006 when the
	 * import table is absent and 3002 on SQLException. The finally block closes the connection on
	 * every path, including the early returns.
	 */
	public Map<String, Object> getFormExcelDatas(Map<String, Object> params) {
		Map<String,Object> result = new HashMap<>();
		result.put("code", "3000");
		result.put("message", "this option is success!");
		String tableName = (String) params.get("tableName");
		String type = (String) params.get("type");
		String page = (String) params.get("page");
		String size = (String) params.get("size");
		String init = (String) params.get("init");
		String formId = (String) params.get("formId");
		String fieldInfos = (String) params.get("fieldInfos");
		String onlyDisplayError = (String) params.get("onlyDisplayError");
		if (Strings.isBlank(tableName)
				|| Strings.isBlank(init)
				|| Strings.isBlank(formId)
				|| Strings.isBlank(fieldInfos)) {
			result.put("code", "3001");
			result.put("message", String.format("this param %s is null!", "tableName or init or formId or fieldInfos"));
			return result;
		}
		List<Map<String,String>> userConditions = CAPParamUtil.getParamsListByKey(params, "batchConditions");
		Connection connection = null;
		try {
			FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
			String masterTableName = formBean.getMasterTableBean().getTableName();
			// column names are written into the SQL text, so only columns of this form are accepted
			for (String fieldName : fieldInfos.split(",")) {
				if (formBean.getFieldBeanByName(fieldName) == null) {
					result.put("code", "3001");
					result.put("message", String.format("this param %s is invalid!", "fieldInfos"));
					return result;
				}
			}
			if (userConditions != null) {
				for (Map<String, String> userCondition : userConditions) {
					if (userCondition == null) {
						continue;
					}
					String conditionFieldName = userCondition.get("fieldName");
					// id and formmain_id are accepted as well as form field names. Any other name
					// goes into the SQL text only if it is a field of this form.
					if (!"formmain_id".equals(conditionFieldName) && !"id".equals(conditionFieldName)
							&& (conditionFieldName == null || formBean.getFieldBeanByName(conditionFieldName) == null)) {
						result.put("code", "3001");
						result.put("message", String.format("this param %s is invalid!", "batchConditions"));
						return result;
					}
				}
			}
			connection = CAPSQLiteUtil.getConnection(getDbName(masterTableName));
			if(!CAPSQLiteUtil.isExistTable(connection,tableName)) {
				result.put("code", "3006");
				result.put("message", String.format("%s table not exist!",tableName));
				return result;
			}
			// The count query reuses whereSql and whereParam, and it runs before the LIMIT
			// parameters are added to whereParam, so its placeholders and parameters line up.
			StringBuilder currentCountSql = new StringBuilder("SELECT COUNT(0) count FROM ");
			currentCountSql.append(tableName);
			StringBuilder selectTableDataSql = new StringBuilder("SELECT id, ");
			if(!masterTableName.equals(tableName)) {
				selectTableDataSql.append("formmain_id, ");
			}
			selectTableDataSql.append(fieldInfos).append(" FROM ").append(tableName);
			// "1 = 1" lets every later condition start with " AND ".
			StringBuilder whereSql = new StringBuilder(" WHERE 1 = 1 ");
			List<Object> whereParam = new ArrayList<>();
			if(userConditions != null && !userConditions.isEmpty() && userConditions.get(0) != null) {
				getUserConditions(whereSql, whereParam, userConditions);
			}
			if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(onlyDisplayError)) {
				whereSql.append(" AND error_flag = '1' ");
			}
			selectTableDataSql.append(whereSql.toString());
			currentCountSql.append(whereSql.toString());
			List<Map<String,Object>> currentCountDatas = CAPSQLiteUtil.select(connection, currentCountSql.toString(), whereParam);
			// SQLite "LIMIT offset,count". For example, page 3 with size 20 gives offset (3-1)*20
			// = 40 and returns rows 41 to 60.
			selectTableDataSql.append(" LIMIT ?,?");
			if(Strings.isBlank(page)) {
				page = "1";
			}
			if(Strings.isBlank(size)) {
				size = "20";
			}
			Integer page1 = Integer.valueOf(page);
			Integer size1 = Integer.valueOf(size);
			Integer start = (page1 - 1) * size1;
			whereParam.add(start);
			whereParam.add(size);
			List<Map<String,Object>> datas = CAPSQLiteUtil.select(connection, selectTableDataSql.toString(), whereParam);
			result.put("data", datas);
			if("1".equals(init)) {
				List<Map<String,String>> fieldInfoList = new ArrayList<>();
				result.put("fieldInfos", fieldInfoList);
				Map<String, String> fieldInfo = new HashMap<>();
				// The first column is the row id for the master table or a sub-table import.
				// Otherwise it is the owning master row id.
				if(tableName.equals(masterTableName) || CAPBusinessEnum.BatchOperationEnum.BATCH_SUB_IMPORT.getKey().equals(type)) {
					fieldInfo.put("fieldName", "id");
					fieldInfo.put("display", "编号");
					fieldInfoList.add(fieldInfo);
				} else {
					fieldInfo.put("fieldName", Enums.SubTableField.formmain_id.getKey());
					fieldInfo.put("display", "主表编号");
					fieldInfoList.add(fieldInfo);
				}
				String[] fieldNames = fieldInfos.split(",");
				for (String fieldName : fieldNames) {
					FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
					Map<String, String> fieldInfo1 = new HashMap<>();
					fieldInfo1.put("fieldName", fieldName);
					fieldInfo1.put("display", formFieldBean.getDisplay());
					fieldInfo1.put("inputType", formFieldBean.getInputType());
					fieldInfo1.put("fieldType", formFieldBean.getFieldType());
					fieldInfoList.add(fieldInfo1);
				}
			}
			// Total and success counts ignore the user filters and onlyDisplayError. Only
			// currentCount reflects them.
			StringBuilder selectCountSql = new StringBuilder("SELECT COUNT(0) count FROM ").append(tableName);
			List<Map<String,Object>> countDatas = CAPSQLiteUtil.select(connection,selectCountSql.toString(),null);
			StringBuilder selectSuccessCountSql = new StringBuilder("SELECT COUNT(0) count FROM ").append(tableName).append(" WHERE error_flag = '0'");
			List<Map<String,Object>> successCountDatas = CAPSQLiteUtil.select(connection,selectSuccessCountSql.toString(),null);
			List<Map<String, Object>> formInfos = new ArrayList<>();
			Map<String,Object> tableFormInfo = new HashMap<>();
			tableFormInfo.put("tableDisplay", formBean.getTableByTableName(tableName).getDisplay());
			tableFormInfo.put("tableName", tableName);
			tableFormInfo.put("count", String.valueOf(countDatas.get(0).get("count")));
			tableFormInfo.put("currentCount",String.valueOf(currentCountDatas.get(0).get("count")));
			tableFormInfo.put("successCount",String.valueOf(successCountDatas.get(0).get("count")));
			tableFormInfo.put("fieldInfos",fieldInfos);
			// formInfos lists the master table first, then sub tables in form order. The requested
			// table gets the full entry, and other tables are added only if their SQLite table
			// exists.
			if(masterTableName.equals(tableName)) {
				formInfos.add(tableFormInfo);
			} else {
				this.setFormInfos(masterTableName, connection, formInfos);
			}
			List<FormTableBean> formTableBeans = formBean.getSubTableBean();
			for (FormTableBean formTableBean : formTableBeans) {
				String subTableName = formTableBean.getTableName();
				if(subTableName.equals(tableName)) {
					formInfos.add(tableFormInfo);
				} else {
					this.setFormInfos(subTableName, connection, formInfos);
				}
			}
			result.put("formInfos",formInfos);
		} catch (SQLException e) {
			LOGGER.error("getFormExcelDatas.SQLException params=" + params.toString(), e);
			result.put("code", "3002");
			result.put("message", String.format("%s option exception!", "getFormExcelDatas.SQLException"));
			return result;
		} finally {
			CAPSQLiteUtil.closeConnection(connection);
		}
		return result;
	}

	/**
	 * Each condition is ANDed onto whereSql and pushes its parameters in placeholder order. A
	 * blank value matches only the exact empty-cell JSON. Otherwise the value is escaped with '/'
	 * as the escape character and matched against showValue under each state from 0 to 5. These
	 * patterns assume the stored cell JSON ends with "showValue" then "state", the key order
	 * getFieldJSON fixes with a LinkedHashMap.
	 */
	private void getUserConditions(StringBuilder whereSql, List<Object> whereParam, List<Map<String, String>> userConditions) {
		for (Map<String, String> userCondition : userConditions) {
			whereSql.append(" AND ");
			StringBuilder valueSb = new StringBuilder();
			if(Strings.isBlank(userCondition.get("fieldValue"))) {
				whereSql.append(userCondition.get("fieldName")).append(" = ?");
				valueSb.append("{\"dbValue\":\"\",\"showValue\":\"\",\"state\":\"0\"}");
				whereParam.add(valueSb.toString());
			} else if ("formmain_id".equals(String.valueOf(userCondition.get("fieldName")))) {
				if(Strings.isBlank(userCondition.get("fieldValue"))) {
					whereSql.append(userCondition.get("fieldName")).append(" is null ");
				} else {
					whereSql.append(userCondition.get("fieldName")).append(" = ? ");
					whereParam.add(Integer.parseInt(userCondition.get("fieldValue")));
				}
			} else {
				whereSql.append("(");
				String value = SQLWildcardUtil.escape("SQLite", userCondition.get("fieldValue"));
				whereSql.append(userCondition.get("fieldName")).append(" LIKE ? ESCAPE '/' OR ");
				valueSb.setLength(0);
				valueSb.append("%\"showValue\":\"%").append(value).append("%\",\"state\":\"0\"}");
				whereParam.add(valueSb.toString());

				whereSql.append(userCondition.get("fieldName")).append(" LIKE ? ESCAPE '/' OR ");
				valueSb.setLength(0);
				valueSb.append("%\"showValue\":\"%").append(value).append("%\",\"state\":\"1\"}");
				whereParam.add(valueSb.toString());

				whereSql.append(userCondition.get("fieldName")).append(" LIKE ? ESCAPE '/' OR ");
				valueSb.setLength(0);
				valueSb.append("%\"showValue\":\"%").append(value).append("%\",\"state\":\"2\"}");
				whereParam.add(valueSb.toString());

				whereSql.append(userCondition.get("fieldName")).append(" LIKE ? ESCAPE '/' OR ");
				valueSb.setLength(0);
				valueSb.append("%\"showValue\":\"%").append(value).append("%\",\"state\":\"3\"}");
				whereParam.add(valueSb.toString());

				whereSql.append(userCondition.get("fieldName")).append(" LIKE ? ESCAPE '/' OR ");
				valueSb.setLength(0);
				valueSb.append("%\"showValue\":\"%").append(value).append("%\",\"state\":\"4\"}");
				whereParam.add(valueSb.toString());

				whereSql.append(userCondition.get("fieldName")).append(" LIKE ? ESCAPE '/' ");
				valueSb.setLength(0);
				valueSb.append("%\"showValue\":\"%").append(value).append("%\",\"state\":\"5\"}");
				whereParam.add(valueSb.toString());

				whereSql.append(")");
			}
		}
	}

	private void setFormInfos(String tableName, Connection connection, List<Map<String, Object>> formInfos) throws SQLException {
		// Tables not yet created in SQLite are skipped. These entries carry no tableDisplay or
		// currentCount.
		if (CAPSQLiteUtil.isExistTable(connection, tableName)) {
			StringBuilder subTableSb = new StringBuilder("SELECT COUNT(0) count FROM ").append(tableName);
			List<Map<String, Object>> masterCount = CAPSQLiteUtil.select(connection, subTableSb.toString(), null);

			StringBuilder selectSuccessCountSql = new StringBuilder("SELECT COUNT(0) count FROM ")
					.append(tableName).append(" WHERE error_flag = '0'");
			List<Map<String, Object>> successCountDatas = CAPSQLiteUtil.select(connection, selectSuccessCountSql.toString(), null);
			Map<String, Object> tableInfo = new HashMap<>();
			tableInfo.put("tableName", tableName);
			tableInfo.put("count", String.valueOf(masterCount.get(0).get("count")));
			tableInfo.put("successCount", String.valueOf(successCountDatas.get(0).get("count")));
			formInfos.add(tableInfo);
		}
	}
	
	// 获取数据库名称
	private String getDbName(String tableName){
		// There is one SQLite file per master table and user, so imports by different users stay
		// apart. For example, table formmain_x and user 42 give "formmain_x_42.db".
		return tableName + "_" + AppContext.currentUserId() + ".db";
	}

	/**
	 * Builds the {dbValue, showValue, state} cell in that key order, which the LIKE patterns in
	 * getUserConditions depend on.
	 */
	private Map<String, Object> getFieldJSON(FormFieldBean formFieldBean, String showValue) throws BusinessException {
		Map<String, Object> field = new LinkedHashMap<>();
		boolean isMultiOrg = formFieldBean.getFieldCtrl().getKey().contains("multi");
		// Multi-value organisation fields drop repeated entries and keep first-occurrence order.
		// For example, "a,b,a" becomes "a,b". Empty entries at the end are lost by split.
		if (isMultiOrg && showValue != null) {
			Map<String, String> tempValueMap = new HashMap<>();
			List<String> valueList = new ArrayList<>();
			String[] values = showValue.split("(,)");
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				if (tempValueMap.get(value) == null) {
					valueList.add(value);
					tempValueMap.put(value, value);
				}
			}
			StringBuilder newValue = new StringBuilder();
			for (int i = 0; i < valueList.size(); i++) {
				if (i == valueList.size() - 1) {
					newValue.append(valueList.get(i));
				} else {
					newValue.append(valueList.get(i)).append(",");
				}
			}
			showValue = newValue.toString();
		}
		ImpResultBean impResultBean = formFieldBean.getValue4Import(showValue,false);
		// With no import result the cell is stored as empty with state "0".
		if (impResultBean == null) {
			field.put("dbValue", "");
			field.put("showValue", "");
			field.put("state", "0");
		} else {
			Object object = impResultBean.getResult();
			FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
			switch (formFieldComEnum) {
				case EXTEND_DATE:
					showValue = object == null ? showValue : String.valueOf(object);
					break;
				case EXTEND_DATETIME:
					// The import result must be a Timestamp here, and it is shown to the minute.
					showValue = object == null ? showValue : DateUtil.format(((Timestamp) object), "yyyy-MM-dd HH:mm");
					break;
				default:
					break;
			}
			field.put("dbValue", object == null ? "" : object);
			field.put("showValue", showValue);
			// state comes from checkFormExcelDatas using the adjusted showValue and the parsed
			// object.
			field.put("state", this.checkFormExcelDatas(formFieldBean, showValue, object));
		}
		return field;
	}
}
