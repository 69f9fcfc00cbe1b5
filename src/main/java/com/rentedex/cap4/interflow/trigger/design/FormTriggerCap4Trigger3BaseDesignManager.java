/*
 * Converts a trigger action between three forms: the flat string map posted by the designer page,
 * the FormTriggerActionBean held on a trigger, and a JSON-style map for storage. getActionFromMap
 * parses the page map into the bean and registers each formula it builds on the trigger bean.
 * getParamFromAction goes the other way, re-encoding members and fill-back rows into the same
 * delimited strings so the page can round-trip them, and resolving a display name for the chosen
 * template. initializeActionBean and toJsonObject load and write the stored form. The injected
 * managers and the DAO are only read by getParamFromAction's lookups, so they must be set before
 * it is called.
 */
package com.rentedex.cap4.interflow.trigger.design;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerConditionBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerInnerDesignManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.bean.FormBindAuthBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FormTriggerCap4Trigger3BaseDesignManager extends FormTriggerInnerDesignManager {
    /**
     * Target-form cache, read by getParamFromAction; its form type differs from the CAP4 cache's
     * FormBean.
     */
    private FormCacheManager formCacheManager;
    private TemplateManager templateManager;
    /**
     * Consulted only when the target form is absent from formCacheManager, to find a template name
     * in a data interface definition.
     */
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;
    private CAP4FormCacheManager cap4FormCacheManager;
    /**
     * The pipe is escaped because String.split takes a regex; a bare "|" would match the empty
     * string and split between every character.
     */
    private static final String regex = "\\|";
    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    /**
     * Both map conversions reach the CAP4 cache through this getter rather than the field.
     */
    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    /**
     * Builds a fresh action bean from the designer's string map; every formula parsed here is
     * bound to the source form and added to triggerBean as a side effect.
     */
    @Override
    public FormTriggerActionBean getActionFromMap(FormTriggerBean triggerBean, Map<String, String> map) throws BusinessException {
        FormTriggerActionBean actionBean = new FormTriggerActionBean(triggerBean);
        String actionId = map.get("actionId");
        // A blank actionId yields a new id; a non-blank one must be numeric or parseLong throws
        // NumberFormatException.
        actionBean.setId(Strings.isBlank(actionId) ? UUIDLong.longUUID() : Long.parseLong(actionId));
        actionBean.setType(map.get("actionType"));
        actionBean.setName(getName());

        // Fill-back values, row conditions and the relation condition are formulas over the source
        // form, so each FormFormulaBean below is built against it.
        FormBean sourceFormBean = this.getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());
        // The target form id always comes from the trigger, never from the map.
        actionBean.addParam(FormTriggerBean.ActionParam.FormId.getKey(), triggerBean.getTargetFormId());
        if (map.get(FormTriggerBean.ActionParam.TemplateId.getKey()) != null) {
            actionBean.addParam(FormTriggerBean.ActionParam.TemplateId.getKey(), map.get(FormTriggerBean.ActionParam.TemplateId.getKey()));
        }
        if (map.get(FormTriggerBean.ActionParam.DataRight.getKey()) != null) {
            actionBean.addParam(FormTriggerBean.ActionParam.DataRight.getKey(), map.get(FormTriggerBean.ActionParam.DataRight.getKey()));
        }
        // An empty member list is stored even when flowMem is blank, so later readers find a list.
        List<SimpleObjectBean> msgMemList = new ArrayList<SimpleObjectBean>();
        actionBean.addParam(FormTriggerBean.ActionParam.Entity.getKey(), msgMemList);
        // flowMem is comma-separated "name|value" pairs: "A|1,B|2" gives two entries, name A value
        // "1" and name B value "2", both typed CollaborationSender. Only the value is trimmed, and
        // a pair without "|" fails at keyValue[1].
        String flowMem = map.get("flowMem");
        if (Strings.isNotBlank(flowMem)) {
            String[] roles = flowMem.split(",");
            for (String role : roles) {
                SimpleObjectBean object = new SimpleObjectBean();
                String[] keyValue = role.split(regex);
                object.setType(FormTriggerBean.EntityType.CollaborationSender.getKey());
                object.setName(keyValue[0]);
                object.setValue(keyValue[1].trim());
                msgMemList.add(object);
            }
        }
        // An empty fill-back list is likewise always stored.
        List<SimpleObjectBean> fillBackList = new ArrayList<SimpleObjectBean>();
        actionBean.addParam(FormTriggerBean.ActionParam.FillBack.getKey(), fillBackList);
        String fillBackKey = map.get("fillBackKey");
        if (Strings.isNotBlank(fillBackKey)) {
            String fillBackType = map.get("fillBackType");
            String fillBackValue = map.get("fillBackValue");
            String rowCondition = map.get("rowCondition");
            String triggerSource = map.get("triggerSource");
            // Keys, types and values are parallel pipe-separated lists, so fillBackType and
            // fillBackValue must be present and hold at least as many entries as fillBackKey.
            String[] fillBackKeys = fillBackKey.split(regex);
            String[] fillBackTypes = fillBackType.split(regex);
            String[] fillBackValues = fillBackValue.split(regex);
            // Row conditions and trigger sources are optional; they default to empty arrays so the
            // bounds checks in the loop skip them.
            String[] rowConditions = new String[0];
            if(Strings.isNotBlank(rowCondition)) {
                rowConditions = rowCondition.split(":::rowCondition:::");
            }
            String[] triggerSources= new String[0];
            if(Strings.isNotBlank(triggerSource)){
                triggerSources = triggerSource.split(":::triggerSource:::");
            }
            for (int i = 0; i < fillBackKeys.length; i++) {
                SimpleObjectBean object = new SimpleObjectBean();
                object.setType(fillBackTypes[i]);
                object.setName(fillBackKeys[i]);
                // For a formula row the value is formula text. It is parsed and replaced by the
                // formula's id, and the bean is kept in the row's extra attributes under that id
                // so getParamFromAction can find it if the cache has none.
                if (fillBackTypes[i].equals(FormTriggerBean.FillBackType.formula.getKey())) {
                    FormFormulaBean formulaBean = new FormFormulaBean(sourceFormBean);
                    formulaBean.loadFromFormula(fillBackValues[i]);
                    object.setValue(formulaBean.getFormulaId().toString());
                    triggerBean.addFormula(formulaBean,true);
                    object.putExtraAttr(formulaBean.getFormulaId().toString(), formulaBean);
                } else {
                    object.setValue(fillBackValues[i]);
                }
                // getParamFromAction writes a marker after every row, and split drops trailing
                // empty strings. So "x:::rowCondition::::::rowCondition:::" yields ["x"], and row
                // 1 is skipped by the length check.
                if(i<rowConditions.length&&Strings.isNotBlank(rowConditions[i])){
                    FormFormulaBean rowConditionFormula = new FormFormulaBean(sourceFormBean);
                    rowConditionFormula.loadFromFormula(rowConditions[i]);
                    triggerBean.addFormula(rowConditionFormula,true);
                    // The row condition's formula id is stored in the display field and its bean
                    // under that id; getParamFromAction and toJsonObject look it up through
                    // getDisplay.
                    object.setDisplay(rowConditionFormula.getFormulaId()+"");
                    object.putExtraAttr(rowConditionFormula.getFormulaId().toString(),rowConditionFormula);
                }
                if(i<triggerSources.length&&Strings.isNotBlank(triggerSources[i])){
                    // The trigger source text is kept in the phoneValue field, and
                    // getParamFromAction reads it back from there.
                    object.setPhoneValue(triggerSources[i]);
                }
                fillBackList.add(object);
            }
        }

        // A relation condition is built only when its formula text is non-blank; the other
        // relation keys are ignored otherwise.
        String conditionId=map.get("relationConditionId");
        String conditionValue = map.get("relationConditionValue");
        if(Strings.isNotBlank(conditionValue)) {
            FormFormulaBean formulaBean = new FormFormulaBean(sourceFormBean);
            formulaBean.loadFromFormula(conditionValue);
            // 如果公式ID有值则获取出来，做关联公式的特殊处理
            if(Strings.isNotBlank(map.get("relationConditionFormulaId"))) {
                formulaBean.setFormulaId(Long.parseLong(map.get("relationConditionFormulaId")));
            }
            // Unlike the fill-back formulas, this one is added without the boolean flag.
            triggerBean.addFormula(formulaBean);
            FormTriggerConditionBean relationCondition = new FormTriggerConditionBean(triggerBean);
            // Only an empty string gets a fresh id, so relationConditionId must be sent, and be
            // numeric or empty, whenever a condition value is.
            relationCondition.setId("".equals(conditionId)?UUIDLong.longUUID():Long.parseLong(conditionId));
            relationCondition.setType(FormTriggerBean.ConditionType.relation.getKey());
            // A formula with no id leaves the condition's formula id as the empty string.
            relationCondition.setConditionFormulaId(formulaBean.getFormulaId()==null?"":formulaBean.getFormulaId()+"");
            relationCondition.setConditionFormula(formulaBean);
            actionBean.setRelationCondition(relationCondition);
            // The relation map is derived from the formula's SQL form, not from its display text.
            actionBean.setRelationConditionMap(FormTriggerUtil.parseRelationCondition(formulaBean.getExecuteFormulaForSQL()));
        }
        return actionBean;
    }

    /**
     * Rebuilds the designer map from a stored action, producing the same keys and delimiters
     * getActionFromMap parses. Fill-back rows may gain cached formula beans in their extra
     * attributes as a side effect.
     */
    public Map<String, Object> getParamFromAction(FormTriggerBean triggerBean, FormTriggerActionBean bean) throws BusinessException {
        Map<String, Object> actionMap = new HashMap<String, Object>();
        actionMap.put("actionId", bean.getId());
        actionMap.put("actionType", bean.getType());
        FormBean sourceFormBean = this.getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());
        // This may be null, in which case template names are looked up in a data interface
        // definition instead.
        com.rentedex.ctp.form.bean.FormBean targetFormBean = formCacheManager.getForm(triggerBean.getTargetFormId());
        for (Map.Entry<String, Object> entry : bean.getParam().entrySet()) {
            if (FormTriggerBean.ActionParam.Entity.getKey().equals(entry.getKey())) {
                List<SimpleObjectBean> msgMemList = (List<SimpleObjectBean>) entry.getValue();
                String mem = "";
                String memName = "";
                int entitySize = msgMemList.size();
                int i = 0;
                for (SimpleObjectBean object : msgMemList) {
                    // Members are joined as "name|value" with commas between entries only, e.g.
                    // A/1 and B/2 give "A|1,B|2", the format getActionFromMap splits.
                    mem += object.getName() + "|" + object.getValue() +(i<entitySize-1?",":"");
                    i++;
                }
                // The choice is made on the joined text. It is appoint when it names
                // ReciprocalRoleReporter or MemberMetadataRole or has no "role" in any case, and
                // an empty list also lands here. Otherwise text containing "node" after position
                // 0, e.g. "sender|noderole", means the current flow node, and anything else means
                // the flow starter.
                if (mem.contains("ReciprocalRoleReporter") || !mem.toLowerCase().contains("role") || mem.contains("MemberMetadataRole")) {
                	actionMap.put("entityMemType", "appoint");
                    if (!Strings.isBlank(mem)) {
                        memName = FormDesignUtil.getShowMemNameByIds(mem, sourceFormBean);
                    }
                    actionMap.put("flowMem_txt", memName);
                }else{
                	if(mem.toLowerCase().indexOf("node")>0){
                    	actionMap.put("entityMemType", "currentFlowNode");
                		actionMap.put("flowMem_txt", ResourceUtil.getString("form.trigger.triggerSet.clickToPerson.label"));
                	}else{
                		actionMap.put("entityMemType", "currentFlowStartMember");
                		actionMap.put("flowMem_txt", ResourceUtil.getString("form.trigger.triggerSet.clickToPerson.label"));
                	}
                }
                
                actionMap.put("flowMem", mem);
            } else if (FormTriggerBean.ActionParam.FillBack.getKey().equals(entry.getKey())) {
                StringBuilder types = new StringBuilder();
                StringBuilder keys = new StringBuilder();
                StringBuilder values = new StringBuilder();
                StringBuilder rowConditions = new StringBuilder();
                StringBuilder triggerSources = new StringBuilder();
                int size = 0;
                String rowCFlag=":::rowCondition:::";
                String srcCFlag=":::triggerSource:::";
                List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) entry.getValue();
                int fillSize=fillBackList.size();
                for (SimpleObjectBean object : fillBackList) {
                    // The pipe goes after every row but the last, e.g. types "a|b|c" for three
                    // rows. The row-condition and trigger-source markers below are appended after
                    // every row, including the last.
                    String flag=size<fillSize-1?"|":"";
                    types.append(object.getType()).append(flag);
                    keys.append(object.getName()).append(flag);
                    if (object.getType().equals(FormTriggerBean.FillBackType.formula.getKey())) {
                        // The value is the formula id stored by getActionFromMap, so it must parse
                        // as a long.
                        Long formulaId = Long.valueOf(object.getValue());
                        FormFormulaBean formulaBean = null;
                        // Any exception from the cache load is treated like a missing formula.
                        // Then the bean kept in the extra attributes is used, and if that is
                        // absent too, getFormulaForDisplay fails on null.
                        try {
                            formulaBean= this.getCap4FormCacheManager().loadFormFormulaBean(sourceFormBean,formulaId);
                        } catch (Exception e) {
                            formulaBean=null;
                        }
                        // A bean loaded from the cache replaces the one in the extra attributes
                        // under the same id.
                        if(formulaBean!=null){
                            object.putExtraAttr(object.getValue(),formulaBean);
                        }else
                            formulaBean = (FormFormulaBean) object.getExtraAttr(object.getValue());
                        values.append(formulaBean.getFormulaForDisplay()).append(flag);
                    } else values.append(object.getValue()).append(flag);
                    String rowCondition="";
                    if(Strings.isNotBlank(object.getDisplay()))
                        rowCondition=((FormFormulaBean)object.getExtraAttr(object.getDisplay())).getFormulaForDisplay();
                    rowConditions.append(rowCondition).append(rowCFlag);
                    String triggerSource="";
                    if(Strings.isNotBlank(object.getPhoneValue()))
                        triggerSource=object.getPhoneValue();
                    // An empty source still gets its marker, keeping positions aligned with the
                    // rows.
                    triggerSources.append(triggerSource).append(srcCFlag);
                    size++;
                }
                actionMap.put("fillBackType", types.toString());
                actionMap.put("fillBackKey", keys.toString());
                actionMap.put("fillBackValue", values.toString());
                actionMap.put("rowCondition",rowConditions.toString());
                actionMap.put("triggerSource",triggerSources.toString());
            } else {
                // Params other than members and fill-back are copied as they are; for the template
                // id, "content" is added with a readable name.
                actionMap.put(entry.getKey(), entry.getValue());
                if (FormTriggerBean.ActionParam.TemplateId.getKey().equals(entry.getKey())) {
                    String templateId = (String) bean.getParam(FormTriggerBean.ActionParam.TemplateId.getKey());
                    // Name lookup order: an existing, undeleted CTP template gives its subject.
                    // Otherwise a non-flow template bound to the target form gives its name, and
                    // with no such binding the template id is cleared to "". With no target form,
                    // the data interface's templates list is searched.
                    if (Strings.isNotBlank(templateId)) {
                        CtpTemplate tem = templateManager.getCtpTemplate(Long.parseLong(templateId));
                        if (tem != null && !tem.isDelete()) {
                            actionMap.put("content", tem.getSubject());
                        }else{
                            if (targetFormBean != null) {
                                FormBindAuthBean bindAuth = targetFormBean.getBind().getUnFlowTemplateById(Long.parseLong(templateId));
                                if (bindAuth != null) {
                                    actionMap.put("content", bindAuth.getName());
                                } else {
                                    actionMap.put(FormTriggerBean.ActionParam.TemplateId.getKey(), "");
                                }
                            } else {
                                // The interface id comes from the dataMagicId param and defaults
                                // to 0 when absent.
                                long entityId = ParamUtil.getLong(bean.getParam(), "dataMagicId", 0L);
                                //根据交互id获取连接
                                MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(entityId);
                                // ext1 holds JSON with a "templates" array of objects carrying
                                // "id" and "name".
                                Map extMapper = (Map) JSONUtil.parseJSONString(entity.getExt1(), Map.class);
                                List templates = (List) extMapper.get("templates");
                                for (Object t : templates) {
                                    Map templateObj = (Map) t;
                                    Object name = templateObj.get("name");
                                    Object id = templateObj.get("id");
                                    // Ids are compared as strings, so numeric and string ids in
                                    // the JSON both match; the first match wins, and none leaves
                                    // "content" unset.
                                    if (id != null && id.toString().equals(templateId)) {
                                        actionMap.put("content", name);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return actionMap;
    }

    /**
     * Loads an action from its stored JSON after the superclass has done its part. jsonMap must
     * contain a "param" map, and only form id, template id, data right and members are read from
     * it here.
     */
    @Override
    public void initializeActionBean(FormTriggerActionBean actionBean, Map<String, Object> jsonMap, BusinessDataBean businessDataBean) throws BusinessException {
        super.initializeActionBean(actionBean, jsonMap, businessDataBean);
        Map<String, Object> paramJsonMap = (Map<String, Object>) jsonMap.get("param");
        // As in getActionFromMap, the form id is taken from the owning trigger, not from the
        // stored data.
        actionBean.addParam(FormTriggerBean.ActionParam.FormId.getKey(), actionBean.getFormTriggerBean().getTargetFormId());
        if (paramJsonMap.get(FormTriggerBean.ActionParam.TemplateId.getKey()) != null) {
            actionBean.addParam(FormTriggerBean.ActionParam.TemplateId.getKey(), paramJsonMap.get(FormTriggerBean.ActionParam.TemplateId.getKey()));
        }
        if (paramJsonMap.get(FormTriggerBean.ActionParam.DataRight.getKey()) != null) {
            actionBean.addParam(FormTriggerBean.ActionParam.DataRight.getKey(), paramJsonMap.get(FormTriggerBean.ActionParam.DataRight.getKey()));
        }
        if (paramJsonMap.get(FormTriggerBean.ActionParam.Entity.getKey()) != null) {
            List<Map<String, Object>> flowMemMap = (List<Map<String, Object>>) paramJsonMap.get(FormTriggerBean.ActionParam.Entity.getKey());
            List<SimpleObjectBean> memList = new ArrayList<SimpleObjectBean>();
            // Each stored member is a map whose type, name and value must be strings for the casts
            // to succeed.
            for (Map map : flowMemMap) {
                SimpleObjectBean mem = new SimpleObjectBean();
                mem.setType((String) map.get("type"));
                mem.setName((String) map.get("name"));
                mem.setValue((String) map.get("value"));
                memList.add(mem);
            }
            actionBean.addParam(FormTriggerBean.ActionParam.Entity.getKey(), memList);
        }
    }

    /**
     * Writes the action to a map for storage. When forRecord is set and fill-back rows exist, each
     * row also carries the XML of its formula and row condition, keyed by their ids; otherwise the
     * rows are serialized by FormDesignUtil with the business data bean.
     */
    @Override
    public Map<String, Object> toJsonObject(FormTriggerActionBean actionBean, BusinessDataBean businessDataBean, boolean forRecord) {
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put(FormTriggerBean.ActionParam.FormId.getKey(), actionBean.getParam(FormTriggerBean.ActionParam.FormId.getKey()));
        jsonMap.put(FormTriggerBean.ActionParam.TemplateId.getKey(), actionBean.getParam(FormTriggerBean.ActionParam.TemplateId.getKey()));
        jsonMap.put(FormTriggerBean.ActionParam.DataRight.getKey(), actionBean.getParam(FormTriggerBean.ActionParam.DataRight.getKey()));
        List<SimpleObjectBean> entityList = (List<SimpleObjectBean>) actionBean.getParam(FormTriggerBean.ActionParam.Entity.getKey());
        jsonMap.put(FormTriggerBean.ActionParam.Entity.getKey(), FormDesignUtil.getJsonObjList4SimpleObj(entityList));
        List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean.getParam(FormTriggerBean.ActionParam.FillBack.getKey());
        if (forRecord && Strings.isNotEmpty(fillBackList)) {
            List<Map<String, Object>> fillBackJsonList = new ArrayList<Map<String, Object>>();
            for (SimpleObjectBean objectBean : fillBackList) {
                Map<String, Object> fillJsonMap = new HashMap<String, Object>();
                if (FormTriggerBean.FillBackType.formula.getKey().equals(objectBean.getType())) {
                    // Parsing then calling toString turns the value into the same key it was
                    // stored under in getActionFromMap.
                    Long formulaId = Long.valueOf(objectBean.getValue());
                    FormFormulaBean ffb = (FormFormulaBean) objectBean.getExtraAttr(formulaId.toString());
                    // A formula row without a cached bean is written without its XML rather than
                    // failing.
                    if (ffb != null) {
                        fillJsonMap.put(objectBean.getValue(), ffb.getXmlString(0));
                    }
                }
                if(Strings.isNotBlank(objectBean.getDisplay())){
                    FormFormulaBean rowCon=(FormFormulaBean)objectBean.getExtraAttr(objectBean.getDisplay());
                    if(rowCon!=null) {
                        fillJsonMap.put(objectBean.getDisplay(), rowCon.getXmlString(0));
                    }
                }
                // The row's own fields are added last, so on a key clash they overwrite the
                // formula XML entries.
                fillJsonMap.putAll(objectBean.getJsonObj4Db(false));
                fillBackJsonList.add(fillJsonMap);
            }
            jsonMap.put(FormTriggerBean.ActionParam.FillBack.getKey(), fillBackJsonList);
        } else {
            jsonMap.put(FormTriggerBean.ActionParam.FillBack.getKey(), FormDesignUtil.getJsonObjList4SimpleObj(fillBackList, businessDataBean));
        }
        jsonMap.put(FormTriggerBean.ActionParam.NoMatchDataWarn.getKey(), actionBean.getParam(FormTriggerBean.ActionParam.NoMatchDataWarn.getKey()));
        return jsonMap;
    }

    /**
     * Reports the none result for every field, whatever the arguments.
     */
    public String checkFieldInActionSet(FormBean formBean, String fieldName, FormTriggerActionBean actionBean) throws BusinessException {
        return FormTriggerBean.CheckResultEnum.none.getKey();
    }

    public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
        return magicInterfaceDefineDao;
    }

    public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
        this.magicInterfaceDefineDao = magicInterfaceDefineDao;
    }
}
