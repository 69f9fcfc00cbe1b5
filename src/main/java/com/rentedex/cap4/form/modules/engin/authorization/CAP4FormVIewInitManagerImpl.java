/*
 * Builds a form's view and authorization beans from the JSON text in the definition's view info
 * while the form definition is being initialized. initDefinitionAttr parses the JSON and passes
 * each entry of "formViewList" to initFormView. initFormView builds a FormViewBean, appends it to
 * the form and registers it in the form cache. It then builds one authorization bean per
 * "operationList" entry, attaches each to the view and registers each in the cache. The cache
 * manager must be injected through its setter before initDefinitionAttr runs.
 */
package com.rentedex.cap4.form.modules.engin.authorization;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.modules.engin.base.formBase.CAP4FormDefinitionInitManager;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CAP4FormVIewInitManagerImpl implements CAP4FormDefinitionInitManager {

    /**
     * Injected by setter; initFormView dereferences it without a null check.
     */
    private CAP4FormCacheManager    cap4FormCacheManager;

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    @Override
    public Integer getSort() {
        return 2;
    }

    @Override
    public void initDefinitionAttr(FormBean formBean, CAPFormDefinition definition)
            throws BusinessException {
        // Null or empty view info adds no views; otherwise the JSON is read as an object whose
        // "formViewList" holds one map per view.
        if (!StringUtils.isEmpty(definition.getViewInfo())) {
            Map<String, Object> json = (Map<String, Object>) JSONUtil.parseJSONString(definition
                    .getViewInfo());
            List<Map<String, Object>> viewList = (List<Map<String, Object>>) json
                    .get("formViewList");
            for (int i = 0; i < viewList.size(); i++) {
                Map<String, Object> viewMap = viewList.get(i);
                initFormView(viewMap, formBean);
            }
        }
    }

    /**
     * Requires "id" and "type", and throws BusinessException if either is missing, while "sort"
     * defaults to 0. The view is added to the form and the cache before its operations are read,
     * and every operation is tied to the view's id.
     */
    FormViewBean initFormView(Map<String, Object> viewMap, FormBean formBean)
            throws BusinessException {
        FormViewBean formViewBean = new FormViewBean();
        formViewBean.setFormBeanId(formBean.getId());
        Long viewId = ParamUtil.getLong(viewMap, "id");
        if (viewId == null) {
            throw new BusinessException("FormViewBean 的 id 属性没有定义");
        }
        formViewBean.setId(viewId);
        String name = ParamUtil.getString(viewMap, "name");
        formViewBean.setFormViewName(name);
        String type = ParamUtil.getString(viewMap, "type");
        if (type == null) {
            throw new BusinessException("FormViewBean 的 type 属性没有定义");
        }
        formViewBean.setFormViewType(type);
        int sort = ParamUtil.getInt(viewMap, "sort", 0);
        formViewBean.setSort(sort);
        List<String> fieldNameList = (List<String>) viewMap.get("fieldNames");
        formViewBean.setFieldList(fieldNameList);

        formBean.getFormViewList().add(formViewBean);
        cap4FormCacheManager.addView(formViewBean.getId(), formViewBean, formBean.getId());
        List<Map<String, Object>> operationList = (List<Map<String, Object>>) viewMap.get("operationList");
        for (int i = 0; i < operationList.size(); i++) {
            Map<String, Object> operationMap = operationList.get(i);
            FormAuthViewBean formAuthViewBean = initFormAuthorization(operationMap);
            formAuthViewBean.setFormViewId(formViewBean.getId());
            formViewBean.addAuthorizaton(formAuthViewBean);
            cap4FormCacheManager.addAuthView(formAuthViewBean.getId(), formAuthViewBean,
                    formBean.getId());
        }

        return formViewBean;
    }

    /**
     * "defaultAuth" and "delete" go through Boolean.parseBoolean, so only "true" in any letter
     * case sets them; a missing value gives false. Unlike views, no id check is made, so the id
     * may be null. Deleted authorizations also get the FORM_AUTH_DELETE_FLAG extra attribute set
     * to "true".
     */
    private FormAuthViewBean initFormAuthorization(Map<String, Object> authMap)
            throws BusinessException {
        FormAuthViewBean formAuthViewBean = new FormAuthViewBean();
        Long authId = ParamUtil.getLong(authMap, "id");
        formAuthViewBean.setId(authId);
        String name = ParamUtil.getString(authMap, "name");
        formAuthViewBean.setName(name);
        String type = ParamUtil.getString(authMap, "type");
        formAuthViewBean.setType(type);
        String defaultAuth = ParamUtil.getString(authMap, "defaultAuth");
        formAuthViewBean.setDefaultAuth(Boolean.parseBoolean(defaultAuth));
        String delete = ParamUtil.getString(authMap, "delete");
        formAuthViewBean.setDelete(Boolean.parseBoolean(delete));
        if (formAuthViewBean.isDelete()) {
            formAuthViewBean.putExtraAttr("FORM_AUTH_DELETE_FLAG", "true");
        }
        return formAuthViewBean;
    }

}
