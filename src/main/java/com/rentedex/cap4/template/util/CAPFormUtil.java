/*
 * Static helpers that turn form metadata and form data into the plain maps and lists a form page
 * uses, and that rebuild form data beans from incoming maps or JSON. Search-bar and report filters
 * become maps with option lists and defaults. Enum fields expand into option lists, and their
 * image attachments are cached per thread. Relation and trigger fields yield drill-through info
 * and can grant the current user access to the target data. Several helpers keep state in a master
 * bean's extra map, such as per-field enum ids, per-row permissions and relation records, which
 * later calls read back.
 */
package com.rentedex.cap4.template.util;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.apps.open.api.BusinessOpenApi;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean.ShowPosition;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCustomCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.formula.CustomSelectEnums.DateTime4CustomSelect;
import com.rentedex.cap4.form.modules.engin.formula.CustomSelectEnums.SystemVar4CustomSelect;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums.FormulaVar;
import com.rentedex.cap4.form.modules.engin.relation.CAP4FormRelationActionManager;
import com.rentedex.cap4.form.po.CAPFormRelationRecord;
import com.rentedex.cap4.form.po.CAPFormTriggerSourceRecord;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.TrueOrFalseEnum;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.constants.Constants;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.lbs.manager.LbsManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.report.engine.api.ReportConstants;
import com.rentedex.ctp.report.engine.api.bo.FilterFieldBO;
import com.rentedex.ctp.report.engine.api.interfaces.CustomEnumHandler;
import com.rentedex.ctp.report.engine.api.interfaces.CustomEnumHandler.ReportEnum;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.v3x.common.security.AccessControlBean;
import com.rentedex.v3x.system.util.WaterMarkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

public class CAPFormUtil {

	private static final Log LOGGER = CtpLogFactory.getLog(CAPFormUtil.class);

	// 匹配JSON中以科学计数法表示的数值
	private static final Pattern structPattern = Pattern.compile("(\"[^\"]+\":)(\\d+\\.\\d+)?E(\\+|\\-)(\\d+)");

	// 查询条件默认的日期枚举
	private static final List<DateTime4CustomSelect> DEFAULT_DATE_ENUMS = new ArrayList<DateTime4CustomSelect>();

	/**
	 * Context-relative URLs of extension files found by getExtendFilePath; every caller receives
	 * this same synchronized list object rather than a copy.
	 */
	private static final List<String> extendFilePaths = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Becomes true once getExtendFilePath has walked the extension folder; while it is true that
	 * method returns extendFilePaths without reading the disk.
	 */
	private static AtomicBoolean scanFlag = new AtomicBoolean(false);

	/**
	 * Suffix appended to a department's display name when the default is one of three current-user
	 * department system variables, alongside the |1 flag that getFilterField adds to the stored
	 * department id.
	 */
	private static final String NOT_INCLUDE_CHILD = "(不包含子部门)";

	/**
	 * Thread-context key under which getFieldEnumJSON keeps a map from enum image id to its
	 * Attachment, so repeated enum lookups on one thread fetch each image attachment only once.
	 */
	private static final String ENUM_IMAGE_ATTACHMENT = "enumImageAttachment";

	/**
	 * Middle segment of the keys built by getFieldEnumIdKey for the per-field enum ids stored in a
	 * master bean's fieldEnumIdMap.
	 */
	private static final String FIELD_ENUM_ID = "fieldEnumId";

	/**
	 * Extra-attribute name on a master bean whose map holds field permissions keyed by field name
	 * or by field name and sub-row id; getFormAuthViewFieldBean checks this map first.
	 */
	private static final String APART_AUTH_MAP = "apartAuthMap";

	/**
	 * Id and enumValue given to a date filter option that carries its own explicit start and end
	 * time instead of a named preset.
	 */
	private static final String DATE_CUSTOM = "date_custom";

	static {
		// Default date presets for filters, in the order getDefaultTimeEnum emits them: this year,
		// season, month, week, today, then previous month.
		DEFAULT_DATE_ENUMS.add(DateTime4CustomSelect.date_thisyear);
		DEFAULT_DATE_ENUMS.add(DateTime4CustomSelect.date_thisSeason);
		DEFAULT_DATE_ENUMS.add(DateTime4CustomSelect.date_thisMonth);
		DEFAULT_DATE_ENUMS.add(DateTime4CustomSelect.date_thisWeek);
		DEFAULT_DATE_ENUMS.add(DateTime4CustomSelect.date_today);
		DEFAULT_DATE_ENUMS.add(DateTime4CustomSelect.date_preMonth);
	}

	/**
	 * 将表单数据中FormSubDataBean转化成Map<子表表名,子表ID集合> 注意：传入为空时返回null
	 *
	 * @param tableName2SubBeans
	 *            子表表名到子表数据的映射
	 * @return
	 */
	public static Map<String, List<Long>> getTableName2FormSubDataBeanIds(Map<String, List<FormDataSubBean>> tableName2SubBeans) {
		// Returns null, not an empty map, when the input is null or empty, so callers must check
		// for null.
		Map<String, List<Long>> result = null;
		if (tableName2SubBeans == null || tableName2SubBeans.isEmpty()) {
			return result;
		}
		result = new HashMap<String, List<Long>>();
		for (Iterator<String> iterator = tableName2SubBeans.keySet().iterator(); iterator.hasNext(); ) {
			String tableName = iterator.next();
			// A table whose row list is null or empty gets no key at all in the result.
			if (tableName2SubBeans.get(tableName) == null || tableName2SubBeans.get(tableName).isEmpty()) {
				continue;
			}
			List<Long> list = new ArrayList<Long>();
			for (FormDataSubBean formDataSubBean : tableName2SubBeans.get(tableName)) {
				// Null rows are dropped; a table whose rows are all null still maps to an empty id
				// list.
				if (formDataSubBean == null) {
					continue;
				}
				// 收集子表数据id
				list.add(formDataSubBean.getId());
			}
			result.put(tableName, list);
		}
		return result;
	}

	/**
	 * 获取表单权限
	 *
	 * @param formDataMasterBean
	 * @param rightId
	 * @return
	 */
	public static FormAuthViewBean getFormAuthViewBean(FormBean formBean, FormDataMasterBean formDataMasterBean, Long rightId) {
		FormAuthViewBean formAuthViewBean = null;
		// A view permission bean stored on the master data under viewRight takes precedence over
		// the one looked up by rightId.
		if (formDataMasterBean.getExtraMap().containsKey("viewRight")) {
			formAuthViewBean = (FormAuthViewBean) formDataMasterBean.getExtraAttr("viewRight");
		}
		// Also reached when viewRight is present but holds null, so a null override falls back to
		// the form's own permission view.
		if (null == formAuthViewBean) {
			formAuthViewBean = formBean.getAuthViewBeanById(rightId);
		}
		return formAuthViewBean;
	}

	/**
	 * 权限获取
	 *
	 * @param formAuthViewBean
	 * @param formFieldBean
	 * @param formDataMasterBean
	 * @param subId
	 * @return
	 */
	public static FormAuthViewFieldBean getFormAuthViewFieldBean(FormAuthViewBean formAuthViewBean, FormFieldBean formFieldBean, FormDataMasterBean formDataMasterBean, String subId) {
		String fieldKey = formFieldBean.getName();
		// For a sub-table row the lookup key is the field name, an underscore and the row id:
		// field0005 with subId 123 gives field0005_123; a blank subId keeps just the field name.
		if (null != subId && Strings.isNotBlank(subId)) {
			fieldKey = fieldKey + "_" + subId;
		}
		FormAuthViewFieldBean formAuthViewFieldBean = null;
		// Per-row permissions stored on the master data win over the view's permission for the
		// field.
		Map<String, FormAuthViewFieldBean> apartAuthMap = (Map<String, FormAuthViewFieldBean>) formDataMasterBean.getExtraAttr(APART_AUTH_MAP);
		if (apartAuthMap != null) {
			formAuthViewFieldBean = apartAuthMap.get(fieldKey);
		}
		// Falls back to the view's permission for the bare field name when the split map is
		// missing or has no entry for the key.
		if (formAuthViewFieldBean == null) {
			formAuthViewFieldBean = formAuthViewBean.getFormAuthorizationField(formFieldBean.getName());
		}
		return formAuthViewFieldBean;
	}

	/**
	 * 获取扩展文件的路径
	 *
	 * @return
	 */
	public static List<String> getExtendFilePath() {
		// After the first completed scan the cached list is returned and the directory is not read
		// again, so plugin files added later are not picked up.
		if (scanFlag.get()) {
			return extendFilePaths;
		}
		// Builds <application folder>/common/cap4/extend with the platform separator for disk
		// access, while the URL prefix below always uses forward slashes.
		String extendSuffix = new StringBuilder(File.separator).append("common").append(File.separator).append("cap4").append(File.separator).append("extend").toString();
		String extendPath = SystemEnvironment.getApplicationFolder() + extendSuffix;
		String extendContextPath = SystemEnvironment.getContextPath() + "/common/cap4/extend/";

		File extend = new File(extendPath);
		// Creating the directory when absent lets a first run proceed with an empty listing.
		if (!extend.exists()) {
			extend.mkdirs();
		}

		File[] pluginFiles = extend.listFiles();
		// Only top-level entries named exactly like an installed plugin and that are directories
		// contribute; loose files and unknown names are ignored.
		for (File file : pluginFiles) {
			String fileName = file.getName();
			if (AppContext.hasPlugin(fileName)) {// 是否存在该插件
				if (file.isDirectory()) {
					File[] extendFiles = file.listFiles();
					for (File file1 : extendFiles) {
						// Each entry inside a plugin folder becomes a URL: with context path /ctx,
						// plugin folder p1 and file a.js the entry is
						// /ctx/common/cap4/extend/p1/a.js. Nested directories are added as single
						// entries and are not walked.
						extendFilePaths.add(extendContextPath + fileName + "/" + file1.getName());
					}
				}
			}
		}
		// Set only after every entry has been added, which is what switches later calls to the
		// cached path.
		scanFlag.set(true);
		return extendFilePaths;
	}

	/**
	 * 根据表单数据ID获取流程的协同ID
	 *
	 * @param flowInfo
	 * @return
	 * @throws BusinessException
	 */
	public static Map<String, Object> getFlowInfo(Map<String, Object> flowInfo) throws BusinessException {
		CollaborationApi collaborationApi = (CollaborationApi) AppContext.getBean("collaborationApi");
		Map<String, Object> result = new HashMap<String, Object>();
		// The formMasterDataId value is turned into a string and parsed as a long, so it may
		// arrive as a number or a numeric string; a missing key becomes "null" and fails to parse.
		String formMasterDataId = String.valueOf(flowInfo.get("formMasterDataId"));
		ColSummary colSummary = collaborationApi.getColSummaryByFormRecordId(Long.parseLong(formMasterDataId));
		// Only the collaboration summary id is returned, as a string under summaryId.
		result.put("summaryId", String.valueOf(colSummary.getId()));
		return result;
	}
	/**
	 * 将字段转成Map
	 *
	 * @param filterFieldBOS
	 * @return
	 * @throws BusinessException
	 */
	public static List<Map<String, Object>> getReportFilterFields(List<FilterFieldBO> filterFieldBOS, Map<String, Map<String, Object>> defaultValueMap) throws BusinessException {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// A null field list yields an empty list. defaultValueMap is read for every field when its
		// defaultValue is filled, so it must not be null.
		if (filterFieldBOS != null) {
			ReportApi reportApi = (ReportApi) AppContext.getBean("reportApi");
			EnumManager enumManager = (EnumManager) AppContext.getBean("enumManagerNew");
			// Each field's defaults are looked up under the alias table name, an underscore and
			// the field name, e.g. t1_amount.
			for (FilterFieldBO filterFieldBO : filterFieldBOS) {
				// 在报表查询里面控件的设置
				String fieldKey = filterFieldBO.getAliasTableName() + "_" + filterFieldBO.getName();
				Map<String, Object> filterFieldJsonObject = new HashMap<String, Object>();
				// 对应的控件类型
				String inputType = filterFieldBO.getFieldComType();
				// 枚举类型
				List<Map<String, Object>> enums = new ArrayList<Map<String, Object>>();
				// Image enum, select, radio and custom enum controls get their options from the
				// report API; date and datetime get presets; any other type gets an empty enums
				// list.
				if (ReportConstants.FieldComType.IMAGEENUM.getComName().equals(inputType)
						|| ReportConstants.FieldComType.SELECT.getComName().equals(inputType) || ReportConstants.FieldComType.RADIO.getComName().equals(inputType)
						|| ReportConstants.FieldComType.CUSTOMENUM.getComName().equals(inputType)) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("category", filterFieldBO.getCategory());
					// 表名称
					params.put("tableName", filterFieldBO.getTableName());
					// 字段实际名称
					params.put("name", filterFieldBO.getOrginalName());
					// 枚举ID
					params.put("enumId", String.valueOf(filterFieldBO.getEnumId()));
					params.put("fieldComType", inputType);
					params.put("properties", filterFieldBO.getProperties());
					// The query passes the field's category, real table and column, enum id,
					// control type and properties so the report layer can resolve the matching
					// option set.
					List<ReportEnum> tempEnums = reportApi.findEnums(params);
					for (ReportEnum tempEnum : tempEnums) {
						Map<String, Object> enumObject = new HashMap<String, Object>();
						enumObject.put("id", tempEnum.getId());
						enumObject.put("showValue", tempEnum.getName());
						enumObject.put("enumValue", tempEnum.getValue());
						// 存在图片的情况
						if (ReportConstants.FieldComType.IMAGEENUM.getComName().equals(inputType)) {
							// 显示出来图片的路径
							CtpEnumItem ctpEnumItem = enumManager.getCtpEnumItem(Long.valueOf(tempEnum.getId()));
							// Image enum options also carry a URL to the image of the enum item
							// whose id the report enum returned, with the CSRF suffix appended.
							enumObject.put("url",
									SystemEnvironment.getContextPath() + "/fileUpload.do?method=showRTE&fileId=" + ctpEnumItem.getImageId() + "&type=image" + Functions.csrfSuffix());
						}
						enums.add(enumObject);
					}
				} else if (ReportConstants.FieldComType.DATETIME.getComName().equals(inputType)) {
					// Datetime filters start from the default presets formatted to minutes.
					enums = getDefaultTimeEnum(FormFieldComEnum.EXTEND_DATETIME);

					// When a default exists for this field, a custom range entry using its
					// startTime and endTime is added, labelled with the field's display name.
					if (defaultValueMap.get(fieldKey) != null) {
						Map<String, Object> tempEnum = new HashMap<String, Object>();
						tempEnum.put("id", DATE_CUSTOM);
						tempEnum.put("showValue", filterFieldBO.getAliasDisplay());
						tempEnum.put("enumValue", DATE_CUSTOM);
						tempEnum.put("startTime", defaultValueMap.get(fieldKey).get("startTime"));
						tempEnum.put("endTime", defaultValueMap.get(fieldKey).get("endTime"));

						// Index 0 puts the configured default range ahead of all presets in the
						// option list.
						enums.add(0, tempEnum);
					}
				} else if (ReportConstants.FieldComType.DATE.getComName().equals(inputType)) {
					// Date filters use the same presets formatted to the day, with the same
					// optional custom entry in front.
					enums = getDefaultTimeEnum(FormFieldComEnum.EXTEND_DATE);

					if (defaultValueMap.get(fieldKey) != null) {
						Map<String, Object> tempEnum = new HashMap<String, Object>();
						tempEnum.put("id", DATE_CUSTOM);
						tempEnum.put("showValue", filterFieldBO.getAliasDisplay());
						tempEnum.put("enumValue", DATE_CUSTOM);
						tempEnum.put("startTime", defaultValueMap.get(fieldKey).get("startTime"));
						tempEnum.put("endTime", defaultValueMap.get(fieldKey).get("endTime"));

						enums.add(0, tempEnum);
					}
				}
				filterFieldJsonObject.put("enums", enums);
				filterFieldJsonObject.put("tableName", filterFieldBO.getTableName());
				filterFieldJsonObject.put("aliasTableName", filterFieldBO.getAliasTableName());
				filterFieldJsonObject.put("inputType", inputType);
				filterFieldJsonObject.put("fieldType", filterFieldBO.getDbType());
				filterFieldJsonObject.put("name", filterFieldBO.getName());
				filterFieldJsonObject.put("display", filterFieldBO.getAliasDisplay());
				// Fields without a configured default get an empty map rather than null.
				filterFieldJsonObject.put("defaultValue", defaultValueMap.get(fieldKey) == null ? new HashMap<String, Object>() : defaultValueMap.get(fieldKey));
				result.add(filterFieldJsonObject);
			}
		}
		return result;
	}

	/**
	 * Builds one option per entry of DEFAULT_DATE_ENUMS, using the preset key as both id and
	 * enumValue and its text as showValue; the range comes from getTimeValue, index 0 as start and
	 * index 1 as end, formatted by getFormatDate.
	 */
	private static List<Map<String, Object>> getDefaultTimeEnum(FormFieldComEnum formFieldComEnum) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (DateTime4CustomSelect dateTime4CustomSelect : DEFAULT_DATE_ENUMS) {
			Map<String, Object> tempEnum = new HashMap<String, Object>();
			tempEnum.put("id", dateTime4CustomSelect.getKey());
			tempEnum.put("showValue", dateTime4CustomSelect.getText());
			tempEnum.put("enumValue", dateTime4CustomSelect.getKey());

			Date[] datas = DateTime4CustomSelect.getEnumByKey(dateTime4CustomSelect.getKey()).getTimeValue();
			tempEnum.put("startTime", getFormatDate(formFieldComEnum, datas[0]));
			tempEnum.put("endTime", getFormatDate(formFieldComEnum, datas[1]));
			result.add(tempEnum);
		}
		return result;
	}

	private static String getFormatDate(FormFieldComEnum formFieldComEnum, Date date) {
		String formatDate = "";
		// Only the two date control types are formatted; any other control type yields an empty
		// string.
		switch (formFieldComEnum) {
			case EXTEND_DATETIME:
				formatDate = DateUtil.format(date, "yyyy-MM-dd HH:mm");
				break;
			case EXTEND_DATE:
				formatDate = DateUtil.format(date, "yyyy-MM-dd");
				break;
			default:
				break;
		}
		return formatDate;
	}

	/**
	 * 将字段转成Map
	 * @param formBean 表单中的字段
	 * @param searchFields 搜索栏
	 * @return
	 * @throws BusinessException
	 */
	public static List<Map<String, Object>> getFilterFields(FormBean formBean, List<SimpleObjectBean> searchFields) throws BusinessException {
		List<Map<String, Object>> filterFields = new ArrayList<Map<String, Object>>();
		// Null or empty search fields give an empty list.
		if (searchFields != null && !searchFields.isEmpty()) {
			for (SimpleObjectBean simpleObjectBean : searchFields) {
				// 获取主表或者子表中对应的字段
				FormFieldBean formFieldBean = FormSearchUtil.getFormFieldBean(formBean, simpleObjectBean);
				// Search items that do not resolve to a main or sub-table field are skipped, so
				// the result can be shorter than the input.
				if(null==formFieldBean) {
					continue;
				}
				Map<String, Object> filterField = getFilterField(formFieldBean, simpleObjectBean);
				filterFields.add(filterField);
			}
		}
		return filterFields;
	}

	/**
	 * 将字段转成Map
	 *
	 * @param formFieldBean
	 * @return
	 * @throws BusinessException
	 */
	public static Map<String, Object> getFilterField(FormFieldBean formFieldBean, SimpleObjectBean simpleObjectBean) throws BusinessException {
		OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
		// 默认使用字段显示名称，查询项名称与之不同时使用查询项的名称覆盖
		String displayName = formFieldBean.getDisplay();
		// 取查询项名称中括号内的内容作为显示名称
		if (simpleObjectBean.getValue() != null && !displayName.equals(simpleObjectBean.getValue()) && simpleObjectBean.getValue().indexOf("(") > -1) {
			// When the search item's value differs from the field display and contains an opening
			// parenthesis, the text between the first ( and the first ) becomes the label: value
			// Orders(Amount) gives Amount.
			displayName = simpleObjectBean.getValue().substring(simpleObjectBean.getValue().indexOf("(") + 1, simpleObjectBean.getValue().indexOf(")"));
		}
		// 对应的控件类型
		String inputType = formFieldBean.getInputType();
		Map<String, Object> filterField = new HashMap<String, Object>();
		// 表的实际名称
		filterField.put("tableName", formFieldBean.getOwnerTableName());
		// 表的显示名称
		filterField.put("aliasTableName", formFieldBean.getOwnerTableName());
		// 字段类型
		filterField.put("fieldType", formFieldBean.getFieldType());
		// 字段实际名称
		filterField.put("name", formFieldBean.getName());
		// 字段显示名称
		filterField.put("display", displayName);
		// Defaults come from the JSON in the search item's defaultValJOSN attribute; when it
		// parses to null an empty map is used, so the branches below can read keys without null
		// checks.
		Map<String, Object> defaultValueJson = (Map<String, Object>) JSONUtil.parseJSONString(simpleObjectBean.getExtAttr("defaultValJOSN"), Map.class);
		// 扩展属性中没有值时
		if (defaultValueJson == null) {
			defaultValueJson = new HashMap<String, Object>();
		}
		Map<String, Object> defaultValue = new HashMap<String, Object>();
		// 枚举类型
		List<Map<String, Object>> enums = new ArrayList<Map<String, Object>>();
		// Workflow status fields are always shown as custom enums whatever their own control type,
		// with options from the custom enum handler asked for a process form.
		if (Enums.MasterTableField.state.getKey().equals(formFieldBean.getName())
				|| Enums.MasterTableField.ratifyflag.getKey().equals(formFieldBean.getName())
				|| Enums.MasterTableField.finishedflag.getKey().equals(formFieldBean.getName())) {
			inputType = ReportConstants.FieldComType.CUSTOMENUM.getComName();
			// 流程状态类字段使用自定义枚举
			CustomEnumHandler customEnumHandler = (CustomEnumHandler) AppContext.getBean("cap4FormCustomEnumHandler");
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("formType", Enums.FormType.processesForm.getKey());
			List<ReportEnum> tempEnums = customEnumHandler.values(formFieldBean.getOwnerTableName(), formFieldBean.getName(), properties);		
			for (ReportEnum tempEnum : tempEnums) {
				Map<String, Object> enumObject = new HashMap<String, Object>();
				enumObject.put("id", tempEnum.getId());
				enumObject.put("showValue", tempEnum.getName());
				enumObject.put("enumValue", tempEnum.getValue());
				enums.add(enumObject);
			}
			// This branch sets enums only; the result has no defaultValue entry for these fields.
			filterField.put("enums", enums);
		} else {
			// Every other field is dispatched by its control type, and each case sets both
			// defaultValue and enums.
			FormFieldComEnum formFieldComEnum = FormFieldComEnum.getEnumByKey(inputType);
			switch (formFieldComEnum) {
				case EXTEND_DATETIME:
					// A configured datetime option list lives under dateTimeYzxxValue.rightArray;
					// when absent the default presets are used instead.
					Map<String, Object> dateTimeYzxxValueJson = (Map<String, Object>) defaultValueJson.get("dateTimeYzxxValue");
					if (dateTimeYzxxValueJson != null) {
						List<Map<String, Object>> rightArray = (List<Map<String, Object>>) dateTimeYzxxValueJson.get("rightArray");

						for (Map<String, Object> rightObject : rightArray) {
							Map<String, Object> tempEnum = new HashMap<String, Object>();
							tempEnum.put("id", rightObject.get("value"));
							tempEnum.put("showValue", rightObject.get("name"));
							tempEnum.put("enumValue", rightObject.get("value"));

							// A non-system option stores its own range as start|end: value A|B
							// yields startTime A and endTime B, and its id and enumValue are
							// replaced by date_custom.
							if ("false".equals(String.valueOf(rightObject.get("isSystemVar")))) {
								String[] datas = String.valueOf(rightObject.get("value")).split("\\|");
								tempEnum.put("startTime", datas[0]);
								tempEnum.put("endTime", datas[1]);
								tempEnum.put("id", DATE_CUSTOM);
								tempEnum.put("enumValue", DATE_CUSTOM);
							} else {
								// A system option's value is a preset key whose range comes from
								// getTimeValue, formatted to minutes.
								String enumKey = String.valueOf(rightObject.get("value"));
								Date[] datas = DateTime4CustomSelect.getEnumByKey(enumKey).getTimeValue();
								tempEnum.put("startTime", DateUtil.format(datas[0], "yyyy-MM-dd HH:mm"));
								tempEnum.put("endTime", DateUtil.format(datas[1], "yyyy-MM-dd HH:mm"));
							}
							enums.add(tempEnum);
						}
					} else {
						// 系统默认的情况下
						enums = getDefaultTimeEnum(formFieldComEnum);
					}
					// 默认值
					if (enums.size() >= 1) {
						// Only when defaultCheckFirst is the string 1 does the first option become
						// the default, with its enumValue copied into both value and showValue2
						// and its range into startTime and endTime.
						if (defaultValueJson.get("defaultCheckFirst") != null && "1".equals(defaultValueJson.get("defaultCheckFirst"))) {
							Map<String, Object> firstJson = enums.get(0);
							defaultValue.put("value", firstJson.get("enumValue"));
							defaultValue.put("showValue", firstJson.get("showValue"));
							defaultValue.put("showValue2", firstJson.get("enumValue"));
							defaultValue.put("startTime", firstJson.get("startTime"));
							defaultValue.put("endTime", firstJson.get("endTime"));
						}
					}
					filterField.put("defaultValue", defaultValue);
					filterField.put("enums", enums);
					break;
				case EXTEND_DATE:
					// Date fields read the same dateTimeYzxxValue key as datetime fields and
					// differ only in formatting system presets to the day.
					Map<String, Object> dateYzxxValueJson = (Map<String, Object>) defaultValueJson.get("dateTimeYzxxValue");
					if (dateYzxxValueJson != null) {
						List<Map<String, Object>> rightArray = (List<Map<String, Object>>) dateYzxxValueJson.get("rightArray");

						for (Map<String, Object> rightObject : rightArray) {
							Map<String, Object> tempEnum = new HashMap<String, Object>();
							tempEnum.put("showValue", rightObject.get("name"));
							tempEnum.put("id", rightObject.get("value"));
							tempEnum.put("enumValue", rightObject.get("value"));
							if ("false".equals(String.valueOf(rightObject.get("isSystemVar")))) {
								String[] datas = String.valueOf(rightObject.get("value")).split("\\|");
								tempEnum.put("startTime", datas[0]);
								tempEnum.put("endTime", datas[1]);
								tempEnum.put("id", DATE_CUSTOM);
								tempEnum.put("enumValue", DATE_CUSTOM);
							} else {
								String enumKey = String.valueOf(rightObject.get("value"));
								Date[] datas = DateTime4CustomSelect.getEnumByKey(enumKey).getTimeValue();
								tempEnum.put("startTime", DateUtil.format(datas[0], "yyyy-MM-dd"));
								tempEnum.put("endTime", DateUtil.format(datas[1], "yyyy-MM-dd"));
							}
							enums.add(tempEnum);
						}
					} else {
						// 系统默认的情况下
						enums = getDefaultTimeEnum(formFieldComEnum);
					}
					// 默认值
					if (enums.size() >= 1) {
						if (defaultValueJson.get("defaultCheckFirst") != null && "1".equals(defaultValueJson.get("defaultCheckFirst"))) {
							Map<String, Object> firstJson = enums.get(0);
							defaultValue.put("value", firstJson.get("enumValue"));
							defaultValue.put("showValue", firstJson.get("showValue"));
							defaultValue.put("showValue2", firstJson.get("enumValue"));
							defaultValue.put("startTime", firstJson.get("startTime"));
							defaultValue.put("endTime", firstJson.get("endTime"));
						}
					}
					filterField.put("defaultValue", defaultValue);
					filterField.put("enums", enums);
					break;
				case SELECT:
				case RADIO:
					// 搜索枚举获取枚举内容
					filterField.put("defaultValue", defaultValue);
					// Select and radio options come from getFieldEnumJSON in filter mode, so only
					// items flagged for query output are listed and no master or sub data is
					// needed.
					filterField.put("enums", getFieldEnumJSON(formFieldBean, null, null, true));
					break;
				case IMAGE_SELECT:
				case IMAGE_RADIO:
					filterField.put("defaultValue", defaultValue);
					filterField.put("enums", getFieldEnumJSON(formFieldBean, null, null, true));
					break;
				case TEXT:
				case TEXTAREA:
					// 默认值获取
					if (defaultValueJson.get("isSettingDefaultVal") != null) {
						// Defaults apply only when isSettingDefaultVal is the string true.
						if ("true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
							String defaultVal = (String) defaultValueJson.get("defaultVal");
							// 自定义的默认值
							if ("extend".equals(defaultValueJson.get("defaultType"))) {
								// For an extend default, defaultVal is a variable key; its
								// displayed value comes from the matching formula variable, and a
								// matching custom system variable overrides it. A key matching
								// neither gives an empty value.
								String showValue = "";
								FormulaVar formulaVar = FormulaVar.getEnumByKey(defaultVal);
								SystemVar4CustomSelect systemVar4CustomSelect = SystemVar4CustomSelect.getEnumByKey(defaultVal);
								if (formulaVar != null) {
									showValue = formulaVar.getValue();
								}
								// 系统自定义默认值优先，同样的key，枚举不显示
								if (systemVar4CustomSelect != null) {
									showValue = systemVar4CustomSelect.getIdValue();
								}
								// value and showValue hold the resolved variable, while showValue2
								// keeps the key itself.
								defaultValue.put("value", showValue);
								defaultValue.put("showValue", showValue);
								defaultValue.put("showValue2", defaultVal);
							} else {
								// A literal default fills all three slots unchanged.
								defaultValue.put("value", defaultVal);
								defaultValue.put("showValue", defaultVal);
								defaultValue.put("showValue2", defaultVal);
							}
						}
					}
					filterField.put("defaultValue", defaultValue);
					filterField.put("enums", enums);
					break;
				case EXTEND_MEMBER:
				case EXTEND_MULTI_MEMBER:
					// Member defaults follow the same extend-or-manual split; both produce value
					// as comma-joined Member|id items and showValue as the members' names in the
					// same order.
					if (defaultValueJson.get("isSettingDefaultVal") != null) {
						if ("true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
							if ("extend".equals(defaultValueJson.get("defaultType"))) {
								String defaultVal = (String) defaultValueJson.get("defaultVal");
								String showValue = "";
								FormulaVar formulaVar = FormulaVar.getEnumByKey(defaultVal);
								SystemVar4CustomSelect systemVar4CustomSelect = SystemVar4CustomSelect.getEnumByKey(defaultVal);
								if (formulaVar != null) {
									showValue = formulaVar.getValue();
								}
								// 系统自定义默认值优先，同样的key，枚举不显示
								if (systemVar4CustomSelect != null) {
									showValue = systemVar4CustomSelect.getIdValue();
								}
								// A variable that resolves to a blank value leaves defaultValue
								// empty.
								if (Strings.isNotBlank(showValue)) {
									String[] menberStringIds = showValue.split(",");
									StringBuilder sb = new StringBuilder();
									StringBuilder relaValueSb = new StringBuilder();
									// Each id is looked up and joined without a trailing comma:
									// ids 11,22 with names A and B give value Member|11,Member|22
									// and showValue A,B, while showValue2 is the variable key.
									for (int i = 0; i < menberStringIds.length; i++) {
										Long memberId = Long.valueOf(menberStringIds[i]);
										V3xOrgMember v3xOrgMember = orgManager.getMemberById(memberId);
										if (i == menberStringIds.length - 1) {
											sb.append(v3xOrgMember.getName());
											relaValueSb.append("Member|").append(memberId);
										} else {
											sb.append(v3xOrgMember.getName()).append(",");
											relaValueSb.append("Member|").append(memberId).append(",");
										}
									}
									defaultValue.put("value", relaValueSb.toString());
									defaultValue.put("showValue", sb.toString());
									defaultValue.put("showValue2", defaultVal);
								}
							} else {
								// 手动选择的人员
								StringBuilder showValueSb = new StringBuilder();
								StringBuilder sb = new StringBuilder();
								// Manual defaults read member ids from handOrgIds; here showValue2
								// equals value, unlike the extend branch.
								String value = (String) defaultValueJson.get("handOrgIds");
								// A single id without a comma takes its own path but yields the
								// same format as a one-element list.
								if (value.contains(",")) {
									String[] values = value.split(",");
									for (int i = 0; i < values.length; i++) {
										Long memberId = Long.valueOf(values[i]);
										V3xOrgMember v3xOrgMember = orgManager.getMemberById(memberId);
										if (i == values.length - 1) {
											sb.append("Member|").append(memberId);
											showValueSb.append(v3xOrgMember.getName());
										} else {
											sb.append("Member|").append(memberId).append(",");
											showValueSb.append(v3xOrgMember.getName()).append(",");
										}
									}
								} else {
									V3xOrgMember v3xOrgMember = orgManager.getMemberById(Long.valueOf(value));
									showValueSb.append(v3xOrgMember.getName());
									sb.append("Member|").append(value);
								}
								defaultValue.put("value", sb.toString());
								defaultValue.put("showValue", showValueSb.toString());
								defaultValue.put("showValue2", sb.toString());
							}
						}
					}
					filterField.put("defaultValue", defaultValue);
					filterField.put("enums", enums);
					break;
				case EXTEND_DEPARTMENT:
				case EXTEND_MULTI_DEPARTMENT:
					// Department defaults follow the member pattern with Department| prefixes,
					// plus a flag for three current-user department variables.
					if (defaultValueJson.get("isSettingDefaultVal") != null) {
						if ("true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
							if ("extend".equals(defaultValueJson.get("defaultType"))) {
								String defaultVal = (String) defaultValueJson.get("defaultVal");
								String showValue = "";
								FormulaVar formulaVar = FormulaVar.getEnumByKey(defaultVal);
								SystemVar4CustomSelect systemVar4CustomSelect = SystemVar4CustomSelect.getEnumByKey(defaultVal);
								if (formulaVar != null) {
									showValue = formulaVar.getValue();
								}
								// 系统自定义默认值优先，同样的key，枚举不显示
								if (systemVar4CustomSelect != null) {
									showValue = systemVar4CustomSelect.getIdValue();
								}
								if (Strings.isNotBlank(showValue)) {
									String[] departmentStringIds = showValue.split(",");
									StringBuilder sb = new StringBuilder();
									StringBuilder relaValueSb = new StringBuilder();
									for (int i = 0; i < departmentStringIds.length; i++) {
										String departmentId = departmentStringIds[i];
										V3xOrgDepartment v3xOrgDepartment = orgManager.getDepartmentById(Long.valueOf(departmentId));
										String departmentName = v3xOrgDepartment.getName();
										// For the three current-user department variables the
										// stored id becomes the variable value plus |1 and the
										// name gets NOT_INCLUDE_CHILD: variable value 33 gives
										// Department|33|1 and the department name with that
										// suffix.
										if (systemVar4CustomSelect != null) {
											switch (systemVar4CustomSelect) {
												case org_currentUserDepartmentId:
												case org_currentUserJZDeptId:
												case org_currentUserSuperiorDeptId:
													departmentId = showValue + "|1";
													departmentName = departmentName + NOT_INCLUDE_CHILD;
													break;
												default:
													break;
											}
										}
										if (i == departmentStringIds.length - 1) {
											sb.append(departmentName);
											relaValueSb.append("Department|").append(departmentId);
										} else {
											sb.append(departmentName).append(",");
											relaValueSb.append("Department|").append(departmentId).append(",");
										}
									}
									defaultValue.put("value", relaValueSb.toString());
									defaultValue.put("showValue", sb.toString());
									defaultValue.put("showValue2", defaultVal);
								}
							} else {
								// 手动选择的部门
								StringBuilder showValueSb = new StringBuilder();
								StringBuilder sb = new StringBuilder();

								// Manually chosen departments are stored without the |1 flag or
								// the name suffix.
								String value = (String) defaultValueJson.get("handOrgIds");
								if (value.contains(",")) {
									String[] values = value.split(",");
									for (int i = 0; i < values.length; i++) {
										Long departmentId = Long.valueOf(values[i]);
										V3xOrgDepartment v3xOrgDepartment = orgManager.getDepartmentById(departmentId);
										if (i == values.length - 1) {
											sb.append("Department|").append(departmentId);
											showValueSb.append(v3xOrgDepartment.getName());
										} else {
											sb.append("Department|").append(departmentId).append(",");
											showValueSb.append(v3xOrgDepartment.getName()).append(",");
										}
									}
								} else {
									V3xOrgDepartment v3xOrgDepartment = orgManager.getDepartmentById(Long.valueOf(value));
									showValueSb.append(v3xOrgDepartment.getName());
									sb.append("Department|").append(value);
								}
								defaultValue.put("value", sb.toString());
								defaultValue.put("showValue", showValueSb.toString());
								defaultValue.put("showValue2", sb.toString());
							}
						}
					}
					filterField.put("defaultValue", defaultValue);
					filterField.put("enums", enums);
					break;
				case EXTEND_ACCOUNT:
				case EXTEND_MULTI_ACCOUNT:
					// Account defaults follow the same two paths with Account| prefixes.
					if (defaultValueJson.get("isSettingDefaultVal") != null) {
						if ("true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
							if ("extend".equals(defaultValueJson.get("defaultType"))) {
								String defaultVal = (String) defaultValueJson.get("defaultVal");
								String showValue = "";
								FormulaVar formulaVar = FormulaVar.getEnumByKey(defaultVal);
								SystemVar4CustomSelect systemVar4CustomSelect = SystemVar4CustomSelect.getEnumByKey(defaultVal);
								if (formulaVar != null) {
									showValue = formulaVar.getValue();
								}
								// 系统自定义默认值优先，同样的key，枚举不显示
								if (systemVar4CustomSelect != null) {
									showValue = systemVar4CustomSelect.getIdValue();
								}
								if (Strings.isNotBlank(showValue)) {
									// Ids 5,6 for accounts X and Y give value Account|5,Account|6
									// and showValue X,Y.
									String[] accountStringIds = showValue.split(",");
									StringBuilder sb = new StringBuilder();
									StringBuilder relaValueSb = new StringBuilder();
									for (int i = 0; i < accountStringIds.length; i++) {
										Long accountId = Long.valueOf(accountStringIds[i]);
										V3xOrgAccount v3xOrgAccount = orgManager.getAccountById(accountId);
										if (i == accountStringIds.length - 1) {
											sb.append(v3xOrgAccount.getName());
											relaValueSb.append("Account|").append(accountId);
										} else {
											sb.append(v3xOrgAccount.getName()).append(",");
											relaValueSb.append("Account|").append(accountId).append(",");
										}
									}
									defaultValue.put("value", relaValueSb.toString());
									defaultValue.put("showValue", sb.toString());
									defaultValue.put("showValue2", defaultVal);
								}
							} else {
								// 手动选择的单位
								StringBuilder showValueSb = new StringBuilder();
								StringBuilder sb = new StringBuilder();
								// Manual account ids come from handOrgIds, which must be set
								// whenever the default is manual.
								String value = (String) defaultValueJson.get("handOrgIds");
								if (value.contains(",")) {
									String[] values = value.split(",");
									for (int i = 0; i < values.length; i++) {
										Long accountId = Long.valueOf(values[i]);
										V3xOrgAccount v3xOrgAccount = orgManager.getAccountById(accountId);
										if (i == values.length - 1) {
											sb.append("Account|").append(accountId);
											showValueSb.append(v3xOrgAccount.getName());
										} else {
											sb.append("Account|").append(accountId).append(",");
											showValueSb.append(v3xOrgAccount.getName()).append(",");
										}
									}
								} else {
									V3xOrgAccount v3xOrgAccount = orgManager.getAccountById(Long.valueOf(value));
									showValueSb.append(v3xOrgAccount.getName());
									sb.append("Account|").append(value);
								}
								defaultValue.put("value", sb.toString());
								defaultValue.put("showValue", showValueSb.toString());
								defaultValue.put("showValue2", sb.toString());
							}
						}
					}
					filterField.put("defaultValue", defaultValue);
					filterField.put("enums", enums);
					break;
				case CHECKBOX:
					if (defaultValueJson.get("isSettingDefaultVal") != null) {
						// Checkbox defaults are honoured only when defaultVal is 1; any other
						// value leaves the field without a default.
						if ("true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
							String defaultVal = (String) defaultValueJson.get("defaultVal");
							// 仅勾选值作为默认值
							if ("1".equals(defaultVal)) {
								defaultValue.put("value", defaultVal);
								defaultValue.put("showValue", defaultVal);
								defaultValue.put("showValue2", defaultVal);
							}
						}
					}
					filterField.put("defaultValue", defaultValue);
					filterField.put("enums", enums);
					break;
				default:
					// Other control types get an empty default and empty options.
					filterField.put("defaultValue", defaultValue);
					filterField.put("enums", enums);
					break;
			}
		}
		// Written last so that the custom enum override for status fields replaces the field's own
		// control type.
		filterField.put("inputType", inputType);
		return filterField;
	}

	/**
	 * 根据formId, masterDataId, subDataId, 地图的值(通过这个地图的ID获取这个地图的目前的值), formFieldBean 如果formFieldBean是地图，返回地图的新ID
	 *
	 * @param formId
	 * @param masterDataId
	 * @param subDataId
	 * @param subReference
	 * @param formFieldBean
	 * @return 如果formFieldBean是地图直接返回新的地图ID
	 */
	public static Long copyLBS(Long formId, Long masterDataId, Long subDataId, Long subReference, FormFieldBean formFieldBean) throws BusinessException {
		Long newSubReference = null;
		// 地图字段原值为null不复制
		if (subReference == null) {
			// A null source reference means the field had no value, so nothing is copied and null
			// is returned.
			return null;
		}
		// Non-map fields also return null; only map fields get a copy.
		if (formFieldBean.isMap()) {
			// 复制地图数据
			LbsManager lbsManager = (LbsManager) AppContext.getBean("lbsManager");
			// The copy gets a fresh id, which is what the method returns when the copy succeeds.
			newSubReference = UUIDLong.longUUID();
			Map<String, Object> lbsParams = new HashMap<String, Object>();
			lbsParams.put("lbsId", newSubReference);
			lbsParams.put("referenceFormId", formId);
			lbsParams.put("referenceFormMasterDataId", masterDataId);
			// The sub-row id is recorded only for fields in a sub-table row.
			if (null != subDataId) {
				lbsParams.put("referenceRecordId", subDataId);
			}
			// The form id is recorded as the template reference as well.
			lbsParams.put("referenceTemplateId", formId);
			lbsParams.put("referenceFieldName", formFieldBean.getName());
			try {
				lbsManager.lbsBaseCopy(subReference, lbsParams);
			} catch (BusinessException e) {
				// A copy failure is logged and reported as null instead of being thrown.
				LOGGER.error(e);
				newSubReference = null;
			}
		}
		return newSubReference;
	}

	/**
	 * 根据Map绑定信息组装FormDataMasterBean，Map中包含formId、主表数据、子表数据、附件及关联记录
	 *
	 * @param dataMap
	 * @return
	 */
	public static FormDataMasterBean structureFormDataBeanByJSON(Map<String, Object> dataMap) {
		FormDataMasterBean formDataMasterBean = null;
		// Null input gives null.
		if (dataMap == null) {
			return formDataMasterBean;
		}
		CAP4FormCacheManager cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
		// 表单的id
		Long formId = CAPParamUtil.getLong(dataMap, "formId");
		// 根据表单id获取表单
		FormBean formBean = cap4FormCacheManager.getForm(formId);
		// 组装主表数据结构
		FormTableBean masterTableBean = formBean.getMasterTableBean();
		// Master data is the map stored under the master table's name and must be present; its
		// four system date fields are then converted from strings to Date, staying null when
		// absent.
		Map<String, Object> masterData = (Map<String, Object>) dataMap.get(masterTableBean.getTableName());

		// 时间字段单独进行解析
		masterData.put(Enums.MasterTableField.start_date.getKey(),
				masterData.get(Enums.MasterTableField.start_date.getKey()) == null ? null : DateUtil.toDate(masterData.get(Enums.MasterTableField.start_date.getKey()).toString()));
		masterData.put(Enums.MasterTableField.ratify_date.getKey(),
				masterData.get(Enums.MasterTableField.ratify_date.getKey()) == null ? null : DateUtil.toDate(masterData.get(Enums.MasterTableField.ratify_date.getKey()).toString()));
		masterData.put(Enums.MasterTableField.modify_date.getKey(),
				masterData.get(Enums.MasterTableField.modify_date.getKey()) == null ? null : DateUtil.toDate(masterData.get(Enums.MasterTableField.modify_date.getKey()).toString()));
		masterData.put(Enums.MasterTableField.approve_date.getKey(),
				masterData.get(Enums.MasterTableField.approve_date.getKey()) == null ? null : DateUtil.toDate(masterData.get(Enums.MasterTableField.approve_date.getKey()).toString()));

		formDataMasterBean = new FormDataMasterBean(masterData, masterTableBean, new boolean[] { true });


		// 子表数据赋值

		List<FormTableBean> subTableBeans = formBean.getSubTableBean();
		// Every sub-table defined on the form gets a row list, even when the input has no rows for
		// it.
		for (FormTableBean formTableBean : subTableBeans) {
			// 构建子表数据的返回值FormDataSubBean
			List<Map<String, Object>> subDataList = CAPParamUtil.getParamsListByKey(dataMap, formTableBean.getTableName());
			List<FormDataSubBean> newBeans = new ArrayList<>();

			// Missing or empty sub data becomes a single blank row bound to the master bean.
			if(Strings.isEmpty(subDataList)) {
				// 没有子表数据时创建一条空行
				FormDataSubBean formDataSubBean = new FormDataSubBean(formTableBean, formDataMasterBean, new boolean[] { true });
				newBeans.add(formDataSubBean);
			}else {
				// 按数据创建子表行
				for(Map<String, Object> subData:subDataList) {
					FormDataSubBean formDataSubBean = new FormDataSubBean(subData, formTableBean, formDataMasterBean, new boolean[] { true });
					newBeans.add(formDataSubBean);
				}
			}
			// setSubData replaces any row list the master bean already held for that table.
			formDataMasterBean.setSubData(formTableBean.getTableName(), newBeans);
		}
		// Attachments are rebuilt from their map form and grouped by sub reference in the bean's
		// session attachments, appended to any list already stored for that reference.
		List<Map<String, String>> attachmentMaps = CAPParamUtil.getParamsListByKey(dataMap, "attachments");
		if(Strings.isNotEmpty(attachmentMaps)) {
			for(Map<String, String> map:attachmentMaps) {
				Attachment attachment = CAPAttachmentUtil.importAttachmentFromMap(map);
				List<Attachment> subReferenceAttachs = formDataMasterBean.getSessionAttachments(String.valueOf(attachment.getSubReference()));
				if (subReferenceAttachs == null) {
					subReferenceAttachs = new ArrayList<Attachment>();
				}
				subReferenceAttachs.add(attachment);
				formDataMasterBean.putSessionAttachments(String.valueOf(attachment.getSubReference()), subReferenceAttachs);
			}
		}
		// Relation records are rebuilt from their map form and stored under relationRecords in the
		// extra map; a missing or empty list leaves that key unset.
		List<Map<String, String>> relationRecordMaps = CAPParamUtil.getParamsListByKey(dataMap, "relationRecords");
		if(Strings.isNotEmpty(relationRecordMaps)) {
			List<CAPFormRelationRecord> capFormRelationRecords = new ArrayList<CAPFormRelationRecord>();
			for(Map<String, String> map:relationRecordMaps) {
				CAPFormRelationRecord capFormRelationRecord = new CAPFormRelationRecord();
				capFormRelationRecord.importFromDataMap(map);
				capFormRelationRecords.add(capFormRelationRecord);
			}
			formDataMasterBean.getExtraMap().put("relationRecords", capFormRelationRecords);
		}
		return formDataMasterBean;
	}

	/**
	 * 根据JSON绑定信息组装FormDataMasterBean
	 *
	 * @param dataJson
	 * @return
	 */
	public static FormDataMasterBean structureFormDataBeanByJSON(String dataJson) {
		// Blank JSON gives null.
		if (Strings.isBlank(dataJson)) {
			return null;
		}
		// Exponent notation is rewritten before parsing so large numbers reach the map as plain
		// digits.
		Map<String, Object> dataMap = (Map<String, Object>) JSONUtil.parseJSONString(formatDataBeanJSON(dataJson));
		return structureFormDataBeanByJSON(dataMap);
	}

	// 将科学计数法转换成正常
	private static String formatDataBeanJSON(String dataJson) {
		// Rewrites each key:mantissaE±exponent match in place and copies all other text through
		// appendReplacement and appendTail.
		Matcher m = structPattern.matcher(dataJson);
		StringBuffer sb = new StringBuffer("");
		while (m.find()) {
			String fieldName = m.group(1);
			String temp2 = m.group(2);
			String temp3 = m.group(3);
			String temp4 = m.group(4);

			// 超出双精度数指数范围的数值保持原样
			if (temp4.length() > String.valueOf(Double.MAX_EXPONENT).length() || Integer.parseInt(temp4) > Double.MAX_EXPONENT) {
				// Exponents longer than four digits or above Double.MAX_EXPONENT (1023) are left
				// as written; quoteReplacement keeps the matched text literal.
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
				continue;
			}

			// The decimal point is dropped from the mantissa digits.
			temp2 = temp2.replace(".", "");
			if (temp3 != null && "-".equals(temp3)) {
				temp2 = temp3 + temp2;
			}
			// Appends exponent minus one zeros: for "amount":1.5E+3 the digits 15 gain two zeros,
			// giving "amount":1500.
			for (int i = Integer.parseInt(temp4); i > 1; i--) {
				temp2 = temp2 + "0";
			}
			String replacement = fieldName + temp2;
			m.appendReplacement(sb, replacement);
		}
		// appendTail copies the text after the last match, so JSON without exponents passes
		// through unchanged.
		m.appendTail(sb);
		dataJson = sb.toString();
		return dataJson;
	}

	/**
	 * 从JSON数组绑定数据实例化一个表单数据对象。数组第一个元素为主表数据，其后的元素为子表表名到子表数据行列表的映射。
	 * 子表数据行中的id会被替换为新id，并按新旧id对应关系复制原数据的关联记录。
	 * @param formBean
	 *            含有此数据的form表单
	 * @param dataJson
	 *            表单主子表json数据
	 * @param formAuthViewBean
	 *            权限
	 * @return
	 */
	public static FormDataMasterBean structureFormDataBeanByJSON(FormBean formBean, String dataJson, FormAuthViewBean formAuthViewBean) {
		// The JSON must be an array: element 0 is the master row and each later element maps
		// sub-table names to row lists.
		List<Map<String, Object>> datalist = (List<Map<String, Object>>) JSONUtil.parseJSONString(formatDataBeanJSON(dataJson));
		// The source master id is read before formatMasterData can clear system fields, because
		// the relation records below are fetched by it.
		Map<String, Object> masterData = datalist.get(0);
		// 旧有数据id
		Long oldId = Long.parseLong(String.valueOf(masterData.get(Enums.MasterTableField.id.getKey())));
		// 子表id1:旧有数据，子表id2:新数据
		Map<Long, Long> subIdMapping = new HashMap<Long, Long>();
		// 清除不应复制的主表字段值
		formatMasterData(masterData, formBean, formAuthViewBean);
		// The id is removed from the map before the new master bean is built from it.
		masterData.remove(Enums.MasterTableField.id.getKey());
		// 创建主表对象
		FormDataMasterBean formDataMasterBean = new FormDataMasterBean(masterData, formBean.getMasterTableBean(), new boolean[] { true });

		List<FormTableBean> subTableList = formBean.getSubTableBean();
		// Only arrays with more than one element carry sub-table rows.
		if (datalist.size() > 1) {
			// 创建子表对象
			Map<String, Object> map;
			for (int i = 1; i < datalist.size(); i++) {
				map = datalist.get(i);
				for (Entry<String, Object> entry : map.entrySet()) {
					List<FormDataSubBean> formDataSubBeanList = new ArrayList<FormDataSubBean>();
					// 子表数据
					List<Object> entryList = (List<Object>) entry.getValue();
					// The table bean stays null when the entry's key names no sub-table of the
					// form.
					FormTableBean formTableBean = null;
					if (subTableList != null && subTableList.size() > 0) {
						// 按表名找到对应的子表
						for (FormTableBean bean : subTableList) {
							if (entry.getKey().equals(bean.getTableName())) {
								formTableBean = bean;
								break;
							}
						}
					}
					for (Object object : entryList) {
						Map<String, Object> dataMap = (Map<String, Object>) object;
						// Rows without an id, or with a null id, are recorded under old id 0, so
						// several such rows overwrite one another in the mapping.
						Long oldSubId = 0L;
						// 这个子表数据是否有id的存在
						if (dataMap.containsKey(Enums.SubTableField.id.getKey())) {
							oldSubId = dataMap.get(Enums.SubTableField.id.getKey()) == null ? 0L : Long.valueOf(dataMap.get(Enums.SubTableField.id.getKey()).toString());
							dataMap.remove(Enums.SubTableField.id.getKey());
						}
						// 记录新旧子表id的对应关系
						FormDataSubBean subBean = new FormDataSubBean((Map<String, Object>) object, formTableBean, formDataMasterBean, new boolean[] { true });
						// Maps each source row id to the new row's id so relation records can be
						// repointed below: source row 5 becoming row 9 stores 5 to 9.
						subIdMapping.put(oldSubId, subBean.getId());
						formDataSubBeanList.add(subBean);
					}
					// An entry whose key repeats a table name replaces the earlier row list for
					// it.
					formDataMasterBean.setSubData(entry.getKey(), formDataSubBeanList);
				}
			}
		}

		// 当前表单数据中是否有子表存在，不存在进行初始化对应的子表存在
		if (null != subTableList && subTableList.size() > 0) {
			// With no sub data at all, each sub-table gets one blank row.
			if (null == formDataMasterBean.getSubTables() || formDataMasterBean.getSubTables().size() == 0) {
				for (FormTableBean formTableBean : subTableList) {
					FormDataSubBean subLine = new FormDataSubBean(formTableBean, formDataMasterBean, new boolean[] { true });
					formDataMasterBean.addSubData(formTableBean.getTableName(), subLine);
				}
			}
		}

		// 遍历子表数据，当前子表数据中是否有对应表单数据的子表，直接验证下对应的数据结构
		Map<String, List<FormDataSubBean>> subTables = formDataMasterBean.getSubTables();
		// Any sub-table still missing after that gets an empty list, so every form sub-table has
		// an entry.
		if (null != subTables) {
			// 补全缺失的子表
			for (FormTableBean formTableBean : subTableList) {
				if (null == subTables.get(formTableBean.getTableName())) {
					List<FormDataSubBean> formDataSubBeanList = new ArrayList<FormDataSubBean>();
					formDataMasterBean.setSubData(formTableBean.getTableName(), formDataSubBeanList);
				}
			}
		}

		// 针对关联关系进行赋值
		CAP4FormRelationActionManager cap4FormRelationActionManager = (CAP4FormRelationActionManager) AppContext.getBean("cap4FormRelationActionManager");
		Map<String, CAPFormRelationRecord> capFormRelationRecordMap = new HashMap<String, CAPFormRelationRecord>();
		// Relation records of the source master data are copied onto the new data.
		List<CAPFormRelationRecord> capFormRelationRecords = cap4FormRelationActionManager.getCAPFormRelationRecordsByMasterDataId(oldId);
		for (CAPFormRelationRecord record : capFormRelationRecords) {
			CAPFormRelationRecord newRecord = new CAPFormRelationRecord();
			// Each copy gets its own id and points from the new master data; target master, target
			// form, target row, field, form type, type and member are kept.
			newRecord.setNewId();
			newRecord.setFromMasterDataId(formDataMasterBean.getId());
			// 保持原值
			newRecord.setToMasterDataId(record.getToMasterDataId());
			// 同一个表单
			newRecord.setFromFormId(formBean.getId());
			newRecord.setToFormId(record.getToFormId());
			// 来源为子表数据时，改为对应的新子表数据id
			newRecord.setFromSubdataId(record.getFromSubdataId());
			// A source row id other than null, 0 or -1 is replaced through subIdMapping: a record
			// from row 5 with mapping 5 to 9 now comes from row 9, and an unmapped row id becomes
			// null.
			if (null != record.getFromSubdataId() && record.getFromSubdataId() != 0 && record.getFromSubdataId() != -1) {
				Long newSubId = subIdMapping.get(record.getFromSubdataId());
				newRecord.setFromSubdataId(newSubId);
			}
			newRecord.setToSubdataId(record.getToSubdataId());
			// 字段是同一个表单，也需要保持原值
			newRecord.setFieldName(record.getFieldName());
			newRecord.setFormType(record.getFormType());
			// 关联关系类型，也是需要保持原值
			newRecord.setType(record.getType());
			newRecord.setMemberId(record.getMemberId());
			// Records are keyed by new master id, field name and source row id joined with
			// underscores, so a later record with the same three parts replaces an earlier one.
			capFormRelationRecordMap.put(newRecord.getFromMasterDataId() + "_" + newRecord.getFieldName() + "_" + newRecord.getFromSubdataId(), newRecord);
		}
		// The whole map replaces whatever relation record map the bean held.
		formDataMasterBean.setFormRelationRecordMap(capFormRelationRecordMap);
		return formDataMasterBean;
	}

	/**
	 * 清除组装的主表数据中不应保留原值的字段
	 * 
	 * @param masterData
	 */
	private static void formatMasterData(Map<String, Object> masterData, FormBean form, FormAuthViewBean formAuthViewBean) {
		// If any argument is null nothing is cleared and the master data is left as received.
		if (null == masterData || null == form || null == formAuthViewBean) {
			return;
		}
		// Values are nulled in place through the entry rather than removed, so every key stays
		// present.
		for (Entry<String, Object> entry : masterData.entrySet()) {
			// 字段的权限赋值
			FormAuthViewFieldBean authorizationField = formAuthViewBean.getFormAuthorizationField(entry.getKey());
			if (null != authorizationField) {
				// 流水号去除掉原值
				if (authorizationField.isSerialNumberDefaultValue()) {
					// Fields whose permission marks a serial-number default lose their copied
					// value.
					entry.setValue(null);
				}
			}
			if (null != authorizationField) {
				if (null != authorizationField.getDefaultValue()) {
					// 默认值为系统变量的,也去除原值
					FormulaVar formulaVar = FormulaVar.getEnumByKey(authorizationField.getDefaultValue());
					// A default that is a formula variable key also clears the copied value.
					if (null != formulaVar)
						entry.setValue(null);
				}
			}
			// 系统字段去除原值
			Enums.MasterTableField fieldEnum = Enums.MasterTableField.getEnumByKey(entry.getKey());
			// Any key naming a system master table field is cleared.
			if (null != fieldEnum) {
				entry.setValue(null);
			}
			// 获取对应的字段
			FormFieldBean field = form.getFieldBeanByName(entry.getKey());
			if (null != field) {
				// Fields with form conditions attached are cleared too.
				if (null != field.getFormConditionList() && field.getFormConditionList().size() > 0) {
					entry.setValue(null);
				}
			}
		}
	}

	/**
	 * 获取缓存中枚举Id的key
	 *
	 * @param formFieldBean
	 * @param formDataSubBean
	 * @return
	 */
	public static String getFieldEnumIdKey(FormFieldBean formFieldBean, FormDataSubBean formDataSubBean) {
		// The key is the field name plus _fieldEnumId, plus _<row id> for a sub-table row:
		// field0007 in row 42 gives field0007_fieldEnumId_42.
		String key = formFieldBean.getName() + "_" + FIELD_ENUM_ID;
		if (formDataSubBean != null) {
			key = key + "_" + formDataSubBean.getId();
		}
		return key;
	}

	/**
	 * 临时存储枚举Id信息
	 *
	 * @param formDataMasterBean
	 * @param key
	 * @param value
	 */
	public static void putFieldEnumIdToMasterBean(FormDataMasterBean formDataMasterBean, String key, Object value) {
		// Ignored when the bean is null or the key blank.
		if (formDataMasterBean != null && !Strings.isBlank(key)) {
			Map<String, Object> map  = (Map<String, Object>) formDataMasterBean.getExtraMap().get("fieldEnumIdMap");
			// The map is created on first use and written back, so the first store also creates
			// fieldEnumIdMap in the extra map.
			if (map == null) {
				map = new HashMap<String, Object>();
			}
			map.put(key, value);
			formDataMasterBean.getExtraMap().put("fieldEnumIdMap", map);
		}
	}

	/**
	 * 获取临时存储的数据
	 *
	 * @param formDataMasterBean
	 * @param key
	 */
	public static Object getFieldEnumIdFromMasterBean(FormDataMasterBean formDataMasterBean, String key) {
		Object value = null;
		if (formDataMasterBean != null && !Strings.isBlank(key)) {
			Map<String, Object> map = (Map<String, Object>) formDataMasterBean.getExtraMap().get("fieldEnumIdMap");
			// A null bean, a blank key or a missing map all give null.
			value = (map == null) ? null : map.get(key);
		}
		return value;
	}


	/**
	 * 获取表单中枚举类型字段在详细视图中的显示内容
	 * 
	 * @param formFieldBean
	 * @param formDataMasterBean
	 * @param formDataSubBean
	 * @param isFilterField      是否是查询字段获取
	 * @return 枚举内容的多条JSON MAP，对应枚举值value、level、showValue.
	 * @throws BusinessException
	 */
	public static List<Map<String, Object>> getFieldEnumJSON(FormFieldBean formFieldBean, FormDataMasterBean formDataMasterBean, FormDataSubBean formDataSubBean, boolean isFilterField) throws BusinessException {
		List<Map<String, Object>> enumInfos = new ArrayList<Map<String, Object>>();
		List<CtpEnumItem> ctpEnumItems = null;
		// enumId starts as the field's own enum and may be replaced below; paramEnumId is what the
		// business extension is told.
		Long enumId = formFieldBean.getEnumId();
		// 获取业务扩展枚举参数
		Long paramEnumId = enumId;

		EnumManager enumManagerNew = (EnumManager) AppContext.getBean("enumManagerNew");
		// Filter mode lists the field's enum at its level, or its last level for final-child
		// fields, without looking at any data.
		if (isFilterField) {
			// 是否为末级枚举
			if (formFieldBean.getIsFinalChild()) {
				ctpEnumItems = enumManagerNew.getLastCtpEnumItem(enumId);
			} else {
				// 根据枚举ID，枚举级别，枚举类型查询枚举项
				ctpEnumItems = enumManagerNew.getCtpEnumItem(enumId, formFieldBean.getEnumLevel());
			}
		} else {
			// 仅对数据关联多级枚举做处理
			String pField = formFieldBean.getEnumParent();
			FormRelation relation = formFieldBean.getFormRelation();
			// Only a field with a parent enum field and a data-relation multi-level enum relation
			// uses the stored, data-dependent enum id; other fields take the plain path below.
			if (Strings.isNotBlank(pField) && relation != null && relation.isDataRelationMultiEnum()) {
				String enumKey = CAPFormUtil.getFieldEnumIdKey(formFieldBean, formDataSubBean);
				Object enumIdSessValue = CAPFormUtil.getFieldEnumIdFromMasterBean(formDataMasterBean, enumKey);
				// 如果已存储的父字段值和当前枚举的父字段值不一致,则清除本次枚举的存储值,重新加载
				if (enumIdSessValue != null && formDataMasterBean != null) {
					// The stored enum id is compared, as a string, with the parent field's current
					// value from the master row or the given sub row; a difference clears the
					// stored id so the enum is resolved again.
					FormFieldBean pFieldBean = formDataMasterBean.getFormTable().getFieldBeanByName(pField);
					Object parentValue;
					// 获取父字段当前值
					if (pFieldBean != null && pFieldBean.isMasterField()) {
						parentValue = formDataMasterBean.getFieldValue(pField);
					} else {
						parentValue = formDataSubBean == null ? null : formDataSubBean.getFieldValue(pField);
					}
					// 父字段值为数字类型,其他类型为字符类型,统一转换成字符串比较
					if (parentValue != null && !String.valueOf(enumIdSessValue).equals(String.valueOf(parentValue))) {// 父字段值改变,清除本次枚举的存储值
						putFieldEnumIdToMasterBean(formDataMasterBean, enumKey, null);
						enumIdSessValue = null;
					}
				}
				// Without a stored id, enumId starts at 0 and is derived from the field's current
				// value.
				if (enumIdSessValue == null) {
					enumId = 0L;
					Object value = null;
					boolean loadValue = true;
					FormBean formBean;
					// 父字段取自关联的目标表单
					if (Strings.isNotBlank(formFieldBean.getEnumParent())) {
						CAP4FormCacheManager cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
						// The parent field is looked up in the relation's target form; if it has
						// no current value the field's own value is not read and enumId stays 0.
						formBean = cap4FormCacheManager.getForm(relation.getToRelationObj());
						// 如果要依赖的父字段没值则不能加载
						FormFieldBean parentFieldBean = formBean.getFieldBeanByName(formFieldBean.getEnumParent());
						Object parentValue;
						// 获取父字段当前值
						if (parentFieldBean.isMasterField()) {
							parentValue = formDataMasterBean.getFieldValue(parentFieldBean.getName());
						} else {
							parentValue = formDataSubBean == null ? null : formDataSubBean.getFieldValue(parentFieldBean.getName());
						}
						if (parentValue == null) {
							loadValue = false;
						}
					}
					// The field's value is read from the master row or, for sub-table fields, from
					// the given sub row.
					if (formDataMasterBean != null && loadValue) {
						// 获取字段现有数据
						if (formFieldBean.isMasterField()) {
							value = formDataMasterBean.getFieldValue(formFieldBean.getName());
						} else {
							value = formDataSubBean == null ? null : formDataSubBean.getFieldValue(formFieldBean.getName());
						}
					}
					if (value != null && Strings.isNotBlank(String.valueOf(value))) {
						// 根据字段值查询对应的枚举项
						CtpEnumItem ctpEnumItem = enumManagerNew.getCtpEnumItem(Long.valueOf(String.valueOf(value)));
						if (ctpEnumItem != null) {
							// The item for that value gives the enum to list: its parent id, or
							// its referenced enum when the parent id is 0. An item with parent 7
							// gives 7; one with parent 0 and referenced enum 3 gives 3.
							enumId = Long.valueOf(0L).equals(ctpEnumItem.getParentId()) ? ctpEnumItem.getRefEnumid() : ctpEnumItem.getParentId();
						}
					}
				} else {
					// A stored id is used as is.
					enumId = (Long) enumIdSessValue;
				}
				// The resolved item's referenced enum is listed at the field's level and passed to
				// the extension; if no item is found, ctpEnumItems stays null and the result is
				// empty.
				CtpEnumItem ctpEnumItem = enumManagerNew.getCtpEnumItem(enumId);
				if (ctpEnumItem != null) {
					ctpEnumItems = enumManagerNew.getCtpEnumItem(ctpEnumItem.getRefEnumid(), formFieldBean.getEnumLevel()); // 根据枚举ID，枚举级别，枚举类型查询枚举项
					paramEnumId = ctpEnumItem.getRefEnumid(); // 业务扩展直接传顶级枚举ID
				}
			} else {
				// Other fields list their enum at its level, or its last level for final-child
				// fields.
				if (formFieldBean.getIsFinalChild()) {
					ctpEnumItems = enumManagerNew.getLastCtpEnumItem(enumId);
				} else {
					ctpEnumItems = enumManagerNew.getCtpEnumItem(enumId, formFieldBean.getEnumLevel()); // 根据枚举ID，枚举级别，枚举类型查询枚举项
				}
			}
		}
		// Null items give an empty list.
		if (ctpEnumItems != null) {
			// 图片形式枚举项，要查出图片存放位置，读出来附件集
			List<Long> imageIds = new ArrayList<Long>();
			List<CtpEnumItem> accordCtpEnumItems = new ArrayList<CtpEnumItem>();
			// Attachments already cached for this thread are reused; a new map is made when none
			// is stored yet.
			Map<Long, Attachment> enumImageAttachment = (Map<Long, Attachment>) AppContext.getThreadContext(ENUM_IMAGE_ATTACHMENT);
			if (enumImageAttachment == null) {
				enumImageAttachment = new HashMap<Long, Attachment>();
			}
			for (CtpEnumItem ctpEnumItem : ctpEnumItems) {
				// Item id 0 is skipped.
				if (ctpEnumItem.getId() == 0) { // ROOT节点，忽略该枚举值
					continue;
				}
				if (isFilterField) {
					// In filter mode only items whose outputSwitch is 1 are kept.
					if (ctpEnumItem.getOutputSwitch() == null || ctpEnumItem.getOutputSwitch() != 1) { // 查询条件输出设置的枚举项
						continue;
					}
				} else {
					// Otherwise, for non-final-child fields, items are kept only when their parent
					// is 0 or the resolved enumId.
					if (!formFieldBean.getIsFinalChild() && ctpEnumItem.getParentId() != 0 && !ctpEnumItem.getParentId().equals(enumId)) { // 仅查询对应父节点下的枚举项
						continue;
					}
				}

				accordCtpEnumItems.add(ctpEnumItem);
				if (ctpEnumItem.getImageId() != null) {
					// Only image ids not yet cached are queued for lookup.
					if (enumImageAttachment.get(ctpEnumItem.getImageId()) == null) {// 不再遍历已存在的图片
						imageIds.add(ctpEnumItem.getImageId());
					}
				}
			}
			if (imageIds.size() > 0) {// 根据图片ID查附件
				AttachmentManager attachmentManager = (AttachmentManager) AppContext.getBean("attachmentManager");
				// Attachments are fetched in one call and cached by file URL, the value the image
				// ids were looked up as.
				List<Attachment> attachments = attachmentManager.getAttachmentByFileURLs(imageIds);
				for (Attachment attachment : attachments) {
					enumImageAttachment.put(attachment.getFileUrl(), attachment);
				}
			}
			// Outside filter mode, one BusinessOpenApi bean, whichever the map's iterator yields
			// first, gets the enum id, level and final-child flag together with the kept item list
			// itself, so any change it makes to that list shows in the result.
			if (!isFilterField) {// 仅表单使用时处理业务扩展枚举
				Map implMap = AppContext.getBeansOfType(BusinessOpenApi.class);
				if (implMap != null && implMap.size() > 0) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("enumId", paramEnumId);
					params.put("enumLevel", formFieldBean.getEnumLevel());
					params.put("isFinalChild", formFieldBean.getIsFinalChild()); // 是否为末级枚举

					Iterator iterator = implMap.values().iterator();
					if (iterator.hasNext()) {
						Object obj = iterator.next();
						BusinessOpenApi businessOpenApi = (BusinessOpenApi) obj;
						businessOpenApi.getFormSelectEnumItemList(params, accordCtpEnumItems);
					}
				}
			}
			for (CtpEnumItem ctpEnumItem : accordCtpEnumItems) {
				Map<String, Object> enumInfo = new HashMap<String, Object>();
				enumInfo.put("id", String.valueOf(ctpEnumItem.getId()));
				// showValue goes through ResourceUtil, so a resource key stored as the show value
				// is resolved to text.
				enumInfo.put("showValue", ResourceUtil.getString(ctpEnumItem.getShowvalue()));
				enumInfo.put("enumValue", ctpEnumItem.getValue());
				enumInfo.put("level", String.valueOf(ctpEnumItem.getLevelNum()));
				enumInfo.put("inputState", String.valueOf(ctpEnumItem.getState()));
				String imageUrl = "";
				// 图片枚举 选项返回图片路径
				if (ctpEnumItem.getImageId() != null && !ctpEnumItem.getImageId().equals(0L)) {
					// Image items get a show URL with the image id, the attachment's creation day
					// when cached or an empty createDate, and the CSRF suffix; other items get an
					// empty url.
					String createDate = (enumImageAttachment.get(ctpEnumItem.getImageId()) == null) ? "" : DateUtil.getDate(enumImageAttachment.get(ctpEnumItem.getImageId()).getCreatedate(), "yyyy-MM-dd");
					imageUrl = SystemEnvironment.getContextPath() + "/fileUpload.do?method=showRTE&fileId=" + ctpEnumItem.getImageId().toString() + "&type=image&createDate=" + createDate
							+ Functions.csrfSuffix();
				}
				enumInfo.put("url", imageUrl);
				enumInfos.add(enumInfo);
			}
			// The cache is stored back so later calls on the same thread skip images already
			// fetched.
			AppContext.putThreadContext(ENUM_IMAGE_ATTACHMENT, enumImageAttachment);
		}
		return enumInfos;
	}

	/**
	 * 详细视图查询字段的构造参数
	 *
	 * @param formFieldBean
	 * @param formDataMasterBean
	 * @return
	 * @throws BusinessException
	 */
	public static Map<String, Object> getFormFieldInfo(FormFieldBean formFieldBean, FormDataMasterBean formDataMasterBean) throws BusinessException {
		// Builds the description map a detail view sends for one field; yes/no flags use
		// TrueOrFalseEnum keys.
		Map<String, Object> fieldInfo = new HashMap<String, Object>();
		fieldInfo.put("name", formFieldBean.getName());
		fieldInfo.put("display", formFieldBean.getDisplay());
		fieldInfo.put("fieldType", formFieldBean.getFieldType());
		fieldInfo.put("inputType", formFieldBean.getInputType());
		fieldInfo.put("placeHolder", formFieldBean.getPlaceHolder());
		fieldInfo.put("desc", formFieldBean.getDesc());
		fieldInfo.put("formatType", formFieldBean.getFormatType());
		fieldInfo.put("fieldLength", formFieldBean.getFieldLength());
		fieldInfo.put("digitNum", formFieldBean.getDigitNum());
		fieldInfo.put("isInCalculate", formFieldBean.needCalculation() ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
		fieldInfo.put("isAttachment", formFieldBean.isAttachment() ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
		if (formFieldBean.isEnumField()) { // 仅枚举字段
			// 主表字段，以及非下拉框的子表字段，放入枚举内容
			if (formFieldBean.isMasterField() || (formFieldBean.isSubField() && !FormFieldComEnum.SELECT.getKey().equalsIgnoreCase(formFieldBean.getInputType()))) {
				// Enum options are embedded for master fields and for sub-table fields that are
				// not selects; sub-table selects get no enums entry.
				fieldInfo.put("enums", getFieldEnumJSON(formFieldBean, formDataMasterBean, null, false));
			}
		}
		// 扩展字段
		if (formFieldBean.isCustomerCtrl()) {
			Map<String, Object> customFieldInfo = new HashMap<String, Object>();
			// Custom controls also send their parsed parameter JSON and PC and mobile injection
			// info, each null when the control has none.
			FormFieldCustomCtrl customCtrl = (FormFieldCustomCtrl) FormFieldUtil.getFormFieldCtrl(formFieldBean.getInputType());
			// 扩展字段存储结构为JSON字符串
			customFieldInfo.put("customParam", JSONUtil.parseJSONString(formFieldBean.getCustomParam()));
			customFieldInfo.put("pcInjectionInfo", Strings.isBlank(customCtrl.getPCInjectionInfo()) ? null : JSONUtil.parseJSONString(customCtrl.getPCInjectionInfo()));
			customFieldInfo.put("mbInjectionInfo", Strings.isBlank(customCtrl.getMBInjectionInfo()) ? null : JSONUtil.parseJSONString(customCtrl.getMBInjectionInfo()));
			fieldInfo.put("customFieldInfo", customFieldInfo);
			fieldInfo.put("isCustomField", TrueOrFalseEnum.TRUE.getKey());
		} else {
			fieldInfo.put("isCustomField", TrueOrFalseEnum.FALSE.getKey());
		}
		return fieldInfo;
	}

	/**
	 * 根据操作类型重置字段的计算属性
	 * 
	 * @param fieldInfo
	 * @param operateType
	 */
	public static void resetFormFieldInfo(Map<String, Object> fieldInfo, String operateType, Set<String> autoIncConditionFields) {
		// 是否需要进行计算
		if (CAPBusinessEnum.FormOperateType.BROWSE.getKey().equals(operateType)) {
			// Browsing never calculates; otherwise only fields named in autoIncConditionFields are
			// switched on and every other field keeps its flag.
			fieldInfo.put("isInCalculate", TrueOrFalseEnum.FALSE.getKey());
		} else {
			if (Strings.isNotEmpty(autoIncConditionFields)) {
				// 流水号条件字段需要参与计算
				if (autoIncConditionFields.contains(fieldInfo.get("name"))) {
					fieldInfo.put("isInCalculate", TrueOrFalseEnum.TRUE.getKey());
				}
			}
		}
	}

	/**
	 * 获取字段值对应的显示值的Map结构
	 *
	 * @param value
	 * @param formFieldBean
	 * @return
	 * @throws BusinessException
	 */
	public static Map<String, Object> getDisplayValueMap(Object value, FormFieldBean formFieldBean, Object authObject) throws BusinessException {
		Map<String, Object> dataInfo = new HashMap<String, Object>();
		// values holds the stored value, the main display value and the secondary display value,
		// in that order.
		Object[] values = formFieldBean.getDisplayValue(value, false);
		// 组装值value、showValue和showValue2：value用于选择控件前台显示，showValue用于填单显示，showValue2用于编辑控件前台显示
		// values[0]是存储值、values[1]是主值、values[2]是附值
		// 判断是否是流程处理意见
		if (values[0] != null && FormFieldComEnum.FLOWDEALOPITION.getKey().equalsIgnoreCase(formFieldBean.getInputType())) {
			// For flow opinion fields whose format includes the signet type, both display slots
			// are replaced by signet HTML built from the stored value.
			if (formFieldBean.getFormatType().contains(Enums.FlowDealOptionsType.signet.getKey())) {
				Map<String, Object> resMap = FormUtil.getFlowDealSignetHtml(String.valueOf(values[0]));
				String dealStr = (String) resMap.get("html");
				// 主值取对应的html进行显示印章信息
				values[1] = dealStr;
				values[2] = dealStr;
			}
		}

		// 单选字段无值且附值为0时，附值置空
		if ((FormFieldComEnum.RADIO.getKey().equalsIgnoreCase(formFieldBean.getInputType()) || FormFieldComEnum.RADIO.getKey().equalsIgnoreCase(formFieldBean.getInputType()))
				&& (values[0] == null || Strings.isBlank(String.valueOf(values[0])))) {
			// An empty radio whose secondary value is 0 shows a blank instead.
			if ("0".equals(String.valueOf(values[2]))) {
				values[2] = "";
			}
		}

		// 是否存在对应的权限
		String auth = null;
		// authObject may be a field permission bean or a plain access string.
		if (null != authObject) {
			if (authObject instanceof FormAuthViewFieldBean) {
				auth = ((FormAuthViewFieldBean) authObject).getAccess();
			} else {
				auth = (String) authObject;
			}
		}
		// Hidden fields mask all three slots with ***; otherwise nulls become empty strings.
		if (null != auth && Enums.FieldAccessType.hide.getKey().equals(auth)) {
			dataInfo.put("value", "***");
			dataInfo.put("showValue", "***");
			dataInfo.put("showValue2", "***");
		} else {
			dataInfo.put("value", values[0] == null ? "" : String.valueOf(values[0]));
			dataInfo.put("showValue", values[1] == null ? "" : String.valueOf(values[1]));
			dataInfo.put("showValue2", values[2] == null ? "" : String.valueOf(values[2]));
		}
		return dataInfo;
	}

	/**
	 * 流水号计算过程
	 *
	 * @param cacheMasterData
	 * @param form
	 */
	public static void processSerial4Formula(FormDataMasterBean cacheMasterData, FormBean form, FormAuthViewBean auth) throws BusinessException {
		// Serial records come from the serialCalRecords extra attribute, and needProduceValue is
		// set to true whether or not any exist.
		List<FormSerialCalculateRecord> serialRecordList = (List<FormSerialCalculateRecord>) cacheMasterData.getExtraAttr("serialCalRecords");
		cacheMasterData.putExtraAttr("needProduceValue", "true");
		if (null != serialRecordList) {
			CAP4FormDataManager cap4FormDataManager = (CAP4FormDataManager) AppContext.getBean("cap4FormDataManager");
			// The loop walks a copy, so changes to the stored record list during calculation
			// cannot disturb it.
			List<FormSerialCalculateRecord> cycleList = new ArrayList<FormSerialCalculateRecord>(serialRecordList);
			List<FormSerialCalculateRecord> subMap = new ArrayList<FormSerialCalculateRecord>();
			FormFieldBean ffb;
			for (FormSerialCalculateRecord fscr : cycleList) {
				// Records for deleted fields are skipped, and sub-table fields are deferred so all
				// master fields are calculated first.
				ffb = form.getFieldBeanByName(fscr.getFieldName());
				// 对应的字段可能被删除了，需要进行判断处理下
				if (null == ffb) {
					continue;
				}
				if (ffb.isSubField()) {
					subMap.add(fscr);
					continue;
				}

				// Master fields are calculated with no sub row.
				cap4FormDataManager.calc4EditingForm(form, ffb, cacheMasterData, null, null, auth, false);
			}
			FormDataSubBean subData;
			for (FormSerialCalculateRecord record : subMap) {
				if (record != null) {
					ffb = form.getFieldBeanByName(record.getFieldName());
					// Each deferred record is calculated against the sub row named by its sub id;
					// records whose row is missing are skipped.
					subData = cacheMasterData.getFormDataSubBeanById(ffb.getOwnerTableName(), record.getFormSubId());
					if (null == subData && !ffb.isMasterField()) {
						continue;
					}
					cap4FormDataManager.calc4EditingForm(form, ffb, cacheMasterData, subData, null, auth, false);
				}
			}
		}
	}

	/**
	 * 通过视图获取按表名分组的fieldBean集合
	 *
	 * @param formBean
	 * @param formViewBean
	 * @return
	 */
	public static Map<String, List<FormFieldBean>> getTableName2FieldBeans(FormBean formBean, FormViewBean formViewBean) {
		// Groups the view's field names by owning table, keeping view order within each group and
		// skipping names the form does not define.
		Map<String, List<FormFieldBean>> fieldBeanMap = new HashMap<String, List<FormFieldBean>>();
		List<String> fieldList = formViewBean.getFieldList();
		for (String fieldName : fieldList) {
			FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
			if (fieldBean == null) {
				continue;
			}
			List<FormFieldBean> fieldBeans = fieldBeanMap.get(fieldBean.getOwnerTableName());
			if (fieldBeans == null) {
				fieldBeans = new ArrayList<FormFieldBean>();
				fieldBeanMap.put(fieldBean.getOwnerTableName(), fieldBeans);
			}
			fieldBeans.add(fieldBean);
		}

		return fieldBeanMap;
	}

	/**
	 * 获取插入按钮名称和数据公共的部分
	 *
	 * @param formRelationshipMapBean
	 * @return
	 */
	public static Map<String, String> getRelationCommonJSON(FormRelationshipMapBean formRelationshipMapBean) {
		CAP4FormCacheManager cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
		// Field names below are resolved against the relationship's source form.
		FormBean formBean = cap4FormCacheManager.getForm(formRelationshipMapBean.getRelationshipBean().getSourceFormId());
		Map<String, String> relationInfo = new HashMap<String, String>();
		// 插入按钮一行插入数据
		relationInfo.put("fillInRow", String.valueOf(formRelationshipMapBean.getFillInRow()));
		// 插入按钮名称
		if (Strings.isBlank(formRelationshipMapBean.getButtonName())) {
			// Without a button name, the label is the insert prefix plus the selected field's
			// display name.
			FormFieldBean formFieldBean = formBean.getFieldBeanByName(formRelationshipMapBean.getSelectedField());
			relationInfo.put("buttonName", "插入" + formFieldBean.getDisplay());
		} else {
			relationInfo.put("buttonName", formRelationshipMapBean.getButtonName());
		}
		relationInfo.put("relationShipId", String.valueOf(formRelationshipMapBean.getRelationshipBean().getId()));
		// 主选人字段
		FormRelationshipMapBean mainSelector = formRelationshipMapBean.getRelationshipBean().getMainSelector();
		// Main selector values are empty strings when the relationship has none.
		relationInfo.put("mainSelector", mainSelector == null ? "" : mainSelector.getSelectedField());
		String mainSelectorDisplay = "";
		if (mainSelector != null) {
			FormFieldBean formFieldBean = formBean.getFieldBeanByName(mainSelector.getSelectedField());
			mainSelectorDisplay = formFieldBean.getDisplay();
		}
		relationInfo.put("mainSelectorDisplay", mainSelectorDisplay);
		// 魔术手动关联和配置版本进行区别使用前端的逻辑
		relationInfo.put("toVersion", MagicPrivateUtils.getRelationReadyTargetVersion(formRelationshipMapBean));
		
		// 关联字段
		relationInfo.put("fieldInfo", formRelationshipMapBean.getSelectedField());
		return relationInfo;
	}

	/**
	 * 获取表单中关联表单字段或按钮在详细视图中的显示内容
	 *
	 * @param formFieldBean
	 * @param authMap
	 * @return 枚举内容的多条JSON MAP，对应浏览是否穿透权限、主数据id、关联权限、直接打开、编辑是否显示图标、关联按钮名称以及必填等属性。
	 * @throws BusinessException
	 */
	public static Map<String, String> getRelationDataJSON(FormRelationshipMapBean formRelationshipMapBean, Map<String, CAPFormRelationRecord> capFormRelationRecordMap, FormFieldBean formFieldBean,
			Map<String, String> authMap, Map<String, String> relationInfo, String recordId) throws BusinessException {
		// authMap is read and also updated: an edit or add relation field that the relationship
		// marks non-editable is downgraded to browse in the caller's map.
		String fieldAuth = authMap.get("auth");
		// imgShow is 0 for browse and hide access and 1 otherwise, decided from the access before
		// any downgrade.
		Map<String, String> relationData = new HashMap<String, String>();
		// 是否显示图标 1:显示 0:不显示（浏览和隐藏权限时不显示）
		relationData.put("imgShow", Enums.FieldAccessType.browse.getKey().equals(fieldAuth) || Enums.FieldAccessType.hide.getKey().equals(fieldAuth) ? "0" : "1");
		if (null != formRelationshipMapBean) {
			// 只有新增和编辑权限才需要处理，关联字段设置为不可编辑时改为浏览权限
			if (Enums.FieldAccessType.edit.getKey().equals(fieldAuth) || Enums.FieldAccessType.add.getKey().equals(fieldAuth)) {
				// editFieldValue 0 turns edit or add into browse.
				authMap.put("auth", "0".equals(String.valueOf(formRelationshipMapBean.getEditFieldValue())) ? Enums.FieldAccessType.browse.getKey() : fieldAuth);
				fieldAuth = authMap.get("auth");
			}
		}
		// Records are found by field name, plus _<recordId> for a sub row.
		String key = formFieldBean.getName() + (Strings.isNotBlank(recordId) ? "_" + recordId : "");
		CAPFormRelationRecord capFormRelationRecord = capFormRelationRecordMap.get(key);
		if (capFormRelationRecord != null) {
			relationData.put("toMasterDataId", String.valueOf(capFormRelationRecord.getToMasterDataId()));
		}
		// 仅浏览权限下处理穿透
		if (Enums.FieldAccessType.browse.getKey().equals(fieldAuth)) {

			// Drill-through is considered only for browse access; any other access gets
			// viewThrough 0.
			CAP4FormCacheManager cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
			relationData.put("viewThrough", String.valueOf(formRelationshipMapBean.getViewThrough()));
			// With viewThrough 1, the PC and phone view right ids are written into the caller's
			// relationInfo, the view right is registered, and the current user is granted access
			// to the target master data when a record exists.
			if (formRelationshipMapBean.getViewThrough() == 1) {

				// 穿透查看使用的视图权限
				relationInfo.put("pcView", getManualRelationViewRightId(formRelationshipMapBean, "pcView"));
				relationInfo.put("phoneView", getManualRelationViewRightId(formRelationshipMapBean, "phoneView"));

				// 添加穿透查看的权限
				CAP4FormRelationActionManager cap4FormRelationActionManager = (CAP4FormRelationActionManager) AppContext.getBean("cap4FormRelationActionManager");
				cap4FormRelationActionManager.addRelationThroughUnFlowRight(formRelationshipMapBean, "view");
				if (null != capFormRelationRecord) {
					// 添加穿透数据的用户访问权限，否则会无法查询对应的数据
					CAPFormUtil.addFormAccessControl(capFormRelationRecord.getToMasterDataId(), AppContext.currentUserId());
				}
				// toFormType comes from the target form's type; if the form is not cached it falls
				// back to the record's form type, sending the unflow module value or the raw type
				// number.
				Long toFormId = formRelationshipMapBean.getRelationshipBean().getTargetFormId();
				FormBean toFormBean = cap4FormCacheManager.getForm(toFormId);
				if (null != toFormBean) {
					if (Enums.FormType.unFlowForm.getKey() == toFormBean.getFormType()) {
						relationInfo.put("toFormType", ModuleType.cap4UnflowForm.getValue());
					} else if (Enums.FormType.processesForm.getKey() == toFormBean.getFormType()) {
						relationInfo.put("toFormType", ModuleType.collaboration.getValue());
					}
				} else {
					if (null != capFormRelationRecord) {
						if (Enums.FormType.unFlowForm.getKey() == capFormRelationRecord.getFormType()) {
							relationInfo.put("toFormType", ModuleType.cap4UnflowForm.getValue());
						} else {
							relationInfo.put("toFormType", String.valueOf(capFormRelationRecord.getFormType()));
						}
					}
				}
			}
		} else {
			relationData.put("viewThrough", "0");
		}
		return relationData;
	}

	/**
	 * Copies the configured access and required flag, as strings, without any adjustment.
	 */
	public static Map<String, String> getAuthMap(FormAuthViewFieldBean formAuthViewFieldBean) {
		Map<String, String> authMap = new HashMap<String, String>();
		authMap.put("auth", formAuthViewFieldBean.getAccess());
		authMap.put("isNotNull", String.valueOf(formAuthViewFieldBean.getIsNotNull()));
		return authMap;
	}

	/**
	 * Magic manual relations ask the magic manager for the real right id; others read the PC or
	 * phone view from the map bean. Any other viewType gives an empty string.
	 */
	private static String getManualRelationViewRightId(FormRelationshipMapBean shipMap, String viewType) throws BusinessException {
		CAP4FormRelationActionManager cap4FormRelationActionManager = (CAP4FormRelationActionManager) AppContext.getBean("cap4FormRelationActionManager");
		String rightId = "";
		// 存在魔术的关联关系，需要进行改变取值方式
		if (cap4FormRelationActionManager.isMagicManualRelation(shipMap.getRelationshipBean())) {
			ICAP4MagicManager cap4MagicManager = (ICAP4MagicManager) AppContext.getBean("cap4MagicManager");
			rightId = cap4MagicManager.getRelationRealRightId(shipMap, viewType);
		} else {
			if ("pcView".equals(viewType)) {
				rightId = shipMap.getPcView();
			} else if ("phoneView".equals(viewType)) {
				rightId = shipMap.getPhoneView();
			}
		}
		return rightId;
	}

	/**
	 * 获取表单中触发字段或按钮在详细视图中的显示内容
	 *
	 * @param formFieldBean
	 * @param authMap
	 * @return 枚举内容的多条JSON MAP，对应浏览是否穿透权限、主数据id、关联权限、直接打开、编辑是否显示图标以及必填等属性。
	 */
	public static Map<String, String> getTriggerDataJSON(Map<String, CAPFormTriggerSourceRecord> capFormTriggerSourceRecordMap, FormFieldBean formFieldBean, Map<String, String> authMap, String recordId) {
		String fieldAuth = authMap.get("auth");
		Map<String, String> triggerData = new HashMap<String, String>();
		// 根据字段名和主表或者子表的id生成对应的key
		String key = formFieldBean.getName();
		// The key is the field name plus _<recordId> when a record id is given.
		if (Strings.isNotBlank(recordId)) {
			key = key + "_" + recordId;
		}
		CAPFormTriggerSourceRecord capFormTriggerSourceRecord = capFormTriggerSourceRecordMap.get(key);
		CAP4FormCacheManager cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
		FormTriggerBean formTriggerBean = null;
		// The trigger definition is fetched only when a source record exists.
		if (null != capFormTriggerSourceRecord) {
			formTriggerBean = cap4FormCacheManager.getFormTriggerBean(capFormTriggerSourceRecord.getTriggerId());
		}

		// 浏览权限且触发有效时可穿透
		if (Enums.FieldAccessType.browse.getKey().equals(fieldAuth) && formTriggerBean != null && formTriggerBean.getState() != 0) {
			// Drill-through needs browse access and a trigger whose state is not 0.
			triggerData.put("viewThrough", "1");
			Long sourceFormId = capFormTriggerSourceRecord.getSourceFormId();
			FormBean sourceFormBean = cap4FormCacheManager.getForm(sourceFormId);
			if (null != sourceFormBean) {
				triggerData.put("toMasterDataId", String.valueOf(capFormTriggerSourceRecord.getModuleId()));
				// 获取对应的权限组装赋值，格式为"pc视图,手机视图"
				String viewAuth = capFormTriggerSourceRecord.getViewAuth();
				String pcView = "";
				String phoneView = "";
				// viewAuth is "pc,phone": ",77" gives phone 77 only, "66," gives PC 66 only, and
				// "66,77" gives both.
				if (viewAuth.startsWith(",")) {
					phoneView = viewAuth.replace(",", "");
				} else if (viewAuth.endsWith(",")) {
					pcView = viewAuth.replace(",", "");
				} else {
					pcView = viewAuth.split(",")[0];
					phoneView = viewAuth.split(",")[1];
				}
				triggerData.put("pcView", pcView);
				triggerData.put("phoneView", phoneView);
				// 添加下触发的权限
				CAPFormManager capFormManager = (CAPFormManager) AppContext.getBean("capFormManager");
				// Both parsed rights are passed to addRight, even when one is empty.
				capFormManager.addRight(pcView);
				capFormManager.addRight(phoneView);

				if (Enums.FormType.unFlowForm.getKey() == sourceFormBean.getFormType()) {
					triggerData.put("toFormType", ModuleType.cap4UnflowForm.getValue());
				} else if (Enums.FormType.processesForm.getKey() == sourceFormBean.getFormType()) {
					triggerData.put("toFormType", ModuleType.collaboration.getValue());
				}
				// Access to the source data is granted to the current user only when at least one
				// view is set.
				if (Strings.isNotBlank(pcView) || Strings.isNotBlank(phoneView)) {
					// 添加穿透数据的用户访问权限，否则会无法查询对应的数据
					CAPFormUtil.addFormAccessControl(capFormTriggerSourceRecord.getModuleId(), AppContext.currentUserId());
				}
			}
		} else {
			// Non-browse access or an inactive or missing trigger disables drill-through.
			triggerData.put("viewThrough", "0");
		}
		return triggerData;
	}

	/**
	 * 根据字段类型和操作类型重新组装字段权限
	 * 
	 * @param formFieldBean
	 * @param formAuthViewFieldBean
	 * @param operateType
	 * @param isThreshold
	 * @return
	 */
	public static Map<String, String> getAuthMap(FormFieldBean formFieldBean, FormAuthViewFieldBean formAuthViewFieldBean, String operateType, boolean isThreshold) {
		// 流水号、计算公式、流程处理意见字段为可编辑或新增权限时，改为浏览权限且不必填
		Map<String, String> fieldAuthInfo = new HashMap<String, String>();
		// 设置必填的情况下
		fieldAuthInfo.put("isNotNull", String.valueOf(formAuthViewFieldBean.getIsNotNull()));
		// Serial-number, calculated and flow opinion fields with edit or add access become browse
		// and not required, checked in that order; after them, browse operations or threshold mode
		// turn edit or add into browse but keep the required flag.
		if (formFieldBean.isSn() && (Enums.FieldAccessType.edit.getKey().equals(formAuthViewFieldBean.getAccess()) || Enums.FieldAccessType.add.getKey().equals(formAuthViewFieldBean.getAccess()))) {
			fieldAuthInfo.put("auth", Enums.FieldAccessType.browse.getKey());
			fieldAuthInfo.put("isNotNull", "0");
		} else if (formFieldBean.isCalcField() && (Enums.FieldAccessType.edit.getKey().equals(formAuthViewFieldBean.getAccess()) || Enums.FieldAccessType.add.getKey().equals(formAuthViewFieldBean.getAccess()))) {
			fieldAuthInfo.put("auth", Enums.FieldAccessType.browse.getKey());
			fieldAuthInfo.put("isNotNull", "0");
		} else if (FormFieldComEnum.FLOWDEALOPITION.getKey().equalsIgnoreCase(formFieldBean.getInputType())
				&& (Enums.FieldAccessType.edit.getKey().equals(formAuthViewFieldBean.getAccess()) || Enums.FieldAccessType.add.getKey().equals(formAuthViewFieldBean.getAccess()))) {
			fieldAuthInfo.put("auth", Enums.FieldAccessType.browse.getKey());
			fieldAuthInfo.put("isNotNull", "0");
		} else if ((CAPBusinessEnum.FormOperateType.BROWSE.getKey().equals(operateType) || isThreshold) && (Enums.FieldAccessType.edit.getKey().equals(formAuthViewFieldBean.getAccess())
				|| Enums.FieldAccessType.add.getKey().equals(formAuthViewFieldBean.getAccess()))) {
			// 浏览操作或阈值情况下，可编辑或新增字段改为浏览权限
			fieldAuthInfo.put("auth", Enums.FieldAccessType.browse.getKey());
		} else {
			// All other combinations keep the configured access.
			fieldAuthInfo.put("auth", formAuthViewFieldBean.getAccess());
		}
		// A browse operation always clears the required flag, whatever branch ran.
		if (CAPBusinessEnum.FormOperateType.BROWSE.getKey().equals(operateType)) {
			fieldAuthInfo.put("isNotNull", "0");
		}
		return fieldAuthInfo;
	}

	/**
	 * 添加表单数据的访问权限
	 * 
	 * @param moduleId
	 * @param userId
	 */
	public static void addFormAccessControl(Long moduleId, Long userId) {
		// Null module or user ids are ignored.
		if (null == moduleId || null == userId) {
			return;
		}
		// Access is registered under the form category with the module id as a string.
		AccessControlBean.getInstance().addAccessControl(ApplicationCategoryEnum.form, moduleId.toString(), userId);
	}

	/**
	 * 判断是否是PC登录
	 * 
	 * @param userAgent
	 * @return
	 */
	public static boolean isPcLogin(int userAgent) {
		// PC login covers the pc and ucpc sign values.
		return (userAgent == Constants.login_sign.pc.value() || userAgent == Constants.login_sign.ucpc.value()) ? true : false;
	}

	/**
	 * 判断是否手机登录
	 * 
	 * @param userAgent
	 * @return
	 */
	public static boolean isPhoneLogin(int userAgent) {
		// Phone login covers the two phone-side sign values, phone and wechat.
		return (userAgent == Constants.login_sign.phone.value() || userAgent == Constants.login_sign.wechat.value()) ? true : false;
	}

	/**
	 * Copies mapped values into formDataMasterBean, from source field names (keys of mappingField)
	 * to target field names. Attachment and map fields are duplicated rather than shared. Target
	 * fields must exist, and sub-table targets are written to the row whose id is fromRecordId,
	 * which must exist in the master bean.
	 */
	public static FormDataMasterBean fillMappingData(FormBean formBean, FormDataMasterBean formDataMasterBean, Long fromModuleId, Long fromRecordId, Map<String, Object> mappingData,
			Map<String, String> mappingField) throws BusinessException {
		Object value;
		FormFieldBean fieldBean;
		FormDataSubBean formDataSubBean;
		Object oldValue;
		for (String fromFieldName : mappingField.keySet()) {
			String toFieldName = mappingField.get(fromFieldName);
			value = mappingData.get(fromFieldName);

			fieldBean = formBean.getFieldBeanByName(toFieldName);
			// Attachment and map values are references: a Map value carries the reference under
			// value and may carry attachments to reuse, while any other value is the reference
			// itself.
			if (fieldBean.isAttachment() || fieldBean.isMap()) {
				// 附件类型
				Long newSubReference = null;
				if (value != null) {
					Long subReference;
					List<Attachment> attachments = null;
					if (value instanceof Map) {
						subReference = Long.parseLong(String.valueOf(((Map) value).get("value")));
						// Map格式中带有附件，可以直接拿来用
						attachments = (List<Attachment>) ((Map) value).get("attachments");
					} else {
						subReference = Long.parseLong(String.valueOf(value));
					}
					// Map fields are copied with copyLBS, passing fromRecordId as the sub row.
					if (fieldBean.isMap()) {
						newSubReference = copyLBS(formBean.getId(), formDataMasterBean.getId(), fromRecordId, subReference, fieldBean);
					}
					if (fieldBean.isAttachment()) {
						// Attachment fields are copied with fromModuleId as the new reference; a
						// Map value uses its bundled attachments.
						Long newReference = fromModuleId;
						if (value instanceof Map) {
							newSubReference = CAPAttachmentUtil.copyAttachment(formDataMasterBean, fieldBean, newReference, newSubReference, attachments, false);
						} else {
							newSubReference = CAPAttachmentUtil.copyAttachment(formDataMasterBean, fieldBean, subReference, newReference, newSubReference, false);
						}
					}
				}
				// The target receives the new reference, or null when the source value was null.
				value = newSubReference;
			}
			oldValue = null;
			if (fieldBean.isMasterField()) {
				// 主表
				oldValue = formDataMasterBean.getFieldValue(fieldBean.getName());
				formDataMasterBean.addFieldValue(fieldBean.getName(), value);
			} else if (fieldBean.isSubField()) {
				// 子表
				formDataSubBean = formDataMasterBean.getFormDataSubBeanById(fieldBean.getOwnerTableName(), fromRecordId);
				oldValue = formDataSubBean.getFieldValue(fieldBean.getName());
				formDataSubBean.addFieldValue(fieldBean.getName(), value);
			}
			// When an attachment field's value changes, the session attachments stored under the
			// old reference are cleared.
			if (oldValue != null && !String.valueOf(oldValue).equals(String.valueOf(value)) && fieldBean.isAttachment()) {
				// 原有的附件存在，值改变，需要清除原有值
				formDataMasterBean.putSessionAttachments(String.valueOf(oldValue), null);
			}
		}
		return formDataMasterBean;
	}

	/**
	 * 获取表单的水印设置信息
	 * @param formBean
	 * @return
	 * @throws BusinessException
	 */
	public static Map<String, String> getFormWaterMark(FormBean formBean) throws BusinessException {
		// 先判断水印总开关
		Map<String, Object> systemWaterMarkSetting = new HashMap<>();
		// System settings are loaded first; the form's own watermark is used only when the system
		// switch waterMarkEnable is true.
		WaterMarkUtil.getWaterMarkSetings(systemWaterMarkSetting);
		Map<String, String> waterMark = null;
		if ("true".equals(systemWaterMarkSetting.get("waterMarkEnable"))) {
			// The form's watermark settings are copied into a new map, so the edits below leave
			// the form's advanced settings unchanged.
			if (formBean.getAdvancedSet() != null && formBean.getAdvancedSet().get("watermark") != null) {
				waterMark = new HashMap<String, String>(7);
				waterMark.putAll((Map) formBean.getAdvancedSet().get("watermark"));
			}

			if (waterMark != null) {
				Map<String, Map<String, Object>> waterMarkInfo = (Map<String, Map<String, Object>>) systemWaterMarkSetting.get("waterMarkInfo");
				String pcForm = (String) waterMarkInfo.get("pc").get("formPc");
				String mobileForm = (String) waterMarkInfo.get("m").get("formM");
				String pcPrint = (String) waterMarkInfo.get("pc").get("printPc");
				String mobilePrint = (String) waterMarkInfo.get("m").get("printM");
				// Each terminal flag needs both the form's 1 and the system's true for that
				// terminal.
				waterMark.put("pc", "1".equals(waterMark.get("pc")) && "true".equals(pcForm) ? "1" : "0");
				waterMark.put("mobile", "1".equals(waterMark.get("mobile")) && "true".equals(mobileForm) ? "1" : "0");
				// Print flags read the already updated pc and mobile values: form pc 1, formPc
				// true and printPc true give pcPrint 1, but formPc false turns pc to 0 and so
				// pcPrint to 0.
				waterMark.put("pcPrint", "1".equals(waterMark.get("pc")) && "true".equals(pcPrint) ? "1" : "0");
				waterMark.put("mobilePrint", "1".equals(waterMark.get("mobile")) && "true".equals(mobilePrint) ? "1" : "0");
				// Watermark texts come from the system settings.
				waterMark.put("name", String.valueOf(systemWaterMarkSetting.get("waterMarkName")));
				waterMark.put("depart", String.valueOf(systemWaterMarkSetting.get("waterMarkDeptName")));
				waterMark.put("time", String.valueOf(systemWaterMarkSetting.get("waterMarkTime")));
			}
		}
		// With the system switch off or no form setting, every flag is the false key and all texts
		// are empty.
		if (waterMark == null) {
			waterMark = new HashMap<String, String>(7);
			waterMark.put("pc", TrueOrFalseEnum.FALSE.getKey());
			waterMark.put("mobile", TrueOrFalseEnum.FALSE.getKey());
			waterMark.put("pcPrint", TrueOrFalseEnum.FALSE.getKey());
			waterMark.put("mobilePrint", TrueOrFalseEnum.FALSE.getKey());
			waterMark.put("name", "");
			waterMark.put("depart", "");
			waterMark.put("time", "");
		}
		return waterMark;
	}

	/**
	 * 根据显示位置判断是否开启手机端权限（数据行或工具栏）
	 *
	 * @param simpleObjectBean
	 * @return
	 */
	public static boolean getMobileAuth(SimpleObjectBean simpleObjectBean) {
		// The position attribute must parse to a map; DataRow and ToolBar may be strings or
		// booleans, and the type of DataRow decides how both are read.
		Map<String,Object> position = (Map<String, Object>) JSONUtil.parseJSONString(simpleObjectBean.getExtAttr("position"), Map.class);
		Object dataRow = position.get(ShowPosition.DataRow.getKey());
		// String form: either flag equal to true grants mobile access.
		if (dataRow instanceof String) {
			return "true".equals(String.valueOf(position.get(ShowPosition.DataRow.getKey()))) || "true".equals(String.valueOf(position.get(ShowPosition.ToolBar.getKey())));
		} else if (dataRow instanceof Boolean) {
			// Boolean form: either flag true grants it.
			return (boolean) dataRow || (boolean) position.get(ShowPosition.ToolBar.getKey());
		}
		// Any other DataRow type, including absence, gives false.
		return false;
	}

	/**
	 * 根据工具栏显示位置判断是否有pc端新建权限
	 * 
	 * @param simpleObjectBean
	 * @return
	 */
	public static boolean getPcNewAuth(SimpleObjectBean simpleObjectBean) {
		Map<String,Object> position = (Map<String, Object>) JSONUtil.parseJSONString(simpleObjectBean.getExtAttr("position"), Map.class);
		// Only the toolbar flag decides PC creation rights, read as a string or a boolean; any
		// other type gives false.
		Object dataRow = position.get(ShowPosition.ToolBar.getKey());
		if (dataRow instanceof String) {
			return "true".equals(String.valueOf(position.get(ShowPosition.ToolBar.getKey())));
		} else if (dataRow instanceof Boolean) {
			return (boolean) dataRow;
		}
		return false;
	}
}
