/*
 * Checks and rewrites a form's fields for the form-design engine. onFieldInfoChange acts only on
 * changes whose source is "maintenance". It searches the form's unique-field string, its check
 * rules, each field's inner relation mapping and each field's calculation conditions for the
 * changed field name, adding a tip for each hit found and clearing success if any is found.
 * formSaveAs gives every master and sub table field a new id through the save-as bean, re-points
 * inner relations at the form, renames serial numbers inside calculation formulas and rebuilds the
 * condition lists. After that it lets each field control run its own otherSave step.
 */
package com.rentedex.cap4.form.modules.engin.field;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormSaveAsBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCtrl;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormOperationBaseManager;
import com.rentedex.cap4.form.modules.serialNumber.CAP4SerialNumberManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.cap4.form.vo.ResultInfoVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CAP4FormOperationManager4Field extends CAP4FormOperationBaseManager {

	public Integer getSort() {
		return 1;
	}

	@Override
	public String getId() {
		return "field";
	}

	@Override
	public boolean externalBusiness() {
		return false;
	}

	@Override
	public boolean canUse() {
		return true;
	}

	@Override
	public boolean canUse4FormType(Enums.FormType formType) {
		return true;
	}

	@Override
	public ResultInfoVO onFieldInfoChange(FormBean formBean, Map<String, Object> param) throws BusinessException {
		// The result starts as a success; only the local flag, written back at the end, can turn
		// it false.
		ResultInfoVO resultInfoVO = new ResultInfoVO(true);
		//改变数据来源：
		String from = ParamUtil.getString(param, "from");
		//改变的字段名称
		String fieldName = ParamUtil.getString(param, "name");
		boolean success = true;
		// Any other source, null included, skips every check and returns success with no tips.
		if("maintenance".equals(from)){//维度修改的时候才提示
			//唯一性规则
			if(formBean.getUniqueFieldStr().contains(fieldName)){
				resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(),
						String.valueOf(formBean.getFormType()), "\u552f\u4e00\u6807\u8bc6", formBean.getFormName(),
						"\u552f\u4e00\u6807\u8bc6", formBean.getId().toString(), Enums.CheckCategory.FORM_VIEW.getKey()));
				success = false;
			}
			//校验规则
			List<FormConditionActionBean> checkRuleList = formBean.getCheckRuleList();
			if(checkRuleList!=null){
				// With exactly one rule only its action formula is inspected; condition formulas
				// are examined only when there are several rules.
				if(checkRuleList.size()==1){
					FormConditionActionBean checkRule = checkRuleList.get(0);
					if(checkRule.getActionFormulaBean().isInThisFormula(fieldName)){
						resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(),
								String.valueOf(formBean.getFormType()), "\u6821\u9a8c\u89c4\u5219", formBean.getFormName(),
								"\u6821\u9a8c\u89c4\u5219-\u666e\u901a\u6821\u9a8c", formBean.getId().toString(), Enums.CheckCategory.FORM_VIEW.getKey()));
						success = false;
					}
				}else{
					for(FormConditionActionBean checkRule:checkRuleList){
						if(checkRule.getConditionFormulaBean()!=null){//当条件不为空时校验高级
							if(checkRule.getConditionFormulaBean().isInThisFormula(fieldName)){
								resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(),
										String.valueOf(formBean.getFormType()), "\u6821\u9a8c\u89c4\u5219", formBean.getFormName(),
										"\u6821\u9a8c\u89c4\u5219-\u9ad8\u7ea7\u6821\u9a8c", formBean.getId().toString(), Enums.CheckCategory.FORM_VIEW.getKey()));
								success = false;
								// A hit in a condition ends the whole loop, so this rule's action
								// formula and all later rules go unchecked.
								break;
							}
						}
						if(checkRule.getActionFormulaBean().isInThisFormula(fieldName)){
							resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(),
									String.valueOf(formBean.getFormType()), "\u6821\u9a8c\u89c4\u5219", formBean.getFormName(),
									"\u6821\u9a8c\u89c4\u5219-\u9ad8\u7ea7\u6821\u9a8c", formBean.getId().toString(), Enums.CheckCategory.FORM_VIEW.getKey()));
							success = false;
						}
					}
				}
			}
			//数据关联
			List<FormFieldBean> formFieldBeans = formBean.getAllFieldBeans();
			// Each field gets the relation check first and then the calculation checks, so one
			// field can add two kinds of tip.
			for(FormFieldBean formFieldBean:formFieldBeans){
				if(formFieldBean.isInInnerRelation()){
					if(fieldName.equals(formFieldBean.getRelationMapField())){
						// This tip names the relating field by its display text and by the text of
						// its relation attribute type, not by the changed field.
						resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(),
								String.valueOf(formBean.getFormType()), "\u6570\u636e\u5173\u8054", formFieldBean.getDisplay(),
								formFieldBean.getPossibleRelationAttrType().getText(), formBean.getId().toString(), Enums.CheckCategory.FORM_VIEW.getKey()));
						success = false;
					}
				}
				//第一步是判断计算关系是否有值和有哪个值：
				if(null==formFieldBean.getFormConditionList()){
					// Fields without a condition list skip only the calculation checks; their
					// relation check above has already run.
					continue;
				}
				//有值表示主表和从表的值都有可能有
				//如果是高级条件，那么可能是多个。如果不是，只会有一个
				if(formFieldBean.isAdvanceFormula()){
					List<FormConditionActionBean> formulaBeenList = formFieldBean.getFormConditionList();
					for(FormConditionActionBean caclActionBean:formulaBeenList){
						if(caclActionBean.getConditionFormulaBean()!=null){//当条件不为空时校验高级
							if(caclActionBean.getConditionFormulaBean().isInThisFormula(fieldName)){
								resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(),
										String.valueOf(formBean.getFormType()), "\u8ba1\u7b97", formFieldBean.getDisplay(),
										"\u8ba1\u7b97\u516c\u5f0f-\u9ad8\u7ea7\u8ba1\u7b97", formBean.getId().toString(), Enums.CheckCategory.FORM_VIEW.getKey()));
								success = false;
								// Only this field's remaining conditions are skipped; the outer
								// loop still checks the next field.
								break;
							}
						}
						if(caclActionBean.getActionFormulaBean().isInThisFormula(fieldName)){
							resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(),
									String.valueOf(formBean.getFormType()), "\u8ba1\u7b97", formFieldBean.getDisplay(),
									"\u8ba1\u7b97\u516c\u5f0f-\u9ad8\u7ea7\u8ba1\u7b97", formBean.getId().toString(), Enums.CheckCategory.FORM_VIEW.getKey()));
							success = false;
						}
					}
				}else{
					// A non-advanced field is expected to hold at least one condition, and only
					// the first one's action formula is checked; an empty list would throw
					// IndexOutOfBoundsException.
					FormConditionActionBean checkRule = formFieldBean.getFormConditionList().get(0);
					if(checkRule.getActionFormulaBean().isInThisFormula(fieldName)){
						resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(),
								String.valueOf(formBean.getFormType()), "\u8ba1\u7b97", formFieldBean.getDisplay(),
								"\u8ba1\u7b97\u516c\u5f0f-\u666e\u901a\u8ba1\u7b97", formBean.getId().toString(), Enums.CheckCategory.FORM_VIEW.getKey()));
						success = false;
					}
				}
			}
		}
		resultInfoVO.setSuccess(success);
		return resultInfoVO;
	}

	public String validateFormContent4Delete(FormBean formBean) throws BusinessException {
		// Always returns null without looking at the form.
		return null;
	}

	public void updateFormContentDelete(FormBean formBean) throws BusinessException {

	}

	@Override
	public void updateFormFieldDisplayChange(FormBean formBean, Map<String, String> editMap) throws BusinessException {

	}

	@Override
	public void formSaveAs(FormBean formBean, FormSaveAsBean saveAsBean) throws BusinessException {
		/**
		 * 修改所有字段的ID，计算，数据关联
		 */
		FormTableBean formTableBean = formBean.getMasterTableBean();
		List<FormFieldBean> list_FieldBean = formTableBean.getFields();
		// The master table is handled before the sub tables, and each field is stamped with the
		// name of the table it was read from.
		handleField(list_FieldBean, formTableBean.getTableName(), formBean, saveAsBean);
		List<FormTableBean> list_SubTableBean = formBean.getSubTableBean();
		for (FormTableBean stb : list_SubTableBean) {
			list_FieldBean = stb.getFields();
			handleField(list_FieldBean, stb.getTableName(), formBean, saveAsBean);
		}

		List<FormTableBean> tableList = formBean.getTableList();
		// This second pass starts only after the master and sub table passes have finished. Every
		// field that has a control gets otherSave with the form and the save-as bean, and fields
		// without one are skipped.
		for(FormTableBean temp : tableList){
			List<FormFieldBean> fields = temp.getFields();
			for(FormFieldBean field : fields){
				FormFieldCtrl ctrl = field.getFieldCtrl();
				if(null != ctrl){
					ctrl.otherSave(field, formBean, saveAsBean);
				}
			}
		}
	}

	private void handleField(List<FormFieldBean> list_FieldBean, String tableName, FormBean formBean,
							 FormSaveAsBean saveAsBean) throws BusinessException {
		for (FormFieldBean ffb : list_FieldBean) {
			// The save-as bean derives the new id from the old one.
			ffb.setId(saveAsBean.genNewIdByOldId(ffb.getId()));
			ffb.setOwnerTableName(tableName);
			//处理内部关联
			if(ffb.getFormRelation()!=null){
				FormRelation fr = ffb.getFormRelation();
				// The relation gets its own new id, and its source becomes this form's id.
				fr.setNewId();
				fr.setFromRelationObj(formBean.getId());//模板变化
				FormRelationEnums.ToRelationAttrType attrType = FormRelationEnums.ToRelationAttrType.getEnumByKey(fr.getToRelationAttrType());
				// A data_relation_field type, or any type whose name lacks "data_relation", keeps
				// its target. Every other data_relation type is re-pointed to this form; this
				// branch is empty on purpose.
				if(attrType==FormRelationEnums.ToRelationAttrType.data_relation_field
						||attrType.name().indexOf("data_relation")==-1){//关联表单字段的直接不用管
				}else{
					fr.setToRelationObj(formBean.getId());//模板变化
				}
			}
			//计算
			if(Strings.isNotEmpty(ffb.getFormConditionList())){
				// Working copy of the formula text: serial-number renames are applied to it, and
				// it feeds the rebuild below.
				String formulaData = ffb.getFormulaData();
				CAP4SerialNumberManager cap4SerialNumberManager = (CAP4SerialNumberManager) AppContext.getBean("cap4SerialNumberManager");
				String serialNumberIds = cap4SerialNumberManager.getSerialNumberIds4Formula(ffb.getFormulaData());
				if(Strings.isNotEmpty(serialNumberIds)){//有流水号
					List<FormConditionActionBean> formCoditionList = ffb.getFormConditionList();
					for(FormConditionActionBean bean:formCoditionList){
						String resultFormula = bean.getResultFormula();
						// Example: serialNumber("SN1") matches; the group becomes
						// serialNumber('SN1'), and splitting on the single quote gives three
						// parts, the middle one being SN1.
						Matcher matcher = Pattern.compile("serialNumber\\s*\\(\\s*('|\")([^'\"]*)('|\")\\s*\\)").matcher(resultFormula);
						while (matcher.find()) {
							String group = matcher.group();
							group = group.replace("\"","'");
							String[] split = group.split("'");
							String oldSerialName = "";
							String newSerialName = "";
							// A split with fewer than three parts leaves the old name empty, so
							// nothing gets replaced.
							if(split.length>2){
								oldSerialName = split[1];
							}
							if(Strings.isNotBlank(oldSerialName)){
								// A name with no entry in the map yields null, which counts as
								// blank and skips the replacement.
								newSerialName = (String) saveAsBean.getOldAndNewStringMap().get(oldSerialName);
							}
							if(Strings.isNotBlank(newSerialName)){//替换旧的名称为新的名称
								newSerialName = newSerialName.replace('"','\'');
								// Every occurrence of the old name's text in the formula is
								// replaced, not only the one inside serialNumber(...).
								formulaData = formulaData.replace(oldSerialName, newSerialName);
							}
						}
					}
				}
				// The condition list is rebuilt as a calculation from the possibly renamed text
				// and replaces the old list.
				List<FormConditionActionBean> formCoditionList = FormDesignUtil.changeFormula2ConditionBeanList(formBean,formulaData,Enums.FormulaConditionType.FORM_CACULATE.getKey(),ffb);
				ffb.setFormConditionList(formCoditionList);
			}
		}
	}

}
