/*
 * Handles page and file requests for business templates. Each handler reads request parameters,
 * consults the collaborators supplied through the setters, and then either returns a ModelAndView
 * with a view name and attributes or writes directly to the response and returns null. The
 * watermark handler streams a decoded image. The list and index handlers choose a template path
 * and check the current user's rights before rendering. The export handlers copy request
 * parameters into a map for the export services. The single-data section handler picks the first
 * record of an unflow query in its configured sort order and passes it to unflowSectionComm, which
 * adds the permission data.
 */
package com.rentedex.cap4.template.controller;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.DynamicFieldUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.CAPBusinessManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplate4EditManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.service.CAPBatchOperationService;
import com.rentedex.cap4.template.service.CAPMallOAuthService;
import com.rentedex.cap4.template.service.CAPTemplateDataService;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.v3x.system.manager.WaterMarkSettingManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

import java.util.Base64;

import www.seeyon.com.utils.ReqUtil;

/**
 * 业务管理相关的模版代码，包括卡片等
 */
public class CAPBusinessTemplateController extends BaseController {
    private final static Logger LOGGER = Logger.getLogger(CAPBusinessTemplateController.class);

    private CAPBusinessManager capBusinessManager;
    private CAPBusinessTemplateManager capBusinessTemplateManager;
    private CAPBusinessTemplate4EditManager capBusinessTemplate4EditManager;
    private CAPMallOAuthService capMallOAuthService;
    private CAP4FormCacheManager cap4FormCacheManager;
    private CAP4FormManager cap4FormManager;
    private CAPTemplateDataService capTemplateDataService;
    private CAP4FormDataManager cap4FormDataManager;
    private CAPBatchOperationService capBatchOperationService;
    private WaterMarkSettingManager waterMarkSettingManager;
    /**
     * Receives the rights registered by unflowSectionComm through addRight.
     */
    private com.rentedex.ctp.cap.api.manager.CAPFormManager capFormManager;

    public void setCapFormManager(CAPFormManager capFormManager) {
        this.capFormManager = capFormManager;
    }

    /**
     * Writes the form watermark as the response body. A platform value of "2" selects the mobile
     * settings. A printFlag of "1" marks a print request, in which case a false "print" setting
     * swaps the image for the fallback string. An IOException is logged and not rethrown.
     */
    public void waterMark(HttpServletRequest request, HttpServletResponse response) {
        String platform = request.getParameter("platform");
        String printFlag = request.getParameter("printFlag");
        boolean isMobile = "2".equals(platform);
        Map<String, Object> resultMap = waterMarkSettingManager.waterMarkInfo("form", isMobile, true, false);
        OutputStream os = null;
        try {
            // The no-cache headers stop browsers and proxies from reusing an earlier image.
            response.setContentType("image/jpeg");
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");
            os = response.getOutputStream();
            String imgStr = String.valueOf(resultMap.get("img"));
            String blankImgStr = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVQImWNgYGBgAAAABQABh6FO1AAAAABJRU5ErkJggg==";
            // A blank setting falls back to the built-in string; a non-blank one may be a data
            // URI, and its PNG prefix is stripped before decoding.
            if (Strings.isBlank(imgStr)) {
                imgStr = blankImgStr;
            } else {
                if ("1".equals(printFlag)) {
                    imgStr = Boolean.FALSE.equals(resultMap.get("print")) ? blankImgStr : imgStr;
                }
                imgStr = imgStr.replace("data:image/png;base64,", "");
            }
            // The MIME decoder skips characters outside the base64 alphabet, such as line breaks,
            // which the basic decoder would reject.
            Base64.Decoder decoder = Base64.getMimeDecoder();
            byte[] b = decoder.decode(imgStr);
            for (int i = 0; i < b.length; ++i) {
                if (b[i] < 0) {// 调整异常数据
                    b[i] += 256;
                }
            }
            os.write(b);
            os.flush();
            os.close();
        } catch (IOException e) {
            LOGGER.error("waterMark exception", e);
        } finally {
            // Also closes the stream when the write fails; closing it again after the explicit
            // close has no effect.
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * 进入待办、发起、已办、已发业务模版列表
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView capFlowList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // parseLong throws NumberFormatException when businessId or moduleId is missing or not
        // numeric.
        Long bussId = Long.parseLong(request.getParameter("businessId"));
        Long moduleId = Long.parseLong(request.getParameter("moduleId"));
        boolean hasCustomTemplate = capBusinessTemplateManager.isUseCustomTemplate(bussId, moduleId, CAPBusinessEnum.TemplateType.TP_FLOW.getType());
        // pathId is moduleId when a custom flow template is configured and 0 otherwise; for
        // example, moduleId 123 with no custom template renders with pathId 0.
        Long pathId = moduleId;
        if (!hasCustomTemplate) {
            pathId = 0L;
        }
        ModelAndView mav = new ModelAndView("cap4/form/template/flowlist");
        mav.addObject("pathId", pathId);
        mav.addObject("bussId", bussId);
        mav.addObject("appId", moduleId);
        // The approval parameter is passed through as given, or as "false" when absent.
        mav.addObject("approval", request.getParameter("approval") == null ? "false" : String.valueOf(request.getParameter("approval")));
        return mav;
    }

    /**
     * 进入无流程业务模版列表
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView capUnflowList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long bussId = Long.parseLong(request.getParameter("businessId"));
        Long moduleId = Long.parseLong(request.getParameter("moduleId"));
        // Unlike the flow list, this handler also needs a numeric formId.
        Long formId = Long.parseLong(request.getParameter("formId"));
        boolean hasCustomTemplate = capBusinessTemplateManager.isUseCustomTemplate(bussId, moduleId, CAPBusinessEnum.TemplateType.TP_UNFLOW.getType());
        Long pathId = moduleId;
        if (!hasCustomTemplate) {
            pathId = 0L;
        }

        FormBean formBean = cap4FormCacheManager.getForm(formId);
        // A missing or disabled form is rejected before any per-user check.
        if (formBean == null || !cap4FormManager.isEnabled(formBean)) {
            throw new BusinessException(ResourceUtil.getString("bizconfig.use.authorize.forbidden"));
        }

        // The per-user right is checked only when the form's binding has an unflow template for
        // moduleId; if getUnFlowTemplateById returns null, the page renders without that check.
        if (moduleId != null && formBean.getBind() != null) {
            FormBindAuthBean formBindAuthBean = formBean.getBind().getUnFlowTemplateById(moduleId);
            if (formBindAuthBean != null && !formBindAuthBean.checkRight(AppContext.currentUserId())) {
                throw new BusinessException(ResourceUtil.getString("form.showAppFormData.noright"));
            }
        }

        ModelAndView mav = new ModelAndView("cap4/form/template/unflowlist");
        mav.addObject("pathId", pathId);
        mav.addObject("bussId", bussId);
        mav.addObject("appId", moduleId);
        mav.addObject("formId", formId);
        return mav;
    }

    /**
     * 表单内容的预览
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView formContent(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Returns the view only; the page loads its own data.
        ModelAndView mav = new ModelAndView("cap4/form/template/formcontent");


        return mav;
    }

    /**
     * 首页
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView businessIndex(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long bussId = Long.parseLong(request.getParameter("bussId"));
        // templateId is kept as a raw string and may be null. The service picks the authorized
        // template, and every entry of its map is merged into the model.
        String templateId = request.getParameter("templateId");
        Map<String, Object> map = capTemplateDataService.getAuthorizeTemplatesInfo(bussId, CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType(), templateId);

        ModelAndView mav = new ModelAndView("cap4/form/template/businessindex");
        mav.addObject("bussId", bussId);
        mav.addAllObjects(map);
        return mav;
    }

    /**
     * 编辑首页
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView businessIndexEdit(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // templateId must be numeric; an unknown id leads to the error below.
        Long templateId = Long.parseLong(request.getParameter("templateId"));

        // 根据id获取模版信息
        CAPBusinessTemplateBO bo = capBusinessTemplateManager.getCAPBusinessTemplateBOById(templateId);
        if (bo == null) {
            throw new BusinessException("找不到模板！");
        }
        // 是否业务负责人
        if (!capBusinessManager.checkBizOwnerAuth4Template(Long.valueOf(bo.getEggId()))) {
            throw new BusinessException("无权限操作！");
        }

        // Prepares the template for editing before the model is built; the returned flag reaches
        // the page as isCacheEditable.
        boolean isCacheEditable = capBusinessTemplate4EditManager.initForEdit(bo);

        // Looked up by bean name at call time instead of being set through a setter.
        BusinessManager businessManager = (BusinessManager) AppContext.getBean("businessManager4");
        BizConfigBean bizConfigBean = businessManager.findBizConfigById(Long.valueOf(bo.getEggId()));

        ModelAndView mav = new ModelAndView("cap4/form/template/businessindexedit");
        mav.addObject("bussId", bo.getEggId());
        mav.addObject("templateId", bo.getId());
        mav.addObject("templateClient", bo.getClient());
        mav.addObject("isCacheEditable", isCacheEditable);
        mav.addObject("bizName", bizConfigBean.getName());
        return mav;
    }

    /**
     * 导出报表excel
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public ModelAndView exportReportExcel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Flattens the request parameters to their first values and skips "method". userConditions
        // is parsed from JSON into a List, and statisticsId is stored under designId; for example,
        // statisticsId=7 becomes designId "7".
        Map<String, Object> params = new HashMap<String, Object>();
        Iterator<String> it = request.getParameterMap().keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if ("method".equals(key)) {
                continue;
            }
            if ("userConditions".equals(key)) {
                params.put(key, JSONUtil.parseJSONString(request.getParameterMap().get(key)[0], List.class));
            } else if ("statisticsId".equals(key)) {
                params.put("designId", request.getParameterMap().get(key)[0]);
            } else {
                params.put(key, request.getParameterMap().get(key)[0]);
            }
        }

        capTemplateDataService.exportReportExcel(params, response);
        // Null because the export service has already written the file to the response.
        return null;
    }


    public ModelAndView exportUnflowExcel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();

        Iterator<String> it = request.getParameterMap().keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if ("method".equals(key)) {
                continue;
            }
            // Every parameter except "method" is passed on as its first value, with no renaming or
            // parsing.
            params.put(key, request.getParameterMap().get(key)[0]);
        }
        capBatchOperationService.exportUnflowExcel(params, response);
        return null;
    }


    /**
     * Shows one record of an unflow query. It checks the user's right on the query's binding,
     * sorts the form's data by the binding's order, and takes the first row. If there is no
     * binding or the result is empty, the view is returned without record attributes.
     */
    public ModelAndView unflowQuerySingleDataSection(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
        ModelAndView mav = new ModelAndView("ctp/form/queryResult/unflowSingleDataSection");
        Long queryId = ReqUtil.getLong(request, "queryId");
        Long formId = ReqUtil.getLong(request, "formId");
        String singleType = ReqUtil.getString(request, "singleType");
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        // queryId, turned into a string, selects the binding entry for this query.
        FormBindAuthBean bindAuthBean = formBean.getBind().getFormBindAuthBean(String.valueOf(queryId));
        if (bindAuthBean != null) {
            if (!bindAuthBean.checkRight(AppContext.currentUserId())) {
                LOGGER.error(ResourceUtil.getString("form.showAppFormData.noright"));
                throw new BusinessException(ResourceUtil.getString("form.showAppFormData.noright"));
            }
        } else {
            // With no binding entry for the query id, the empty view is returned and no rights
            // check runs.
            return mav;
        }
        // 单条数据处理begin 要根据排序查出第一条数据
        FlipInfo flipInfo = new FlipInfo();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("formId", formBean.getId());
        params.put("formTemplateId", queryId);
        // The sort clause is built from the binding's order-by list so that row 0 below is the
        // first record in that order.
        String sortStr = DynamicFieldUtil.getSortStr(bindAuthBean.getOrderByList());
        // 排序脚本
        params.put("sortStr", sortStr);

        boolean reverse = false;
        // singleType "1" asks getFormDataList for the reversed order, so the row taken is the one
        // at the other end of the sort; any other value keeps the configured order.
        if ("1".equals(singleType)) {
            reverse = true;
        }
        // Fills flipInfo with the matching rows, which are read back from its data below.
        cap4FormDataManager.getFormDataList(flipInfo, params, formBean, reverse);
        List<Map<String, String>> dataList = ((List<Map<String, String>>) flipInfo.getData());
        if (dataList.isEmpty()) {
            return mav;
        }
        Map<String, String> dataObj = dataList.get(0);
        // The first row's id becomes _moduleId, the record the section displays.
        mav.addObject("_moduleId", dataObj.get("id"));
        // 单条数据处理end
        unflowSectionComm(formBean, bindAuthBean, mav, request);
        return mav;
    }


    /**
     * 无流程单条数据处理
     *
     * @param formBean
     * @param bindAuthBean
     * @param mav
     * @param request
     */
    @SuppressWarnings("unchecked")
    private void unflowSectionComm(FormBean formBean, FormBindAuthBean bindAuthBean, ModelAndView mav, HttpServletRequest request) {
        // 单条数据处理
        mav.addObject("_moduleType", ModuleType.cap4UnflowForm.getKey());
        // Only unflow forms get a display right and edit rights; for any other form type rightId
        // stays the empty string and no editAuth attribute is added.
        mav.addObject("_templateName", bindAuthBean.getName());

        //权限ID
        String rightId = "";

        if (formBean.getFormType() == Enums.FormType.unFlowForm.getKey()) {
            String showAuth = bindAuthBean.getShowFormAuth();
            if (Strings.isNotBlank(showAuth)) {
                // Drops one trailing "|" before the string is registered and split.
                if ("|".equals(showAuth.substring(showAuth.length() - 1, showAuth.length()))) {
                    showAuth = showAuth.substring(0, showAuth.length() - 1);
                }
            }
            capFormManager.addRight(showAuth);

            // rightId is the first "|" segment, cut to the text after its first dot when it has
            // one. For example, "a.b|c.d|" becomes "a.b|c.d", then "a.b", then "b". A segment with
            // no dot is used whole.
            rightId = showAuth.split("[|]")[0];
            if (rightId.indexOf(".") != -1) {
                rightId = rightId.split("[.]")[1];
            }

            // Each update right is cloned so that filling in a blank display label with the
            // default text does not change the binding's own list. Both the phone value and the
            // normal value of every entry are registered as rights.
            List<SimpleObjectBean> editAuth = bindAuthBean.getUpdateAuthList();
            List<SimpleObjectBean> cloneEditAuth = new ArrayList<SimpleObjectBean>();
            for (SimpleObjectBean s : editAuth) {
                SimpleObjectBean c = null;
                try {
                    c = s.clone();
                } catch (CloneNotSupportedException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                if (null != c && Strings.isEmpty(c.getDisplay())) {
                    c.setDisplay(ResourceUtil.getString("application.92.label"));
                }
                capFormManager.addRight(c.getPhoneValue());
                capFormManager.addRight(c.getValue());
                cloneEditAuth.add(c);
            }
            editAuth = cloneEditAuth;

            // The page receives the cloned entries serialized as JSON.
            mav.addObject("editAuth", JSONUtil.toJSONString(editAuth));
        }
        // Registered even when rightId is still the empty string.
        capFormManager.addRight(rightId);
        mav.addObject("_rightId", rightId);

        // formId and queryId are read again from the request rather than from formBean or
        // bindAuthBean.
        mav.addObject("_formId", ReqUtil.getLong(request, "formId"));
        mav.addObject("_formTemplateId", ReqUtil.getLong(request, "queryId"));
    }

    /**
     * 模顺云平台接入预览Jsp
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView mallOAuthCertificated(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mav = new ModelAndView("cap4/form/template/certificated");
        // The page receives the certification service's result under "data".
        mav.addObject("data", capMallOAuthService.certificated(request));
        return mav;
    }


    /**
     * Each setter stores one collaborator used by the handlers above; a handler whose collaborator
     * was never set fails when it reaches that call.
     */
    public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
        this.capBusinessTemplateManager = capBusinessTemplateManager;
    }

    public void setCapMallOAuthService(CAPMallOAuthService capMallOAuthService) {
        this.capMallOAuthService = capMallOAuthService;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public void setCapTemplateDataService(CAPTemplateDataService capTemplateDataService) {
        this.capTemplateDataService = capTemplateDataService;
    }

    public void setCap4FormDataManager(CAP4FormDataManager cap4FormDataManager) {
        this.cap4FormDataManager = cap4FormDataManager;
    }

    public void setCapBatchOperationService(CAPBatchOperationService capBatchOperationService) {
        this.capBatchOperationService = capBatchOperationService;
    }

    public void setCapBusinessTemplate4EditManager(CAPBusinessTemplate4EditManager capBusinessTemplate4EditManager) {
        this.capBusinessTemplate4EditManager = capBusinessTemplate4EditManager;
    }

    public void setCapBusinessManager(CAPBusinessManager capBusinessManager) {
        this.capBusinessManager = capBusinessManager;
    }

    public void setWaterMarkSettingManager(WaterMarkSettingManager waterMarkSettingManager) {
        this.waterMarkSettingManager = waterMarkSettingManager;
    }
}
