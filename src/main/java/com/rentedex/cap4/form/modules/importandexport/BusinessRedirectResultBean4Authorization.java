/*
 * Redirect result for authorizations: reports the AUTHORIZATION category and adds the
 * authorization type, org type and template id to a copy of the base JSON map.
 */
package com.rentedex.cap4.form.modules.importandexport;

import java.util.HashMap;
import java.util.Map;

/**
 * Description : 授权重定向结果
 */
public class BusinessRedirectResultBean4Authorization extends BusinessRedirectResultBean {

    private String authorizationType;
    private Long templateId;
    private String orgType;

    public String getCategory() {
        return BusinessEnums.RedirectCategory.AUTHORIZATION.getKey();
    }

    /**
     * Lists the kinds of authorization; the authorizationType field is a plain String and is not
     * checked against these names here.
     */
    public enum AuthorizationType{
        APPLICATION,//应用
        PORTAL,//门户,
        UNFLOW_TEMPLATE,//单据模板
        FLOW_TEMPLATE,//流程模板
        REPORT,//统计报表
        CUSTOM_TEMPLATE,//自定义查询
        BIZMAP//业务地图
    }

    @Override
    public Map<String, Object> getJsonMap() {
        Map<String, Object> result = new HashMap<>(16);
        result.putAll(super.getJsonMap());
        result.put("authorizationType", this.authorizationType);
        result.put("orgType", this.orgType);
        // The id is sent as a string; a null id becomes the text "null".
        result.put("templateId", templateId + "");
        return result;
    }

    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }
}
