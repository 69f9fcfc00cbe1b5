/*
 * Spring MVC handlers for the form permission design pages; the class annotation limits all of
 * them to the business designer role. Each handler reads request parameters such as formId and
 * loads the form: index goes through the design manager's checkAndLoadForm2Session, the others
 * through getEditingForm. It then fills a ModelAndView with the form, the chosen view and the enum
 * keys the pages compare against. The controller's only fields are the managers injected through
 * setters.
 */
package com.rentedex.cap4.form.modules.engin.authorization;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.Enums.FieldAccessType;
import com.rentedex.cap4.form.util.Enums.FormAuthorizationType;
import com.rentedex.cap4.form.vo.FormTriggerDataRightVo;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

@CheckRoleAccess(roleTypes = {OrgConstants.Role_NAME.BusinessDesigner})
public class CAP4FormAuthDesignController extends BaseController {

    /**
     * 表单管理Manager
     */
    private CAP4FormManager cap4FormManager;

    /**
     * 表单权限设计Manager
     */
    private CAP4FormAuthDesignManager cap4FormAuthDesignManager;

    /** 文件Manager */
    private FileManager fileManager;

    private CAP4FormDesignManager cap4FormDesignManager;

    /**
     * 权限设置主页面
     */
    public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView modelAndView = new ModelAndView("cap4/form/design/authDesign/designAuth4CAP4");
        Long formId = ReqUtil.getLong(request, "formId");
        String curPlatName = ReqUtil.getString(request, "curPlat");
        String curViewName = ReqUtil.getString(request, "curViewName");
        FormBean fb = cap4FormDesignManager.checkAndLoadForm2Session(formId, "");
        // How the view id is chosen: with curPlat "pc" and a view name, it is the id of the PC
        // view with that name, and with "mb" the id of the phone view. With a name but any other
        // platform it stays 0. Without a platform or a name it is formViewId, which defaults to
        // the first view's id.
        long currentViewId = 0;
        if(curPlatName != null && Strings.isNotEmpty(curViewName)){
            if("pc".equals(curPlatName)){
                currentViewId = fb.getPCFormViewByName(curViewName).getId();
            }
            if("mb".equals(curPlatName)){
                currentViewId = fb.getPhoneFormViewByName(curViewName).getId();
            }
        } else {
            currentViewId = ReqUtil.getLong(request, "formViewId", fb.getFormViewList().get(0).getId());
        }
        // These are the keys the page compares field input types and access types against.
        // isNotNull is passed as the constant 1.
        modelAndView.addObject("textarea", FormFieldComEnum.TEXTAREA.getKey());
        //处理意见
        modelAndView.addObject("flowDealOption", FormFieldComEnum.FLOWDEALOPITION.getKey());
        modelAndView.addObject("linenumber", FormFieldComEnum.LINE_NUMBER.getKey());
        modelAndView.addObject("browse",FieldAccessType.browse.getKey());
        modelAndView.addObject("add",FieldAccessType.add.getKey());
        modelAndView.addObject("edit",FieldAccessType.edit.getKey());
        modelAndView.addObject("hide",FieldAccessType.hide.getKey());
        modelAndView.addObject("isNotNull",1);
        // formAuthorizationType receives the full array of FormAuthorizationType constants.
        modelAndView.addObject("formAuthorizationType",FormAuthorizationType.values());
        Map<String, String> formObj = new HashMap<String, String>();
        formObj.put("formTitle", fb.getFormName());
        // The view id goes into ffform as a string through concatenation, so 123 becomes "123".
        // ffform is set on the request, not on the model.
        formObj.put("viewId", currentViewId + "");
        // viewBean comes from the resolved id and also supplies the operations listed below, so
        // the permission list always belongs to the view exposed as viewBean.
        FormViewBean viewBean = fb.getFormView(currentViewId);
        modelAndView.addObject("formBean", fb);
        modelAndView.addObject("viewBean", viewBean);
        modelAndView.addObject("formViewId", currentViewId);
        request.setAttribute("ffform", formObj);
        List<FormAuthViewBean> auList = viewBean.getOperations();
        //region i18n
        for (int i = 0; i < auList.size(); i++) {
            FormAuthViewBean fvb = auList.get(i);
            // Each operation gets two display labels. sysName is the system or the user permission
            // category, depending on isDefaultAuth. typeName is the translated name of the
            // authorization type found by the operation's type key. Both are put on the beans
            // returned by getOperations before the list goes into the model.
            fvb.putExtraAttr("sysName", fvb.isDefaultAuth() ? ResourceUtil.getString("form.system.popedom.sort") : ResourceUtil.getString("form.user.popedom.sort"));
            fvb.putExtraAttr("typeName", Enums.FormAuthorizationType.getEnumByKey(fvb.getType()).getI18nStr());
        }
        //endregion
        modelAndView.addObject("authList", auList);
        return modelAndView;
    }

    /**
     * 权限设计-从页面
     */
    public ModelAndView formDesignAuthSlave(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Returns the slave page with no model data.
        ModelAndView modelAndView = new ModelAndView("cap4/form/design/authDesign/designAuthSlave4CAP4");
        return modelAndView;
    }

    /**
     * 高级权限设计-从页面
     */
    public ModelAndView formDesignHighAuthSlave(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The high-permission slave page receives only the editing form, under the name fb.
        ModelAndView modelAndView = new ModelAndView("cap4/form/design/authDesign/designHighAuthSlave4CAP4");
        Long formId = ReqUtil.getLong(request, "formId");
        FormBean fb = cap4FormManager.getEditingForm(formId);
        modelAndView.addObject("fb", fb);
        return modelAndView;
    }

    /**
     * 高级权限设计-默认值设置界面
     */
    public ModelAndView formDesignAuthDefault(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView modelAndView = new ModelAndView("cap4/form/design/authDesign/designAuthDefaultValue4CAP4");
        String fieldName = ReqUtil.getString(request, "fieldName");
        Long formId = ReqUtil.getLong(request, "formId");
        FormBean fb = cap4FormManager.getEditingForm(formId);
        // The field is found by name in the form. designAuthDefaultValue returns a map, and its
        // disableMap, data_handWork and data_system entries are copied into the model under the
        // same names.
        FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
        Map<String, Object> returnMap = cap4FormAuthDesignManager.designAuthDefaultValue(ffb, formId);
        modelAndView.addObject("formFieldBean", ffb);
        modelAndView.addObject("disableMap", returnMap.get("disableMap"));
        modelAndView.addObject("data_handWork", returnMap.get("data_handWork"));
        modelAndView.addObject("data_system", returnMap.get("data_system"));
        return modelAndView;
    }

    /**
     * 高级权限设置
     */
    public ModelAndView highAuthDesign(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Only viewType and authId reach the page; the form is loaded but not added to the model.
        ModelAndView modelAndView = new ModelAndView("cap4/form/design/authDesign/highAuthDesign4CAP4");
        Long formId = ReqUtil.getLong(request, "formId");
        FormBean fb = cap4FormManager.getEditingForm(formId);
        ReqUtil.getLong(request, "formViewId", fb.getFormViewList().get(0).getId());
        // viewType defaults to "view" and authId to -1 when the request leaves them out.
        modelAndView.addObject("viewType", ReqUtil.getString(request, "viewType", "view"));
        modelAndView.addObject("authId", ReqUtil.getLong(request, "authId", -1L));
        return modelAndView;
    }

    /**
     * 高级字段权限设置
     *
     * @param request request
     * @param response response
     * @return ModelAndView
     * @throws Exception Exception
     */
    public ModelAndView highAuthFieldAuthDesign(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView modelAndView = new ModelAndView("cap4/form/design/authDesign/highAuthFieldAuthDesign4CAP4");
        Long formId = ReqUtil.getLong(request, "formId");
        FormBean fb = cap4FormManager.getEditingForm(formId);
        // Uses the same fallback as the last branch of index: formViewId if given, else the first
        // view's id.
        long currentViewId = ReqUtil.getLong(request, "formViewId", fb.getFormViewList().get(0).getId());
        modelAndView.addObject("textarea", FormFieldComEnum.TEXTAREA.getKey());
        modelAndView.addObject("linenumber",FormFieldComEnum.LINE_NUMBER.getKey());
        // The keys match those of index, except that the flow-deal-option key is named
        // flowdealoption here.
        modelAndView.addObject("flowdealoption",FormFieldComEnum.FLOWDEALOPITION.getKey());
        modelAndView.addObject("browse",FieldAccessType.browse.getKey());
        modelAndView.addObject("add",FieldAccessType.add.getKey());
        modelAndView.addObject("edit",FieldAccessType.edit.getKey());
        modelAndView.addObject("hide",FieldAccessType.hide.getKey());
        modelAndView.addObject("isNotNull",1);
        modelAndView.addObject("fb", fb);
        modelAndView.addObject("formViewId", currentViewId);
        modelAndView.addObject("viewType", ReqUtil.getString(request, "viewType", "view"));
        modelAndView.addObject("authId", ReqUtil.getLong(request, "authId", -1L));
        // parentId defaults to "authset" when it is missing.
        modelAndView.addObject("parentId", ReqUtil.getString(request, "parentId", "authset"));
        return modelAndView;
    }

    /**
     * 高级字段权限设置
     */
    public ModelAndView fieldAuthAdvanceSet(HttpServletRequest request, HttpServletResponse response) {
        ModelAndView mav = new ModelAndView("cap4/form/design/authDesign/advanceFieldAuthSet4CAP4");
        String fieldName = ReqUtil.getString(request, "fieldName");// 传入字段名
        String viewType = ReqUtil.getString(request, "viewType");
        Long formId = ReqUtil.getLong(request, "formId");
        FormBean fb = cap4FormManager.getEditingForm(formId);
        // The field comes from the fieldName parameter. The page gets it as field, with the same
        // type and access keys as the other field-permission pages but without a flow-deal-option
        // key.
        FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
        fb.getFormTableBeanByFieldName(ffb.getName());
        mav.addObject("field", ffb);
        mav.addObject("textarea", FormFieldComEnum.TEXTAREA.getKey());
        mav.addObject("linenumber",FormFieldComEnum.LINE_NUMBER.getKey());
        mav.addObject("browse", FieldAccessType.browse.getKey());
        mav.addObject("add", FieldAccessType.add.getKey());
        mav.addObject("edit", FieldAccessType.edit.getKey());
        mav.addObject("hide", FieldAccessType.hide.getKey());
        mav.addObject("isNotNull", 1);
        mav.addObject("viewType", viewType);
        return mav;
    }

    public ModelAndView saveAs(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
        // The save-as dialog receives the form, the initial operation type and the operation-type
        // options.
        ModelAndView mav = new ModelAndView("cap4/form/design/authDesign/authSaveAs");
        Long formId = ReqUtil.getLong(request,"formId");
        String initOperationType = ReqUtil.getString(request,"initOperationType");
        FormBean formBean = cap4FormManager.getEditingForm(formId);
        mav.addObject("formBean",formBean);
        mav.addObject("initOperationType",initOperationType);
        //拼装操作类型
        List<Map<String,String>> operationTypeList = new ArrayList<Map<String,String>>(){{
            add(new HashMap<String,String>(){{
                put("key",FormAuthorizationType.add.getKey());
                put("text",FormAuthorizationType.add.getText());
            }});
            add(new HashMap<String,String>(){{
                put("key",FormAuthorizationType.update.getKey());
                put("text",FormAuthorizationType.update.getText());
            }});
        }};
        if (initOperationType.equals(FormAuthorizationType.show.getKey())){
            operationTypeList.add(new HashMap<String,String>(){{
                put("key",FormAuthorizationType.show.getKey());
                put("text",FormAuthorizationType.show.getText());
            }});
        }
        mav.addObject("operationTypeList",operationTypeList);
        return mav;
    }

    public ModelAndView views4SaveAs(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
        ModelAndView mav = new ModelAndView("cap4/form/design/authDesign/viewList4SaveAs");
        // formId defaults to 0 when it is missing.
        Long formId = ReqUtil.getLong(request,"formId",0L);
        FormBean formBean = cap4FormManager.getEditingForm(formId);
        List<FormTriggerDataRightVo> pcViewList = new ArrayList<FormTriggerDataRightVo>();
        List<FormTriggerDataRightVo> phoneViewList = new ArrayList<FormTriggerDataRightVo>();

        for (FormViewBean viewBean :formBean.getFormViewList()) {
            FormTriggerDataRightVo showVo = new FormTriggerDataRightVo();
            // Each view becomes a pair of its id, as a string, and its view name.
            showVo.setRightId(viewBean.getId()+"");
            showVo.setRightName(viewBean.getFormViewName());
            // Only views whose type equals the RentedexForm text are PC views. Every other type goes
            // to the phone list.
            if(Enums.ViewType.RentedexForm.getText().equals(viewBean.getFormViewType())){
                pcViewList.add(showVo);
            }else{
                phoneViewList.add(showVo);
            }
        }
        mav.addObject("pcViewList",pcViewList);
        mav.addObject("phoneViewList",phoneViewList);
        return mav;
    }

    public ModelAndView auths4SaveAs(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
        // The save-as permission list gets the form and the same operation options as saveAs.
        ModelAndView mav = new ModelAndView("cap4/form/design/authDesign/authList4SaveAs");
        Long formId = ReqUtil.getLong(request,"formId",0L);
        String initOperationType = ReqUtil.getString(request,"initOperationType");
        //拼装操作类型
        List<Map<String,String>> operationTypeList = new ArrayList<Map<String,String>>(){{
            add(new HashMap<String,String>(){{
                put("key",FormAuthorizationType.add.getKey());
                put("text",FormAuthorizationType.add.getText());
            }});
            add(new HashMap<String,String>(){{
                put("key",FormAuthorizationType.update.getKey());
                put("text",FormAuthorizationType.update.getText());
            }});
        }};
        if (initOperationType.equals(FormAuthorizationType.show.getKey())){
            operationTypeList.add(new HashMap<String,String>(){{
                put("key",FormAuthorizationType.show.getKey());
                put("text",FormAuthorizationType.show.getText());
            }});
        }

        FormBean formBean = cap4FormManager.getEditingForm(formId);
        mav.addObject("operationTypeList",operationTypeList);
        mav.addObject("formBean",formBean);
        return mav;
    }

    public CAP4FormManager getCap4FormManager() {
        return cap4FormManager;
    }

    // These setters are where the managers are injected. index relies on cap4FormDesignManager,
    // the other handlers on cap4FormManager, and formDesignAuthDefault also on
    // cap4FormAuthDesignManager.
    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public CAP4FormAuthDesignManager getCAP4FormAuthDesignManager() {
        return cap4FormAuthDesignManager;
    }

    public void setCap4FormAuthDesignManager(CAP4FormAuthDesignManager cap4FormAuthDesignManager) {
        this.cap4FormAuthDesignManager = cap4FormAuthDesignManager;
    }

    // cap4FormDesignManager has a setter but no getter, and only index uses it.
    public void setCap4FormDesignManager(CAP4FormDesignManager cap4FormDesignManager) {
        this.cap4FormDesignManager = cap4FormDesignManager;
    }
}
