/*
 * Backs the maintenance-center AJAX endpoints for published forms: changing a field's control and
 * column type in place, managing report datasets built from forms, and clearing form data with a
 * running-log entry. The field-type change follows a fixed path. It lists the candidate fields and
 * their targets, validates the change through the form type's check managers, builds and runs the
 * column-migration SQL, writes the updated definition, and reloads the cache. Dataset and
 * process-summary calls are passed to the report and collaboration APIs. Clearing is passed to
 * CAP4FormClear, and logs are saved only when it reports success.
 */
package com.rentedex.cap4.form.modules.business.operationcenter;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.apps.seeyonreport.api.SeeyonreportApi;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.base.formBase.CAP4FormDefinitionDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManagerImpl;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormOperationBaseManager;
import com.rentedex.cap4.form.modules.formlist.CAP4FormListManager;
import com.rentedex.cap4.form.modules.log.CapLogDAO;
import com.rentedex.cap4.form.modules.log.CapRunningLogManager;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.po.CapRunningLog;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.BusinessUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.ResultInfoVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.lbs.utils.DateFormatterUtils;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.report.utils.ReportDBUtils;
import com.rentedex.ctp.util.CommonTools;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Datetimes;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;
import com.rentedex.ctp.util.json.JSONUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.hibernate.dialect.CTPDBDialect;
import org.hibernate.dialect.Dialect;

import www.seeyon.com.biz.CAP4FormClear;

/**
 * 运维中心相关后台接口实现
 */
public class CAP4OperationCenterManagerImpl implements CAP4OperationCenterManager {

	/**
	 * Used only by changeFieldData and getChangeSql to record conversion failures.
	 */
	private static final Log LOGGER = CtpLogFactory.getLog(CAP4OperationCenterManagerImpl.class);
	private CAP4FormDesignManager cap4FormDesignManager;
	private CAP4FormCacheManager cap4FormCacheManager;
	private CAP4FormDefinitionDAO cap4FormDefinitionDAO;
	private SeeyonreportApi seeyonreportApi;
	private CollaborationApi collaborationApi;
	private BusinessManager businessManager4;
	private CAP4FormListManager cap4FormListManager;
	private TemplateManager templateManager;
	/**
	 * Typed as the implementation class; changeFieldData uses its saveBatchChangeData to run the
	 * generated migration statements together with the old and new field beans.
	 */
	private CAP4FormDataManagerImpl cap4FormDataManager;
	private CapRunningLogManager capRunningLogManager;
	private CapLogDAO capLogDAO;
	private CAP4FormDataDAO cap4FormDataDAO;

	/**
	 * Dry-runs a field change against the form's check managers without touching data. The reply
	 * JSON has four keys: success, details (tips from every manager that rejected the change),
	 * size (number of tips) and recordCount (rows in the master table), so the caller can warn
	 * before existing data is converted. A missing form gives success false and a message, with
	 * none of the other keys.
	 */
	@Override
	@AjaxAccess
	public String validateFormFieldChangeOnMaintenance(Map<String, Object> param) throws BusinessException, SQLException {
		Map<String, Object> resultJson = new HashMap<String, Object>();
		resultJson.put("success", true);
		// A missing formId defaults to 0L and goes to the cache lookup like any other id; a null
		// form leads to the early not-found reply.
		Long formId = ParamUtil.getLong(param, "formId", 0L);
		FormBean formBean = cap4FormCacheManager.getForm(formId);
		if (formBean == null) {
			resultJson.put("success", false);
			resultJson.put("msg","没有找到对应的表单，请检查！");
			return JSONUtil.toJSONString(resultJson);
		}
		// fieldInfo arrives as a JSON string and must be present; it is parsed into a map that is
		// adjusted here and then handed to every check manager.
		Map<String, Object> fieldInfo = (Map<String, Object>)JSONUtil.parseJSONString(param.get("fieldInfo").toString());
		String newInputType = fieldInfo.get("inputType").toString();
		// The decimal option arrives under a field-type key, but a decimal field is a text
		// control, so the input type is rewritten to the text key before validation, as
		// changeFieldData also does. The from flag marks the map as coming from this maintenance
		// path.
		if(Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase(newInputType)){
			newInputType = FormFieldComEnum.TEXT.getKey();
		}
		fieldInfo.put("inputType", newInputType);
		fieldInfo.put("from", "maintenance");
		List<Map<String, Object>> tipsArray = new ArrayList<Map<String, Object>>();
		List<CAP4FormOperationBaseManager> checkManagers = cap4FormDesignManager.getCheckManagerList(formBean.getFormType());
		ResultInfoVO resultInfoVO = null;
		// Every manager sees the same fieldInfo; only failing results add tips, and a successful
		// result is ignored even if it carries tips.
		for(CAP4FormOperationBaseManager manager : checkManagers){
			resultInfoVO = manager.onFieldInfoChange(formBean, fieldInfo);
			if(!resultInfoVO.isSuccess()){
				tipsArray.addAll(resultInfoVO.getTipsInfos());
			}
		}
		resultJson.put("details",tipsArray);
		int recordCount = 0;
		// Only the master table's rows are counted; recordCount stays 0 when the form has no
		// master table or the table name is empty.
		if(formBean.getMasterTableBean()!=null){
			String tableName = formBean.getMasterTableBean().getTableName();
			if(Strings.isNotEmpty(tableName)){
				recordCount = cap4FormDataDAO.selectRecordCount(tableName);
			}
		}
		resultJson.put("recordCount",recordCount);
		resultJson.put("size",tipsArray.size());
		// Any collected tip turns success false, overriding the initial true.
		if(tipsArray.size()>0){
			resultJson.put("success",false);
		}
		return JSONUtil.toJSONString(resultJson);
	}

	/**
	 * Lists the fields eligible for a type change, as JSON under resultJson. Two kinds qualify:
	 * single-line text controls whose column is not decimal, and multi-line text controls stored
	 * as long text. Each entry also carries display texts for its control type and column type.
	 * These two cases match the branches offered by getTargetFieldForChange.
	 */
	@Override
	@AjaxAccess
	public String getFieldForChangeFieldType(Long formId) throws BusinessException {
		FormBean formBean = cap4FormCacheManager.getForm(formId);
		Map<String, Object> resultJson = new HashMap<String, Object>(16);
		List<Map<String, Object>> fieldArray = new ArrayList<Map<String, Object>>();
		//只开放文本框和多行输入框的转换
		List<FormFieldBean> allFields = formBean.getAllFieldBeans();
		for (FormFieldBean field : allFields) {
			String inputType = field.getInputType();
			String fieldType = field.getFieldType();
			if((FormFieldComEnum.TEXT.getKey().equals(inputType) && !field.getFieldType().equalsIgnoreCase(Enums.FieldType.DECIMAL.getKey())) || (FormFieldComEnum.TEXTAREA.getKey().equals(inputType)&& Enums.FieldType.LONGTEXT.getKey().equals(fieldType))){
				Map<String, Object> fieldData = new HashMap<String, Object>(16);
				fieldData.put("fieldName", field.getName());
				fieldData.put("displayName", field.getDisplay());
				fieldData.put("inputType", field.getInputType());
				fieldData.put("inputTypeText", FormFieldComEnum.getEnumByKey(field.getInputType()).getText());
				fieldData.put("fieldType", field.getFieldType());
				fieldData.put("fieldTypeText", Enums.FieldType.getEnumByKey(field.getFieldType()).getText());
				fieldData.put("fieldLength", field.getFieldLength());
				fieldArray.add(fieldData);
			}
		}
		resultJson.put("resultJson", fieldArray);
		return JSONUtil.toJSONString(resultJson);
	}

	/**
	 * Returns the allowed targets for one field as four parallel arrays: entry i of
	 * canChangeInputType pairs with entry i of canChangeFieldType, and the Text arrays hold their
	 * labels. A text field offers three pairs: the decimal key with a decimal column, the date
	 * control with a timestamp column, and the datetime control with a datetime column. A
	 * long-text multi-line field can only become a varchar column and keeps its control. Any other
	 * field leaves all four arrays null.
	 */
	@Override
	@AjaxAccess
	public String getTargetFieldForChange(Long formId, String fieldName) {
		FormBean formBean = cap4FormCacheManager.getForm(formId);
		FormFieldBean field = formBean.getFieldBeanByName(fieldName);
		String inputType = field.getInputType();
		String fieldType = field.getFieldType();
		Map<String, Object> resultJson = new HashMap<String, Object>();
		resultJson.put("fieldName", fieldName);
		resultJson.put("inputType", inputType);
		resultJson.put("fieldType", fieldType);
		String[] canChangeInputType = null;//可转换的控件类型
		String[] canChangeInputTypeText = null;
		String[] canChangeFieldType = null;//转换成目标字段类型
		String[] canChangeFieldTypeText = null;
		// Unlike getFieldForChangeFieldType, this branch does not test the column type, so a
		// decimal text field would also get these targets.
		if(FormFieldComEnum.TEXT.getKey().equals(inputType)){//文本框
			canChangeInputType = new String[]{Enums.FieldType.DECIMAL.getKey(),FormFieldComEnum.EXTEND_DATE.getKey(),FormFieldComEnum.EXTEND_DATETIME.getKey()};
			canChangeInputTypeText = new String[]{Enums.FieldType.DECIMAL.getText(),FormFieldComEnum.EXTEND_DATE.getText(),FormFieldComEnum.EXTEND_DATETIME.getText()};
			canChangeFieldType = new String[]{Enums.FieldType.DECIMAL.getKey(),Enums.FieldType.TIMESTAMP.getKey(),Enums.FieldType.DATETIME.getKey()};
			canChangeFieldTypeText = new String[]{Enums.FieldType.DECIMAL.getText(),Enums.FieldType.TIMESTAMP.getText(),Enums.FieldType.DATETIME.getText()};
		}else if(FormFieldComEnum.TEXTAREA.getKey().equals(inputType)&&Enums.FieldType.LONGTEXT.getKey().equals(fieldType)){//多行输入
			canChangeInputType = new String[]{FormFieldComEnum.TEXTAREA.getKey()};
			canChangeInputTypeText = new String[]{FormFieldComEnum.TEXTAREA.getText()};
			canChangeFieldType = new String[]{Enums.FieldType.VARCHAR.getKey()};
			canChangeFieldTypeText = new String[]{Enums.FieldType.VARCHAR.getText()};
		}
		resultJson.put("canChangeInputType", canChangeInputType);
		resultJson.put("canChangeInputTypeText", canChangeInputTypeText);
		resultJson.put("canChangeFieldType", canChangeFieldType);
		resultJson.put("canChangeFieldTypeText", canChangeFieldTypeText);
		return JSONUtil.toJSONString(resultJson);
	}

	/**
	 * 创建表单数据集
	 *
	 * @param formIds 要创建的表单Id
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
	public void generateDataset(String formIds) throws BusinessException {
		// An empty id string does nothing; otherwise the ids parsed by CommonTools.parseStr2Ids go
		// to the report API in one call.
		if(Strings.isNotEmpty(formIds)) {
			seeyonreportApi.saveOrUpdateFormDataset(CommonTools.parseStr2Ids(formIds));
		}
	}

	/**
	 * 展示已创建数据集的表单列表
	 *
	 * @param fi 分页请求
	 * @param paramMap 查询参数
	 * @return 分页数据
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
	public FlipInfo showFormDataset(FlipInfo fi, Map<String, Object> paramMap) throws BusinessException {
		// Paging and filtering are left to the report API, and its FlipInfo is returned unchanged.
		return seeyonreportApi.findCap4FormWithDataset(fi, paramMap);
	}

	/**
	 * Deletes the datasets of the given forms in one batch call; an empty id string does nothing.
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
	public void deleteFormDataset(String formIds) throws BusinessException {
		if(Strings.isNotEmpty(formIds)) {
			seeyonreportApi.deleteFormDatasetBatch(CommonTools.parseStr2Ids(formIds));
		}
	}

	/**
	 * 保存数据集自定义权限
	 *
	 * @param formId 表单Id
	 * @param memberIds 指定人Id
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
	public void saveOrUpdateFormDatasetAuth(String formId, String memberIds) throws BusinessException {
		// Both arguments must be non-empty or nothing is saved; formId must be a plain number,
		// since Long.parseLong throws NumberFormatException otherwise.
		if(Strings.isNotEmpty(formId) && Strings.isNotEmpty(memberIds)){
			seeyonreportApi.saveOrUpdateFormDatasetAuth(Long.parseLong(formId),CommonTools.parseStr2Ids(memberIds));
		}
	}

	/**
	 * 清空表单数据
	 * @param formIds 要清空的表单ID
	 * @return 提示信息
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
	public Map<String, Object> clearFormData(String formIds, String softDog) throws Exception {
		// The result starts as a failure and turns to success only after the clear succeeds and
		// the logs are saved.
		Map<String, Object> result = new HashMap<String, Object>(16);
		result.put("success", false);
		if (Strings.isNotEmpty(formIds)) {
			// Any form currently open for editing blocks the whole batch, and the message names
			// the forms being edited.
			List<Map<String, Object>> checkFormEdit = cap4FormListManager.checkFormIsEdit(formIds);
			if (Strings.isNotEmpty(checkFormEdit)) {
				result.put("success", false);
				result.put("message", BusinessUtil.formEditInfo(checkFormEdit) + " 正在编辑，请确认!");
				return result;
			}
			// A log entry is built for every id before anything is cleared. Each entry records the
			// business id and name, which are 0 and null when the form has no business
			// configuration, plus the form name. Each id is parsed with Long.parseLong, so a
			// non-numeric entry throws before any data is cleared.
			List<CapRunningLog> logList = new ArrayList<CapRunningLog>();
			String[] formIdArr = formIds.split(",");
			for (String formId : formIdArr) {
				BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(Long.parseLong(formId));
				FormBean formbean = cap4FormCacheManager.getForm(Long.parseLong(formId));
				long bizId = 0l;
				String bizName = null;
				if (bizConfigBean != null) {
					bizId = bizConfigBean.getId();
					bizName =bizConfigBean.getName();
				}

				logList.add(new CapRunningLog(bizId, bizName, Long.parseLong(formId),formbean.getFormName(), 0L, Enums.CapLogType.CLEARDATA.getKey(),
						AppContext.getCurrentUser().getId(), DateUtil.currentDate(), AppContext.currentAccountName(), AppContext.getCurrentUser().getId(), DateUtil.currentDate(),
						"《" + formbean.getFormName() + "》" + "表单数据删除成功！", AppContext.getRemoteAddr()));
			}
			// CAP4FormClear receives the original id string and softDog. A missing or false
			// success flag in its reply counts as failure; that reply is then returned as-is and
			// no log is saved.
			Map<String, Object> map = CAP4FormClear.clearCAP4FormData(formIds, softDog);
			boolean validate = map.containsKey("success") && (boolean) map.get("success");
			if (!validate) {
				return map;
			}
			// Logs are written in one batch, only after a successful clear.
			capRunningLogManager.saveRunningLog(logList);
			result.put("success", true);
		}
		return result;
	}

	/**
	 * * 清除表单指定数据
	 * @param param 指定参数
	 * @return 提示信息
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
	public Map<String, Object> clearSpecifiedFormData(Map<String, Object> param) throws BusinessException {
		Map<String, Object> result = new HashMap<String, Object>(16);
		String softDog = ParamUtil.getString(param, "softDog", "");
		// -1 marks a missing templateId. A missing templateId or an empty summaryIds makes the
		// method return success false with no message.
		Long templateId = ParamUtil.getLong(param, "templateId", -1L);
		String summaryIds = ParamUtil.getString(param, "summaryIds", "");
		result.put("success", false);
		if (templateId != -1 && Strings.isNotEmpty(summaryIds)) {
			// The form is found through the template's formAppId, so a template not bound to a
			// form, or a form missing from the cache, also ends in a silent failure.
			CtpTemplate ctpTemplate = templateManager.getCtpTemplate(templateId);
			if (ctpTemplate != null && ctpTemplate.getFormAppId() != null) {
				FormBean formBean = cap4FormCacheManager.getForm(ctpTemplate.getFormAppId());
				if (formBean != null) {
					List<Map<String, Object>> checkFormEdit = cap4FormListManager.checkFormIsEdit(formBean.getId()+"");
					if (Strings.isNotEmpty(checkFormEdit)) {
						result.put("success", false);
						result.put("message", BusinessUtil.formEditInfo(checkFormEdit) + " 正在编辑，请确认!");
						return result;
					}
					// Unlike clearFormData, the clear runs first and the business lookup and log
					// entry follow it, so nothing is logged when the clear fails. The full param
					// map, softDog included, is handed to CAP4FormClear.
					Map<String, Object> map = CAP4FormClear.clearCAP4SpecifiedFormData(param);
					boolean validate = map.containsKey("success") && (boolean) map.get("success");
					if (!validate) {
						return map;
					}
					BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(formBean.getId());
					long bizId = 0l;
					String bizName = null;
					if (bizConfigBean != null) {
						bizId = bizConfigBean.getId();
						bizName =bizConfigBean.getName();
					}
					capRunningLogManager.saveRunningLog(bizId, bizName, formBean.getId(), formBean.getFormName(), 0L, Enums.CapLogType.SPECIALDATA.getKey(),
							"《" + formBean.getFormName() + "》" + "表单数据删除成功！", AppContext.getCurrentUser().getId(), AppContext.getCurrentUser().getId(), DateUtil.currentDate(), AppContext.currentAccountName(), AppContext.getRemoteAddr());
					result.put("success", true);
				}
			}
		}
		return result;
	}

	/**
	 * 根据模板获取流程信息
	 *
	 * @param fi       分页
	 * @param map      查询参数
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
	public FlipInfo getSummarysAndTemplates(FlipInfo fi, Map<String, Object> map) throws BusinessException {
		// The exception is raised only when the map is empty; a non-empty map without templateId
		// is passed on to the collaboration API.
		if (map.isEmpty() && !map.containsKey("templateId")) {
			throw new BusinessException("必须选择表单模板！");
		}
		return collaborationApi.getSummarysAndTemplates(fi, map);
	}

    /**
     * Converts one field's column type in the database and in the stored form definition. The
     * reply JSON holds success as the string true or false, plus errorMsg on failure. formId,
     * fieldName and newInputType are required. newFieldType, newDigit and newFieldLength are taken
     * from the map as given, except where the date rules below replace them.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
    public String changeFieldData(Map<String, String> paramMap) {
        String formId = paramMap.get("formId");
        String fieldName = paramMap.get("fieldName");
        String newFieldType = paramMap.get("newFieldType");
        String newInputType = paramMap.get("newInputType");
        Map<String, Object> resObj = new HashMap<String, Object>(16);
        if (null != formId && null != fieldName && null != newInputType) {
            // Date controls force the column type whatever newFieldType says: the date control
            // becomes a timestamp column and the datetime control a datetime column.
            if(FormFieldComEnum.EXTEND_DATE.getKey().equalsIgnoreCase(newInputType)) {
                newFieldType = Enums.FieldType.TIMESTAMP.getKey();
            }else if(FormFieldComEnum.EXTEND_DATETIME.getKey().equalsIgnoreCase(newInputType)){
                newFieldType = Enums.FieldType.DATETIME.getKey();
            }
            //小数
            if(Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase(newInputType)){
                newInputType = FormFieldComEnum.TEXT.getKey();
            }
            String newDigit = paramMap.get("newDigit");
            String  newFieldLength = paramMap.get("newFieldLength");
            // formId must parse as a long; this runs outside the try block, so a bad id propagates
            // as an exception rather than an errorMsg reply.
            FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
            FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
            FormFieldBean toFieldBean = null;
            try {
                // isToDate is tested after the decimal rewrite, so it is true only for the two
                // date controls. For dates the digit count is cleared and the length set to 0.
                boolean isToDate = FormFieldComEnum.EXTEND_DATE.getKey().equals(newInputType) || FormFieldComEnum.EXTEND_DATETIME.getKey().equals(newInputType);
                // The target bean is a clone, so the cached bean keeps its old input and column
                // type while getChangeSql reads the old column and builds statements for the new
                // one.
                toFieldBean = formFieldBean.clone();
                toFieldBean.setInputType(newInputType);
                toFieldBean.setFieldType(newFieldType);
                if (!isToDate) {
                    toFieldBean.setDigitNum(newDigit);
                    toFieldBean.setFieldLength(newFieldLength);
                }else {
                    toFieldBean.setDigitNum(null);
                    toFieldBean.setFieldLength("0");
                }

                // Statements are generated and run before the definition changes; if either step
                // throws, the catch reports the error and the definition update and cache reload
                // are skipped.
                List<String> sqls = getChangeSql(formBean, toFieldBean, formFieldBean);
                cap4FormDataManager.saveBatchChangeData(sqls, toFieldBean, formFieldBean, formBean);
                // The original bean is passed to addFormField on its owning table. It is then
                // given the same input type, column type, digits and length as the clone, so
                // toFormDefinition reflects the new type.
                formBean.getTableByTableName(formFieldBean.getOwnerTableName()).addFormField(formFieldBean);
                formFieldBean.setInputType(newInputType);
                formFieldBean.setFieldType(newFieldType);
                if (!isToDate) {
                    formFieldBean.setDigitNum(newDigit);
                    formFieldBean.setFieldLength(newFieldLength);
                }else {
                    formFieldBean.setDigitNum(null);
                    formFieldBean.setFieldLength("0");
                }
                // The definition and the bean get the same modify time. After the database update
                // the form is reloaded into the cache, so later reads see the change.
                CAPFormDefinition capFormDefinition = formBean.toFormDefinition();
                capFormDefinition.setModifyTime(DateUtil.currentDate());
                formBean.setModifyDate(DateUtil.currentDate());
                cap4FormDefinitionDAO.update(capFormDefinition);
                cap4FormCacheManager.initForm(formBean.getId());
                resObj.put("success", "true");
            }catch (Exception e) {
                resObj.put("success", "false");
                resObj.put("errorMsg", e.getMessage());
                LOGGER.error(e.getMessage(), e);
            }
        }else {
            resObj.put("success", "false");
            resObj.put("errorMsg", "formId、fieldName、newInputType不能为空！");
        }

        return JSONUtil.toJSONString(resObj);
    }

    /**
     * Builds, in execution order, the statements that migrate one column in table tName from
     * formFieldBean's type to toFieldBean's type. When the table has rows, a temporary column
     * named after the field plus _change is added with the new type. Each row's converted value is
     * written into it, the old column is dropped, and the original name is then restored. When the
     * table is empty, a single modify-column statement is enough.
     */
    private List<String> getChangeSql(FormBean form, FormFieldBean toFieldBean, FormFieldBean formFieldBean) throws BusinessException{
        String fieldName = toFieldBean.getName() + "_change";
        String tName = toFieldBean.getOwnerTableName();
        List<String> sqlStr = new LinkedList<String>();
        Dialect dialect = SystemEnvironment.getDialect();
        String oldName = toFieldBean.getName();
        // Every row's id and current value are read before any change, and those values feed the
        // per-row updates below.
        List<Map> fieldData = cap4FormDataDAO.selectDataBySql("select id,"+toFieldBean.getName()+" from "+ tName);
        boolean hasData = false;
        if (null != fieldData && fieldData.size() > 0) {
            hasData = true;
            // The name is swapped only long enough to render the ADD COLUMN for the temporary
            // column, then restored. The loops below look up each row's value by the original
            // name, and the final statements use it too.
            toFieldBean.setName(fieldName);
            String addColumnSql = form.getTableByTableName(tName).getAddColumnSql(dialect, toFieldBean);
            sqlStr.add(addColumnSql);
            toFieldBean.setName(oldName);
        }
        switch (formFieldBean.getInputTypeEnum()) {
            // A text source can become decimal, date or datetime; each row gets its own update
            // keyed by id.
            case TEXT:
                if (toFieldBean.getFieldType().equals(Enums.FieldType.DECIMAL.getKey())) {
                    for (Map columnData : fieldData) {
                        String id = String.valueOf(columnData.get("id"));
                        Object val = columnData.get(toFieldBean.getName());
                        String numberData = String.valueOf(val);
                        // Numeric-looking values go through the decimal bean's getDisplayValue;
                        // null, non-numeric text and conversion errors all write 0. For example, a
                        // stored "12.5" is converted, while "abc" gives set <field>_change = 0.
                        if (null != val && NumberUtils.isNumber(numberData)) {
                            Object dbVal = null;
                            try {
                                dbVal = toFieldBean.getDisplayValue(numberData)[0];
                            }catch (Exception e) {
                                LOGGER.error("运维中心数据转换错误：字段"+formFieldBean.getName() + " 值：" + numberData + " 类型" + formFieldBean.getInputType() + " " +formFieldBean.getFieldType() );
                                LOGGER.error(e.getMessage(), e);
                                dbVal = "0";
                            }
                            String fieldVal = null == dbVal?"0":dbVal.toString();
                            sqlStr.add("update " + tName + " set " + fieldName + " = " + fieldVal + " where id=" + id);
                        } else {
                            sqlStr.add("update " + tName + " set " + fieldName + " = 0" + " where id=" + id);
                        }
                    }
                }else if(toFieldBean.getFieldType().equals(Enums.FieldType.TIMESTAMP.getKey())|| toFieldBean.getInputTypeEnum().equals(FormFieldComEnum.EXTEND_DATE)) {
                    // Each value is parsed with pattern yyyy-MM-dd and written back with a
                    // database-specific literal: date_format on MySQL, convert style 23 on SQL
                    // Server, to_date on Oracle and PostgreSQL. Values that fail to parse are set
                    // to null. Values that StringUtil.checkNull flags get no update, and on any
                    // other database no statement is added.
                    for (Map columnData : fieldData) {
                        String id = String.valueOf(columnData.get("id"));
                        Object val = columnData.get(toFieldBean.getName());
                        String sql = "";
                        String strVal = String.valueOf(val);
                        if(!StringUtil.checkNull(strVal)) {
                            try {
                                Date fieldValue = DateFormatterUtils.strToDate(strVal, "yyyy-MM-dd");
                                strVal = Datetimes.formatNoTimeZone(fieldValue, "yyyy-MM-dd");
                                if (ReportDBUtils.isMySQLRuntime()) {
                                    sql = "update " + tName + " set " + fieldName + " = date_format('" + strVal + "','%Y-%m-%d') where id=" + id;
                                } else if (ReportDBUtils.isSQLServerRuntime()) {
                                    sql = "update " + tName + " set " + fieldName + " = convert(datetime,'" + strVal + "',23) where id=" + id;
                                } else if (ReportDBUtils.isOracleRuntime() || ReportDBUtils.isPostgreSQLRuntime()) {
                                    sql = "update " + tName + " set " + fieldName + " = to_date('" + strVal + "','yyyy-mm-dd') where id=" + id;
                                }
                            }catch (Exception b) {
                                sql = "update " + tName + " set " + fieldName + " = null where id=" + id;
                            }
                            if(!StringUtils.isEmpty(sql)) {
                                sqlStr.add(sql);
                            }
                        }
                    }
                }else if(toFieldBean.getFieldType().equals(Enums.FieldType.DATETIME.getKey()) || toFieldBean.getInputTypeEnum().equals(FormFieldComEnum.EXTEND_DATETIME)) {
                    // Values are parsed with pattern yyyy-MM-dd HH:mm and formatted with seconds
                    // as yyyy-MM-dd HH:mm:ss. The literal uses style 20 on SQL Server and the
                    // hh24:mi:ss mask on Oracle and PostgreSQL. Values that fail to parse are set
                    // to null, and values flagged by StringUtil.checkNull get no update.
                    for (Map columnData : fieldData) {
                        String id = String.valueOf(columnData.get("id"));
                        Object val = columnData.get(toFieldBean.getName());
                        String sql = "";
                        String strVal = String.valueOf(val);
                        if(!StringUtil.checkNull(strVal)) {
                            try {
                                Date fieldValue = DateFormatterUtils.strToDate(String.valueOf(val), "yyyy-MM-dd HH:mm");
                                strVal = Datetimes.formatNoTimeZone(fieldValue, "yyyy-MM-dd HH:mm:ss");
                                if (ReportDBUtils.isMySQLRuntime()) {
                                    sql = "update " + tName + " set " + fieldName + " = " + "date_format('" + strVal + "','%Y-%m-%d %H:%i:%S') where id=" + id;
                                } else if (ReportDBUtils.isSQLServerRuntime()) {
                                    sql = "update " + tName + " set " + fieldName + " = " + "convert(datetime,'" + strVal + "',20) where id=" + id;
                                } else if (ReportDBUtils.isOracleRuntime() || ReportDBUtils.isPostgreSQLRuntime()) {
                                    sql = "update " + tName + " set " + fieldName + " = " + "to_date('" + strVal + "','yyyy-mm-dd hh24:mi:ss') where id=" + id;
                                }
                            }catch (Exception b) {
                                sql = "update " + tName + " set " + fieldName + " = null where id=" + id;
                            }
                            sqlStr.add(sql);
                        }
                    }

                }
                break;
            case TEXTAREA:
                // A long-text source converts only to varchar; null values get no update, and the
                // rest are cut to fit and quoted.
                if(toFieldBean.getFieldType().equals(Enums.FieldType.VARCHAR.getKey())){
                    for (Map columnData : fieldData) {
                        String id = String.valueOf(columnData.get("id"));
                        Object val = columnData.get(toFieldBean.getName());
                        if (null != val) {
                            String fieldValue = String.valueOf(val);
                            // The usable length is a third of the declared length minus one, using
                            // integer division. For example, a declared length of 255 gives
                            // 255/3-1 = 84, and longer values keep only their first 84 characters.
                            int fieldLength = Integer.parseInt(toFieldBean.getFieldLength())/3-1;
                            if (fieldValue.length() > fieldLength) {
                                fieldValue = fieldValue.substring(0, fieldLength);
                            }
                            // 转义字符串字面量中的引号（MySQL 还需转义反斜杠）
                            String escapedValue = fieldValue.replace("'", "''");
                            if (ReportDBUtils.isMySQLRuntime()) {
                                escapedValue = escapedValue.replace("\\", "\\\\");
                            }
                            sqlStr.add("update " + tName + " set " + fieldName + " = '" + escapedValue + "' where id=" + id);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // With data, the old column is dropped after the copy. Oracle and PostgreSQL then rename
        // the temporary column. MySQL and SQL Server instead re-add the original name with the new
        // type, copy the temporary column into it and drop the temporary column.
        if (hasData) {
            sqlStr.add("ALTER TABLE " + toFieldBean.getOwnerTableName() + " drop column " + toFieldBean.getName());
            if( ReportDBUtils.isOracleRuntime() || ReportDBUtils.isPostgreSQLRuntime()){
                sqlStr.add("ALTER TABLE " + toFieldBean.getOwnerTableName() + " rename column " + fieldName + " to "+ toFieldBean.getName() +" ");
            }else if(ReportDBUtils.isMySQLRuntime() || ReportDBUtils.isSQLServerRuntime()){
                sqlStr.add(form.getTableByTableName(formFieldBean.getOwnerTableName()).getAddColumnSql(dialect, toFieldBean));
                sqlStr.add("update " + formFieldBean.getOwnerTableName() + " set " + toFieldBean.getName() + "=" + fieldName);
                sqlStr.add("ALTER TABLE " + toFieldBean.getOwnerTableName() + " drop column " + fieldName);
            }

        } else {
            // With no rows there is nothing to convert, so the column is altered in place.
            sqlStr.add(modifyAColumnSql(toFieldBean, dialect));
        }
        return sqlStr;
    }

    /**
     * Renders alter table, the table name, the dialect's modify-column clause and the column type.
     * The dialect must be a CTPDBDialect or the cast throws ClassCastException. A blank length or
     * digit count counts as 0, and the length is passed as both size arguments. For example,
     * fieldLength 20 and digitNum 2 render columnSql(d, type, 20, 20, 2).
     */
    private String modifyAColumnSql(FormFieldBean ffb,Dialect d){
        StringBuilder sb = new StringBuilder();
        sb.append("alter table ");
        sb.append(ffb.getOwnerTableName()).append(" ");
        sb.append(((CTPDBDialect)d).getModifyColumnString(ffb.getName()));
        int length = StringUtil.checkNull(ffb.getFieldLength()) ? 0 : Integer.parseInt(ffb.getFieldLength());
        int digt = StringUtil.checkNull(ffb.getDigitNum()) ? 0 : Integer.parseInt(ffb.getDigitNum());
        sb.append(Enums.FieldType.columnSql(d, ffb.getFieldType(), length, length, digt));
        return sb.toString();
    }

	/**
	 * The setters and the one getter below are the only shown code that assigns or exposes these
	 * collaborators, and the methods above need them set before they run.
	 */
	public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
		this.cap4FormDataDAO = cap4FormDataDAO;
	}

	public void setCap4FormDesignManager(CAP4FormDesignManager cap4FormDesignManager) {
		this.cap4FormDesignManager = cap4FormDesignManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public CAP4FormDefinitionDAO getCap4FormDefinitionDAO() {
		return cap4FormDefinitionDAO;
	}

	public void setCap4FormDefinitionDAO(CAP4FormDefinitionDAO cap4FormDefinitionDAO) {
		this.cap4FormDefinitionDAO = cap4FormDefinitionDAO;
	}

	public void setSeeyonreportApi(SeeyonreportApi seeyonreportApi) {
		this.seeyonreportApi = seeyonreportApi;
	}

	public void setCollaborationApi(CollaborationApi collaborationApi) {
		this.collaborationApi = collaborationApi;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public void setCap4FormListManager(CAP4FormListManager cap4FormListManager) {
		this.cap4FormListManager = cap4FormListManager;
	}

	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}

	public void setCap4FormDataManager(CAP4FormDataManagerImpl cap4FormDataManager) {
		this.cap4FormDataManager = cap4FormDataManager;
	}

	public void setCapRunningLogManager(CapRunningLogManager capRunningLogManager) {
		this.capRunningLogManager = capRunningLogManager;
	}

	public void setCapLogDAO(CapLogDAO capLogDAO) {
		this.capLogDAO = capLogDAO;
	}
}
