/*
 * Serves the designer pages that link a CAP4 form to a CAP3 form: choosing a target template,
 * listing form fields, and editing a trigger from a CAP4 source form into a CAP3 target. Each
 * handler reads request parameters with ReqUtil, loads form definitions from the form caches,
 * builds lists from them, and puts the lists into a ModelAndView with a fixed view path. The three
 * managers are set through setters and must be in place before any handler runs; the handlers keep
 * no state between calls. The class-level role check limits access to the business designer role.
 */
package com.rentedex.cap4.interflow;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerBaseDesignInterface;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.interflow.utils.CapInterFlowRelationUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormBindAuthBean;
import com.rentedex.ctp.form.bean.FormBindBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.springframework.web.servlet.ModelAndView;

@CheckRoleAccess(roleTypes = {OrgConstants.Role_NAME.BusinessDesigner})
public class CapInterFlowController extends BaseController {
    private static final Log LOGGER = CtpLogFactory.getLog(CapInterFlowController.class);
    // CAP3 form definitions by id; all three handlers read from it.
    private FormCacheManager formCacheManager;
    // Supplies CAP3 templates for process forms; only selectTemplate uses it.
    private TemplateManager templateManager;
    // CAP4 form definitions; only editTrigger2Cap3Form uses it, to load the source form.
    private CAP4FormCacheManager cap4FormCacheManager;


    /**
     * CAP4表单选择触发CAP3流程
     */
    public ModelAndView selectTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Builds the templates a CAP3 form offers as id/name pairs, taking them from a different
        // source depending on the form type.
        ModelAndView result = new ModelAndView("cap4/form/interflow/triggerTemplate4CAP3");
        Long targetFormId = ReqUtil.getLong(request, "targetFormId");//选择的CAP3表单
        // Unlike batchSelectFields, there is no null check on this form, so targetFormId must name
        // a cached CAP3 form before getFormType is called.
        FormBean targetFormBean = formCacheManager.getForm(targetFormId);
        int formType = targetFormBean.getFormType();
        result.addObject("formType",formType);
        FormBindBean bindBean = targetFormBean.getBind();
        List<SimpleObjectBean> templateList =  new ArrayList<SimpleObjectBean>();
        // One variable is reused, but a new bean is created for each entry, so the list holds
        // distinct objects.
        SimpleObjectBean soBean = null;
        // Process forms get their templates from the template manager; any other type uses the
        // unflow template entries in the form's bind settings.
        if(formType==Enums.FormType.processesForm.getKey()){//表名有流程的
            List<CtpTemplate> allTemplate = templateManager.getCtpTemplates(targetFormId, false);
            for(CtpTemplate t : allTemplate){
                soBean = new SimpleObjectBean();
                soBean.setId(t.getId());
                // The template subject is used as the display name.
                soBean.setName(t.getSubject());
                templateList.add(soBean);
            }
        }else{//纯表单或者信息管理的表
            // Entries are added in the map's iteration order, and the map keys are not used.
            Map<String, FormBindAuthBean> templates2 = bindBean.getUnFlowTemplateMap();
            for(Map.Entry<String,FormBindAuthBean> entry : templates2.entrySet()){
                FormBindAuthBean authBean = entry.getValue();
                soBean = new SimpleObjectBean();
                soBean.setId(authBean.getId());
                soBean.setName(authBean.getName());
                templateList.add(soBean);
            }
        }
        result.addObject("templateList", templateList);
        return result;
    }

    /**
     * 获取表单字段
     */
    public ModelAndView batchSelectFields(HttpServletRequest request, HttpServletResponse response)throws Exception{
        ModelAndView model = new ModelAndView("cap4/form/interflow/selectFormField4CAP3");
        // A missing formId defaults to 0 and is looked up like any other id; a null lookup result
        // gives an empty field list instead of an error.
        Long formId = ReqUtil.getLong(request, "formId", 0L);
        String type = ReqUtil.getString(request,"type");
        FormBean fb = formCacheManager.getForm(formId);
        if (fb == null) {
            model.addObject("fieldList", Collections.emptyList());
        } else {
            // The third argument is true only when type is exactly "relation"; type itself is also
            // passed through unchanged.
            model.addObject("fieldList", CapInterFlowRelationUtils.convertFields(fb, type,"relation".equals(type)));
        }
        return model;
    }

    /**
     * CAP4表单触发CAP3表单
     */
    public ModelAndView editTrigger2Cap3Form(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
        // Collects what the trigger editor needs: the filtered fields of the CAP4 source form, the
        // filtered fields and unique-field groups of the CAP3 target, and the trigger actions
        // allowed between the two form types.
        ModelAndView mav = new ModelAndView("cap4/form/businessTrigger/innerDesign2CAP3Form");
        //公共信息
        Long formId = ReqUtil.getLong(request, "formId", 0L);
        // Both ids default to 0 when absent; type defaults to "view" and is only passed back to
        // the view.
        Long targetFormId = ReqUtil.getLong(request, "targetId", 0L);//选择的CAP3表单
        String type = ReqUtil.getString(request, "type", "view");
        //查询CAP3表单信息
        FormBean targetFormBean = formCacheManager.getForm(targetFormId);
        //CAP4源表单信息
        com.rentedex.cap4.form.bean.FormBean sourceFormBean = cap4FormCacheManager.getForm(formId);
        List<FormFieldBean> sourceFieldList = new ArrayList<FormFieldBean>();
        List<FormFieldBean> sourceConditionFieldList = new ArrayList<FormFieldBean>();
        // Fills the two lists passed in, one for mapping fields and one for condition fields,
        // instead of returning them.
        FormTriggerUtil.filterMappingFields(sourceFormBean, sourceFieldList, sourceConditionFieldList);
        //CAP3目标表单信息
        List<com.rentedex.ctp.form.bean.FormFieldBean> targetFormFieldList = new ArrayList<com.rentedex.ctp.form.bean.FormFieldBean>();
        List<com.rentedex.ctp.form.bean.FormFieldBean> targetConditionFieldList = new ArrayList<com.rentedex.ctp.form.bean.FormFieldBean>();
        // Uses the same out-parameter style for the CAP3 target, with "trigger" as the mode
        // argument.
        CapInterFlowRelationUtils.filterCAP3MappingFields(targetFormBean, targetFormFieldList, targetConditionFieldList,"trigger");
        //该字段是否有唯一重复字段
        List<List<com.rentedex.ctp.form.bean.FormFieldBean>> uniqueFieldList = CapInterFlowRelationUtils.filterAndConvertUniqueFields(targetFormBean);
        mav.addObject("targetFormName",targetFormBean.getFormName());
        // The view gets 1 for a CAP3 process form and 6 for every other CAP3 form type.
        if(targetFormBean.getFormType()==Enums.FormType.processesForm.getKey()){
            mav.addObject("targetFormType",1);
        }else{
            mav.addObject("targetFormType",6);
        }
        // hasUnique is true when the grouped unique-field list is not empty, as judged by
        // Strings.isNotEmpty.
        mav.addObject("hasUnique", Strings.isNotEmpty(uniqueFieldList));
        mav.addObject("uniqueFieldList", uniqueFieldList);
        mav.addObject("targetFieldList", targetFormFieldList);
        mav.addObject("targetConditionFieldList", targetConditionFieldList);
        //触发行为
        mav.addObject("targetSourceType", MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType());//数据来源类型
        //动作

        com.rentedex.cap4.form.util.Enums.FormType sourceType = com.rentedex.cap4.form.util.Enums.FormType.getEnumByKey(sourceFormBean.getFormType());
        // Maps the CAP3 target type onto the CAP4 enum: manageInfo becomes unFlowForm and
        // processesForm stays processesForm. Any other type, or a key with no matching enum value,
        // leaves targetType null, and null is what gets passed on.
        com.rentedex.cap4.form.util.Enums.FormType targetType = null;
        Enums.FormType targetCap3Type = Enums.FormType.getEnumByKey(targetFormBean.getFormType());
        if(targetCap3Type != null) {
            switch(targetCap3Type) {
                case manageInfo:
                    targetType = com.rentedex.cap4.form.util.Enums.FormType.unFlowForm;
                    break;
                case processesForm:
                    targetType = com.rentedex.cap4.form.util.Enums.FormType.processesForm;
                    break;
            }
        }

        List<FormTriggerBaseDesignInterface> actionList = new ArrayList<>();
        // Actions are requested for this source and target type pair under the Cap4To3InterFlow
        // business type.
        List<FormTriggerBaseDesignInterface> actions = FormTriggerUtil.getDesignManagerList(sourceType,targetType, FormTriggerBean.TriggerBusinessType.Cap4To3InterFlow);
        for(FormTriggerBaseDesignInterface ftm : actions) {
            // Removes the Distribution trigger by comparing its key with each action id; all other
            // actions keep their order.
            if(!FormTriggerBean.TriggerType.Distribution.getKey().equals(ftm.getId())){
                actionList.add(ftm);
            }
        }

        mav.addObject("type",type);
        mav.addObject("sourceFormBean", sourceFormBean);
        mav.addObject("sourceFieldList", sourceFieldList);
        mav.addObject("sourceConditionFieldList", sourceConditionFieldList);
        mav.addObject("actionList", actionList);
        return mav;
    }

    // Three source types for inter-flow triggers, each with a key, a label text and the designer
    // URL it opens. The value of Functions.csrfSuffix is appended once, when the constants are
    // created, not on each getUrl call.
    enum InterFlowSourceType{
        //业务生成器、创建数据服务、调用数据接口
        FormBusiness("FormBusiness","业务生成器","capInterFlow.do?method=editTrigger2Business" + Functions.csrfSuffix()),
        CreateDataSrv("CreateDataSrv","创建数据服务","capInterFlow.do?method=editTrigger2OuterForm" + Functions.csrfSuffix()),
        CallDataInterface("CallDataInterface","调用数据接口","capInterFlow.do?method=editTrigger2DataMagic" + Functions.csrfSuffix());

        private String key;
        private String i18n;
        private String url;

        InterFlowSourceType(String key, String i18n, String url) {
            this.key = key;
            this.i18n = i18n;
            this.url = url;
        }

        public String getKey() {
            return key;
        }

        public String getI18n() {
            return i18n;
        }

        public String getUrl() {
            return url;
        }
    }

    // Setter injection points for the three managers; none of them checks for null.
    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

}
