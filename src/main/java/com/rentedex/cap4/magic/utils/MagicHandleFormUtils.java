/*
 * Connects data-magic service calls to CAP4 form data. It translates argument values, template
 * ids, right ids and table names through the active provider's ext1 JSON. It reads records back
 * for fill-back and searches records by field equality. It also writes new or updated records,
 * validating them and then handling enums, serial numbers and attachments. Updates run
 * updateUnflowData → dealOtherInfoAndValidate (recalculate, check rule, write, uniqueness) →
 * dealOtherInfoAfterValidate → save; new records go through saveUnflowDataBeans or
 * saveFlowDataBean. Attachment links built by getAttchSubReference are consumed by
 * dealOtherInfoAfterValidate, and the only shared state is the static service beans.
 */
package com.rentedex.cap4.magic.utils;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.apps.collaboration.constants.ColConstant;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldMapMarked;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.relation.CAP4FormRelationActionManager;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.engin.relation.bo.CAP4RelationQueryParamsBO;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MethodProviderInfo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.usermessage.MessageContent;
import com.rentedex.ctp.common.usermessage.MessageReceiver;
import com.rentedex.ctp.common.usermessage.UserMessageManager;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.base.DataMagicContext;
import com.rentedex.datamagic.engine.domain.config.EntryConfigItem;
import com.rentedex.datamagic.engine.domain.config.ResultConfigGuide;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.songjian.utils.json.JSONObject;

/**
 * @Project CAP4
 * @Description 表单数据魔方－－数据（查询）填充接口类 服务类
 */
public class MagicHandleFormUtils {
	private static final Log LOGGER = CtpLogFactory.getLog(MagicHandleFormUtils.class);
	/**
	 * Service beans are looked up once, when the class is initialised, and shared by every static
	 * method; several methods also fetch local copies of the same beans by name.
	 */
	private static EnumManager enumManagerNew = (EnumManager) AppContext.getBean("enumManagerNew");
	private static CAP4FormDataManager cap4FormDataManager = (CAP4FormDataManager) AppContext.getBean("cap4FormDataManager");
	private static CAP4FormCacheManager cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
	private static CAP4FormManager cap4FormManager = (CAP4FormManager) AppContext.getBean("cap4FormManager");
	private static CAP4FormDataDAO cap4FormDataDAO = (CAP4FormDataDAO) AppContext.getBean("cap4FormDataDAO");
	private static UserMessageManager messageManager = (UserMessageManager) AppContext.getBean("userMessageManager");
	private static IMagicProviderDao magicProviderDao = (IMagicProviderDao) AppContext.getBean("magicProviderDao");

	/**
	 * Turns a stored enum reference into its display value for the second query attempt. When the
	 * field has a non-zero enum id and the value is not blank, the value is read as an enum item
	 * id and that item's enumvalue is returned. Otherwise, or when no item exists, the input comes
	 * back unchanged. A non-numeric value makes Long.valueOf throw NumberFormatException, which
	 * the query loops catch.
	 */
	private static Object getEnumValue(long enumId, Object value) throws BusinessException {
		if (enumId != 0l && !StringUtil.checkNull(String.valueOf(value))) {
			// 是枚举类型控件，查询枚举ITEM值
			CtpEnumItem item = enumManagerNew.getCtpEnumItem(Long.valueOf(value.toString()));
			if (item != null) {
				return item.getEnumvalue();// 真实值
			}
		}
		return value;
	}

	/**
	 * 该服务 业务标识符 数据魔方相关
	 */
	public static String getCorrectData(String businessId,String version,String methodName,String argsName,String data) {
		// Translates one argument value through the active provider's ext1 JSON, which maps each
		// argument name to a table from incoming value to corrected value. A blank data or
		// argument name, a missing provider or a blank ext1 all return data unchanged. With ext1
		// {"status":{"A":"1"}}, argsName "status" and data "A" yield "1", while a value with no
		// entry in the table yields null. Any exception, including a missing table for argsName,
		// is logged and data is returned.
		if (Strings.isBlank(data) || Strings.isBlank(argsName)) {
			return data;
		}
		try {
			MagicServiceProviderPO currentProvider = magicProviderDao.loadProviders(businessId, version,MagicEnums.ProviderStatus.ON);
			if (currentProvider != null && Strings.isNotBlank(currentProvider.getExt1())) {
				Map<String, Map<String, String>> ext1 = (Map<String, Map<String, String>>) JSONUtil.parseJSONString(currentProvider.getExt1(), Map.class);
				Map<String,String> datas = ext1.get(argsName);	
				return datas.get(data);
			}
		} catch (Exception e) {
			LOGGER.warn(e);
			// 发生异常 直接返回data
			return data;
		}
		return data;
	}

	/*
	 * 该服务 业务标识符 数据魔方相关
	 * 
	 */
	public static List<String> getCorrectDatas(String businessId,String version,String methodName, String argsName, List<String> data) {
		// List form of getCorrectData, with a different empty rule: a null or empty list or a
		// blank argument name gives an empty list, not the input. Each value is looked up in
		// ext1's table for argsName, and only non-blank translations are kept, in input order, so
		// ["A","B"] against {"A":"1"} becomes ["1"]. Without a provider or ext1 the values are
		// copied as they are. On any exception the original list itself is returned.
		if (data == null || data.isEmpty() || Strings.isBlank(argsName)) {
			return Collections.emptyList();
		}
		try {
			MagicServiceProviderPO currentProvider = magicProviderDao.loadProviders(businessId, version,MagicEnums.ProviderStatus.ON);
			List<String> result = new ArrayList<String>();
			if (currentProvider != null && Strings.isNotBlank(currentProvider.getExt1())) {
				// 映射 by argsName
				Map<String, Map<String, String>> ext1 = (Map<String, Map<String, String>>) JSONUtil.parseJSONString(currentProvider.getExt1(), Map.class);
				Map<String,String> datas = ext1.get(argsName);
				for (String i : data) {
					String correct = datas.get(i);
					if (Strings.isNotBlank(correct)) {
						result.add(correct);
					}
				}
			}else{
				result.addAll(data);
			}
			return result;
		} catch (Exception e) {
			LOGGER.warn(e);
			// 发生异常 直接返回data
			return data;
		}
	}

	/**
	 * Holds only static helpers; no instances are created.
	 */
	private MagicHandleFormUtils() {
	}

	/**
	 * 回填的时候搜索目标数据信息
	 * 
	 * @param formId
	 * @param maserdataId
	 * @param dataRight
	 * @param fieldMapper
	 * @return Map<String,Object>
	 */
	public static Map<String, Object> getFeedBackData(Long formId, List<String> maserdataId, String dataRight, Map<String, List<FormFieldBean>> fieldMapper) {
		// Reads the field values of one existing record of formId for fill-back. Only the first id
		// in maserdataId is used, and fieldMapper maps each table name to the fields wanted from
		// it. The result holds each master field name with its value, plus each sub-table name
		// with a list of row maps carrying "id" and the requested fields. A missing form, empty
		// ids, an empty mapper or an unknown record gives an empty map. Any exception is logged
		// and whatever was gathered so far is returned.
		FormBean fb = cap4FormCacheManager.getForm(formId);
		Map<String, Object> result = new HashMap<String, Object>();
		// 查询主表 查询从表
		if (fb == null || maserdataId == null || maserdataId.isEmpty() || fieldMapper == null || fieldMapper.isEmpty()) {
			return result;
		}
		try {
			// 回填主表数据
			String master = maserdataId.get(0);
			// The id must be numeric; a parse failure is caught below and leaves the result empty.
			long targetDataId = Long.parseLong(master);
			FormDataMasterBean toMasterBean = cap4FormManager.getDataMasterBeanById(targetDataId, fb, null);
			if (toMasterBean == null) {
				return result;
			}
			// Removing the master entry changes the caller's map and leaves only sub-table
			// entries, so the loop below treats every remaining key as a sub-table name.
			List<FormFieldBean> masterBeans = fieldMapper.remove(fb.getMasterTableBean().getTableName());// 取出主表
			for (FormFieldBean f : masterBeans) {
				Object value = toMasterBean.getFieldValue(f.getName());
				result.put(f.getName(), value);
			}
			for (Map.Entry<String, List<FormFieldBean>> sub : fieldMapper.entrySet()) {
				String subTableName = sub.getKey();
				List<FormDataSubBean> subDatas = toMasterBean.getSubData(subTableName);// 从表数据
				List<FormFieldBean> subFields = sub.getValue();
				// A sub-table with no rows on the record or no requested fields is left out of the
				// result entirely, not mapped to an empty list.
				if (subDatas == null || subDatas.isEmpty() || subFields == null || subFields.isEmpty()) {
					continue;
				}
				List<Map<String, Object>> returnSubData = new ArrayList<Map<String, Object>>(subDatas.size());// 处理数据结果
				for (FormDataSubBean s : subDatas) {
					Map<String, Object> temp = new HashMap<String, Object>();
					// The row id goes in with the field values so callers can tell the returned
					// rows apart.
					temp.put("id", s.getId());// 返回数据id
					for (FormFieldBean t : subFields) {
						temp.put(t.getName(), s.getFieldValue(t.getName()));
					}
					returnSubData.add(temp);
				}
				result.put(subTableName, returnSubData);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Returns an empty list whatever it is given.
	 */
	public static List<Map<String, Object>> triggerDistribute(DataMagicContext context, FormBean toFormBean) {
		return Collections.emptyList();
	}

	/**
	 * 更新已经存在的数据，但是目前还未流程化， 业务标识符 ：数据魔方相关
	 * 
	 * @param fillBack
	 * @return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> updateUnflowData(DataMagicContext context, FormBean toFormBean, boolean newline, boolean remindUser, UpdateArgsEntity fillBack,FormAuthViewBean authViewBean) {
		// Writes fill-back values onto the existing record whose id is fillBack.getSourceDataId(),
		// then validates and saves it. It returns one map with "success" set to "1" or "0" and a
		// "msg". Only keys that start with "field" and are in the action's fill-back set are
		// written. With newline true each incoming sub row is appended as a new row; otherwise
		// each incoming row updates the existing row named by its "sourceDataId" key. The
		// context's ext attrs must hold "triggerContext", and a "prewrite" of "1" switches on
		// withholding mode.
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		try {
			Map<String, Map<Long, Set<Long>>> attachmentMap = new HashMap<String, Map<Long, Set<Long>>>();
			// The trigger context supplies the action configuration (fill-back and withholding
			// fields), the error receivers and the module id later used as the attachment source.
			FormTriggerActionContext actionContext = (FormTriggerActionContext) context.getExtAttrs().get("triggerContext");
			String prewrite = (String)context.getExtAttrs().get("prewrite");
			Map<String, Object> filbackMaster = fillBack.getMasterData();
			// Computed once so master and sub values are filtered by the same set; in prewrite
			// mode it holds formula fields in place of the business fields they replace.
			Set<String> fillBackFieldList = getFillBackFieldList(actionContext,"1".equals(prewrite));
			Long sourceDataId = fillBack.getSourceDataId();
			// Every change below is applied to this freshly loaded bean, and it is saved only
			// after validation passes; an unknown id returns an empty list.
			FormDataMasterBean tempMasterD = cap4FormDataDAO.selectDataByMasterId(sourceDataId, toFormBean, null);// 查询
			if (null == tempMasterD) {
				return results;
			}
			// 主表数据处理
			for (Map.Entry<String, Object> master : filbackMaster.entrySet()) {
				String key = master.getKey();
				Object value = master.getValue();
				if (key.startsWith("field") && fillBackFieldList.contains(key)) {
					FormFieldBean fieldBean = toFormBean.getFieldBeanByName(key);
					// Attachment fields, except map-marked controls, get a fresh reference id in
					// place of the source one. The pair is recorded in attachmentMap so the files
					// can later be copied under the new id.
					if (fieldBean != null && fieldBean.isAttachment() && !(FormFieldUtil.getFormFieldCtrl(fieldBean.getInputType()) instanceof FormFieldMapMarked)) {// 附件数据，不含图形标注控件
						Long newId = getAttchSubReference(true, attachmentMap, fieldBean, null, null, value);// 处理附件关联数据ID
						tempMasterD.addFieldValue(key, newId);
					} else {
						tempMasterD.addFieldValue(key, value);
					}
				}
			}
			// 获取从表的数据
			Map<String, List<Map<String, Object>>> fillbackSubData = fillBack.getSubData();
			if (newline) {
				if (fillbackSubData != null && !fillbackSubData.isEmpty()) {
					for (Map.Entry<String, List<Map<String, Object>>> sub : fillbackSubData.entrySet()) {
						String subName = sub.getKey();
						List<Map<String, Object>> subData = sub.getValue();
						if (subData != null && !subData.isEmpty()) {
							FormTableBean toTableBean = toFormBean.getTableByTableName(subName);
							if (toTableBean == null) {
								continue;
							}
							// 以流程兼容，清理无数据的重复表
							FormTriggerUtil.deleteNullSubData(subName, tempMasterD, false);
							for (Map<String, Object> item : subData) {
								try {
									// Each appended row gets a new random id and is tied to the
									// master by addNewSubBean before its fields are set; it joins
									// the master only once addSubData runs.
									Long recordId = UUIDLong.longUUID();
									FormDataSubBean subDataBean = addNewSubBean(tempMasterD, toTableBean, recordId);// 处理虚从表数据
									for (Map.Entry<String, Object> temp1 : item.entrySet()) {
										String key = temp1.getKey();
										Object value = temp1.getValue();
										if (key.startsWith("field") && fillBackFieldList.contains(key)) {
											FormFieldBean fieldBean = toFormBean.getFieldBeanByName(key);
											if (fieldBean != null && fieldBean.isAttachment()) {
												Long newId = getAttchSubReference(true, attachmentMap, fieldBean, null, null, value);// 处理附件关联数据ID
												subDataBean.addFieldValue(key, newId);
											} else {
												subDataBean.addFieldValue(key, value);
											}
										}
									}
									tempMasterD.addSubData(subName, subDataBean);
								} catch (NumberFormatException e) {
									LOGGER.warn("sourceDataId 不能转换long 自动生成重复表ID");
								}

							}
						}
					}
				}
			} else if (fillbackSubData != null && !fillbackSubData.isEmpty()) {
				// 不追加数据
				for (Map.Entry<String, List<Map<String, Object>>> sub : fillbackSubData.entrySet()) {
					String subName = sub.getKey();
					List<Map<String, Object>> subData = sub.getValue();
					if (subData != null && !subData.isEmpty()) {
						FormTableBean toTableBean = toFormBean.getTableByTableName(subName);
						if (toTableBean == null) {
							continue;
						}
						for (Map<String, Object> item : subData) {
							try {
								// The row to update is named by its "sourceDataId" entry. When
								// that key is absent, a random id is used instead, which finds no
								// existing row, so the row is skipped with the warning below.
								Long recordId = ParamUtil.getLong(item, "sourceDataId", Long.valueOf(UUIDLong.longUUID()));
								FormDataSubBean subDataBean = tempMasterD.getFormDataSubBeanById(subName, recordId);// 处理虚从表数据
								if (subDataBean == null) {
									LOGGER.warn("无法找到重表记录为 " + recordId + "的数据  无法更新");
									continue;
								}
								for (Map.Entry<String, Object> temp1 : item.entrySet()) {
									String key = temp1.getKey();
									Object value = temp1.getValue();
									if (key.startsWith("field") && fillBackFieldList.contains(key)) {
										FormFieldBean fieldBean = toFormBean.getFieldBeanByName(key);
										if (fieldBean != null && fieldBean.isAttachment()) {
											Long newId = getAttchSubReference(true, attachmentMap, fieldBean, null, null, value);// 处理附件关联数据ID
											subDataBean.addFieldValue(key, newId);
										} else {
											subDataBean.addFieldValue(key, value);
										}
									}
								}
							} catch (NumberFormatException e) {
								LOGGER.warn("sourceDataId 不能转换long 自动生成重复表ID");
							}
						}
					}
				}
			}
			// Returns null when the check rule and uniqueness pass (outside prewrite mode the
			// record has then already been written). Otherwise it returns the error text that was
			// also sent to the error receivers.
			String success = dealOtherInfoAndValidate(actionContext, toFormBean, authViewBean,null,tempMasterD, "1".equals(prewrite));
			Map<String, Object> resultData = new HashMap<String, Object>();
			if (success == null) {
				// 处理枚举、流水号、附件等内容
				dealOtherInfoAfterValidate(context, toFormBean, tempMasterD, actionContext.getModuleId(), attachmentMap);
				// 保存表单数据
				FormTriggerUtil.saveDataAndContent(toFormBean, tempMasterD, AppContext.currentUserId(), "");
				resultData.put("success", "1");
				resultData.put("msg", "更新《" + toFormBean.getFormName() + "》成功！");
			} else {
				resultData.put("success", "0");
				resultData.put("msg", success);
			}
			results.add(resultData);
		} catch (Exception e) {
			Map<String, Object> resultData = new HashMap<String, Object>();
			resultData.put("success", "0");
			resultData.put("msg", e.getLocalizedMessage());
			results.add(resultData);
			LOGGER.warn("更新失败");
		}
		return results;
	}

	/**
	 * Collects the target field names that fill-back may write. Each fill-back name has the form
	 * "table.field", and the part after the first dot is kept, so "t.field3" gives "field3". In
	 * prewrite mode each withholding pair swaps its value field for its name field: name
	 * "t.field9" with value "t.field3" removes field3 and adds field9. A name without a dot makes
	 * the [1] index throw, and the action must carry a fill-back list.
	 */
	private static Set<String> getFillBackFieldList(FormTriggerActionContext actionContext, boolean prewrite) {
		Set<String> result = new HashSet<String>();
		FormTriggerActionBean actionBean = actionContext.getActionBean();
		List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean.getParam(FormTriggerBean.ActionParam.FillBack.getKey());
		for (SimpleObjectBean sob : fillBackList) {
			String[] valueArray = sob.getName().split("[.]");
			result.add(valueArray[1]);
		}
		if (prewrite) {
			List<SimpleObjectBean> holdingFields = actionBean.getWithHoldingFields();
			if (holdingFields != null) {
				for (SimpleObjectBean s : holdingFields) {
					String[] nameArray = s.getName().split("[.]");
					String[] valueArray = s.getValue().split("[.]");
					result.remove(valueArray[1]);// 移除业务数据
					result.add(nameArray[1]);// 添加计算公式
				}
			}
		}
		return result;
	}

	/**
	 * Builds an empty sub-table row whose id is recordId and whose formmain_id points at the
	 * master, ready for field values; the caller still has to attach it with addSubData.
	 */
	private static FormDataSubBean addNewSubBean(FormDataMasterBean toMasterBean, FormTableBean toTableBean, Long recordId) {
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put(Enums.SubTableField.id.getKey(), recordId);
		valueMap.put(Enums.SubTableField.formmain_id.getKey(), toMasterBean.getId());
		return new FormDataSubBean(valueMap, toTableBean, toMasterBean, new boolean[] { true });
	}

	/**
	 * 根据条件搜索 表单数据
	 * 
	 * @param toFormBean
	 * @param condition
	 * @return List<FormDataMasterBean>
	 */
	@Deprecated
	public static List<FormDataMasterBean> query(DataMagicContext context, FormBean toFormBean, Map<String, Object> condition) {
		// Deprecated search returning every record of toFormBean that matches all entries of
		// condition by equality. Keys that do not name a field of the form are skipped, and each
		// kept key adds an AND-joined "key = ?" with its value as the parameter. The query runs
		// first with the raw values and, if nothing is found, again with enum values turned into
		// display values. Each hit's "id" is loaded as a full master bean, and failures are
		// logged, returning what was collected.
		List<FormDataMasterBean> result = new LinkedList<FormDataMasterBean>();
		List<Object> paramSQL = new ArrayList<Object>();
		List<Object> paramSQL4enum = new ArrayList<Object>();//后台查询，枚举值以真实值处理，没有显式值操作
		StringBuilder whereSb = new StringBuilder();
		// When several sub-table fields appear, the table of the last one processed wins, so at
		// most one sub-table joins the query.
		FormTableBean targetSubTableBean = null;//这里假设为查询单个条件的
		String sql = null;
		for (Map.Entry<String, Object> entity : condition.entrySet()) {
			String key = entity.getKey();
			FormFieldBean ffb = toFormBean.getFieldBeanByName(key);
			if(ffb == null){
				continue;
			}
			try {
				// Every clause ends with " and " so clauses can simply be concatenated; the tail
				// is cut after the loop.
				whereSb.append(key).append(" = ").append("? ");
				whereSb.append(" and ");
				paramSQL.add(entity.getValue());
				//同步增加枚举空间转化
				paramSQL4enum.add(getEnumValue(toFormBean.getFieldBeanByName(key).getEnumId(), entity.getValue()));
				if(!ffb.isMasterField()){
					String subTableName = ffb.getOwnerTableName();
					targetSubTableBean = toFormBean.getTableByTableName(subTableName);
				}
			} catch (BusinessException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			} catch (NumberFormatException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			}
		}

		sql = whereSb.toString();
		// Drops the last four characters, the "and " of the final clause, so "field1 = ?  and
		// field2 = ?  and " becomes "field1 = ?  and field2 = ?  ".
		sql = sql.substring(0, sql.length() - 4);// and 剔除
		List<Map> queryResult = null;
		try {
			queryResult = cap4FormDataDAO.selectTargetDataId(toFormBean.getMasterTableBean(), targetSubTableBean, sql, paramSQL);
			// The enum-converted parameters are tried only when the raw values match nothing.
			if(Strings.isEmpty(queryResult)){
				//尝试枚举值中文查询
				queryResult = cap4FormDataDAO.selectTargetDataId(toFormBean.getMasterTableBean(), targetSubTableBean, sql, paramSQL4enum);
			}
			if (queryResult != null) {
				for (Map s : queryResult) {
					// Each row's "id" goes through its string form, so the DAO may return it as a
					// number or as text.
					FormDataMasterBean targetMasterBean = cap4FormManager.getDataMasterBeanById(Long.valueOf(String.valueOf(s.get("id"))), toFormBean, null);
					if (targetMasterBean != null) {
						// 前期不对数据进行权限管理
						result.add(targetMasterBean);
					}
				}
			}

		} catch (BusinessException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return result;

	}

	/**
	 * 根据条件搜索 表单数据
	 * 
	 * @param toFormBean
	 * @param condition
	 * (key 查询到的主表数据,Value为查询到的从表记录id)
	 * 如果存在 从表的key值将追加到value中 
	 */
	public static Map<FormDataMasterBean, List<Long>> queryForUpdate(DataMagicContext context, FormBean toFormBean, Map<String, Object> condition) {
		// Runs the same condition search as query, but returns a map from each matching master
		// record to the sub-table row ids that matched. A row carrying "slave_id" adds that id to
		// its master's list, while a row without it maps the master to a new empty list, meaning
		// the match was on the master table. No hits gives an empty map. SQL, business and number
		// errors are logged and end the search with what was found so far.
		Map<FormDataMasterBean, List<Long>> result = new HashMap<FormDataMasterBean, List<Long>>();
		List<Object> paramSQL = new ArrayList<Object>();
		List<Object> paramSQL4enum = new ArrayList<Object>();//后台查询，枚举值以真实值处理，没有显式值操作
		StringBuilder whereSb = new StringBuilder();
		FormTableBean targetSubTableBean = null;//这里假设为查询单个条件的
		String sql = null;
		for (Map.Entry<String, Object> entity : condition.entrySet()) {
			String key = entity.getKey();
			FormFieldBean ffb = toFormBean.getFieldBeanByName(key);
			if(ffb == null){
				continue;
			}
			try {
				whereSb.append(key).append(" = ").append("? ");
				whereSb.append(" and ");
				paramSQL.add(entity.getValue());
				//同步增加枚举空间转化
				paramSQL4enum.add(getEnumValue(toFormBean.getFieldBeanByName(key).getEnumId(), entity.getValue()));
				if(!ffb.isMasterField()){
					String subTableName = ffb.getOwnerTableName();
					targetSubTableBean = toFormBean.getTableByTableName(subTableName);
				}
			} catch (BusinessException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			} catch (NumberFormatException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			}
		}

		sql = whereSb.toString();
		sql = sql.substring(0, sql.length() - 4);// and 剔除
		List<Map> queryResult = null;
		try {
			// Logs only the raw parameters; the enum-converted retry below is not logged.
			LOGGER.info("数据魔方触发更新   条件sql param "+paramSQL);
			queryResult = cap4FormDataDAO.selectTargetDataId(toFormBean.getMasterTableBean(), targetSubTableBean, sql, paramSQL);
			if(Strings.isEmpty(queryResult)){
				//尝试枚举值中文查询
				queryResult = cap4FormDataDAO.selectTargetDataId(toFormBean.getMasterTableBean(), targetSubTableBean, sql, paramSQL4enum);
			}
			if (queryResult != null) {
				for (Map s : queryResult) {
					FormDataMasterBean targetMasterBean = cap4FormManager.getDataMasterBeanById(Long.valueOf(String.valueOf(s.get("id"))), toFormBean, null);
					if (targetMasterBean != null) {
						// 前期不对数据进行权限管理
						if(s.containsKey("slave_id")){
							//存在从表
							Long subId = Long.valueOf(String.valueOf(s.get("slave_id")));
							// Duplicate slave ids are skipped, so each sub row appears once per
							// master record even when the query returns it more than once.
							List<Long> subIds = result.get(targetMasterBean);
							if(subIds == null){
								subIds = new ArrayList<Long>();
								result.put(targetMasterBean, subIds);
							}
							if(!subIds.contains(subId)){
								subIds.add(subId);
							}
						}else{
							// A master-only match replaces any list already stored for this record
							// with an empty one.
							result.put(targetMasterBean, new ArrayList<Long>());
						}
					}
				}
			}

		} catch (BusinessException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return result;

	}

	/**
	 * 保存已经填写数据，并发起流程
	 * 
	 * @param masterBeans
	 * @param toFormBean
	 * @param sourceDataId
	 * @param attachmentMap
	 *            return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> saveFlowDataBean(DataMagicContext context, List<FormDataMasterBean> masterBeans, FormBean toFormBean, CtpTemplate template, Long sourceDataId, Map<String, Map<Long, Set<Long>>> attachmentMap) {
		// Inserts all masterBeans first. Then, for each record, it post-processes the record and
		// launches a workflow from template, using the record's start_member_id as sender, and
		// adds one success map with "dataId" per record. The first business or SQL failure ends
		// the loop, adds one failure map after the successes already listed, and messages the
		// senders gathered so far. start_member_id must be present and numeric.
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		CollaborationApi service = (CollaborationApi) AppContext.getBean("collaborationApi");
		String templateName = template.getSubject();
		CAP4FormDataManager cap4FormDataManager = (CAP4FormDataManager) AppContext.getBean("cap4FormDataManager");
		Set<Long> senders = new HashSet<Long>();
		try {
			cap4FormDataManager.insertMasterData(masterBeans);
			for (FormDataMasterBean targetMasterBean : masterBeans) {
				// 处理其他属性
				Object startMember = targetMasterBean.getFieldValue(Enums.MasterTableField.start_member_id.getKey());
				// The start member is both the workflow sender and a receiver of the failure
				// message in the catch blocks.
				Long sender = Long.parseLong(startMember.toString());// 流程发起者
				senders.add(sender);
				// Post-processing runs before the workflow is sent, with sourceDataId as the
				// source module for attachment copies.
				dealOtherInfoAfterValidate(context, toFormBean, targetMasterBean, sourceDataId, attachmentMap);
				// 标准流程发起
				service.transSendColl(ColConstant.SendType.auto, template.getId(), sender, targetMasterBean.getId(), null, targetMasterBean.getId());
				// A String template name with a null reason selects the two-string logging
				// overload, which writes a success line.
				saveUnflowLog(context, toFormBean, true, templateName, null);

				Map<String, Object> resultData = new HashMap<String, Object>();
				resultData.put("dataId", targetMasterBean.getId());// 数据ID
				resultData.put("success", "1");
				result.add(resultData);
			}
		} catch (BusinessException e1) {
			// 发生异常原样返回
			Map<String, Object> resultData = new HashMap<String, Object>();
			resultData.put("success", "0");
			resultData.put("msg", e1.getLocalizedMessage());
			result.add(resultData);
			LOGGER.error(e1.getMessage(), e1);
			// Only senders collected before the failure are notified; if the insert itself failed,
			// the set is still empty.
			sendFlowErrorMsg(e1, context, toFormBean, templateName, senders);
		} catch (SQLException e1) {
			// 查询失败
			Map<String, Object> resultData = new HashMap<String, Object>();
			resultData.put("success", "0");
			resultData.put("msg", e1.getLocalizedMessage());
			result.add(resultData);
			LOGGER.error(e1.getMessage(), e1);
			sendFlowErrorMsg(e1, context, toFormBean, templateName, senders);
		}
		return result;
	}

	/**
	 * 保存已经填写的非流程表单数据（含校验规则与唯一性校验），并重新触发
	 * 
	 * @param masterBeans
	 *            return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> saveUnflowDataBeans(DataMagicContext context, List<FormDataMasterBean> masterBeans, FormBean toFormBean, FormAuthViewBean authViewBean, Long sourceDataId, Map<String, Map<Long, Set<Long>>> attachmentMap) {
		// Saves new non-workflow records: it validates check rules, inserts the records, checks
		// uniqueness, then post-processes, saves and re-triggers each record. It returns one
		// success map with "dataId" per record. A validation failure sends an error message and
		// returns an empty list. Any exception appends one failure map and messages the error
		// receivers. A null list gives an empty result.
		CAP4FormTriggerManager cap4FormTriggerManager = (CAP4FormTriggerManager) AppContext.getBean("cap4FormTriggerManager");
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if (masterBeans == null) {
			return result;
		}
		try {
			// Check rules run before anything is written; uniqueness is checked only after the
			// insert, and validateUnique deletes the inserted rows when it fails or unlocks them
			// when it passes.
			String flag = FormTriggerUtil.validateCheckRule(toFormBean, masterBeans);
			if (Strings.isEmpty(flag)) {
				cap4FormDataManager.insertMasterData(masterBeans);
				flag = validateUnique(toFormBean, masterBeans, null, true);
			}
			// sendUnflowErrorMsg turns the codes "checkRule" and "uniqueMarked" into localized
			// labels and passes any other text through as the reason.
			if (Strings.isNotBlank(flag)) {
				sendUnflowErrorMsg(context, toFormBean, flag, true);
				return result;
			}
			for (FormDataMasterBean targetMasterBean : masterBeans) {
				// 处理其他属性
				dealOtherInfoAfterValidate(context, toFormBean, targetMasterBean, sourceDataId, attachmentMap);
				// 保存数据
				FormTriggerUtil.saveDataAndContent(toFormBean, targetMasterBean, AppContext.currentUserId(), "");
				// A null template name with a boolean last argument resolves to the overload with
				// an empty body, so nothing is logged here.
				saveUnflowLog(context, toFormBean, true, null, true);
				// 重触发
				FormTriggerActionContext actionContext = (FormTriggerActionContext) context.getExtAttrs().get("triggerContext");
				// The checks run in order, so a context on a flow form triggers at once even if it
				// is timed. Only the timed branch defers work, queuing it on the context. The
				// distribution branch passes the current trigger and action ids in place of the
				// view id, and every other branch needs authViewBean.
				if (actionContext == null) {
					// 不存在上下文 魔方其他强制触发
					cap4FormTriggerManager.doTrigger(ModuleType.cap4UnflowForm.getKey(), targetMasterBean.getId(), toFormBean.getId(), authViewBean.getId().toString(), null, false);
				} else if (actionContext.getFormBean().isFlowForm()) {
					// 当前表单为流程表单
					cap4FormTriggerManager.doTrigger(ModuleType.cap4UnflowForm.getKey(), targetMasterBean.getId(), toFormBean.getId(), authViewBean.getId().toString(), null, false);
				} else if (actionContext.isTime()) {
					// 当前流程为定时触发
					actionContext.addQuartzDataVo(ModuleType.cap4UnflowForm.getKey(), targetMasterBean.getId(), toFormBean.getId(), authViewBean.getId().toString(), null, false, AppContext.currentUserId(), AppContext.getCurrentUser().getLocale());
				} else if (FormTriggerBean.TriggerType.Distribution.getKey().equals(actionContext.getActionBean().getParam("triggerType"))) {
					// 当前流程为分发触发
					cap4FormTriggerManager.doTrigger(ModuleType.cap4UnflowForm.getKey(), targetMasterBean.getId(), toFormBean.getId(), actionContext.getTriggerBean().getId(), actionContext.getActionBean().getId(), null);
				} else {
					cap4FormTriggerManager.doTrigger(ModuleType.cap4UnflowForm.getKey(), targetMasterBean.getId(), toFormBean.getId(), authViewBean.getId().toString(), null, false);
				}
				Map<String, Object> resultData = new HashMap<String, Object>();
				resultData.put("dataId", targetMasterBean.getId());// 数据ID
				resultData.put("success", "1");
				result.add(resultData);
			}
		} catch (Exception e) {
			// 发生异常原样返回
			Map<String, Object> resultData = new HashMap<String, Object>();
			resultData.put("success", "0");
			resultData.put("msg", e.getLocalizedMessage());
			result.add(resultData);
			LOGGER.error(e.getMessage(), e);
			sendUnflowErrorMsg(context, toFormBean, e.getLocalizedMessage(), true);
		}
		return result;
	}

	/**
	 * Logs the failure and, when needSend is true, messages the receivers in the "errorReceivers"
	 * ext attr. A reason of "checkRule" or "uniqueMarked" is replaced by the matching resource
	 * key, and any other reason is used as text. The logged line therefore shows the raw key,
	 * while the sent message, rebuilt when a key matched, shows the label resolved by
	 * ResourceUtil. Send failures are logged and swallowed.
	 */
	private static void sendUnflowErrorMsg(DataMagicContext context, FormBean toFormBean, String reason, boolean needSend) {
		Map<String, Object> ext = context.getExtAttrs();
		List<Long> errorReceivers = (List<Long>) ext.get("errorReceivers");
		String sourceFormName = ParamUtil.getString(ext, "sourceFormName");
		String error = "checkRule".equals(reason) ? "form.baseinfo.checkRule.label" : "uniqueMarked".equals(reason) ? "form.unique.marked.label" : null;
		String errorMsg = "《" + sourceFormName + "》新建《" + toFormBean.getFormName() + "》失败！原因：" + (error == null ? reason : error);
		LOGGER.info(errorMsg);
		if (needSend) {
			if (Strings.isNotBlank(error)) {
				errorMsg = "《" + sourceFormName + "》新建《" + toFormBean.getFormName() + "》失败，新建的数据不符合表单" + ResourceUtil.getString(error) + "的规则定义，新建记录失败！";
			}
			try {
				messageManager.sendSystemMessage(MessageContent.get(errorMsg), ApplicationCategoryEnum.cap4Form, 2, MessageReceiver.get(-1L, errorReceivers));
			} catch (Exception e) {
				LOGGER.error("添加日志异常", e);
			}
		}
	}

	/**
	 * 根据source 获取新ID
	 * 
	 * @param isUpdate
	 * @param attachmentMap
	 * @param tempField
	 * @param oldSub
	 * @param sourceSub
	 * @param value
	 * @return Long
	 */
	public static Long getAttchSubReference(boolean isUpdate, Map<String, Map<Long, Set<Long>>> attachmentMap, FormFieldBean tempField, Object oldSub, Object sourceSub, Object value) throws BusinessException {
		// Gives an attachment value a new reference and records the link as field name → source
		// reference → set of new references. For field "field5" and value "123" the map gains
		// {"field5": {123: {newId}}}. A second call with the same value adds a second new id to
		// the same set. value must be numeric text, or Long.parseLong throws
		// NumberFormatException. Blank values return null and leave the map untouched.
		Long newSub = getSubReference(isUpdate, tempField, oldSub, value);
		// 通过value 与newSub 关系
		if (newSub != null && !StringUtil.checkNull(String.valueOf(value))) {
			Map<Long, Set<Long>> temp = attachmentMap.get(tempField.getName());
			if (temp == null) {
				temp = new HashMap<Long, Set<Long>>();
			}
			Long subReference = Long.parseLong(value.toString());
			Set<Long> tempList = temp.get(subReference);
			if (tempList == null) {
				tempList = new HashSet<Long>();
			}
			tempList.add(newSub);
			temp.put(subReference, tempList);
			attachmentMap.put(tempField.getName(), temp);
		}
		return newSub;
	}

	/**
	 * Creates a new random reference for every non-blank source value and returns null otherwise;
	 * only sourceSub decides the outcome.
	 */
	private static Long getSubReference(boolean isUpdate, FormFieldBean toFieldBean, Object oldSub, Object sourceSub) {
		// 每次生成不同的reference
		Long sub = null;
		if (!StringUtil.checkNull(String.valueOf(sourceSub))) {
			sub = UUIDLong.longUUID();
		}
		return sub;
	}

	/**
	 * 保存表单数据前的其他校验
	 * 
	 * @param toFormBean
	 * @param masterBeans
	 * @param oldMasterBean
	 * @return
	 * @throws BusinessException
	 * @throws SQLException
	 */
	private static String validateUnique(FormBean toFormBean, List<FormDataMasterBean> masterBeans, FormDataMasterBean oldMasterBean, boolean needUpdateDataState) throws BusinessException, SQLException {
		// Checks uniqueness for freshly inserted or updated records. On failure it deletes the
		// rows when needUpdateDataState is true, or writes oldMasterBean back when it is false. On
		// success with needUpdateDataState, it moves each bean and its stored row to the unlocked
		// non-workflow state. It returns the validator's message, blank when the data is unique.
		LOGGER.info("校验唯一标识前执行数据保存：表单id " + toFormBean.getId() + "; 人员id " + AppContext.currentUserId());
		CAP4FormDataDAO cap4FormDataDAO = (CAP4FormDataDAO) AppContext.getBean("cap4FormDataDAO");
		String result = null;
		result = FormTriggerUtil.validateDataUnique(toFormBean, masterBeans);
		if (Strings.isNotBlank(result)) {
			LOGGER.error("唯一标识校验不通过，删除/回滚数据");
			if (needUpdateDataState) {
				cap4FormDataManager.deleteMasterData(masterBeans);
			} else {
				cap4FormDataManager.insertOrUpdateMasterData(oldMasterBean);
			}
		} else if (needUpdateDataState) {
			for (FormDataMasterBean dataBean : masterBeans) {
				dataBean.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
			}
			LOGGER.info("唯一标识校验通过，修改数据状态");
			cap4FormDataDAO.updateDataState2Unlock(masterBeans);
		}
		return result;

	}

	/**
	 * Has an empty body; calls whose last argument is a boolean land here and record nothing.
	 */
	private static void saveUnflowLog(DataMagicContext context, FormBean toFormBean, boolean isSuccess, Object templateName, boolean b) {

	}

	/**
	 * Logs the exception, then sends a system message to errorReceivers. The message is the
	 * localized flow-error text, filled with the source form name from the "fromName" ext attr and
	 * the target form name, followed by the exception message. Only a BusinessException from
	 * sending is caught.
	 */
	private static void sendFlowErrorMsg(Exception e, DataMagicContext context, FormBean toFormBean, String templateName, Collection<Long> errorReceivers) {
		// 捕获后发送转化消息至平台人员
		LOGGER.error(e.getMessage(), e);
		try {
			String msg = "发生异常__" + e.getMessage();
			String formName = ParamUtil.getString(context.getExtAttrs(), "fromName");
			// 发送消息给错误接收人
			MessageContent messageContent = MessageContent.get(ResourceUtil.getString("form.trigger.triggerSet.actions.error.flow.rule", formName, toFormBean.getFormName()) + msg);
			Collection<MessageReceiver> receiver = MessageReceiver.get(-1L, errorReceivers);
			messageManager.sendSystemMessage(messageContent, ApplicationCategoryEnum.cap4Form, 2, receiver);

			msg = "新建流程《" + templateName + "》失败！原因：" + msg;
			LOGGER.error(msg);
		} catch (BusinessException e1) {
			// 消息发送异常
			LOGGER.error(e1.getMessage(), e1);
		}
	}

	/**
	 * 更新数据失败时，发送错误信息给错误接收人
	 * 
	 * @param context
	 * @param toFormBean
	 * @param reason
	 * @param needSend
	 * @param withholding
	 * @return String
	 */
	private static String sendUpdateErrorMsg(FormTriggerActionContext context, FormBean toFormBean, String reason, boolean needSend, boolean withholding) throws BusinessException {
		// Builds the failure text for an update, logs it, optionally sends it, and returns it as
		// dealOtherInfoAndValidate's failure result. The label is the check-rule one when reason
		// contains "checkRule", and the uniqueness one otherwise. Reasons containing "noDataWarn"
		// or "uniqueMarked" are sent only when the action asks for no-data warnings. All other
		// reasons are always sent when needSend is true.
		FormBean formBean = context.getFormBean();
		Set<Long> errorReceivers = context.getErrorReceivers();
		String msg = "表单 " + formBean.getFormName() + " 名称为【" + context.getTriggerBean().getName() + "】的更新失败！！ " + "原因：";
		// With a target form the prefix names both the source and the target forms instead of only
		// the source.
		if (toFormBean != null) {
			msg = "源表单 " + formBean.getFormName() + " 目标表" + " " + toFormBean.getFormName() + "，更新记录名称【" + context.getTriggerBean().getName() + "】未执行！！ " + "原因：";
		}
		// 业务表存在唯一性冲突
		// checkRule他表存在 重复校验规则相同数据
		String error = "";
		if (reason.contains("checkRule")) {
			error = "form.baseinfo.checkRule.label";
		} else {
			error = "form.unique.marked.label";
		}
		String errorMsg = msg + "失败，新建的数据不符合表单" + ResourceUtil.getString(error) + "的规则定义，更新记录失败！";
		LOGGER.error(errorMsg);
		if (needSend) {
			errorMsg = errorMsg.replaceAll("noDataWarn", "");
			if (reason.contains("noDataWarn") || (reason.contains("uniqueMarked"))) {// 无数据时预警或者数据存在时
				if (context.getActionBean().needNoDataWarn()) {
					messageManager.sendSystemMessage(MessageContent.get(errorMsg), ApplicationCategoryEnum.cap4Form, 2, MessageReceiver.get(-1l, errorReceivers));
				}
			} else {
				messageManager.sendSystemMessage(MessageContent.get(errorMsg), ApplicationCategoryEnum.cap4Form, 2, MessageReceiver.get(-1l, errorReceivers));
			}

		}

		return errorMsg;
	}

	/**
	 * 分页搜索关联表单
	 */
	public static FlipInfo getReletionList2Magic(Map<String, Object> params, List<Map<String, Object>> conditions, int page, int pageSize, String selectedToMasterDataId) throws BusinessException {
		// Pages through records of the target form for a data-magic relation lookup and returns
		// them with the provider's result mapping applied. params must carry "targetFormId" and
		// "providerInfo"; "formRelationshipMapBean" is optional. The relation decides whether
		// master or sub rows are listed, and conditions are renamed to form fields. A numeric
		// selectedToMasterDataId is passed on as the selected record. An unknown target form gives
		// an empty page with total 0.
		FlipInfo info = new FlipInfo(page, pageSize);
		CAP4FormCacheManager cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
		CAP4FormRelationActionManager cap4FormRelationActionManager = (CAP4FormRelationActionManager) AppContext.getBean("cap4FormRelationActionManager");
		CollaborationApi collaborationApi = (CollaborationApi) AppContext.getBean("collaborationApi");
		long targetFormId = ParamUtil.getLong(params, "targetFormId");
		FormBean toFormBean = cap4FormCacheManager.getForm(targetFormId);
		if (toFormBean == null) {
			info.setData(Collections.emptyList());
			info.setTotal(0);
			return info;
		}
		MethodProviderInfo providerInfo = (MethodProviderInfo) params.get("providerInfo");
		long fromFormId = ParamUtil.getLong(params, "fromFormId", 0L);
		List<String> customShowFields = new ArrayList<String>();
		String fromRelationAttr = ParamUtil.getString(params, "fromRelationAttr");
		Long fromDataId = ParamUtil.getLong(params, "fromDataId");
		Long fromRecordId = ParamUtil.getLong(params, "fromRecordId");
		// 查询条件使用数据魔方关联表单查询（增加魔方查询条件扩展）
		CAP4RelationQueryParamsBO cap4RelationQueryParamsBO = new CAP4RelationQueryParamsBO();
		Object fromRelationShip = params.get("formRelationshipMapBean");// 已定义的关联映射关系
		FormRelationshipMapBean formRelationshipMapBean = null;// 使用关联关联关系接口
		if (fromRelationShip != null) {
			formRelationshipMapBean = (FormRelationshipMapBean) fromRelationShip;
			// Points the relationship bean at the target form; this changes the object held in
			// params.
			formRelationshipMapBean.getRelationshipBean().setTargetFormId(targetFormId);
			FormFormulaBean formFormulaBean = formRelationshipMapBean.getConditionFormula();
			String subTableName = null;
			// For relation type 2 with a condition formula, the first sub-table field found in the
			// formula fixes which sub-table is queried. The shown columns are then cut to master
			// fields plus that table's fields, and if no sub field is found all listed fields are
			// kept.
			if (formFormulaBean != null && formRelationshipMapBean.getRelationshipBean().getRelationType() == 2) {
				// 自定义复杂类型表单需要取出当前需要查询的从表
				Map<String, String> contionFieldMap = FormUtil.getRelationFormulaFieldMap(formFormulaBean);
				for (Map.Entry<String, String> entry : contionFieldMap.entrySet()) {
					String fieldName = entry.getValue();
					FormFieldBean formFieldBean = toFormBean.getFieldBeanByName(fieldName);
					if (formFieldBean != null && formFieldBean.isSubField()) {
						subTableName = formFieldBean.getOwnerTableName();
						break;
					}
				}
				try {
					// 整理可能存在从表数据权限
					List<String> customShowFieldsTemp = (List<String>) params.get("customShowFields");
					// 保留主表字段及当前从表字段
					for (String k : customShowFieldsTemp) {
						FormFieldBean ffb = toFormBean.getFieldBeanByName(k);
						if (ffb == null) {
							continue;
						}
						if (ffb.isMasterField()) {
							customShowFields.add(k);
						} else {
							if (subTableName != null && !subTableName.equals(ffb.getOwnerTableName())) {
								continue;
							}
							customShowFields.add(k);
						}
					}
				} catch (Exception e) {
					// A missing or wrongly typed "customShowFields" ends up here, leaving the
					// shown columns empty or only partly filled.
					LOGGER.info(e.getLocalizedMessage());// 无法强制类型转换 没必要关注信息
				}
			}
		}
		List<Map<String, String>> relationFieldMap = formRelationshipMapBean == null ? null : formRelationshipMapBean.getRelationFieldMap();
		boolean isRelMasterTable = true;// 默认主表
		// The relation's selected field, mapped through the first relation-field map, decides the
		// query: a sub-table field switches to the sub-row listing, and an unknown field keeps the
		// master listing.
		if (relationFieldMap != null && !relationFieldMap.isEmpty() && Strings.isNotBlank(formRelationshipMapBean.getSelectedField())) {
			String toRelationAttr = relationFieldMap.get(0).get(formRelationshipMapBean.getSelectedField());
			FormFieldBean toRelationFieldBean = toFormBean.getFieldBeanByName(toRelationAttr);
			isRelMasterTable = toRelationFieldBean == null ? true : toRelationFieldBean.isMasterField();
		}
		// 应该转化conditions
		if (conditions != null && !conditions.isEmpty()) {
			List<Map<String, Object>> checkedCondition = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> c : conditions) {
				String tempFieldName = ParamUtil.getString(c, "fieldName");
				if (Strings.isNotBlank(tempFieldName)) {
					if (formRelationshipMapBean.getRelationshipBean().getRelationType() == FormRelationEnums.ViewSelectType.system.getKey()) {
						// 如果为系统生成 从condition 取字段信息
						Map<String, Object> resultMapping = (Map<String, Object>) providerInfo.convertMapping().get("condition");
						if (resultMapping != null && resultMapping.containsKey(tempFieldName) && resultMapping.get(tempFieldName) != null) {// 只增加可精准匹配
							tempFieldName = resultMapping.get(tempFieldName).toString();
							c.put("fieldName", tempFieldName);
							checkedCondition.add(c);
						}
					} else {
						Map<String, Object> resultMapping = providerInfo.getResultMapping();
						if (resultMapping.containsKey(tempFieldName) && resultMapping.get(tempFieldName) != null) {// 只增加可精准匹配
							tempFieldName = resultMapping.get(tempFieldName).toString();
							c.put("fieldName", tempFieldName);
							checkedCondition.add(c);
						}
					}
				}
			}
			conditions = checkedCondition;
		}
		List<Map<String, Object>> queryConditions = FormSearchUtil.getUserConditions(toFormBean, conditions);
		cap4RelationQueryParamsBO.setFromFormId(fromFormId);
		cap4RelationQueryParamsBO.setFromDataId(fromDataId);
		cap4RelationQueryParamsBO.setFromRecordId(fromRecordId);
		cap4RelationQueryParamsBO.setCustomShowFields(customShowFields);
		cap4RelationQueryParamsBO.setFromRelationAttr(fromRelationAttr);
		cap4RelationQueryParamsBO.setFormRelationshipMapBean(formRelationshipMapBean);
		// For a workflow form the number is a collaboration summary id and is converted to its
		// form record id; otherwise it is the record id itself.
		if (MagicPrivateUtils.isNumeric(selectedToMasterDataId)) {
			if (Enums.FormType.processesForm.getKey() == toFormBean.getFormType()) {
				// 流程表单通过协同取表单数据id
				ColSummary colSummary = collaborationApi.getColSummary(Long.parseLong(selectedToMasterDataId));
				cap4RelationQueryParamsBO.setSelectedToMasterDataId(colSummary.getFormRecordid());
			} else {
				cap4RelationQueryParamsBO.setSelectedToMasterDataId(Long.parseLong(selectedToMasterDataId));
			}
		}

		if (isRelMasterTable) {
			cap4FormRelationActionManager.getFormRelationDataList(info, cap4RelationQueryParamsBO, queryConditions);
		} else {
			cap4FormRelationActionManager.getFormRelationSubDataList(info, cap4RelationQueryParamsBO, queryConditions);
		}
		// 根据配置结果取出数据库
		if (info.getData() != null && !info.getData().isEmpty()) {
			// 按结果映射转化数据
			List<Map<String, Object>> convertData = new ArrayList<Map<String, Object>>(info.getData().size());
			for (int i = 0; i < info.getData().size(); i++) {
				Map relationData = (Map) info.getData().get(i);
				Map newMap = new HashMap();
				newMap.putAll(relationData);
				Map<String, Object> relationMapping = providerInfo.getResultMapping();
				if (relationMapping != null) {
					for (Map.Entry<String, Object> r : relationMapping.entrySet()) {
						String key = r.getKey();
						if (r.getValue() != null) {
							newMap.put(key, relationData.get(r.getValue()));
						}
					}
				}
				convertData.add(newMap);
			}
			info.setData(convertData);
			return info;
		} else {
			return info;
		}

	}

	/**
	 * Post-save bookkeeping for a record that already has its final id. It marks each non-blank,
	 * non-"0" enum value as referenced and saves any serial-number records held in the
	 * "serialCalRecords" extra attr. It also copies every attachment recorded in attachmentMap
	 * from module sourceDataId to the record, making one copy per new reference under each source
	 * reference. Enum update errors are logged and skipped; other failures propagate.
	 */
	private static void dealOtherInfoAfterValidate(DataMagicContext context, FormBean toFormBean, FormDataMasterBean targetMasterBean, Long sourceDataId, Map<String, Map<Long, Set<Long>>> attachmentMap) throws BusinessException {
		EnumManager enumManagerNew = (EnumManager) AppContext.getBean("enumManagerNew");
		AttachmentManager attachmentManager = (AttachmentManager) AppContext.getBean("attachmentManager");
		// 处理其他属性
		for (FormFieldBean field : toFormBean.getAllFieldBeans()) {
			if (field.isEnumField()) {
				// 枚举字段需要更新枚举表中被引用状态为已被引用
				List<Object> attValues = targetMasterBean.getDataList(field.getName());
				// One bad enum value stops the loop for that field only; the next enum field is
				// still processed.
				if (!attValues.isEmpty()) {
					try {
						for (Object objVal : attValues) {
							String objStrVal = String.valueOf(objVal);
							if (!StringUtil.checkNull(objStrVal) && !"0".equals(objStrVal)) {
								enumManagerNew.updateEnumItemRef(Long.valueOf(Long.parseLong(objStrVal)));
							}
						}
					} catch (Exception e) {
						LOGGER.error("更新枚举状态异常……", e);
					}

				}
			}
		}
		// 存在流水号保存流水号计算记录
		List<FormSerialCalculateRecord> serialRecordList = (List<FormSerialCalculateRecord>) targetMasterBean.getExtraAttr("serialCalRecords");
		// Records placed here by dealOtherInfoAndValidate or addSerialRecord are persisted only
		// now, after validation.
		if (Strings.isNotEmpty(serialRecordList)) {
			SerialCalRecordManager serialCalRecordManager = (SerialCalRecordManager) AppContext.getBean("serialCalRecordManager");
			serialCalRecordManager.save(serialRecordList);
		}
		// 将源数据的附件复制到新数据
		if (!attachmentMap.isEmpty()) {
			Long oldModuleId = sourceDataId;
			Long newModuleId = targetMasterBean.getId();
			// 附件字段循环
			for (Map.Entry<String, Map<Long, Set<Long>>> entity : attachmentMap.entrySet()) {
				// 对应控件循环
				for (Map.Entry<Long, Set<Long>> en : entity.getValue().entrySet()) {
					Set<Long> set = en.getValue();
					for (Long value : set) {
						attachmentManager.copy(oldModuleId, en.getKey(), newModuleId, value, ApplicationCategoryEnum.cap4Form.getKey());
					}
				}
			}
		}
	}

	/**
	 * 处理数据库数据前处理
	 * 
	 * @param context
	 *            流程触发上下文
	 * @param toFormBean
	 * @param authViewBean
	 * @param resultVo
	 * @param targetMasterBean
	 * @param withholding
	 * @return 校验失败时的错误信息，成功时为null
	 * @throws SQLException
	 * @throws BusinessException
	 */
	private static String dealOtherInfoAndValidate(FormTriggerActionContext context, FormBean toFormBean, FormAuthViewBean authViewBean, FormTriggerFillBackResultVo resultVo, FormDataMasterBean targetMasterBean, boolean withholding) throws BusinessException, SQLException {
		// Prepares and validates an edited record: it stamps the modify time, caches the bean in
		// the session, attaches stored serial records and recalculates formulas. Map markers apply
		// only with a result VO outside withholding. After the check rules, a non-withholding run
		// writes the record and checks uniqueness, restoring the old version on a clash.
		// Withholding writes only after the check rules pass. On success the changed field names
		// and an empty log go into the thread context; on failure the error text is returned.
		targetMasterBean.setModifyDate(DateUtil.currentTimestamp());
		cap4FormManager.putSessioMasterDataBean(toFormBean, targetMasterBean, false, false);
		SerialCalRecordManager serialCalRecordManager = (SerialCalRecordManager) AppContext.getBean("serialCalRecordManager");
		List<FormSerialCalculateRecord> serialRecordList = serialCalRecordManager.selectAllByFormData(toFormBean.getId(), targetMasterBean.getId());
		if (Strings.isNotEmpty(serialRecordList)) {
			targetMasterBean.putExtraAttr("serialCalRecords", serialRecordList);
		}
		cap4FormDataManager.calcAll(toFormBean, targetMasterBean, authViewBean, false, true, true, true);
		// 处理图形标注
		if (!withholding && resultVo != null) {
			FormTriggerUtil.dealMapMarked(toFormBean, targetMasterBean, resultVo);
		}
		// Serves as the base for the modified-field diff and as the version written back when
		// uniqueness fails.
		FormDataMasterBean oldMasterBean = cap4FormManager.getDataMasterBeanById(targetMasterBean.getId(), toFormBean, null);
		String logs = "";// 不需要描述信息
		List<String> changeFieldList = new ArrayList<String>();
		List<FormDataMasterBean> masterBeans = new ArrayList<FormDataMasterBean>();
		masterBeans.add(targetMasterBean);
		String flag = FormTriggerUtil.validateCheckRule(toFormBean, masterBeans);
		if (Strings.isEmpty(flag) && !withholding) {
			changeFieldList.addAll(targetMasterBean.getModifiedFields(oldMasterBean));
			// 未hold状态方法中主动更新
			cap4FormDataManager.insertOrUpdateMasterData(targetMasterBean);
			// needUpdateDataState false makes a uniqueness failure write oldMasterBean back
			// instead of deleting the record.
			flag = validateUnique(toFormBean, masterBeans, changeFieldList, oldMasterBean, false);
		}

		if (Strings.isNotBlank(flag)) {
			return sendUpdateErrorMsg(context, toFormBean, flag, true, withholding);
		} else {
			if (withholding) {
				// hold状态下更新数据
				changeFieldList.addAll(targetMasterBean.getModifiedFields(oldMasterBean));
				cap4FormDataManager.insertOrUpdateMasterData(targetMasterBean);
			}
			// The keys include the record id, so several records handled on one thread keep
			// separate entries.
			AppContext.putThreadContext("fill_back_logs_" + targetMasterBean.getId(), logs);
			AppContext.putThreadContext("fill_back_modifyFields_" + targetMasterBean.getId(), changeFieldList);
		}

		return null;

	}

	/**
	 * Applies the same uniqueness rules as the four-argument validateUnique, using the class-level
	 * data DAO; dealOtherInfoAndValidate calls it with needUpdateDataState false.
	 */
	private static final String validateUnique(FormBean toFormBean, List<FormDataMasterBean> masterBeans, List<String> changeFieldList, FormDataMasterBean oldMasterBean, boolean needUpdateDataState) throws BusinessException, SQLException {
		LOGGER.info("校验唯一标识前执行数据保存：表单id " + toFormBean.getId() + "; 人员id " + AppContext.currentUserId());
		String result = null;
		result = FormTriggerUtil.validateDataUnique(toFormBean, masterBeans);
		if (Strings.isNotBlank(result)) {
			LOGGER.error("唯一标识校验不通过，删除/回滚数据");
			if (needUpdateDataState) {
				cap4FormDataManager.deleteMasterData(masterBeans);
			} else {
				cap4FormDataManager.insertOrUpdateMasterData(oldMasterBean);
			}
		} else if (needUpdateDataState) {
			for (FormDataMasterBean dataBean : masterBeans) {
				dataBean.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
			}
			LOGGER.info("唯一标识校验通过，修改数据状态");
			cap4FormDataDAO.updateDataState2Unlock(masterBeans);
		}
		return result;

	}

	/**
	 * 保存数据前，附加流水号、图形标注、计算公式等前置内容
	 * 
	 * @param toFormBean
	 * @param toMasterBean
	 * @param authViewBean
	 * @param resultVo
	 * @param isNew
	 * @throws BusinessException
	 *             void
	 */
	public static final void dealOtherInfoBeforeValidate(FormBean toFormBean, FormDataMasterBean toMasterBean, FormAuthViewBean authViewBean, FormTriggerFillBackResultVo resultVo, boolean isNew) throws BusinessException {
		// Prepares a record before validation. It stamps the modify time, stores the record's own
		// id as the "moduleId" extra attr and caches it in the session. A new record is flagged
		// for automatic formula and serial-number generation, while an existing one gets its
		// stored serial records. Without a result VO, one is built from the record's map-marking
		// and map-location fields, each non-null value getting a new reference. Map markers are
		// then applied and all formulas recalculated.
		toMasterBean.setModifyDate(DateUtil.currentTimestamp());
		toMasterBean.putExtraAttr("moduleId", toMasterBean.getId());
		cap4FormManager.putSessioMasterDataBean(toFormBean, toMasterBean, false, false);
		if (isNew) {
			toMasterBean.putExtraAttr("needProduceValue", "true");// 新数据认为自动计算公式及流水号
		} else {
			addSerialRecord(toFormBean, toMasterBean);
		}
		if (resultVo == null) {
			resultVo = new FormTriggerFillBackResultVo();
			Map<String, Map<Long, Set<String>>> mapMarkedMap = resultVo.getMapMarkedMap();
			List<FormFieldBean> markeds = toFormBean.getFieldsByType(FormFieldComEnum.MAP_MARKED);
			List<FormFieldBean> locates = toFormBean.getFieldsByType(FormFieldComEnum.MAP_LOCATE);
			// Map-location fields are gathered with map-marking fields so both get new references
			// in the same loop.
			markeds.addAll(locates);
			for (FormFieldBean ffb : markeds) {
				Object value = toMasterBean.getFieldValue(ffb.getName());
				if (value == null) {
					continue;
				}
				fillMapMarkedMap(value, mapMarkedMap, ffb, null);
			}
		}

		// Runs for supplied and freshly built VOs alike, and before formulas are recalculated.
		FormTriggerUtil.dealMapMarked(toFormBean, toMasterBean, resultVo);
		cap4FormDataManager.calcAll(toFormBean, toMasterBean, authViewBean, false, true, true, true);

	}

	/**
	 * 图形标注、地图定位控件单独处理
	 * 
	 * @param value
	 * @param mapMarkedMap
	 * @param toFieldBean
	 * @param newSubBean
	 *            void
	 */
	private static void fillMapMarkedMap(Object value, Map<String, Map<Long, Set<String>>> mapMarkedMap, FormFieldBean toFieldBean, FormDataSubBean newSubBean) {
		// Records a new reference for one map-marking value as field name → source reference → set
		// of "newId_rowId" strings, with row id 0 for a master field. For value "456" on a master
		// field, the map gains {"field": {456: {"<newId>_0"}}}. Null or empty values are ignored,
		// and a non-numeric value makes Long.parseLong throw.
		if (value == null || Strings.isEmpty(String.valueOf(value))) {
			return;
		} else {
			Map<Long, Set<String>> temp = mapMarkedMap.get(toFieldBean.getName());
			if (temp == null) {
				temp = new HashMap<Long, Set<String>>();
			}
			Long subReference = Long.parseLong(value.toString());
			Set<String> set = temp.get(subReference);
			if (set == null) {
				set = new HashSet<String>();
			}
			String valueStr;
			// 生成不同的reference
			Long newSub = UUIDLong.longUUID();
			if (newSubBean != null) {
				valueStr = newSub + "_" + newSubBean.getId();
			} else {
				valueStr = newSub + "_0";
			}
			set.add(valueStr);// 更新数据id
			temp.put(subReference, set);
			mapMarkedMap.put(toFieldBean.getName(), temp);
		}
	}

	/**
	 * Loads the stored serial-number calculation records of the record and keeps them in the
	 * "serialCalRecords" extra attr, where dealOtherInfoAfterValidate saves them.
	 */
	private static void addSerialRecord(FormBean toFormBean, FormDataMasterBean toMasterBean) throws BusinessException {
		SerialCalRecordManager serialCalRecordManager = (SerialCalRecordManager) AppContext.getBean("serialCalRecordManager");
		List<FormSerialCalculateRecord> serialRecordList = serialCalRecordManager.selectAllByFormData(toFormBean.getId(), toMasterBean.getId());
		if (Strings.isNotEmpty(serialRecordList)) {
			toMasterBean.putExtraAttr("serialCalRecords", serialRecordList);
		}
	}

	/**
	 * Builds a success line or a failure line with the reason, falling back to the form name when
	 * the template name is blank. It writes the line to the log at error level and stores nothing
	 * else.
	 */
	private static void saveUnflowLog(DataMagicContext context, FormBean toFormBean, boolean isSuccess, String templateName, String reason) {
		String msg = reason;
		if (Strings.isBlank(templateName)) {
			templateName = toFormBean.getFormName();
		}
		if (isSuccess) {
			msg = "新建流程《" + templateName + "》成功！";
		} else {
			msg = "新建流程《" + templateName + "》失败！原因：" + msg;
		}
		// 仅记录系统日志
		LOGGER.error(msg);
	}

	/**
	 * Maps a template id through the "templates" object in the provider's ext1, comparing the id
	 * in string form. With ext1 {"templates":{"100":"200"}}, key 100 becomes 200. No ext1 or no
	 * entry returns key unchanged. Any failure, such as a missing provider or a non-numeric mapped
	 * value, is logged and also returns key.
	 */
	public static Long getRealityTempalte(String businessId, String versionId, String methodName, Long key) {
		try {
			MagicServiceProviderPO entity = magicProviderDao.loadProviders(businessId, versionId, MagicEnums.ProviderStatus.ON);
			String entryExt1 = entity.getExt1();
			if (entryExt1 == null) {
				return key;
			}
			Map<String, JSONObject> mapper = (Map<String, JSONObject>) JSONUtil.parseJSONString(entryExt1, Map.class);
			JSONObject rightMapper = mapper.get("templates");
			String keyStr = key.toString();
			if (rightMapper != null && rightMapper.containsKey(keyStr)) {
				// 取值
				return Long.parseLong(rightMapper.get(keyStr).toString());
			} else {
				return key;
			}
		} catch (Exception e) {
			LOGGER.warn("[" + businessId + " " + versionId + " " + methodName + "]获取模版映射失败 tempalteId = " + key);
			LOGGER.error(e);
			return key;
		}
	}

	/**
	 * Copies the "templates" object of ext1 into a string map; a null provider or ext1 gives an
	 * empty map, and a malformed ext1 is not caught.
	 */
	public static Map<String, String> getTempalteMapper(MagicServiceProviderPO entity) {
		Map<String, String> result = new HashMap<String, String>();
		if (entity == null || entity.getExt1() == null) {
			return result;
		}
		Map<String, JSONObject> mapper = (Map<String, JSONObject>) JSONUtil.parseJSONString(entity.getExt1(), Map.class);
		JSONObject templateMapper = mapper.get("templates");
		if (templateMapper != null && !templateMapper.isEmpty()) {
			for (Map.Entry<String, Object> k : templateMapper.entrySet()) {
				result.put(k.getKey(), k.getValue().toString());
			}
		}
		return result;
	}

	/**
	 * Looks up the right id in the "dataRight" object of ext1, the same way getRealityTempalte
	 * handles templates, and returns the mapped id as text. It returns rightId when there is no
	 * mapping or on any failure.
	 */
	public static String getRealityRightId(String businessId, String versionId, String methodName, String rightId) {
		try {
			MagicServiceProviderPO entity = magicProviderDao.loadProviders(businessId, versionId, MagicEnums.ProviderStatus.ON);
			String entryExt1 = entity.getExt1();
			if (entryExt1 == null) {
				return rightId;
			}
			Map<String, JSONObject> mapper = (Map<String, JSONObject>) JSONUtil.parseJSONString(entryExt1, Map.class);
			JSONObject rightMapper = mapper.get("dataRight");
			if (rightMapper != null && rightMapper.containsKey(rightId)) {
				// 取值
				return rightMapper.get(rightId).toString();
			} else {
				return rightId;
			}
		} catch (Exception e) {
			LOGGER.warn("[" + businessId + " " + versionId + " " + methodName + "]获取权限映射失败 rightId = " + rightId);
			LOGGER.error(e);
			return rightId;
		}
	}

	/**
	 * 获取权限Id映射
	 * 
	 * @param entity
	 * @return Map<String,String>
	 */
	public static Map<String, String> getRightIdMapper(MagicServiceProviderPO entity) {
		// Copies the "dataRight" object of ext1 into a string map, empty when ext1 is null; unlike
		// getTempalteMapper, entity must not be null.
		Map<String, String> result = new HashMap<String, String>();
		String entryExt1 = entity.getExt1();
		if (entryExt1 != null) {
			Map<String, JSONObject> mapper = (Map<String, JSONObject>) JSONUtil.parseJSONString(entryExt1, Map.class);
			JSONObject rightMapper = mapper.get("dataRight");
			if (rightMapper != null && !rightMapper.isEmpty()) {
				for (Map.Entry<String, Object> k : rightMapper.entrySet()) {
					result.put(k.getKey(), k.getValue().toString());
				}
			}
		}
		return result;
	}

	/**
	 * Returns the provider's source as a form id when it is numeric; otherwise, for a missing
	 * provider or on any failure, it returns 0.
	 */
	public static long getProviderFormId(String businessId, String versionId, String methodName) {
		try {
			MagicServiceProviderPO entity = magicProviderDao.loadProviders(businessId, versionId, MagicEnums.ProviderStatus.ON);
			if (entity == null || !MagicPrivateUtils.isNumeric(entity.getSource())) {
				return 0L;
			}
			return Long.parseLong(entity.getSource());
		} catch (Exception e) {
			LOGGER.error(e.getLocalizedMessage());
			return 0L;
		}
	}

	/**
	 * Loads the active provider and delegates to the three-argument overload; a missing provider
	 * or a failure gives an empty map.
	 */
	public static Map<String, String> getFormTableMapping(String businessId, String versionId, String methodName, boolean reverse) {
		Map<String, String> result = new HashMap<String, String>();
		try {
			MagicServiceProviderPO entity = magicProviderDao.loadProviders(businessId, versionId, MagicEnums.ProviderStatus.ON);
			if (entity == null) {
				return result;
			}
			return getFormTableMapping(methodName, reverse, entity);
		} catch (Exception e) {
			LOGGER.warn("[" + businessId + " " + versionId + " " + methodName + "]获取表单table映射失败");
			LOGGER.error(e);
			return result;
		}
	}

	/**
	 * Rewrites column references in relationSql from the interface's result names to real form
	 * columns. Each result config item's "name" is mapped to a form field through the provider's
	 * result mapping, and "ownerTableName.name" is replaced by that field's table and field name.
	 * With item name "amount", ownerTableName "t" and mapping amount → field7 in table m,
	 * "t.amount" becomes "m.field7". Items that map to no form field are skipped. Any exception is
	 * swallowed, and the SQL is returned as rewritten up to that point.
	 */
	public static String replaceFilterConditionFormRelation(String businessId, String versionId, String methodName,String relationSql) {
		try {
			IMagicInterfaceDefineDao magicInterfaceDefineDao = (IMagicInterfaceDefineDao) AppContext.getBean("magicInterfaceDefineDao");
			MagicServiceProviderPO entity = magicProviderDao.loadProviders(businessId, versionId,MagicEnums.ProviderStatus.ON);
			MethodProviderInfo providerInfo = new MethodProviderInfo(entity, methodName);
			MagicInterfaceDefineEntity serviceEntity = magicInterfaceDefineDao.loadDefineById(businessId, versionId, methodName);
			ServiceMethodConfig ms = MagicPrivateUtils.convertToMethod(serviceEntity);
			ResultConfigGuide resultConfigGuide = ms.getResultConfigGuide();
			FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(entity.getSource()));
			if (fb == null) {
				return relationSql;
			}
			// 处理替换sql 内容
			if (resultConfigGuide != null && resultConfigGuide.getConfigList() != null) {
				// 判定是否存在相同内容
				Map<String, Object> resultMapping = providerInfo.getResultMapping();
				if (resultMapping == null) {
					resultMapping = new HashMap<String, Object>();
				}
				for (EntryConfigItem rci : resultConfigGuide.getConfigList()) {
					Map<String, Object> setInfo = rci.getOtherConfig();
					String fieldName = ParamUtil.getString(setInfo, "name", "");
					String formFieldName = ParamUtil.getString(resultMapping, fieldName, "");// 不取值虚拟字段
					FormFieldBean ffb = fb.getFieldBeanByName(formFieldName);
					if (ffb == null) {
						continue;
					}
					String ownerTableName = ParamUtil.getString(setInfo, "ownerTableName", "");// sql表名
					relationSql = relationSql.replace(ownerTableName + "." + fieldName, ffb.getOwnerTableName() + "." + ffb.getName());
				}
			}

		} catch (Exception e) {

		}
		return relationSql;
	}

	/**
	 * 给过滤条件内置关联表单table 名称映射转化policy
	 */
	public static Map<String, String> getFormTableMapping(String methodName, boolean reverse, MagicServiceProviderPO entity) {
		// Returns the provider method's "tableName" mapping as strings. When reverse is true it
		// maps value → key and drops null values; otherwise null values are kept as null. A
		// provider whose ext1 lacks the method gives an empty, unmodifiable map at once. When
		// nothing was found and the provider exists, the default table mapping of the provider's
		// source form is used instead.
		Map<String, String> result = new HashMap<String, String>();
		if (entity != null && Strings.isNotBlank(entity.getExt1())) {
			MethodProviderInfo methodProviderInfo = new MethodProviderInfo(entity, methodName);
			if (!methodProviderInfo.isExists()) {
				// 处理实现类无methodName
				return Collections.emptyMap();
			}
			Map<String, Object> methodMapper = methodProviderInfo.convertMapping();
			// 解析 tableName
			Map<String, Object> rightMapper = (Map<String, Object>) methodMapper.get("tableName");
			if (rightMapper != null) {
				if (reverse) {
					for (Map.Entry<String, Object> e : rightMapper.entrySet()) {
						Object value = e.getValue();
						if (value != null) {
							result.put(value.toString(), e.getKey());
						}
					}
				} else {
					for (Map.Entry<String, Object> e : rightMapper.entrySet()) {
						result.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
					}
				}
			}
		}
		// The fallback needs the provider's source to be a numeric form id; otherwise
		// Long.parseLong throws to the caller.
		if (result.isEmpty() && entity != null) {
			FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(entity.getSource()));
			result.putAll(MagicPrivateUtils.getFormTableDefaultMapping(fb));
		}
		return result;
	}

}
