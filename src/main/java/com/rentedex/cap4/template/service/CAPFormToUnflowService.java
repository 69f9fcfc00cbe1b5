/*
 * Serves the list, button, delete, lock and statistics requests for forms bound as standalone
 * (unflow) forms, taking a params map of strings and returning a result map with "code", "message"
 * and usually "data". Each request method taking a params map starts with code "2000" and
 * overwrites it on failure: "2004" for missing parameters, "2006" for no right, "2001" for a
 * caught exception, and "2008", "2009" or "2011" for locked, edit-locked or deleted data.
 * getCAPFormUnFlowList and validBindButton both filter buttons through dealButtons, so a button
 * type the list returns is the type validBindButton accepts. The statistics and distinct-value
 * requests share getAllConditionWhereClause, getFromSql and getWhereSql, which build SQL text plus
 * a positional parameter list whose order must match the "?" placeholders.
 */
package com.rentedex.cap4.template.service;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPAttachmentUtil;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.constants.Constants;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.report.utils.ReportDBUtils;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.SQLWildcardUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * 表单转换成独立表单管理接口
 */
public class CAPFormToUnflowService extends AbstractCAPFormBaseService {
    // 独立表单锁定
    private static final String LOCK = "lock";
    // 独立表单解锁
    private static final String UNLOCK = "unlock";
    // 独立表单数据id集合
    private static final String DATA_IDS = "dataIds";
    // 独立表单是否需要初始化flag
    private static final String INIT = "init";
    // 独立表单查找过滤字段
    private static final String FILTER_FIELDS = "filterFields";
    // 独立表单查找开始页码
    private static final String PAGE = "page";
    // 独立表单查找分页大小
    private static final String PAGE_SIZE = "pageSize";
    // 独立表单查找总数据量
    private static final String TOTAL = "total";
    // 独立表单输入类型
    private static final String INPUT_TYPE = "inputType";
    // 独立表单字段类型
    private static final String FIELD_TYPE = "fieldType";
    // 独立表单权限
    private static final String AUTH = "auth";
    // 独立表单数据集合
    private static final String DATAS = "datas";
    // 独立表单查找定制排序
    private static final String USER_ORDERBY = "userOrderBy";
    // 独立表单查找条件-用户录入条件
    private static final String USER_CONDITIONS = "userConditions";
    // 独立表单查找条件-数据范围
    private static final String DATA_CONDITIONS = "dataConditions";
    // 独立表单查找条件-数据搜索值
    private static final String DATA_SEARCHE_CONDITIONS = "dataSearchCondition";
    // 独立表单字段集合
    private static final String FIELDS = "fields";
    // 独立表单字段名称
    private static final String FIELD_NAME = "fieldName";
    // 独立表单按钮
    private static final String BUTTONS = "buttons";
    // 删除多条独立表单数据后记录日志模板
    private static final String DELETE_MULTIPLE_LOG = "删除《%s》%s条！";
    // 删除独立表单数据后记录日志模板
    private static final String DELETE_LOG = "删除《%s》！";
    // 独立表单数据锁定后记录日志模板
    private static final String LOCK_LOG = "锁定《%s》%s条！";
    // 独立表单数据解锁后记录日志模板
    private static final String UNLOCK_LOG = "解锁《%s》%s条！";
    // 独立表单空值显示
    private static final String NULL_VALUE = "(空白)";
    // 独立表单数据平均值
    private static final String AVG = "avg";
    // 独立表单数据总和
    private static final String SUM = "sum";
    // 独立表单数据统计
    private static final String COUNT = "count";
    // 独立表单按钮名称
    private static final String NAME = "name";
    // 独立表单按钮显示名称
    private static final String DISPLAY = "display";
    // 独立表单是否是自定义按钮标记
    private static final String IS_CUSTOM_BTN = "isCustomBtn";
    // 独立表单PC端自定义按钮注入信息
    private static final String PC_INJECTION_INFO = "pcInjectionInfo";
    // 独立表单移动端自定义按钮注入信息
    private static final String MB_INJECTION_INFO = "mbInjectionInfo";
    // 独立表单按钮类型
    private static final String TYPE = "type";
    // 独立表单按钮值
    private static final String VALUE = "value";
    // 独立表单附件字段值
    private static final String ATTACHMENT = "attachment";
    // 独立表单移动端的权限值
    private static final String PHONE_VALUE = "phoneValue";
    // 独立表单条形码扫描按钮
    private static final String BAR_CODE = "barCode";
    /**
     * Display label of the scan button that dealButtons appends to the toolbar list when the
     * BAR_CODE plugin is present.
     */
    private static final String BAR_CODE_NAME = "扫一扫";
    // 独立表单按钮值为false
    private static final String FALSE = "false";
    // 独立表单按钮显示位置
    private static final String POSITION = "position";
    // 独立表单客户端
    private static final String CLIENT = "client";
    // 独立表单自定义按钮注入参数
    private static final String CUSTOM_PARAMS = "customParams";

    private static final Log LOGGER = CtpLogFactory.getLog(CAPFormToUnflowService.class);

    /**
     * Resolves enum items for image-enum fields so getCAPFormUnFlowList can turn an item id into
     * an image URL.
     */
    private EnumManager enumManagerNew;
    /**
     * Runs the hand-built SQL of the statistics and distinct-value queries; set through the
     * overriding setter below.
     */
    private CAP4FormDataDAO cap4FormDataDAO;
    /**
     * Loads attachments in one batch by the row ids of a listed page.
     */
    private AttachmentManager attachmentManager;
    /**
     * Receives every numeric right id that dealButtons extracts from add, update and browse
     * buttons.
     */
    private CAPFormManager   capFormManager;

    /**
     * 获取独立表单数据集合
     * @param params
     * ---request:
     * @param formTemplateId 表单模版ID
     * @param formId 表单ID
     * @param init 是否需要初始化数据
     * @param userOrderBy 独立表单查找定制排序
     * @param userConditions 独立表单查找用户录入的条件
     * @param dataConditions 数据范围条件
     * @param page 当前页
     * @param pageSize 每页大小
     * ---response：
     * @param code 错误码
     * @param message 错误描述
     * @param data 数据集合
     * @return 结果集
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getCAPFormUnFlowList(Map<String, Object> params) {
        // The success code is written first so that any later return only needs to overwrite code
        // and message.
        Map<String, Object> result = new HashMap<String, Object>();
        String formIdStr = (String) params.get("formId");
        String initStr = (String) params.get(INIT);
        String formTemplateIdStr = (String) params.get("formTemplateId");
        result.put("code", "2000");
        // Both ids are required; on a missing id the result has no "data" key at all.
        if (Strings.isBlank(formIdStr) || Strings.isBlank(formTemplateIdStr)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "formId or formTemplateId"));
            return result;
        }
        // Initialisation is on unless the caller sends exactly the FALSE key, so a paging call can
        // skip the name, filter fields and buttons and get only fields and rows.
        boolean init = true;
        if (Strings.isNotBlank(initStr) && CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(initStr)) {
            init = false;
        }
        Enums.ViewType viewType = Enums.ViewType.RentedexForm;
        String client = (String) params.get(CLIENT);
        // Only a client value equal to the mobile platform type switches to the Phone view; any
        // other or missing value keeps the default view, which decides whether dealButtons reads
        // "value" or "phoneValue" as the right id.
        if (Strings.isNotBlank(client) && client.equals(String.valueOf(CAPBusinessEnum.Platform.MOBILE.getType()))) {
            viewType = Enums.ViewType.Phone;
        }
        // These parses sit outside the try, so a non-numeric id throws NumberFormatException to
        // the caller instead of producing an error code.
        Long formId = Long.parseLong(formIdStr);
        Long formTemplateId = Long.parseLong(formTemplateIdStr);
        Map<String, Object> data = new HashMap<String, Object>();
        result.put("data", data);
        try {
            // The current user must hold the bound-app-form right on this template and form;
            // otherwise code "2006" is returned with an empty data map.
            if (cap4FormManager.checkRight(Enums.FormModuleAuthModuleType.BindAppForm, formTemplateId, AppContext.currentUserId(), formId)) {
                FormBean formBean = cap4FormCacheManager.getForm(formId);
                FormBindAuthBean bindAuthBean = formBean.getBind().getFormBindAuthBean(formTemplateIdStr);
                data.put("formId", formIdStr);
                data.put("formTemplateId", formTemplateIdStr);
                if (init) {
                	data.put(NAME, bindAuthBean.getName());
                    List<SimpleObjectBean> searchFields = bindAuthBean.getSearchFieldList();
                    data.put(FILTER_FIELDS, CAPFormUtil.getFilterFields(formBean, searchFields));
                    // Toolbar and data-row buttons are fetched separately for the same view type
                    // and stored under each position's key after dealButtons drops the ones the
                    // user may not see.
                    List<Map<String, String>> toolbarButtons = bindAuthBean.getAllBtnListByBtnOrder(viewType, FormBindAuthBean.ShowPosition.ToolBar);
                    List<Map<String, String>> dataRowButtons = bindAuthBean.getAllBtnListByBtnOrder(viewType, FormBindAuthBean.ShowPosition.DataRow);
                    Map<String, Object> buttons = new HashMap<String, Object>(2);
                	buttons.put(FormBindAuthBean.ShowPosition.ToolBar.getKey(), dealButtons(bindAuthBean, toolbarButtons, viewType, FormBindAuthBean.ShowPosition.ToolBar, formBean));
                	buttons.put(FormBindAuthBean.ShowPosition.DataRow.getKey(), dealButtons(bindAuthBean, dataRowButtons, viewType, FormBindAuthBean.ShowPosition.DataRow, formBean));
                	data.put(BUTTONS, buttons);
            	}
                List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
                data.put(FIELDS, fields);
                boolean hasAttachment = false;
                String auth = FormUtil.getUnflowFormAuth(formBean, formTemplateIdStr);
                List<SimpleObjectBean> showFields = bindAuthBean.getShowFieldList();
                // The fields list built here fixes the columns of every row below, since each row
                // is filled by walking this same list.
                for (SimpleObjectBean simpleObjectBean : showFields) {
                    Map<String, Object> field = new HashMap<String, Object>();
                    fields.add(field);
                    FormFieldBean formFieldBean = FormSearchUtil.getFormFieldBean(formBean, simpleObjectBean);
                    String display = formFieldBean.getDisplay();
                    // A configured show value that differs from the field's display and holds "("
                    // supplies the label instead: for "Order(Customer)" the text between the first
                    // "(" and the first ")" gives "Customer".
                    if (simpleObjectBean.getValue() != null && !display.equals(simpleObjectBean.getValue()) && simpleObjectBean.getValue().indexOf("(") > -1) {
                        display = simpleObjectBean.getValue().substring(simpleObjectBean.getValue().indexOf("(") + 1, simpleObjectBean.getValue().indexOf(")"));
                    }
                    field.put(FIELD_NAME, formFieldBean.getName());
                    field.put(DISPLAY, display);
                    field.put(INPUT_TYPE, formFieldBean.getInputType());
                    field.put(FIELD_TYPE, formFieldBean.getFieldType());
                    // Once any shown field is an attachment the flag stays true, which triggers a
                    // single batch attachment load for the whole page later.
                    if (!hasAttachment) {
                        hasAttachment = formFieldBean.isAttachment();
                    }
                    // Fields whose name matches a system master-table column get edit access
                    // directly; every other field's access is derived from the binding's form auth
                    // string.
                    String filedAuth = Enums.FieldAccessType.edit.getKey();
                    Enums.MasterTableField masterTableField = Enums.MasterTableField.getEnumByKey(formFieldBean.getName());
                    if(masterTableField == null){
                    	filedAuth = FormUtil.getFieldAnthString(formBean, formFieldBean, auth);
                    }
                    field.put(AUTH, filedAuth);
                }
                Map<String, Object> queryParams = new HashMap<String, Object>();
                queryParams.put("formId", formIdStr);
                queryParams.put("formTemplateId", formTemplateIdStr);
                if (params.get(USER_ORDERBY) != null) {
                    queryParams.put(USER_ORDERBY, params.get(USER_ORDERBY));
                }
                List<Map<String, Object>> userConditions = null;
                // Without user conditions from the client, the binding's default filter-field
                // conditions are used, so the first load already applies the configured defaults.
                if (params.get(USER_CONDITIONS) == null) {
                    userConditions = FormSearchUtil.getFilterFieldsDefaultCondition(formBean, bindAuthBean);
                } else {
                    userConditions = FormSearchUtil.getUserConditions(formBean, (List<Map<String, Object>>) params.get(USER_CONDITIONS));
                }
                queryParams.put(USER_CONDITIONS, userConditions);
                queryParams.put(DATA_CONDITIONS, CAPParamUtil.getParamsListByKey(params, DATA_CONDITIONS));
                // Paging defaults to page 1 with 50 rows; page and pageSize strings override it,
                // and a non-numeric one throws NumberFormatException, which the BusinessException
                // handler does not catch.
                FlipInfo flipInfo = new FlipInfo(1, 50);
                String page = (String) params.get(PAGE);
                String pageSize = (String) params.get(PAGE_SIZE);
                if (Strings.isNotBlank(page)) {
                    flipInfo.setPage(Integer.parseInt(page));
                }
                if (Strings.isNotBlank(pageSize)) {
                    flipInfo.setSize(Integer.parseInt(pageSize));
                }
                // The manager returns the FlipInfo filled with the page rows and total, which is
                // why the variable is reassigned and read again for page, size and total.
                flipInfo = cap4FormDataManager.getFormMasterDataListByFormId(flipInfo, queryParams, false);
                List<Map<String, Object>> dataMaps = flipInfo.getData();
                // 附件处理
                Map<String, List<Map<String, String>>> formAttachmentsMap = null;
                // Row ids are collected as attachment references and loaded with one call; the
                // resulting map is keyed by sub-reference, which is the value stored in an
                // attachment field.
                if (hasAttachment) {
                    List<Long> references = new ArrayList<Long>();
                    for (Map<String, Object> dataMap : dataMaps) {
                        references.add(Long.valueOf(String.valueOf(dataMap.get(Enums.MasterTableField.id.getKey()))));
                    }
                    if (!references.isEmpty()) {
                        List<Attachment> attachments = attachmentManager.getByReference(references);
                        formAttachmentsMap = CAPAttachmentUtil.buildAttachmentSubReferenceToListMap(attachments, false);
                    }
                }
                // 组装数据返回
                List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
                // Each output row holds its id and state as strings plus a "data" map keyed by
                // field name, each entry being a small map with "value" and, for attachments,
                // "attachment".
                for (Map<String, Object> dataMap : dataMaps) {
                    Map<String, Object> dataObjects = new HashMap<String, Object>();
                    datas.add(dataObjects);
                    dataObjects.put(Enums.MasterTableField.id.getKey(), String.valueOf(dataMap.get(Enums.MasterTableField.id.getKey())));
                    dataObjects.put(Enums.MasterTableField.state.getKey(), String.valueOf(dataMap.get(Enums.MasterTableField.state.getKey())));
                    Map<String, Object> dataObject = new HashMap<String, Object>();
                    dataObjects.put("data", dataObject);
                    for (Map<String, Object> field : fields) {
                        String fieldName = (String) field.get(FIELD_NAME);
                        Map<String, Object> fieldData = new HashMap<String, Object>(2);
                        dataObject.put(fieldName, fieldData);
                        Object value = dataMap.get(fieldName);
                        // A value of exactly "*" is copied through unchanged, skipping the
                        // image-enum and attachment handling.
                        if ("*".equals(value)) {
                        	fieldData.put(VALUE, value);
                        	continue;
                        } 
                        if (value != null) {
                            FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
                            fieldData.put(VALUE, value);
                            // For an image enum the stored value is cast to Long as an enum item
                            // id; when the item and its image id exist the value becomes the
                            // fileUpload showRTE URL with the CSRF suffix, otherwise it becomes an
                            // empty string.
                            if (formFieldBean.isImageEnumField()) {
                                StringBuilder sb = new StringBuilder();
                                CtpEnumItem ctpEnumItem = enumManagerNew.getCtpEnumItem((Long) value);
                                if (ctpEnumItem != null && ctpEnumItem.getImageId() != null && Strings.isNotBlank(String.valueOf(ctpEnumItem.getImageId()))) {
                                    sb.append(SystemEnvironment.getContextPath())
                                        .append("/fileUpload.do?method=showRTE&fileId=")
                                        .append(ctpEnumItem.getImageId())
                                        .append("&type=image")
                                        .append(Functions.csrfSuffix());
                                }
                                fieldData.put(VALUE, sb.toString());
                            } else if (formFieldBean.isAttachment()) {
                                fieldData.put(VALUE, value);
                                fieldData.put(ATTACHMENT, formAttachmentsMap.get(value));
                            }
                        } else {
                            // A null value is sent as an empty string so every shown field has an
                            // entry in every row.
                            fieldData.put(VALUE, "");
                        }
                    }
                }
                data.put(DATAS, datas);
                // Page, size and total are read from the FlipInfo returned by the query, so they
                // reflect any values the manager set, and are sent as strings.
                data.put(PAGE, String.valueOf(flipInfo.getPage()));
                data.put(PAGE_SIZE, String.valueOf(flipInfo.getSize()));
                data.put(TOTAL, String.valueOf(flipInfo.getTotal()));
            } else {
            	result.put("code", "2006");
            	result.put("message", "您无权操作,请联系应用设计师!");
            }
        } catch (BusinessException e) {
        	// A BusinessException is only logged; the result keeps code "2000" and whatever data
        	// had been filled in before the failure.
        	LOGGER.error("formId:" + formIdStr + ",bindAuthId:" + formTemplateIdStr, e);
        }
        return result;
    }

    /**
     * 处理按钮,按显示位置和客户端筛选出有权限的按钮
     * @param bindAuthBean 绑定
     * @param buttons 按钮的map集合
     * @param viewType 客户端类型,按钮的权限值区分form和phone
     * @param showPosition 按钮显示位置
     * @param formBean 表单定义对象
     * @return 处理之后的结果集
     */
    private List<Map<String, Object>> dealButtons(FormBindAuthBean bindAuthBean, List<Map<String, String>> buttons, Enums.ViewType viewType, FormBindAuthBean.ShowPosition showPosition,FormBean formBean){
    	// Walks the ordered button maps and builds one output map per button the user may see,
    	// with "name" as the display label and "type" as the internal name; add, update and browse
    	// buttons also carry a "rightId" and register their numeric ids on capFormManager as a
    	// side effect.
    	List<Map<String, Object>> results = new ArrayList<Map<String,Object>>();
    	for (Map<String, String> button : buttons) {
    		// Null or empty button maps are skipped outright.
    		if(button != null && !button.isEmpty()){
    			Map<String, Object> result = new HashMap<String, Object>();
    			String name = button.get(NAME);
    			String value = button.get(VALUE);
    			result.put(NAME, button.get(DISPLAY));
    			result.put(TYPE, name);
    			// The button's position JSON maps position keys to flags; a "false" entry under
    			// the requested position's key removes the button from this list.
    			Map<String, String> position = JSONUtil.parseJSONString(button.get(POSITION), Map.class);
    			if(FALSE.equals(position.get(showPosition.getKey()))){
    				continue;
    			}
    			// Add, update and browse buttons need a right id: the "value" entry in the default
    			// view and "phoneValue" in the Phone view; a blank one drops the button.
    			if(FormBindAuthBean.AuthName.ADD.getKey().equals(name) || isUpdateButton(button) || FormBindAuthBean.AuthName.BROWSE.getKey().equals(name)){
    				String rightId = (viewType == Enums.ViewType.RentedexForm)?value:button.get(PHONE_VALUE);
    				if(Strings.isBlank(rightId)){
    					continue;
    				}
    				// Browse right ids arrive separated by "|" and are rejoined with "_":
    				// "11|22|33" becomes "11_22_33".
    				if(FormBindAuthBean.AuthName.BROWSE.getKey().equals(name)){
    					String[] rightIds = rightId.split("[|]");
    					StringBuilder sb = new StringBuilder();
    					int j = rightIds.length;
    					for (int i = 0; i < j; i++) {
							if(i == (j - 1)){
    							sb.append(rightIds[i]);
    						}else{
    							sb.append(rightIds[i]).append("_");
    						}
						}
    					rightId = sb.toString();
    				}
					// Update buttons get the update key plus their right id as type, so two update
					// buttons with different rights stay distinguishable when validBindButton
					// matches a requested type.
					if(isUpdateButton(button)){
						result.put(TYPE, FormBindAuthBean.AuthName.UPDATE.getKey() + rightId);
					}
    				result.put("rightId", rightId);
    				// Each "_"-separated part contributes one right id: the text after the first
    				// "." when present, then before the first "|", parsed as Long; "7.123_456"
    				// registers 123 and 456. A right id with neither "_" nor "." registers
    				// nothing.
    				if(rightId.indexOf("_") > -1 || rightId.indexOf(".") > -1) {
    					String[] viewStrs = rightId.split("_");
    					for (int i = 0; i < viewStrs.length; i++) {
							String rightIdStr = viewStrs[i].indexOf(".") > -1 ? viewStrs[i].split("\\.")[1] : viewStrs[i];
        					rightIdStr = rightIdStr.split("[|]")[0];
        					capFormManager.addRightId(Long.valueOf(rightIdStr));
						}
					}
				}
        		// Batch update, batch refresh, export, import, print and log buttons are never
        		// offered in the Phone view.
        		if(FormBindAuthBean.AuthName.BATHUPDATE.getKey().equals(name) || FormBindAuthBean.AuthName.BATHFRESH.getKey().equals(name) || FormBindAuthBean.AuthName.ALLOWEXPORT.getKey().equals(name)
        				|| FormBindAuthBean.AuthName.ALLOWIMPORT.getKey().equals(name) || FormBindAuthBean.AuthName.ALLOWPRINT.getKey().equals(name) 
        				|| FormBindAuthBean.AuthName.ALLOWLOG.getKey().equals(name)){
        			if(viewType == Enums.ViewType.Phone){
        				continue;
        			}
        		}
        		// Batch refresh tells the client whether the form has triggers to run, TRUE key
        		// when the trigger id list is non-empty and FALSE key otherwise.
        		if(FormBindAuthBean.AuthName.BATHFRESH.getKey().equals(name)){
        			result.put("isDoTrigger", formBean.getFormTriggerIdList().isEmpty() ? CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
        		}
        		// Batch update exposes its raw value so the client receives its configuration.
        		if(FormBindAuthBean.AuthName.BATHUPDATE.getKey().equals(name)){
        			result.put("value", value);
        		}
        		
        		// Custom buttons carry the PC or mobile injection info chosen by the current
        		// user's login sign, plus the custom parameters the binding stores under the
        		// button's name.
        		String isCustomBtn = button.get(IS_CUSTOM_BTN);
        		if(Strings.isNotBlank(isCustomBtn)){
        			if(Constants.login_sign.pc.value() == AppContext.getCurrentUser().getLoginSign()){
        				result.put(PC_INJECTION_INFO, button.get(PC_INJECTION_INFO));
        			}else{
        				result.put(MB_INJECTION_INFO, button.get(MB_INJECTION_INFO));
        			}
        			result.put(CUSTOM_PARAMS, bindAuthBean.getCustomBtnInfoById(button.get(NAME)));
        		}
    			// A button is kept when its value is neither blank nor "false", or when it is a
    			// custom button regardless of value.
    			if((!FALSE.equals(value) && !Strings.isBlank(value)) || !Strings.isBlank(isCustomBtn)){
    				results.add(result);
    			} 
			}
		}
		// The scan button is appended after all configured buttons, only for the default view, the
		// toolbar position and an installed BAR_CODE plugin.
		if (AppContext.hasPlugin(BAR_CODE) && viewType == Enums.ViewType.RentedexForm && showPosition == FormBindAuthBean.ShowPosition.ToolBar) {
            Map<String, Object> result = new HashMap<String, Object>(2);
            result.put(NAME, BAR_CODE_NAME);
            result.put(TYPE, BAR_CODE);
            results.add(result);
        }
    	return results;
    }
    
    /**
     * 更新按钮的判断规则,名称不为系统定义的名称并且不是自定义
     * @param button 按钮对象
     * @return true:更新按钮  false:非更新按钮,有可能是自定义按钮
     */
    private boolean isUpdateButton(Map<String, String> button){
    	// Any non-custom button whose name is not a known AuthName key counts as an update button,
    	// so custom buttons and system buttons never take the update path.
    	return FormBindAuthBean.AuthName.getEnumByKey(button.get(NAME)) == null && Strings.isBlank(button.get(IS_CUSTOM_BTN));
    }

    /**
     * 校验按钮
     * @param params
     * ---request:
     * @param formTemplateId 表单模版ID
     * @param formId 表单ID
     * @param type 按钮类型
     * @param client 客户端类型
     * @param position 按钮显示位置
     * ---response：
     * @param code 错误码
     * @param message 错误描述
     * @return 结果集
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> validBindButton(Map<String, Object> params) {
        // Rebuilds the permitted button list the same way the list request does and passes only
        // when the requested type equals one of the resulting "type" values, including the update
        // key plus right id form.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code", "2000");
        result.put("message", "this option is success!");
        String formId = (String) params.get("formId");
        String formTemplateId = (String) params.get("formTemplateId");
        String type = (String) params.get(TYPE);
        if (Strings.isBlank(formId) || Strings.isBlank(formTemplateId) || Strings.isBlank(type)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "formTemplateId or formId or type"));
            return result;
        }
        String client = (String) params.get(CLIENT);
        Enums.ViewType viewType = Enums.ViewType.RentedexForm;
        if (Strings.isNotBlank(client) && client.equals(String.valueOf(CAPBusinessEnum.Platform.MOBILE.getType()))) {
            viewType = Enums.ViewType.Phone;
        }
        String position = (String) params.get(POSITION);
        FormBindAuthBean.ShowPosition showPosition = FormBindAuthBean.ShowPosition.ToolBar;
        // The position defaults to the toolbar; only the data-row key selects data-row buttons,
        // which matters because dealButtons filters on the position flag and adds the scan button
        // only to the toolbar.
        if (Strings.isNotBlank(position) && position.equals(FormBindAuthBean.ShowPosition.DataRow.getKey())) {
            showPosition = FormBindAuthBean.ShowPosition.DataRow;
        }
        try {
            FormBean formBean = cap4FormCacheManager.getForm(Long.valueOf(formId));
            // The form must be enabled and the binding must grant the current user its right; each
            // failed gate returns "2006" with the same message.
            if (cap4FormCacheManager.isEnabled(formBean)) {
                FormBindAuthBean bindAuthBean = formBean.getBind().getFormBindAuthBean(formTemplateId);
                if(bindAuthBean.checkRight(AppContext.currentUserId())){
                	List<Map<String, String>> buttons = bindAuthBean.getAllBtnListByBtnOrder(viewType, showPosition);
                	// This call repeats the right-id registration side effect of dealButtons for
                	// the checked buttons.
                	List<Map<String, Object>> hasRightButtons = dealButtons(bindAuthBean, buttons, viewType, showPosition, formBean);
                	boolean pass = false;
            		for (Map<String, Object> hasRightButton : hasRightButtons) {
						if(type.equals(hasRightButton.get(TYPE))){
			                pass = true;
			                break;
			            }
					}
                	if(!pass){
                    	result.put("code", "2006");
                    	result.put("message", "您无权操作,请联系应用设计师!");
                	}
                } else {
                	result.put("code", "2006");
                	result.put("message", "您无权操作,请联系应用设计师!");
                }
            } else {
            	result.put("code", "2006");
            	result.put("message", "您无权操作,请联系应用设计师!");
            }
        } catch (Exception e) {
            LOGGER.error(e);
            result.put("code", "2001");
            result.put("message", "this option exception!");
        }
        return result;
    }

    /**
     * 删除独立表单数据
     * @param params
     * ---request:
     * @param formTemplateId 表单模版ID
     * @param formId 表单ID
     * @param dataIds 删除的表单数据ID集合,用逗号分隔
     * ---response：
     * @param code 错误码
     * @param message 错误描述
     * @return 结果集
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> delFormData(Map<String, Object> params) {
        // Deletes the given comma-separated records of a form, skipping locked ones, and writes
        // one running-log entry for the whole call.
        Map<String, Object> result = new HashMap<String, Object>();
        String formIdStr = (String) params.get("formId");
        String dataIds = (String) params.get(DATA_IDS);
        String formTemplateId = (String) params.get("formTemplateId");
        result.put("code", "2000");
        result.put("message", "this option is success!");
        if (Strings.isBlank(dataIds) || Strings.isBlank(formIdStr) || Strings.isBlank(formTemplateId)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "dataIds or formId or formTemplateId"));
            return result;
        }
        try {
            Long formId = Long.valueOf(formIdStr);
            // 去除锁定状态下的数据
            List<Map> mapList = cap4FormManager.getLockState(formId, dataIds);
            List<String> canDelDataIdList = new ArrayList<String>();
            for (Map map : mapList) {
                if (map.get(Enums.MasterTableField.state.getKey()) != null && Enums.FormDataStateEnum.UNFLOW_LOCKED.getKey() != Integer.valueOf(String.valueOf(map.get(Enums.MasterTableField.state.getKey()))).intValue()) {
                    canDelDataIdList.add(String.valueOf(map.get(Enums.MasterTableField.id.getKey())));
                }
            }
            dataIds = StringUtil.arrayToString(canDelDataIdList.toArray(new String[canDelDataIdList.size()]));
            // When every requested record is locked nothing is deleted and code "2008" is
            // returned.
            if (Strings.isBlank(dataIds)) {
                result.put("code", "2008");
                result.put("message", "数据状态为锁定!");
                return result;
            }
            // A non-blank message from the data-lock check blocks the whole delete with code
            // "2009" and that message as text.
            String checkDataLock = cap4FormManager.checkDataLock(dataIds);
            if (Strings.isNotBlank(checkDataLock)) {
                result.put("code", "2009");
                result.put("message", checkDataLock);
                return result;
            }
            FormDataMasterBean formDataMasterBean = null;
            Long formMasterId = null;
            // 记录运行日志操作  -- start
            FormBean formBean = cap4FormCacheManager.getForm(formId);
            // With exactly one deletable record, its master data is read before delFormData runs
            // so the log can describe that record.
            if (canDelDataIdList.size() == 1) {
                formMasterId = Long.valueOf(canDelDataIdList.get(0));
                formDataMasterBean = cap4FormDataDAO.selectDataByMasterId(formMasterId, formBean, null);
            }
            cap4FormManager.delFormData(formId, dataIds, Long.valueOf(formTemplateId));
            BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(formId);
            Long bizId = bizConfigBean != null ? bizConfigBean.getId() : null;
            String bizName = bizConfigBean != null ? bizConfigBean.getName() : null;
            String dataLog = null;
            // Several records log the form name and count, e.g. 3 records fill the multiple-delete
            // template with the name and 3; a single record logs the single template plus the
            // record detail from getDeleteLog.
            if (canDelDataIdList.size() > 1) {
                dataLog = String.format(DELETE_MULTIPLE_LOG, formBean.getFormName(), canDelDataIdList.size());
            } else if (canDelDataIdList.size() == 1) {
                dataLog = String.format(DELETE_LOG, formBean.getFormName()) + capRunningLogManager.getDeleteLog(formBean, formDataMasterBean);
            }
            // For a single record the log uses its starter and start date and its master id; for
            // several records the master id is null and the current user and date are used.
            capRunningLogManager.saveRunningLog(bizId, bizName, formId, formBean.getFormName(), formMasterId, Enums.CapLogType.DELETE.getKey(),
                dataLog, Long.valueOf(AppContext.currentUserId()),
                Long.valueOf((formDataMasterBean != null) ? formDataMasterBean.getStartMemberId() : AppContext.currentUserId()),
                (formDataMasterBean != null) ? formDataMasterBean.getStartDate() : DateUtil.currentDate(), AppContext.currentAccountName(),
                AppContext.getRemoteAddr());
            // 记录运行日志操作  -- end
        } catch (Exception e) {
            LOGGER.error(e);
            result.put("code", "2001");
            result.put("message", "this option exception!");
        }
        return result;
    }

    /**
     * 锁定或解锁独立表单数据
     * @param params
     * ---request:
     * @param operation 类型,包含一下类型:
     *        lock:独立表单锁定
     *        unlock:独立表单解锁
     * @param formTemplateId 表单模版ID
     * @param formId 表单ID
     * @param dataIds 被操作表单数据ID集合,用逗号分隔的字符串或列表
     * ---response：
     * @param code 错误码
     * @param message 错误描述
     * @param data 大对象(里面结构不相同,需要根据type类型特殊处理)
     * @return 结果集
     */
    public Map<String, Object> setLockOrUnlock(Map<String, Object> params) {
        // Locks or unlocks the given records, refusing the whole request if any record holds an
        // edit lock, and logs the operation once.
        String formIdStr = (String) params.get("formId");
        String formTemplateId = (String) params.get("formTemplateId");
        String type = (String) params.get("operation");
        String dataIds = null;
        // dataIds 可能是逗号分隔的字符串,也可能是列表
        Object dataIdObject = params.get(DATA_IDS);
        if(dataIdObject != null) {
            if(dataIdObject instanceof String) {
                dataIds = (String) dataIdObject;
            } else {
                List<String> dataIdList = CAPParamUtil.getParamsListByKey(params, DATA_IDS);
                if(dataIdList != null) {
                    dataIds = StringUtils.join(dataIdList, ",");
                }
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> data = new HashMap<String, Object>();
        result.put("code", "2000");
        result.put("message", "this option is success!");
        result.put("data", data);
        // The data map is already in the result, so even a "2004" response carries an empty data
        // object.
        if (Strings.isBlank(formIdStr) || Strings.isBlank(formTemplateId) || Strings.isBlank(dataIds) || Strings.isBlank(type)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "formTemplateId or formId or dataIds or operation"));
            return result;
        }
        Long formId = Long.valueOf(formIdStr);
        try {
            String[] dataIdArray = StringUtils.split(dataIds, ",");
            // 如果存在编辑锁,不允许锁定或者解锁
            if (!checkEditLock(dataIdArray, result)) {
                return result;
            }
            String dataLog = null;
            // LOCK is the default log type; an operation that is neither lock nor unlock changes
            // nothing, leaves the log text null and still records an entry of this type.
            Enums.CapLogType capLogType = Enums.CapLogType.LOCK;
            FormBean formBean = cap4FormCacheManager.getForm(formId);
            // setLock returning "1" reports lockResult "1", anything else "0"; the log count is
            // the number of requested ids, not the number actually changed.
            if (LOCK.equals(type)) {
                String returnStr = cap4FormDataManager.setLock(formId, dataIds, Long.valueOf(formTemplateId));
                dataLog = String.format(LOCK_LOG, formBean.getFormName(), dataIdArray.length);
                data.put("lockResult", ("1".equals(returnStr))? "1" : "0");
            } else if (UNLOCK.equals(type)) {
                boolean unlockResult = cap4FormManager.unLock(formId, dataIds, Long.valueOf(formTemplateId));
                dataLog = String.format(UNLOCK_LOG, formBean.getFormName(), dataIdArray.length);
                capLogType = Enums.CapLogType.UNLOCK;
                data.put("unlockResult", unlockResult ? "1" : "0");
            }
            // 记录运行日志操作
            BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(formId);
            Long bizId = bizConfigBean != null ? bizConfigBean.getId() : null;
            String bizName = bizConfigBean != null ? bizConfigBean.getName() : null;
            capRunningLogManager.saveRunningLog(bizId, bizName, formId, formBean.getFormName(), null, capLogType.getKey(),
                dataLog, Long.valueOf(AppContext.currentUserId()), Long.valueOf(AppContext.currentUserId()), DateUtil.currentDate(),
                AppContext.currentAccountName(), AppContext.getRemoteAddr());
        } catch (BusinessException e) {
            LOGGER.error("setLockOrUnlock.error is ", e);
            result.put("code", "2001");
            result.put("message", "this option exception!");
        } catch (SQLException e) {
            LOGGER.error("setLockOrUnlock.error is ", e);
            result.put("code", "2001");
            result.put("message", "this option exception!");
        }
        return result;
    }

    /**
     * 校验独立表单是否可以进行指定操作
     * @param params
     * ---request:
     * @param formId 表单ID
     * @param formTemplateId 表单模版ID
     * @param operation 操作类型
     * @param rightId 权限ID
     * ---response：
     * @param code 错误码
     * @param message 错误描述
     * @return 结果集
     */
    public Map<String, Object> validUnflowOperation(Map<String, Object> params) {
        // Checks whether the named operation is allowed for the form, template and optional right
        // id, returning the manager's refusal text as the message.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code", "2000");
        result.put("message", "this option is success!");
        String formId = (String) params.get("formId");
        String formTemplateId = (String) params.get("formTemplateId");
        String type = (String) params.get("operation");
        String rightId = (String) params.get("rightId");
        if (Strings.isBlank(formId) || Strings.isBlank(formTemplateId) || Strings.isBlank(type)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "formTemplateId or formId or operation"));
            return result;
        }
        // The operation must be a known AuthName key; an unknown one returns "2001" without
        // calling the manager.
        FormBindAuthBean.AuthName authName = FormBindAuthBean.AuthName.getEnumByKey(type);
        if (authName == null) {
            result.put("code", "2001");
            result.put("message", "this option exception!");
            return result;
        }
        try {
            // A non-blank string from the manager means the operation is refused, and it becomes
            // the "2006" message.
            String validStr = cap4FormManager.validUnflowOperation(Long.valueOf(formId), formTemplateId, rightId, authName.getKey());
            if (Strings.isNotBlank(validStr)) {
                result.put("code", "2006");
                result.put("message", validStr);
                return result;
            }
        } catch (BusinessException e) {
            LOGGER.error("validUnflowOperation.error is ", e);
            result.put("code", "2001");
            result.put("message", "this option exception!");
            return result;
        }
        return result;
    }

    /**
     * 判断独立表单数据是否有编辑锁
     * @param dataIds 数据ID集合
     * @param result 接受为了校验而创建的返回结果集,code为2009,则数据有编辑锁
     * @return true:可以进行锁定或删除修改等编辑操作; false:不可以进行锁定等编辑操作
     * @throws BusinessException
     */
    private boolean checkEditLock(String[] dataIds, Map<String, Object> result) throws BusinessException {
        // Checks the ids in order and stops at the first one with an edit lock, writing code
        // "2009", its message and a one-entry id-to-message map into the caller's result; returns
        // true when no id is locked, including an empty array.
        boolean pass = true;
        Map<String, Object> idToMessage = new HashMap<String, Object>();
        for (int i = 0; i < dataIds.length; i++) {
            String checkDataLockForEdit = cap4FormManager.checkDataLockFormEdit(dataIds[i], true, true);
            if (Strings.isNotBlank(checkDataLockForEdit)) {
                idToMessage.put(dataIds[i], checkDataLockForEdit);
                result.put("code", "2009");
                result.put("message", checkDataLockForEdit);
                result.put("data", idToMessage);
                pass = false;
                break;
            }
        }
        return pass;
    }

    /**
     * 判断独立表单数据状态，是否可进行操作，比如新建或编辑
     * @param params
     * ---request：
     * @param formId 表单ID
     * @param dataIds 需要修改或者新建的表单数据ID
     * ---response：
     * @param code 错误码
     * @param message 错误描述
     * @return 结果集
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> checkLock(Map<String, Object> params) {
        // Checks in a fixed order whether the records can be edited: deleted first ("2011"), then
        // edit lock ("2009"), then lock state ("2008"); the first failing check decides the
        // response.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code", "2000");
        result.put("message", "this option is success!");
        String formId = (String) params.get("formId");
        // dataIds must arrive as a list here; a missing or empty list gives "2004".
        List<String> dataIds = CAPParamUtil.getParamsListByKey(params, DATA_IDS);
        if (Strings.isBlank(formId) || dataIds == null || dataIds.isEmpty()) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "formId or dataIds"));
            return result;
        }
        String contentDataIdStr = StringUtils.join(dataIds.toArray(), ",");
        try {
            // 判断数据已被删除
            boolean checkDelete = cap4FormManager.checkDelete(Long.valueOf(formId), contentDataIdStr);
            if (!checkDelete) {
                result.put("code", "2011");
                result.put("message", "该条数据已被删除!");
                return result;
            }
            // 去除编辑非法数据
            if (!checkEditLock(dataIds.toArray(new String[dataIds.size()]), result)) {
                return result;
            }
            // 已锁定的数据不能编辑
            boolean checkLock = cap4FormManager.checkLock(Long.valueOf(formId), contentDataIdStr);
            if (checkLock) {
                result.put("code", "2008");
                result.put("message", "数据状态为锁定!");
                return result;
            }
        } catch (Exception e) {
            LOGGER.error(e);
            result.put("code", "2001");
            result.put("message", "this option exception!");
            return result;
        }
        return result;
    }

    /**
     * 获取字段的统计信息,包括字段总数,平均值,总和等
     * @param params
     * ---request:
     * @param formId 表单ID
     * @param formTemplateId 表单模版ID
     * @param fieldName 查询的字段
     * @return 字段数统计信息,其中管理:
     *         sum:字段总和
     *         avg:字段的平均值
     *         count:字段的总数
     */
    @SuppressWarnings({ "unused", "rawtypes" })
    public Map<String, Object> getFieldCalcData(Map<String, Object> params) {
        // Returns statistics for one column under the same conditions as the list: sum, average
        // and count for decimal text fields and a count alone for every other input type.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code", "2000");
        result.put("message", "this option is success!");
        String formIdStr = (String) params.get("formId");
        String fieldName = (String) params.get(FIELD_NAME);
        String formTemplateIdStr = (String) params.get("formTemplateId");

        if (Strings.isBlank(formIdStr) || Strings.isBlank(formTemplateIdStr) || Strings.isBlank(fieldName)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "formId or formTemplateId or fieldName"));
            return result;
        }
        Long formId = Long.parseLong(formIdStr);
        Long formTemplateId = Long.parseLong(formTemplateIdStr);
        Map<String, Object> data = new HashMap<String, Object>();
        result.put("data", data);
        try {
            // Same bound-app-form right check as the list request; a failure gives "2006" and an
            // empty data map.
            if (cap4FormManager.checkRight(Enums.FormModuleAuthModuleType.BindAppForm, formTemplateId, AppContext.currentUserId(), formId)) {
                FormBean formBean = cap4FormCacheManager.getForm(formId);
                FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(formTemplateIdStr);
                FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
                FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
                // Only TEXT with the DECIMAL field type reaches the numeric path; the date,
                // textarea and checkbox cases and the default case all give a count.
                switch (formFieldComEnum) {
                    case EXTEND_DATE:
                    case EXTEND_DATETIME:
                    case TEXTAREA:
                    case CHECKBOX:
                        data.put(COUNT, getFieldCountData(formBean, formBindAuthBean, formFieldBean, params));
                        break;
                    case TEXT:
                        if (Enums.FieldType.DECIMAL.getKey().equals(formFieldBean.getFieldType())) {
                            data.putAll(getNumberFieldCalcData(formBean, formBindAuthBean, formFieldBean, params));
                        } else {
                            data.put(COUNT, getFieldCountData(formBean, formBindAuthBean, formFieldBean, params));
                        }
                        break;
                    default:
                        data.put(COUNT, getFieldCountData(formBean, formBindAuthBean, formFieldBean, params));
                        break;
                }
            } else {
            	result.put("code", "2006");
            	result.put("message", "您无权操作,请联系应用设计师!");
            }
        } catch (BusinessException e) {
            result.put("code", "2001");
            result.put("message", "this option exception!");
            LOGGER.error("getFieldCalcData.BusinessException params:" + params.toString(), e);
        }
        return result;
    }

    /**
     * 独立表单数字字段的信息统计,统计信息包括总和,平均值,总数等
     * @param formBean 独立表单定义对象
     * @param formFieldBean 统计的字段定义对象
     * @param params
     * @return 统计结果,其中包括:
     *         count:总数
     *         avg:平均值
     *         sum:数字之和
     * @throws BusinessException
     */
    @SuppressWarnings({ "deprecation", "rawtypes" })
    private Map<String, Object> getNumberFieldCalcData(FormBean formBean, FormBindAuthBean formBindAuthBean, FormFieldBean formFieldBean,
                                                       Map<String, Object> params) throws BusinessException {
        // Starts every statistic at "0" so the result is complete even when the query returns
        // nothing or a value is null.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(SUM, "0");
        result.put(AVG, "0");
        result.put(COUNT, "0");
        // 1. 获取完整的查询条件
        FormQueryWhereClause querySqlClause = getAllConditionWhereClause(formBean, formBindAuthBean, formFieldBean, params);
        String whereClause = querySqlClause.getAllSqlClause();
        // 2. 组装查询语句
        String tableName = formFieldBean.getOwnerTableName();
        String fieldName = tableName + "." + formFieldBean.getName();
        StringBuilder sqlSb = new StringBuilder();
        // The inner SELECT DISTINCT of id and field keeps one row per record value before
        // aggregating: a master row with amount 10 joined to three detail rows yields one (id, 10)
        // row, so the sum is 10 rather than 30. The derived table takes the owner table's name as
        // alias so the qualified field name still resolves in the outer select.
        sqlSb.append("SELECT SUM(").append(fieldName).append(") ").append(SUM)
            .append(", AVG(").append(fieldName).append(") ").append(AVG)
            .append(", COUNT(").append(fieldName).append(") ").append(COUNT)
            .append(" FROM (SELECT DISTINCT ").append(tableName).append(".id id,").append(fieldName).append(" ")
            .append(formFieldBean.getName()).append(" ").append(" FROM ").append(tableName).append(" ").append(tableName).append(" ");
        // getFromSql scans the SQL written so far and the condition text for field names and
        // returns the extra tables to join after the owner table.
        sqlSb.append(getFromSql(formBean, sqlSb, querySqlClause, whereClause));
        // With hasNull false the WHERE part also excludes null values and, for text columns, empty
        // strings, so they do not enter the aggregates.
        sqlSb.append(getWhereSql(formBean, whereClause, formFieldBean, fieldName, false));
        sqlSb.append(") ").append(tableName);
        // 3. 执行查询
        List<Map> dataMaps = cap4FormDataDAO.selectDataBySql(sqlSb.toString(), querySqlClause.getQueryParams());
        // 4. 处理查询结果
        if (dataMaps != null && result.size() >= 1) {
            // Aggregates come back as a single row, so only the first row is read.
            Map map = dataMaps.get(0);
            // 获取字段权限
            String auth = FormUtil.getUnflowFormAuth(formBean, String.valueOf(formBindAuthBean.getId()));
            List<Map<String, Object>> formDataList = new ArrayList<Map<String, Object>>();
            Map<String, Object> dataMap = new HashMap<String, Object>();
            formDataList.add(dataMap);
            // The raw sum is formatted through the form's show-value rules for this field before
            // being returned as a string.
            Object sumObj = map.get(SUM);
            if (sumObj != null) {
                dataMap.put(formFieldBean.getName(), sumObj);
                List<Map<String, Object>> resultList = FormUtil.setShowValueList(formBean, auth, formDataList, false, false, false);
                result.put(SUM, String.valueOf(resultList.get(0).get(formFieldBean.getName())));
            } else {
                result.put(SUM, "0");
            }
            // The average goes through the same show-value formatting, with the last flag set to
            // true for this call.
            Object avgObj = map.get(AVG);
            if (avgObj != null) {
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(avgObj));
                String digitNum = formFieldBean.getDigitNum();
                bigDecimal.setScale(((digitNum == null || "0".equals(digitNum)) ? 2 : Integer.valueOf(digitNum)), BigDecimal.ROUND_HALF_UP);
                dataMap.put(formFieldBean.getName(), avgObj);
                List<Map<String, Object>> resultList = FormUtil.setShowValueList(formBean, auth, formDataList, false, false, true);
                result.put(AVG, String.valueOf(resultList.get(0).get(formFieldBean.getName())));
            } else {
                result.put(AVG, "0");
            }
            // A null count from the database is reported as "0".
            result.put(COUNT, String.valueOf((null == map.get(COUNT)) ? "0" : map.get(COUNT)));
        }
        return result;
    }

    /**
     * 除数字字段外的统计信息,具体包括count字段
     * @param formBean 表单定义对象
     * @param formFieldBean 字段定义对象
     * @param params
     * @return 数据总数
     * @throws BusinessException
     */
    @SuppressWarnings("rawtypes")
    private String getFieldCountData(FormBean formBean, FormBindAuthBean formBindAuthBean, FormFieldBean formFieldBean,
                                     Map<String, Object> params) throws BusinessException {
        // Builds the same distinct inner query as the numeric path but selects only the count; "0"
        // is returned when the query gives no rows.
        String count = "0";
        // 1. 获取完整的查询条件
        FormQueryWhereClause querySqlClause = getAllConditionWhereClause(formBean, formBindAuthBean, formFieldBean, params);
        String whereClause = querySqlClause.getAllSqlClause();
        // 2. 组装查询语句
        String tableName = formFieldBean.getOwnerTableName();
        String fieldName = tableName + "." + formFieldBean.getName();
        StringBuilder sqlSb = new StringBuilder();
        sqlSb.append("SELECT COUNT(").append(fieldName).append(") ").append(COUNT).append(" FROM (")
            .append(" SELECT DISTINCT ").append(tableName).append(".id id,").append(fieldName).append(" ")
            .append(formFieldBean.getName()).append(" FROM ").append(tableName).append(" ").append(tableName).append(" ");
        sqlSb.append(getFromSql(formBean, sqlSb, querySqlClause, whereClause));
        sqlSb.append(getWhereSql(formBean, whereClause, formFieldBean, fieldName, false));
        sqlSb.append(") ").append(tableName);
        // 3. 执行查询
        List<Map> dataMaps = cap4FormDataDAO.selectDataBySql(sqlSb.toString(), querySqlClause.getQueryParams());
        // 4. 获取查询结果
        if (dataMaps != null && dataMaps.size() >= 1) {
            count = String.valueOf(dataMaps.get(0).get(COUNT));
        }
        return count;
    }

    /**
     * 获取独立表单某一字段不重复的数据列表,包括实际值和展示值,比如员工,实际值是人员ID,展示值是员工名称
     * @param params
     * ---request：
     * @param formId 表单ID
     * @param fieldName 查询的字段
     * @param formTemplateId 表单模版ID
     * @param dataSearchCondition 独立表单数据搜索模版填写数据
     * @param dataConditions 独立表单定义的数据范围相关筛选数据
     * @param userConditions 独立表单定义的搜索过滤条件
     * @param pageSize 每页个数
     * @param page 当前页数
     * @param userOrderBy 独立表单查找定制排序
     * ---response：
     * @param code 错误码
     * @param message 错误描述
     * @param data 数据
     * @param page 当前页数
     * @param pageSize 每页个数
     * @param total 数据总数
     * @param datas 分页的单位数据,包括值和显示值
     * @return 结果集
     */
    public Map<String, Object> getFieldDataList(Map<String, Object> params) {
        // Returns one page of the distinct values of a column with their display values, under the
        // list's conditions and order, and adds a leading blank entry on page 1 when the column
        // has null or empty values.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code", "2000");
        result.put("message", "this option is success!");
        String formId = CAPParamUtil.getString(params, "formId");
        String fieldName = CAPParamUtil.getString(params, FIELD_NAME);
        String formTemplateId = CAPParamUtil.getString(params, "formTemplateId");
        if (Strings.isBlank(formId) || Strings.isBlank(formTemplateId) || Strings.isBlank(fieldName)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "formId or formTemplateId or fieldName"));
            return result;
        }
        try {
            FormBean formBean = cap4FormCacheManager.getForm(Long.valueOf(formId));
            FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
            // An unknown field name gives "2004" with the field name in the message.
            if (formFieldBean == null) {
                result.put("code", "2004");
                result.put("message", String.format("this param %s is null!", fieldName));
                return result;
            }
            // 1. 获取完整的查询条件
            FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(formTemplateId);
            FormQueryWhereClause querySqlClause = getAllConditionWhereClause(formBean, formBindAuthBean, formFieldBean, params);
            String whereClause = querySqlClause.getAllSqlClause();
            // 2. 组装查询语句
            StringBuilder sql = new StringBuilder();
            // From here fieldName is the qualified "table.field" form used in SELECT, WHERE, GROUP
            // BY and ORDER BY.
            fieldName = formFieldBean.getOwnerTableName() + "." + formFieldBean.getName();
            // 2.1 查询字段
            FormTableBean masterTableBean = formBean.getMasterTableBean();
            List<String> selectFieldList = new ArrayList<String>();
            // Because the query groups by the target column, every other selected column is
            // wrapped in MAX so each group yields one row; the id is the largest master id in the
            // group.
            selectFieldList.add("MAX(" + masterTableBean.getTableName() + ".id) id");
            // 如果有自定义排序条件
            List<Map<String, Object>> userOrderBy = CAPParamUtil.getParamsListByKey(params, USER_ORDERBY);
            // With a client order, the target column is selected bare and every other order column
            // as MAX(table.field) under its plain name, so ORDER BY can refer to it.
            if (userOrderBy != null && userOrderBy.size() > 0) {
                for (int i = 0; i < userOrderBy.size(); i++) {
                    StringBuilder fieldSb = new StringBuilder();
                    Map<String, Object> orderBy = userOrderBy.get(i);
                    String orderField = String.valueOf(orderBy.get("fieldName"));
                    if (orderField != null && orderField.equals(formFieldBean.getName())) {
                        selectFieldList.add(fieldName);
                    } else {
                        FormFieldBean fieldBean = formBean.getFieldBeanByName(orderField, true);
                        selectFieldList.add(fieldSb.append("MAX(").append(fieldBean.getOwnerTableName()).append(".").append(fieldBean.getName()).append(") ").append(fieldBean.getName())
                            .toString());
                    }
                }
            } else { // 没有的话要按照表单绑定里设置的排序字段查，需要MAX处理一下
                userOrderBy = new ArrayList<Map<String, Object>>();
                List<SimpleObjectBean> orderList = formBindAuthBean.getOrderByList();
                for (int i = 0; i < orderList.size(); i++) {
                    SimpleObjectBean simpleObjectBean = orderList.get(i);
                    String orderType = simpleObjectBean.getValue();
                    String name = simpleObjectBean.getName();
                    // Order names may carry a table prefix; "t.field1" becomes "field1" before the
                    // field lookup.
                    if (name.contains(".")) { // 去掉字段名称前的表名
                        name = name.split("[.]")[1];
                    }
                    FormFieldBean fieldBean = formBean.getFieldBeanByName(name, true);
                    StringBuilder fieldSb = new StringBuilder();
                    if (fieldName.equals(simpleObjectBean.getName())) {
                        selectFieldList.add(fieldName);
                    } else {
                        selectFieldList.add(fieldSb.append("MAX(").append(fieldBean.getOwnerTableName()).append(".").append(fieldBean.getName()).append(") ").append(fieldBean.getName())
                            .toString());
                    }
                    Map<String, Object> orderMap = new HashMap<String, Object>();
                    orderMap.put("fieldName", name);
                    orderMap.put("orderType", orderType);
                    userOrderBy.add(orderMap);
                }
            }
            // 补充 start_date 字段和当前字段
            boolean isAddStartDateField = true;
            boolean isAddCurrendField = true;
            // start_date and the target column are added only when no select entry already
            // contains them; the test is a substring match on the select text.
            for (String selectField : selectFieldList) {
                if (selectField.contains("start_date")) {
                    isAddStartDateField = false;
                }
                if (selectField.contains(fieldName)) {
                    isAddCurrendField = false;
                }
            }
            if (isAddStartDateField) {
                selectFieldList.add("MAX(" + masterTableBean.getTableName() + ".start_date) start_date");
            }
            // The target column is added bare unless it is itself start_date, which the MAX entry
            // above already covers.
            if (isAddCurrendField && fieldName != null && !fieldName.endsWith("start_date")) {
                selectFieldList.add(fieldName);
            }
            String[] selectFields = new String[selectFieldList.size()];
            String selectFieldString = com.rentedex.cap4.form.util.StringUtils.arrayToString(selectFieldList.toArray(selectFields));
            // The master table is aliased by its own name so qualified names like "table.field"
            // work in every clause.
            sql.append(" SELECT ").append(selectFieldString).append(" FROM ").append(masterTableBean.getTableName()).append(" ").append(masterTableBean.getTableName()).append(" ");
            // 2.2 关联查询/查询条件
            sql.append(getFromSql(formBean, sql, querySqlClause, whereClause));
            sql.append(getWhereSql(formBean, whereClause, formFieldBean, fieldName, false));
            // 3. 分组和排序
            cap4FormDataManager.getCustomOrderByString(userOrderBy, querySqlClause, false, null);
            sql.append(" GROUP BY ").append(fieldName);
            sql.append(" ORDER BY ").append(querySqlClause.getOrderByClause());
            querySqlClause.setAllSqlClause(sql.toString());
            // 4. 判断是否有空值
            boolean hasNull = false;
            StringBuilder hasNullSql = new StringBuilder();
            hasNullSql.append("SELECT COUNT(0) count FROM ").append(masterTableBean.getTableName()).append(" ").append(masterTableBean.getTableName()).append(" ");
            String fromSql = getFromSql(formBean, hasNullSql, querySqlClause, whereClause);
            hasNullSql.append(fromSql);
            String whereSql = getWhereSql(formBean, whereClause, formFieldBean, fieldName, true);
            // With no WHERE text the null test opens the WHERE itself; otherwise the condition
            // text is written here and the sub-table links are added from fromSql below.
            if (Strings.isBlank(whereSql)) {
                hasNullSql.append(" WHERE (").append(formFieldBean.getOwnerTableName()).append(".").append(formFieldBean.getName())
                    .append(" IS NULL ");
                if (Enums.FieldType.VARCHAR.getKey().equalsIgnoreCase(formFieldBean.getFieldType()) || Enums.FieldType.LONGTEXT.getKey().equalsIgnoreCase(formFieldBean.getFieldType())) {
                    hasNullSql.append(" OR ").append(fieldName).append(" = '' ");
                }
                hasNullSql.append(")");
            } else {
                hasNullSql.append(" WHERE 1 = 1 ").append(whereClause);
                hasNullSql.append(" AND (").append(formFieldBean.getOwnerTableName()).append(".").append(formFieldBean.getName())
                    .append(" IS NULL ");
                if (Enums.FieldType.VARCHAR.getKey().equalsIgnoreCase(formFieldBean.getFieldType()) || Enums.FieldType.LONGTEXT.getKey().equalsIgnoreCase(formFieldBean.getFieldType())) {
                    hasNullSql.append(" OR ").append(fieldName).append(" = '' ");
                }
                hasNullSql.append(")");
            }
            // 关联明细表
            if (!" ".equals(fromSql)) {
                String[] subTableNames = fromSql.trim().split(",");
                for (String subTableName : subTableNames) {
                    String tableName = subTableName.trim();
                    if (Strings.isNotBlank(tableName)) {
                        hasNullSql.append(" AND ").append(masterTableBean.getTableName()).append(".id = ").append(tableName).append(".formmain_id");
                    }
                }
            }
            // 5. 执行查询
            FlipInfo hasNullFlipInfo = new FlipInfo();
            LOGGER.info("获取一列不重复数据，判断是否有空");
            cap4FormDataDAO.selectDataBySql(hasNullSql.toString(), querySqlClause.getQueryParams(), hasNullFlipInfo);
            List<Map<String, Object>> hasNullResoult = hasNullFlipInfo.getData();
            if (hasNullResoult.size() > 0) {
                if (Long.parseLong(String.valueOf(hasNullResoult.get(0).get("count"))) > 0) {
                    hasNull = true;
                }
            }
            // Page defaults to 1 and size to 50; when blanks exist, page 1 asks for one row fewer
            // so that, with size 50, 49 values plus the blank entry fill the page.
            int page = Integer.parseInt((null == CAPParamUtil.getString(params, PAGE)) ? "1" : CAPParamUtil.getString(params, PAGE));
            int pageSize = Integer.parseInt((null == CAPParamUtil.getString(params, PAGE_SIZE)) ? "50" : CAPParamUtil.getString(params, PAGE_SIZE));
            pageSize = (hasNull && page == 1) ? (pageSize - 1) : pageSize;
            FlipInfo flipInfo = new FlipInfo(page, pageSize);
            LOGGER.info("获取一列不重复数据，获取这列数据");
            cap4FormDataDAO.selectDataBySql(querySqlClause.getAllSqlClause(), querySqlClause.getQueryParams(), flipInfo);
            List<Map<String, Object>> dataMaps = new ArrayList<Map<String, Object>>();
            // Rows are used only when the page held by flipInfo after the query is not smaller
            // than the requested page; otherwise an empty list is returned.
            if (page <= flipInfo.getPage()) {
                dataMaps = flipInfo.getData();
            }
            // 6. 处理结果
            Map<String, Object> data = new HashMap<String, Object>();
            List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
            data.put("page", page);
            data.put("pageSize", pageSize);
            // The total counts the blank entry as one more value when blanks exist.
            data.put(TOTAL, String.valueOf(hasNull ? flipInfo.getTotal() + 1 : flipInfo.getTotal()));// 空也要带上
            data.put(DATAS, datas);
            String rightStr = FormUtil.getUnflowFormAuth(formBean, formTemplateId);
            // Show values are computed for the whole page in one call and read back by row index,
            // so both lists must stay in the same order.
            List<Map<String, Object>> showFieldDatas = FormUtil.setShowValueList(formBean, rightStr, dataMaps, false, true, false);
            for (int i = 0, j = dataMaps.size(); i < j; i++) {
                Map<String, Object> lineValues = dataMaps.get(i);
                Map<String, Object> dataMap = new HashMap<String, Object>();
                dataMap.put(VALUE, String.valueOf(lineValues.get(formFieldBean.getName())));
                dataMap.put("showValue", String.valueOf(showFieldDatas.get(i).get(formFieldBean.getName())));
                datas.add(dataMap);
            }
            // The blank entry has an empty value and the blank label, and goes first on page 1
            // only.
            if (hasNull && page == 1) {// 空也要带上
                Map<String, Object> nullMap = new HashMap<String, Object>();
                nullMap.put(VALUE, "");
                nullMap.put("showValue", NULL_VALUE);
                datas.add(0, nullMap);
            }
            result.put("data", data);
        } catch (BusinessException e) {
            LOGGER.error("getFieldDataList.error is ", e);
            result.put("code", "2001");
            result.put("message", "this option exception!");
        }
        return result;
    }

    /**
     * Builds the WHERE part for the statistics and distinct-value queries. With condition text it
     * starts "WHERE 1 = 1" and appends it; when hasNull is false it also requires the column to be
     * non-null and, for varchar and longtext, non-empty. Then every sub-table named anywhere in
     * that text is tied to the master by formmain_id, so joined detail rows do not multiply the
     * master rows.
     */
    private String getWhereSql(FormBean formBean, String whereClause, FormFieldBean formFieldBean, String fieldName, boolean hasNull) {
        StringBuilder whereSql = new StringBuilder();
        if (Strings.isNotBlank(whereClause)) {
            whereSql.append(" WHERE 1 = 1 ").append(whereClause);
            if (!hasNull) {
                whereSql.append(" AND (").append(formFieldBean.getOwnerTableName()).append(".").append(formFieldBean.getName()).append(" IS NOT NULL ");
                if (Enums.FieldType.VARCHAR.getKey().equalsIgnoreCase(formFieldBean.getFieldType()) || Enums.FieldType.LONGTEXT.getKey().equalsIgnoreCase(formFieldBean.getFieldType())) {
                    whereSql.append(" AND ").append(fieldName).append(" <> '' ");
                }
                whereSql.append(")");
            }
        } else if (!hasNull) {
            whereSql.append(" WHERE (").append(formFieldBean.getOwnerTableName()).append(".").append(formFieldBean.getName()).append(" IS NOT NULL ");
            if (Enums.FieldType.VARCHAR.getKey().equalsIgnoreCase(formFieldBean.getFieldType()) || Enums.FieldType.LONGTEXT.getKey().equalsIgnoreCase(formFieldBean.getFieldType())) {
                whereSql.append(" AND ").append(fieldName).append(" <> '' ");
            }
            whereSql.append(")");
        }
        // where关联子表，如果不关联就会有笛卡尔积的情况出现
        List<FormTableBean> subTables = formBean.getSubTableBean();
        StringBuffer subTablewhereSb = new StringBuffer();
        for (int i = 0; i < subTables.size(); i++) {
            // A sub-table is linked only when its name appears in the WHERE text and has not been
            // linked yet, so each appears once.
            if (whereSql.indexOf(subTables.get(i).getTableName()) != -1 && subTablewhereSb.indexOf(subTables.get(i).getTableName()) == -1) {
                subTablewhereSb.append(" (").append(subTables.get(i).getTableName()).append(".").append(Enums.SubTableField.formmain_id.getKey()).append("=").append(formBean.getMasterTableBean().getTableName())
                    .append(".").append(Enums.MasterTableField.id.getKey()).append(") ");
                subTablewhereSb.append(" and ");
            }
        }
        // Removes the trailing "and " left after the last link, e.g. " (s1.formmain_id=m.id)  and
        // " becomes " (s1.formmain_id=m.id)  ".
        int andIndex = subTablewhereSb.lastIndexOf("and ");
        if (andIndex != -1) {
            subTablewhereSb = subTablewhereSb.replace(andIndex, andIndex + "and ".length(), "");
        }
        if (Strings.isNotBlank(subTablewhereSb.toString().trim())) {
            whereSql.append(" and ").append(subTablewhereSb).toString();
        }
        return whereSql.toString();
    }

    /**
     * Returns the extra tables for the FROM list as " ,table" entries, starting from a single
     * space. A non-constant, non-master field adds its owner table when its name appears in the
     * SQL built so far or in the condition text; matching is by substring, and each added table is
     * also registered on querySqlClause.
     */
    private String getFromSql(FormBean formBean, StringBuilder sql, FormQueryWhereClause querySqlClause, String whereClause) {
        StringBuffer from = new StringBuffer(" ");
        List<FormFieldBean> allFields = formBean.getAllFieldBeans();
        for (FormFieldBean fieldBean : allFields) {
            if (fieldBean.isConstantField() || fieldBean.isMasterField()) {// 跳过常量字段和主表字段
                continue;
            }
            if (from.indexOf(fieldBean.getOwnerTableName()) == -1 && sql.indexOf(fieldBean.getName()) != -1) {
                from.append(",").append(fieldBean.getOwnerTableName());
                querySqlClause.putFormson(fieldBean.getOwnerTableName());
            }
            if (from.indexOf(fieldBean.getOwnerTableName()) == -1 && whereClause.indexOf(fieldBean.getName()) != -1) {
                from.append(",").append(fieldBean.getOwnerTableName());
                querySqlClause.putFormson(fieldBean.getOwnerTableName());
            }
            if (from.indexOf(fieldBean.getOwnerTableName()) == -1 && whereClause.indexOf(fieldBean.getName()) != -1) {
                from.append(",").append(fieldBean.getOwnerTableName());
                querySqlClause.putFormson(fieldBean.getOwnerTableName());
            }
        }
        return from.toString();
    }

    /**
     * Merges four condition sources into one clause in a fixed order: the search term on this
     * field, the data range, the user or default filter conditions, and the binding's formula.
     * Each non-blank clause becomes " AND (...)" and its parameters are appended in the same
     * order, so a search "abc" followed by one user condition gives params ["%abc%", userValue].
     * The text starts with " AND", so callers prefix "WHERE 1 = 1".
     */
    @SuppressWarnings("unchecked")
    private FormQueryWhereClause getAllConditionWhereClause(FormBean formBean, FormBindAuthBean formBindAuthBean, FormFieldBean formFieldBean,
            Map<String, Object> params) throws BusinessException {
        // 1. 获取 数据搜索条件
        String dataSearchCondition = CAPParamUtil.getString(params, DATA_SEARCHE_CONDITIONS);
        FormQueryWhereClause dataSearchConditionWhereCaluse = null;
        // An empty search term adds no condition at all.
        if (dataSearchCondition != null && !"".equalsIgnoreCase(dataSearchCondition)) {
            dataSearchConditionWhereCaluse = getFieldDataSearchConditionFormQueryWhereClause(formBean, formFieldBean.getName(), dataSearchCondition,
                true);
        }
        // 2. 获取 数据范围
        List<Map<String, Object>> dataConditions = CAPParamUtil.getParamsListByKey(params, DATA_CONDITIONS);
        FormQueryWhereClause dataConditionWhereCause = cap4FormDataManager.getFieldDataConditionFormQueryWhereClause(formBean, dataConditions, true);
        // 3. 获取 自定义查询的 筛选条件
        Map<String, Object> conditionParam = new HashMap<String, Object>();
        List<Map<String, Object>> userConditions = null;
        if (params.get(USER_CONDITIONS) == null) {
            userConditions = FormSearchUtil.getFilterFieldsDefaultCondition(formBean, formBindAuthBean);
        } else {
            userConditions = FormSearchUtil.getUserConditions(formBean, CAPParamUtil.getParamsListByKey(params, USER_CONDITIONS));
        }
        conditionParam.put(USER_CONDITIONS, userConditions);
        // 4. 获取 自定义查询的 条件语句
        FormQueryWhereClause userConditionWhereClause = cap4FormDataManager.getCustomConditionFormQueryWhereClause(formBean, conditionParam);
        // 5. 获取绑定上配置的公式条件
        FormFormulaBean formulaBean = formBindAuthBean.getFormFormulaBean();
        FormQueryWhereClause formulaWhereClause = null;
        if (formulaBean != null) {
            // The binding's formula is executed to produce its own SQL condition and parameters.
            formulaWhereClause = formulaBean.getExecuteFormulaForWhereClauseSQL(null, true, true);// 执行配置好的公式
        }
        // 6. 组装所有条件
        FormQueryWhereClause querySqlClause = new FormQueryWhereClause();
        List<Object> queryParams = new ArrayList<Object>();
        querySqlClause.setQueryParams(queryParams);
        StringBuilder sqlSb = new StringBuilder();
        if (null != dataSearchConditionWhereCaluse) {
            if (Strings.isNotBlank(dataSearchConditionWhereCaluse.getAllSqlClause())) {
                sqlSb.append(" AND (").append(dataSearchConditionWhereCaluse.getAllSqlClause()).append(") ");
            }
            if (null != dataSearchConditionWhereCaluse.getQueryParams() && !dataSearchConditionWhereCaluse.getQueryParams().isEmpty()) {
                queryParams.addAll(dataSearchConditionWhereCaluse.getQueryParams());
            }
        }
        if (null != dataConditionWhereCause) {
            if (Strings.isNotBlank(dataConditionWhereCause.getAllSqlClause())) {
                sqlSb.append(" AND (").append(dataConditionWhereCause.getAllSqlClause()).append(") ");
            }
            if (null != dataConditionWhereCause.getQueryParams() && !dataConditionWhereCause.getQueryParams().isEmpty()) {
                queryParams.addAll(dataConditionWhereCause.getQueryParams());
            }
        }
        if (null != userConditionWhereClause) {
            if (Strings.isNotBlank(userConditionWhereClause.getAllSqlClause())) {
                sqlSb.append(" AND (").append(userConditionWhereClause.getAllSqlClause()).append(") ");
            }
            if (null != userConditionWhereClause.getQueryParams() && !userConditionWhereClause.getQueryParams().isEmpty()) {
                queryParams.addAll(userConditionWhereClause.getQueryParams());
            }
        }
        if (null != formulaWhereClause) {
            if (Strings.isNotBlank(formulaWhereClause.getAllSqlClause())) {
                sqlSb.append(" AND (").append(formulaWhereClause.getAllSqlClause()).append(") ");
            }
            if (null != formulaWhereClause.getQueryParams() && !formulaWhereClause.getQueryParams().isEmpty()) {
                queryParams.addAll(formulaWhereClause.getQueryParams());
            }
        }
        querySqlClause.setAllSqlClause(sqlSb.toString());
        querySqlClause.setQueryParams(queryParams);
        return querySqlClause;
    }

    /**
     * 获取指定字段指定搜索值的条件语句
     * @param formBean 表单定义对象
     * @param fieldName 查询的字段
     * @param dataSearchCondition 独立表单数据搜索模版填写数据
     * @param needTableName 是否需要带表名
     * @return 筛选后的数据条件信息
     */
    private FormQueryWhereClause getFieldDataSearchConditionFormQueryWhereClause(FormBean formBean, String fieldName, String dataSearchCondition,
                                                                                 boolean needTableName) {
        // Builds a LIKE or IN condition for the search term on one field, choosing the form by
        // input type; the clause is wrapped in parentheses and its parameters returned beside it.
        FormQueryWhereClause formQueryWhereClause = new FormQueryWhereClause();
        FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
        // Callers pass true so the column is table-qualified and stays unambiguous once sub-tables
        // are joined.
        if (needTableName) {
            fieldName = formFieldBean.getOwnerTableName() + "." + fieldName;
        }
        String dbms = JDBCAgent.getDBType();
        List<Object> queryParams = new ArrayList<Object>();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("(");
        FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
        switch (formFieldComEnum) {
            case TEXT:// 单行文本
                // On PostgreSQL a decimal column is converted with TO_CHAR before LIKE, using a
                // mask of fieldLength nines, a point and digitNum nines: length 5 and 2 digits
                // give "99999.99"; zero digits append one more nine instead, giving "999999".
                if (Enums.FieldType.DECIMAL.getKey().equals(formFieldBean.getFieldType()) && "PostgreSQL".equalsIgnoreCase(dbms)) {
                    StringBuilder text = new StringBuilder();
                    int fieldLength = Integer.parseInt(formFieldBean.getFieldLength());
                    int digitNum = Integer.parseInt(formFieldBean.getDigitNum());
                    for (int i = 0; i < fieldLength; i++) {
                        text.append("9");
                    }
                    if (digitNum != 0) {
                        if (Strings.isBlank(text.toString())) {
                            text.append("9.");
                        } else {
                            text.append(".");
                        }
                        for (int i = 0; i < digitNum; i++) {
                            text.append("9");
                        }
                    } else {
                        text.append("9");
                    }
                    stringBuilder.append("TO_CHAR(").append(fieldName).append(",'").append(text.toString()).append("')").append(
                        " LIKE ? ");
                    // The term is escaped for SQL wildcards and wrapped in "%" so it matches
                    // anywhere in the text.
                    queryParams.add("%" + SQLWildcardUtil.escape(dataSearchCondition) + "%");
                    break;
                }
                stringBuilder.append(fieldName).append(" LIKE ? ");
                queryParams.add("%" + SQLWildcardUtil.escape(dataSearchCondition) + "%");
                break;
            case TEXTAREA:// 多行文本
                stringBuilder.append(fieldName).append(" LIKE ? ");
                queryParams.add("%" + SQLWildcardUtil.escape(dataSearchCondition) + "%");
                break;
            case EXTEND_DATE:// 日期
            case EXTEND_DATETIME:// 日期时间
                // Dates are formatted to text per database and matched with LIKE, so a partial
                // date string finds matching rows.
                String fieldWhere = formatDateTimeCondition(formFieldBean.getInputType(), fieldName);
                stringBuilder.append(fieldWhere).append(" LIKE ? ");
                queryParams.add("%" + SQLWildcardUtil.escape(dataSearchCondition) + "%");
                break;
            case CHECKBOX:// 复选框
                List<Object> values = new ArrayList<Object>();
                boolean hasValue = false;
                // The term is matched against the checkbox labels: a term contained in the
                // unchecked label adds 0, in the checked label adds 1; matching neither adds 2,
                // which neither branch produces, and each value gets its own "?".
                if (CAPBusinessEnum.CheckBoxEnum.UN_CHECK.getDisplay().contains(dataSearchCondition)) {
                    values.add(0);
                    hasValue = true;
                }
                if (CAPBusinessEnum.CheckBoxEnum.CHECK.getDisplay().contains(dataSearchCondition)) {
                    values.add(1);
                    hasValue = true;
                }
                if (!hasValue) {
                    values.add(2);
                }
                stringBuilder.append(fieldName).append(" IN (");
                int j = values.size();
                for (int i = 0; i < j; i++) {
                    if (i == (j - 1)) {
                        stringBuilder.append("?");
                    } else {
                        stringBuilder.append("?,");
                    }
                    queryParams.add(values.get(i));
                }
                stringBuilder.append(")");
                break;
            default:
                // Other input types add the always-true " 1 = 1 ", so the search term does not
                // filter them.
                stringBuilder.append(" 1 = 1 ");
        }
        stringBuilder.append(")");
        formQueryWhereClause.setAllSqlClause(stringBuilder.toString());
        formQueryWhereClause.setQueryParams(queryParams);
        return formQueryWhereClause;
    }

    /**
     * Wraps a column in the database's date-to-text conversion: day precision for date fields and
     * minute precision for date-time fields, e.g. MySQL gives DATE_FORMAT(t.f,'%Y-%m-%d'). Other
     * input types return an empty string.
     */
    private String formatDateTimeCondition(String inputType, String fieldName) {
        StringBuilder dateFormat = new StringBuilder();
        if (FormFieldComEnum.EXTEND_DATE.getKey().equals(inputType)) {
            if (ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()) {// oracle & dm 数据库
                dateFormat.append("TO_CHAR(").append(fieldName).append(",'yyyy-MM-dd')");
            } else if (ReportDBUtils.isSQLServerRuntime()) {// sqlserver数据库
                dateFormat.append("CONVERT(varchar(100), ").append(fieldName).append(", 23)");
            } else if(ReportDBUtils.isPostgreSQLRuntime()) {  // postgresql数据库
                dateFormat.append("TO_CHAR(").append(fieldName).append(",'YYYY-MM-DD')");
            } else {// mysql数据库
                dateFormat.append("DATE_FORMAT(").append(fieldName).append(",'%Y-%m-%d')");
            }
        } else if (FormFieldComEnum.EXTEND_DATETIME.getKey().equals(inputType)) {
            if (ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()) {// oracle & dm 数据库
                dateFormat.append("TO_CHAR(").append(fieldName).append(",'yyyy-MM-dd hh24:mi')");
            } else if (ReportDBUtils.isSQLServerRuntime()) {// sqlserver数据库
                dateFormat.append("SUBSTRING(CONVERT(varchar(100),").append(fieldName).append(",120),1,16)");
            } else if(ReportDBUtils.isPostgreSQLRuntime()) {  // postgresql数据库
                dateFormat.append("TO_CHAR(").append(fieldName).append(",'YYYY-MM-DD HH24:MI')");
            } else {// mysql数据库
                dateFormat.append("DATE_FORMAT(").append(fieldName).append(",'%Y-%m-%d %H:%i')");
            }
        }
        return dateFormat.toString();
    }

    public void setEnumManagerNew(EnumManager enumManagerNew) {
        this.enumManagerNew = enumManagerNew;
    }

    /**
     * Overrides the base setter so the DAO is stored in this class's own field, which the SQL
     * queries here read.
     */
    @Override
    public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
        this.cap4FormDataDAO = cap4FormDataDAO;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    /**
     * Wires the form manager that receives the right ids registered while buttons are filtered.
     */
    public void setCapFormManager(CAPFormManager capFormManager) {
        this.capFormManager = capFormManager;
    }

}
