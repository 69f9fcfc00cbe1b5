/*
 * Converts a form's table and field definitions to and from a nested map for form export and
 * import, and rewrites formula references after import. Export stores the form's field export map
 * under "fieldInfo". Import reads the main table from "front_formmain" and any sub tables from
 * "formsons", builds FormTableBean and FormFieldBean objects, and appends them to the form. New
 * field IDs, enum IDs, relation IDs and the field-name map all flow through the shared
 * BusinessDataBean. redirectForm tags each check-rule and field-condition formula with a
 * "formField_" location, and mergeRedirectData later uses that prefix to apply old-to-new
 * replacements.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCustomCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnum;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表单导出-业务层-分解字段信息
 *
 */
public class BusinessFormExportManager4FormField extends AbstractBusinessFormExportManager {

	/**新枚举*/
	private EnumManager enumManagerNew;
	/**
	 * Field cache consulted only when IDs are not reset, to see whether an imported field ID
	 * already exists here.
	 */
	private CAP4FormCacheManager cap4FormCacheManager;
	
	@Override
	public String getKey() {
		return null;
	}

	@Override
	public Integer getSort() {
		return 1;
	}
	
	@Override
	public void exportData(FormBean fb, BusinessDataBean businessDataBean, Map<String, Object> formDataMap) throws BusinessException {
		// Stored under "fieldInfo", the same key importData reads back.
		formDataMap.put("fieldInfo", fb.getFieldInfo4export(businessDataBean));		
	}
	
	@Override
	public void importData(FormBean fb, BusinessDataBean businessDataBean, Map<String, Object> formDataMap) throws BusinessException {
		// The map must hold "fieldInfo", and that map must hold "front_formmain"; the casts are
		// unchecked.
		Map<String, Object> fieldInfo = (Map<String, Object>) formDataMap.get("fieldInfo");
		
		Map<String, Object> formMainInfo = (Map<String, Object>) fieldInfo.get("front_formmain");
		//导出的主表信息
		FormTableBean mainTableBean = new FormTableBean();
		importTableInfo(fb, mainTableBean, businessDataBean, formMainInfo);
		fb.getTableList().add(mainTableBean);
		
		List<Map<String, Object>> formsonInfos = (List<Map<String, Object>>)fieldInfo.get("formsons");
		// A missing or empty "formsons" list means only the main table is imported.
		if(null != formsonInfos && formsonInfos.size()>0){
			for(Map<String, Object> formsonInfo : formsonInfos){
				//导出的子表信息
				FormTableBean subTableBean = new FormTableBean();
				subTableBean.setOwnerTable(mainTableBean.getTableName());
				importTableInfo(fb, subTableBean, businessDataBean, formsonInfo);
				fb.getTableList().add(subTableBean);
			}
		}	
	}
	
	private void importTableInfo(FormBean fb, FormTableBean formTableBean, BusinessDataBean businessDataBean, Map<String, Object> mainInfo) throws BusinessException {
		String tempTableName = (String)mainInfo.get("tableName");
		String tempDisplay = (String)mainInfo.get("display");
		String tempTableType = (String)mainInfo.get("tableType");
		String frontTabName = (String)mainInfo.get("frontTableName");
		// The exported table name is swapped for its counterpart in the old-to-new string map; the
		// exported name itself is never stored on the bean.
		String newTableName = businessDataBean.getOldAndNewStringMap().get(tempTableName);
		// Keeps the exported table ID when present (number or string, via toString), otherwise
		// generates a fresh UUIDLong.
		Long id = mainInfo.get("id") == null ? UUIDLong.longUUID() : Long.valueOf(mainInfo.get("id").toString());
		formTableBean.setId(id);		
		formTableBean.setTableName(newTableName);
		formTableBean.setDisplay(tempDisplay);
		formTableBean.setTableType(tempTableType);
		formTableBean.setFrontTableName(frontTabName);
		
		List<Map<String, Object>> fieldInfoList = (List<Map<String, Object>>)mainInfo.get("fieldInfo");
		for(Map<String, Object> fieldInfo : fieldInfoList){
			FormFieldBean fieldBean = new FormFieldBean();
			// Owner table data is set before importFieldInfo because the enum display entry built
			// there reads the owner table display.
			fieldBean.setOwnerTableName(formTableBean.getTableName());
			fieldBean.setOwnerTableDisplay(formTableBean.getDisplay());
			fieldBean.setOwnerTableIndex(formTableBean.getTableIndex());
			
			importFieldInfo(fb, fieldBean, businessDataBean, fieldInfo);
			// Constant fields still go through importFieldInfo (IDs generated, name mapping
			// recorded) but are not added to the table.
			if(fieldBean.isConstantField()){
				continue;
			}
			formTableBean.addFormField(fieldBean);
		}
	}

	/**
	 * 根据导出的字段信息填充字段对象
	 */
	private void importFieldInfo(FormBean fb, FormFieldBean formFieldBean, BusinessDataBean businessDataBean, Map<String, Object> fieldInfo) throws BusinessException {
		String tempId = (String)fieldInfo.get("id");
		// "id" must be a string holding a long, or parseLong throws NumberFormatException.
		Long oldFieldId = Long.parseLong(tempId);
		if(businessDataBean.isResetId()) {
			formFieldBean.setId(businessDataBean.genNewIdByOldId(oldFieldId));
		} else {
			// Without an ID reset, the conflict flag tells the ID generator whether a field with
			// the old ID already exists in the cache.
			FormFieldBean oldFieldBean = cap4FormCacheManager.getField(oldFieldId);
			boolean conflict = false;
			if(oldFieldBean != null) {
				conflict = true;
			}
			formFieldBean.setId(businessDataBean.genNewIdByOldId(oldFieldId, conflict, false));
		}

		
		String tempName = (String)fieldInfo.get("name");
		formFieldBean.setName(tempName);
		String tempDisplay = (String)fieldInfo.get("display");
		// A null display becomes "", which is also what the enum error message and enum display
		// detail show.
		tempDisplay = tempDisplay==null ? "" : tempDisplay;
		formFieldBean.setDisplay(tempDisplay);		
		String tempFieldType = (String)fieldInfo.get("fieldType");
		formFieldBean.setFieldType(tempFieldType);
		String tempType = (String)fieldInfo.get("type");
		formFieldBean.setInputType(tempType);
		String tempFormatType = (String)fieldInfo.get("formatType");
		tempFormatType = tempFormatType==null ? "" : tempFormatType;
		formFieldBean.setFormatType(tempFormatType);
		// For application exports into a non-flow form, flow-opinion fields are turned into plain
		// textareas with no format type.
		if (BusinessEnums.ExportType.APPLICATION.getKey().equals(businessDataBean.getFrom())) {
			if (!fb.isFlowForm() && FormFieldComEnum.FLOWDEALOPITION == formFieldBean.getInputTypeEnum()) {
				formFieldBean.setInputType(FormFieldComEnum.TEXTAREA.getKey());
				formFieldBean.setFormatType("");
			}
		}
		String tempFieldLength = (String)fieldInfo.get("fieldLength");
		if(null != tempFieldLength && Strings.isNotBlank(tempFieldLength)){
			// A "precision,scale" value such as "18,2" gives field length "18" and digit count
			// "2"; a value without a comma sets only the length.
			if(tempFieldLength.contains(",")){
				String[] lengthInfo = tempFieldLength.split(",");
				formFieldBean.setFieldLength(lengthInfo[0]);
				formFieldBean.setDigitNum(lengthInfo[1]);
			}else{
				formFieldBean.setFieldLength(tempFieldLength);
			}			
		}
		String tempDesc = (String)fieldInfo.get("desc");
		formFieldBean.setDesc(tempDesc);
		String tempPlaceHolder = (String)fieldInfo.get("placeHolder");
		formFieldBean.setPlaceHolder(tempPlaceHolder);
		String tempMaxImgSize = (String)fieldInfo.get("maxImgSize");
		// Image fields take the exported max size, or 1 when the value is null or blank.
		if(FormFieldComEnum.EXTEND_IMAGE.equals(formFieldBean.getInputTypeEnum())){
			if(!StringUtil.checkNull(tempMaxImgSize)){//防止空指针
				formFieldBean.setMaxImgSize(Integer.parseInt(tempMaxImgSize));
			}else{
				formFieldBean.setMaxImgSize(1);
			}			
		}
		//如果是枚举字段，则去重新定向一下枚举的ID
		String tempEnumInfo = (String)fieldInfo.get("enumInfo");
		if(formFieldBean.isEnumField()){
			formFieldBean.setEnumParams(tempEnumInfo);
			// getEnumId is read only after the exported enum params are applied; an ID of 0 skips
			// redirection.
			if(formFieldBean.getEnumId() != 0L){
				CtpEnum ctpEnum = this.enumManagerNew.getEnum(formFieldBean.getEnumId());
				boolean needRedirect = true;
				// Only an existing enum of type 1 keeps its ID; any other type, or an enum not
				// found locally, is looked up in the old-to-new enum map keyed by the old ID as a
				// string.
				if(ctpEnum != null && ctpEnum.getEnumtype() == 1){//枚举类型为1时不需要重定向
					needRedirect = false;
				}
				if(needRedirect){//需要重新定向一下Id
					String newEnumId = businessDataBean.getEnumMapOld2New().get(String.valueOf(formFieldBean.getEnumId()));
					// A blank mapping aborts the import with a BusinessException naming the form
					// and the field display.
					if(Strings.isBlank(newEnumId)){//找不到对应的新枚举ID时报错
						throw new BusinessException("【"+fb.getFormName()+"】表单中的"+"【"+tempDisplay+"】字段枚举有问题，请在导出该表单的环境检查并重新设置一下，然后再导出！");
					}
					formFieldBean.setEnumId(Long.parseLong(newEnumId));
				}
			}
			
			// Application exports record the form name, enum name and "[table display]field
			// display", for example "[Main]Status", for later display.
			if (BusinessEnums.ExportType.APPLICATION == businessDataBean.getExportType()){
				CtpEnum ctpEnum = businessDataBean.getCtpEnumById(formFieldBean.getEnumId());
				if (ctpEnum != null){
					Map<String, String> enumInfo4Display = new HashMap<String, String>(3);
					enumInfo4Display.put("formName", fb.getFormName());
					enumInfo4Display.put("enumName", ctpEnum.getEnumname());
					String showFieldInfo = "[" + formFieldBean.getOwnerTableDisplay() + "]" + formFieldBean.getDisplay();
					enumInfo4Display.put("fieldName", showFieldInfo);
					businessDataBean.addEnumDetail4Display(enumInfo4Display);
				}
			}
		}
		// Relation data is imported only when the map is present and non-empty.
		Map<String, Object> relationInfo = (Map<String, Object>)fieldInfo.get("relationInfo");
		if(null != relationInfo && relationInfo.size()>0){
			importRelationInfo(formFieldBean, businessDataBean, relationInfo);
		}
		if(formFieldBean.isCustomerCtrl()) {
			// A valid custom control receives customParam when present and then imports its own
			// extra data; otherwise the field falls back to plain text with an empty parameter.
			FormFieldCustomCtrl formFieldCustomCtrl = FormFieldUtil.getCustomCtrlByKey(formFieldBean.getInputType());
			if(formFieldCustomCtrl != null && formFieldCustomCtrl.isValid()){
				String tempCustomParam = (String)fieldInfo.get("customParam");
				if(null != tempCustomParam){
					formFieldBean.setCustomParam(tempCustomParam);
				}
				formFieldCustomCtrl.importExtInfo(fb, formFieldBean, businessDataBean, fieldInfo);
			}else{
				formFieldBean.setInputType(FormFieldComEnum.TEXT.getKey());
				formFieldBean.setCustomParam("");
			}
		}
		
		// Key is "<formId>_<newFieldId>", for example form 10 and field 25 give "10_25", mapped to
		// the field name.
		String mappingKey = String.valueOf(fb.getId()+"_"+ formFieldBean.getId());
		businessDataBean.addFieldBeanMap(mappingKey, formFieldBean.getName());//记录字段ID与字段名称的映射
	}
	
	private void importRelationInfo(FormFieldBean formFieldBean, BusinessDataBean businessDataBean, Map<String, Object> relationInfo){
		FormRelation formRelation = new FormRelation();
		
		// "id" and "fromrelationobj" are required numeric strings; the remaining keys are
		// optional.
		Long oldId = Long.parseLong((String)relationInfo.get("id"));
		// The relation ID uses the three-argument generator with conflict false and the last flag
		// true, unlike the object IDs below.
		Long newId = businessDataBean.genNewIdByOldId(oldId, false, true);
		formRelation.setId(newId);
		String tempFromRelationObj = (String)relationInfo.get("fromrelationobj");
		Long tempFormRelationObjId = Long.parseLong(tempFromRelationObj);
		formRelation.setFromRelationObj(businessDataBean.genNewIdByOldId(tempFormRelationObjId));
		String tempFromrelationattr = (String)relationInfo.get("fromrelationattr");
		formRelation.setFromRelationAttr(tempFromrelationattr);
		String tempTorelationobjtype = (String)relationInfo.get("torelationobjtype");
		// Integer type codes are parsed only when the string is non-empty, so absent values leave
		// the relation's defaults.
		if(!StringUtil.checkNull(tempTorelationobjtype)){
			formRelation.setToRelationObjType(Integer.parseInt(tempTorelationobjtype));
		}
		String tempTorelationobj = (String)relationInfo.get("torelationobj");
		// The target object ID, like the source object ID, is mapped from old to new through the
		// ID generator.
		if(!StringUtil.checkNull(tempTorelationobj)){
			Long tempTorelationObjId = Long.parseLong(tempTorelationobj);
			formRelation.setToRelationObj(businessDataBean.genNewIdByOldId(tempTorelationObjId));
		}		
		String tempTorelationattrtype = (String)relationInfo.get("torelationattrtype");
		if(!StringUtil.checkNull(tempTorelationattrtype)){
			formRelation.setToRelationAttrType(Integer.parseInt(tempTorelationattrtype));
		}		
		String tempTorelationattr = (String)relationInfo.get("torelationattr");
		formRelation.setToRelationAttr(tempTorelationattr);
		String tempViewattr = (String)relationInfo.get("viewattr");
		formRelation.setViewAttr(tempViewattr);
		
		String tempVersion = (String)relationInfo.get("version");
		formRelation.setVersion(tempVersion);
		
		formFieldBean.setFormRelation(formRelation);
	}
	
	@Override
	public void redirectForm(FormBean formBean, BusinessRedirectDataBean businessRedirectDataBean,
			BusinessDataBean businessDataBean) throws BusinessException {
		// Holds form, type, location and detail shared by every formula; each formula gets its own
		// copy, so later per-field changes to detail do not reach maps already handed out.
		Map<String,String> valueShareMap = new HashMap<String, String>();
		valueShareMap.put("form", formBean.getFormName());
		// This prefix must match the startsWith check in mergeRedirectData, or redirected values
		// are never applied.
		String locationType = "formField_"; 
		//校验公式
		List<FormConditionActionBean> checkRuleList = formBean.getCheckRuleList();
		if(Strings.isNotEmpty(checkRuleList)){
			valueShareMap.put("type", "校验规则");
			valueShareMap.put("location", "");
			valueShareMap.put("detail", "");
			for(FormConditionActionBean conditionBean:checkRuleList){
				FormFormulaBean formulaBean = conditionBean.getConditionFormulaBean();
				if(formulaBean!=null){//条件公式
					Map<String,String> valueMap = new HashMap<String, String>();
					valueMap.putAll(valueShareMap);
					// Location is "formField_<conditionId>_<formulaId>", for example
					// "formField_7_42"; condition and action formulas of one rule differ only by
					// formula ID.
					FormDesignUtil.redirectFormulaBean(formBean.getId() 
							, locationType+conditionBean.getId()+"_"+formulaBean.getFormulaId()
							, formulaBean, businessRedirectDataBean, valueMap, BusinessRedirectResultBean4Form.class);
				}
				//动作公式
				formulaBean = conditionBean.getActionFormulaBean();
				if(formulaBean!=null){
					Map<String,String> valueMap = new HashMap<String, String>();
					valueMap.putAll(valueShareMap);
					FormDesignUtil.redirectFormulaBean(formBean.getId() 
							, locationType+conditionBean.getId()+"_"+formulaBean.getFormulaId()
							, formulaBean, businessRedirectDataBean, valueMap, BusinessRedirectResultBean4Form.class);
				}
			}
		}
		
		// Type and location are set once for all fields, while detail is overwritten per field
		// with a main or detail table label.
		valueShareMap.put("type", "控件属性");
		valueShareMap.put("location", "计算公式");
		//计算公式变更 将字段属性规则对应的计算公式绑定字段更新
		for(FormFieldBean fieldBean : formBean.getAllFieldBeans()){
			if(Strings.isNotEmpty(fieldBean.getFormConditionList())){
				if (fieldBean.isMasterField()) {
					valueShareMap.put("detail", "[数据域][" + ResourceUtil.getString("form.main.table.label") + "]" + fieldBean.getDisplay());
				} else {
					valueShareMap.put("detail", "[数据域][" + ResourceUtil.getString("form.detail.table.label") + "]" + fieldBean.getDisplay());
				}
				for(FormConditionActionBean fieldCondition : fieldBean.getFormConditionList()){
					FormFormulaBean formulaBean = fieldCondition.getConditionFormulaBean();
					if(formulaBean!=null){//条件公式
						Map<String,String> valueMap = new HashMap<String, String>();
						valueMap.putAll(valueShareMap);
						FormDesignUtil.redirectFormulaBean(formBean.getId(),
								locationType+fieldCondition.getId()+"_"+formulaBean.getFormulaId().toString(), 
								formulaBean, businessRedirectDataBean, valueMap, BusinessRedirectResultBean4Form.class);
					}
					//动作公式
					formulaBean = fieldCondition.getActionFormulaBean();
					if(formulaBean!=null){
						Map<String,String> valueMap = new HashMap<String, String>();
						valueMap.putAll(valueShareMap);
						FormDesignUtil.redirectFormulaBean(formBean.getId(),
								locationType+fieldCondition.getId()+"_"+formulaBean.getFormulaId().toString(), 
								formulaBean, businessRedirectDataBean, valueMap, BusinessRedirectResultBean4Form.class);
					}
				}
			}
		}
		
	}
	
	@Override
	public void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, FormBean fb) throws BusinessException {
		// Only entries under "form" are considered; a null or empty list leaves the form
		// unchanged.
		List<Map<String, Object>> redirectMapList = redirectData.get("form");
		if(Strings.isEmpty(redirectMapList)){
			return;
		}
		for (Map<String, Object> orgMap : redirectMapList) {
			String location = orgMap.get("location").toString();
			if(!location.startsWith("formField_")){
				continue;
			}
			// After stripping the prefix, the remaining "<conditionId>_<formulaId>" is offered
			// with every check rule and field condition so the matching formula can be updated.
			location = location.replace("formField_", "");
			String oldValue = orgMap.get("oldValue").toString();
			String newValue = orgMap.get("newValue").toString();
			// Only the second element returned by splitRole4OrgRedirect is used as the replacement
			// value.
			newValue = FormDesignUtil.splitRole4OrgRedirect(newValue)[1];
			List<FormConditionActionBean> checkRuleList = fb.getCheckRuleList();
			if(Strings.isNotEmpty(checkRuleList)){
				for (FormConditionActionBean conditionBean : checkRuleList) {
					FormDesignUtil.updateFormula4Redirect(location, conditionBean, oldValue, newValue, fb);
				}
			}
			//字段属性公式变更
			for (FormFieldBean fieldBean : fb.getAllFieldBeans()) {
				if(Strings.isNotEmpty(fieldBean.getFormConditionList())){
					for (FormConditionActionBean fieldCondition : fieldBean.getFormConditionList()) {
						FormDesignUtil.updateFormula4Redirect(location, fieldCondition, oldValue, newValue, fb);
					}
				}
			}
		}
	}

	/**
	 * Must be injected before importing enum fields with a non-zero enum ID.
	 */
	public void setEnumManagerNew(EnumManager enumManagerNew) {
		this.enumManagerNew = enumManagerNew;
	}

	/**
	 * Must be injected before importing when IDs are not reset, since the conflict check reads
	 * this cache.
	 */
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

}
