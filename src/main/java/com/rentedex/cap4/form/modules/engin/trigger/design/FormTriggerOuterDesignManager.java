/*
 * Converts a form trigger's outer-action settings between the flat string map used by the form
 * designer and a FormTriggerActionBean. getActionFromMap parses the "flowMem" people list and the
 * pipe-separated fill-back strings into SimpleObjectBean lists, registering each formula on the
 * trigger. getParamFromAction and getFillBackMapFromBean4Design rebuild that map for redisplay.
 * checkFieldInActionSet reports whether a form field is referenced by the action, and
 * initializeActionBean/toJsonObject remap form and template ids on import and export. Formulas
 * created at design time are kept in each entry's extraAttr under the formula id, so later steps
 * can still reach them when the cache lacks them.
 */
package com.rentedex.cap4.form.modules.engin.trigger.design;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerBaseDesignManager;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FormTriggerOuterDesignManager extends FormTriggerBaseDesignManager{

    /**
     * Injected through its setter; used only in getParamFromAction to look up a template's
     * subject.
     */
    private TemplateManager templateManager;

    /**
     * Source of the source and target FormBeans and of stored formulas; every method here reaches
     * it through the getter.
     */
    private CAP4FormCacheManager         cap4FormCacheManager;
    
    /**
     * The pipe is escaped because String.split takes a regular expression, and a bare "|" would be
     * an empty alternation that splits between every character.
     */
    private final static String regex = "\\|";
	
	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}
	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	/**
	 * A blank actionId gets a new generated id, and any other value is parsed with Long.parseLong,
	 * which throws on non-numeric text. The form id param is always the trigger's target form,
	 * while TemplateId and DataRight are copied only when the map has them.
	 */
	public FormTriggerActionBean getActionFromMap(FormTriggerBean triggerBean,
			Map<String, String> map) throws BusinessException {
		FormTriggerActionBean actionBean = new FormTriggerActionBean(triggerBean);

        String actionId = map.get("actionId");
        actionBean.setId(Strings.isBlank(actionId) ? UUIDLong.longUUID() : Long.parseLong(actionId));
        actionBean.setType(map.get("actionType"));
        actionBean.setName(getName());

        actionBean.addParam(FormTriggerBean.ActionParam.FormId.getKey(), triggerBean.getTargetFormId());
        if(map.get(FormTriggerBean.ActionParam.TemplateId.getKey())!=null){
        	actionBean.addParam(FormTriggerBean.ActionParam.TemplateId.getKey(), map.get(FormTriggerBean.ActionParam.TemplateId.getKey()));
        }
        if(map.get(FormTriggerBean.ActionParam.DataRight.getKey())!=null){
        	actionBean.addParam(FormTriggerBean.ActionParam.DataRight.getKey(), map.get(FormTriggerBean.ActionParam.DataRight.getKey()));
        }
        
        List<SimpleObjectBean> msgMemList = new ArrayList<SimpleObjectBean>();
        // The list is registered as the Entity param first and filled in the loop below.
        actionBean.addParam(FormTriggerBean.ActionParam.Entity.getKey(), msgMemList);
        // 处理起草人，接收人，多个选人用逗号分隔
        String flowMem = map.get("flowMem");
        if (Strings.isNotBlank(flowMem)) {
            String[] roles = flowMem.split(",");
            FormBean sourceFormBean = getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());
            for (String role : roles) {
                SimpleObjectBean object = new SimpleObjectBean();
                String[] keyValue = role.split(regex);
                object.setType(FormTriggerBean.EntityType.CollaborationSender.getKey());
                object.setName(keyValue[0]);
                object.setValue(keyValue[1].trim());

                // 用于显示名字
                String show = object.getName() + "|"+ object.getValue();
                // The lowercase check matches "role" in any case. So "Role|x" gets an empty
                // display, while any entry naming ReciprocalRoleReporter, or not mentioning role
                // at all, has its names resolved against the source form.
                if (show.contains("ReciprocalRoleReporter") || !show.toLowerCase().contains("role")) {
                    object.setDisplay(FormDesignUtil.getShowMemNameByIds(show, sourceFormBean));
                } else {
                    object.setDisplay("");
                }

                msgMemList.add(object);
            }
        }

        // The fill-back list is built after the entity list and stored under the FillBack key.
        List<SimpleObjectBean> fillBackList = parseFillBackFromMap4Design(triggerBean, map);
        actionBean.addParam(FormTriggerBean.ActionParam.FillBack.getKey(), fillBackList);

		return actionBean;
	}
	
	//设计时
    private List<SimpleObjectBean> parseFillBackFromMap4Design(FormTriggerBean triggerBean, Map<String, String> map){
        String fillBackKey = map.get("fillBackKey");//目标表单字段
        String fillBackType = map.get("fillBackType");//公式或者值
        String fillBackValue = map.get("fillBackValue");//公式引用、输入框值
        String rowCondition = map.get("rowCondition");//行条件
        String triggerSource = map.get("triggerSource");//触发来源
        List<SimpleObjectBean> fillBackList = new ArrayList<SimpleObjectBean>();
        if (Strings.isNotBlank(fillBackKey)) {
            FormBean sourceFormBean = getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());
            String[] fillBackTypes = fillBackType.split(regex);
            String[] fillBackKeys = fillBackKey.split(regex);
            String[] fillBackValues = fillBackValue.split(regex);
            // Both arrays default to empty, so the index guards below skip missing row conditions
            // and trigger sources.
            String[] rowConditions = new String[0];
            if(Strings.isNotBlank(rowCondition)) {
            	// String.split drops trailing empty strings, so a string that ends with a marker,
            	// as getFillBackMapFromBean4Design writes it, can yield fewer items than entries.
            	// The i < length guards cover that.
            	rowConditions = rowCondition.split(":::rowCondition:::");
            }
            String[] triggerSources = new String[0];
            if(Strings.isNotBlank(triggerSource)) {
            	triggerSources = triggerSource.split(":::triggerSource:::");
            }
            // The entry count comes from the types list, so the key and value lists must have at
            // least that many items.
            for (int i=0; i<fillBackTypes.length; i++) {
                SimpleObjectBean object = new SimpleObjectBean();
                object.setType(fillBackTypes[i]);
                object.setName(fillBackKeys[i]);//目标表单字段编号

                //公式
                if (fillBackTypes[i].equals(FormTriggerBean.FillBackType.formula.getKey())) {

                    // The formula is parsed against the source form and added to the trigger. The
                    // entry's value then becomes the formula id, and the bean is stashed in
                    // extraAttr under that id so later steps can find it without the cache.
                    FormFormulaBean formulaBean = new FormFormulaBean(sourceFormBean);
                    formulaBean.loadFromFormula(fillBackValues[i]);
                    triggerBean.addFormula(formulaBean, true);
                    //存储公式的id
                    object.setValue(formulaBean.getFormulaId().toString());

                    object.putExtraAttr(formulaBean.getFormulaId().toString(), formulaBean);
                } else {//值
                	object.setValue(fillBackValues[i]);
                }
                
                if(i <rowConditions.length) {
	                //行条件
	                String rowConditionTemp = rowConditions[i];
	                if(Strings.isNotBlank(rowConditionTemp)) {
	                	// The row-condition formula's id is kept in the display field, with the
	                	// bean in extraAttr under the same id. getFillBackMapFromBean4Design and
	                	// checkFieldInActionSet read it back that way.
	                	FormFormulaBean rowConditionFormula = new FormFormulaBean(sourceFormBean);
	                	rowConditionFormula.loadFromFormula(rowConditionTemp);
	                    triggerBean.addFormula(rowConditionFormula, true);
	                    
	                    object.setDisplay(rowConditionFormula.getFormulaId()+"");
	                    object.putExtraAttr(rowConditionFormula.getFormulaId().toString(), rowConditionFormula);
	                }
                }
                
                if(i <triggerSources.length) {
	                String triggetSourceTemp = triggerSources[i];
	                if(Strings.isNotBlank(triggetSourceTemp)) {
						// The trigger source text is carried in the phoneValue field.
						object.setPhoneValue(triggetSourceTemp);
	                }
                }
                
                fillBackList.add(object);
            }            
        }
        return fillBackList;
    }
    
	/**
	 * Reverses getActionFromMap by walking every action param. The Entity list becomes flowMem,
	 * FillBack expands into the five fill-back strings, and every other param is copied as is.
	 * TemplateId is additionally resolved to a "content" name.
	 */
	public Map<String, Object> getParamFromAction(
			FormTriggerBean triggerBean, FormTriggerActionBean bean)throws BusinessException {
		Map<String,Object> actionMap = new HashMap<String,Object>();
        actionMap.put("actionId", bean.getId());
        actionMap.put("actionType", bean.getType());
        FormBean sourceFormBean = getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());
        FormBean targetFormBean = getCap4FormCacheManager().getForm(triggerBean.getTargetFormId());
        for (Map.Entry<String, Object> entry : bean.getParam().entrySet()){
        	if (FormTriggerBean.ActionParam.Entity.getKey().equals(entry.getKey())) {
        		List<SimpleObjectBean> msgMemList = (List<SimpleObjectBean>)entry.getValue();
        			String mem = "", memName = "";
        			int entitySize = msgMemList.size();
        			int i=0;
        			for (SimpleObjectBean object : msgMemList) {
        				// Entries are joined as "name|value" with commas between them and none
        				// after the last, so two entries give "A|1,B|2".
        				mem += object.getName() + "|" + object.getValue() + (i < entitySize-1 ? "," : "");
        				i++;
        			}
        			
        			// A list that mentions "role" in any case, but neither ReciprocalRoleReporter
        			// nor MemberMetadataRole, is shown as a flow role. "node" found past position
        			// 0 gives currentFlowNode, and otherwise currentFlowStartMember. An empty list
        			// gives mem "" and falls into "appoint" with empty text.
        			if (!mem.contains("ReciprocalRoleReporter") && mem.toLowerCase().contains("role") && !mem.contains("MemberMetadataRole")) {
        				if(mem.toLowerCase().indexOf("node") > 0){//流程指定人是节点
        					actionMap.put("entityMemType", "currentFlowNode");
        					actionMap.put("flowMem_txt", ResourceUtil.getString("form.trigger.triggerSet.clickToPerson.label"));
        				}else{//表示节点的取之类型 currentFlowStartMember
        					actionMap.put("entityMemType", "currentFlowStartMember");
        					actionMap.put("flowMem_txt", ResourceUtil.getString("form.trigger.triggerSet.clickToPerson.label"));
        				}
        			} else {
        				actionMap.put("entityMemType", "appoint");
        				if (!Strings.isBlank(mem)) {
        					memName = FormDesignUtil.getShowMemNameByIds(mem, sourceFormBean);
        				}
                        actionMap.put("flowMem_txt", memName);
        			}

        			// The raw joined string is always returned so that a later save can parse it
        			// again.
        			actionMap.put("flowMem", mem);

        	} else if (FormTriggerBean.ActionParam.FillBack.getKey().equals(entry.getKey())) {
            	//回填设置
            	List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>)entry.getValue();
                actionMap.putAll(getFillBackMapFromBean4Design(fillBackList, triggerBean));

        	} else {
        		// The value is copied before the template check, so clearing TemplateId below
        		// overwrites this copy.
        		actionMap.put(entry.getKey(), entry.getValue());
            	if (FormTriggerBean.ActionParam.TemplateId.getKey().equals(entry.getKey())) {
                    String templateId = (String) bean.getParam(FormTriggerBean.ActionParam.TemplateId.getKey());
                    if (Strings.isNotBlank(templateId)) {
                        CtpTemplate tem = templateManager.getCtpTemplate(Long.parseLong(templateId));
                        // A missing or deleted template falls back to the target form's unflow
                        // template binding for its name. If that binding is gone too, TemplateId
                        // is replaced with "". If the target form is null, nothing is added.
                        if(tem == null || tem.isDelete()){
                            //当模版被删除的时候，从绑定数据里面查找相应的名称
                        	if (targetFormBean != null) {
                        		FormBindAuthBean bindAuth = targetFormBean.getBind().getUnFlowTemplateById(Long.parseLong(templateId));
                        		if (bindAuth != null) {
                        			actionMap.put("content", bindAuth.getName());
                        		}else{//如果绑定方案也删除，则触发模版设为“空”
        							actionMap.put(FormTriggerBean.ActionParam.TemplateId.getKey(), "");
        						}
							}
                        }else{
                        	actionMap.put("content", tem.getSubject());
                        }
                    }
                }
            }
        }
		return actionMap;
	}
	/**
	 * types, keys and values are pipe-joined with no trailing pipe. rowCondition and triggerSource
	 * get their marker after every entry, including the last. For example, two entries without row
	 * conditions give ":::rowCondition::::::rowCondition:::", which splits back into an empty
	 * array.
	 */
	private Map<String,Object> getFillBackMapFromBean4Design(List<SimpleObjectBean> fillBackList,FormTriggerBean triggerBean){
        Map<String,Object> fillBackMap = new HashMap<String,Object>();
        StringBuilder types = new StringBuilder();
        StringBuilder keys = new StringBuilder();
        StringBuilder values = new StringBuilder();
        StringBuilder rowConditions = new StringBuilder();
        StringBuilder triggerSources = new StringBuilder();
        int fillSize = fillBackList.size();
        int size = 0;
        String rowCFlag = ":::rowCondition:::";
        String srcCFlag = ":::triggerSource:::";
        for (SimpleObjectBean object : fillBackList) {
        	String flag = size<fillSize-1?"|":"";
        	
            types.append(object.getType()).append(flag);
            keys.append(object.getName()).append(flag);

            // For formula entries, the value holds the formula id. A cached formula takes
            // precedence: it replaces the trigger's formula with the same id and is stored again
            // in extraAttr. A cache miss, or a BusinessException from the cache, falls back to the
            // design-time bean in extraAttr. The display text is what goes into values.
            if (object.getType().equals(FormTriggerBean.FillBackType.formula.getKey())) {
                Long formulaId = Long.valueOf(object.getValue());
                FormFormulaBean formulaBean = null;

                try{
                    FormBean sourceFormBean = getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());
                    formulaBean = getCap4FormCacheManager().loadFormFormulaBean(sourceFormBean, formulaId);
                }catch (BusinessException e){
                }

                //缓存中没有获取到formulaBean时，需要在bean的extraAttr中获取
                if (formulaBean != null) {
                    //缓存中有
                    object.putExtraAttr(object.getValue(), formulaBean);
                    FormFormulaBean formula = triggerBean.getFormula(formulaId);
                    triggerBean.getFormulaList().remove(formula);
                    triggerBean.addFormula(formulaBean);
                }else{
                    //从extraAttr中获取
                    formulaBean = (FormFormulaBean)object.getExtraAttr(object.getValue());
                }
                //值改为公式的显示值
                values.append(formulaBean.getFormulaForDisplay()).append(flag);
            }else{
                values.append(object.getValue()).append(flag);
            }
            
            //行条件的显示方法
            String rowCondition = "";
            // A non-blank display holds the row-condition formula id set while parsing, and
            // extraAttr maps it to the formula bean.
            if(Strings.isNotBlank(object.getDisplay())) {
            	rowCondition = ((FormFormulaBean)object.getExtraAttr(object.getDisplay())).getFormulaForDisplay();
            }
            rowConditions.append(rowCondition).append(rowCFlag);
            
          //触发来源的显示方法
            String triggerSource = "";
            if(Strings.isNotBlank(object.getPhoneValue())) {
            	triggerSource = object.getPhoneValue();
            }
            triggerSources.append(triggerSource).append(srcCFlag);
            size++;
        }

        fillBackMap.put("fillBackType", types.toString());
        fillBackMap.put("fillBackKey", keys.toString());
        fillBackMap.put("fillBackValue", values.toString());
        fillBackMap.put("rowCondition", rowConditions.toString());
        fillBackMap.put("triggerSource", triggerSources.toString());
        return fillBackMap;
    }
	
	/**
	 * Returns a CheckResultEnum key: fillBack, rowCondition, member or none. When formBean is the
	 * target form, only the fill-back field names are matched by substring. Otherwise the field is
	 * checked against each fill-back formula, value and row condition in turn, and then against
	 * the FormField recipients.
	 */
	public String checkFieldInActionSet(FormBean formBean, String fieldName,
			FormTriggerActionBean actionBean) throws BusinessException {
        List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean.getParam(FormTriggerBean.ActionParam.FillBack.getKey());

        if (formBean.getId().equals(actionBean.getFormTriggerBean().getTargetFormId())) {
            for (SimpleObjectBean sob : fillBackList) {
                if(sob.getName().contains(fieldName)){
                    return FormTriggerBean.CheckResultEnum.fillBack.getKey();
                }
            }
        }else{
            String fieldNameWithTableIndex = "";
            FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
            if(fieldBean.isMasterField()){
                String mainTableName = formBean.getMasterTableBean().getTableName();
                // The qualified name is the table name without its type suffix and underscore,
                // plus the field name. For example, a master table named "<suffix>_0001" and field
                // field0005 give "0001.field0005", which is the form matched in a formula's SQL
                // text.
                String tableIndex = mainTableName.replace(Enums.TableType.MASTER.getTableSufName() + "_", "");
                fieldNameWithTableIndex = tableIndex + "." + fieldName;
            }else{
                String tableIndex = fieldBean.getOwnerTableName().replace(Enums.TableType.SLAVE.getTableSufName() + "_", "");
                fieldNameWithTableIndex = tableIndex + "." + fieldName;
            }

            for(SimpleObjectBean sob : fillBackList){
                if(FormTriggerBean.FillBackType.formula.getKey().equals(sob.getType())){
                    Long formulaId = Long.valueOf(sob.getValue());
                    // extraAttr is read first, and the cache is consulted only when the formula is
                    // not there.
                    FormFormulaBean ffb = (FormFormulaBean)sob.getExtraAttr(formulaId.toString());

                    if(ffb == null){
                        ffb = getCap4FormCacheManager().loadFormFormulaBean(formBean, formulaId);
                    }
                    if(ffb.getExecuteFormulaForSQL().contains(fieldNameWithTableIndex)){
                        return FormTriggerBean.CheckResultEnum.fillBack.getKey();
                    }
                }else if(sob.getValue().contains(fieldName)){
                    return FormTriggerBean.CheckResultEnum.fillBack.getKey();
                }
                if(Strings.isNotBlank(sob.getDisplay())) {
                	FormFormulaBean rowCon=(FormFormulaBean)sob.getExtraAttr(sob.getDisplay());
                    //行条件
                    if(rowCon!=null && rowCon.isInThisFormula(fieldName)) {
                    	return FormTriggerBean.CheckResultEnum.rowCondition.getKey();
                    }
                }
                  
            }

            //校验抄送的人员
            List<SimpleObjectBean> msgMem = (List<SimpleObjectBean>)actionBean.getParam(FormTriggerBean.ActionParam.Entity.getKey());
            // Recipients are checked only when no fill-back entry matched, and only FormField
            // entries count.
            if(Strings.isNotEmpty(msgMem)){
                for(SimpleObjectBean sob : msgMem){
                    if("FormField".equals(sob.getName())){
                        if(sob.getValue().contains(fieldName)){
                            return FormTriggerBean.CheckResultEnum.member.getKey();
                        }
                    }
                }
            }
        }

		return FormTriggerBean.CheckResultEnum.none.getKey();
	}
	
	@Override
	public void initializeActionBean(FormTriggerActionBean actionBean, Map<String, Object> jsonMap, BusinessDataBean businessDataBean) throws BusinessException {
		// The base class is initialised first. "conflict" is unboxed from the JSON map and passed
		// to the id remapping below.
		super.initializeActionBean(actionBean, jsonMap, businessDataBean);
        boolean conflict = (Boolean)jsonMap.get("conflict");
		actionBean.addParam(FormTriggerBean.ActionParam.FormId.getKey(), actionBean.getFormTriggerBean().getTargetFormId());
        Map<String, Object> paramJsonMap = (Map<String, Object>) jsonMap.get("param");
        
        if (paramJsonMap.get(FormTriggerBean.ActionParam.TemplateId.getKey()) != null) {
        	// On import, a non-blank template id is mapped to its new id through businessDataBean,
        	// and a blank one is not added. Without businessDataBean the raw value is copied.
        	if(businessDataBean != null){
        		String templateId = (String)paramJsonMap.get(FormTriggerBean.ActionParam.TemplateId.getKey());
        		if (Strings.isNotBlank(templateId)) {
	    			Long newTemplateId = businessDataBean.genNewIdByOldId(Long.valueOf(templateId), conflict, false);
	    			actionBean.addParam(FormTriggerBean.ActionParam.TemplateId.getKey(), newTemplateId.toString());
	    		}
	    	}else {
	    			actionBean.addParam(FormTriggerBean.ActionParam.TemplateId.getKey(), paramJsonMap.get(FormTriggerBean.ActionParam.TemplateId.getKey()));
        	}
        }
		
	}
	
	@Override
	public Map<String, Object> toJsonObject(FormTriggerActionBean actionBean,
			BusinessDataBean businessDataBean,boolean forRecord) {
		// The form id is always written. The template id is written only when non-blank, and both
		// ids go through getRealId4Export when exporting with a businessDataBean.
		Map<String, Object> jsonMap = super.toJsonObject(actionBean, businessDataBean,forRecord);
		Long formId = (Long)actionBean.getParam(FormTriggerBean.ActionParam.FormId.getKey());
		Object tempId = actionBean.getParam(FormTriggerBean.ActionParam.TemplateId.getKey());
		if(null!=tempId && !Strings.isBlank(tempId.toString())){
			Long templateId = Long.valueOf(tempId.toString());
			if(businessDataBean == null){
				jsonMap.put(FormTriggerBean.ActionParam.FormId.getKey(), formId);
				jsonMap.put(FormTriggerBean.ActionParam.TemplateId.getKey(), templateId);
			}else{
				jsonMap.put(FormTriggerBean.ActionParam.FormId.getKey(), businessDataBean.getRealId4Export(formId));
				jsonMap.put(FormTriggerBean.ActionParam.TemplateId.getKey(), businessDataBean.getRealId4Export(templateId));
			}
		}else{
			if(businessDataBean == null){
				jsonMap.put(FormTriggerBean.ActionParam.FormId.getKey(), formId);
			}else{
				jsonMap.put(FormTriggerBean.ActionParam.FormId.getKey(), businessDataBean.getRealId4Export(formId));
			}
		}
		
		
		return jsonMap;
	}

    
}
