/*
 * Connects form triggers to data-magic interface definitions. Most of the work is handed to the
 * design manager registered under the concrete trigger type key, which each action carries in its
 * "triggerType" parameter. getActionFromMap builds a saved action from the edit page's request map
 * and adds the interface's business id, version id and method name. getParamFromAction goes the
 * other way: it works out the concrete trigger type from the interface's service type and rebuilds
 * the page values. initializeActionBean and toJsonObject restore and serialize actions, and
 * convertActionBean rewrites a stored action against a provider's table, field, template and
 * data-right mapping.
 */
package com.rentedex.cap4.form.modules.engin.trigger.design;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerBean.ActionParam;
import com.rentedex.cap4.form.bean.FormTriggerBean.CheckResultEnum;
import com.rentedex.cap4.form.bean.FormTriggerBean.FillBackType;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerType;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerBaseDesignInterface;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerInnerDesignManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.magic.business.bind.IMagicBindServicesHandle;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.cap4.magic.vo.MethodProviderInfo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.service.ServiceArgumentConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;

/**
 * Triggermagic接口相关操作类
 */
public class FormTriggerMagicInterfaceManager extends FormTriggerInnerDesignManager {

    /**
     * Used to log a failed fill-back formula reload and a failed definition reload in
     * toJsonObject.
     */
    private final static Log LOGGER = CtpLogFactory.getLog(FormTriggerMagicInterfaceManager.class);

    /**
     * Every return path of getActionFromMap passes the finished action, with its trigger and a
     * true flag, to this handle's handelTriggerBean.
     */
    private IMagicBindServicesHandle magicBindServicesHandle;

    /**
     * Loads interface definitions either by numeric id or by the business id, version id and
     * method name triple.
     */
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;

    /**
     * Looks up the enabled provider of a business and version pair; a numeric provider source is
     * read as the id of a distribution target form.
     */
    public IMagicProviderDao magicProviderDao;

    /**
     * TriggermagicMapper
     */
    public static final String magicDataMapper = "magicDataMapper";

    /**
     * The id, name, sort value and business type key and text all come from the DataMagicInterface
     * trigger type constant.
     */
    @Override
    public String getId() {
        return TriggerType.DataMagicInterface.getKey();
    }

    @Override
    public String getName() {
        return TriggerType.DataMagicInterface.getText();
    }

    /**
     * The sort value is the ordinal of DataMagicInterface, so reordering the TriggerType constants
     * changes the number returned here.
     */
    public Integer getSort() {
        return TriggerType.DataMagicInterface.ordinal();
    }

    @Override
    public String getTriggerBusinessTypeKey() {
        return TriggerType.DataMagicInterface.getOwnerType().getKey();
    }

    @Override
    public String getTriggerBusinessTypeText() {
        return TriggerType.DataMagicInterface.getOwnerType().getText();
    }

    @Override
    public String getConfigPageURL() {
        // Functions.csrfSuffix is appended so the edit request for the data-magic trigger page
        // carries the CSRF suffix.
        return "formInnerBusiness.do?method=editTrigger2DataMagic" + Functions.csrfSuffix();
    }

    @Override
    public FormTriggerActionBean getActionFromMap(FormTriggerBean triggerBean, Map<String, String> map) throws BusinessException {
        // triggerType selects the delegate design manager, and targetId is the interface
        // definition id (0 when absent).
        String triggerType = map.get("triggerType");
        long id = ParamUtil.getLong(map, "targetId", 0l);
        MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(id);

        FormTriggerBaseDesignInterface fromTriggerDesignManger = FormTriggerUtil.getDesignManagerByKey(triggerType);

        // For distribution triggers, the target form is taken from the enabled provider's source
        // when that source is numeric and names an existing form. It is set on the trigger before
        // the delegate below builds its action.
        if(TriggerType.Distribution.getKey().equals(triggerType)) {
            MagicServiceProviderPO providerPo = magicProviderDao.loadProviders(entity.getBusinessId(), entity.getVersionId(), MagicEnums.ProviderStatus.ON);
            if(providerPo != null && MagicPrivateUtils.isNumeric(providerPo.getSource())){
                FormBean targetFormBean = getFormApi4Cap4().getForm(Long.parseLong(providerPo.getSource()));
                if(targetFormBean != null){
                    triggerBean.setTargetFormId(targetFormBean.getId());
                }
            }
        }

        //更新接受Trigger增加TriggerType区分
        if(TriggerType.Update.getKey().equals(triggerType)) {
            //复用回填逻辑
            FormTriggerActionBean actionBean = fromTriggerDesignManger.getActionFromMap(triggerBean,map);
            // The update delegate builds the base action, and the design fill-back rows parsed
            // from the map are then merged in. putAll replaces any FillBack entry the delegate had
            // set with the list built here, even when that list is empty.
            MagicServiceDetail msd = MagicPrivateUtils.convert(entity);
            Map<String, Object> fillBackList = parseFillBackFromMap4Design(msd, triggerBean, map);
            actionBean.getParam().putAll(fillBackList);

            // These values let later calls reload the definition and pick the same delegate again
            // through triggerType.
            actionBean.addParam("dataMagicId", id);
            actionBean.addParam("triggerType", triggerType);
            actionBean.addParam("businessId", entity.getBusinessId());
            actionBean.addParam("versionId", entity.getVersionId());
            actionBean.addParam("methodName", entity.getMethodName());

            this.magicBindServicesHandle.handelTriggerBean(triggerBean, actionBean, true);
            return actionBean;
        }

        // Trigger types with a registered manager other than update reuse that manager's action
        // building. In this path triggerType is added only after the action has gone through
        // handelTriggerBean.
        if(fromTriggerDesignManger != null){
            FormTriggerActionBean actionBean = fromTriggerDesignManger.getActionFromMap(triggerBean, map);
            actionBean.addParam("dataMagicId", id);
            actionBean.addParam("businessId", entity.getBusinessId());
            actionBean.addParam("versionId", entity.getVersionId());
            actionBean.addParam("methodName", entity.getMethodName());

            this.magicBindServicesHandle.handelTriggerBean(triggerBean, actionBean, true);
            actionBean.addParam("triggerType", triggerType);
            return actionBean;
        }else {
            // With no registered manager, the action is built directly from the page JSON.
            // setIdIfNew leaves an id that is already set as it is.
            FormTriggerActionBean action = new FormTriggerActionBean(triggerBean);
            action.setIdIfNew();

            // Each paramsArray item is parsed again as a JSON map from its toString and turned
            // into a SimpleObjectBean. For example, {"attrName":"code","attrMapping":"f1"} gives
            // name "code", value "f1", and an empty type and display.
            List<Object> paramsArray = JSONUtil.parseJSONString(map.get("paramsArray"), List.class);
            List<SimpleObjectBean> params = new ArrayList<SimpleObjectBean>();

            for(Object item : paramsArray) {
                Map<String, Object> itemObj = JSONUtil.parseJSONString(item.toString(), Map.class);
                SimpleObjectBean sob =  new SimpleObjectBean();
                String attrMapping = ParamUtil.getString(itemObj, "attrMapping", "");
                String attrConfigDisplay = ParamUtil.getString(itemObj, "attrConfigDisplay", "");
                String attrName = ParamUtil.getString(itemObj, "attrName", "");
                String attrConfigType = ParamUtil.getString(itemObj, "attrConfigType", "");

                sob.setName(attrName);
                sob.setValue(attrMapping);
                sob.setType(attrConfigType);
                sob.setDisplay(attrConfigDisplay);
                params.add(sob);
            }

            // A fill-back row is kept as its raw map only when both targetName and sourceName are
            // non-blank. A row with targetName "a" and a blank sourceName is skipped.
            List<Object> fillbackList = JSONUtil.parseJSONString(map.get("fillbacks"), List.class);
            List<Map<String, Object>> fillBackMapping = new ArrayList<Map<String, Object>>();
            for(Object i : fillbackList) {
                Map<String, Object> itemObj = JSONUtil.parseJSONString(i.toString(), Map.class);
                String targetName = ParamUtil.getString(itemObj, "targetName");
                String sourceName = ParamUtil.getString(itemObj, "sourceName");
                if (!Strings.isNotBlank(targetName) || !Strings.isNotBlank(sourceName)){
                    continue;
                }
                fillBackMapping.add(itemObj);
            }

            action.addParam("dataMagicId", id);
            action.addParam("businessId", entity.getBusinessId());
            action.addParam("versionId", entity.getVersionId());
            action.addParam("methodName", entity.getMethodName());
            action.addParam("outServiceParams", params);
            action.addParam("fillbacks", fillBackMapping);
            action.addParam("triggerType", triggerType);

            // The action's type comes from the separate actionType entry, not from triggerType.
            action.setType(map.get("actionType"));

            this.magicBindServicesHandle.handelTriggerBean(triggerBean, action, true);
            return action;
        }
    }

    /**
     * Rebuilds fill-back rows from parallel pipe-separated strings. For example, fillBackType
     * "value|formula", fillBackKey "t.a|t.b" and fillBackValue "x|expr" give two beans. The key
     * and value strings must split into at least as many pieces as the type string, because the
     * loop indexes all three by the type count.
     */
    private Map<String, Object> parseFillBackFromMap4Design(MagicServiceDetail magicDetail, FormTriggerBean triggerBean, Map<String, String> map) {
        List<SimpleObjectBean> fillBackList = new ArrayList<SimpleObjectBean>();
        String fillBackKey = map.get("fillBackKey");
        String fillBackType = map.get("fillBackType");
        String fillBackValue = map.get("fillBackValue");
        String rowCondition = map.get("rowCondition");
        String triggerSource = map.get("triggerSource");
        // When fillBackKey is blank, an empty list is still returned under the FillBack key.
        if(Strings.isNotBlank(fillBackKey)) {
            FormBean sourceFormBean = getFormApi4Cap4().getForm(triggerBean.getSourceFormId());
            String regex = "\\|";
            String[] fillBackTypes = fillBackType.split(regex);
            String[] fillBackKeys = fillBackKey.split(regex);
            String[] fillBackValues = fillBackValue.split(regex);
            String[] rowConditions = new String[] {};
            // Row conditions and trigger sources use their own marker separators and can split
            // into fewer pieces than there are types. getFillBackMapFromBean4Design appends a
            // marker after every row, and split drops trailing empty pieces, so the loop checks
            // bounds before reading them.
            if (Strings.isNotBlank(rowCondition)) {
                rowConditions = rowCondition.split(":::rowCondition:::");
            }
            String[] triggerSources = new String[] {};
            if (Strings.isNotBlank(triggerSource)) {
                triggerSources = triggerSource.split(":::triggerSource:::");
            }
            for(int i=0;i< fillBackTypes.length;i++){
                SimpleObjectBean object = new SimpleObjectBean();
                object.setType(fillBackTypes[i]);
                object.setName(fillBackKeys[i]);
                // A formula value is compiled against the source form and service detail and
                // registered on the trigger. The bean's value becomes the formula id, and the
                // formula bean is cached in the extra attributes under that id, where
                // getFillBackMapFromBean4Design can find it if a reload fails.
                if(fillBackTypes[i].equals(FillBackType.formula.getKey())){
                    FormFormulaBean formulaBean = MagicPrivateUtils.convertFormula4Magic(fillBackValues[i], sourceFormBean, magicDetail, 2);
                    triggerBean.addFormula(formulaBean);
                    object.setValue(formulaBean.getFormulaId().toString());
                    object.putExtraAttr(formulaBean.getFormulaId().toString(), formulaBean);
                }else{
                    object.setValue(fillBackValues[i]);
                }

                // A row condition becomes its own formula on the trigger. Its id is stored in the
                // display field, and the bean is cached in the extra attributes under that id.
                if (i < rowConditions.length && Strings.isNotBlank(rowConditions[i])) {
                    FormFormulaBean rowConditionFormula = new FormFormulaBean(sourceFormBean);
                    rowConditionFormula.loadFromFormula(rowConditions[i]);
                    triggerBean.addFormula(rowConditionFormula);
                    object.setDisplay(rowConditionFormula.getFormulaId() + "");
                    object.putExtraAttr(rowConditionFormula.getFormulaId().toString(), rowConditionFormula);
                }

                // The trigger source for a row is kept in the phoneValue field.
                if (i < triggerSources.length && Strings.isNotBlank(triggerSources[i])) {
                    object.setPhoneValue(triggerSources[i]);
                }

                fillBackList.add(object);
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(ActionParam.FillBack.getKey(), fillBackList);
        return result;
    }

    @Override
    public Map<String, Object> getParamFromAction(FormTriggerBean triggerBean, FormTriggerActionBean bean) throws BusinessException {
        // With no definition for the stored dataMagicId, the method returns an empty immutable
        // map.
        long entityId = ParamUtil.getLong(bean.getParam(), "dataMagicId", 0l);
        MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(entityId);
        // CreateFlow is the default for service types that match none of the cases below.
        String triggerType = TriggerType.CreateFlow.getKey();

        //判断Trigger类型（新建流程、更新或者新建表单），查看是否具有模板或数据权限
        if(entity != null) {
            //判断Trigger类型
            int serviceType = entity.getServiceType();
            MagicEnums.BusinessMethodType methodType = MagicEnums.BusinessMethodType.valueOfType(serviceType);
            switch(methodType) {
                // For create triggers, the cap3 subtype maps straight to Cap4CreateCap3Flow; the
                // break leaves the switch. Otherwise, the first argument named "template" or
                // "dataRight" decides between CreateFlow and CreateUnflow. If neither argument
                // appears, CreateFlow stays.
                case TRIGGER_CREATE:
                    //查看Trigger接口是否cap3 registry进行做代理的Trigger
                    if(MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(entity.getSubType())){
                        triggerType = TriggerType.Cap4CreateCap3Flow.getKey();
                        break;
                    }

                    List<ServiceArgumentConfig> argsList = new ArrayList<ServiceArgumentConfig>();
                    JSONUtils.parseJSonListObj_Class(entity.getArgsConfig(), argsList, ServiceArgumentConfig.class);
                    for(ServiceArgumentConfig sac : argsList) {
                        if ("template".equals(sac.getArgsName())){
                            triggerType = TriggerType.CreateFlow.getKey();
                            break;
                        }
                        if ("dataRight".equals(sac.getArgsName())){
                            triggerType = TriggerType.CreateUnflow.getKey();
                            break;
                        }
                    }
                    break;
                // For update triggers, the cap3 subtype gives Cap4UpdateCap3 and every other
                // subtype gives Update.
                case TRIGGER_UPDATE:
                    //查看Trigger接口是否cap3 registry进行做代理的Trigger
                    if(MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(entity.getSubType())){
                        triggerType = TriggerType.Cap4UpdateCap3.getKey();
                        break;
                    }
                    triggerType = TriggerType.Update.getKey();
                    break;
                case TRIGGER_DISTRIBUTE:
                    triggerType = TriggerType.Distribution.getKey();
                    break;
                default:
                    break;
            }

            // The delegate for the derived type builds the base map of page values.
            FormTriggerBaseDesignInterface fromTriggerDesignManger = FormTriggerUtil.getDesignManagerByKey(triggerType);

            Map<String, Object> result = fromTriggerDesignManger.getParamFromAction(triggerBean, bean);

            Map<String, Object> param = bean.getParam();
            //更新接受Trigger增加回填逻辑
            if(param != null && TriggerType.Update.getKey().equals(triggerType)) {
                // Only the plain Update type gets the five joined fill-back strings that the page
                // splits again in parseFillBackFromMap4Design.
                List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>)param.get(ActionParam.FillBack.getKey());
                result.putAll(getFillBackMapFromBean4Design(fillBackList, triggerBean, MagicPrivateUtils.convert(entity)));
            }
            //特殊处理新建或生成流程中的数据权限和模板在magic・Trigger设置的阶段info
            if((TriggerType.CreateFlow.getKey().equals(triggerType) || TriggerType.Cap4CreateCap3Flow.getKey().equals(triggerType)|| TriggerType.Cap4CreateCap3UnFlow.getKey().equals(triggerType) || TriggerType.Cap4UpdateCap3.getKey().equals(triggerType))
                    && !MagicEnums.BusinessMethodType.OUTERTRGGER.equals(methodType)) {
                // For the create-flow and cap3 types, the stored template id is matched against
                // the ids in the definition's ext1 "templates" list. The matching entry's
                // displayName, or its name when displayName is blank, becomes "content". When
                // nothing matches, the delegate's content is left as it is.
                String templateId = (String) bean.getParam(ActionParam.TemplateId.getKey());
                Map extMapper = JSONUtil.parseJSONString(entity.getExt1(), Map.class);
                List<Object> templates = (List<Object>) extMapper.get("templates");
                for (Object t : templates) {
                    Map<String, Object> templateObj = JSONUtils.parseJSonStr_Class(t.toString(), Map.class);
                    Object name = templateObj.get("name");
                    Object id = templateObj.get("id");
                    String templateName = ParamUtil.getString(templateObj, "displayName", "");
                    if (id != null && id.toString().equals(templateId)) {
                        if (Strings.isNotBlank(templateName)) {
                            result.put("content", templateName);
                        }else{
                            result.put("content", name);
                        }
                        break;
                    }
                }
            }

            // dataMagicId is always returned as its string form.
            result.put("dataMagicId", String.valueOf(entityId));
            return result;
        }    
        return Collections.emptyMap();
    }

    /**
     * Joins fill-back beans back into the strings that parseFillBackFromMap4Design splits. Types,
     * keys and values are pipe-separated, while row conditions and trigger sources get their
     * marker after every row. Two rows with conditions "A" and none give
     * "A:::rowCondition::::::rowCondition:::".
     */
    private Map<String, Object> getFillBackMapFromBean4Design(List<SimpleObjectBean> fillBackList, FormTriggerBean triggerBean, MagicServiceDetail entity){
        Map<String, Object> fillBackMap = new HashMap<String, Object>();
        StringBuilder types = new StringBuilder();
        StringBuilder keys = new StringBuilder();
        StringBuilder values = new StringBuilder();
        StringBuilder rowConditions = new StringBuilder();
        StringBuilder triggerSources = new StringBuilder();
        int fillSize = fillBackList.size();
        int size = 0;
        String rowCFlag = ":::rowCondition:::";
        String srcCFlag = ":::triggerSource:::";
        for(SimpleObjectBean object : fillBackList){
            // The pipe goes only between items: with three beans, rows 0 and 1 get "|" and the
            // last gets nothing.
            String flag = size < fillSize-1 ? "|" : "";
            types.append(object.getType()).append(flag);
            keys.append(object.getName()).append(flag);
            // A formula value is an id. The formula is reloaded from the source form and, if
            // found, replaces the trigger's formula with the same id and is cached on the bean. If
            // the reload fails or returns nothing, the bean cached by parseFillBackFromMap4Design
            // is used. The value shown is the formula's display text rendered against the service
            // detail.
            if(object.getType().equals(FillBackType.formula.getKey())){
                Long formulaId = Long.valueOf(object.getValue());
                FormFormulaBean formulaBean = null;
                try {
                    FormBean sourceFormBean = getFormApi4Cap4().getForm(triggerBean.getSourceFormId());
                    formulaBean = getFormApi4Cap4().loadFormFormulaBean(sourceFormBean,formulaId);
                } catch (BusinessException e) {
                    // A reload failure is logged at info level and then handled like a missing
                    // formula.
                    LOGGER.info("获取条件异常："+e.getMessage(),e);
                }
                if(formulaBean != null){
                    object.putExtraAttr(object.getValue(), formulaBean);
                    FormFormulaBean formula = triggerBean.getFormula(formulaId);
                    triggerBean.getFormulaList().remove(formula);
                    triggerBean.addFormula(formulaBean);
                }else{
                    formulaBean = (FormFormulaBean) object.getExtraAttr(object.getValue());
                }
                values.append(formulaBean.getFormulaForDisplay(entity,2)).append(flag);
            }else{
                values.append(object.getValue()).append(flag);
            }

            String rowCondition = "";
            // A non-blank display holds the row condition's formula id, used as the key into the
            // bean's extra attributes.
            if (Strings.isNotBlank(object.getDisplay())) {
                rowCondition = ((FormFormulaBean) object.getExtraAttr(object.getDisplay())).getFormulaForDisplay();
            }
            rowConditions.append(rowCondition).append(rowCFlag);

            String triggerSource = "";
            if (Strings.isNotBlank(object.getPhoneValue())) {
                triggerSource = object.getPhoneValue();
            }
            triggerSources.append(triggerSource).append(srcCFlag);

            // size counts the rows handled so far so that the last row gets no trailing pipe.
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
     * 检查字段是否在该action设置内
     */
    public String checkFieldInActionSet(FormBean formBean, String fieldName, FormTriggerActionBean actionBean) throws BusinessException{
        // The check always goes to the DataMagicOuterForm manager, whatever the action's own
        // triggerType. When no such manager exists, the result is CheckResultEnum.none.
        FormTriggerBaseDesignInterface fromTriggerDesignManger = FormTriggerUtil.getDesignManagerByKey(TriggerType.DataMagicOuterForm.getKey());
        if(fromTriggerDesignManger != null){
            return fromTriggerDesignManger.checkFieldInActionSet(formBean, fieldName, actionBean);
        }
        
        return CheckResultEnum.none.getKey();
    }

    @Override
    public void initializeActionBean(FormTriggerActionBean actionBean, Map<String, Object> paramJsonMap, BusinessDataBean businessDataBean) throws BusinessException {
        // Restores an action from its JSON form. The values sit under "param", and their
        // triggerType chooses between a registered delegate, the outer-trigger name, or the base
        // class.
        Map<String, Object> jsonMap = (Map) paramJsonMap.get("param");
        String actionType = ParamUtil.getString(jsonMap, "triggerType");
        FormTriggerBaseDesignInterface design = FormTriggerUtil.getDesignManagerByKey(actionType);
        if(design != null){
            String businessId = ParamUtil.getString(jsonMap, "businessId");
            String version = ParamUtil.getString(jsonMap, "versionId");
            String methodName = ParamUtil.getString(jsonMap, "methodName");

            // The distribution target form is resolved before the delegate runs, so the trigger
            // already carries the target form id when the delegate initializes the action.
            if(TriggerType.Distribution.getKey().equals(actionType)){
                MagicServiceProviderPO providerPo = magicProviderDao.loadProviders(businessId, version ,MagicEnums.ProviderStatus.ON);
                if(providerPo != null && MagicPrivateUtils.isNumeric(providerPo.getSource())){
                    FormBean targetFormBean = getFormApi4Cap4().getForm(Long.parseLong(providerPo.getSource()));
                    if(targetFormBean != null){
                        actionBean.getFormTriggerBean().setTargetFormId(targetFormBean.getId());
                    }
                }
            }

            design.initializeActionBean(actionBean, paramJsonMap, businessDataBean);
            String triggerType = jsonMap.get("triggerType").toString();
            long id = ParamUtil.getLong(jsonMap, "dataMagicId", 0l);
            actionBean.addParam("dataMagicId", id);
            actionBean.addParam("businessId", businessId);
            actionBean.addParam("versionId", version);
            actionBean.addParam("methodName", methodName);
            
            // The template id and data right are copied unchanged here; convertActionBean later
            // maps them through the provider mapping.
            String dataRight = (String)jsonMap.get(ActionParam.DataRight.getKey());
            String templateId = (String)jsonMap.get(ActionParam.TemplateId.getKey());
            actionBean.addParam(ActionParam.TemplateId.getKey(), templateId);
            actionBean.addParam(ActionParam.DataRight.getKey(), dataRight);
            actionBean.addParam("triggerType", triggerType);

            // The provider mapping is restored only when the JSON contains one, so an absent
            // mapper leaves no param.
            Object magicDataMappers = jsonMap.get(magicDataMapper);
            if (magicDataMappers != null) {
                actionBean.addParam(magicDataMapper, magicDataMappers);
            }

        }else if(MagicEnums.BusinessMethodType.OUTERTRGGER.getName().equals(actionType)){
            // An outer trigger keeps its service params and fill-backs as plain JSON structures.
            // When the definition can be found, the action's name is refreshed in the current
            // locale.
            long id = ParamUtil.getLong(jsonMap, "dataMagicId", 0l);
            String businessId = ParamUtil.getString(jsonMap, "businessId");
            String versionId = ParamUtil.getString(jsonMap, "versionId");
            String methodName = ParamUtil.getString(jsonMap, "methodName");
            actionBean.addParam("dataMagicId", id);
            actionBean.addParam("businessId", businessId);
            actionBean.addParam("versionId", versionId);
            actionBean.addParam("methodName", methodName);
            actionBean.addParam("triggerType", actionType);
            actionBean.addParam("outServiceParams", jsonMap.get("outServiceParams"));

            String businessName = null;
            MagicInterfaceDefineEntity entry = magicInterfaceDefineDao.loadDefineById(businessId, versionId, methodName);
            if (entry != null){
                businessName = entry.getName(AppContext.getLocale());
                actionBean.setName(businessName);
            }

            // Without a business data bean, fill-backs are copied as they are. With one, each
            // "table.field" sourceName has its table part replaced through getOldAndNewStringMap,
            // so "t_old.f1" becomes "t_new.f1". If fillbacks is absent in that case, no fillbacks
            // param is added.
            if(businessDataBean == null) {
                actionBean.addParam("fillbacks", jsonMap.get("fillbacks"));
            }else {
                if (jsonMap.get("fillbacks") != null){
                    List<Map<String, Object>> fillbacks = (List<Map<String, Object>>)jsonMap.get("fillbacks");
                    for(Map<String, Object> old :fillbacks ){
                        String sourceName = ParamUtil.getString(old, "sourceName","");
                        if (Strings.isNotBlank(sourceName) && sourceName.contains(".")){
                            String oldTabelName = sourceName.split("[.]")[0];
                            String newTableName = businessDataBean.getOldAndNewStringMap(oldTabelName);
                            if (Strings.isNotBlank(newTableName)){
                                sourceName = sourceName.replace(oldTabelName, newTableName);
                                old.put("sourceName", sourceName);
                            }
                        }
                    }
                    actionBean.addParam("fillbacks", fillbacks);
                }
            }
        }else {
            // Any other triggerType falls back to the base class initialization.
            super.initializeActionBean(actionBean, paramJsonMap, businessDataBean);
        }
    }

    @Override
    public Map<String, Object> toJsonObject(FormTriggerActionBean actionBean, BusinessDataBean businessDataBean, boolean forRecord) {
        String triggerType = ParamUtil.getString(actionBean.getParam(), "triggerType");
        FormTriggerBaseDesignInterface design = FormTriggerUtil.getDesignManagerByKey(triggerType);
        // The base class handles the action unless a delegate is registered for its triggerType or
        // the type is the outer trigger.
        if (design == null && !MagicEnums.BusinessMethodType.OUTERTRGGER.getName().equals(triggerType)) {
            return super.toJsonObject(actionBean, businessDataBean, forRecord);
        }
        Map<String, Object> jsonMap;
        if (MagicEnums.BusinessMethodType.OUTERTRGGER.getName().equals(triggerType)){
            jsonMap = this.outTriggerToJson(actionBean, businessDataBean);
        }else {
            jsonMap = design.toJsonObject(actionBean, businessDataBean, forRecord);
        }

        // A null result from the delegate is replaced by a new map so the identifiers below can
        // still be written.
        if(jsonMap == null){
            jsonMap = new HashMap<String, Object>();
        }
        
        jsonMap.put("triggerType", actionBean.getParam("triggerType"));
        
        Map<String, Object> params = actionBean.getParam();
        String businessId = ParamUtil.getString(params, "businessId", "");
        String versionId = ParamUtil.getString(params, "versionId", "");
        String methodName = ParamUtil.getString(params, "methodName", "");
        Long dataMagicId = ParamUtil.getLong(params, "dataMagicId",0L);

        // If any of the three identifiers is blank, they are reloaded from the definition with the
        // stored dataMagicId. A failed load is logged as a warning and leaves the blanks in place.
        if(Strings.isBlank(businessId) || Strings.isBlank(versionId) || Strings.isBlank(methodName)){
            try {
                MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(dataMagicId);
                if (entity !=null){
                    businessId = entity.getBusinessId();
                    versionId = entity.getVersionId();
                    methodName = entity.getMethodName();
                }
            } catch (BusinessException e) {
                LOGGER.warn( e.getLocalizedMessage() );
            }
        }

        jsonMap.put("dataMagicId", dataMagicId);
        jsonMap.put("businessId", businessId);
        jsonMap.put("versionId", versionId);
        jsonMap.put("methodName", methodName);


        // The provider mapping is written only when no business data bean is passed and the action
        // has a mapping.
        if (businessDataBean == null && actionBean.getParam(magicDataMapper) != null){
            jsonMap.put(magicDataMapper, actionBean.getParam(magicDataMapper));
        }

        return jsonMap;
    }

    /**
     * The outer-trigger JSON holds only the raw service params and fill-backs; toJsonObject adds
     * the identifiers afterwards.
     */
    private Map<String, Object> outTriggerToJson(FormTriggerActionBean actionBean, BusinessDataBean businessDataBean) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("outServiceParams", actionBean.getParam("outServiceParams"));
        result.put("fillbacks", actionBean.getParam("fillbacks"));
        return result;
    }

    public FormTriggerActionBean convertActionBean(FormTriggerActionBean magicAction, Long sourceId, MethodProviderInfo providerInfo, boolean isFirst) throws BusinessException {
        MagicInterfaceDefineEntity service = null;
        // Actions on outer-form triggers are copied field by field and returned without any
        // provider mapping. Other actions load their definition by business id, version id and
        // method name for formula rewriting.
        if(FormTriggerBean.TriggerBusinessType.OuterForm.getKey().equals(magicAction.getFormTriggerBean().getType())){
            FormTriggerActionBean actionBean = new FormTriggerActionBean(magicAction.getFormTriggerBean());
            actionBean.setParam(magicAction.getParam());
            actionBean.setNoMatchDataWarn(magicAction.isNoMatchDataWarn());
            actionBean.setName(magicAction.getName());
            actionBean.setRelationCondition(magicAction.getRelationCondition());
            actionBean.setAddSlaveRow(magicAction.getAddSlaveRow());
            actionBean.setRegeneration(magicAction.getRegeneration());
            actionBean.setId(magicAction.getId());
            actionBean.setType(ParamUtil.getString(magicAction.getParam(), "triggerType"));
            actionBean.setRelationConditionMap(magicAction.getRelationConditionMap());
            return actionBean;
        }else{
            String businessId = ParamUtil.getString(magicAction.getParam(), "businessId", "");
            String versionId = ParamUtil.getString(magicAction.getParam(), "versionId", "");
            String methodName = ParamUtil.getString(magicAction.getParam(), "methodName", "");
            service = magicInterfaceDefineDao.loadDefineById(businessId, versionId, methodName);
        }

        FormTriggerActionBean actionBean = new FormTriggerActionBean(magicAction.getFormTriggerBean());
        actionBean.setId(magicAction.getId());
        actionBean.setType(ParamUtil.getString(magicAction.getParam(), "triggerType"));
        // On the first call, the target form is sourceId, which is also recorded on magicAction as
        // targetFormId. Later calls use that recorded id, or sourceId when it is 0 or missing.
        if(isFirst){
            actionBean.getFormTriggerBean().setTargetFormId(sourceId);
            magicAction.addParam("targetFormId", sourceId);
        }else{
            Long targetFormId = ParamUtil.getLong(magicAction.getParam(), "targetFormId", 0L);
            if(targetFormId != 0){
                actionBean.getFormTriggerBean().setTargetFormId(targetFormId);
            }else{
                actionBean.getFormTriggerBean().setTargetFormId(sourceId);
            }
        }

        // The params are copied into a fresh HashMap before the rewrites below. This is a shallow
        // copy, so the lists inside it are still the same objects.
        Map<String, Object> pa = new HashMap<String, Object>();
        pa.putAll(magicAction.getParam());
        actionBean.setParam(pa);

        // The first call uses the provider's mapping. Later calls reuse a mapping already stored
        // on magicAction, and the chosen mapping is stored back except on a first call that found
        // one already stored. A first call with no stored mapping stores the provider's mapping; a
        // later call with a stored mapping reuses it and stores it again.
        Map<String, Object> jsonMap = providerInfo.convertMapping();
        if(!isFirst && magicAction.getParam().get(magicDataMapper) != null){
            jsonMap = (Map<String, Object>)magicAction.getParam().get(magicDataMapper);
        }
        if(!isFirst || magicAction.getParam().get(magicDataMapper) == null){
            magicAction.addParam(magicDataMapper, jsonMap);
        }
        
        // A null mapping becomes an empty map so the lookups below return null instead of failing.
        if(jsonMap == null) {
            jsonMap = Collections.emptyMap();
        }

        // A stored data right is rewritten through the "dataRight" part of the mapping only when
        // both are present.
        Map<String, String> dataRightMap =  (Map<String, String>)jsonMap.get("dataRight");

        Object dataRight = actionBean.getParam(ActionParam.DataRight.getKey());
        if(dataRight != null && dataRightMap != null){
            String newDataRight = MagicPrivateUtils.convertRight(dataRightMap, dataRight.toString());
            actionBean.addParam(ActionParam.DataRight.getKey(), newDataRight);
        }

        // A template id with no entry in the "template" mapping is kept as it is.
        Map<String, String> templateIdMap =  (Map<String, String>)jsonMap.get("template");

        Object templateId = actionBean.getParam(ActionParam.TemplateId.getKey());
        if(templateId != null && templateIdMap != null){
            String newTemplateId = templateIdMap.get(templateId.toString());
            if(newTemplateId != null){
                actionBean.addParam(ActionParam.TemplateId.getKey(), newTemplateId);
            }
        }

        FormBean formBean = super.getFormApi4Cap4().getForm(actionBean.getFormTriggerBean().getSourceFormId());
        FormBean targetFormBean = super.getFormApi4Cap4().getForm(actionBean.getFormTriggerBean().getTargetFormId());
        // The "tableName" mapping maps old table names to new ones and is used below for
        // fill-back, withholding and feedback names.
        Map<String, String> providerFieldMap = (Map<String, String>)jsonMap.get("tableName");

        List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>)actionBean.getParam(ActionParam.FillBack.getKey());
        Map<String, Object> formDataMapping = (Map<String, Object>)jsonMap.get("formData");
        if(formDataMapping == null) {
            formDataMapping = new HashMap<String, Object>();
        }
        // Each fill-back name has the form "table.field". The table part goes through tableName
        // and the field part through formData, so "t1.f1" with {t1:t9} and {f1:f7} becomes
        // "t9.f7". A row whose field has no formData mapping is left out of the new list. replace
        // swaps every occurrence of each part.
        if(CollectionUtils.isNotEmpty(fillBackList)){
            List<SimpleObjectBean> newFillBackList = new ArrayList<SimpleObjectBean>(fillBackList.size());
            for(SimpleObjectBean bean : fillBackList){
                String name = new String(bean.getName());
                String type = bean.getType();
                String value = bean.getValue();

                String[] nameArray = name.split("[.]");
                String oldTableName = nameArray[0];
                String newTableName = providerFieldMap.get(oldTableName);
                if(Strings.isNotBlank(newTableName) && !newTableName.equals(oldTableName)){
                    name = name.replace(oldTableName, newTableName);
                }

                if(formDataMapping.containsKey(nameArray[1]) && formDataMapping.get(nameArray[1]) != null){
                    name = name.replace(nameArray[1], formDataMapping.get(nameArray[1]).toString());

                    SimpleObjectBean newObj = new SimpleObjectBean();
                    newObj.setType(bean.getType());
                    newObj.setName(name);
                    newObj.setValue(bean.getValue());
                    newObj.setDisplay(bean.getDisplay());
                    newObj.setPhoneValue(bean.getPhoneValue());
                    Map<String, Object> extraMap = bean.getExtraMap();

                    if(extraMap != null){
                        newObj.getExtraMap().putAll(extraMap);
                    }

                    // A formula is taken from the bean's cache or loaded by id from the source
                    // form. It is rendered for execution against the target form with the table
                    // mapping, then reloaded into a fresh bean with the same id and cached under
                    // the original value key.
                    if(FillBackType.formula.getKey().equals(type)){
                        FormFormulaBean formula = (FormFormulaBean) bean.getExtraAttr(value);
                        if(formula == null){
                            formula = super.getFormApi4Cap4().loadFormFormulaBean(formBean, Long.valueOf(value));
                        }
                        if(formula != null){
                            MagicServiceDetail serviceDetail = MagicPrivateUtils.convert(service);
                            String formulaDis = formula.getFormulaForExecute(serviceDetail, providerFieldMap, targetFormBean, 2);
                            FormFormulaBean formulaBean = new FormFormulaBean(formBean);
                            formulaBean.setId(formula.getId());
                            formula.setFormulaId(formula.getFormulaId());
                            formulaBean.loadFromFormula(formulaDis);
                            newObj.putExtraAttr(value, formulaBean);
                        }
                    }
                    newFillBackList.add(newObj);
                }
            }
            // The FillBack param is replaced by the mapped list even when rows were dropped.
            actionBean.addParam(ActionParam.FillBack.getKey(), newFillBackList);
        }

        // For updates, the keys of the relation condition map are renamed through the "condition"
        // mapping and its values are kept, so {"a":"x"} with {"a":"b"} becomes {"b":"x"}. Keys
        // with no mapping are dropped.
        if(TriggerType.Update.getKey().equals(actionBean.getType())) {
            actionBean.setRelationCondition(magicAction.getRelationCondition());
            Map<String, Object> condition = (Map<String, Object>)jsonMap.get("condition");
            if(condition == null) {
                condition = new HashMap<String, Object>();
            }
            Map<String, String> newCondition = new HashMap<String, String>();
            for (Map.Entry<String, String> con : magicAction.getRelationConditionMap().entrySet()) {
                if (condition.containsKey(con.getKey()) && condition.get(con.getKey()) != null){
                    newCondition.put(condition.get(con.getKey()).toString(), con.getValue());
                }
            }
            actionBean.setRelationConditionMap(newCondition);
            actionBean.setAddSlaveRow(magicAction.getAddSlaveRow());
            actionBean.setNoMatchDataWarn(magicAction.isNoMatchDataWarn());
            
            // A withholding field is kept only when the fields in both its name and its value have
            // formData mappings. The mapped fields are appended to the action's existing
            // withholding list.
            List<SimpleObjectBean> withHoldingFields = magicAction.getWithHoldingFields();
            if(withHoldingFields != null && !withHoldingFields.isEmpty()){
                List<SimpleObjectBean> newWithHoldingFields = new ArrayList<SimpleObjectBean>(withHoldingFields.size());
                for(SimpleObjectBean bean : withHoldingFields){
                    String name = bean.getName();
                    String[] nameArray = name.split("[.]");
                    String oldTableName = nameArray[0];
                    String newTableName = providerFieldMap.get(oldTableName);
                    if(Strings.isNotBlank(newTableName) && !newTableName.equals(oldTableName)){
                        name = name.replace(oldTableName, newTableName);
                    }

                    if(formDataMapping.containsKey(nameArray[1]) && formDataMapping.get(nameArray[1]) != null){
                        name = name.replace(nameArray[1], formDataMapping.get(nameArray[1]).toString());

                        String value = bean.getValue();
                        String[] valueArray = value.split("[.]");
                        oldTableName = valueArray[0];
                        newTableName = providerFieldMap.get(oldTableName);
                        if(Strings.isNotBlank(newTableName) && !newTableName.equals(oldTableName)){
                            value = value.replace(oldTableName, newTableName);
                        }

                        if(formDataMapping.containsKey(valueArray[1]) && formDataMapping.get(valueArray[1]) != null){
                            value = value.replace(valueArray[1], formDataMapping.get(valueArray[1]).toString());
                            
                            SimpleObjectBean newObj = new SimpleObjectBean();
                            newObj.setType(bean.getType());
                            newObj.setName(name);
                            newObj.setValue(value);
                            newObj.setDisplay(bean.getDisplay());
                            newObj.setPhoneValue(bean.getPhoneValue());

                            newWithHoldingFields.add(newObj);
                        }
                    }
                }
                actionBean.getWithHoldingFields().addAll(newWithHoldingFields);

                String multiAttrFields = ParamUtil.getString(magicAction.getParam(), ActionParam.MultiAttrFields.getKey());
                if(Strings.isNotBlank(multiAttrFields)){
                    // replaceAll treats each old table name as a regular expression and replaces
                    // every match in multiAttrFields with the new table name.
                    for(Map.Entry<String, String> item: providerFieldMap.entrySet()){
                        multiAttrFields = multiAttrFields.replaceAll(item.getKey(), item.getValue());
                    }
                    actionBean.addParam(ActionParam.MultiAttrFields.getKey(), multiAttrFields);
                }
            }
        }else if(TriggerType.Distribution.getKey().equals(actionBean.getType())){
            // For distribution triggers, each feedback value's table is renamed through tableName.
            // Its field is renamed through resultMapping when a mapping exists; otherwise the
            // field is kept.
            actionBean.setRegeneration(magicAction.getRegeneration());
            List<SimpleObjectBean> feedBackList = (List<SimpleObjectBean>)magicAction.getParam(ActionParam.FeedBack.getKey());

            Map<String, Object> resultMapping = (Map<String, Object>)jsonMap.get("resultMapping");

            if(CollectionUtils.isNotEmpty(feedBackList)){
                List<SimpleObjectBean> newFeedBackList = new ArrayList<SimpleObjectBean>(feedBackList.size());
                for(SimpleObjectBean bean : feedBackList){
                    String value = new String(bean.getValue());
                    String[] valueArray = value.split("[.]");
                    String oldTableName = valueArray[0];
                    String newTableName = providerFieldMap.get(oldTableName);
                    if(Strings.isNotBlank(newTableName) && !newTableName.equals(oldTableName)){
                        value = value.replace(oldTableName, newTableName);
                    }

                    if(resultMapping.containsKey(valueArray[1]) && resultMapping.get(valueArray[1]) != null){
                        value = value.replace(valueArray[1], resultMapping.get(valueArray[1]).toString());
                    }

                    String oldPhoneValue = bean.getPhoneValue();
                    String newPhoneValue = "";
                    // A phone value that is blank or the literal "0,0" becomes an empty string.
                    // Any other value is converted through the data-right mapping.
                    if(Strings.isNotBlank(oldPhoneValue) && !"0,0".equals(oldPhoneValue)){
                        newPhoneValue = MagicPrivateUtils.convertRight(dataRightMap, oldPhoneValue);
                    }
                    SimpleObjectBean newObj = new SimpleObjectBean();
                    newObj.setType(bean.getType());
                    newObj.setName(bean.getName());
                    newObj.setValue(value);
                    newObj.setDisplay(bean.getDisplay());
                    newObj.setPhoneValue(newPhoneValue);
                    newFeedBackList.add(newObj);
                }
                actionBean.addParam(ActionParam.FeedBack.getKey(), newFeedBackList);
            }
        }
        return actionBean;
    }

    /**
     * magicInterfaceDefineDao and magicBindServicesHandle are private, so the shown code sets them
     * only through these setters.
     */
    public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
        this.magicInterfaceDefineDao = magicInterfaceDefineDao;
    }

    public IMagicBindServicesHandle getMagicBindServicesHandle() {
        return magicBindServicesHandle;
    }

    public void setMagicBindServicesHandle(IMagicBindServicesHandle magicBindServicesHandle) {
        this.magicBindServicesHandle = magicBindServicesHandle;
    }

    public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
        this.magicProviderDao = magicProviderDao;
    }
}
