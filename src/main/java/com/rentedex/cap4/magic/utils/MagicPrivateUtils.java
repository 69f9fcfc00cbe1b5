/*
 * Static helpers that turn stored magic interface definitions into views and engine configuration.
 * The convert methods read an interface entity's ext1 JSON (keys fieldLimit, resultKey, condition,
 * fillback, tableName) and build a MagicServiceDetail whose attributes carry per-field limit maps.
 * The set and get builders create MetadataConfig objects, ArgumentMappingConfig trees and query
 * interface entities for triggers, relations and feedback. Object names come from
 * GenerateUtils.generateServiceImplName over a business ID, a version and a joined field list, so
 * an object built in one method is found by that exact name in limit configs elsewhere, and
 * getObjectNames and getArgsAttrMap later walk those names back. DAO and manager beans are fetched
 * from AppContext at call time, and the class keeps no state besides its logger.
 */
package com.rentedex.cap4.magic.utils;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean.ActionParam;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerType;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.CapBizConfigItemManager;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums.FormulaVar;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums.SystemDataField;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums.ViewSelectType;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums.relationApplicationType;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.Enums.TableType;
import com.rentedex.cap4.form.util.Enums.ViewType;
import com.rentedex.cap4.magic.business.incision.ICAP4MagicIncisionManager;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.vo.AttributeType;
import com.rentedex.cap4.magic.vo.DataRightEntity;
import com.rentedex.cap4.magic.vo.MagicEnums.ArticulatedType;
import com.rentedex.cap4.magic.vo.MagicEnums.BusinessMethodType;
import com.rentedex.cap4.magic.vo.MagicEnums.CertificateType;
import com.rentedex.cap4.magic.vo.MagicEnums.ProviderStatus;
import com.rentedex.cap4.magic.vo.MagicEnums.ProviderType;
import com.rentedex.cap4.magic.vo.MagicEnums.ServiceAuthType;
import com.rentedex.cap4.magic.vo.MagicEnums.ServiceOwnerType;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.MagicFormFieldBean;
import com.rentedex.cap4.magic.vo.MagicFormTableBean;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.cap4.magic.vo.MethodProviderInfo;
import com.rentedex.cap4.magic.vo.ResultConfig;
import com.rentedex.cap4.magic.vo.RightAnnotationEntity;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.constants.ProductEditionEnum;
import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.AttributeType.Type;
import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import com.rentedex.datamagic.engine.domain.base.attr.ListAttrConfig;
import com.rentedex.datamagic.engine.domain.base.attr.MapAttrConfig;
import com.rentedex.datamagic.engine.domain.base.attr.ObjectAttrConfig;
import com.rentedex.datamagic.engine.domain.config.ArgsConfigGuide;
import com.rentedex.datamagic.engine.domain.config.EntryAnnotation;
import com.rentedex.datamagic.engine.domain.config.EntryConfigItem;
import com.rentedex.datamagic.engine.domain.config.ResultConfigGuide;
import com.rentedex.datamagic.engine.domain.mapping.ArgumentMappingConfig;
import com.rentedex.datamagic.engine.domain.mapping.ImplEntityConfig;
import com.rentedex.datamagic.engine.domain.mapping.MethodMappingConfig;
import com.rentedex.datamagic.engine.domain.mapping.ReturnAttrMappingConfig;
import com.rentedex.datamagic.engine.domain.metadata.Metadata;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.metadata.ObjAttributeDef;
import com.rentedex.datamagic.engine.domain.service.ReturnConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceArgumentConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.utils.GenerateUtils;
import com.rentedex.datamagic.engine.utils.PrivateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Every method is static and the constructor is private, so the class is used only through static
 * calls and is never instantiated.
 */
public class MagicPrivateUtils {

	/**
	 * Read only by convertToMethod, which logs a warning when an entity's otherAttr JSON cannot be
	 * parsed and then carries on.
	 */
	private static final Log LOGGER = CtpLogFactory.getLog(MagicPrivateUtils.class);

	private MagicPrivateUtils() {
	}

	/**
	 * Builds a one-key JSON object holding the current user ID as a string under "creater"; for
	 * user 42 the result is {"creater":"42"}. setQueryInterfaceDefine stores it as the entity's
	 * ext2.
	 */
	public static String setExt2Info() {

		Map<String, String> ext2 = new HashMap<String, String>();
		ext2.put("creater", String.valueOf(AppContext.currentUserId()));
		return JSONUtil.toJSONString(ext2);
	}

	/**
	 * Collects every non-deleted operation of each view into a DataRightEntity and serializes it,
	 * one RightAnnotationEntity per operation carrying the operation ID, name and type plus the
	 * owning view's ID and name. A null form gives the empty string instead of JSON, so callers
	 * must accept both shapes.
	 */
	public static String getDataRight(FormBean fb) {
		if (fb != null) {
			// The first view list feeds addPCRight and the second feeds addPhoneRight; the two
			// loops below differ only in that target.
			List<FormViewBean> pcViewList = fb.getFormViewList(ViewType.RentedexForm);
			List<FormViewBean> phoneViewList = fb.getFormViewList(ViewType.Phone);
			DataRightEntity ae = new DataRightEntity();
			for (FormViewBean fvb : pcViewList) {
				String viewId = String.valueOf(fvb.getId());
				String viewName = fvb.getFormViewName();
				for (FormAuthViewBean operation : fvb.getAllOperations()) {
					// Operations flagged as deleted stay attached to the view, so they are skipped
					// here to keep them out of the published rights.
					if (operation.isDelete()) {
						continue;
					}
					RightAnnotationEntity rae = new RightAnnotationEntity();
					rae.setRightId(String.valueOf(operation.getId()));
					rae.setViewId(viewId);
					rae.setViewName(viewName);
					rae.setRightName(operation.getName());
					rae.setType(operation.getType());
					ae.addPCRight(rae);
				}
			}
			for (FormViewBean fvb : phoneViewList) {
				String viewId = String.valueOf(fvb.getId());
				String viewName = fvb.getFormViewName();
				for (FormAuthViewBean operation : fvb.getAllOperations()) {
					if (operation.isDelete()) {
						continue;
					}
					RightAnnotationEntity rae = new RightAnnotationEntity();
					rae.setRightId(String.valueOf(operation.getId()));
					rae.setViewId(viewId);
					rae.setViewName(viewName);
					rae.setRightName(operation.getName());
					rae.setType(operation.getType());
					ae.addPhoneRight(rae);
				}
			}
			return JSONUtils.getJSonString(ae);
		}
		return "";
	}

	/**
	 * Builds the detail for the relation service types: names in conditions become "condition"
	 * argument attributes and names in resultKey become result attributes. Each name is looked up
	 * in fieldLimits, whose values are JSON strings of limit settings. summary must be non-null
	 * because its metadata is read; a null data gives null.
	 */
	private static MagicServiceDetail convert4Relation(MagicServiceSummary summary, MagicInterfaceDefineEntity data,
			Map<String, Object> fieldLimits, List<Object> resultKey, List<Object> conditions) {
		if (data != null) {
			MagicServiceDetail result = new MagicServiceDetail();

			List<ServiceArgumentConfig> argsList = new ArrayList<ServiceArgumentConfig>();
			List<MetadataConfig> objList = new ArrayList<MetadataConfig>();
			String objListStr = summary.getMetadata();
			JSONUtils.parseJSonListObj_Class(objListStr, objList, MetadataConfig.class);
			JSONUtils.parseJSonListObj_Class(data.getArgsConfig(), argsList, ServiceArgumentConfig.class);
			if (conditions != null) {
				for (Object item : conditions) {
					// A name with no limit entry, or a blank one, is skipped, so the detail holds
					// only fields that have limit JSON. For conditions ["f1"] and fieldLimits
					// {"f1":"{\"displayName\":\"Amount\"}"} the attribute is named f1 with display
					// name Amount and the whole parsed map as its limit config.
					String limitStr = ParamUtil.getString(fieldLimits, item.toString(), null);
					if (Strings.isBlank(limitStr)) {
						continue;
					}
					Map<String, Object> itemLists = (Map<String, Object>) JSONUtil.parseJSONString(limitStr, Map.class);
					AttributeType attr = new AttributeType();
					attr.setName(item.toString());
					attr.setDisplayName(ParamUtil.getString(itemLists, "displayName"));
					attr.setLimitConfig(itemLists);
					result.addArgsAttr("condition", attr);
				}
			}

			result.setBusinessId(data.getBusinessId());
			result.setCategory(data.getCategory());
			result.setMethodName(data.getMethodName());
			result.setServiceType(data.getServiceType());
			ResultConfig resultConfigs = new ResultConfig();
			// resultKey is iterated without a null check; convert passes an empty list when ext1
			// has no resultKey, which keeps this loop safe.
			for (Object item : resultKey) {
				String limitStr = ParamUtil.getString(fieldLimits, item.toString(), null);
				if (Strings.isBlank(limitStr)) {
					continue;
				}
				Map<String, Object> itemLists = (Map<String, Object>) JSONUtil.parseJSONString(limitStr, Map.class);
				AttributeType attr = new AttributeType();
				attr.setName(item.toString());
				attr.setDisplayName(ParamUtil.getString(itemLists, "displayName"));
				attr.setLimitConfig(itemLists);
				resultConfigs.addAttr(attr);
			}
			result.setResultConfig(resultConfigs);
			result.setVersionId(data.getVersionId());
			result.setId(String.valueOf(data.getId()));

			return result;
		}
		return null;
	}

	/**
	 * Builds the detail for sources that are not forms. Argument attributes come from the
	 * EntryAnnotation guides in argsConfigGuide rather than from fieldLimit, while result
	 * attributes still come from ext1's resultKey and fieldLimit. ext1 must parse to a map,
	 * because ext is read without a null check.
	 */
	public static MagicServiceDetail convertForNotForm(MagicInterfaceDefineEntity data, String relationType) {
		MagicServiceDetail result = new MagicServiceDetail();
		List<ServiceArgumentConfig> argsList = new ArrayList<ServiceArgumentConfig>();
		List<MetadataConfig> objList = new ArrayList<MetadataConfig>();
		String objListStr = data.getMetadataConfig();
		JSONUtils.parseJSonListObj_Class(objListStr, objList, MetadataConfig.class);
		JSONUtils.parseJSonListObj_Class(data.getArgsConfig(), argsList, ServiceArgumentConfig.class);
		String ext1 = data.getExt1();
		Map<String, Object> ext = (Map<String, Object>) JSONUtil.parseJSONString(ext1, Map.class);
		Map<String, Object> fieldLimits = (Map<String, Object>) ext.get("fieldLimit");
		// remove only alters the locally parsed map; the entity's stored ext1 string is left as it
		// was.
		List<Object> resultKey = (List<Object>) ext.remove("resultKey");
		if (Strings.isNotBlank(data.getArgsConfigGuide())) {
			List<ArgsConfigGuide> guides = new ArrayList<ArgsConfigGuide>();
			JSONUtils.parseJSonListObj_Class(data.getArgsConfigGuide(), guides, ArgsConfigGuide.class);
			for (ArgsConfigGuide guide : guides) {
				String argsName = guide.getArgsName();
				// Only for the system-relation type, and only for the argument named "condition",
				// entries are grouped under the plain key "condition". Every other guide groups
				// each entry under argsName.entryName, so guide "formData" with entry "amount"
				// gives the key "formData.amount".
				boolean isCondition = BusinessMethodType.RELATION_SYS.getName().equals(relationType) &&  "condition".equals(argsName);
				// Guides whose payload is not an EntryAnnotation contribute no attributes.
				if (guide.getGuide() != null && guide.getGuide() instanceof EntryAnnotation) {
					EntryAnnotation entryAnnotation = (EntryAnnotation) guide.getGuide();
					if (entryAnnotation.getConfigList() != null) {
						for (EntryConfigItem eci : entryAnnotation.getConfigList()) {
							AttributeType at = new AttributeType();
							// The display name is the first localized display entry when present,
							// otherwise the "displayName" in otherConfig, otherwise the empty
							// string.
							if (eci.getDisplayName() != null && !eci.getDisplayName().isEmpty()) {
								at.setDisplayName(eci.getDisplayName().get(0).getText());
							} else {
								at.setDisplayName(ParamUtil.getString(eci.getOtherConfig(), "displayName", ""));
							}
							at.setName(eci.getName());
							at.setLimitConfig(eci.getOtherConfig());
							if(isCondition){
								result.addArgsAttr(argsName, at);
							}else{
								result.addArgsAttr(argsName + "." + eci.getName(), at);
							}
						}
					}
				}
			}
		}

		result.setBusinessId(data.getBusinessId());
		result.setCategory(data.getCategory());
		result.setMethodName(data.getMethodName());
		// The name is localized to the current user's locale; when no name exists for that locale
		// the detail gets an empty name instead of null.
		String i18nName = data.getName(AppContext.getLocale());
		if (i18nName != null) {
			result.setName(i18nName);
		} else {
			result.setName("");
		}
		result.setServiceType(data.getServiceType());
		ResultConfig resultConfigs = new ResultConfig();
		// ext1 may omit resultKey, in which case the result config stays empty.
		if (resultKey != null) {
			for (Object item : resultKey) {
				String limitStr = ParamUtil.getString(fieldLimits, item.toString(), null);
				if (Strings.isBlank(limitStr)) {
					continue;
				}
				Map<String, Object> itemLists = (Map<String, Object>) JSONUtil.parseJSONString(limitStr, Map.class);
				AttributeType attr = new AttributeType();
				attr.setName(item.toString());
				attr.setDisplayName(ParamUtil.getString(itemLists, "displayName"));
				attr.setLimitConfig(itemLists);
				resultConfigs.addAttr(attr);
			}
		}
		result.setResultConfig(resultConfigs);
		result.setVersionId(data.getVersionId());
		result.setId(String.valueOf(data.getId()));
		result.setCategory(data.getCategory());
		result.setServiceType(data.getServiceType());
		// The target type carries the entity's subType, which is what marks this detail as coming
		// from a non-form source.
		result.setTargetType(data.getSubType());
		
		return result;

	}

	/**
	 * Loads the service summary by the entity's business ID and version, then converts. data must
	 * be non-null here because its IDs are read before the null check inside convert(summary,
	 * data).
	 */
	public static MagicServiceDetail convert(MagicInterfaceDefineEntity data) {
		IMagicServiceSummaryDao magicServiceSummaryDao = (IMagicServiceSummaryDao) AppContext.getBean("magicServiceSummaryDao");
		MagicServiceSummary summary = magicServiceSummaryDao.loadServiceInfo(data.getBusinessId(), data.getVersionId());
		return convert(summary, data);
	}

	/**
	 * Routes with the same subtype test as convert(summary, data), but passes type on to
	 * convertForNotForm so the system-relation condition grouping can apply; that two-argument
	 * convert always passes null there.
	 */
	public static MagicServiceDetail convert(MagicInterfaceDefineEntity data, String type) {
		IMagicServiceSummaryDao magicServiceSummaryDao = (IMagicServiceSummaryDao) AppContext.getBean("magicServiceSummaryDao");
		MagicServiceSummary summary = magicServiceSummaryDao.loadServiceInfo(data.getBusinessId(), data.getVersionId());
		// A subType is treated as form-backed when it is blank or equals either default form
		// provider type; any other value is a non-form source.
		if (Strings.isNotBlank(data.getSubType()) && !ProviderType.DEFAULT_FORM_CAP3.getType().equals(data.getSubType())
				&& !ProviderType.DEFAULT_FORM.getType().equals(data.getSubType())) {
			return convertForNotForm(data,type);
		} else {
			return convert(summary, data);
		}
	}

	/**
	 * Converts an entity into a detail by service type: relation types read resultKey, condition
	 * and tableName, create reads fillback, update reads condition and fillback, and distribute
	 * reads fillback and resultKey from ext1. The detail is then named, tagged with target type
	 * and form ID and normalized so its result config and attrs are never null. Types without a
	 * case, and a null data, give null.
	 */
	public static MagicServiceDetail convert(MagicServiceSummary summary, MagicInterfaceDefineEntity data) {
		if (data != null) {
			if (Strings.isNotBlank(data.getSubType()) && !ProviderType.DEFAULT_FORM_CAP3.getType().equals(data.getSubType())
					&& !ProviderType.DEFAULT_FORM.getType().equals(data.getSubType())) {
				// Non-form sources skip the service-type switch entirely and never get the
				// system-relation condition grouping on this path.
				return convertForNotForm(data,null);
			}
			int serviceType = data.getServiceType();
			BusinessMethodType st = BusinessMethodType.valueOfType(serviceType);
			String ext1 = data.getExt1();
			// A blank ext1 falls back to an empty map, and a missing fieldLimit to an empty map,
			// so later lookups return null instead of failing on a null map.
			Map<String, Object> ext = Collections.emptyMap();
			if (Strings.isNotBlank(ext1)) {
				ext = (Map<String, Object>) JSONUtil.parseJSONString(ext1, Map.class);
			}
			Map<String, Object> fieldLimits = (Map<String, Object>) ext.get("fieldLimit");
			if (fieldLimits == null) {
				fieldLimits = Collections.emptyMap();
			}
			List<Object> resultKey = null;
			List<Object> conditions = null;
			List<Object> fillback = null;
			MagicServiceDetail result = null;
			switch (st) {
			case RELATION_SYS:// 系统关联
			case RELATION_USER: // 用户定义关联
			case RELATION:// 关联
				// Absent lists become empty lists so convert4Relation can iterate them without
				// null checks.
				resultKey = (List<Object>) ext.get("resultKey");
				conditions = (List<Object>) ext.get("condition");
				if (resultKey == null) {
					resultKey = Collections.emptyList();
				}
				if (conditions == null) {
					conditions = Collections.emptyList();
				}
				// tableName maps table names to values; only its keys are read here. Keys that
				// start with the master table's name prefix are recorded in the detail's ext
				// attributes under the master table key, so later code can tell which table is the
				// master.
				Map<String, Object> tableMapper = (Map<String, Object>) ext.get("tableName");
				result = convert4Relation(summary, data, fieldLimits, resultKey, conditions);
				if (tableMapper != null) {
					for (String key : tableMapper.keySet()) {
						if (key.startsWith(TableType.MASTER.getTableSufName())) {
							result.addExtAttr(TableType.MASTER.getKey(), key);
						}
					}
				}
				break;
			case TRIGGER_CREATE:
				fillback = (List<Object>) ext.get("fillback");
				if (fillback == null) {
					fillback = Collections.emptyList();
				}
				// The create path passes summary through, so summary must be non-null for it as
				// well.
				result = convert4Create(summary, data, fieldLimits, fillback);
				break;
			case TRIGGER_UPDATE:
				conditions = (List<Object>) ext.get("condition");
				fillback = (List<Object>) ext.get("fillback");
				if (conditions == null) {
					conditions = Collections.emptyList();
				}
				if (fillback == null) {
					fillback = Collections.emptyList();
				}
				result = convert4Update(summary, data, fieldLimits, fillback, conditions);
				break;
			case TRIGGER_DISTRIBUTE:
				fillback = (List<Object>) ext.get("fillback");
				resultKey = (List<Object>) ext.get("resultKey");
				if (resultKey == null) {
					resultKey = Collections.emptyList();
				}
				if (fillback == null) {
					fillback = Collections.emptyList();
				}
				// Distribute is the one trigger path that does not read the summary.
				result = convert4Distribute(data, fieldLimits, fillback, resultKey);
				break;
			default:
				break;

			}

			String i18nName = data.getName(AppContext.getLocale());

			if (i18nName != null && result != null) {
				// For private-certificate entities the business configuration that owns the form
				// is looked up, and its name is appended in parentheses: name "Orders" with
				// configuration "Sales" gives "Orders(Sales)". With no configuration item or bean
				// the plain name is used.
				if (data.getCategory() == CertificateType.Private_certificate.getKey() ) {
					CapBizConfigItemManager capBizConfigItemManager = (CapBizConfigItemManager) AppContext.getBean("capBizConfigItemManager");
					try {
						CapBizConfigItem targetItem = capBizConfigItemManager.findBizInfoByFormId(data.getFormId());
						if(targetItem != null){
							BusinessManager businessManager4 = (BusinessManager) AppContext.getBean("businessManager4");
							BizConfigBean bean = businessManager4.findBizConfigById(targetItem.getBizId());
							if(bean != null){
								result.setName(i18nName+"("+bean.getName()+")");
							}else{
								result.setName(i18nName);
							}
						}else{
							result.setName(i18nName);
						}
					} catch (BusinessException e) {
					}
					
				} else {
					result.setName(i18nName);
				}
			}
			if (result != null) {
				// The target ID is the entity's form ID turned into a string.
				result.setTargetType(data.getSubType());
				result.setTargetId(String.valueOf(data.getFormId()));
			}
			// Types without a detail (query, feedback) give null.
			if (result == null) {
				return null;
			}
			// These checks guarantee a non-null result config with a non-null attribute list, so
			// callers can iterate result attributes directly.
			if (result.getResultConfig() == null) {
				result.setResultConfig(new ResultConfig());
			}
			if (result.getResultConfig().getAttrs() == null) {
				result.getResultConfig().setAttrs(Collections.EMPTY_LIST);
			}
			// Form-backed entities often have a blank subType; they are reported as the default
			// form type so every returned detail has a target type.
			if (Strings.isBlank(result.getTargetType())) {
				result.setTargetType(ProviderType.DEFAULT_FORM.getType());
			}
			return result;
		}
		return null;
	}

	/**
	 * Builds the distribute detail: each fillback name becomes a "fillback" argument attribute and
	 * each resultKey name a result attribute. Every listed name is expected to have an entry in
	 * fieldLimits, whose value's string form is parsed as JSON.
	 */
	private static MagicServiceDetail convert4Distribute(MagicInterfaceDefineEntity data, Map<String, Object> fieldLimits, List<Object> fillback,
			List<Object> resultKey) {
		MagicServiceDetail result = new MagicServiceDetail();
		result.setBusinessId(data.getBusinessId());
		result.setId(data.getId().toString());
		result.setVersionId(data.getVersionId());
		result.setMethodName(data.getMethodName());
		result.setServiceType(data.getServiceType());

		for (Object fieldName : fillback) {
			Map fields = (Map<String, Object>) JSONUtil.parseJSONString(fieldLimits.get(fieldName.toString()).toString(), Map.class);
			AttributeType attr = new AttributeType();
			attr.setName(fieldName.toString());
			// This fixed placeholder is the display name only when the limit JSON parses to null.
			String displayNames = "未知";
			if (fields != null) {
				displayNames = ParamUtil.getString(fields, "displayName");
			}
			attr.setDisplayName(displayNames);
			attr.setLimitConfig(fields);
			result.addArgsAttr("fillback", attr);
		}
		ResultConfig resultConfig = new ResultConfig();
		// The result config is attached before it is filled; the loop below adds to that same
		// object, so the attributes appear in the detail.
		result.setResultConfig(resultConfig);

		for (Object fieldName : resultKey) {
			Map fields = (Map<String, Object>) JSONUtil.parseJSONString(fieldLimits.get(fieldName.toString()).toString(), Map.class);
			AttributeType attr = new AttributeType();
			attr.setName(fieldName.toString());
			String displayNames = "未知";
			if (fields != null) {
				displayNames = ParamUtil.getString(fields, "displayName");
			}
			attr.setDisplayName(displayNames);
			attr.setLimitConfig(fields);
			resultConfig.addAttr(attr);
		}
		return result;
	}

	/**
	 * Builds the update detail: fillback names become "fillback" argument attributes and condition
	 * names "condition" argument attributes, each with the parsed limit map as its config. As in
	 * the distribute case, every listed name needs an entry in fieldLimits, and summary must be
	 * non-null.
	 */
	private static MagicServiceDetail convert4Update(MagicServiceSummary summary, MagicInterfaceDefineEntity data, Map<String, Object> fieldLimits,
			List<Object> fillback, List<Object> conditions) {
		MagicServiceDetail result = new MagicServiceDetail();
		result.setBusinessId(data.getBusinessId());
		result.setId(data.getId().toString());
		result.setVersionId(data.getVersionId());
		result.setMethodName(data.getMethodName());
		result.setServiceType(data.getServiceType());
		List<ServiceArgumentConfig> argsList = new ArrayList<ServiceArgumentConfig>();
		List<MetadataConfig> objList = new ArrayList<MetadataConfig>();
		String objListStr = summary.getMetadata();
		JSONUtils.parseJSonListObj_Class(objListStr, objList, MetadataConfig.class);
		JSONUtils.parseJSonListObj_Class(data.getArgsConfig(), argsList, ServiceArgumentConfig.class);

		for (Object fieldName : fillback) {
			Map fields = (Map<String, Object>) JSONUtil.parseJSONString(fieldLimits.get(fieldName.toString()).toString(), Map.class);
			AttributeType attr = new AttributeType();
			attr.setName(fieldName.toString());
			String displayNames = "未知";
			if (fields != null) {
				displayNames = ParamUtil.getString(fields, "displayName");
			}
			attr.setDisplayName(displayNames);
			attr.setLimitConfig(fields);
			result.addArgsAttr("fillback", attr);
		}

		for (Object fieldName : conditions) {
			Map fields = (Map<String, Object>) JSONUtil.parseJSONString(fieldLimits.get(fieldName.toString()).toString(), Map.class);
			AttributeType attr = new AttributeType();
			attr.setName(fieldName.toString());
			String displayNames = "未知";
			if (fields != null) {
				displayNames = ParamUtil.getString(fields, "displayName");
			}
			attr.setDisplayName(displayNames);
			attr.setLimitConfig(fields);
			result.addArgsAttr("condition", attr);
		}
		return result;
	}

	/**
	 * Builds the create detail: fillback attributes sorted by table, the template and dataRight
	 * arguments found in argsConfig, and for the older-form provider type the target form's type.
	 * summary must be non-null, and every fillback name needs an entry in fieldLimits.
	 */
	private static MagicServiceDetail convert4Create(MagicServiceSummary summary, MagicInterfaceDefineEntity data, Map<String, Object> fieldLimits,
			List<Object> fillback) {
		MagicServiceDetail result = new MagicServiceDetail();
		result.setBusinessId(data.getBusinessId());
		result.setId(data.getId().toString());
		result.setVersionId(data.getVersionId());
		result.setMethodName(data.getMethodName());
		result.setServiceType(data.getServiceType());
		List<ServiceArgumentConfig> argsList = new ArrayList<ServiceArgumentConfig>();
		List<MetadataConfig> objList = new ArrayList<MetadataConfig>();
		String objListStr = summary.getMetadata();
		JSONUtils.parseJSonListObj_Class(objListStr, objList, MetadataConfig.class);
		JSONUtils.parseJSonListObj_Class(data.getArgsConfig(), argsList, ServiceArgumentConfig.class);
		// 需要回填的方法参数
		Map<String, AttributeType> fillBackMapper = new TreeMap<String, AttributeType>();
		for (Object fieldName : fillback) {
			Map fields = (Map<String, Object>) JSONUtil.parseJSONString(fieldLimits.get(fieldName.toString()).toString(), Map.class);
			AttributeType attr = new AttributeType();
			attr.setName(fieldName.toString());
			String displayNames = "未知";
			if (fields != null) {
				displayNames = ParamUtil.getString(fields, "displayName");
			}
			attr.setDisplayName(displayNames);
			attr.setLimitConfig(fields);
			fillBackMapper.put(ParamUtil.getString(fields, "ownerTableName") + "_" + fieldName, attr);
		}
		result.addArgsAttr("fillback", fillBackMapper.values());

		// Only the arguments named "template" and "dataRight" are exposed, each keeping its
		// declared type and getting a fixed display name; every other argument is left out of the
		// detail.
		for (ServiceArgumentConfig sac : argsList) {
			// 模板ID
			if ("template".equals(sac.getArgsName())) {
				AttributeType attr = new AttributeType();
				attr.setType(sac.getType());
				attr.setName(sac.getArgsName());
				attr.setDisplayName("模版ID");
				result.addArgsAttr("template", attr);
			} else if ("dataRight".equals(sac.getArgsName())) {
				AttributeType attr = new AttributeType();
				attr.setType(sac.getType());
				attr.setName(sac.getArgsName());
				attr.setDisplayName("权限ID");
				result.addArgsAttr("dataRight", attr);
			}
		}

		// For the older-form provider type, the active provider is loaded; when its source is a
		// numeric form ID and its source type matches, the cached form's type is stored under the
		// ext key "targerFormType". Any exception, including a failed parse of the source, just
		// leaves that key out.
		if (ProviderType.DEFAULT_FORM_CAP3.getType().equals(data.getSubType())) {
			try {
				IMagicProviderDao magicProviderDao = (IMagicProviderDao) AppContext.getBean("magicProviderDao");
				FormCacheManager formCacheManager = (FormCacheManager) AppContext.getBean("formCacheManager");
				MagicServiceProviderPO providerPO = magicProviderDao.loadProviders(data.getBusinessId(), data.getVersionId(), ProviderStatus.ON);
				if (providerPO != null && formCacheManager != null) {
					if (isNumeric(providerPO.getSource()) && ProviderType.DEFAULT_FORM_CAP3.getType().equals(providerPO.getSourceType())) {
						com.rentedex.ctp.form.bean.FormBean fb = formCacheManager.getForm(Long.parseLong(providerPO.getSource()));
						if (fb != null) {
							result.addExtAttr("targerFormType", fb.getFormType());
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static String getDistributionReturn(String bid, String vid, Collection<String> fieldList) {
		// Same name as getReturnObjName for the same inputs, so distribution return objects share
		// the ReturnItem_ naming scheme.
		return getReturnObjName(bid, vid, fieldList);
	}

	/**
	 * Builds the fixed result object of create triggers, named from "TriggerReturn_" plus the
	 * business ID, with three attributes: dataId (Long), success (Integer) and msg (String). The
	 * formId argument does not affect the result.
	 */
	public static MetadataConfig getCreateReturnObj(String bid, String vid, long formId) {
		MetadataConfig mc = new MetadataConfig();

		mc.setObjName(GenerateUtils.generateServiceImplName(bid, vid, "TriggerReturn_" + bid));
		MagicDisplay objDisplayName = new MagicDisplay("创建记录或创建流程结果对象");
		mc.addName(objDisplayName);
		ObjAttributeDef dataIds = new ObjAttributeDef();
		dataIds.setType(Type.Long.getName());
		dataIds.setName("dataId");
		MagicDisplay dataIdsDisName = new MagicDisplay("成功后的数据ID");
		dataIds.addName(dataIdsDisName);
		mc.addAttr(dataIds);

		ObjAttributeDef success = new ObjAttributeDef();
		success.setType(Type.Integer.getName());
		success.setName("success");
		MagicDisplay successDisName = new MagicDisplay("是否成功");
		success.addName(successDisName);
		mc.addAttr(success);

		ObjAttributeDef msg = new ObjAttributeDef();
		msg.setType(Type.String.getName());
		msg.setName("msg");
		MagicDisplay msgDisName = new MagicDisplay("提示消息");
		msg.addName(msgDisName);
		mc.addAttr(msg);
		return mc;
	}

	/**
	 * Sorting and de-duplicating through the TreeSet makes the name independent of the order of
	 * the field names: ["b","a","a"] becomes [a,b], getObjName yields the generated name for
	 * "a_b_", and that name is wrapped a second time with the "ArgsItem_" prefix.
	 */
	public static String getArgsObjName(String businessId, String versionId, Collection<String> condtionFields) {
		Set<String> treeSet = new TreeSet<String>();
		treeSet.addAll(condtionFields);
		String result = getObjName(businessId, versionId, treeSet);
		result = GenerateUtils.generateServiceImplName(businessId, versionId, "ArgsItem_" + result);
		return result;
	}

	/**
	 * Same two-stage naming as getArgsObjName but with the "ReturnItem_" prefix, so argument and
	 * return objects over the same fields never share a name.
	 */
	public static String getReturnObjName(String businessId, String versionId, Collection<String> condtionFields) {
		Set<String> treeSet = new TreeSet<String>();
		treeSet.addAll(condtionFields);
		String result = getObjName(businessId, versionId, treeSet);
		result = GenerateUtils.generateServiceImplName(businessId, versionId, "ReturnItem_" + result);
		return result;
	}

	/**
	 * Unlike the args and return names, the fields are not sorted here, so the same fields given
	 * in another order produce a different object name.
	 */
	public static String getRelationResultDataName(String businessId, String version, Collection<String> fields) {
		String result = getObjName(businessId, version, fields);
		result = GenerateUtils.generateServiceImplName(businessId, version, "RelationDataItem_" + result);
		return result;
	}

	/**
	 * The suffix is fixed, so there is exactly one relation condition object name per business ID
	 * and version.
	 */
	public static String getRelationConditionName(String businessId, String version) {
		return GenerateUtils.generateServiceImplName(businessId, version, "RelationConditionObj");
	}

	public static String getObjName(String businessId, String versionId, Collection<String> fieldList) {
		// Names are joined with "_" plus a trailing "_", so ["f1","f2"] gives "f1_f2_", which is
		// then passed to the generator with the business ID and version.
		String join = Strings.join(fieldList, "_") + "_";
		return GenerateUtils.generateServiceImplName(businessId, versionId, join);
	}

	/**
	 * Same as the three-argument form but prefixes the joined list with the given type and "_", so
	 * type "X" with ["f1"] gives "X_f1_".
	 */
	public static String getObjName(String type, String businessId, String versionId, Collection<String> fieldList) {
		String join = Strings.join(fieldList, "_") + "_";
		return GenerateUtils.generateServiceImplName(businessId, versionId, type + "_" + join);
	}

	/**
	 * Builds the three linked objects of a relation result and returns them keyed by name. The
	 * wrapper holds total, targetFormId, targetFormType and a data list; each data element is the
	 * item object from getResultMetadataDataList; each item attribute points to the field value
	 * object from getMeadatasByFiledList. getObjectNames walks this same chain back from the
	 * return config.
	 */
	public static Map<String, MetadataConfig> setRelationResultMetadatas(String businessId, String versionId, List<Map<String, Object>> fieldsInfo,
			Collection<String> fieldList) {
		Map<String, MetadataConfig> metadatas = getMeadatasByFiledList(businessId, versionId);
		MetadataConfig mc = new MetadataConfig();
		String objName = getRelationResultDataName(businessId, versionId, fieldList);
		mc.setObjName(objName);
		ObjAttributeDef oad = new ObjAttributeDef();
		oad.setName("total");
		oad.setType(Type.Integer.getName());
		MagicDisplay totalDisplayName = new MagicDisplay("数量");
		oad.addName(totalDisplayName);
		mc.addAttr(oad);

		ObjAttributeDef targetFormId = new ObjAttributeDef();
		targetFormId.setType(Type.Long.getName());
		targetFormId.setName("targetFormId");
		MagicDisplay targetFormIdName = new MagicDisplay("目标表单Id");
		targetFormId.addName(targetFormIdName);
		mc.addAttr(targetFormId);

		ObjAttributeDef targetFormType = new ObjAttributeDef();
		targetFormType.setType(Type.Integer.getName());
		targetFormType.setName("targetFormType");
		MagicDisplay targetFormTypeName = new MagicDisplay("目标表单类型无流程 还是有流程");
		targetFormType.addName(targetFormTypeName);
		mc.addAttr(targetFormType);

		ObjAttributeDef dataAttr = new ObjAttributeDef();

		dataAttr.setName("data");
		dataAttr.setType(Type.ListArray.getName());
		MagicDisplay aDisplayName = new MagicDisplay("数据列表");
		dataAttr.addName(aDisplayName);
		// The item object's name comes from getObjName over fieldList alone, and the data
		// attribute's ListAttrConfig names that object as its element type.
		MetadataConfig listEntity = getResultMetadataDataList(businessId, versionId, fieldList, fieldsInfo);
		ListAttrConfig dataListI = new ListAttrConfig();
		dataListI.setEntityType(listEntity.getObjName());
		String dataListItemDefLimitConfig = JSONUtils.getJSonString(dataListI);
		dataAttr.setLimitConfig(dataListItemDefLimitConfig);

		mc.addAttr(dataAttr);

		metadatas.put(mc.getObjName(), mc);

		metadatas.put(listEntity.getObjName(), listEntity);

		return metadatas;
	}

	/**
	 * Takes no field list despite being passed IDs only; it returns a one-entry map holding the
	 * field value object that describes one relation cell (value, fieldName, showValue,
	 * showValue2, display, isAttach, enums, attachments, id, subDataId).
	 */
	public static Map<String, MetadataConfig> getMeadatasByFiledList(String businessId, String versionId) {
		Map<String, MetadataConfig> result = new HashMap<String, MetadataConfig>();
		{
			// The object name is businessId + "_RelationFieldValue" run through the generator;
			// getResultMetadataDataList builds the same string as the custom type of every item
			// attribute, so the two must stay identical.
			String objName = GenerateUtils.generateServiceImplName(businessId, versionId, businessId + "_RelationFieldValue");
			MetadataConfig mc = new MetadataConfig();
			mc.setObjName(objName);

			{
				// value is untyped Object so a cell can hold any field type; it, like display
				// below, gets no display name.
				ObjAttributeDef oad = new ObjAttributeDef();
				oad.setName("value");
				oad.setType(Type.Object.getName());
				mc.addAttr(oad);
			}

			{
				ObjAttributeDef oad = new ObjAttributeDef();
				oad.setType(Type.String.getName());
				oad.setName("fieldName");
				MagicDisplay fieldNameDisplayName = new MagicDisplay("单元格名称");
				oad.addName(fieldNameDisplayName);
				mc.addAttr(oad);
			}

			{
				ObjAttributeDef oad = new ObjAttributeDef();
				oad.setName("showValue");
				oad.setType(Type.String.getName());
				MagicDisplay showValueDisplayName = new MagicDisplay("主要显示值");
				oad.addName(showValueDisplayName);
				mc.addAttr(oad);
			}

			{
				ObjAttributeDef oad = new ObjAttributeDef();
				oad.setName("showValue2");
				oad.setType(Type.String.getName());
				MagicDisplay showValue2DisplayName = new MagicDisplay("次要显示值");
				oad.addName(showValue2DisplayName);
				mc.addAttr(oad);
			}

			{
				ObjAttributeDef oad = new ObjAttributeDef();
				oad.setName("display");
				oad.setType(Type.String.getName());

				mc.addAttr(oad);

			}

			{
				ObjAttributeDef oad = new ObjAttributeDef();
				oad.setName("isAttach");
				oad.setType(Type.Integer.getName());
				MagicDisplay isAttachDisplayName = new MagicDisplay("是否是附件 ，1 表示是，0  表示不是");
				oad.addName(isAttachDisplayName);
				mc.addAttr(oad);
			}

			{
				ObjAttributeDef oad = new ObjAttributeDef();
				oad.setName("enums");
				oad.setType(Type.String.getName());
				MagicDisplay enumsDisplayName = new MagicDisplay("枚举json");
				oad.addName(enumsDisplayName);
				mc.addAttr(oad);
			}

			{
				ObjAttributeDef oad = new ObjAttributeDef();
				oad.setName("attachments");
				oad.setType(Type.String.getName());
				MagicDisplay attachmentsDisplayName = new MagicDisplay("附件");
				oad.addName(attachmentsDisplayName);
				mc.addAttr(oad);
			}

			{
				ObjAttributeDef oad = new ObjAttributeDef();
				oad.setName("id");
				oad.setType(Type.String.getName());
				MagicDisplay idDisplayName = new MagicDisplay("数据唯一标识");
				oad.addName(idDisplayName);
				mc.addAttr(oad);
			}

			{
				ObjAttributeDef oad = new ObjAttributeDef();
				oad.setName("subDataId");
				oad.setType(Type.String.getName());
				MagicDisplay subIdDisplayName = new MagicDisplay("子数据唯一标识");
				oad.addName(subIdDisplayName);
				mc.addAttr(oad);
			}
			result.put(mc.getObjName(), mc);

		}
		return result;
	}

	/**
	 * Builds the per-field value object of feedback and query results, named from "feedBack_" plus
	 * the business ID. Its attributes match the relation field value object without showValue and
	 * showValue2, and getFeedBackSubMapping maps exactly these eight attributes.
	 */
	public static MetadataConfig getFeedBackValueObj(String businessId, String versionId) {

		MetadataConfig mc = new MetadataConfig();
		mc.setObjName(GenerateUtils.generateServiceImplName(businessId, versionId, "feedBack_" + businessId));

		{
			ObjAttributeDef oad = new ObjAttributeDef();
			oad.setName("value");
			oad.setType(Type.Object.getName());
			mc.addAttr(oad);
		}

		{
			ObjAttributeDef oad = new ObjAttributeDef();
			oad.setType(Type.String.getName());
			oad.setName("fieldName");
			MagicDisplay fieldNameDisplayName = new MagicDisplay("单元格名称");
			oad.addName(fieldNameDisplayName);
			mc.addAttr(oad);
		}
		{
			ObjAttributeDef oad = new ObjAttributeDef();
			oad.setName("display");
			oad.setType(Type.String.getName());

			mc.addAttr(oad);

		}

		{
			ObjAttributeDef oad = new ObjAttributeDef();
			oad.setName("isAttach");
			oad.setType(Type.Integer.getName());
			MagicDisplay isAttachDisplayName = new MagicDisplay("是否是附件 ，1 表示是，0  表示不是");
			oad.addName(isAttachDisplayName);
			mc.addAttr(oad);
		}

		{
			ObjAttributeDef oad = new ObjAttributeDef();
			oad.setName("enums");
			oad.setType(Type.String.getName());
			MagicDisplay enumsDisplayName = new MagicDisplay("枚举json");
			oad.addName(enumsDisplayName);
			mc.addAttr(oad);
		}

		{
			ObjAttributeDef oad = new ObjAttributeDef();
			oad.setName("attachments");
			oad.setType(Type.String.getName());
			MagicDisplay attachmentsDisplayName = new MagicDisplay("附件");
			oad.addName(attachmentsDisplayName);
			mc.addAttr(oad);
		}

		{
			ObjAttributeDef oad = new ObjAttributeDef();
			oad.setName("id");
			oad.setType(Type.String.getName());
			MagicDisplay idDisplayName = new MagicDisplay("数据唯一标识");
			oad.addName(idDisplayName);
			mc.addAttr(oad);
		}

		{
			ObjAttributeDef oad = new ObjAttributeDef();
			oad.setName("subDataId");
			oad.setType(Type.String.getName());
			MagicDisplay subIdDisplayName = new MagicDisplay("子数据唯一标识");
			oad.addName(subIdDisplayName);
			mc.addAttr(oad);
		}
		return mc;
	}

	/**
	 * Builds the list item object: one Customization attribute per fieldsInfo entry, named by its
	 * "name" key and displayed by its "displayName" (empty when absent), each typed as the
	 * relation field value object. The object name is derived from fieldList while the attributes
	 * come from fieldsInfo, so the two must describe the same fields.
	 */
	public static MetadataConfig getResultMetadataDataList(String businessId, String versionId, Collection<String> fieldList,
			List<Map<String, Object>> fieldsInfo) {
		String objName = getObjName(businessId, versionId, fieldList);
		MetadataConfig r = new MetadataConfig();

		r.setObjName(objName);
		String aLimitConfig = null;

		for (Map<String, Object> s : fieldsInfo) {

			ObjAttributeDef oad = new ObjAttributeDef();

			MagicDisplay displayName = new MagicDisplay(ParamUtil.getString(s, "displayName", ""));
			oad.addName(displayName);
			oad.setName(ParamUtil.getString(s, "name"));
			oad.setType(Type.Customization.getName());
			ObjectAttrConfig oac = new ObjectAttrConfig();
			oac.setCustom(true);
			oac.setType(GenerateUtils.generateServiceImplName(businessId, versionId, businessId + "_RelationFieldValue"));
			aLimitConfig = JSONUtils.getJSonString(oac);
			oad.setLimitConfig(aLimitConfig);
			r.addAttr(oad);
		}

		return r;

	}

	/**
	 * Maps each field name to its limit JSON built for the given method type. A name is skipped
	 * when the form or the field bean reports isNull(); getFieldBeanByName must return a bean,
	 * since isNull() is called on its result. A null field collection gives an empty map.
	 */
	public static Map<String, String> getFieldLists(MagicFormBean fb, Collection<String> field, BusinessMethodType type) {
		Map<String, String> result = new HashMap<String, String>();
		if (field != null) {
			for (String f : field) {
				MagicFormFieldBean ffb = fb.getFieldBeanByName(f);
				if (!fb.isNull() && !ffb.isNull()) {
					result.put(f, getFieldLimit(fb, ffb, type));
				}
			}
		}
		return result;
	}

	/**
	 * Maps every table name of the form to itself; a null form gives an empty map.
	 */
	public static Map<String, String> getFormTableDefaultMapping(FormBean fb) {
		Map<String, String> result = new HashMap<String, String>();
		if (fb != null) {
			for (FormTableBean ftb : fb.getTableList()) {
				result.put(ftb.getTableName(), ftb.getTableName());
			}
		}
		return result;
	}

	/**
	 * The limit config is the form's field-info map for this method type serialized to JSON, so
	 * the same field can have different limits for create, distribute and feedback.
	 */
	public static String getFieldLimit(MagicFormBean fb, MagicFormFieldBean field, BusinessMethodType type) {
		Map<String, Object> extAttr = setLimitExtAttr(fb, field, type);
		String aLimitConfig = JSONUtil.toJSONString(extAttr);
		return aLimitConfig;
	}

	/**
	 * Builds an Object-typed attribute named by the caller, displayed with the field's display
	 * text, whose limit config is the field's limit JSON for the given method type.
	 */
	public static ObjAttributeDef setAttrDef(MagicFormBean fb, MagicFormFieldBean field, String name, BusinessMethodType type) {
		ObjAttributeDef oad = new ObjAttributeDef();
		oad.setType(Type.Object.getName());
		String aLimitConfig = getFieldLimit(fb, field, type);
		oad.setLimitConfig(aLimitConfig);
		MagicDisplay displayName = new MagicDisplay(field.getDisplay());
		oad.addName(displayName);
		oad.setName(name);
		return oad;
	}

	private static Map<String, Object> setLimitExtAttr(MagicFormBean fb, MagicFormFieldBean field, BusinessMethodType type) {

		return fb.getFormFieldInfo(field, type);

	}

	/**
	 * Condition arguments share the create-argument structure, so this delegates with the
	 * condition map in place of the fillback map; the limits are therefore built for the create
	 * method type.
	 */
	public static Map<String, MetadataConfig> setTriggerConditionArgs(String businessId, String version, MagicFormBean formBean,
			Map<String, List<MagicFormFieldBean>> condition) {

		return setTriggerCreateArgs(businessId, version, formBean, condition);
	}

	/**
	 * Builds the distribution return object with dataId, success and msg plus one attribute per
	 * feedback field, named via getReturnObjName. For each sub table with feedback fields it also
	 * adds a separate object whose name joins ownerTable.field in list order.
	 */
	public static Map<String, MetadataConfig> setDistributionRObj(String businessId, String version, MagicFormBean fb,
			Map<String, List<MagicFormFieldBean>> feedBackList, Collection<String> feedBackFields) {
		Map<String, MetadataConfig> result = new HashMap<String, MetadataConfig>();
		String objName = getReturnObjName(businessId, version, feedBackFields);
		MetadataConfig r = new MetadataConfig();
		r.setObjName(objName);
		{
			MagicDisplay objDisplayName = new MagicDisplay("创建记录或创建流程结果对象");
			r.addName(objDisplayName);
			ObjAttributeDef dataIds = new ObjAttributeDef();
			dataIds.setType(Type.Long.getName());
			dataIds.setName("dataId");
			MagicDisplay dataIdsDisName = new MagicDisplay("成功后的数据ID");
			dataIds.addName(dataIdsDisName);
			r.addAttr(dataIds);

			ObjAttributeDef success = new ObjAttributeDef();
			success.setType(Type.Integer.getName());
			success.setName("success");
			MagicDisplay successDisName = new MagicDisplay("是否成功");
			success.addName(successDisName);
			r.addAttr(success);

			ObjAttributeDef msg = new ObjAttributeDef();
			msg.setType(Type.String.getName());
			msg.setName("msg");
			MagicDisplay msgDisName = new MagicDisplay("提示消息");
			msg.addName(msgDisName);
			r.addAttr(msg);
		}

		// Each name must resolve to a field bean, since setAttrDef reads the field's display text.
		for (String s : feedBackFields) {
			MagicFormFieldBean field = fb.getFieldBeanByName(s);
			ObjAttributeDef oad = setAttrDef(fb, field, s, BusinessMethodType.TRIGGER_DISTRIBUTE);
			r.addAttr(oad);
		}

		List<MagicFormTableBean> subTableBeans = fb.getSubTableBean();
		// 设置子表

		for (MagicFormTableBean t : subTableBeans) {
			String currentTableName = t.getTableName();
			List<MagicFormFieldBean> subFeedBackList = feedBackList.get(currentTableName);
			if (subFeedBackList != null && !subFeedBackList.isEmpty()) {
				MetadataConfig subObj = new MetadataConfig();
				List<String> subFeedBackNames = new ArrayList<String>(subFeedBackList.size());
				for (MagicFormFieldBean temp : subFeedBackList) {
					subFeedBackNames.add(temp.getOwnerTableName() + "." + temp.getName());
					ObjAttributeDef oad = setAttrDef(fb, temp, temp.getName(), BusinessMethodType.TRIGGER_DISTRIBUTE);
					subObj.addAttr(oad);
				}
				String obiName = getObjName(businessId, version, subFeedBackNames);
				subObj.setObjName(obiName);
				result.put(obiName, subObj);
			}

		}
		result.put(r.getObjName(), r);
		return result;
	}

	/**
	 * Builds the create argument objects and returns them keyed by name. Master table fields
	 * become direct attributes of the top object, followed by createUserId and sourceDataId; every
	 * other table becomes its own object (its fields plus sourceDataId) linked from the top object
	 * by a ListArray attribute named after that table. A null map gives an empty result.
	 */
	public static Map<String, MetadataConfig> setTriggerCreateArgs(String businessId, String version, MagicFormBean formBean,
			Map<String, List<MagicFormFieldBean>> fillBack) {
		Map<String, MetadataConfig> result = new HashMap<String, MetadataConfig>();
		if (fillBack != null) {
			// Working on a copy lets the master entry be removed below without changing the
			// caller's map.
			Map<String, List<MagicFormFieldBean>> copyFillBack = new HashMap<String, List<MagicFormFieldBean>>();
			copyFillBack.putAll(fillBack);
			MetadataConfig data = new MetadataConfig();
			{
				Set<String> names2 = new HashSet<String>();
				MagicFormTableBean masterBean = formBean.getMasterTableBean();
				List<MagicFormFieldBean> masterFieldSet = new ArrayList<MagicFormFieldBean>();
				if (masterBean != null) {
					// When the map has no master entry, remove returns null and the null check
					// below skips master fields; when the form has no master bean the empty list
					// is used instead.
					masterFieldSet = copyFillBack.remove(masterBean.getTableName());
				}

				if (masterFieldSet != null) {
					for (MagicFormFieldBean key : masterFieldSet) {
						ObjAttributeDef abjAttrDef = setAttrDef(formBean, key, key.getName(), BusinessMethodType.TRIGGER_CREATE);
						data.addAttr(abjAttrDef);
						names2.add(key.getName());
					}
				}

				{
					ObjAttributeDef create = new ObjAttributeDef();
					create.setName("createUserId");
					create.setType(Type.String.getName());
					MagicDisplay createDisName = new MagicDisplay("创建人或者流程发起人");
					create.addName(createDisName);
					data.addAttr(create);
				}

				ObjAttributeDef sourceDataId = new ObjAttributeDef();
				sourceDataId.setType(Type.Object.getName());
				sourceDataId.setName("sourceDataId");
				MagicDisplay sourceDataIdDisN = new MagicDisplay("数据来源Id");
				sourceDataId.addName(sourceDataIdDisN);
				data.addAttr(sourceDataId);
				// names is reused per table and cleared at the top of each pass, while names2
				// keeps growing with every field name across all tables.
				Set<String> names = new HashSet<String>();
				for (Entry<String, List<MagicFormFieldBean>> key : copyFillBack.entrySet()) {
					List<MagicFormFieldBean> values = key.getValue();
					MetadataConfig mc = new MetadataConfig();
					names.clear();
					String subTableName = key.getKey();
					// Every remaining key must be a table of the form, because that table's
					// display text is read below.
					MagicFormTableBean currentTableBean = formBean.getTableByTableName(subTableName);
					for (MagicFormFieldBean t : values) {
						ObjAttributeDef abjAttrDef = setAttrDef(formBean, t, t.getName(), BusinessMethodType.TRIGGER_CREATE);
						mc.addAttr(abjAttrDef);
						names.add(t.getOwnerTableName() + "." + t.getName());
						names2.add(t.getName());
						// Besides its object-name key, each table object is also put under every
						// one of its field names, so the result map contains field-name keys as
						// well.
						result.put(t.getName(), mc);
					}

					ObjAttributeDef subSourceDataId = new ObjAttributeDef();
					subSourceDataId.setType(Type.Object.getName());
					subSourceDataId.setName("sourceDataId");
					subSourceDataId.addName(sourceDataIdDisN);
					mc.addAttr(subSourceDataId);
					MagicDisplay displayName = new MagicDisplay(currentTableBean.getDisplay());
					mc.addName(displayName);
					
					// Sub-table object names use owner-qualified names sorted by getArgsObjName,
					// so fields t.f2 and t.f1 give the same name in either order.
					mc.setObjName(getArgsObjName(businessId, version, names));
					result.put(mc.getObjName(), mc);
					ObjAttributeDef oad = new ObjAttributeDef();
					oad.setType(Type.ListArray.getName());
					oad.setName(subTableName);
					ListAttrConfig oac = new ListAttrConfig();
					oac.setEntityType(mc.getObjName());
					String aLimitConfig = JSONUtils.getJSonString(oac);
					oad.setLimitConfig(aLimitConfig);

					data.addAttr(oad);

				}

				// The top object is named after all bare field names: master f1 and sub-table f2
				// give the sorted set {f1,f2} and the ArgsItem_ name over "f1_f2_".
				data.setObjName(getArgsObjName(businessId, version, names2));
			}
			result.put(data.getObjName(), data);
		}
		return result;
	}

	/**
	 * Builds the feedback result objects and returns them keyed by name: the top object, the
	 * shared feedback value object, and one object per sub table. Every field attribute is retyped
	 * as Customization pointing to the value object, and each sub table is linked from the top
	 * object by a ListArray attribute named after the table.
	 */
	public static Map<String, MetadataConfig> setFeedBackResult(String businessId, String versionId, MagicFormBean targetFormBean,
			Collection<String> feedBackFieldNames, Map<String, List<MagicFormFieldBean>> feedBackFieldBean) {
		Map<String, MetadataConfig> result = new HashMap<String, MetadataConfig>();
		String objName = getFeedBackResultName(businessId, versionId, feedBackFieldNames);
		MetadataConfig data = new MetadataConfig();
		data.setObjName(objName);
		result.put(objName, data);

		MetadataConfig valueObj = getFeedBackValueObj(businessId, versionId);

		result.put(valueObj.getObjName(), valueObj);

		MagicFormTableBean masterBean = targetFormBean.getMasterTableBean();
		List<MagicFormFieldBean> masterFieldSet = new ArrayList<MagicFormFieldBean>();
		Map<String, List<MagicFormFieldBean>> copyFillBack = new HashMap<String, List<MagicFormFieldBean>>();
		copyFillBack.putAll(feedBackFieldBean);
		if (masterBean != null) {
			// The copy keeps the caller's map intact; a map without the master entry makes remove
			// return null, which skips the master loop.
			masterFieldSet = copyFillBack.remove(masterBean.getTableName());
		}

		if (masterFieldSet != null) {
			for (MagicFormFieldBean key : masterFieldSet) {
				ObjAttributeDef abjAttrDef = setAttrDef(targetFormBean, key, key.getName(), BusinessMethodType.TRIGGER_FEEDBACK);

				ObjectAttrConfig oac = new ObjectAttrConfig();
				oac.setName(valueObj.getObjName());
				oac.setType(valueObj.getObjName());

				// The limit config that setAttrDef built is replaced, so only the name and display
				// text survive; the value object's name becomes both the config's name and its
				// type.
				abjAttrDef.setType(Type.Customization.getName());
				abjAttrDef.setLimitConfig(JSONUtils.getJSonString(oac));

				data.addAttr(abjAttrDef);
			}
		}

		Set<String> names = new HashSet<String>();
		for (Entry<String, List<MagicFormFieldBean>> key : copyFillBack.entrySet()) {
			List<MagicFormFieldBean> values = key.getValue();
			MetadataConfig mc = new MetadataConfig();
			names.clear();
			String subTableName = key.getKey();
			MagicFormTableBean currentTableBean = targetFormBean.getTableByTableName(subTableName);
			for (MagicFormFieldBean t : values) {
				ObjAttributeDef abjAttrDef = setAttrDef(targetFormBean, t, t.getName(), BusinessMethodType.TRIGGER_FEEDBACK);
				ObjectAttrConfig oac = new ObjectAttrConfig();
				oac.setName(valueObj.getObjName());
				oac.setType(valueObj.getObjName());
				abjAttrDef.setType(Type.Customization.getName());
				abjAttrDef.setLimitConfig(JSONUtils.getJSonString(oac));

				mc.addAttr(abjAttrDef);
				names.add(t.getOwnerTableName() + "." + t.getName());
			}
			MagicDisplay displayName = new MagicDisplay(currentTableBean.getDisplay());
			mc.addName(displayName);
			// The sub-table name is "FeedBackFormData" followed straight by the joined owner.field
			// names and a trailing "_", with no separator after the prefix.
			mc.setObjName(GenerateUtils.generateServiceImplName(businessId, versionId, "FeedBackFormData" + Strings.join(names, "_") + "_"));

			result.put(mc.getObjName(), mc);
			ObjAttributeDef oad = new ObjAttributeDef();
			oad.setType(Type.ListArray.getName());
			oad.setName(subTableName);
			ListAttrConfig oac = new ListAttrConfig();
			oac.setEntityType(mc.getObjName());
			String aLimitConfig = JSONUtils.getJSonString(oac);
			oad.setLimitConfig(aLimitConfig);
			data.addAttr(oad);

		}

		return result;
	}

	/**
	 * Builds a new query interface entity: arguments resultFields (a list of strings) and
	 * condition (a map of string to object), a return type that is a list of the query return
	 * object, and metadata holding that object and the feedback value object. The subtype is the
	 * default form type and the name is fixed.
	 */
	public static MagicInterfaceDefineEntity setQueryInterfaceDefine(String bId, String vId) {
		MagicInterfaceDefineEntity result = new MagicInterfaceDefineEntity();
		MetadataConfig mc = setQueryReturnObj(bId, vId);
		List<ServiceArgumentConfig> args = new ArrayList<ServiceArgumentConfig>();
		{
			ServiceArgumentConfig resultListArgs = new ServiceArgumentConfig();
			resultListArgs.setArgsName("resultFields");
			ListAttrConfig lac = new ListAttrConfig();
			lac.setEntityType(Type.String.getName());
			String aLimitConfig = JSONUtils.getJSonString(lac);
			resultListArgs.setType(Type.ListArray.getName());
			resultListArgs.setLimitConfig(aLimitConfig);
			MagicDisplay dataIdDis = new MagicDisplay("需要返回结果字段列表");
			resultListArgs.addName(dataIdDis);
			args.add(resultListArgs);
		}

		{
			// 查询条件参数
			ServiceArgumentConfig condition = new ServiceArgumentConfig();
			condition.setType(Type.Map.getName());
			MagicDisplay conditionDis = new MagicDisplay("条件");
			condition.addName(conditionDis);
			condition.setArgsName("condition");
			MapAttrConfig mac = new MapAttrConfig();
			mac.setKeyType(Type.String.getName());
			mac.setVelueType(Type.Object.getName());
			condition.setLimitConfig(JSONUtils.getJSonString(mac));
			args.add(condition);
		}

		ReturnConfig aReturnConfig = new ReturnConfig();
		aReturnConfig.setType(Type.ListArray.getName());

		ListAttrConfig lac = new ListAttrConfig();
		lac.setEntityType(mc.getObjName());
		String aLimitConfig = JSONUtils.getJSonString(lac);
		aReturnConfig.setLimitConfig(aLimitConfig);

		// The method name is "m" plus the MD5 of the business ID, the same formula setQueryMapping
		// uses, so a mapping built there points to this method.
		String aMethodName = "m" + PrivateUtils.generateMD5(bId);
		String argsConfig = JSONUtils.getJSonString(args);
		result.setArgsConfig(argsConfig);
		result.setBusinessId(bId);
		result.setCategory(0);
		// Assigns an ID only if the new entity does not have one yet.
		result.setIdIfNew();
		result.setMethodName(aMethodName);
		String resultConfig = JSONUtils.getJSonString(aReturnConfig);
		result.setResultConfig(resultConfig);
		result.setVersionId(vId);
		result.setServiceType(BusinessMethodType.QUERY.getType());
		List<MetadataConfig> mcList = new ArrayList<MetadataConfig>(1);
		// Both objects are stored because the return object's masterData and subTableDataList name
		// the feedback value object as their value type.
		mcList.add(mc);
		MetadataConfig feedmc = getFeedBackValueObj(bId, vId);
		mcList.add(feedmc);
		result.setMetadataConfig(JSONUtils.getJSonString(mcList));
		result.setExt2(setExt2Info());
		result.setName("查询接口");
		result.setSubType(ProviderType.DEFAULT_FORM.getType());
		return result;
	}

	/**
	 * Builds the query return object: dataId, success and msg, masterData, subTableDataList and
	 * targetFormId. masterData maps a field name to a feedback value object, and subTableDataList
	 * maps a table name to a list of such field maps.
	 */
	public static MetadataConfig setQueryReturnObj(String bId, String vId) {
		MetadataConfig mc = new MetadataConfig();
		MetadataConfig feedBaackValueObj = getFeedBackValueObj(bId, vId);
		mc.setObjName(GenerateUtils.generateServiceImplName(bId, vId, "QueryReturn_" + bId));
		MagicDisplay objDisplayName = new MagicDisplay("反馈返回数据");
		mc.addName(objDisplayName);
		ObjAttributeDef dataIds = new ObjAttributeDef();
		dataIds.setType(Type.Long.getName());
		dataIds.setName("dataId");
		MagicDisplay dataIdsDisName = new MagicDisplay("成功后的数据ID");
		dataIds.addName(dataIdsDisName);
		mc.addAttr(dataIds);

		ObjAttributeDef success = new ObjAttributeDef();
		success.setType(Type.Integer.getName());
		success.setName("success");
		MagicDisplay successDisName = new MagicDisplay("是否成功");
		success.addName(successDisName);
		mc.addAttr(success);

		ObjAttributeDef msg = new ObjAttributeDef();
		msg.setType(Type.String.getName());
		msg.setName("msg");
		MagicDisplay msgDisName = new MagicDisplay("提示消息");
		msg.addName(msgDisName);
		mc.addAttr(msg);

		{
			ObjAttributeDef masterData = new ObjAttributeDef();
			masterData.setName("masterData");
			MapAttrConfig mac = new MapAttrConfig();
			// The customization flag marks the value type as a named metadata object rather than a
			// built-in type.
			mac.setCustomization(true);
			mac.setKeyType(Type.String.getName());
			mac.setVelueType(feedBaackValueObj.getObjName());
			MagicDisplay masterDataDisName = new MagicDisplay("主表数据");

			masterData.addName(masterDataDisName);
			masterData.setLimitConfig(JSONUtils.getJSonString(mac));
			masterData.setType(Type.Map.getName());
			mc.addAttr(masterData);
		}

		{
			ObjAttributeDef subTableData = new ObjAttributeDef();
			subTableData.setName("subTableDataList");
			MagicDisplay subDisplayName = new MagicDisplay("明细表数据");
			subTableData.addName(subDisplayName);
			MapAttrConfig subAttrC = new MapAttrConfig();
			subAttrC.setKeyType(Type.String.getName());
			subAttrC.setVelueType(Type.ListArray.getName());
			MapAttrConfig subAttrC1 = new MapAttrConfig();
			subAttrC1.setKeyType(Type.String.getName());
			subAttrC1.setVelueType(feedBaackValueObj.getObjName());
			// The nested config describes each list element as a map from field name to feedback
			// value object, so a table "t" gives {"t":[{"f2":{value,...}}]}.
			subAttrC.setValueSubConfig(subAttrC1);
			String subLimitConfig = JSONUtils.getJSonString(subAttrC);

			subTableData.setLimitConfig(subLimitConfig);
			subTableData.setType(Type.Map.getName());
			mc.addAttr(subTableData);
		}

		{
			ObjAttributeDef targetFormId = new ObjAttributeDef();
			targetFormId.setType(Type.Long.getName());
			targetFormId.setName("targetFormId");
			MagicDisplay targetFormIdName = new MagicDisplay("目标表单Id");
			targetFormId.addName(targetFormIdName);
			mc.addAttr(targetFormId);
		}

		return mc;
	}

	/**
	 * Builds the query method mapping used by update triggers. The returned fields are the
	 * trigger's fillback names plus every formula field from ext1, each qualified as
	 * ownerTable.field. Master-table names map under masterData.field and the rest under
	 * subTableDataList.table.field, each with the feedback sub-mapping. One condition entry is
	 * added per key in the action's relation condition map, and dataId and targetFormId are
	 * appended last.
	 */
	public static MethodMappingConfig setQueryMapping4Interface(MagicInterfaceDefineEntity updateEntity, MagicInterfaceDefineEntity queryEntity,
			FormTriggerActionBean actionBean, FormBean sourceFormBean, CAP4FormCacheManager cap4FormCacheManager) throws NumberFormatException,
			BusinessException {
		Map<String, Object> ext = (Map<String, Object>) JSONUtil.parseJSONString(updateEntity.getExt1(), Map.class);
		List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean.getParam(ActionParam.FillBack.getKey());
		Map<String, Object> fieldLimits = (Map<String, Object>) ext.get("fieldLimit");
		Set<String> allQuerySet = new HashSet<String>();
		List<Object> allFormulaFiedlds = (List<Object>) ext.get("allFormulaFields");
		// Fillback names are used as given and must already be in table.field form to be split
		// below.
		for (SimpleObjectBean fill : fillBackList) {
			String name = fill.getName();
			allQuerySet.add(name);
		}// 加入回填的字段
		if (allFormulaFiedlds != null) {
			for (Object formulaField : allFormulaFiedlds) {
				Object limitStr = fieldLimits.get(formulaField.toString());
				// Each formula field must have a limit entry; its ownerTableName becomes the
				// qualifier.
				Map<String, Object> itemLists = (Map<String, Object>) JSONUtil.parseJSONString(limitStr.toString(), Map.class);
				String ownerTableName = ParamUtil.getString(itemLists, "ownerTableName");
				allQuerySet.add(ownerTableName + "." + formulaField);
			}
		}
		MethodMappingConfig result = new MethodMappingConfig();
		result.setMethodName(queryEntity.getMethodName());
		result.setStandardMethodName("query");

		{// 设置查询结果映射
			ArgumentMappingConfig resultKeyMaping = new ArgumentMappingConfig();
			resultKeyMaping.setArgumentName("resultFields");
			resultKeyMaping.setStandardArgsName("resultFields");
			result.addArgsMapping(resultKeyMaping);
		}

		{// 设置查询条件映射
			ArgumentMappingConfig conditionMapping = new ArgumentMappingConfig();
			conditionMapping.setArgumentName("condition");
			conditionMapping.setStandardArgsName("condition");
			Map<String, String> condition = actionBean.getRelationConditionMap();
			for (Entry<String, String> entry : condition.entrySet()) {
				String key = entry.getKey();
				ArgumentMappingConfig oap = new ArgumentMappingConfig();
				oap.setArgumentName(key);
				oap.setStandardArgsName(key);
				conditionMapping.addMapping(oap);
			}
			result.addArgsMapping(conditionMapping);
		}

		{
			ReturnAttrMappingConfig aReturnMapping = new ReturnAttrMappingConfig();
			for (String fill : allQuerySet) {
				// A name is treated as master data when it starts with the master table name
				// prefix; for prefix "m" and "m_1.f1" the split gives ["m_1","f1"], so only "f1"
				// is mapped under masterData.
				boolean isMasterField = fill.startsWith(TableType.MASTER.getTableSufName());
				String[] fillArray = fill.split("[.]");
				ArgumentMappingConfig subMapping = new ArgumentMappingConfig();
				if (isMasterField) {

					subMapping.setArgumentName("masterData");
					subMapping.setStandardArgsName("masterData");

					ArgumentMappingConfig subsM = new ArgumentMappingConfig();
					subsM.setArgumentName(fillArray[1]);
					subsM.setStandardArgsName(fillArray[1]);
					subsM.setSubAttrMapping(getFeedBackSubMapping());
					subMapping.addMapping(subsM);
				} else {
					// 子表的映射
					subMapping.setArgumentName("subTableDataList");
					subMapping.setStandardArgsName("subTableDataList");
					ArgumentMappingConfig subsM = new ArgumentMappingConfig();
					subsM.setArgumentName(fillArray[0]);
					subsM.setStandardArgsName(fillArray[0]);

					ArgumentMappingConfig fieldMapp = new ArgumentMappingConfig();
					fieldMapp.setArgumentName(fillArray[1]);
					fieldMapp.setStandardArgsName(fillArray[1]);
					fieldMapp.setSubAttrMapping(getFeedBackSubMapping());
					subsM.addMapping(fieldMapp);
					subMapping.addMapping(subsM);
				}
				aReturnMapping.addMapping(subMapping);
			}

			{

				ArgumentMappingConfig dataIdMapping = new ArgumentMappingConfig();
				dataIdMapping.setArgumentName("dataId");
				dataIdMapping.setStandardArgsName("dataId");
				aReturnMapping.addMapping(dataIdMapping);

			}

			result.setReturnMapping(aReturnMapping);

			ArgumentMappingConfig targetFormMaping = new ArgumentMappingConfig();
			targetFormMaping.setArgumentName("targetFormId");
			targetFormMaping.setStandardArgsName("targetFormId");
			// Added after setReturnMapping, but to the same mapping object, so targetFormId is
			// still part of the method's return mapping.
			aReturnMapping.addMapping(targetFormMaping);
		}
		return result;
	}

	/**
	 * Builds the query method mapping for a target form by field name. It adds returnKeys into the
	 * caller's names set, which changes that set. Each name must resolve to a field bean; master
	 * fields map under masterData and sub-table fields under subTableDataList.ownerTable.field.
	 */
	public static MethodMappingConfig setQueryMapping(String businessId, Collection<String> returnKeys, Set<String> names, FormBean targetFormBean) {
		String aMethodName = "m" + PrivateUtils.generateMD5(businessId); // 方法名由业务ID生成
		// Adding return keys to the set means a field both queried and returned is mapped only
		// once.
		names.addAll(returnKeys);// 返回字段加入查询字段中
		MethodMappingConfig result = new MethodMappingConfig();

		result.setMethodName(aMethodName);
		result.setStandardMethodName("query");

		{// 设置查询结果映射
			ArgumentMappingConfig resultKeyMaping = new ArgumentMappingConfig();
			resultKeyMaping.setArgumentName("resultFields");
			resultKeyMaping.setStandardArgsName("resultFields");
			result.addArgsMapping(resultKeyMaping);
		}

		{// 设置查询条件映射
			ArgumentMappingConfig conditionMapping = new ArgumentMappingConfig();
			conditionMapping.setArgumentName("condition");
			conditionMapping.setStandardArgsName("condition");
			result.addArgsMapping(conditionMapping);
		}

		{
			ReturnAttrMappingConfig aReturnMapping = new ReturnAttrMappingConfig();
			for (String feed : names) {
				FormFieldBean targetField = targetFormBean.getFieldBeanByName(feed);
				ArgumentMappingConfig subMapping = new ArgumentMappingConfig();
				if (targetField.isMasterField()) {

					subMapping.setArgumentName("masterData");
					subMapping.setStandardArgsName("masterData");

					{
						ArgumentMappingConfig subsM = new ArgumentMappingConfig();
						subsM.setArgumentName(targetField.getName());
						subsM.setStandardArgsName(targetField.getName());
						subsM.setSubAttrMapping(getFeedBackSubMapping());
						subMapping.addMapping(subsM);
					}
				} else if (!targetField.isMasterField()) {// 子表
					subMapping.setArgumentName("subTableDataList");
					subMapping.setStandardArgsName("subTableDataList");
					// 子表的映射
					ArgumentMappingConfig subsM = new ArgumentMappingConfig();
					subsM.setArgumentName(targetField.getOwnerTableName());
					subsM.setStandardArgsName(targetField.getOwnerTableName());

					ArgumentMappingConfig fieldMapp = new ArgumentMappingConfig();
					fieldMapp.setArgumentName(targetField.getName());
					fieldMapp.setStandardArgsName(targetField.getName());
					fieldMapp.setSubAttrMapping(getFeedBackSubMapping());
					subsM.addMapping(fieldMapp);
					subMapping.addMapping(subsM);

				}
				aReturnMapping.addMapping(subMapping);
			}

			{// 数据ID和目标表单ID 手动加入
				ArgumentMappingConfig dataIdMapping = new ArgumentMappingConfig();
				dataIdMapping.setArgumentName("dataId");
				dataIdMapping.setStandardArgsName("dataId");
				aReturnMapping.addMapping(dataIdMapping);

				ArgumentMappingConfig formIdMapping = new ArgumentMappingConfig();
				formIdMapping.setArgumentName("targetFormId");
				formIdMapping.setStandardArgsName("targetFormId");
				aReturnMapping.addMapping(formIdMapping);
			}

			result.setReturnMapping(aReturnMapping);
		}
		return result;
	}

	/**
	 * Returns a new list of eight identity mappings, one per attribute of the feedback value
	 * object, so each field mapping gets its own list.
	 */
	public static List<ArgumentMappingConfig> getFeedBackSubMapping() {
		List<ArgumentMappingConfig> subDatam = new ArrayList<ArgumentMappingConfig>();
		{
			ArgumentMappingConfig subvalue = new ArgumentMappingConfig();
			subvalue.setArgumentName("value");
			subvalue.setStandardArgsName("value");
			subDatam.add(subvalue);
		}
		{
			ArgumentMappingConfig subdisplay = new ArgumentMappingConfig();
			subdisplay.setArgumentName("display");
			subdisplay.setStandardArgsName("display");
			subDatam.add(subdisplay);
		}

		{
			ArgumentMappingConfig subisAttach = new ArgumentMappingConfig();
			subisAttach.setArgumentName("isAttach");
			subisAttach.setStandardArgsName("isAttach");
			subDatam.add(subisAttach);
		}

		{
			ArgumentMappingConfig subenums = new ArgumentMappingConfig();
			subenums.setArgumentName("enums");
			subenums.setStandardArgsName("enums");
			subDatam.add(subenums);
		}

		{
			ArgumentMappingConfig subattachments = new ArgumentMappingConfig();
			subattachments.setArgumentName("attachments");
			subattachments.setStandardArgsName("attachments");
			subDatam.add(subattachments);
		}

		{
			ArgumentMappingConfig ids = new ArgumentMappingConfig();
			ids.setArgumentName("id");
			ids.setStandardArgsName("id");
			subDatam.add(ids);
		}

		{
			ArgumentMappingConfig subIds = new ArgumentMappingConfig();
			subIds.setArgumentName("subDataId");
			subIds.setStandardArgsName("subDataId");
			subDatam.add(subIds);
		}
		{
			ArgumentMappingConfig fieldName = new ArgumentMappingConfig();
			fieldName.setArgumentName("fieldName");
			fieldName.setStandardArgsName("fieldName");
			subDatam.add(fieldName);
		}
		return subDatam;
	}

	/**
	 * True only for an optional leading minus followed by digits filling the whole string: "-12"
	 * passes, while "1.5", " 12" and "" fail. Length is not checked, so a 25-digit string passes
	 * even though Long.parseLong would reject it; convert4Create parses inside a try block.
	 */
	public static boolean isNumeric(String str) {
		if (Strings.isBlank(str)) {
			return false;
		}
		Pattern pattern = Pattern.compile("^-?[0-9]+");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	/**
	 * For inner-application relations whose type is not auto collect, the businessId and versionId
	 * params select a service summary whose owner type is returned. A missing DAO or summary, or
	 * any other relation, falls back to the relationship's target form version.
	 */
	public static String getRelationReadyTargetVersion(FormRelationshipMapBean formRelationshipMapBean) {
		FormRelationshipBean relationshipBean = formRelationshipMapBean.getRelationshipBean();
		if (ViewSelectType.auto_collect.getKey() != relationshipBean.getRelationType()
				&& relationApplicationType.inner.getKey().equals(relationshipBean.getApplicationType())) {
			String bid = ParamUtil.getString(formRelationshipMapBean.getParams(), "businessId");
			String versionid = ParamUtil.getString(formRelationshipMapBean.getParams(), "versionId");
			IMagicServiceSummaryDao magicServiceSummaryDao = (IMagicServiceSummaryDao) AppContext.getBean("magicServiceSummaryDao");
			if (magicServiceSummaryDao != null) {
				MagicServiceSummary summary = magicServiceSummaryDao.loadServiceInfo(bid, versionid);
				if (summary != null) {
					return summary.getOwnerType();
				}
			}
		}

		return relationshipBean.getTargetFormVersion();
	}

	/**
	 * Same two-stage naming as getReturnObjName with the "FeedDataItem_" prefix, but without
	 * sorting, so the field order changes the name.
	 */
	public static String getFeedBackResultName(String businessId, String versionId, Collection<String> feedBackFieldNames) {
		String result = getObjName(businessId, versionId, feedBackFieldNames);
		result = GenerateUtils.generateServiceImplName(businessId, versionId, "FeedDataItem_" + result);
		return result;
	}

	// 不可修改
	public static  String getRentedexRelationBid(){
		return "00001000d59cda72a276820f27236daffdcdebd3";
	}
	

	// 不可修改
	public static  String getRentedexRelationVid(){
		return "1";
	}
	
	/**
	 * Reads the stored name as MagicDisplay JSON; if parsing throws, the raw name is wrapped as a
	 * single display, so a plain "Orders" yields MagicDisplay("Orders"). A JSON value that parses
	 * to null gives null.
	 */
	public static MagicDisplay getI18nNames(MagicInterfaceDefineEntity entity) {
		try {
			MagicDisplay name = JSONUtils.parseJSonStr_Class(entity.getName(), MagicDisplay.class);
			if (name == null) {
				return null;
			}
			return name;
		} catch (Exception e) {
			MagicDisplay n = new MagicDisplay(entity.getName());
			return n;
		}
	}

	/**
	 * Builds the engine ServiceConfig for a service: certificate type, auth info, ownership and
	 * publish fields, names, implementation path, one method per distinct method name, and the
	 * metadata objects parsed from the summary.
	 */
	public static ServiceConfig mergeInterface2Configs(MagicServiceSummary serviceSummary, List<MagicInterfaceDefineEntity> eitityList,
			MagicServiceProviderPO currentProvider) throws BusinessException {
		Map<String, MagicInterfaceDefineEntity> entityMapping = new HashMap<String, MagicInterfaceDefineEntity>();// 方法名称 返回的方法映射
		ServiceConfig thirdConfig = new ServiceConfig();
		// A null certificate key falls back to the private key, and a key the enum does not know
		// falls back to the private name, so the config always gets a certificate type.
		CertificateType ct = CertificateType.getEnumByKey(serviceSummary.getCertificateType() == null ? CertificateType.Private_certificate.getKey() : serviceSummary
				.getCertificateType());
		if (ct != null) {
			thirdConfig.setCertificateType(ct.getName());
		} else {
			thirdConfig.setCertificateType(CertificateType.Private_certificate.getName());
		}

		Map<String, Object> otherAttrs = new HashMap<String, Object>();
		Map<String, Object> authInfo = new HashMap<String, Object>();
		// Only an authorization type equal to the user-defined key selects user-defined auth with
		// its parsed list of rules; null or any other value publishes as public.
		if (Integer.valueOf(ServiceAuthType.USERDEFINED.getKey()).equals(serviceSummary.getAuthorizationType())) {
			authInfo.put("authType", ServiceAuthType.USERDEFINED.getName());
			if (Strings.isNotBlank(serviceSummary.getAuthorizationInfo())) {
				List<Map> authInfos = new ArrayList<Map>();
				JSONUtils.parseJSonListObj_Class(serviceSummary.getAuthorizationInfo(), authInfos, Map.class);
				authInfo.put("authInfo", authInfos);

			}
		} else {
			authInfo.put("authType", ServiceAuthType.PUBLIC.getName());
		}
		otherAttrs.put("authInfo", authInfo);
		thirdConfig.setOtherAttrs(otherAttrs);
		thirdConfig.setOwner(serviceSummary.getOwner());
		thirdConfig.setOwnerType(serviceSummary.getOwnerType());
		thirdConfig.setBusinessType(serviceSummary.getBusinessType());
		thirdConfig.setPublicSign(serviceSummary.getPublicSign());
		thirdConfig.setPublishStatus(serviceSummary.getPublishStatus());
		thirdConfig.addName(new MagicDisplay(serviceSummary.getNameDisplay()));
		if (Strings.isNotBlank(serviceSummary.getDescription())) {
			thirdConfig.addDes(new MagicDisplay(serviceSummary.getDescription()));
		}

		thirdConfig.setBusinessId(serviceSummary.getBusinessId());
		thirdConfig.setVersion(serviceSummary.getBusinessVersion());
		Map<String, MetadataConfig> allmetadatas = new HashMap<String, MetadataConfig>();

		List<MetadataConfig> metadatas = new ArrayList<MetadataConfig>();
		JSONUtils.parseJSonListObj_Class(serviceSummary.getMetadata(), metadatas, MetadataConfig.class);
		for (MetadataConfig m : metadatas) {
			// Metadata objects are keyed by name, so a later object with an existing name replaces
			// the earlier one.
			allmetadatas.put(m.getObjName(), m);
		}

		ImplEntityConfig implConfig = new ImplEntityConfig();
		if (currentProvider != null) {
			// Default DEE and form providers use the generated package plus the generated name for
			// version "0"; extension class and source providers use their source as the path;
			// other provider types, or no provider, add no implementation.
			if (ProviderType.DEFAULT_DEE.getType().equals(currentProvider.getSourceType())
					|| ProviderType.DEFAULT_FORM.getType().equals(currentProvider.getSourceType())
					|| ProviderType.DEFAULT_FORM_CAP3.getType().equals(currentProvider.getSourceType())) {
				String packages = GenerateUtils.generateServiceImplPath(serviceSummary.getBusinessId());
				String names = GenerateUtils.generateServiceImplName(serviceSummary.getBusinessId(), serviceSummary.getBusinessVersion(), 0 + "");
				implConfig.setPath(packages + "." + names);
				thirdConfig.addImpl(implConfig);
			} else if (ArticulatedType.EXTEND_CLASS.getType().equals(currentProvider.getSourceType())
					|| ArticulatedType.EXTEND_JAVA_SOURCE.getType().equals(currentProvider.getSourceType())) {
				implConfig.setPath(currentProvider.getSource());
				thirdConfig.addImpl(implConfig);
			}
		}
		for (MagicInterfaceDefineEntity e : eitityList) {
			// The first entity with a given method name wins; later ones with the same name are
			// skipped.
			if (entityMapping.get(e.getMethodName()) != null) {
				continue;
			}
			entityMapping.put(e.getMethodName(), e);
			ServiceMethodConfig mc = convertToMethod(e);
			thirdConfig.addMethodConfig(mc);
		}
		Metadata aMetadata = new Metadata();
		aMetadata.setMetadatas(new ArrayList<MetadataConfig>(allmetadatas.values()));
		aMetadata.setBusinessId(serviceSummary.getBusinessId());
		aMetadata.setVersion(serviceSummary.getBusinessVersion());
		thirdConfig.setMetadata(aMetadata);
		return thirdConfig;
	}

	/**
	 * Converts one interface entity into a method config: argument guides, result guide,
	 * arguments, return type, localized names and service type name. otherAttr JSON is loaded
	 * first, then ext1 is laid over it so ext1 wins on shared keys, and serviceSubType is added
	 * last.
	 */
	public static ServiceMethodConfig convertToMethod(MagicInterfaceDefineEntity e) {
		String argsConfigStr = e.getArgsConfig();
		ServiceMethodConfig mc = new ServiceMethodConfig();
		{
			List<ArgsConfigGuide> aArgsConfigGuide = new ArrayList<ArgsConfigGuide>();
			String argsConfigGuides = e.getArgsConfigGuide();
			if (Strings.isNotBlank(argsConfigGuides)) {
				JSONUtils.parseJSonListObj_Class(argsConfigGuides, aArgsConfigGuide, ArgsConfigGuide.class);
				mc.setArgsConfigGuide(aArgsConfigGuide);
			}

		}

		{
			String resultConfigGuide = e.getResultConfigGuide();
			if (Strings.isNotBlank(resultConfigGuide)) {
				mc.setResultConfigGuide(JSONUtils.parseJSonStr_Class(resultConfigGuide, ResultConfigGuide.class));
			}
		}

		{
			String otherAttr = e.getOtherAttr();
			Map at = new HashMap();
			try {
				if (Strings.isNotBlank(otherAttr)) {
					at.putAll(JSONUtils.parseJSonStr_Class(otherAttr, Map.class));
				}
			} catch (Exception es) {
				// An unreadable otherAttr is logged and skipped; ext1 and serviceSubType are still
				// applied.
				LOGGER.warn(e.getName() + es.getLocalizedMessage());

			}
			if (Strings.isNotBlank(e.getExt1())) {
				at.putAll((Map<String, Object>) JSONUtil.parseJSONString(e.getExt1(), Map.class));
			}
			at.put("serviceSubType",e.getSubType());
			
			mc.setOtherAttr(at);
		}
		List<ServiceArgumentConfig> aList = new ArrayList<ServiceArgumentConfig>();
		JSONUtils.parseJSonListObj_Class(argsConfigStr, aList, ServiceArgumentConfig.class);
		mc.setArgsConfig(aList);
		mc.setMethodName(e.getMethodName());
		ReturnConfig configRC = JSONUtils.parseJSonStr_Class(e.getResultConfig(), ReturnConfig.class);
		mc.addName(getI18nNames(e));
		BusinessMethodType bt = BusinessMethodType.valueOfType(e.getServiceType());
		mc.setServiceType(bt.getName());
		mc.setReturnConfig(configRC);
		return mc;
	}

	/**
	 * Creates a formula bean for the source form, assigns an ID if it has none, and loads the
	 * formula text against the magic service detail.
	 */
	public static FormFormulaBean convertFormula4Magic(String formulaStr, FormBean sourceFormBean, MagicServiceDetail magicDetail, int type) {
		FormFormulaBean formulaBean = new FormFormulaBean(sourceFormBean);
		formulaBean.setIdIfNew();
		formulaBean.loadFromFormula(formulaStr, magicDetail, type);
		return formulaBean;
	}

	/**
	 * Maps "_"-separated right IDs through the provider's dataRight mapping and joins the results
	 * with "_". IDs without a mapping are dropped: "a_b_c" with {a:1,c:3} gives "1_3". A missing
	 * provider or empty mapping gives "".
	 */
	public static String convertRight(MethodProviderInfo info, String ids) {
		List<String> rightIds = new ArrayList<String>();
		if (!info.isExists()) {
			return "";
		}
		Map<String, Object> currentMethodMapping = info.convertMapping();
		Map<String, Object> rightMapper = (Map<String, Object>) currentMethodMapping.get("dataRight");
		if (rightMapper == null || rightMapper.isEmpty()) {
			return "";
		}
		String[] array = ids.split("_");
		for (String id : array) {
			Object value = rightMapper.get(id);
			if (value != null) {
				rightIds.add(value.toString());
			}
		}
		return Strings.join(rightIds, "_");
	}

	public static String convertRight(MagicServiceDetail serviceDetails, MagicServiceProviderPO provider, String ids) {
		String entryExt1 = provider.getExt1();// 这个就是供应商信息
		// Without provider ext1 there is no mapping to read, so the result is "".
		if (entryExt1 != null) {
			MethodProviderInfo info = new MethodProviderInfo(provider, serviceDetails.getMethodName());
			return convertRight(info, ids);
		}

		return "";
	}

	/**
	 * Returns the certificate types and toolbar actions a user may use. Without the cap_advance
	 * plugin only private certificates and an empty toolbar are offered; with it both types are
	 * offered, and the external-add action is left out when the product ID equals the a6p
	 * edition's ordinal.
	 */
	public static Map<String, String> checkPrivilege() {
		Map<String, String> params = new HashMap<String, String>();
		String certificateType = "private";
		String toolbarList = "";

		boolean hasCap_advance = SystemEnvironment.hasPlugin("cap_advance");
		Integer productId = SystemProperties.getInstance().getIntegerProperty("system.ProductId");
		if (hasCap_advance) {
			certificateType = "public,private";
			if (ProductEditionEnum.a6p.ordinal() == productId) {// A6P不提供add_External
				toolbarList = "add_Form,modify,delete";
			} else {
				toolbarList = "add_Form,add_External,modify,delete";
			}
		}
		params.put("toolbarList", toolbarList);
		params.put("certificateType", certificateType);
		return params;
	}

	/**
	 * Returns transient field beans for the entries of ext1's fieldLimit whose inputType is the
	 * attachment key, filled with display name, input type, field type, owner table and field
	 * name. ext1 must contain a fieldLimit map.
	 */
	public static List<FormFieldBean> checkAttachmentFields(MagicInterfaceDefineEntity entity) {

		Map<String, Object> mapper = (Map<String, Object>) JSONUtil.parseJSONString(entity.getExt1(), Map.class);
		Map<String, Object> limit = (Map<String, Object>) mapper.get("fieldLimit");
		List<FormFieldBean> result = new ArrayList<FormFieldBean>();
		for (Entry<String, Object> key : limit.entrySet()) {
			Map<String, Object> limitCofig = JSONUtils.parseJSonStr_Class(key.getValue().toString(), Map.class);
			String inputType = ParamUtil.getString(limitCofig, "inputType");
			if (!FormFieldComEnum.EXTEND_ATTACHMENT.getKey().equals(inputType)) {
				continue;
			}

			String fieldType = ParamUtil.getString(limitCofig, "fieldType");

			String ownerTableName = ParamUtil.getString(limitCofig, "ownerTableName");
			FormFieldBean ffb = new FormFieldBean();
			ffb.setDisplay(ParamUtil.getString(limitCofig, "displayName"));
			ffb.setInputType(inputType);
			ffb.setFieldType(fieldType);
			ffb.setOwnerTableName(ownerTableName);
			ffb.setName(key.getKey());
			result.add(ffb);
		}
		return result;
	}

	/**
	 * Maps comma-separated IDs through rightMapper and joins them with commas; unlike the "_"
	 * form, unmapped IDs are kept as they are, so "a,b" with {a:"x"} gives "x,b". A null mapper
	 * yields the join of an empty list.
	 */
	public static String convertRight(Map<String, String> rightMapper, String ids) {
		List<String> rightIds = new ArrayList<String>();
		if (rightMapper != null) {
			String[] array = ids.split(",");
			for (String id : array) {
				Object value = rightMapper.get(id);
				if (value != null) {
					rightIds.add(value.toString());
				} else {
					rightIds.add(id);
				}
			}
		}
		return Strings.join(rightIds, ",");
	}

	/**
	 * Applies every entry as a find-and-replace over the formula display text and returns the
	 * rewritten text; an empty map returns the input as given.
	 */
	public static String replatFieldNames(Map<String, String> fieldMaps, String oldFormulaDisplay) {
		for (Entry<String, String> fm : fieldMaps.entrySet()) {
			// Each key and each value is used as literal text, so characters such as '.', '[',
			// '(' or '$' in field names have no special meaning. Entries are applied in map
			// iteration order, and a later key can match text that an earlier replacement produced.
			oldFormulaDisplay = oldFormulaDisplay.replace(fm.getKey(), fm.getValue());
		}
		return oldFormulaDisplay;
	}

	// 转换参数映射map
	public static Map<String, String> convertServiceAttrMapper(MagicServiceDetail service, int relationType) {
		// Builds a two-way name map for formulas. For relation type 1 it reads result attributes,
		// and otherwise the "fillback" argument attributes. Owner table "t_12" becomes the prefix
		// "b12", giving "b12.Amount" -> "f1" and "b12.f1" -> "Amount"; names without an owner
		// table are skipped.
		Map<String, String> result = new HashMap<String, String>();
		if (relationType == 1) {
			if (service != null) {
				List<AttributeType> atList = service.getResultConfig().getAttrs();
				if (atList != null) {
					for (AttributeType at : atList) {
						String ownerTabelName = ParamUtil.getString(at.getLimitConfig(), "ownerTableName");
						if (Strings.isBlank(ownerTabelName)) {
							continue;
						}
						// The owner table name must contain "_", since the part after the first
						// one becomes the prefix.
						ownerTabelName = ownerTabelName.split("_")[1];
						result.put("b" + ownerTabelName + "." + at.getDisplayName(), at.getName());
						result.put("b" + ownerTabelName + "." + at.getName(), at.getDisplayName());
					}
				}
				// When a master table is recorded, system data fields and formula variables are
				// mapped both ways under its prefix too.
				String master = ParamUtil.getString(service.getExtAttr(), "master", "");
				if (Strings.isNotBlank(master)) {
					master = master.split("_")[1];
					for (SystemDataField sdf : SystemDataField.values()) {
						result.put("b" + master + "." + sdf.getKey(), sdf.getText());
						result.put("b" + master + "." + sdf.getText(), sdf.getKey());
					}

					for (FormulaVar fv : FormulaVar.values()) {
						result.put("b" + master + "." + fv.getKey(), fv.getText());
						result.put("b" + master + "." + fv.getText(), fv.getKey());
					}
				}
			}
		} else {
			if (service != null) {
				Map<String, List<AttributeType>> argsMapper = service.getArgsMapper();
				if (argsMapper != null) {
					List<AttributeType> atList = argsMapper.get("fillback");
					if (atList != null) {
						for (AttributeType at : atList) {
							Map<String, Object> m = at.getLimitConfig();
							String ownerTabelName = ParamUtil.getString(m, "ownerTableName");
							if (Strings.isBlank(ownerTabelName)) {
								continue;
							}
							String ownerTabelName1 = ownerTabelName.split("_")[1];
							result.put("b" + ownerTabelName1 + "." + at.getDisplayName(), at.getName());
							result.put("b" + ownerTabelName1 + "." + at.getName(), at.getDisplayName());
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Maps "suffix.display" to "suffix.[table label]display[input type]" for every field of the
	 * form. Master fields get a fixed table label, and sub-table fields get their table's display
	 * text. Field "Amount" in owner table "t_12" shown as "Items" with input type "Number" gives
	 * "12.Amount" -> "12.[Items]Amount[Number]".
	 */
	public static Map<String, String> getNewNameMapper(FormBean fb) {
		Map<String, String> result = new HashMap<String, String>();
		if (fb != null) {
			for (FormFieldBean fieldBean : fb.getAllFieldBeans()) {
				String chName = "";
				if (fieldBean.isMasterField()) {
					chName = chName + "[主表]" + fieldBean.getDisplay();
				} else {
					FormTableBean subTableBean = fb.getFormTableBeanByFieldName(fieldBean.getName());
					chName = chName + "[" + subTableBean.getDisplay() + "]" + fieldBean.getDisplay();
				}
				String ss = fieldBean.getOwnerTableName().split("_")[1];
				String type = fieldBean.getInputTypeEnum().getText();
				chName = chName + '[' + type + ']';
				result.put(ss + "." + fieldBean.getDisplay(), ss + "." + chName);
			}
		}
		return result;
	}

	/**
	 * Turns each ext1 fieldLimit entry into a transient field bean keyed "{b<suffix>.<display>}",
	 * so owner table "t_12" and display "Amount" give "{b12.Amount}". A null entity gives an empty
	 * map, and an owner table name without "_" after its first character is skipped.
	 */
	public static Map<String, FormFieldBean> getAttributeToFormFields(MagicInterfaceDefineEntity serviceDetail, int type) {
		if (serviceDetail == null) {
			return Collections.emptyMap();
		}
		Map<String, FormFieldBean> result = new HashMap<String, FormFieldBean>();
		String ext1 = serviceDetail.getExt1();
		Map<String, Object> ext = (Map<String, Object>) JSONUtil.parseJSONString(ext1, Map.class);
		Map<String, Object> fieldLimits = (Map<String, Object>) ext.get("fieldLimit");
		for (Entry<String, Object> entry : fieldLimits.entrySet()) {
			Map<String, Object> itemLists = (Map<String, Object>) JSONUtil.parseJSONString(entry.getValue().toString(), Map.class);
			FormFieldBean ffb = new FormFieldBean();
			ffb.setDigitNum(ParamUtil.getString(itemLists, "digitNum"));
			ffb.setOwnerTableName(ParamUtil.getString(itemLists, "ownerTableName", ""));
			ffb.setInputType(ParamUtil.getString(itemLists, "inputType"));
			ffb.setFieldType(ParamUtil.getString(itemLists, "fieldType"));
			// Only the exact string "1" counts as final child; enumId is read from "value",
			// defaulting to 0.
			ffb.setIsFinalChild("1".equals(ParamUtil.getString(itemLists, "isFinalChild")));
			ffb.setDisplay(ParamUtil.getString(itemLists, "displayName"));
			ffb.setEnumLevel(ParamUtil.getInt(itemLists, "enumLevel", 0));
			ffb.setEnumId(ParamUtil.getLong(itemLists, "value", 0L));
			ffb.setFieldLength(ParamUtil.getString(itemLists, "fieldLength"));
			ffb.setName(entry.getKey());
			String ownerTableName = ffb.getOwnerTableName();
			if (ownerTableName.indexOf('_') > 0) {
				result.put("{b" + ownerTableName.split("_")[1] + '.' + ffb.getDisplay() + "}", ffb);
			}
		}
		return result;
	}

	/**
	 * Returns the first managed bean whose getType() is the requested owner type, in the order the
	 * bean map yields them, or null when none matches.
	 */
	public static ICAP4MagicIncisionManager getMagicIncisionManager(ServiceOwnerType type) {
		Map<String, ICAP4MagicIncisionManager> allManagers = AppContext.getBeansOfType(ICAP4MagicIncisionManager.class);
		for (ICAP4MagicIncisionManager value : allManagers.values()) {
			if (value.getType() == type) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Only for the create type: finds the "formData" argument's element object in metadata and
	 * maps each of its attributes to its type name, or for list attributes to the list's element
	 * object name. So sub table "t" linked to object X gives "t" -> X. Other types give an empty
	 * map.
	 */
	public static Map<String, String> getArgsAttrMap(Metadata metadata, MagicInterfaceDefineEntity entity, BusinessMethodType st) {
		Map<String, String> result = new HashMap<String, String>();
		List<ServiceArgumentConfig> argsConfigs = new ArrayList<ServiceArgumentConfig>();
		JSONUtils.parseJSonListObj_Class(entity.getArgsConfig(), argsConfigs, ServiceArgumentConfig.class);
		List<MetadataConfig> mcList = metadata.getMetadatas();
		for (ServiceArgumentConfig sac : argsConfigs) {
			switch (st) {
			case TRIGGER_CREATE: {
				if ("formData".equals(sac.getArgsName())) {
					ListAttrConfig limit = JSONUtils.parseJSonStr_Class(sac.getLimitConfig(), ListAttrConfig.class);
					String entityType = limit.getEntityType();
					for (MetadataConfig mc : mcList) {
						if (mc.getObjName().equals(entityType)) {
							for (ObjAttributeDef attribute : mc.getAttributes()) {
								if (attribute.getType().equals(Type.ListArray.getName())) {
									ListAttrConfig lac = JSONUtils.parseJSonStr_Class(attribute.getLimitConfig(), ListAttrConfig.class);
									result.put(attribute.getName(), lac.getEntityType());
								} else {
									result.put(attribute.getName(), attribute.getType());
								}

							}
						}
					}
				}
				break;
			}
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Recovers object names from a stored interface by walking its return config through metadata.
	 * Relation types read the ObjectAttrConfig return type and follow its data list to the item
	 * object, mapping each item attribute to its custom type. Trigger and query types read the
	 * ListAttrConfig element, the masterData value type and each formData sub-table list.
	 */
	public static Map<String, String> getObjectNames(MagicInterfaceDefineEntity entity, Metadata metadatas, BusinessMethodType st) {
		Map<String, String> result = new HashMap<String, String>();

		ReturnConfig aReturnConfig = JSONUtils.parseJSonStr_Class(entity.getResultConfig(), ReturnConfig.class);

		{

			Map<String, MetadataConfig> mapper = new HashMap<String, MetadataConfig>();
			for (MetadataConfig mc : metadatas.getMetadatas()) {
				mapper.put(mc.getObjName(), mc);
			}

			switch (st) {
			case RELATION_SYS:// 系统关联
			case RELATION_USER: // 用户定义关联
			case RELATION: {

				ObjectAttrConfig relationResultConfig = JSONUtils.parseJSonStr_Class(aReturnConfig.getLimitConfig(), ObjectAttrConfig.class);

				// The relation return object must be in metadata, and each ListArray attribute's
				// element object too, since both are read without a null check.
				result.put("resultListDefineName", relationResultConfig.getType());

				for (ObjAttributeDef s : mapper.get(relationResultConfig.getType()).getAttributes()) {

					if (Type.ListArray.getName().equals(s.getType())) {
						ListAttrConfig formLac = JSONUtils.parseJSonStr_Class(s.getLimitConfig(), ListAttrConfig.class);
						result.put("resultListItemEntityName", formLac.getEntityType());

						for (ObjAttributeDef o2 : mapper.get(formLac.getEntityType()).getAttributes()) {
							ObjectAttrConfig oTypeConfig = JSONUtils.parseJSonStr_Class(o2.getLimitConfig(), ObjectAttrConfig.class);
							result.put(o2.getName(), oTypeConfig.getType());
						}
					}
				}
				break;
			}
			case TRIGGER_CREATE:
			case TRIGGER_UPDATE:
			case TRIGGER_FEEDBACK:
			case QUERY: {
				ListAttrConfig lac = JSONUtils.parseJSonStr_Class(aReturnConfig.getLimitConfig(), ListAttrConfig.class);
				result.put("returnEntityName", lac.getEntityType());

				if (mapper.get(lac.getEntityType()) != null) {
					for (ObjAttributeDef attr : mapper.get(lac.getEntityType()).getAttributes()) {
						// Only the first masterData attribute is read; its map value type becomes
						// the feedback item name and the loop stops.
						if ("masterData".equals(attr.getName())) {// 此处写死
							MapAttrConfig mac = JSONUtils.parseJSonStr_Class(attr.getLimitConfig(), MapAttrConfig.class);

							result.put("feedBackItemValue", mac.getVelueType());

							break;
						}
					}
				}

				String argsConfig = entity.getArgsConfig();

				List<ServiceArgumentConfig> argsConfigList = new ArrayList<ServiceArgumentConfig>();
				JSONUtils.parseJSonListObj_Class(argsConfig, argsConfigList, ServiceArgumentConfig.class);

				String formDataObjName = null;
				for (ServiceArgumentConfig sac : argsConfigList) {
					if ("formData".equals(sac.getArgsName())) {
						ListAttrConfig formLac = JSONUtils.parseJSonStr_Class(sac.getLimitConfig(), ListAttrConfig.class);

						formDataObjName = formLac.getEntityType();
						break;
					}
				}

				// Each ListArray attribute of the formData object was named after a sub table, so
				// the map gains table name -> item object name.
				if (Strings.isNotBlank(formDataObjName) && mapper.get(formDataObjName) != null) {
					for (ObjAttributeDef s : mapper.get(formDataObjName).getAttributes()) {
						if (Type.ListArray.getName().equals(s.getType())) {
							ListAttrConfig formLac = JSONUtils.parseJSonStr_Class(s.getLimitConfig(), ListAttrConfig.class);
							result.put(s.getName(), formLac.getEntityType());
						}
					}
				}
				break;
			}
			default:
				break;
			}
		}

		return result;
	}

	/**
	 * Picks the log type from the action's triggerType: update pairs give MAGICUPDATE, flow-create
	 * pairs MAGICCREATEFLOW, unflow-create pairs MAGICCREATEUNFLOW and distribution
	 * MAGICDISTRIBUTE. A missing or unmatched value keeps CREATEFLOW.
	 */
	public static Enums.CapLogType getLogType(FormTriggerActionBean actionBean) {
		Enums.CapLogType capLogType = Enums.CapLogType.CREATEFLOW;
		String triggerType = ParamUtil.getString(actionBean.getParam(), "triggerType", "");
		if (TriggerType.Cap4UpdateCap3.getKey().equals(triggerType) || TriggerType.Update.getKey().equals(triggerType)) {
			capLogType = Enums.CapLogType.MAGICUPDATE;
		} else if (TriggerType.CreateFlow.getKey().equals(triggerType) || TriggerType.Cap4CreateCap3Flow.getKey().equals(triggerType)) {
			capLogType = Enums.CapLogType.MAGICCREATEFLOW;
		} else if (TriggerType.CreateUnflow.getKey().equals(triggerType) || TriggerType.Cap4CreateCap3UnFlow.getKey().equals(triggerType)) {
			capLogType = Enums.CapLogType.MAGICCREATEUNFLOW;
		} else if (TriggerType.Distribution.getKey().equals(triggerType)) {
			capLogType = Enums.CapLogType.MAGICDISTRIBUTE;
		}
		return capLogType;
	}

}
