/*
 * Serves the pages of the service-interface designer and two file downloads, as a Spring MVC
 * controller built on BaseController. Most handlers copy a few request parameters or privilege
 * flags into a model map and return a view name. checkMagicFieldChange is the main flow: it walks
 * every form of a business configuration and follows its relationships and triggers to interface
 * definitions. For each one it loads the source form of the active provider and compares every
 * mapped field with the snapshot saved in the definition's ext1 "fieldLimit" JSON, going through
 * checkMagicChangeFormRelation or checkMagicChangeFormTrigger and then checkMagicByField.
 * Collaborators arrive through the setters at the end, and the handlers keep no request data in
 * fields.
 */
package com.rentedex.cap4.magic.controller;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.cap4.form.modules.engin.formula.CAP4FormCustomFunctionManager;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.interflow.utils.CapInterFlowRelationUtils;
import com.rentedex.cap4.magic.business.IMagicAjaxHandleService;
import com.rentedex.cap4.magic.business.create.impl.AbstractMagicHandleService;
import com.rentedex.cap4.magic.compiler.IMagicCompilerManager;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.MagicFormFieldBean;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumBean;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.util.IOUtility;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.ZipUtil;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.logging.Log;
import org.springframework.web.servlet.ModelAndView;

/**
 * Each public handler takes the servlet request and response. It returns a ModelAndView naming a
 * view under cap4/magic, or null when it has already written the response itself, as the download
 * handlers and test do.
 */
public class MagicController extends BaseController {
	/**
	 * 表单后台Manager
	 */
	private CAP4FormCacheManager cap4FormCacheManager;
	/**
	 * Used only by setAttributeValue to load the form whose fields are offered for value setting.
	 */
	private CAP4FormManager cap4FormManager;
	/**
	 * 表单自定义函数Manager
	 */
	private CAP4FormCustomFunctionManager cap4FormCustomFunctionManager;

	/**
	 * Form cache for the other form model: field lookup in selectFormField and unused serial
	 * numbers in setAttributeValue.
	 */
	private FormCacheManager formCacheManager;

	/**
	 * Lists the forms of a business configuration for checkMagicFieldChange.
	 */
	private BusinessManager businessManager4;
	private static final Log LOGGER = CtpLogFactory.getLog(MagicController.class);
	/**
	 * Loads interface definitions by business id, version id and method name.
	 */
	private IMagicInterfaceDefineDao magicInterfaceDefineDao;
	/**
	 * Resolves definitions by call point when no definition matches the stored ids, and is the
	 * target of the test handler.
	 */
	private ICAP4MagicManager cap4MagicManager;
	/**
	 * Loads the provider in a given status for a business id and version; every call here asks for
	 * the ON status.
	 */
	private IMagicProviderDao magicProviderDao;
	/**
	 * Resolves enum labels so enum changes are reported by name instead of raw id.
	 */
	private EnumManager enumManagerNew;
	/**
	 * Loads a service summary by its id for switchProvider and showInterfaceInfo.
	 */
	private IMagicServiceSummaryDao magicServiceSummaryDao;
	/**
	 * Builds the provider summary rows shown by switchProvider.
	 */
	private IMagicAjaxHandleService magicAjaxHandleService;

	/**
	 * 接口管理首页
	 */
	public ModelAndView magicServiceManager(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		// The privilege flags become model attributes, so the page can show or hide actions from
		// the same map that showInterfaceInfo reads certificateType from.
		Map<String, Object> params = new HashMap<String, Object>();
		params.putAll(MagicPrivateUtils.checkPrivilege());
		ModelAndView mav = new ModelAndView("cap4/magic/interface/interfaceManager", params);
		return mav;
	}

	/**
	 * 外部调用方选择
	 */
	public ModelAndView selectOuterFormBind(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		Map<String, Object> params = new HashMap<String, Object>();
		// The selectMagicSources view is shared by four handlers that differ only in sourceType:
		// formBind here, bizCofig, bizCofigForm and formTemplate, spelled exactly as the page
		// expects them.
		params.put("sourceType", "formBind");
		ModelAndView mav = new ModelAndView("cap4/magic/config/selectMagicSources", params);
		return mav;
	}


	/**
	 * 配置来源下拉选择
	 */
	public ModelAndView switchProvider(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		// A missing serviceId becomes 0; when no summary is found, the view is returned with none
		// of the model entries below.
		Long serviceId = ReqUtil.getLong(request, "serviceId", 0L);
		MagicServiceSummary entity = magicServiceSummaryDao.loadServiceInfo(serviceId);
		Map<String, Object> params = new HashMap<String, Object>();
		ModelAndView mav = new ModelAndView("cap4/magic/interface/switchProviders");
		if (entity != null) {
			// Only the provider in ON status is looked up, and its id is added as a string so the
			// page can mark the provider now in use; if none is active, providerId is left out.
			MagicServiceProviderPO provider = magicProviderDao.loadProviders(entity.getBusinessId(), entity.getBusinessVersion(), MagicEnums.ProviderStatus.ON);
			if (provider != null)
				mav.addObject("providerId", String.valueOf(provider.getId()));
			// Rows come from the summary itself, so they are filled even when no provider is
			// active.
			List<Map<String, Object>> resultData = magicAjaxHandleService.showProvidersSummarys(entity);
			mav.addObject("data", resultData);
			mav.addObject("serviceName", entity.getNameDisplay());
			mav.addObject("serviceId", String.valueOf(serviceId));
		}
		return mav;
	}
	/**
	 * 业务配置选择
	 */
	public ModelAndView selectBizConfig(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sourceType", "bizCofig");
		ModelAndView mav = new ModelAndView("cap4/magic/config/selectMagicSources", params);
		return mav;
	}

	/**
	 * 创建内容块：加载参数选择模板
	 */
	public ModelAndView createAttribute(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		Map<String, Object> params = new HashMap<String, Object>();
		// pageIndex is passed through untouched and is an empty string when absent; the sort page
		// below does the same.
		String pageIndex = ReqUtil.getString(request, "pageIndex", "");
		params.put("pageIndex", pageIndex);
		ModelAndView mav = new ModelAndView("cap4/magic/interface/paramSetting", params);
		return mav;
	}

	/**
	 * 参数排序页面
	 */
	public ModelAndView attributeSort(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		Map<String, Object> params = new HashMap<String, Object>();
		String pageIndex = ReqUtil.getString(request, "pageIndex", "");
		params.put("pageIndex", pageIndex);
		ModelAndView mav = new ModelAndView("cap4/magic/interface/sort", params);
		return mav;
	}

	/**
	 * 联系人
	 *
	 * @param request
	 * @param response
	 * @return
	 * @throws BusinessException
	 */
	public ModelAndView contactSetting(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		Map<String, Object> params = new HashMap<String, Object>();
		ModelAndView mav = new ModelAndView("cap4/magic/interface/contactSetting", params);
		return mav;
	}

	/**
	 * 方法编辑
	 *
	 * @param request
	 * @param response
	 * @return
	 * @throws BusinessException
	 */
	public ModelAndView methodSetting(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		Map<String, Object> params = new HashMap<String, Object>();
		ModelAndView mav = new ModelAndView("cap4/magic/interface/methodSetting", params);
		return mav;
	}


	/**
	 * 按业务配置选择表单
	 */
	public ModelAndView selectFormByBizId(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sourceType", "bizCofigForm");
		ModelAndView mav = new ModelAndView("cap4/magic/config/selectMagicSources", params);
		return mav;
	}

	/**
	 * 接口设计器选择表单字段
	 */
	public ModelAndView selectFormField(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		ModelAndView mav = new ModelAndView("cap4/magic/config/magicSelectFormField");
		// formId defaults to 0 and formType picks which form model is read; a formType matching
		// neither owner type returns the view with no fieldList at all.
		Long formId = ReqUtil.getLong(request, "formId", 0L);
		String formType = ReqUtil.getString(request, "formType", "");
		if (MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(formType)) {
			//CAP4 表单
			FormBean formBean = cap4FormCacheManager.getForm(formId);
			if (formBean != null) {
				List<Left2RightVO> result = new ArrayList<Left2RightVO>();
				for (FormFieldBean ffb : formBean.getAllFieldBeans()) {
					// Customer controls are left out, so they cannot be chosen as interface
					// fields.
					if (ffb.isCustomerCtrl()) continue;
					Left2RightVO item = new Left2RightVO();
					item.setFieldType(ffb.getFinalFieldType());
					item.setInputType(ffb.getFinalInputType());
					item.setName(ffb.getDisplay());
					item.setValue(ffb.getName());
					item.setOwnerTable(ffb.getOwnerTableName());
					// Master-table fields show their table name, while detail-table fields get a
					// label built from their index, e.g. index 2 gives "明细表2".
					if (ffb.isMasterField()) {
						item.setOwnerTableDisplay(ffb.getOwnerTableName());
					} else {
						item.setOwnerTableDisplay("明细表" + ffb.getOwnerTableIndex());
					}
					result.add(item);
				}
				mav.addObject("fieldList", result);
			}
		} else
			// CAP3 表单
			if (MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(formType)) {
				// DEFAULT_FORM_CAP3 owner type: the form is read from the other form cache.
				com.rentedex.ctp.form.bean.FormBean fb = formCacheManager.getForm(formId);
				// A missing form still sets fieldList, as an empty list, so the page receives the
				// attribute in both cases.
				if (fb == null)
					mav.addObject("fieldList", Collections.emptyList());
				else {
					String type = ReqUtil.getString(request, "type", "relation");
					// The conversion is always called with "relation" and false.
					mav.addObject("fieldList", CapInterFlowRelationUtils.convertFields(fb, "relation", false));
				}
			}
		return mav;
	}

	/**
	 * 接口详细信息页面
	 */
	public ModelAndView showInterfaceInfo(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		Map<String, Object> params = new HashMap<String, Object>();
		// The request type is only a starting value. If the stored summary exists, its business
		// type replaces it, and a blank result falls back to the internal key; e.g. a summary
		// whose type is blank yields the internal key even when the request asked for another
		// type.
		String type = ReqUtil.getString(request, "type", MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey());
		Long interfaceId = ReqUtil.getLong(request, "interfaceId", 0L);
		MagicServiceSummary summary = magicServiceSummaryDao.loadServiceInfo(interfaceId);
		if (summary != null) type = summary.getBusinessType();
		if (Strings.isBlank(type)) {
			type = MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey();
		}
		params.put("businessType", type);
		params.put("interfaceId", String.valueOf(interfaceId));
		// certificateType falls back to "private" when the privilege map has no such entry.
		params.put("certificateType", ParamUtil.getString(MagicPrivateUtils.checkPrivilege(), "certificateType", "private"));
		ModelAndView mav = new ModelAndView("cap4/magic/interface/interfaceInfo", params);
		return mav;
	}

	/**
	 * 方法详细信息页面
	 */
	public ModelAndView showMethodInfo(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		Map<String, Object> params = new HashMap<String, Object>();
		// Unlike showInterfaceInfo, the business type here comes only from the request, with the
		// internal key as default.
		String type = ReqUtil.getString(request, "type", MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey());
		params.put("businessType", type);
		String methodType = ReqUtil.getString(request, "methodType", "");
		params.put("methodType", methodType);
		ModelAndView mav = new ModelAndView("cap4/magic/interface/methodInfo", params);
		return mav;
	}


	/**
	 * Runs cap4MagicManager.updateMagic and returns null, so no view is rendered; nothing from the
	 * request is read.
	 */
	public ModelAndView test(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		cap4MagicManager.updateMagic();
		return null;
	}

	/**
	 * 外部接口管理页面
	 */
	public ModelAndView interfaceOutManager(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		Map<String, Object> params = new HashMap<String, Object>();
		String type = ReqUtil.getString(request, "type", MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey());
		// bizConfigId is passed to the page as given, with no default supplied here.
		String bizConfigId = ReqUtil.getString(request, "bizConfigId");
		params.put("businessType", type);
		params.put("bizConfigId", bizConfigId);
		ModelAndView mav = new ModelAndView("cap4/magic/interface/interfaceOutManager", params);
		return mav;
	}

	/**
	 * 选择表单模板
	 */
	public ModelAndView selectFormTemplate(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sourceType", "formTemplate");
		ModelAndView mav = new ModelAndView("cap4/magic/config/selectMagicSources", params);
		return mav;
	}

	/**
	 * 选择服务
	 */
	public ModelAndView selectMagicService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Returns the service selection view with an empty model.
		ModelAndView result = new ModelAndView("cap4/magic/config/selectServices");
		return result;
	}


	/**
	 * 检测目标服务字段是否更改
	 */
	public ModelAndView checkMagicFieldChange(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Renders one row per changed field, each row a CheckMagicResult map, in the order forms,
		// relationships, triggers and fields are visited.
		ModelAndView view = new ModelAndView("cap4/magic/management/showCheckMagicResult");
		Long bizConfigId = ReqUtil.getLong(request, "bizConfigId", 0L);
		// A missing bizConfigId defaults to 0 before the forms of the configuration are listed.
		List<FormBean> fbList = businessManager4.getFormBeanListByBizId(bizConfigId);
		List<Map<String, String>> checkResult = new LinkedList<Map<String, String>>();
		// Both caches last for this request only. cacheService is keyed
		// "businessId_versionId_methodName", e.g. "12_3_query", and cacheProvider is keyed by
		// definition id, so repeated mappings to the same method hit the database once.
		Map<String, MagicInterfaceDefineEntity> cacheService = new HashMap<String, MagicInterfaceDefineEntity>();
		Map<Long, MagicServiceProviderPO> cacheProvider = new HashMap<Long, MagicServiceProviderPO>();
		for (FormBean fb : fbList) {
			List<Long> relations = fb.getFormRelationshipIdList();
			for (Long r : relations) {
				FormRelationshipBean ship = cap4FormCacheManager.getFormRelationshipBean(r);
				// Relationships that are missing, are not of the inner application type, or relate
				// the form to itself carry no interface definition and are skipped.
				if (ship == null ||
						!FormRelationEnums.relationApplicationType.inner.getKey().equals(ship.getApplicationType()) ||
						FormRelationEnums.RelationObjType.RELATION_CURRENT_FORM.getKey().equals(ship.getRelationObjType())) {
					// 关系为空||关系不是内部应用类型||关系是本表关联
					continue;
				}
				for (FormRelationshipMapBean shipMap : ship.getRelationMapList()) {
					Map<String, Object> params = shipMap.getParams();
					String bid = ParamUtil.getString(params, "businessId", "");
					String vid = ParamUtil.getString(params, "versionId", "");
					String methodName = ParamUtil.getString(params, "methodName", "");
					// The cache is tried first, then the definition DAO with the three ids read
					// from the map's params, each "" when absent.
					MagicInterfaceDefineEntity entity = cacheService.get(bid + "_" + vid + "_" + methodName);
					if (entity == null)
						entity = magicInterfaceDefineDao.loadDefineById(bid, vid, methodName);
					// When the stored ids match no definition, the call point is tried. Relation
					// type 1 joins the relationship id with the selected field and uses
					// RELATION_USER; e.g. id 100 and field "field0001" give "100_field0001". Any
					// other type joins the id with the condition formula id and uses RELATION_SYS.
					if (entity == null) {
						if (ship.getRelationType() == 1) {
							entity = cap4MagicManager.getServiceEntryByCallPoint(ship.getId() + "_" + shipMap.getSelectedField(), MagicEnums.BusinessMethodType.RELATION_USER);
						} else {
							entity = cap4MagicManager.getServiceEntryByCallPoint(ship.getId() + "_" + shipMap.getConditionFormulaId(), MagicEnums.BusinessMethodType.RELATION_SYS);
						}
					}
					if (entity == null) continue;
					// The entity is cached under the params key even when it came from the call
					// point, so later maps with the same params reuse it.
					cacheService.put(bid + "_" + vid + "_" + methodName, entity);
					// Only definitions whose sub type is one of the two form provider types carry
					// a field snapshot that can be compared.
					if (!MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(entity.getSubType()) && !MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(entity.getSubType()))
						continue; //只比较表单配置和CAP3配置的接口
					// The provider is cached by definition id but loaded by business and version
					// id. A null result is not cached, so it is looked up again next time, and the
					// compare methods then return no rows.
					MagicServiceProviderPO providerPO = cacheProvider.get(entity.getId());
					if (providerPO == null) {
						providerPO = magicProviderDao.loadProviders(bid, vid, MagicEnums.ProviderStatus.ON);
						if (providerPO != null)
							cacheProvider.put(entity.getId(), providerPO);
					}
					checkResult.addAll(checkMagicChangeFormRelation(fb, shipMap, entity, providerPO));
				}
			}
			// The same variable now holds trigger ids, and the trigger pass repeats the lookup
			// steps used for relationships.
			relations = fb.getFormTriggerIdList();
			for (Long r : relations) {
				FormTriggerBean triggerBean = cap4FormCacheManager.getFormTriggerBean(r);
				// Only outer-form and data-interface triggers point at an interface definition;
				// any other trigger type is skipped.
				if (triggerBean == null || !(FormTriggerBean.TriggerBusinessType.OuterForm.getKey().equals(triggerBean.getType()) ||
						FormTriggerBean.TriggerBusinessType.DataInterface.getKey().equals(triggerBean.getType()))) //外部表单 || 数据接口
					continue;
				for (FormTriggerActionBean action : triggerBean.getActionList()) {
					Map<String, Object> params = action.getParam();
					String bid = ParamUtil.getString(params, "businessId", "");
					String vid = ParamUtil.getString(params, "versionId", "");
					String methodName = ParamUtil.getString(params, "methodName", "");
					MagicInterfaceDefineEntity entity = cacheService.get(bid + "_" + vid + "_" + methodName);
					if (entity == null)
						entity = magicInterfaceDefineDao.loadDefineById(bid, vid, methodName);
					// Triggers have no call-point fallback, so an action whose ids match no
					// definition adds no rows.
					if (entity == null) continue;
					cacheService.put(bid + "_" + vid + "_" + methodName, entity);
					if (!MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(entity.getSubType()) && !MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(entity.getSubType()))
						continue; //只比较表单配置和CAP3配置的接口
					MagicServiceProviderPO providerPO = cacheProvider.get(entity.getId());
					if (providerPO == null) {
						providerPO = magicProviderDao.loadProviders(bid, vid, MagicEnums.ProviderStatus.ON);
						if (providerPO != null)
							cacheProvider.put(entity.getId(), providerPO);
					}
					checkResult.addAll(checkMagicChangeFormTrigger(fb, action, entity, providerPO));
				}
			}
		}
		view.addObject("checkResult", checkResult);
		return view;
	}

	/**
	 * Reports the first difference only, checked in a fixed order: deleted field, input type,
	 * field type, length, then enum id, level and final-child for select and radio kinds, then
	 * decimal digits. It returns null when nothing differs. Snapshot values are read as strings
	 * that default to ""; e.g. a stored fieldLength of "100" against a current "200" gives change
	 * type 字段长度 with old "100" and new "200".
	 */
	private CheckMagicResult checkMagicByField(Map<String, Object> itemLists, MagicFormFieldBean fieldBean) {
		CheckMagicResult result = new CheckMagicResult();
		// A deleted field returns before the target field name is set, so that row carries no
		// target field name.
		if (fieldBean.isNull()) {
			result.setChangeType("字段已被删除");
			result.setOldValue("");
			result.setNewValue("");
			return result;
		}
		result.setTargetFieldName(fieldBean.getDisplay());
		String inputType = ParamUtil.getString(itemLists, "inputType", "");
		String inputTypeText = ParamUtil.getString(itemLists, "inputTypeText", "");
		String fieldType = ParamUtil.getString(itemLists, "fieldType", "");
		String enumLevel = ParamUtil.getString(itemLists, "enumLevel", "");
		String isFinalChild = ParamUtil.getString(itemLists, "isFinalChild", "");
		String fieldLength = ParamUtil.getString(itemLists, "fieldLength", "");
		String digitNum = ParamUtil.getString(itemLists, "digitNum", "");
		String enumId = ParamUtil.getString(itemLists, "value", "");
		// Input type is checked first, so the later enum checks only run when both sides agree on
		// the control kind.
		if (!inputType.equals(fieldBean.getInputType())) {
			result.setChangeType("控件类型");
			result.setOldValue(inputTypeText);
			result.setNewValue(fieldBean.getInputTypeText());
			return result;
		}
		if (!fieldType.equals(fieldBean.getFieldType())) {
			result.setChangeType("字段类型");
			// Field types are shown through their Enums.FieldType text when the key is known, and
			// as the raw key otherwise.
			Enums.FieldType oldType = Enums.FieldType.getEnumByKey(fieldType);
			Enums.FieldType newType = Enums.FieldType.getEnumByKey(fieldBean.getFieldType());
			result.setOldValue(oldType == null ? fieldType : oldType.getText());
			result.setNewValue(newType == null ? fieldBean.getFieldType() : newType.getText());
			return result;
		}
		if (!fieldLength.equals(fieldBean.getFieldLength())) {
			result.setChangeType("字段长度");
			result.setOldValue(fieldLength);
			result.setNewValue(fieldBean.getFieldLength());
			return result;
		}
		// The enum checks apply only to select, imageselect, radio and imageradio snapshots,
		// matched without regard to case.
		if ("select".equalsIgnoreCase(inputType) || "imageselect".equalsIgnoreCase(inputType) || "radio".equalsIgnoreCase(inputType) || "imageradio".equalsIgnoreCase(inputType)) {
			// A blank stored enum id skips the lookup and leaves oldEnum null, so the raw id text
			// is shown instead of a label.
			CtpEnumBean oldEnum = Strings.isBlank(enumId) ? null : enumManagerNew.getEnum(Long.parseLong(enumId));
			CtpEnumBean newEnum = enumManagerNew.getEnum(fieldBean.getEnumId());
			// Enum ids are compared as text, because the current id is turned into a string before
			// comparison.
			if (!enumId.equals(fieldBean.getEnumId() + "")) {
				result.setChangeType("枚举类型");
				result.setOldValue(oldEnum != null ? oldEnum.getLabel() : enumId);
				result.setNewValue(newEnum != null ? newEnum.getLabel() : fieldBean.getEnumId() + "");
				return result;
			}
			// Level rows add the "[层级]为" suffix and the level number to the enum label, or to the
			// raw id when no label was found.
			if (!enumLevel.equals(fieldBean.getEnumLevel() + "")) {
				result.setChangeType("枚举层级");
				result.setOldValue(oldEnum != null ? oldEnum.getLabel() + "[层级]为" + enumLevel : enumId + "[层级]为" + enumLevel);
				result.setNewValue(newEnum != null ? newEnum.getLabel() + "[层级]为" + fieldBean.getEnumLevel() : fieldBean.getEnumId() + "[层级]为" + fieldBean.getEnumLevel());
				return result;
			}
			// The snapshot stores final-child as "1" or "0", so the current boolean is mapped to
			// the same text before comparing.
			if (!isFinalChild.equals(fieldBean.getIsFinalChild() ? "1" : "0")) {
				result.setChangeType("是否末级枚举");
				result.setOldValue((oldEnum != null ? oldEnum.getLabel() : enumId) + ("1".equals(isFinalChild) ? "是末级枚举" : "不是末级枚举"));
				result.setNewValue((newEnum != null ? newEnum.getLabel() : fieldBean.getEnumId()) + (fieldBean.getIsFinalChild() ? "是末级枚举" : "不是末级枚举"));
				return result;
			}
		}
		// Decimal places are compared only when the stored field type is DECIMAL, ignoring case.
		if ("DECIMAL".equalsIgnoreCase(fieldType)) {
			if (!digitNum.equals(fieldBean.getDigitNum())) {
				result.setChangeType("小数位长度");
				result.setOldValue(digitNum);
				result.setNewValue(fieldBean.getDigitNum());
				return result;
			}
		}
		return null;
	}

	/**
	 * 检测表单触发
	 *
	 * @param sourceFormBean
	 * @param actionBean
	 * @param entity
	 * @param providerPO
	 * @return
	 * @throws BusinessException
	 */
	private List<Map<String, String>> checkMagicChangeFormTrigger(FormBean sourceFormBean, FormTriggerActionBean actionBean, MagicInterfaceDefineEntity entity, MagicServiceProviderPO providerPO) throws BusinessException {
		// Builds one row for each changed field that a trigger action maps: fill-back fields
		// always, plus write-back condition fields and withholding fields for update triggers. It
		// returns an empty list when ext1 has no fieldLimit or the provider's form cannot be
		// loaded.
		List<Map<String, String>> result = new LinkedList<Map<String, String>>();
		// The fill-back list is read from the action parameters under the FillBack key and cast
		// without a check.
		List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean.getParam(FormTriggerBean.ActionParam.FillBack.getKey());
		// ext1 holds the field snapshot taken when the interface was defined; with no JSON or no
		// fieldLimit entry, there is nothing to compare against.
		Map extMapper = (Map) JSONUtil.parseJSONString(entity.getExt1(), Map.class);
		if (extMapper == null) return result;//EXT1中没有比较的数据
		Map fieldLimit = (Map) extMapper.get("fieldLimit");
		if (fieldLimit == null) return result;//EXT1中没有比较的数据
		// The provider source must be a numeric form id. The source type picks the form model, and
		// a provider that is null or non-numeric gives no rows.
		if (providerPO != null && MagicPrivateUtils.isNumeric(providerPO.getSource())) {
			MagicFormBean fb = new MagicFormBean(MagicEnums.ServiceOwnerType.getEnumByType(providerPO.getSourceType()), Long.parseLong(providerPO.getSource()));
			if (fb.isNull()) return result; //表单不存在
			for (SimpleObjectBean fill : fillBackList) {
				// 回填配置
				String name = fill.getName();
				// Fill-back names have the form "table.field", and index 1 keeps the field, e.g.
				// "formmain_0001.field0003" gives "field0003".
				String fieldName = name.split("[.]")[1];//表名.字段名 --> 字段名
				String type = fill.getType();
				// fieldLimit maps a target field name to a JSON string holding that field's
				// snapshot; fields without one were not snapshotted and are skipped.
				String limitStr = ParamUtil.getString(fieldLimit, fieldName, null); //取出源头的字段信息
				if (Strings.isBlank(limitStr)) continue; //为空则之前字段未准备触发条件
				Map<String, Object> itemLists = (Map<String, Object>) JSONUtil.parseJSONString(limitStr, Map.class);
				if (itemLists == null) continue; //itemLists可能为空
				MagicFormFieldBean fieldBean = fb.getFieldBeanByName(fieldName); //从表单中取出目标字段
				String display = ParamUtil.getString(itemLists, "displayName", "");
				CheckMagicResult cmr = checkMagicByField(itemLists, fieldBean); //比较字段
				if (cmr == null) continue; //表示无改变
				cmr.setSourceFormName(sourceFormBean.getFormName());
				cmr.setSourceFormID(sourceFormBean.getId());
				cmr.setRelationType("触发");
				cmr.setRelationName(actionBean.getFormTriggerBean().getName());
				// The target form name gets the "(CAP3)" suffix when the provider form uses the
				// DEFAULT_FORM_CAP3 owner type; the other loops build the name the same way.
				cmr.setTargetFormName(fb.getFormName() + (MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(fb.getType().getType()) ? "(CAP3)" : ""));
				// For a formula fill-back, the value is the formula id. The formula is taken from
				// the fill's extra attributes first and otherwise loaded from the source form, and
				// the source type reads 计算公式 even when no formula is found.
				if (FormTriggerBean.FillBackType.formula.getKey().equals(type)) {
					FormFormulaBean formula = (FormFormulaBean) fill.getExtraAttr(fill.getValue());
					if (formula == null)
						formula = cap4FormCacheManager.loadFormFormulaBean(sourceFormBean, Long.valueOf(fill.getValue()));
					if (formula != null)
						cmr.setSourceFieldName(formula.getFormulaForDisplay());
					cmr.setSourceFieldType("计算公式");
				} else {
					// Other fill-backs hold "table.field" of the source form; the field's display
					// name and input type text are used, or the raw name and "" when the field is
					// not found.
					String fieldValue = fill.getValue().split("[.]")[1]; //表名.字段名 --> 字段名
					FormFieldBean ffb = sourceFormBean.getFieldBeanByName(fieldValue);
					cmr.setSourceFieldName(ffb != null ? ffb.getDisplay() : fieldValue);
					cmr.setSourceFieldType(ffb != null ? ffb.getInputTypeEnum().getText() : "");
				}
				cmr.setServiceFieldName(display);
				result.add(cmr.toJson());
			}
			// Only update triggers, including the Cap4UpdateCap3 kind, also compare the write-back
			// condition fields and the withholding fields below.
			String type = ParamUtil.getString(actionBean.getParam(), "triggerType");
			if (FormTriggerBean.TriggerType.Update.getKey().equals(type) || FormTriggerBean.TriggerType.Cap4UpdateCap3.getKey().equals(type)) {
				// 如果是回写则比较回写字段和预提字段
				Map<String, String> relationCondition = actionBean.getRelationConditionMap(); //回写字段
				if (relationCondition != null) {
					for (Map.Entry<String, String> e : relationCondition.entrySet()) {
						String fieldNames = e.getKey();
						String limitStr = ParamUtil.getString(fieldLimit, fieldNames, null); //取出源头的字段信息
						if (Strings.isBlank(limitStr)) continue; //为空则之前字段未准备触发条件
						Map<String, Object> itemLists = (Map<String, Object>) JSONUtil.parseJSONString(limitStr, Map.class);
						if (itemLists == null) continue; //itemLists可能为空
						MagicFormFieldBean fieldBean = fb.getFieldBeanByName(fieldNames); //从表单中取出目标字段
						CheckMagicResult cmr = checkMagicByField(itemLists, fieldBean); //比较字段
						if (cmr == null) continue; //表示无改变
						String display = ParamUtil.getString(itemLists, "displayName", "");
						cmr.setSourceFormName(sourceFormBean.getFormName());
						cmr.setSourceFormID(sourceFormBean.getId());
						cmr.setRelationType("触发");
						cmr.setRelationName(actionBean.getFormTriggerBean().getName());
						cmr.setTargetFormName(fb.getFormName() + (MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(fb.getType().getType()) ? "(CAP3)" : ""));
						FormFieldBean ffb = sourceFormBean.getFieldBeanByName(e.getValue());
						cmr.setSourceFieldName(ffb != null ? ffb.getDisplay() : e.getValue());
						cmr.setSourceFieldType(ffb != null ? ffb.getInputTypeEnum().getText() : "");
						cmr.setServiceFieldName(display);
						result.add(cmr.toJson());
					}
				}
				// Withholding names are also "table.field", with the field part used as the key;
				// their source field name is the fixed label 预提, and no source field type is set.
				List<SimpleObjectBean> holdingFields = actionBean.getWithHoldingFields();
				if (holdingFields != null && !holdingFields.isEmpty()) {
					for (SimpleObjectBean sob : holdingFields) {
						String name = sob.getName();
						String[] nameArray = name.split("[.]");
						String limitStr = ParamUtil.getString(fieldLimit, nameArray[1], null); //取出源头的字段信息
						if (Strings.isBlank(limitStr)) continue; //为空则之前字段未准备触发条件
						Map<String, Object> itemLists = (Map<String, Object>) JSONUtil.parseJSONString(limitStr, Map.class);
						if (itemLists == null) continue; //itemLists可能为空
						MagicFormFieldBean fieldBean = fb.getFieldBeanByName(nameArray[1]); //从表单中取出目标字段
						CheckMagicResult cmr = checkMagicByField(itemLists, fieldBean); //比较字段
						if (cmr == null) continue; //表示无改变
						String display = ParamUtil.getString(itemLists, "displayName", "");
						cmr.setSourceFormName(sourceFormBean.getFormName());
						cmr.setSourceFormID(sourceFormBean.getId());
						cmr.setRelationType("触发");
						cmr.setRelationName(actionBean.getFormTriggerBean().getName());
						cmr.setTargetFormName(fb.getFormName() + (MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(fb.getType().getType()) ? "(CAP3)" : ""));
						cmr.setSourceFieldName("预提");
						cmr.setServiceFieldName(display);
						result.add(cmr.toJson());
					}
				}
			}
		}
		return result;
	}


	/**
	 * 处理表单关系：如果控件类型、字段类型、枚举类型等有更改则于返回
	 *
	 * @param shipMap
	 * @param entity
	 * @return
	 */
	private List<Map<String, String>> checkMagicChangeFormRelation(FormBean sourceFormBean,
																   FormRelationshipMapBean shipMap,
																   MagicInterfaceDefineEntity entity,
																   MagicServiceProviderPO providerPO) {
		// Builds the rows for one relationship map. Condition formula fields are compared for
		// relation type 2, and the mapped relation fields are compared for every type. Like the
		// trigger check, it returns an empty list when ext1 has no fieldLimit or the provider's
		// form is missing.
		List<Map<String, String>> result = new LinkedList<Map<String, String>>();
		Map extMapper = (Map) JSONUtil.parseJSONString(entity.getExt1(), Map.class);
		if (extMapper == null) return result;//EXT1中没有比较的数据
		Map fieldLimit = (Map) extMapper.get("fieldLimit");
		if (fieldLimit == null) return result;//EXT1中没有比较的数据
		if (providerPO != null && MagicPrivateUtils.isNumeric(providerPO.getSource())) {
			MagicFormBean fb = new MagicFormBean(MagicEnums.ServiceOwnerType.getEnumByType(providerPO.getSourceType()), Long.parseLong(providerPO.getSource()));
			if (fb.isNull())
				return result; //表单不存在
			// Type 2 relationships match records through a condition formula. Its fields are
			// extracted as a map from source field to target field, and each target field is
			// checked like a mapped field.
			if (shipMap.getRelationshipBean().getRelationType() == 2) {
				Map<String, String> conditionMap = FormUtil.getRelationFormulaFieldMap(shipMap.getConditionFormula());
				for (Map.Entry<String, String> entry : conditionMap.entrySet()) {
					String fieldName = entry.getValue();
					String limitStr = ParamUtil.getString(fieldLimit, fieldName, null);
					if (Strings.isBlank(limitStr)) continue;
					Map<String, Object> itemLists = (Map<String, Object>) JSONUtil.parseJSONString(limitStr, Map.class);
					if (itemLists == null) continue;
					// The source field is looked up only for display, and a missing one leaves the
					// source name and type empty instead of skipping the row.
					FormFieldBean sourceFieldBean = sourceFormBean.getFieldBeanByName(entry.getKey());
					MagicFormFieldBean fieldBean = fb.getFieldBeanByName(fieldName); //从表单中取出目标字段
					String display = ParamUtil.getString(itemLists, "displayName", "");
					CheckMagicResult cmr = checkMagicByField(itemLists, fieldBean); //比较字段
					if (cmr == null) continue; //表示无改变
					cmr.setSourceFormName(sourceFormBean.getFormName());
					cmr.setSourceFieldType(sourceFieldBean != null ? sourceFieldBean.getInputTypeEnum().getText() : "");
					cmr.setSourceFieldName(sourceFieldBean != null ? sourceFieldBean.getDisplay() : "");
					cmr.setTargetFormName(fb.getFormName() + (MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(fb.getType().getType()) ? "(CAP3)" : ""));
					cmr.setSourceFormID(sourceFormBean.getId());
					cmr.setRelationType("关联");
					cmr.setRelationName(shipMap.getRelationshipBean().getName());
					cmr.setServiceFieldName(display);
					result.add(cmr.toJson());
				}
			}
			// The relation field map also goes from source field name to target field name, and
			// its values are the keys into fieldLimit.
			Map<String, String> relationFieldMap = shipMap.getFormRelationFieldMap();
			for (Map.Entry<String, String> temp : relationFieldMap.entrySet()) {
				String v = temp.getValue();
				String limitStr = ParamUtil.getString(fieldLimit, v, null);
				if (Strings.isBlank(limitStr)) continue;
				Map<String, Object> itemLists = (Map<String, Object>) JSONUtil.parseJSONString(limitStr, Map.class);
				if (itemLists == null) continue;
				FormFieldBean sourceFieldBean = sourceFormBean.getFieldBeanByName(temp.getKey());
				MagicFormFieldBean fieldBean = fb.getFieldBeanByName(v); //从表单中取出目标字段
				String display = ParamUtil.getString(itemLists, "displayName", "");
				CheckMagicResult cmr = checkMagicByField(itemLists, fieldBean); //比较字段
				if (cmr == null) continue; //表示无改变
				cmr.setSourceFormName(sourceFormBean.getFormName());
				cmr.setSourceFieldName(sourceFieldBean != null ? sourceFieldBean.getDisplay() : "");
				cmr.setSourceFieldType(sourceFieldBean == null ? "" : sourceFieldBean.getInputTypeEnum().getText());
				cmr.setTargetFormName(fb.getFormName() + (MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(fb.getType().getType()) ? "(CAP3)" : ""));
				cmr.setSourceFormID(sourceFormBean.getId());
				cmr.setRelationType("关联");
				cmr.setRelationName(shipMap.getRelationshipBean().getName());
				cmr.setServiceFieldName(display);
				result.add(cmr.toJson());
			}
		}
		return result;
	}

	/**
	 * 记录UI展示内容的POJO
	 */
	class CheckMagicResult {
		private String sourceFormName;
		private String targetFormName;
		private String sourceFieldType;
		private Long sourceFormID;
		/**
		 * Holds 关联 for relationship rows and 触发 for trigger rows.
		 */
		private String relationType; //关联 & 触发
		private String relationName; //表单的关联关系 & 触发名称
		private String oldValue;
		private String newValue;
		/**
		 * Holds one of the labels set in checkMagicByField, e.g. 字段长度 or 枚举层级.
		 */
		private String changeType; //控件类型、字段类型，字段长度，枚举组、枚举层级
		private String sourceFieldName;
		private String serviceFieldName;
		private String targetFieldName;

		public String getSourceFormName() {
			return sourceFormName;
		}

		public void setSourceFormName(String sourceFormName) {
			this.sourceFormName = sourceFormName;
		}

		public String getChangeType() {
			return changeType;
		}

		public void setChangeType(String changeType) {
			this.changeType = changeType;
		}

		public Long getSourceFormID() {
			return sourceFormID;
		}

		public void setSourceFormID(Long sourceFormID) {
			this.sourceFormID = sourceFormID;
		}

		public String getRelationType() {
			return relationType;
		}

		public void setRelationType(String relationType) {
			this.relationType = relationType;
		}

		public String getRelationName() {
			return relationName;
		}

		public void setRelationName(String relationName) {
			this.relationName = relationName;
		}

		public String getOldValue() {
			return oldValue;
		}

		public void setOldValue(String oldValue) {
			this.oldValue = oldValue;
		}

		public String getNewValue() {
			return newValue;
		}

		public void setNewValue(String newValue) {
			this.newValue = newValue;
		}

		public String getSourceFieldName() {
			return sourceFieldName;
		}

		public void setSourceFieldName(String sourceFieldName) {
			this.sourceFieldName = sourceFieldName;
		}

		public String getServiceFieldName() {
			return serviceFieldName;
		}

		public void setServiceFieldName(String serviceFieldName) {
			this.serviceFieldName = serviceFieldName;
		}

		public String getTargetFieldName() {
			return targetFieldName;
		}

		public void setTargetFieldName(String targetFieldName) {
			this.targetFieldName = targetFieldName;
		}


		public String getTargetFormName() {
			return targetFormName;
		}

		public void setTargetFormName(String targetFormName) {
			this.targetFormName = targetFormName;
		}

		public String getSourceFieldType() {
			return sourceFieldType;
		}

		public void setSourceFieldType(String sourceFieldType) {
			this.sourceFieldType = sourceFieldType;
		}

		/**
		 * Returns a string map rather than JSON text. sourceFormID goes through String.valueOf, so
		 * an unset id becomes the text "null", while unset string fields stay null.
		 */
		public Map<String, String> toJson() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("sourceFormName", sourceFormName);
			map.put("targetFormName", targetFormName);
			map.put("sourceFormID", String.valueOf(sourceFormID));
			map.put("relationType", relationType);//关联 & 触发
			map.put("relationName", relationName);//表单的关联关系 & 触发名称
			map.put("oldValue", oldValue);       //旧值
			map.put("newValue", newValue);
			map.put("changeType", changeType); //控件类型、字段类型，字段长度，枚举组、枚举层级
			map.put("sourceFieldName", sourceFieldName);//源头字段
			map.put("serviceFieldName", serviceFieldName);//服务字段
			map.put("targetFieldName", targetFieldName);//目标字段
			map.put("sourceFieldType", sourceFieldType);//源头字段类型
			return map;
		}
	}

	public ModelAndView setRelationSelector(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Returns the relation selector view with an empty model.
		ModelAndView result = new ModelAndView("cap4/magic/config/setRelationSelector");
		return result;
	}

	/**
	 * 设置关联选择字段字典值
	 */
	public ModelAndView setAttributeValue(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Collects everything the value-setting dialog offers for one form: its non-custom fields,
		// formula variables by group, system fields, unused serial numbers and a list of
		// extendable control names.
		ModelAndView modelAndView = new ModelAndView("cap4/magic/config/setAttributeValue");
		long formId = ReqUtil.getLong(request, "formId", 0L);
		// formId defaults to 0, and the form is loaded through cap4FormManager, not the cache used
		// elsewhere in this controller.
		FormBean form = cap4FormManager.getForm(Long.valueOf(formId));
		List<FormFieldBean> fieldList = new LinkedList<FormFieldBean>();
		for (FormFieldBean f : form.getAllFieldBeans()) {
			if (f.isCustomerCtrl()) continue;
			fieldList.add(f);
		}
		Map<String, String> orgVars = new LinkedHashMap<String, String>();
		Map<String, String> dateVars = new LinkedHashMap<String, String>();
		// Formula variables are grouped by key prefix, org_ or date_, and any other prefix is
		// dropped; LinkedHashMap keeps the enum's declared order for display.
		for (FormulaEnums.FormulaVar e : FormulaEnums.FormulaVar.values()) {
			if (e.getKey().startsWith("org_"))
				orgVars.put(e.getKey(), e.getText());
			else if (e.getKey().startsWith("date_"))
				dateVars.put(e.getKey(), e.getText());
		}
		Map<String, String> sysVars = new LinkedHashMap<String, String>();
		int formType = form.getFormType();
		// The approval, ratify and flow state fields are always left out, and the remaining system
		// fields are kept only when isSupport accepts this form's type.
		for (FormulaEnums.SystemDataField e : FormulaEnums.SystemDataField.values()) {
			if (e == FormulaEnums.SystemDataField.approvalState || e == FormulaEnums.SystemDataField.ratifyState || e == FormulaEnums.SystemDataField.flowState)
				continue;
			if (e.isSupport(formType)) {
				sysVars.put(e.getKey(), e.getText());
			}
		}

		List<FormSerialNumberBean> numberList = formCacheManager.getAccountUnuseSerialNumberList(form.getId());
		String tipStr = "";
		// Each control whose field controller can extend adds its localized text followed by "、".
		for (FormFieldComEnum e : FormFieldComEnum.values()) {
			FormFieldCtrl tempCtrl = FormFieldUtil.getFormFieldCtrl(e.getKey());
			if (null != tempCtrl && tempCtrl.canExtend()) {
				tipStr += ResourceUtil.getStringByParams(e.getText()) + "、";
			}
		}
		// Drops the separator left after the last name, e.g. "A、B、" becomes "A、B".
		tipStr = tipStr.substring(0, tipStr.length() - 1);
		modelAndView.addObject("form", form);
		modelAndView.addObject("formId", formId);
		modelAndView.addObject("fieldList", fieldList);
		modelAndView.addObject("org", orgVars);
		modelAndView.addObject("date", dateVars);
		modelAndView.addObject("sys", sysVars);
		modelAndView.addObject("numberList", numberList);
		modelAndView.addObject("tipStr", tipStr);
		// isAdvanced is always true here, and qsType defaults to "0".
		modelAndView.addObject("isAdvanced", true);
		modelAndView.addObject("qsType", ReqUtil.getString(request, "qsType", "0"));
		return modelAndView;
	}

	/**
	 * 下载源代码
	 *
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ModelAndView downloadSources(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Zips the magic/source folder under the class cache folder into magic/magicSource.zip in
		// the same parent folder and streams that file as an attachment.
		String fileId = "magicSource.zip";
		String directory = SystemEnvironment.getClassCacheFolder() +
				File.separator + "magic" + File.separator + "source";
		String toFileName = SystemEnvironment.getClassCacheFolder() +
				File.separator + "magic" + File.separator + fileId;
		File toFile = new File(toFileName);
		// The zip is rebuilt on every request with the password literal passed here, before the
		// file is opened for reading.
		ZipUtil.zip(new File(directory), toFile, "ZIP_PASSWORD_PLACEHOLDER", true);
		// The stream is opened before the try, so the finally block can always close it; an
		// IOException while copying is logged, and the handler returns null.
		InputStream fis = new FileInputStream(toFile);
		try {
			String filename = toFile.getName();
			// reset clears any buffered output and headers before the attachment headers are set.
			response.reset();
			response.addHeader("Content-Disposition", "attachment;filename=" + new String(filename.getBytes()));
			// Content-Length is taken from the zip file's size on disk.
			response.addHeader("Content-Length", "" + toFile.length());
			response.setContentType("application/octet-stream");
			IOUtility.copy(fis, response.getOutputStream());
		} catch (IOException ex) {
			LOGGER.error(ex.getLocalizedMessage());
			return null;
		} finally {
			fis.close();
		}
		return null;
	}

	/**
	 * 下载服务生成类
	 *
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ModelAndView downloadCodeZip(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing serviceId becomes 0, and the compiler manager is looked up from AppContext on
		// each call instead of being injected.
		Long serviceId = ReqUtil.getLong(request, "serviceId", 0L);
		IMagicCompilerManager magicCompilerManager = (IMagicCompilerManager) AppContext.getBean("magicCompilerManager");
		try {
			// The summary and method list come from the caches held by AbstractMagicHandleService
			// under this service id; createCodeZip turns them into a zip and returns its path.
			MagicServiceSummary summary = AbstractMagicHandleService.getCacheServiceSummary(serviceId);
			List<MagicInterfaceDefineEntity> methodList = AbstractMagicHandleService.getCacheMethodList(serviceId);
			// The zip is built and sent when at least one of the two cached values is present;
			// otherwise nothing is written and null is returned.
			if (summary != null || methodList != null) {
				String toFileName = magicCompilerManager.createCodeZip(summary, methodList);
				File toFile = new File(toFileName);
				InputStream fis = new FileInputStream(toFile);
				try {
					String filename = toFile.getName();
					response.reset();
					response.addHeader("content-disposition", "attachment; filename=" + filename);
					response.addHeader("Content-Length", "" + toFile.length());
					response.setContentType("application/octet-stream");
					IOUtility.copy(fis, response.getOutputStream());
				} finally {
					fis.close();
				}
			}
		} catch (IOException e) {
			// IO and zip failures are rethrown wrapped in BusinessException, after the finally
			// block below has run.
			throw new BusinessException(e);
		} catch (ZipException e) {
			throw new BusinessException(e);
		} finally {
			// The cached summary and methods for this service id are removed in every outcome,
			// including when an exception is rethrown.
			AbstractMagicHandleService.removeCacheByServiceID(serviceId);
		}
		return null;
	}

	/**
	 * 显示引用详细
	 *
	 * @param request
	 * @param response
	 * @return
	 * @throws BusinessException
	 */
	public ModelAndView countDetail(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		Map<String, Object> params = new HashMap<String, Object>();
		// Returns the reference detail view with an empty model.
		ModelAndView mav = new ModelAndView("cap4/magic/interface/countDetail", params);
		return mav;
	}


	/**
	 * The getters and setters below are how the collaborators are injected; each setter only
	 * stores its argument.
	 */
	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public CAP4FormManager getCap4FormManager() {
		return cap4FormManager;
	}

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public CAP4FormCustomFunctionManager getCap4FormCustomFunctionManager() {
		return cap4FormCustomFunctionManager;
	}

	public void setCap4FormCustomFunctionManager(
			CAP4FormCustomFunctionManager cap4FormCustomFunctionManager) {
		this.cap4FormCustomFunctionManager = cap4FormCustomFunctionManager;
	}

	public FormCacheManager getFormCacheManager() {
		return formCacheManager;
	}

	public void setFormCacheManager(FormCacheManager formCacheManager) {
		this.formCacheManager = formCacheManager;
	}

	public BusinessManager getBusinessManager4() {
		return businessManager4;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
		return magicInterfaceDefineDao;
	}

	public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
		this.magicInterfaceDefineDao = magicInterfaceDefineDao;
	}

	public ICAP4MagicManager getCap4MagicManager() {
		return cap4MagicManager;
	}

	public void setCap4MagicManager(ICAP4MagicManager cap4MagicManager) {
		this.cap4MagicManager = cap4MagicManager;
	}


	/**
	 * The enum manager is read only by checkMagicByField.
	 */
	public EnumManager getEnumManagerNew() {
		return enumManagerNew;
	}

	public void setEnumManagerNew(EnumManager enumManagerNew) {
		this.enumManagerNew = enumManagerNew;
	}

	public IMagicProviderDao getMagicProviderDao() {
		return magicProviderDao;
	}

	public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
		this.magicProviderDao = magicProviderDao;
	}

	public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
		return magicServiceSummaryDao;
	}

	public void setMagicServiceSummaryDao(IMagicServiceSummaryDao magicServiceSummaryDao) {
		this.magicServiceSummaryDao = magicServiceSummaryDao;
	}

	/**
	 * The ajax handle service is used only by switchProvider to build its provider rows.
	 */
	public IMagicAjaxHandleService getMagicAjaxHandleService() {
		return magicAjaxHandleService;
	}

	public void setMagicAjaxHandleService(IMagicAjaxHandleService magicAjaxHandleService) {
		this.magicAjaxHandleService = magicAjaxHandleService;
	}
}
