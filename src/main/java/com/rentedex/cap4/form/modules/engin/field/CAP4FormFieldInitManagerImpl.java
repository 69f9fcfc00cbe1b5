/*
 * Builds a form's table and field beans from the JSON field definition stored on its form
 * definition, and registers them in the form cache. initDefinitionAttr parses the JSON, takes the
 * main table followed by the subtables, and passes each to initFormTable with its position as
 * index. initFormTable checks the required table keys, throwing BusinessException when one is
 * missing. It turns each field map into a bean through initFormField, which returns null for
 * constant fields so they are dropped. Field beans also pick up formula conditions and relations
 * that must already be in the cache, and each kept table and field is added to the cache.
 */
package com.rentedex.cap4.form.modules.engin.field;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.engin.base.formBase.CAP4FormDefinitionInitManager;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;

/**
 * 字段定义信息初始化
 *
 * @namespace com.rentedex.cap4.form.modules.engin.field.CAP4FormFieldInitManagerImpl.java
 */

public class CAP4FormFieldInitManagerImpl implements CAP4FormDefinitionInitManager{

	private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormFieldInitManagerImpl.class);

	/**
	 * Shared by the whole build: tables, fields, formula conditions and relations are read from or
	 * written to it. It must therefore be injected before initDefinitionAttr runs.
	 */
	private CAP4FormCacheManager cap4FormCacheManager;

	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	@Override
	public void initDefinitionAttr(FormBean formBean, CAPFormDefinition formDefinition) throws BusinessException {
		//字段定义信息
		if(Strings.isNotEmpty(formDefinition.getFieldInfo())) {
			Map<String, Object> fieldInfo = (Map<String, Object>) JSONUtil.parseJSONString(formDefinition.getFieldInfo()) ;
			//主表
			Map<String, Object> masterTableInfo = (Map<String, Object>) fieldInfo.get("front_formmain");
			//子表
			List<Map<String, Object>> subInfos = (List<Map<String, Object>>) fieldInfo.get("formsons");

			// The main table goes first so it gets index 0, and subtables follow as 1, 2 and so
			// on. A missing formsons key makes addAll throw NullPointerException. A missing
			// front_formmain reaches initFormTable as null and raises a BusinessException.
			List<Map<String, Object>> tableInfoMaps = new ArrayList<Map<String, Object>>();
			tableInfoMaps.add(masterTableInfo);
			tableInfoMaps.addAll(subInfos);
			int index = 0;
			for (Map<String, Object> tableInfoMap : tableInfoMaps) {
				FormTableBean tableBean = initFormTable(tableInfoMap,formBean.getId(),index);
				index = index+1;
				// Each table is registered in the cache under its table name and form id before it
				// is appended to the form's own table list.
				cap4FormCacheManager.addTable(tableBean.getTableName(),tableBean, formBean.getId());
				formBean.getTableList().add(tableBean);
			}

		}
	}

	@SuppressWarnings("unchecked")
	FormTableBean initFormTable(Map<String, Object> tableInfo,Long formId,int tableIndex) throws BusinessException{
		if(tableInfo==null){
			throw new BusinessException("Table信息没有传入");
		}
		FormTableBean tempFormTableBean=new FormTableBean();
		// A missing id, or an id of 0, leaves the bean id unset. Any other value is parsed from
		// its string form with Long.valueOf.
		Long id=tableInfo.get("id")==null?0L:Long.valueOf(tableInfo.get("id").toString());
		if(!id.equals(0L)) {
			tempFormTableBean.setId(id);
		}
		// tableName, frontTableName, tableType, ownerTable and fieldInfo are required, and any
		// missing one stops the build with a BusinessException. display is optional.
		String tableName=(String)tableInfo.get("tableName");
		if(tableName==null){
			throw new BusinessException("Table 的 name 属性未定义");
		}
		tempFormTableBean.setTableName(tableName);
		String frontTableName=(String)tableInfo.get("frontTableName");
		if(frontTableName==null){
			throw new BusinessException("Table 的 frontTableName 属性未定义");
		}
		tempFormTableBean.setFrontTableName(frontTableName);
		String display=(String)tableInfo.get("display");
		if(display!=null){
			tempFormTableBean.setDisplay(display);
		}
		String tableType=(String)tableInfo.get("tableType");
		if(tableType==null){
			throw new BusinessException("Table 的 tabletype 属性未定义");
		}
		tempFormTableBean.setTableType(tableType);
		String ownerTable=(String)tableInfo.get("ownerTable");
		if(ownerTable==null){
			throw new BusinessException("Table 的 ownerTable 属性未定义");
		}
		tempFormTableBean.setOwnerTable(ownerTable);
		List<Map<String, Object>> fieldInfoMaps=(List<Map<String, Object>>)tableInfo.get("fieldInfo");
		if(fieldInfoMaps==null){
			throw new BusinessException("fieldInfo节点没有传入");
		}
		tempFormTableBean.setFormId(formId);
		tempFormTableBean.setTableIndex(tableIndex);
		FormFieldBean tempFieldBean;
		for (Map<String, Object> fitem : fieldInfoMaps) {
			// initFormField returns null for constant fields, which are skipped without touching
			// the cache.
			tempFieldBean=initFormField(fitem);
			if(null==tempFieldBean) {
				continue;
			}
			//获取字段公式设置信息
			tempFieldBean.setFormConditionList(cap4FormCacheManager.getFieldFormulaCondition(tempFieldBean.getId()));
			//组装字段描述信息
			tempFieldBean.setOwnerTableName(tempFormTableBean.getTableName());
			// The owner display is copied from the table and stays null when the table map had no
			// display entry.
			tempFieldBean.setOwnerTableDisplay(tempFormTableBean.getDisplay());
			tempFieldBean.setOwnerTableIndex(tableIndex);
			// This second isConstantField check keeps any constant field out of both the table and
			// the field cache.
			if(!tempFieldBean.isConstantField()) {
				tempFormTableBean.addFormField(tempFieldBean);
				cap4FormCacheManager.addField(tempFieldBean.getId(),tempFieldBean, formId);
			}
		}
		return tempFormTableBean;
	}

	/**
	 * 加载表单关联关系Bean
	 * @param relationId
	 * @return
	 * @throws BusinessException
	 */
	private FormRelation loadFormRelationBean(Long relationId) throws BusinessException {

		// Only the cache is consulted. A relation absent from the cached map, or a missing map,
		// gives null.
		ConcurrentMap<Long, FormRelation> relationMaps = cap4FormCacheManager.getRelations();
		if (relationMaps != null) {
			FormRelation formRelation = relationMaps.get(relationId);
			if (formRelation != null) {
				return formRelation;
			}
		}
		return null;
	}

	/**
	 * 字段信息初始化
	 * @param fieldInfo
	 * @return
	 * @throws BusinessException
	 */
	@SuppressWarnings("unchecked")
	private FormFieldBean initFormField(Map<String, Object> fieldInfo)
			throws BusinessException {
		if(fieldInfo==null){
			throw new BusinessException("字段定义信息没有传入！");
		}
		FormFieldBean tempFormFieldBean=new FormFieldBean();
		String name=(String)fieldInfo.get("name");
		if(name==null){
			throw new BusinessException("字段定义信息的name 属性未定义");
		}
		tempFormFieldBean.setName(name);
		//系统字段
		if(tempFormFieldBean.isConstantField()) {
			// The constant check runs right after the name is set, so such fields return before
			// id, type and the other keys are read.
			return null;
		}
		String idStr=(String)fieldInfo.get("id");
		if(idStr!=null){
			// When an id is given, it must be a numeric string, because Long.parseLong throws
			// NumberFormatException otherwise.
			tempFormFieldBean.setId(Long.parseLong(idStr));
		}
		String display=(String)fieldInfo.get("display");
		if(display!=null){
			tempFormFieldBean.setDisplay(display);
		}
		String desc=(String)fieldInfo.get("desc");
		if(desc!=null){
			tempFormFieldBean.setDesc(desc);
		}
		String inputType=(String)fieldInfo.get("type");
		if(inputType==null){
			throw new BusinessException("FieldInput 的 type 属性未定义");
		}
		tempFormFieldBean.setInputType(inputType);
		String formatType=(String)fieldInfo.get("formatType");
		if(formatType!=null){
			// For the flow opinion input type, the stored format is passed through
			// FormUtil.transOldFlowOption. Other types keep formatType exactly as given.
			if(tempFormFieldBean.getInputTypeEnum()==FormFieldComEnum.FLOWDEALOPITION){
				tempFormFieldBean.setFormatType(FormUtil.transOldFlowOption(formatType));
			}else{
				tempFormFieldBean.setFormatType(formatType);
			}
		}
		// customParam is read only for custom controls and ignored for every other input type.
		if(tempFormFieldBean.isCustomerCtrl()){
			String customParam = (String) fieldInfo.get("customParam");
			if(null!=customParam){
				tempFormFieldBean.setCustomParam(customParam);
			}
		}

		String fieldType = (String)fieldInfo.get("fieldType");
		// Constant fields have already returned above, so here fieldType is in effect required for
		// every field.
		if(!tempFormFieldBean.isConstantField() && fieldType==null){
			throw new BusinessException("FieldInput 的 fieldType 属性未定义");
		}
		tempFormFieldBean.setFieldType(fieldType);

		String fieldLength=(String)fieldInfo.get("fieldLength");
		// fieldLength is split at the comma into length and decimal places. For example, "18,2"
		// gives length 18 and 2 digits, and "20" gives length 20 and 0 digits. A null or blank
		// value sets neither.
		if(fieldLength !=null && Strings.isNotBlank(fieldLength)){
			String fl = fieldLength;
			//拆分小数位数
			if(fl.contains(",")){
				tempFormFieldBean.setFieldLength(fl.split(",")[0]);
				tempFormFieldBean.setDigitNum(fl.split(",")[1]);
			}else{
				tempFormFieldBean.setFieldLength(fl);
				tempFormFieldBean.setDigitNum("0");
			}
		}
		// Every field built here is marked nullable, whatever the definition map contains.
		tempFormFieldBean.setNull(true);
		String relationId=(String)fieldInfo.get("relationId");
		// The relation id is parsed as a long and resolved only from the cache, so an uncached
		// relation leaves the field's relation null.
		if(!StringUtil.checkNull(relationId)){
			tempFormFieldBean.setFormRelation(loadFormRelationBean(Long.parseLong(relationId)));
		}
		String enumInfo=(String)fieldInfo.get("enumInfo");
		if(!StringUtil.checkNull(enumInfo)){
			tempFormFieldBean.setEnumParams(enumInfo);
		}
		@SuppressWarnings("unused")
		String formulaInfo=(String)fieldInfo.get("formulaInfo");
		if(FormFieldComEnum.EXTEND_IMAGE.equals(tempFormFieldBean.getInputTypeEnum())){
			String maxImgSize = (String)fieldInfo.get("maxImgSize");
			if(!StringUtil.checkNull(maxImgSize)){
				tempFormFieldBean.setMaxImgSize(Integer.parseInt(maxImgSize));
			}else{
				// Image fields without maxImgSize get a size of 1. A given value must parse as an
				// int.
				tempFormFieldBean.setMaxImgSize(1);
			}
		}
		return tempFormFieldBean;
	}

	@Override
	public Integer getSort() {
		// Fixed sort value reported for this definition init step.
		return 1;
	}

}
