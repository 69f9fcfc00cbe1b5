/*
 * Designs a trigger action that hands most of its work to another trigger design manager, picked
 * by the action's "triggerType" param, and adds data-service details around it. getActionFromMap,
 * getParamFromAction, initializeActionBean and toJsonObject each look up that delegate through
 * FormTriggerUtil.getDesignManagerByKey and fall back to the inherited behaviour when no delegate
 * is found. Delegated actions get "targetFormId" and "triggerType" params written onto them, so
 * later calls can find the same delegate again. On export, formula fill-backs are written under
 * "decimalFormula" as id-to-display text, and on import their ids are remapped through
 * BusinessDataBean. checkFieldInActionSet reports which part of an action refers to a given form
 * field.
 */
package com.rentedex.cap4.form.modules.engin.trigger.design;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerBean.ActionParam;
import com.rentedex.cap4.form.bean.FormTriggerBean.CheckResultEnum;
import com.rentedex.cap4.form.bean.FormTriggerBean.FillBackType;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerType;
import com.rentedex.cap4.form.bean.FormTriggerConditionBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerBaseDesignInterface;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerInnerDesignManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.magic.business.incision.ICAP4MagicIncisionManager;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormTriggerMagicOuterFormManager extends FormTriggerInnerDesignManager {

	/**
	 * Used only in checkFieldInActionSet, to find the form that the action's service provider is
	 * sourced from.
	 */
	private ICAP4MagicManager cap4MagicManager;

	/**
	 * Used when importing Distribution actions, to load the active provider for a business id and
	 * version.
	 */
	public IMagicProviderDao magicProviderDao;

	/**
	 * Supplies forms and formula beans by id for field checks and for export.
	 */
	private CAP4FormCacheManager cap4FormCacheManager;


	@Override
	public String getId() {
		return TriggerType.DataMagicOuterForm.getKey();
	}

	@Override
	public String getName() {
		return TriggerType.DataMagicOuterForm.getText();
	}

	/**
	 * The sort order is the enum ordinal, so reordering TriggerType constants changes where this
	 * entry sorts.
	 */
	public Integer getSort() {
		return TriggerType.DataMagicOuterForm.ordinal();
	}

	@Override
	public String getTriggerBusinessTypeKey() {
		return TriggerType.DataMagicOuterForm.getOwnerType().getKey();
	}

	@Override
	public String getTriggerBusinessTypeText() {
		return TriggerType.DataMagicOuterForm.getOwnerType().getText();
	}

	/**
	 * Checks each part of the action in a fixed order and returns the key of the first match:
	 * fill-back, row condition, relation condition, withholding fields, message members, feedback,
	 * and otherwise none. Matching is by substring, so "field1" also matches "field10".
	 */
	public String checkFieldInActionSet(FormBean formBean, String fieldName, FormTriggerActionBean actionBean) throws BusinessException {
		// A missing fill-back param is treated as an empty list, so both fill-back loops simply
		// skip.
		List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean.getParam(ActionParam.FillBack.getKey());
		if (fillBackList == null) {
			fillBackList = new ArrayList<SimpleObjectBean>();
		}
		Long targetFormId =cap4MagicManager.getServiceProviderSource(actionBean);
		// When the checked form is the provider's source form, the fill-back names hold that
		// form's fields, so they are matched first.
		if (formBean.getId().equals(targetFormId)) {
			for (SimpleObjectBean sob : fillBackList) {
				if (sob.getName().contains(fieldName)) {
					return CheckResultEnum.magicFillBack.getKey();
				}
			}
		}
		//需要把表序号作为前缀，否则找不到回填字段
		FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
		String tableIndex;
		if(fieldBean.isMasterField()){
			String mainTableName=formBean.getMasterTableBean().getTableName();
			// Strips the master suffix and underscore from the table name, so a table named
			// <suffix>_0123 gives "0123" and the qualified name becomes "0123.fieldName".
			tableIndex = mainTableName.replace(Enums.TableType.MASTER.getTableSufName()+"_", "");
		}else{
			tableIndex =fieldBean.getOwnerTableName().replace(Enums.TableType.SLAVE.getTableSufName()+"_", "");
		}
		String fieldNameWithTableIndex=tableIndex+"."+fieldName;
		for (SimpleObjectBean sob : fillBackList) {
			// Formula entries hold a formula id in their value. The formula text comes from the
			// entry's extra attributes, keyed by that id, or from the cache, and its SQL form is
			// matched against the table-qualified name.
			if (FillBackType.formula.getKey().equals(sob.getType())) {
				Long formulaId=Long.valueOf(sob.getValue());
				FormFormulaBean ffb=(FormFormulaBean) sob.getExtraAttr(formulaId.toString());
				if (ffb == null) {
					ffb = getCap4FormCacheManager().loadFormFormulaBean(formBean,formulaId);
				}
				if (ffb.getExecuteFormulaForSQL().contains(fieldNameWithTableIndex)) {
					return CheckResultEnum.magicFillBack.getKey();
				}

			}else{
				// Non-formula entries are matched on the bare field name inside the value.
				if (sob.getValue().contains(fieldName)) {
					return CheckResultEnum.magicFillBack.getKey();
				}
			}
			// A non-blank display is the key of a row-condition formula kept in the entry's extra
			// attributes.
			if(Strings.isNotBlank(sob.getDisplay())){
				FormFormulaBean rowCon =  (FormFormulaBean)sob.getExtraAttr(sob.getDisplay());
				if(rowCon != null && rowCon.isInThisFormula(fieldName)){
					return CheckResultEnum.magicRowCondition.getKey();
				}
			}

		}

		FormTriggerConditionBean conditionBean = actionBean.getRelationCondition();
		// The relation condition refers to fields by table-qualified name, so the prefixed form of
		// the name is checked.
		if (conditionBean != null && conditionBean.getConditionFormula().isInThisFormula(fieldNameWithTableIndex)) {
			return CheckResultEnum.relation.getKey();
		}
		// Withholding fields are checked only when the checked form is the trigger's target form,
		// and either the name or the value may match.
		if (formBean.getId().equals(actionBean.getFormTriggerBean().getTargetFormId())) {
			List<SimpleObjectBean> sobList = actionBean.getWithHoldingFields();
			if(Strings.isNotEmpty(actionBean.getWithHoldingFields())){
				for (SimpleObjectBean sob : sobList) {
					if (sob.getValue().contains(fieldNameWithTableIndex)||sob.getName().contains(fieldNameWithTableIndex)) {
						return CheckResultEnum.withHolding.getKey();
					}
				}
			}

		}

		//消息发送人
		List<SimpleObjectBean> msgMem = (List<SimpleObjectBean>) actionBean.getParam(ActionParam.Entity.getKey());
		// Entries named "FormField" carry form field names in their value.
		if(Strings.isNotEmpty(msgMem)){
			for (SimpleObjectBean sob : msgMem) {
				if ("FormField".equals(sob.getName()) && sob.getValue().contains(fieldName)) {
					return CheckResultEnum.member.getKey();
				}
			}
		}
		//回写内容
		List<SimpleObjectBean> feedBackList = (List<SimpleObjectBean>) actionBean.getParam(ActionParam.FeedBack.getKey());
		if(Strings.isNotEmpty(feedBackList)){
			// On the source form, feedback names hold its fields; on any other form, the values
			// do.
			if (formBean.getId().equals(actionBean.getFormTriggerBean().getSourceFormId())) {
				for (SimpleObjectBean sob : feedBackList) {
					if (sob.getName().contains(fieldName)) {
						return CheckResultEnum.feedBack.getKey();
					}
				}
			}else{
				for (SimpleObjectBean sob : feedBackList) {
					if (sob.getValue().contains(fieldName)) {
						return CheckResultEnum.feedBack.getKey();
					}
				}
			}
		}
		return CheckResultEnum.none.getKey();
	}

	@Override
	public String getConfigPageURL() {
		// The CSRF suffix is appended so the edit page request passes the token check.
		return "formInnerBusiness.do?method=editTrigger2OuterForm" + Functions.csrfSuffix();
	}

	@Override
	public FormTriggerActionBean getActionFromMap(FormTriggerBean triggerBean, Map<String, String> map) throws BusinessException {
		FormTriggerActionBean actionBean;
		String triggerType = ParamUtil.getString(map, "triggerType");
		FormTriggerBaseDesignInterface design = FormTriggerUtil.getDesignManagerByKey(triggerType);
		if (design != null) {
			long targetFormId = ParamUtil.getLong(map, "targetFormId", 0L);
			triggerBean.setTargetFormId(targetFormId);
			actionBean = design.getActionFromMap(triggerBean, map);
			actionBean.addParam("targetFormId", targetFormId);
			actionBean.addParam("triggerType", triggerType);
			ICAP4MagicIncisionManager cap4MagicIncisionManager = getIncisionManager(triggerType);
			if (cap4MagicIncisionManager != null) {
				// The incision hook runs only for the trigger types that getIncisionManager maps
				// to a service owner type.
				cap4MagicIncisionManager.triggerIncision(actionBean, true);
			}
		} else {
			actionBean = super.getActionFromMap(triggerBean, map);
		}
		return actionBean;
	}

	/**
	 * Maps the three Cap4 trigger types ending in Cap3 to DEFAULT_FORM_CAP3, and CreateFlow,
	 * CreateUnflow, Update and Distribution to DEFAULT_FORM. Any other type, or an unknown key,
	 * returns null.
	 */
	private ICAP4MagicIncisionManager getIncisionManager(String triggerType) {
		TriggerType tt = TriggerType.getEnumByKey(triggerType);
		MagicEnums.ServiceOwnerType tmt = null;
		if (tt != null) {
			switch (tt) {
				case Cap4CreateCap3Flow:
				case Cap4CreateCap3UnFlow:
				case Cap4UpdateCap3:
					tmt = MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3;
					break;
				case CreateFlow:
				case CreateUnflow:
				case Update:
				case Distribution:
					tmt = MagicEnums.ServiceOwnerType.DEFAULT_FORM;
					break;
				default:
			}
		}
		if (tmt == null) {
			return null;
		}
		return MagicPrivateUtils.getMagicIncisionManager(tmt);
	}

	public Map<String, Object> getParamFromAction(FormTriggerBean triggerBean, FormTriggerActionBean bean) throws BusinessException {
		// Uses the triggerType stored by getActionFromMap or initializeActionBean to find the same
		// delegate.
		String triggerType = ParamUtil.getString(bean.getParam(), "triggerType");
		FormTriggerBaseDesignInterface fromTriggerDesignManger = FormTriggerUtil.getDesignManagerByKey(triggerType);
		if (fromTriggerDesignManger == null) {
			return super.getParamFromAction(triggerBean, bean);
		}
		return fromTriggerDesignManger.getParamFromAction(triggerBean, bean);
	}

	/**
	 * 根据json配置初始化动作，具体内容交由triggerType对应的设计管理器处理
	 */
	@Override
	public void initializeActionBean(FormTriggerActionBean actionBean, Map<String, Object> jsonMap,
			BusinessDataBean businessDataBean) throws BusinessException {
		// The "param" map is required; every later read in this method, including decimalFormula,
		// goes through it.
		Map<String, Object> paramJsonMap = (Map<String, Object>) jsonMap.get("param");
		String actionType = ParamUtil.getString(paramJsonMap, "triggerType");
		FormTriggerBaseDesignInterface design = FormTriggerUtil.getDesignManagerByKey(actionType);
		if (design != null) {
			String businessId = ParamUtil.getString(paramJsonMap, "businessId");
			String version = ParamUtil.getString(paramJsonMap, "versionId");
			String methodName = ParamUtil.getString(paramJsonMap, "methodName");
			// For Distribution, the active provider's source is used as the target form id, but
			// only when it is numeric and that form exists.
			if(TriggerType.Distribution.getKey().equals(actionType)){
				MagicServiceProviderPO providerPo = magicProviderDao.loadProviders(businessId, version, MagicEnums.ProviderStatus.ON);
				if(providerPo != null && MagicPrivateUtils.isNumeric(providerPo.getSource())){
					FormBean targetFormBean = getCap4FormCacheManager().getForm(Long.parseLong(providerPo.getSource()));
					if(targetFormBean != null){
						actionBean.getFormTriggerBean().setTargetFormId(targetFormBean.getId());
					}
				}
			}
			// This value, defaulting to 0, is set after the Distribution lookup, so it replaces
			// the provider's form id before the delegate initializes the action.
			long targetFormId = ParamUtil.getLong(paramJsonMap, "targetFormId",0L);
			actionBean.getFormTriggerBean().setTargetFormId(targetFormId);
			design.initializeActionBean(actionBean, jsonMap, businessDataBean);
			actionBean.addParam("targetFormId", targetFormId);
			actionBean.addParam("triggerType", actionType);
			// dataMagicId defaults to 0 when absent; the business id, version and method name are
			// stored as they are, null included.
			long id = ParamUtil.getLong(paramJsonMap, "dataMagicId", 0L);
			actionBean.addParam("dataMagicId", id);
			actionBean.addParam("businessId", businessId);
			actionBean.addParam("versionId", version);
			actionBean.addParam("methodName", methodName);
			String dataRight = (String) paramJsonMap.get(ActionParam.DataRight.getKey());
			String templateId = (String) paramJsonMap.get(ActionParam.TemplateId.getKey());
			actionBean.addParam(ActionParam.TemplateId.getKey(), templateId);
			actionBean.addParam(ActionParam.DataRight.getKey(), dataRight);

			//关联DB映射关系，供导入导出使用
			Object magicDataMappers = paramJsonMap.get("magicDataMapper");
			if(magicDataMappers != null){
				actionBean.addParam("magicDataMapper", magicDataMappers);
			}
		} else {
			super.initializeActionBean(actionBean, jsonMap, businessDataBean);
		}

		//decimalFormula {公式ID:公式}，导入时换成新ID
		Object decimalFormula = paramJsonMap.get("decimalFormula");
		if (businessDataBean != null && decimalFormula != null) {
			Map<String, String> sss = (Map<String, String>) JSONUtil.parseJSONString(decimalFormula.toString(), Map.class);
			Map<String, Object> newDecimal = new HashMap<String, Object>();
			for (Map.Entry<String, String> entry: sss.entrySet()) {
				String key = entry.getKey();
				Long newId = businessDataBean.getNewIdByOldId(Long.parseLong(key));
				if(newId != null){
					newDecimal.put(String.valueOf(newId), entry.getValue());
				}
			}
			actionBean.addParam("decimalFormula", newDecimal);
		}else if(decimalFormula != null){
			actionBean.addParam("decimalFormula", decimalFormula);
		}
	}

	/**
	 * toJsonObject
	 * 将配置的内容转换成json对象
	 */
	@Override
	public Map<String, Object> toJsonObject(FormTriggerActionBean actionBean, BusinessDataBean businessDataBean, boolean forRecord) {
		String triggerType = ParamUtil.getString(actionBean.getParam(), "triggerType");
		FormTriggerBaseDesignInterface design = FormTriggerUtil.getDesignManagerByKey(triggerType);
		if (design == null) {
			return super.toJsonObject(actionBean, businessDataBean, forRecord);
		}

		// The delegate's JSON gets the magic params added, so initializeActionBean can find the
		// same delegate and restore them on import.
		Map<String, Object> jsonMap = design.toJsonObject(actionBean, businessDataBean, forRecord);
		jsonMap.put("targetFormId", actionBean.getParam("targetFormId"));
		jsonMap.put("triggerType", actionBean.getParam("triggerType"));
		jsonMap.put("dataMagicId", actionBean.getParam("dataMagicId"));
		jsonMap.put("businessId", actionBean.getParam("businessId"));
		jsonMap.put("versionId", actionBean.getParam("versionId"));
		jsonMap.put("methodName", actionBean.getParam("methodName"));
		// decimalFormula回填公式
		List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean.getParam(ActionParam.FillBack.getKey());
		if (fillBackList == null) {
			fillBackList = new ArrayList<SimpleObjectBean>();
		}
		// On export, builds a map from formula id to display text. Field names are rewritten
		// through the target form's name mapper.
		if (businessDataBean != null) {
			Map<String, String> decimalFormula = new HashMap<String, String>();
			FormBean fb = getCap4FormCacheManager().getForm(actionBean.getFormTriggerBean().getSourceFormId());
			FormBean targetFb = getCap4FormCacheManager().getForm(actionBean.getFormTriggerBean().getTargetFormId());
			Map<String, String> fieldMaps = MagicPrivateUtils.getNewNameMapper(targetFb);
			for (SimpleObjectBean sob : fillBackList) { //导出回填类型
				if (FillBackType.formula.getKey().equals(sob.getType())) {
					Long formulaId = Long.valueOf(sob.getValue());
					FormFormulaBean ffb = (FormFormulaBean)sob.getExtraAttr(formulaId.toString());
					if (ffb == null) {
						// A formula that fails to load is skipped, and export continues without
						// it.
						try {
							ffb = getCap4FormCacheManager().loadFormFormulaBean(fb, formulaId);
						} catch (BusinessException ignored) {
						}
					}
					if (ffb != null) {
						String formulaDisplay = MagicPrivateUtils.replatFieldNames(fieldMaps, ffb.getFormulaForDisplay());

						decimalFormula.put(String.valueOf(formulaId), formulaDisplay);
					}
				}
			}

			// The key is written only when at least one formula was exported.
			if (!decimalFormula.isEmpty()) {
				jsonMap.put("decimalFormula", decimalFormula);
			}
		} else if (actionBean.getParam("magicDataMapper") != null) {
			jsonMap.put("magicDataMapper", actionBean.getParam("magicDataMapper"));
		}

		return jsonMap;
	}

	public void setCap4MagicManager(ICAP4MagicManager cap4MagicManager) {
		this.cap4MagicManager = cap4MagicManager;
	}

	public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
		this.magicProviderDao = magicProviderDao;
	}

	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}
}
