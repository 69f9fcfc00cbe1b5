/* Stand-in for the platform's template authorisation (who may use a template, table ctp_template_auth): only the members this module calls. */
package com.rentedex.ctp.common.po.template;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class CtpTemplateAuth extends BasePO implements Cloneable {

    private static final long serialVersionUID = 1L;

    private Long moduleId;

    private Integer moduleType;

    private Long authId;

    private String authType;

    private Integer sort;

    private Date createDate;

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public Integer getModuleType() {
        return moduleType;
    }

    public void setModuleType(Integer moduleType) {
        this.moduleType = moduleType;
    }

    public Long getAuthId() {
        return authId;
    }

    public void setAuthId(Long authId) {
        this.authId = authId;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
