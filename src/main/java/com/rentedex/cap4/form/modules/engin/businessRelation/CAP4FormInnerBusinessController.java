/*
 * Spring MVC controller that prepares the designer pages for relations and triggers between forms,
 * and between a form and data-service ("magic") results. Each public handler reads request
 * parameters through ReqUtil and loads beans from one of two places. The cap4 cache
 * (cap4FormCacheManager) holds the cap4 FormBean, relationship and trigger beans. The ctp cache
 * (formCacheManager) holds the ctp FormBean model when a MagicServiceDetail or trigger targets
 * DEFAULT_FORM_CAP3. The handlers filter fields, views and trigger design managers, put the
 * results into a ModelAndView, and name the page to render. The only state they share is the
 * injected managers. The condition-selector handlers both run handleSourceFormFields for the
 * source side. For the target side they first append getCap3ConditionOtherFields and then pass the
 * list through checkCap3Fields.
 */
package com.rentedex.cap4.form.modules.engin.businessRelation;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerBusinessType;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCustomCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldExtendCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldLineNumber;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldMapCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.CapBizConfigItemManager;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums.SystemDataField;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums.ViewSelectType;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerBaseDesignInterface;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerCustomDesignManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerInnerDesignManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.modules.engin.trigger.design.FormTriggerDesignManagerComparator;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.Enums.BusinessRelationState;
import com.rentedex.cap4.form.util.Enums.FormAuthorizationType;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.cap4.form.vo.FormInnerTypeVO;
import com.rentedex.cap4.form.vo.FormTriggerDataRightVo;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.AttributeType;
import com.rentedex.cap4.magic.vo.DataRightEntity;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicEnums.Category;
import com.rentedex.cap4.magic.vo.MagicEnums.ProviderType;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.cap4.magic.vo.RightAnnotationEntity;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.form.bean.FormFieldComBean;
import com.rentedex.ctp.form.bean.FormViewBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.OrgConstants.Role_NAME;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.v3x.mobile.message.manager.MobileMessageManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * The CheckRoleAccess annotation names Role_NAME.BusinessDesigner as the role type for this whole
 * controller.
 */
@CheckRoleAccess(roleTypes = { Role_NAME.BusinessDesigner })
public class CAP4FormInnerBusinessController extends BaseController {

	// Cap4 form cache, used here for cap4 FormBean, FormRelationshipBean and FormTriggerBean
	// lookups by id.
	private CAP4FormCacheManager cap4FormCacheManager;
	// Only consulted by editRelation in "modify" mode, to decide whether an official form may
	// still switch its relation state.
	private CAP4FormBusinessRelationManager cap4FormBusinessRelationManager;
	private CapBizConfigItemManager capBizConfigItemManager;
	private MobileMessageManager mobileMessageManager;
	// Resolves the BizConfigBean whose name editTrigger appends, in parentheses, to the target
	// form's name.
	private BusinessManager businessManager4;
	// Cache of the ctp FormBean model, used when a data service or trigger targets
	// DEFAULT_FORM_CAP3; some handlers instead fetch a bean named formCacheManager from
	// AppContext.
	private FormCacheManager formCacheManager;
	// Resolves MagicServiceDetail objects by id; selectViewByMagic fetches its own instance from
	// AppContext rather than reading this field.
	private ICAP4MagicManager cap4MagicManager;


	// Opens the relation editor for a form; type is "new", "modify" or the default "view", and in
	// every mode other than "new" the relation id decides which form is loaded.
	public ModelAndView editRelation(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		ModelAndView mav = new ModelAndView("cap4/form/businessRelation/cap4FormRelation4FormInner");
		Long formId = ReqUtil.getLong(request, "formId", 0L);
		Long relationId = ReqUtil.getLong(request, "relationId", 0L);
		String type = ReqUtil.getString(request, "type", "view");

		FormRelationshipBean formRelationshipBean = new FormRelationshipBean();
		String from = ReqUtil.getString(request, "formManager", "false");
		// Runs ahead of every lookup, receiving the raw page mode and the formManager flag exactly
		// as sent.
		FormDesignUtil.checkBusinessRelationPlugins(type,from);

		// For an existing relation, its source form id replaces the formId parameter, so a
		// relationId alone is enough to open it; if the relation is not cached, the request's
		// formId is kept.
		if(!"new".equals(type)){
			formRelationshipBean = cap4FormCacheManager.getFormRelationshipBean(relationId);
			if(formRelationshipBean != null){
				formId = formRelationshipBean.getSourceFormId();
			}
		}

		FormBean formBean = cap4FormCacheManager.getForm(formId);
		List<FormTableBean> tableList = formBean.getTableList();
		mav.addObject("tableList",tableList);
		// Joins all table names with commas and no trailing separator: tables t_a and t_b give
		// "t_a,t_b"; i only serves to skip the comma before the first name.
		StringBuilder tableName = new StringBuilder();
		int i = 0;
		for (FormTableBean formTableBean :tableList){
			if(i>0){
				tableName.append(",");
			}
			tableName.append(formTableBean.getTableName());
			i++;
		}
		mav.addObject("currentFormTableName",tableName.toString());
		mav.addObject("formBean", formBean);

		CapBizConfigItem item = capBizConfigItemManager.findBizInfoByFormId(formId);
		if (item != null) {
			mav.addObject("currentBizId", String.valueOf(item.getBizId()));
		}

		List<FormFieldBean> allFields = formBean.getAllFieldBeans();
		List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
		//所有校验组
		List<List<FormFieldBean>> uniqueList  =new ArrayList<List<FormFieldBean>>();
		//多个校验组
		List<List<FormFieldBean>> uniqueListAll  =new ArrayList<List<FormFieldBean>>();
		boolean hasUnique =  uniqueList.size()==0? false : true;
		mav.addObject("uniqueList",uniqueList);
		mav.addObject("hasUnique",hasUnique);
		//用于自动收集下拉列表
		List<FormFieldBean> autoCollectTargetFormBeanList = new ArrayList<FormFieldBean>();
		// Only fields whose control allows relations are considered; each such field goes into the
		// auto-collect list, while fieldList excludes relation-mapped fields that belong to other
		// relations.
		for (FormFieldBean temp : allFields) {
			FormFieldCtrl formFieldCtrl = temp.getFieldCtrl();
			if (!formFieldCtrl.canRelation()) {
				continue;
			}
			autoCollectTargetFormBeanList.add(temp);
			// A relation-mapped field is offered only when editing the very relation it was mapped
			// by, so fields created by other relations, or any relation field on a new relation,
			// stay out of the display choices.
			if (temp.isRelationField()) {//关联映射字段
				if(!"new".equals(type) && temp.getRelationId() == relationId){//如果是编辑
					fieldList.add(temp);
				}
			} else {
				fieldList.add(temp);
			}
		}
		mav.addObject("autoCollectTargetFormBeanList", autoCollectTargetFormBeanList);//用于自动收集下拉列表
		// removeExtendField returns a new list, so the form's own field list is not altered by
		// this filtering.
		mav.addObject("srcAllField", this.removeExtendField(allFields));//该lisst中移出控制类型为扩展类型的了
		mav.addObject("fieldList", fieldList);//可以设置为显示字段的列表。
		mav.addObject("flowForm", formBean.isFlowForm());
		mav.addObject("sourceTableList", formBean.getTableList());
		mav.addObject("hasDetailTable", formBean.getTableList().size() > 1);

		// Switching is always allowed outside "modify"; in "modify" it is allowed when the form is
		// not in the official state, and otherwise only if the relation manager permits it for
		// this form.
		boolean canSwitch = true;
		if("modify".equals(type)){
			canSwitch = formBean.getState()!= Enums.FormStateEnum.official.getKey() ||
					this.cap4FormBusinessRelationManager.canSwitchRelationState(formId);
		}
		mav.addObject("canSwitch", canSwitch);

		// A new relation starts from an empty bean bound to this form, switched on, with user
		// selection as relation type and an empty target table and display; existing relations
		// instead ship their JSON as dataJson.
		if("new".equals(type)){
			formRelationshipBean.setSourceFormId(formId);
			formRelationshipBean.setState( BusinessRelationState.ON.getKey());
			formRelationshipBean.setRelationType(ViewSelectType.user.getKey());
			String targetTable ="";
			String targetTableDisplay = "";
			formRelationshipBean.setTargetTable(targetTable);
			formRelationshipBean.putExtraAttr("targetTableDisplay", targetTableDisplay);
		} else {
			mav.addObject("dataJson", formRelationshipBean.toJSON());
		}

		mav.addObject("formRelationshipBean", formRelationshipBean);

		// Each special relation item is a map whose "fieldBean" entry is cast to FormFieldBean;
		// only those beans reach the page.
		List<Map<String, Object>> list = FormRelationEnums.SpecialRelationItem.list();
		List<FormFieldBean> specialFieldList = new ArrayList<FormFieldBean>();
		for(Map<String, Object> l : list){
			specialFieldList.add((FormFieldBean)l.get("fieldBean"));
		}
		mav.addObject("specialRelationItem", specialFieldList);
		String masterTableName = formBean.getMasterTableBean().getTableName();
		// The master table name is split on every underscore and the second segment is sent as
		// tableNumber, e.g. "formmain_0012" gives "0012", so the name must contain at least one
		// underscore.
		String[] split = masterTableName.split("_");
		mav.addObject("masterTableName", masterTableName);
		mav.addObject("tableNumber", split[1]);
		return mav;
	}

	// 移除控制类型为扩展的字段。
	private List<FormFieldBean> removeExtendField(List<FormFieldBean> fields) {
		// Builds a fresh list keeping only fields whose control is none of the four excluded
		// control classes; a field whose control is null passes, since instanceof is false for
		// null.
		List<FormFieldBean> result = new ArrayList<FormFieldBean>();
		for (FormFieldBean fbean : fields) {
			FormFieldCtrl ctrl = fbean.getFieldCtrl();
			if(!(ctrl instanceof FormFieldExtendCtrl) 
					&& !(ctrl instanceof FormFieldMapCtrl) 
					&& !(ctrl instanceof FormFieldCustomCtrl)
					&& !(ctrl instanceof FormFieldLineNumber)) // 列表行序号特殊处理，及不支持关联，也不支持后台查询。
				result.add(fbean);
		}
		return result;
	}

	/**
	 * 输入框选择，主要用于公式及前端取数。 <br />
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ModelAndView formInputChoose(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The "formId" parameter actually carries the data-service (magic interface) id,
		// defaulting to "0"; the service's result attributes become the pickable fields.
		ModelAndView mav = new ModelAndView("cap4/form/component/forminputchoose");
		String magicInterfaceId = ReqUtil.getString(request, "formId", "0");
		MagicServiceDetail serviceDetail = this.cap4MagicManager.getServiceDetailById(magicInterfaceId);
		String isRelationFlow = ReqUtil.getString(request, "isRelationFlow");
		String isEchoSetting = ReqUtil.getString(request, "isEchoSetting");
		String needAttr = ReqUtil.getString(request,"needAttr");
		String onlyHANDWRITE = ReqUtil.getString(request,"onlyHANDWRITE");
		if(serviceDetail != null){
			
			List<FormFieldBean> tempList = new LinkedList<FormFieldBean>();
			// Each result attribute becomes a transient FormFieldBean built from its limitConfig
			// map, with blank strings, enum id 0 and level 0 as defaults when keys are missing.
			for(AttributeType at : serviceDetail.getResultConfig().getAttrs()) {
				FormFieldBean ffb = new FormFieldBean();
				@SuppressWarnings("unchecked")
				Map<String, Object> m = (Map<String, Object>)at.getLimitConfig();
				ffb.setName(at.getName());
				ffb.setFieldType(ParamUtil.getString(m, "fieldType", ""));
				ffb.setDisplay(ParamUtil.getString(m, "displayName", ""));
				ffb.setOwnerTableName(ParamUtil.getString(m, "ownerTableName", ""));
				ffb.setInputType(ParamUtil.getString(m, "inputType", ""));
				ffb.setIsFinalChild("1".equals(ParamUtil.getString(m, "isFinalChild")));
				ffb.setEnumId(ParamUtil.getLong(m, "value", 0l));
				ffb.setEnumLevel(ParamUtil.getInt(m, "enumLevel", 0));
				// Attributes whose inputType maps to no known field control are dropped here, so
				// the later getFormFieldCtrl(...).canInCalc() call always finds a control.
				if(FormFieldUtil.getFormFieldCtrl(ffb.getInputType())!=null){
					tempList.add(ffb);
				}
			}

			List<FormFieldBean> list = new ArrayList<FormFieldBean>();
			for(FormFieldBean field:tempList){
				// Skips fields that are not internal when isEchoSetting is given, and fields whose
				// relation is a flow relation when isRelationFlow is present at all, even as an
				// empty string.
				if((Strings.isNotBlank(isEchoSetting)&&field.getExternalType()!=OrgConstants.ExternalType.Inner.ordinal())
						||(isRelationFlow!=null&& field.getFormRelation()!=null&&field.getFormRelation().isFormRelationFlow())){
					continue;
				}
				// In echo-setting mode, flow-opinion and marked-map fields are always kept, before
				// the handwrite and attachment rules below get a say.
				if(Strings.isNotBlank(isEchoSetting)&&(field.getInputTypeEnum() == FormFieldComEnum.FLOWDEALOPITION||FormFieldComEnum.MAP_MARKED.getKey().equals(field.getInputType()))){
					list.add(field);
				}
				else {
					// Only the literal "false" selects this branch: attachments are then dropped
					// when needAttr is "false", and non-attachment fields must be usable in
					// calculations.
					if("false".equals(onlyHANDWRITE)){
						if("false".equals(needAttr)&&field.isAttachment()){
							continue;
						}else if(!field.isAttachment()&&!FormFieldUtil.getFormFieldCtrl(field.getInputType()).canInCalc()){
							continue;
						}
						list.add(field);
					}else{
						// Any other onlyHANDWRITE value, including an absent one, keeps everything
						// except the three map control types.
						if(field.getInputTypeEnum() == FormFieldComEnum.MAP_LOCATE||field.getInputTypeEnum() == FormFieldComEnum.MAP_MARKED||field.getInputTypeEnum() == FormFieldComEnum.MAP_PHOTO){
							continue;
						}else{
							list.add(field);
						}
					}
				}

			}
			String fieldType = ReqUtil.getString(request, "fieldType");//数据类型
			String formatType = ReqUtil.getString(request, "formatType");//输入类型
			mav.addObject("fieldList", list);
			mav.addObject("choose", request.getParameter("choose"));
			mav.addObject("splitObj", ReqUtil.getString(request, "splitObj",""));
			List<SystemDataField> systemVarList = new ArrayList<FormulaEnums.SystemDataField>();
			//加载回写设置的字段
			if(ReqUtil.getInt(request,"isEchoSetting") ==1){
				//非必填字段,只有str类型才有非必填字段
				if(StringUtil.checkNull(formatType)||"flowTitle".equals(formatType)||"text".equals(formatType)||"textarea".equals(formatType)){
					systemVarList.add(FormulaEnums.SystemDataField.flowTitleName);
				}
			}
			else if(serviceDetail != null){//获取表单属性
				// formType stays 0 when the target type matches neither provider or the target
				// form is not cached, and is then compared against the processesForm key to pick
				// flow or non-flow system fields.
				int formType = 0;
				if(ProviderType.DEFAULT_FORM_CAP3.getType().equals(serviceDetail.getTargetType())){
					com.rentedex.ctp.form.bean.FormBean fb = this.formCacheManager.getForm(Long.parseLong(serviceDetail.getTargetId()));
					if(fb != null){
						formType = fb.getFormType();
					}
				} else if(ProviderType.DEFAULT_FORM.getType().equals(serviceDetail.getTargetType())){
					FormBean fb = this.cap4FormCacheManager.getForm(Long.parseLong(serviceDetail.getTargetId()));
					if(fb != null) {
						formType = fb.getFormType();
					}
				}
				if(Enums.FormType.processesForm.getKey() == formType) {//flow
					systemVarList.addAll(FormulaEnums.SystemDataField.getFlowDataField());
				} else {
					systemVarList.addAll(FormulaEnums.SystemDataField.getUnFlowDataField());
				}
			}
			mav.addObject("systemVarList", systemVarList);
			// customJson arrives URL-encoded and is decoded as UTF-8 before being handed to the
			// page.
			mav.addObject("customJson", URLDecoder.decode(ReqUtil.getString(request, "customJson", ""),"UTF-8"));
			String pageFrom = ReqUtil.getString(request, "pageFrom");
			mav.addObject("pageFrom", pageFrom);
		} else {
			// An unknown service id fails the whole request with a localized "form not found"
			// BusinessException instead of rendering an empty picker.
			throw new BusinessException(ResourceUtil.getString("form.formula.notfindform"));//找不到对应的表单
		}
		return mav;
	}

	public ModelAndView relationSelectorSet4Magic(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		// Builds the condition selector between the current cap4 form and a data service; only
		// services targeting DEFAULT_FORM_CAP3 get the rich page, every other case falls through
		// to the plain selector.
		String magicInterfaceId = ReqUtil.getString(request, "magicInterfaceId", "0");
		Long sourceFormId = ReqUtil.getLong(request, "formId", 0L);
		MagicServiceDetail serviceDetail = this.cap4MagicManager.getServiceDetailById(magicInterfaceId);
		if(serviceDetail != null && ProviderType.DEFAULT_FORM_CAP3.getType().equals(serviceDetail.getTargetType())){
			FormBean currentFormBean = this.cap4FormCacheManager.getForm(sourceFormId);
			List<Map<String,Object>> currentFieldInfos = handleSourceFormFields(currentFormBean);
			com.rentedex.ctp.form.bean.FormBean targetFormBean = null;
			// The ctp target form is loaded only for a numeric target id; otherwise it stays null,
			// which makes getCap3ConditionOtherFields add nothing and checkCap3Fields treat the
			// target as non-flow.
			if(MagicPrivateUtils.isNumeric(serviceDetail.getTargetId())){
				targetFormBean = this.formCacheManager.getForm(Long.parseLong(serviceDetail.getTargetId()));
			}
			List<com.rentedex.ctp.form.bean.FormFieldBean> targetFields = new ArrayList<>();

			for(AttributeType at : serviceDetail.getResultConfig().getAttrs()) {

				// The flow title attribute is skipped, so it never appears as a target condition
				// field.
				if("flowTitleName".equals(at.getName())){
					continue;
				}
				com.rentedex.ctp.form.bean.FormFieldBean ffb = new com.rentedex.ctp.form.bean.FormFieldBean();
				@SuppressWarnings("unchecked")
				Map<String, Object> m = (Map<String, Object>)at.getLimitConfig();
				ffb.setName(at.getName());
				ffb.setFieldType(ParamUtil.getString(m, "fieldType", ""));
				ffb.setDisplay(ParamUtil.getString(m, "displayName", ""));
				ffb.setOwnerTableName(ParamUtil.getString(m, "ownerTableName", ""));
				ffb.setInputType(ParamUtil.getString(m, "inputType", ""));
				ffb.setIsFinalChild("1".equals(ParamUtil.getString(m, "isFinalChild")));
				ffb.setEnumId(ParamUtil.getLong(m, "value", 0l));
				ffb.setEnumLevel(ParamUtil.getInt(m, "enumLevel", 0));
				targetFields.add(ffb);
			}
			// System master-table fields are appended after the service attributes, and
			// checkCap3Fields runs with isService true, so no bracketed display labels are built.
			targetFields.addAll(getCap3ConditionOtherFields(targetFormBean));
			List<Map<String, Object>> targetFieldInfos = checkCap3Fields(targetFields,targetFormBean,true);
			ModelAndView mav = new ModelAndView("cap4/form/businessRelation/relationSelectorSet4Cap3");
			mav.addObject("currentFormFieldInfo", JSONUtil.toJSONString(currentFieldInfos));
			mav.addObject("targetFormFieldInfo", JSONUtil.toJSONString(targetFieldInfos));
			// The service name is published as sourceTableName and the current form's name as
			// targetTableName, the same pairing relationSelectorSet4Cap3 uses.
			mav.addObject("sourceTableName", serviceDetail.getName());
			mav.addObject("targetTableName", currentFormBean.getFormName());
			return mav;
		}
		// Fallback view with no model objects, reached when the service is unknown or not of the
		// DEFAULT_FORM_CAP3 type.
		return new ModelAndView("cap4/form/businessRelation/relationSelectorSet");
	}

	// Returns the extra master-table system fields usable as conditions: seven for flow forms, two
	// dates for manageInfo and baseInfo forms, and an empty list for other types or a null form.
	private List<com.rentedex.ctp.form.bean.FormFieldBean> getCap3ConditionOtherFields(com.rentedex.ctp.form.bean.FormBean targetFormBean) {
		if(targetFormBean == null) {
			return Collections.emptyList() ;
		}

		List<com.rentedex.ctp.form.bean.FormFieldBean> targetFields = new ArrayList<>();
		boolean targetIsFlow = com.rentedex.ctp.form.util.Enums.FormType.processesForm.getKey() == targetFormBean.getFormType();//目标表单是否是流程模式的
		if(targetIsFlow){
			targetFields.add(com.rentedex.ctp.form.util.Enums.MasterTableField.start_date.getFormFieldBean());
			targetFields.add(com.rentedex.ctp.form.util.Enums.MasterTableField.modify_date.getFormFieldBean());
			targetFields.add(com.rentedex.ctp.form.util.Enums.MasterTableField.approve_date.getFormFieldBean());
			targetFields.add(com.rentedex.ctp.form.util.Enums.MasterTableField.ratify_date.getFormFieldBean());
			targetFields.add(com.rentedex.ctp.form.util.Enums.MasterTableField.state.getFormFieldBean());//是否保存
			targetFields.add(com.rentedex.ctp.form.util.Enums.MasterTableField.ratifyflag.getFormFieldBean());//审核状态
			targetFields.add(com.rentedex.ctp.form.util.Enums.MasterTableField.finishedflag.getFormFieldBean());
		} else if(com.rentedex.ctp.form.util.Enums.FormType.manageInfo.getKey() == targetFormBean.getFormType()
				|| com.rentedex.ctp.form.util.Enums.FormType.baseInfo.getKey() == targetFormBean.getFormType()){
			targetFields.add(com.rentedex.ctp.form.util.Enums.MasterTableField.start_date.getFormFieldBean());
			targetFields.add(com.rentedex.ctp.form.util.Enums.MasterTableField.modify_date.getFormFieldBean());
		}
		return targetFields;
	}

	// Converts ctp target fields into design maps for the selector page, keeping only fields whose
	// real bean can be a cap4 relation condition; isService true omits the bracketed display
	// label.
	private List<Map<String, Object>> checkCap3Fields(List<com.rentedex.ctp.form.bean.FormFieldBean> targetFields,com.rentedex.ctp.form.bean.FormBean targetFormBean, boolean isService) throws BusinessException {
		boolean targetIsFlow = false;
		if(targetFormBean != null){
			targetIsFlow = com.rentedex.ctp.form.util.Enums.FormType.processesForm.getKey() == targetFormBean.getFormType();
		}
		List<Map<String,Object>> targetFieldInfos = new ArrayList<>();
		for(com.rentedex.ctp.form.bean.FormFieldBean targetField : targetFields){
			// Conditions are judged and described on the bean returned by findRealFieldBean, while
			// the owner table name and table index still come from the field as listed.
			com.rentedex.ctp.form.bean.FormFieldBean realFieldBean = targetField.findRealFieldBean();
			if(realFieldBean.canBeRelationConditionByCap4()){
				Map<String,Object> targetFieldInfoMap = realFieldBean.getJsonObj4Design();
				// ctrlText names the control: OUTWRITE fields report their underlying input type,
				// PREPAREWRITE fields report plain text, and all others their own input type.
				if(realFieldBean.getInputTypeEnum().getKey().equals(FormFieldComBean.FormFieldComEnum.OUTWRITE.getKey())){
					targetFieldInfoMap.put("ctrlText", realFieldBean.getOutwriteFieldInputType().getText());
				}else if(realFieldBean.getInputTypeEnum().getKey().equals(FormFieldComBean.FormFieldComEnum.PREPAREWRITE.getKey())) {
					targetFieldInfoMap.put("ctrlText", FormFieldComBean.FormFieldComEnum.TEXT.getText());
				} else {
					targetFieldInfoMap.put("ctrlText", realFieldBean.getInputTypeEnum().getText());
				}

				targetFieldInfoMap.put("ownerTableName", targetField.getOwnerTableName());
				if (!isService) {
					if (realFieldBean.isMasterField()) {
						targetFieldInfoMap.put("masterField", "1");
						targetFieldInfoMap.put("display", "[" + ResourceUtil.getString("form.main.table.label") + "]"
								+ realFieldBean.getDisplay() + "[" + targetFieldInfoMap.get("ctrlText") + "]");
					} else {
						targetFieldInfoMap.put("masterField", "0");
						// Detail-table labels append the owner table index, so a field "Amount"
						// with ctrlText "Text" on detail table 2 is shown as "[<detail
						// label>2]Amount[Text]".
						String tableDisplay = ResourceUtil.getString("form.detail.table.label") + targetField.getOwnerTableIndex();
						targetFieldInfoMap.put("display", "[" + tableDisplay + "]" + realFieldBean.getDisplay() + "["
								+ targetFieldInfoMap.get("ctrlText") + "]");
					}
				} else {
					if (realFieldBean.isMasterField()) {
						targetFieldInfoMap.put("masterField", "1");
					} else {
						targetFieldInfoMap.put("masterField", "0");
					}
				}
				// For flow targets the state, ratifyflag and finishedflag system fields get fixed
				// option lists of four, three and three entries, built from the ctp enums' text
				// and key.
				if(targetIsFlow){
					if(realFieldBean.getName().equals(com.rentedex.ctp.form.util.Enums.MasterTableField.state.getKey())){
						List<Map<String, Object>> stateValues = new ArrayList<>(4);
						stateValues.add(generateItemMap(com.rentedex.ctp.form.util.Enums.FormDataStateEnum.FLOW_DRAFT.getText(),com.rentedex.ctp.form.util.Enums.FormDataStateEnum.FLOW_DRAFT.getKey()));
						stateValues.add(generateItemMap(com.rentedex.ctp.form.util.Enums.FormDataStateEnum.FLOW_UNAUDITED.getText(),com.rentedex.ctp.form.util.Enums.FormDataStateEnum.FLOW_UNAUDITED.getKey()));
						stateValues.add(generateItemMap(com.rentedex.ctp.form.util.Enums.FormDataStateEnum.FLOW_AUDITEDPASS.getText(),com.rentedex.ctp.form.util.Enums.FormDataStateEnum.FLOW_AUDITEDPASS.getKey()));
						stateValues.add(generateItemMap(com.rentedex.ctp.form.util.Enums.FormDataStateEnum.FLOW_AUDITEDUNPASS.getText(),com.rentedex.ctp.form.util.Enums.FormDataStateEnum.FLOW_AUDITEDUNPASS.getKey()));
						targetFieldInfoMap.put("items", stateValues);
					}else if (realFieldBean.getName().equals(com.rentedex.ctp.form.util.Enums.MasterTableField.ratifyflag.getKey())) {
						List<Map<String, Object>> ratifyFlagValues = new ArrayList<>(3);
						ratifyFlagValues.add(generateItemMap(com.rentedex.ctp.form.util.Enums.FormDataRatifyFlagEnum.FLOW_UNVOUCH.getText(), com.rentedex.ctp.form.util.Enums.FormDataRatifyFlagEnum.FLOW_UNVOUCH.getKey()));
						ratifyFlagValues.add(generateItemMap(com.rentedex.ctp.form.util.Enums.FormDataRatifyFlagEnum.FLOW_VOUCHPASS.getText(), com.rentedex.ctp.form.util.Enums.FormDataRatifyFlagEnum.FLOW_VOUCHPASS.getKey()));
						ratifyFlagValues.add(generateItemMap(com.rentedex.ctp.form.util.Enums.FormDataRatifyFlagEnum.FLOW_VOUCHUNPASS.getText(), com.rentedex.ctp.form.util.Enums.FormDataRatifyFlagEnum.FLOW_VOUCHUNPASS.getKey()));
						targetFieldInfoMap.put("items", ratifyFlagValues);
					}else if (realFieldBean.getName().equals(com.rentedex.ctp.form.util.Enums.MasterTableField.finishedflag.getKey())) {
						List<Map<String, Object>> finishFlagValues = new ArrayList<>(3);
						finishFlagValues.add(generateItemMap(com.rentedex.ctp.form.util.Enums.FromDataFinishedFlagEnum.END_NO.getText(), com.rentedex.ctp.form.util.Enums.FromDataFinishedFlagEnum.END_NO.getKey()));
						finishFlagValues.add(generateItemMap(com.rentedex.ctp.form.util.Enums.FromDataFinishedFlagEnum.END_YES.getText(), com.rentedex.ctp.form.util.Enums.FromDataFinishedFlagEnum.END_YES.getKey()));
						finishFlagValues.add(generateItemMap(com.rentedex.ctp.form.util.Enums.FromDataFinishedFlagEnum.STOP.getText(), com.rentedex.ctp.form.util.Enums.FromDataFinishedFlagEnum.STOP.getKey()));
						targetFieldInfoMap.put("items", finishFlagValues);
					}
				}
				// Checkbox fields, recognised by the "type" entry of the design map, get two
				// options with value 1 for selected and 0 for not selected, replacing any items
				// set above.
				if(FormFieldComBean.FormFieldComEnum.CHECKBOX.getKey().equals(targetFieldInfoMap.get("type"))){
					List<Map<String, Object>> finishFlagValues = new ArrayList<>(2);
					//0-未选中(false)，1-选中(true)
					finishFlagValues.add(generateItemMap(ResourceUtil.getString("form.base.checkbox.selected"), 1));
					finishFlagValues.add(generateItemMap(ResourceUtil.getString("form.base.checkbox.noselected"), 0));
					targetFieldInfoMap.put("items", finishFlagValues);
				}
				targetFieldInfos.add(targetFieldInfoMap);
			}
		}
		return targetFieldInfos;
	}

	// Describes the current cap4 form's fields that may take part in a ctp relation condition;
	// fields with no control are skipped.
	private List<Map<String, Object>> handleSourceFormFields(FormBean currentFormBean) {
		List<Map<String,Object>> currentFieldInfos = new ArrayList<>();
		List<FormFieldBean> currentFields = currentFormBean.getAllFieldBeans();
		for(FormFieldBean fieldBean : currentFields){
			FormFieldCtrl ctrl = fieldBean.getFieldCtrl();
			//条件过滤
			if(null != ctrl && ctrl.canInCap3RelationCondition()){
				Map<String,Object> fieldInfo = fieldBean.getJsonObj4Design(false);
				fieldInfo.put("ctrlText", ctrl.getText());
				if(fieldBean.isMasterField()){
					fieldInfo.put("tableDisplay", ResourceUtil.getString("form.main.table.label"));
					fieldInfo.put("masterField", "1");
				}else{
					fieldInfo.put("masterField", "0");
					// Detail fields show the display name of the table found by their owner table
					// name, while master fields use the localized main-table label.
					fieldInfo.put("tableDisplay", currentFormBean.getTableByTableName(fieldBean.getOwnerTableName()).getDisplay());
				}
				fieldInfo.put("ownerTableName", fieldBean.getOwnerTableName());
				currentFieldInfos.add(fieldInfo);
			}
		}
		return currentFieldInfos;
	}

	// Builds the condition selector between a cap4 form and a ctp form given directly by
	// targetFormId, using the same helpers and view as the data-service variant but with full
	// display labels.
	public ModelAndView relationSelectorSet4Cap3(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		Long formId = ReqUtil.getLong(request, "formId", 0L);
		Long targetFormId = ReqUtil.getLong(request, "targetFormId", 0L);
		FormBean currentFormBean = this.cap4FormCacheManager.getForm(formId);
		// The ctp cache is fetched from AppContext by bean name here, instead of using the
		// injected field of the same name.
		FormCacheManager formCacheManager = (FormCacheManager)AppContext.getBean("formCacheManager");
		com.rentedex.ctp.form.bean.FormBean targetFormBean = formCacheManager.getForm(targetFormId);
		List<Map<String,Object>> currentFieldInfos = handleSourceFormFields(currentFormBean);
		List<com.rentedex.ctp.form.bean.FormFieldBean> targetFields = targetFormBean.getAllFieldBeans();
		// The system master-table fields are appended to the list returned by getAllFieldBeans
		// before checkCap3Fields filters the combined list.
		targetFields.addAll(getCap3ConditionOtherFields(targetFormBean));
		List<Map<String, Object>> targetFieldInfos = checkCap3Fields(targetFields,targetFormBean,false);
		ModelAndView mav = new ModelAndView("cap4/form/businessRelation/relationSelectorSet4Cap3");
		mav.addObject("currentFormFieldInfo", JSONUtil.toJSONString(currentFieldInfos));
		mav.addObject("targetFormFieldInfo", JSONUtil.toJSONString(targetFieldInfos));
		mav.addObject("sourceTableName", targetFormBean.getFormName());
		mav.addObject("targetTableName", currentFormBean.getFormName());
		return mav;
	}

	// Two-entry option map with keys "text" and "value", the shape the selector pages expect for
	// each entry of an "items" list.
	private Map<String, Object> generateItemMap(String text,int value){
		Map<String, Object> result = new HashMap<String, Object>(2);
		result.put("text", text);
		result.put("value", value);
		return result;
	}

	// Lists the system attributes (creator, creation date, modify date, and for form type 1 three
	// state attributes) that a form-backed data service can expose; any other service yields an
	// empty list.
	public ModelAndView selectMagicAttribute(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		ModelAndView mav = new ModelAndView("cap4/form/businessRelation/selectMagicAttributes4CAP4");
		String serviceId = ReqUtil.getString(request, "magicInterfaceId", "0");
		MagicServiceDetail magicServiceDetail = this.cap4MagicManager.getServiceDetailById(serviceId);
		List<Left2RightVO> result = new ArrayList<Left2RightVO>();
		if (magicServiceDetail != null) {
			if (ProviderType.DEFAULT_FORM_CAP3.getType().equals(magicServiceDetail.getTargetType()) || ProviderType.DEFAULT_FORM.getType().equals(magicServiceDetail.getTargetType())) {
				if (MagicPrivateUtils.isNumeric(magicServiceDetail.getTargetId())) {
					Long formId = Long.parseLong(magicServiceDetail.getTargetId());
					if(ProviderType.DEFAULT_FORM.getType().equals(magicServiceDetail.getTargetType())) {
						FormBean formBean = this.cap4FormCacheManager.getForm(formId);
						// The table name for these attributes comes from the service's "master"
						// extension attribute, or an empty string when that attribute is absent.
						String masterTableName = ParamUtil.getString(magicServiceDetail.getExtAttr(), "master", "");
						result.add(new Left2RightVO(SystemDataField.creator, masterTableName));
						result.add(new Left2RightVO(SystemDataField.createDate, masterTableName));
						result.add(new Left2RightVO(SystemDataField.modify_date, masterTableName));
						// The three state attributes are added only when the cached form exists
						// and its form type is exactly 1.
						if(formBean != null && formBean.getFormType() == 1) {
							result.add(new Left2RightVO(SystemDataField.approvalState, masterTableName));
							result.add(new Left2RightVO(SystemDataField.ratifyState, masterTableName));
							result.add(new Left2RightVO(SystemDataField.flowState, masterTableName));
						}
					} else {
						com.rentedex.ctp.form.bean.FormBean formBean = this.formCacheManager.getForm(formId);
						String masterTableName = ParamUtil.getString(magicServiceDetail.getExtAttr(), "master", "");
						result.add(new Left2RightVO(SystemDataField.creator, masterTableName));
						result.add(new Left2RightVO(SystemDataField.createDate, masterTableName));
						result.add(new Left2RightVO(SystemDataField.modify_date, masterTableName));
						if (formBean != null && formBean.getFormType() == 1) {
							// On the ctp branch the state attributes take the form's own master
							// table name, while the three base attributes still use the service's
							// "master" attribute.
							result.add(new Left2RightVO(SystemDataField.approvalState, formBean.getMasterTableBean().getTableName()));
							result.add(new Left2RightVO(SystemDataField.ratifyState, formBean.getMasterTableBean().getTableName()));
							result.add(new Left2RightVO(SystemDataField.flowState, formBean.getMasterTableBean().getTableName()));
						}

					}
				}
			}
		}
		mav.addObject("sysList", result);
		return mav;
	}

	/**
	 * 选择CAP3的视图，需要用到。
	 * @param request
	 * @param response
	 * @return
	 * @throws BusinessException
	 */
	public ModelAndView selectView4Cap3(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		// Lists the views of the ctp form identified by the formId parameter, together with the
		// key of the "show" authorization type.
		ModelAndView mav = new ModelAndView("cap4/form/businessRelation/selectView4Cap3");
		Long cap3FormId = ReqUtil.getLong(request, "formId", 0L);
		FormCacheManager formCacheManager = (FormCacheManager)AppContext.getBean("formCacheManager");
		com.rentedex.ctp.form.bean.FormBean formBean = formCacheManager.getForm(cap3FormId);
		List<FormViewBean> pcViewList = formBean.getFormViewList();
		mav.addObject("browse", FormAuthorizationType.show.getKey());
		mav.addObject("pcViewList", pcViewList);
		return mav;
	}

	public ModelAndView selectViewByMagic(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		// The magic manager is fetched from AppContext here rather than read from the injected
		// field.
		ICAP4MagicManager cap4MagicManager = (ICAP4MagicManager)AppContext.getBean("cap4MagicManager");
		ModelAndView mav;
		mav = new ModelAndView("cap4/form/businessTrigger/selectViewByMagic");
		String targetId = ReqUtil.getString(request, "targetId");
		// serviceType defaults to RELATION_USER; that type gets per-view operation lists, and
		// every other type gets flat add and edit right lists.
		int serviceType = ReqUtil.getInt(request, "serviceType", MagicEnums.BusinessMethodType.RELATION_USER.getType());
		DataRightEntity anno = null;
		if (Strings.isNotBlank(targetId)) {
			anno = cap4MagicManager.getMethodAnnoEntityById(targetId);
		}
		if(serviceType == MagicEnums.BusinessMethodType.RELATION_USER.getType()){
			// LinkedHashMaps keep views in the order their first right appears, and rights sharing
			// a view id are merged into one entry with several operations.
			Map<String,Map<String,Object>> phoneViewList = new LinkedHashMap<String,Map<String,Object>>();
			Map<String,Map<String,Object>> pcViewList = new LinkedHashMap<String,Map<String,Object>>();
			if(anno != null){
				List<RightAnnotationEntity> rights = anno.getPcRights();
				if(rights != null){
					for(RightAnnotationEntity r:rights){
						String viewId = r.getViewId();
						String rightId = r.getRightId();
						Map<String,Object> temp = pcViewList.get(viewId);
						if(temp == null){
							temp = new HashMap<String,Object>();
							temp.put("formViewName",r.getViewName());
							temp.put("id",viewId);
							pcViewList.put(viewId,temp);
						}
						// Unchecked cast; the "operations" entry is only ever set to a List of
						// maps in this loop, so the cast holds.
						List<Map<String,Object>> operations = (List<Map<String,Object>>)temp.get("operations");
						if(operations == null){
							operations = new ArrayList<Map<String,Object>>();
							temp.put("operations",operations);
						}
						Map<String,Object> e = new HashMap<String,Object>();
						e.put("type", r.getType());
						e.put("id",rightId);
						e.put("name",r.getRightName());
						operations.add(e);
					}
				}
				// Phone rights are grouped exactly like PC rights, but into a separate map, so a
				// view present on both sides appears in both lists.
				rights = anno.getPhoneRights();
				if(rights != null){
					for(RightAnnotationEntity r:rights){
						String viewId = r.getViewId();
						String rightId = r.getRightId();
						Map<String,Object> temp = phoneViewList.get(viewId);
						if(temp == null){
							temp = new HashMap<String,Object>();
							temp.put("formViewName",r.getViewName());
							temp.put("id",viewId);
							phoneViewList.put(viewId,temp);
						}
						List<Map<String,Object>> operations = (List<Map<String,Object>>)temp.get("operations");
						if(operations == null){
							operations = new ArrayList<Map<String,Object>>();
							temp.put("operations",operations);
						}
						Map<String,Object> e = new  HashMap<String,Object>();
						e.put("type", r.getType());
						e.put("id",rightId);
						e.put("name",r.getRightName());
						operations.add(e);
					}
				}
			}
			mav.addObject("browse", FormAuthorizationType.show.getKey());
			mav.addObject("pcViewList", pcViewList.values());
			mav.addObject("phoneViewList", phoneViewList.values());
		} else {
			// Only rights of type "add" and "update" are kept; others are ignored in this mode.
			Map<String,FormTriggerDataRightVo> addViewList = new LinkedHashMap<String,FormTriggerDataRightVo>();
			Map<String,FormTriggerDataRightVo> editViewList = new LinkedHashMap<String,FormTriggerDataRightVo>();
			if(anno != null){
				List<RightAnnotationEntity> rights = anno.getPcRights();
				if(rights != null){
					for(RightAnnotationEntity r:rights){
						if("add".equals(r.getType())){
							FormTriggerDataRightVo temp = new FormTriggerDataRightVo();
							// Entries are keyed "viewId.rightId", e.g. view "v1" and right "r2"
							// give "v1.r2"; the display name gets a fixed PC or mobile prefix
							// before the view and right names.
							temp.setRightId(r.getViewId()+"."+r.getRightId());
							temp.setRightName("电脑端."+r.getViewName()+"."+r.getRightName());
							addViewList.put(r.getViewId()+"."+r.getRightId(), temp);
						}
						if("update".equals(r.getType())){
							FormTriggerDataRightVo temp = new FormTriggerDataRightVo();
							temp.setRightId(r.getViewId()+"."+r.getRightId());
							temp.setRightName("电脑端."+r.getViewName()+"."+r.getRightName());
							editViewList.put(r.getViewId()+"."+r.getRightId(), temp);
						}
					}
				}
				// Phone rights are read after PC rights, so a phone right with the same key
				// replaces the PC entry's value while keeping its position in the LinkedHashMap.
				rights = anno.getPhoneRights();
				if(rights != null){
					for(RightAnnotationEntity r:rights){
						if("update".equals(r.getType())){
							FormTriggerDataRightVo temp = new FormTriggerDataRightVo();
							temp.setRightId(r.getViewId()+"."+r.getRightId());
							temp.setRightName("移动端."+r.getViewName()+"."+r.getRightName());
							editViewList.put(r.getViewId()+"."+r.getRightId(), temp);
						}
						if("add".equals(r.getType())){
							FormTriggerDataRightVo temp = new FormTriggerDataRightVo();
							temp.setRightId(r.getViewId()+"."+r.getRightId());
							temp.setRightName("移动端."+r.getViewName()+"."+r.getRightName());
							addViewList.put(r.getViewId()+"."+r.getRightId(), temp);
						}
					}
				}
			}
			mav.addObject("addAuthList", addViewList.values());
			mav.addObject("editAuthList", editViewList.values());
		}
		mav.addObject("serviceType", serviceType);
		return mav;
	}

	// Opens the inner trigger designer; for an existing trigger it derives the source form from
	// the trigger and, when the target form is still cached, adds its id, name and provider type.
	public ModelAndView editTrigger(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		ModelAndView mav = new ModelAndView("cap4/form/businessTrigger/innerDesign4CAP4");
		Long formId = ReqUtil.getLong(request,"formId",0L);
		String type = ReqUtil.getString(request, "type", "view");

		CapBizConfigItem item = capBizConfigItemManager.findBizInfoByFormId(formId);
		if (item != null) {
			mav.addObject("currentBizId", String.valueOf(item.getBizId()));
		}

		String from = ReqUtil.getString(request, "formManager", "false");
		FormDesignUtil.checkBusinessRelationPlugins(type,from);

		if(!"new".equals(type)){
			Long triggerId = ReqUtil.getLong(request,"triggerId",0L);
			FormTriggerBean nowTriggerBean = this.cap4FormCacheManager.getFormTriggerBean(triggerId);
			if(nowTriggerBean == null){
				// A missing trigger aborts with a BusinessException rather than opening an empty
				// designer.
				throw new BusinessException("环境异常或者，当前触发已删除！");
			}
			formId = nowTriggerBean.getSourceFormId();
			long targetFormId = nowTriggerBean.getTargetFormId();

			// The target's provider type decides which cache the target form is read from; a null
			// result, when the trigger has no action or its target form is gone, leaves all target
			// attributes unset.
			ProviderType pt = checkTriggerTargetType(triggerId);
			if(ProviderType.DEFAULT_FORM.equals(pt)){
				FormBean targetFormBean = this.cap4FormCacheManager.getForm(targetFormId);
				if (targetFormBean != null) {
					mav.addObject("targetFormBeanId", String.valueOf(targetFormId));
					CapBizConfigItem targetItem = capBizConfigItemManager.findBizInfoByFormId(targetFormId);
					if (targetItem != null) {
						// The business name is appended in parentheses only when both the config
						// item and its BizConfigBean are found; otherwise the bare form name is
						// shown.
						BizConfigBean bean = businessManager4.findBizConfigById(targetItem.getBizId());
						if (bean != null) {
							mav.addObject("targetFormName", targetFormBean.getFormName() + "(" + bean.getName() + ")");
						} else {
							mav.addObject("targetFormName", targetFormBean.getFormName());
						}
					} else {
						mav.addObject("targetFormName", targetFormBean.getFormName());
					}
					mav.addObject("targetSourceType", ProviderType.DEFAULT_FORM.getType());
				}
			} else if(ProviderType.DEFAULT_FORM_CAP3.equals(pt)) {
				com.rentedex.ctp.form.bean.FormBean targetFormBean = this.formCacheManager.getForm(targetFormId);
				if(targetFormBean != null) {
					mav.addObject("targetFormBeanId", String.valueOf(targetFormId));
					mav.addObject("targetFormName", targetFormBean.getFormName());
					mav.addObject("targetSourceType", ProviderType.DEFAULT_FORM_CAP3.getType());
				}
			}
		}

		FormBean sourceFormBean = this.cap4FormCacheManager.getForm(formId);

		mav.addObject("type", type);
		mav.addObject("sourceFormBean", sourceFormBean);
		List<FormInnerTypeVO> targetEventList = new ArrayList<FormInnerTypeVO>();
		// The source form's type selects which design managers apply to it.
		Enums.FormType sourceType = Enums.FormType.getEnumByKey(sourceFormBean.getFormType());//获取表单类型
	//获取内部触发事件设计器
		List<FormTriggerBaseDesignInterface> tempEventList=new ArrayList<>();
		// Collects design managers for every business type except FormOuter, Cap3To4InterFlow and
		// Cap4To3InterFlow, which have their own designer pages.
		for (TriggerBusinessType triggerType : TriggerBusinessType.values()) {
			if (triggerType.equals(TriggerBusinessType.FormOuter)||triggerType.equals(TriggerBusinessType.Cap3To4InterFlow)||triggerType.equals(TriggerBusinessType.Cap4To3InterFlow)) {
				continue;
			} else {
				tempEventList.addAll(FormTriggerUtil.getDesignManagerList(sourceType, triggerType));
			}
		}
		for(FormTriggerBaseDesignInterface designManager:tempEventList){
			if(designManager instanceof FormTriggerInnerDesignManager){
				FormTriggerInnerDesignManager baseDesign =(FormTriggerInnerDesignManager) designManager;
				// When opened from the form manager, designers that do not allow that context are
				// left out.
				if("true".equals(from)&&!baseDesign.canInFormManager()){
					continue;
				}
				FormInnerTypeVO vo = new FormInnerTypeVO();
				vo.setId(baseDesign.getTriggerBusinessTypeKey());
				vo.setName(baseDesign.getTriggerBusinessTypeText());
				vo.setUrl(baseDesign.getConfigPageURL());
				// contains relies on FormInnerTypeVO's equality, so a designer returned under
				// several business types is listed only as far as that equality tells entries
				// apart.
				if(!targetEventList.contains(vo)){
					targetEventList.add(vo);
				}
			}
		}
		//追加定制
		FormInnerTypeVO vo = new FormInnerTypeVO();
		vo.setId(TriggerBusinessType.Customer.getKey());
		vo.setName(TriggerBusinessType.Customer.getText());
		vo.setUrl("formInnerBusiness.do?method=customerTrigger&actionType=customer" + Functions.csrfSuffix());
		if(!targetEventList.contains(vo)){
			targetEventList.add(vo);
		}
		mav.addObject("targetEventList", targetEventList);
		//获取动作列表
		List<FormTriggerBaseDesignInterface> actionList = new ArrayList<FormTriggerBaseDesignInterface>();
		// Only the Message action designer is offered as an action on this page.
		actionList.add(FormTriggerUtil.getDesignManagerByKey(FormTriggerBean.TriggerType.Message.getKey()));
		mav.addObject("actionList", actionList);
		// SMS is offered only when the sms plugin is present and the current account is allowed to
		// use SMS.
		mav.addObject("sendSMS", AppContext.hasPlugin("sms") && this.mobileMessageManager.isAccountOfCanUseSMS(AppContext.currentAccountId()));

		return mav;
	}

	// Decides whether a trigger's target is a cap4 or ctp form, returning null for an unknown
	// trigger, a trigger without actions, or a target form missing from the matching cache.
	private ProviderType checkTriggerTargetType(Long triggerId) {
		FormTriggerBean triggerBean = cap4FormCacheManager.getFormTriggerBean(triggerId);
		ProviderType type = null;
		if(triggerBean != null){
			// Only the first action is inspected; the three Cap4-to-Cap3 trigger types mean a ctp
			// target, any other value a cap4 target.
			for(FormTriggerActionBean action : triggerBean.getActionList()){
				String triggerType = ParamUtil.getString(action.getParam(), "triggerType");
				if(FormTriggerBean.TriggerType.Cap4CreateCap3Flow.getKey().equals(triggerType)
						|| FormTriggerBean.TriggerType.Cap4CreateCap3UnFlow.getKey().equals(triggerType)
						|| FormTriggerBean.TriggerType.Cap4UpdateCap3.getKey().equals(triggerType)){
					type = ProviderType.DEFAULT_FORM_CAP3;
				}else{
					type =  ProviderType.DEFAULT_FORM;
				}
				break;
			}
		}
		// The chosen type is kept only if the target form can still be loaded from the matching
		// cache.
		if(type != null){
			switch(type){
				case DEFAULT_FORM:
					FormBean cap4Form = cap4FormCacheManager.getForm(triggerBean.getTargetFormId());
					if(cap4Form == null){
						type = null;
					}
					break;
				case DEFAULT_FORM_CAP3:
					com.rentedex.ctp.form.bean.FormBean cap3Form = formCacheManager.getForm(triggerBean.getTargetFormId());
					if(cap3Form == null){
						type = null;
					}
					break;
				default:
					break;
			}
		}
		return type;
	}

	// Opens the self-trigger designer for a form, offering its fields except map, line-number and
	// custom controls and calculated fields, and the FormSelf action designers for its form type.
	public ModelAndView editTrigger4FormSelf(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		ModelAndView mav = new ModelAndView("cap4/form/businessTrigger/automaticDesign4CAP4");
		Long formId = ReqUtil.getLong(request,"formId",0L);
		FormBean formBean = this.cap4FormCacheManager.getForm(formId);

		FormFieldComEnum[] filters = new FormFieldComEnum[]{
				FormFieldComEnum.MAP_LOCATE,FormFieldComEnum.MAP_PHOTO,FormFieldComEnum.LINE_NUMBER, FormFieldComEnum.CUSTOM_CONTROL
		};
		Set<FormFieldComEnum> filterStr = new HashSet<FormFieldComEnum>(Arrays.asList(filters));
		List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
		List<FormFieldBean> allFields = formBean.getAllFieldBeans();
		for(FormFieldBean field:allFields){
			if (filterStr.contains(field.getInputTypeEnum())) {
				continue;
			}
			if(field.isCalcField()){
				continue;
			}
			fieldList.add(field);
		}

		// The type parameter is passed through unchecked, defaulting to "view".
		mav.addObject("type", ReqUtil.getString(request, "type", "view"));
		mav.addObject("formBean", formBean);
		mav.addObject("fieldList", fieldList);

		//获取动作列表
		List<FormTriggerBaseDesignInterface> actionList = new ArrayList<FormTriggerBaseDesignInterface>();
		Enums.FormType formType = Enums.FormType.getEnumByKey(formBean.getFormType());
		actionList.addAll(FormTriggerUtil.getDesignManagerList(formType, TriggerBusinessType.FormSelf));
		mav.addObject("actionList", actionList);

		return mav;
	}

	// Opens the designer for triggers writing into another cap4 form; for an existing trigger both
	// source and target form ids come from the trigger, not from the request.
	public ModelAndView editTrigger2OuterForm(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		ModelAndView mav = new ModelAndView("cap4/form/businessTrigger/innerDesign2CAP4Form");
		Long formId = ReqUtil.getLong(request,"formId",0L);
		Long targetFormId = ReqUtil.getLong(request,"targetId",0L);
		String type = ReqUtil.getString(request, "type", "view");
		if(!"new".equals(type)){
			Long triggerId = ReqUtil.getLong(request,"triggerId",0L);
			FormTriggerBean nowTriggerBean = this.cap4FormCacheManager.getFormTriggerBean(triggerId);
			if(nowTriggerBean == null){
				// A trigger missing from the cache aborts with a BusinessException.
				throw new BusinessException("环境异常或者，当前触发已删除！");
			}
			formId = nowTriggerBean.getSourceFormId();
			targetFormId = nowTriggerBean.getTargetFormId();
		}
		FormBean targetFormBean = this.cap4FormCacheManager.getForm(targetFormId);
		FormBean sourceFormBean = this.cap4FormCacheManager.getForm(formId);

		//当流程表是源表单时，需要加入流程标题字段，单独进行处理
		List<FormFieldBean> sourceFieldList = new ArrayList<FormFieldBean>();
		// Flow source forms get the flow title field first, before filterMappingFields fills the
		// remaining source and condition lists.
		if(sourceFormBean.isFlowForm()){
			sourceFieldList.add(FormTriggerUtil.getSourceFieldBean(sourceFormBean,"flowTitleName"));
		}
		List<FormFieldBean> sourceConditionFieldList =  new ArrayList<FormFieldBean>();
		FormTriggerUtil.filterMappingFields(sourceFormBean,sourceFieldList,sourceConditionFieldList);

		List<FormFieldBean> targetFormFieldList = new ArrayList<FormFieldBean>();
		List<FormFieldBean> targetConditionFieldList = new ArrayList<FormFieldBean>();

		FormTriggerUtil.filterMappingFields(targetFormBean,targetFormFieldList,targetConditionFieldList);

		// Each unique-key group of the target form is turned into field beans and removed from the
		// ordinary condition list, so unique fields are offered only as unique groups.
		List<List<FormFieldBean>> uniqueFieldList = new ArrayList<List<FormFieldBean>>();
		List<List<String>> uniqueFields = targetFormBean.getUniqueFieldList();
		if(Strings.isNotEmpty(uniqueFields)){
			for (List<String> fields : uniqueFields) {
				List<FormFieldBean> uniques = new ArrayList<FormFieldBean>();
				for (String field : fields) {
					FormFieldBean fieldBean = targetFormBean.getFieldBeanByName(field);
					uniques.add(fieldBean);
				}
				targetConditionFieldList.removeAll(uniques);
				uniqueFieldList.add(uniques);
			}
		}
		CapBizConfigItem item = capBizConfigItemManager.findBizInfoByFormId(formId);
		if (item != null) {
			mav.addObject("currentBizId", String.valueOf(item.getBizId()));
		}
		mav.addObject("targetFormBean", targetFormBean);
		mav.addObject("hasUnique", Strings.isNotEmpty(uniqueFieldList) ? true :false);
		mav.addObject("uniqueFieldList", uniqueFieldList);
		mav.addObject("targetFieldList", targetFormFieldList);
		mav.addObject("targetConditionFieldList", targetConditionFieldList);
		mav.addObject("targetSourceType", ProviderType.DEFAULT_FORM.getType());

		Enums.FormType sourceType = Enums.FormType.getEnumByKey(sourceFormBean.getFormType());
		Enums.FormType targetType = Enums.FormType.getEnumByKey(targetFormBean.getFormType());

		// The actions depend on both source and target form types for the FormOuter business type.
		List<FormTriggerBaseDesignInterface> actions = FormTriggerUtil.getDesignManagerList(sourceType, targetType, TriggerBusinessType.FormOuter);

		mav.addObject("type", type);
		mav.addObject("sourceFormBean", sourceFormBean);
		mav.addObject("sourceFieldList", sourceFieldList);
		mav.addObject("sourceConditionFieldList", sourceConditionFieldList);
		mav.addObject("actionList", actions);

		return mav;
	}

	// Opens the data-source picker with sourceType set to "magicFormRelation" in the model.
	public ModelAndView dataMagicInterfaceShow(HttpServletRequest request, HttpServletResponse response) throws BusinessException{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sourceType", "magicFormRelation");
		ModelAndView mav = new ModelAndView("cap4/magic/config/selectMagicSources", params);
		return  mav;
	}
	// Opens the designer for triggers that write into a data service; target form types are not
	// known here, so actions for both non-flow and flow targets are merged.
	public ModelAndView editTrigger2DataMagic(HttpServletRequest request, HttpServletResponse response) throws BusinessException{
		ModelAndView mav = new ModelAndView("cap4/form/businessTrigger/innerDesign2DataMagic");
		Long formId = ReqUtil.getLong(request,"formId",0L);
		String type = ReqUtil.getString(request, "type", "view");
		if(!"new".equals(type)){
			Long triggerId = ReqUtil.getLong(request,"triggerId",0L);
			FormTriggerBean nowTriggerBean = this.cap4FormCacheManager.getFormTriggerBean(triggerId);
			if(nowTriggerBean == null){
				throw new BusinessException("环境异常或者，当前触发已删除！");
			}
			// For an existing trigger the source form id comes from the trigger, overriding the
			// request.
			formId = nowTriggerBean.getSourceFormId();
		}

		FormBean sourceFormBean = this.cap4FormCacheManager.getForm(formId);
		//当流程表是源表单时，需要加入流程标题字段，单独进行处理
		List<FormFieldBean> sourceFieldList = new ArrayList<FormFieldBean>();
		if(sourceFormBean.isFlowForm()){
			sourceFieldList.add(FormTriggerUtil.getSourceFieldBean(sourceFormBean,"flowTitleName"));
		}
		List<FormFieldBean> sourceConditionFieldList =  new ArrayList<FormFieldBean>();
		FormTriggerUtil.filterMappingFields(sourceFormBean,sourceFieldList,sourceConditionFieldList);

		Map<String, FormTriggerBaseDesignInterface> actionListMapper = new HashMap<String,FormTriggerBaseDesignInterface>();
		Enums.FormType sourceType = Enums.FormType.getEnumByKey(sourceFormBean.getFormType());
		// Actions are gathered for a non-flow target under FormOuter and Cap4To3InterFlow, then
		// again for a flow target, giving four lists in one.
		Enums.FormType targetType = Enums.FormType.getEnumByKey(Enums.FormType.unFlowForm.getKey());
		List<FormTriggerBaseDesignInterface> actionList4Unflow = FormTriggerUtil.getDesignManagerList(sourceType, targetType, TriggerBusinessType.FormOuter);
		List<FormTriggerBaseDesignInterface> actions = FormTriggerUtil.getDesignManagerList(sourceType, targetType, TriggerBusinessType.Cap4To3InterFlow);
		actionList4Unflow.addAll(actions);

		targetType = Enums.FormType.getEnumByKey(Enums.FormType.processesForm.getKey());
		actions = FormTriggerUtil.getDesignManagerList(sourceType, targetType, TriggerBusinessType.FormOuter);
		actionList4Unflow.addAll(actions);
		actions = FormTriggerUtil.getDesignManagerList(sourceType, targetType, TriggerBusinessType.Cap4To3InterFlow);
		actionList4Unflow.addAll(actions);

		// Keyed by design manager id, so a manager returned for several target types appears once,
		// with the last one added kept.
		for(FormTriggerBaseDesignInterface f : actionList4Unflow){
			actionListMapper.put(f.getId(), f);
		}
		List<FormTriggerBaseDesignInterface> actionList = new ArrayList<FormTriggerBaseDesignInterface>(actionListMapper.values());

		// HashMap order is arbitrary, so the merged actions are sorted by the shared comparator
		// before display.
		Collections.sort(actionList,FormTriggerDesignManagerComparator.getInstance());

		CapBizConfigItem item = capBizConfigItemManager.findBizInfoByFormId(formId);
		if (item != null) {
			mav.addObject("currentBizId", String.valueOf(item.getBizId()));
		}

		mav.addObject("type", type);
		mav.addObject("sourceFormBean", sourceFormBean);
		mav.addObject("sourceFieldList", sourceFieldList);
		mav.addObject("sourceConditionFieldList", sourceConditionFieldList);
		mav.addObject("actionList", actionList);
		return mav;
	}

	// Supplies every data-service Category value to the rename page.
	public ModelAndView renameInterface(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		ModelAndView mav = new ModelAndView("cap4/form/businessRelation/magicRename");
		mav.addObject("categorys",Category.values());
		return mav;
	}

	// Opens the custom trigger page, listing only the design managers for the form's type that are
	// FormTriggerCustomDesignManager instances.
	public ModelAndView customerTrigger(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		ModelAndView mav = new ModelAndView("cap4/form/businessTrigger/customerTrigger");
		Long formId = ReqUtil.getLong(request,"formId",0L);
		String type = ReqUtil.getString(request, "type", "view");
		FormBean formBean = this.cap4FormCacheManager.getForm(formId);
		mav.addObject("type", type);
		mav.addObject("formBean", formBean);
		String from = ReqUtil.getString(request, "formManager", "false");
		// The plugin check runs after the form is loaded and the model is partly filled, unlike in
		// editRelation and editTrigger.
		FormDesignUtil.checkBusinessRelationPlugins(type,from);
		Enums.FormType formType = Enums.FormType.getEnumByKey(formBean.getFormType());
		List<FormTriggerBaseDesignInterface> actionList = new ArrayList<FormTriggerBaseDesignInterface>();
		List<FormTriggerBaseDesignInterface> tempActionList = FormTriggerUtil.getDesignManagerListByFormType(formType);
		for(FormTriggerBaseDesignInterface designManager:tempActionList){
			if(designManager instanceof FormTriggerCustomDesignManager){
				actionList.add(designManager);
			}
		}
		mav.addObject("actionList", actionList);
		return mav;
	}


	// Setter injection points for the collaborators; the handlers use these fields without null
	// checks, so each must be set before requests arrive.
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setCapBizConfigItemManager(CapBizConfigItemManager capBizConfigItemManager) {
		this.capBizConfigItemManager = capBizConfigItemManager;
	}

	public void setMobileMessageManager(MobileMessageManager mobileMessageManager) {
		this.mobileMessageManager = mobileMessageManager;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public void setCap4FormBusinessRelationManager(CAP4FormBusinessRelationManager cap4FormBusinessRelationManager) {
		this.cap4FormBusinessRelationManager = cap4FormBusinessRelationManager;
	}

	public void setFormCacheManager(FormCacheManager formCacheManager) {
		this.formCacheManager = formCacheManager;
	}

	// Exposes the injected data-service manager; the handlers themselves read the field directly.
	public ICAP4MagicManager getCap4MagicManager(){
		return cap4MagicManager;
	}

	/**
	 * 魔法注入接口
	 * @param cap4MagicManager
     */
	public void setCap4MagicManager(ICAP4MagicManager cap4MagicManager){
		// Stores the manager used by formInputChoose, relationSelectorSet4Magic and
		// selectMagicAttribute.
		this.cap4MagicManager = cap4MagicManager;
	}
}
