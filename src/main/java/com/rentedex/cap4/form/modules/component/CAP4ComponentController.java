/*
 * Serves the form designer's field-picker dialogs: handlers read request parameters, filter a
 * form's field beans and system variables where needed, and put the results into a ModelAndView
 * for a named cap4/form/component view. formInputChoose narrows fields by several flag parameters
 * and, for VARCHAR echo settings, by format through filterEchosettingField. formInputChooseRename
 * builds the default-value choices for one field, the two date handlers list date_ variables, and
 * selectFormField4Portal hands filtering to a ComponentLeft2Right chosen by selectType. Managers
 * are injected through setters and must be set before a handler that uses them runs.
 */
package com.rentedex.cap4.form.modules.component;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.component.impl.Left2RightUtil;
import com.rentedex.cap4.form.modules.engin.authorization.CAP4FormAuthDesignManager;
import com.rentedex.cap4.form.modules.engin.bind.CAP4FormBindDesignManager;
import com.rentedex.cap4.form.modules.engin.formula.CustomSelectEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.form.modules.serialNumber.SerialNumberManager;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class CAP4ComponentController extends BaseController {
	
	private CAP4FormManager cap4FormManager;
	
	/**
	 * Used only as a fallback in formInputChoose when no editing copy of the form exists; it has a
	 * setter but no getter.
	 */
	private CAP4FormCacheManager cap4FormCacheManager;
	
	private SerialNumberManager serialNumberManager;
	
	private EnumManager enumManagerNew;
	
	private CAP4FormBindDesignManager cap4FormBindDesignManager;
	
	private CAP4FormAuthDesignManager cap4FormAuthDesignManager;
	
	public ModelAndView formInputChoose(HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		ModelAndView mav = new ModelAndView("cap4/form/component/forminputchoose");
		// formId defaults to -1 when absent. The editing copy is preferred over the cache, and if
		// neither has the form the handler throws BusinessException instead of rendering.
		long formId = ReqUtil.getLong(request, "formId", -1L);
		
		FormBean formBean = cap4FormManager.getEditingForm(formId);
		if(formBean == null) {
			formBean = cap4FormCacheManager.getForm(formId);
		}

		// The flags are read as raw strings and tested differently: isRelationFlow matters
		// whenever it is non-null, isEchoSetting whenever it is non-blank, and needAttr and
		// onlyHANDWRITE only when exactly "false".
		String isRelationFlow =  ReqUtil.getString(request, "isRelationFlow");
		String isEchoSetting =  ReqUtil.getString(request, "isEchoSetting");
		String needAttr = ReqUtil.getString(request, "needAttr");
		String onlyHANDWRITE = ReqUtil.getString(request, "onlyHANDWRITE");

		if(formBean != null){
			List<FormFieldBean> list;
			List<FormFieldBean> tempList = formBean.getAllFieldBeans();
			list = new ArrayList<FormFieldBean>();
			for(FormFieldBean field : tempList){
				// 回填设置时只保留内部类型的字段；关联流程的字段不参与选择
				
				if (Strings.isNotBlank(isEchoSetting) && field.getExternalType().intValue() != OrgConstants.ExternalType.Inner.ordinal()) {
					continue;
				}
				if (isRelationFlow != null && field.getFormRelation() != null && field.getFormRelation().isFormRelationFlow()) {
					continue;
				}
				
				// In echo setting, flow-handling-opinion and marked-map fields are kept at once,
				// bypassing the onlyHANDWRITE rules below, which would otherwise drop map fields.
				if (Strings.isNotBlank(isEchoSetting) && (field.getInputTypeEnum() == FormFieldComEnum.FLOWDEALOPITION || FormFieldComEnum.MAP_MARKED.getKey().equals(field.getInputType()))) {
					list.add(field);
					continue;
				}
				
				// When onlyHANDWRITE is exactly "false", a field is kept if it is an attachment or
				// its control can be used in calculations, but attachments are dropped when
				// needAttr is also "false". For example, an attachment is kept with needAttr
				// "true" and dropped with needAttr "false".
				if ("false".equals(onlyHANDWRITE)) {
					if (!"false".equals(needAttr) || !field.isAttachment()) {
						if (field.isAttachment() || FormFieldUtil.getFormFieldCtrl(field.getInputType()).canInCalc()) {
							list.add(field);
						}
					}
				} else if (field.getInputTypeEnum() == FormFieldComEnum.MAP_LOCATE || field.getInputTypeEnum() == FormFieldComEnum.MAP_MARKED || field.getInputTypeEnum() == FormFieldComEnum.MAP_PHOTO) {
					
				} else {
					// For any other onlyHANDWRITE value, including absent, every field except the
					// three map types (locate, marked, photo) is kept.
					list.add(field);
				}
			}
			String fieldType = ReqUtil.getString(request, "fieldType");
			String formatType = ReqUtil.getString(request,"formatType");
			// The list is narrowed to fields compatible with formatType only for an integer
			// isEchoSetting of 1 with a VARCHAR target. The result is copied back into the same
			// list object, so fieldList keeps one reference.
			if(ReqUtil.getInt(request, "isEchoSetting")==1 && "VARCHAR".equals(fieldType))
			{
				List<FormFieldBean> tList = filterEchosettingField(formatType, list);
				list.clear();
				list.addAll(tList);
			}
			mav.addObject("fieldList", list);
			// choose and splitObj pass straight through to the view; splitObj defaults to an empty
			// string.
			mav.addObject("choose", request.getParameter("choose"));
			//特殊对象标注
			mav.addObject("splitObj", ReqUtil.getString(request, "splitObj", ""));
			
			List<FormulaEnums.SystemDataField> systemVarList = new ArrayList<FormulaEnums.SystemDataField>();
			// Echo setting offers only the flow title, and only for an empty, flowTitle, text or
			// textarea format. Otherwise process forms get the flow data fields and other forms
			// get the non-flow set.
			if(ReqUtil.getInt(request,"isEchoSetting")==1)
			{
				if(StringUtil.checkNull(formatType) || "flowTitle".equals(formatType) || "text".equals(formatType) || "textarea".equals(formatType))
				{
					systemVarList.add(FormulaEnums.SystemDataField.flowTitleName);
				}
			}
			else if(Enums.FormType.processesForm.getKey()==formBean.getFormType()){
				systemVarList.addAll(FormulaEnums.SystemDataField.getFlowDataField());
			}else{
				systemVarList.addAll(FormulaEnums.SystemDataField.getUnFlowDataField());
			}
			
			mav.addObject("systemVarList",systemVarList);
			
			// customJson arrives URL-encoded and is decoded as UTF-8 before reaching the view; a
			// malformed escape makes URLDecoder throw IllegalArgumentException.
			String customJson = ReqUtil.getString(request, "customJson", "");
			customJson = URLDecoder.decode(customJson,"UTF-8");
			mav.addObject("customJson", customJson);
			String pageFrom = ReqUtil.getString(request, "pageFrom");
			mav.addObject("pageFrom", pageFrom);
		}
		else
			throw new BusinessException(ResourceUtil.getString("form.formula.notfindform"));
		return mav;
	}


	/**
	 * Keeps the fields whose input type fits the target formatType, preserving input order. An
	 * empty or text format accepts VARCHAR text, checkbox and flow-opinion fields, and an empty
	 * format accepts nothing else. Other formats map to specific input types, for example
	 * multimember to extended member fields and select to radio or select fields. Any format equal
	 * to the field's own input type also matches.
	 */
	private List<FormFieldBean> filterEchosettingField(String formatType, List<FormFieldBean> list) throws BusinessException {
		List<FormFieldBean> tList=new ArrayList<FormFieldBean>();
		String inputType;
		for(FormFieldBean fieldBean:list){
			FormFieldBean field = fieldBean;
			inputType = field.getInputType();
			if((StringUtil.checkNull(formatType) || "text".equals(formatType))
					&& (FormFieldComEnum.TEXT.getKey().equals(inputType)
						|| FormFieldComEnum.CHECKBOX.getKey().equals(inputType)
						|| FormFieldComEnum.FLOWDEALOPITION.getKey().equals(inputType))
							&& "VARCHAR".equals(field.getFieldType())
							){
				tList.add(field);
			}else{
				// An empty formatType that failed the first test is never matched further.
				if(StringUtil.checkNull(formatType)){continue;}
				if("textarea".equals(formatType) && ( (FormFieldComEnum.TEXT.getKey().equals(inputType) && "VARCHAR".equals(field.getFieldType()))
									|| FormFieldComEnum.TEXTAREA.getKey().equals(inputType) || FormFieldComEnum.FLOWDEALOPITION.getKey().equals(inputType) ) ){
					tList.add(field);
				}else if("multiattachment".equals(formatType) && FormFieldComEnum.EXTEND_ATTACHMENT.getKey().equals(inputType)){
					tList.add(field);
				}else if("multimember".equals(formatType) && FormFieldComEnum.EXTEND_MEMBER.getKey().equals(inputType)){
					tList.add(field);
				}else if("multiaccount".equals(formatType) && FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(inputType)){
					tList.add(field);
				}else if("multidepartment".equals(formatType) && FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(inputType)){
					tList.add(field);
				}else if("multipost".equals(formatType) && FormFieldComEnum.EXTEND_POST.getKey().equals(inputType)){
					tList.add(field);
				}else if("multilevel".equals(formatType) && FormFieldComEnum.EXTEND_LEVEL.getKey().equals(inputType)){
					tList.add(field);
				}else if("select".equals(formatType) && ( FormFieldComEnum.RADIO.getKey().equals(inputType)
									|| FormFieldComEnum.SELECT.getKey().equals(inputType) ) ){
					tList.add(field);
				}else if("image".equals(formatType) && ( FormFieldComEnum.EXTEND_IMAGE.getKey().equals(inputType)
						|| "barcode".equals(inputType) ) ){
					tList.add(field);
				}else if("flowTitle".equals(formatType) && fieldBean.getFormRelation() != null && "flowName".equals(fieldBean.getFormRelation().getToRelationAttr())){
					tList.add(field);
				}else if(inputType.equals(formatType)){
					tList.add(field);
				}
			}
		}
		return tList;
	}
	
	/**
	 * 设置自由排版--表单元素
	 */
	public ModelAndView selectFormField4Portal(HttpServletRequest request, HttpServletResponse response) throws BusinessException{
		ModelAndView mav = new ModelAndView("cap4/form/component/selectFormField4CAP4");
		// singleBoardId must have the form formId|queryId. The pipe is escaped because split takes
		// a regex; a missing part throws ArrayIndexOutOfBoundsException and non-numeric text
		// throws NumberFormatException.
		String singleBoardId = request.getParameter("singleBoardId");
		Long formId = Long.parseLong(singleBoardId.split("\\|")[0]);
		Long queryId = Long.parseLong(singleBoardId.split("\\|")[1]);
		String selectType = ReqUtil.getString(request, "selectType");
		// Unlike the other handlers, this loads the form through getForm rather than the editing
		// copy.
		FormBean formBean = cap4FormManager.getForm(formId);	
		
		String extParams = ReqUtil.getString(request, "extParams");
		// extParams goes into the thread context before the component filters run, so it is in
		// place while they execute.
		AppContext.putThreadContext("extParams", extParams);
		// selectType picks the ComponentLeft2Right implementation that decides which fields and
		// system variables are listed for the portal query.
		ComponentLeft2Right left2Right = Left2RightUtil.get(selectType);
		mav.addObject("fieldList", left2Right.filterFieldList4Portal(formBean, queryId));
		mav.addObject("sysList", left2Right.filterSystemVarList4Portal(formBean, queryId));
		return mav;
	}
	
	/**
	 * Builds the default-value choices for one field on the bind design page; for any other
	 * pageFrom it renders with only urlPage set to false.
	 */
	public ModelAndView formInputChooseRename(HttpServletRequest request,HttpServletResponse response) throws Exception{
		ModelAndView mav = new ModelAndView("cap4/form/component/forminputchooserename");
		//需要判断 是否要显示系统变量
		String fieldName = ReqUtil.getString(request,"fieldName");
		String pageFormFlag=ReqUtil.getString(request, "pageFrom");
		if("bindDesign".equals(pageFormFlag)){
			//拼装数据源数据
	        if(!fieldName.startsWith("field")){
	        	if("start_member_id".equals(fieldName)){
	        		List<String[]> memberSys =new ArrayList<String[]>();
	        		memberSys.add(new String[]{FormulaEnums.FormulaVar.org_currentUserId.getKey(),FormulaEnums.FormulaVar.org_currentUserId.getText()});
	        		memberSys.add(new String[]{CustomSelectEnums.SystemVar4CustomSelect.org_currentUserDeptManagerId.getKey(),
	        							CustomSelectEnums.SystemVar4CustomSelect.org_currentUserDeptManagerId.getText()});
	        		memberSys.add(new String[]{CustomSelectEnums.SystemVar4CustomSelect.org_currentUserSuperiorDeptManagerId.getKey(),
	        							CustomSelectEnums.SystemVar4CustomSelect.org_currentUserSuperiorDeptManagerId.getText()});
	        		mav.addObject("systemVarList", memberSys);
	        		mav.addObject("inputType", "member");
	        		mav.addObject("pageFrom", "bindDesign");
	        	}
				if("start_date".equals(fieldName) || "modify_date".equals(fieldName)){
					mav.addObject("inputType", "date");
					mav.addObject("pageFrom", "bindDesign");
				}
				mav.addObject("urlPage", false);
				return mav;
			}
			// Only the editing copy is consulted here, with no cache fallback. The field is looked
			// up by name, and customSelectDefaultValue returns lists keyed by category, of which
			// data_system feeds the page.
			Long formId = ReqUtil.getLong(request,"formId");
			FormBean fb = cap4FormManager.getEditingForm(formId);
			FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
			Map<String,List<String[]>> returnMap=cap4FormAuthDesignManager.customSelectDefaultValue(ffb.getInputTypeEnum(), ffb.getExternalType());
			String inputType = ffb.getInputType();
			Integer externalType = ffb.getExternalType();
			String fieldType = ffb.getFieldType();	
			FormFieldComEnum inputTypeEnum = ffb.getInputTypeEnum();
			
			List<FormFieldBean> sameTypeFields = new ArrayList<FormFieldBean>();
			// Date and datetime fields also get the other fields of the same type, with this field
			// removed by id through the iterator so the removal does not break the iteration.
			if (FormFieldComEnum.EXTEND_DATE == inputTypeEnum || FormFieldComEnum.EXTEND_DATETIME == inputTypeEnum) {
				sameTypeFields = fb.getFieldsByType(inputTypeEnum);
				//过滤掉本字段
				Iterator<FormFieldBean> iter = sameTypeFields.iterator();
				while(iter.hasNext()){
					FormFieldBean f = iter.next();
					if (ffb.getId().equals(f.getId()))
						iter.remove();
				}
				mav.addObject("sameTypeFields", sameTypeFields);
			}
			
			List<String[]> dataSys = returnMap.get("data_system");
			// Because && binds tighter than ||, text, textarea and lable qualify whatever their
			// storage type, while exchangetask and querytask qualify only when stored as VARCHAR.
			if(FormFieldComEnum.TEXT.getKey().equals(inputType) || FormFieldComEnum.TEXTAREA.getKey().equals(inputType) || "lable".equals(inputType)
					|| "exchangetask".equals(inputType) && "VARCHAR".equals(fieldType) || "querytask".equals(inputType) && "VARCHAR".equals(fieldType)){
				//数据源数据去掉包含"*ID"字段
				List<String[]> disDataSys =new ArrayList<String[]>();
				// A null or empty data_system yields an empty list here, not null. Each entry is a
				// key/text pair, and any entry whose text contains ID is dropped.
				if(null == dataSys || dataSys.size() ==0){}
				else {
					for (String[] data : dataSys) {
						if (!data[1].contains("ID"))
							disDataSys.add(data);
					}
				}
				mav.addObject("systemVarList",disDataSys);
			}else{
				//把转换后的数据源返给页面
				mav.addObject("systemVarList",dataSys);
			}
			// Adding systemVarList again replaces the earlier value, so DECIMAL text or lable
			// fields see only the four date_dec variables.
			if(("text".equals(inputType) || "lable".equals(inputType)) && "DECIMAL".equals(ffb.getFieldType())){
				//并且是数据库的decimal 不是小数字段是不能用的 加入这四个
				mav.addObject("systemVarList",getDecimalSystemVar());
			}
			if("urlPage".equals(ffb.getFormatType())){
				mav.addObject("urlPage", true);
			}else{
				mav.addObject("urlPage", false);
			}
			// Task fields are shown as a plain input that matches their storage: VARCHAR and
			// DECIMAL as text, TIMESTAMP as date, DATETIME as datetime. DECIMAL also switches to
			// the four date_dec variables, and other storage types keep the task input type.
			if("querytask".equals(inputType) || "exchangetask".equals(inputType)){
				if("VARCHAR".equals(fieldType)) inputType = "text";
				if("DECIMAL".equals(fieldType)){
					inputType = "text";
					//4个系统变量
					mav.addObject("systemVarList", getDecimalSystemVar());
				}
				if("TIMESTAMP".equals(fieldType)) inputType = "date";
				if("DATETIME".equals(fieldType)) inputType = "datetime";
			}
			
			// The model receives the remapped inputType alongside the field's unmapped storage
			// type, digit count and length.
			mav.addObject("inputType", inputType);
			mav.addObject("externalType", externalType);
			mav.addObject("fieldType", fieldType);
			mav.addObject("digitNum", ffb.getDigitNum());
			mav.addObject("fieldLength", ffb.getFieldLength());
			mav.addObject("pageFrom", ReqUtil.getString(request, "pageFrom"));
		}
		else{
			mav.addObject("urlPage", false);
		}
		return mav;
	}
	/**
	 * Returns key/text pairs for the four date_dec formula variables in year, season, month, day
	 * order, as a new list on each call.
	 */
	private List<String[]> getDecimalSystemVar(){
		List<String []> dataSystem = new ArrayList<String[]>();
		dataSystem.add(new String []{FormulaEnums.FormulaVar.date_dec_thisYear.getKey(),FormulaEnums.FormulaVar.date_dec_thisYear.getText()});
		dataSystem.add(new String []{FormulaEnums.FormulaVar.date_dec_thisSeason.getKey(),FormulaEnums.FormulaVar.date_dec_thisSeason.getText()});
		dataSystem.add(new String []{FormulaEnums.FormulaVar.date_dec_thisMonth.getKey(),FormulaEnums.FormulaVar.date_dec_thisMonth.getText()});
		dataSystem.add(new String []{FormulaEnums.FormulaVar.date_dec_thisDay.getKey(),FormulaEnums.FormulaVar.date_dec_thisDay.getText()});
		return dataSystem;
	}
	
	public ModelAndView formInputChooseSort(HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		// Renders the sort dialog with no model data.
		ModelAndView mav = new ModelAndView("cap4/form/component/forminputchoosesort");
		return mav;
	}
	
	public ModelAndView dateTimeFieldSetting(HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		ModelAndView mav = new ModelAndView("cap4/form/component/dateTimeFieldSetting");
		String inputType = request.getParameter("inputType");
		String fieldType = request.getParameter("fieldType");
		//拼装 日期系统变量
		CustomSelectEnums.DateTime4CustomSelect[] dateTimes = CustomSelectEnums.DateTime4CustomSelect.getDateTimeVars();
		List<String[]> dateVarList = new ArrayList<String []>();
		for(CustomSelectEnums.DateTime4CustomSelect fv : dateTimes){
			if(fv.getKey().startsWith("date_")){
				dateVarList.add(new String[]{fv.getKey(),fv.getText(),"true"});
			}
		}
		mav.addObject("dateVarList",dateVarList);
		mav.addObject("inputType", inputType);
		mav.addObject("fieldType", fieldType);
		return mav;
	}

	
	public ModelAndView userDef4DateTime(HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		ModelAndView mav = new ModelAndView("cap4/form/component/userDef4DateTime");
		String inputType = request.getParameter("inputType");
		String fieldType = request.getParameter("fieldType");
		//拼装 日期系统变量
		CustomSelectEnums.DateTime4CustomSelect[] dateTimes = CustomSelectEnums.DateTime4CustomSelect.getDateTimeVars();
		List<String[]> dateVarList = new ArrayList<String []>();
		for(CustomSelectEnums.DateTime4CustomSelect fv : dateTimes){
			if(fv.getKey().startsWith("date_")){
				dateVarList.add(new String[]{fv.getKey(),fv.getText(),"true"});
			}
		}
		mav.addObject("dateVarList",dateVarList);

		// The same list object is exposed under both names, so both start with identical contents
		// and a change to one shows in the other.
		mav.addObject("existDateVarList", dateVarList);
		mav.addObject("inputType", inputType);
		mav.addObject("fieldType", fieldType);
		return mav;
	}
	
	public CAP4FormManager getCap4FormManager() {
		return cap4FormManager;
	}

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public SerialNumberManager getSerialNumberManager() {
		return serialNumberManager;
	}

	public void setSerialNumberManager(SerialNumberManager serialNumberManager) {
		this.serialNumberManager = serialNumberManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public EnumManager getEnumManagerNew() {
		return enumManagerNew;
	}

	public void setEnumManagerNew(EnumManager enumManagerNew) {
		this.enumManagerNew = enumManagerNew;
	}

	public CAP4FormBindDesignManager getCap4FormBindDesignManager() {
		return cap4FormBindDesignManager;
	}

	public void setCap4FormBindDesignManager(
			CAP4FormBindDesignManager cap4FormBindDesignManager) {
		this.cap4FormBindDesignManager = cap4FormBindDesignManager;
	}

	public void setCap4FormAuthDesignManager(
			CAP4FormAuthDesignManager cap4FormAuthDesignManager) {
		this.cap4FormAuthDesignManager = cap4FormAuthDesignManager;
	}
}
