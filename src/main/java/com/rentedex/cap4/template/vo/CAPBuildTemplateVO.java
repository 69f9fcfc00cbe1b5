/*
 * Carries the five identifiers used to build a template: an egg id, the template id and its type,
 * a client code and a path id. Every value is boxed, so each may be null, and the class only
 * stores and returns them with no checks or defaults.
 */
package com.rentedex.cap4.template.vo;

/**
 * <p>Title       :构建模板VO</p>
 * <p>Description : </p>
 */

public class CAPBuildTemplateVO {
    private Long eggId;
    private Long templateId;
    private Integer templateType;
    private Integer client;
    private Long pathId;

    /**
     * Arguments are stored in declaration order, so callers must pass eggId, templateId,
     * templateType, client and pathId in exactly that sequence; swapping the two Long ids or the
     * two Integers still compiles and silently mixes them up.
     */
    public CAPBuildTemplateVO(Long eggId,
                              Long templateId,
                              Integer templateType,
                              Integer client,
                              Long pathId) {
        this.eggId = eggId;
        this.templateId = templateId;
        this.templateType = templateType;
        this.client = client;
        this.pathId = pathId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Integer getClient() {
        return client;
    }

    public void setClient(Integer client) {
        this.client = client;
    }

    public Integer getTemplateType() {
        return templateType;
    }

    public void setTemplateType(Integer templateType) {
        this.templateType = templateType;
    }

    public Long getEggId() {
        return eggId;
    }

    public void setEggId(Long eggId) {
        this.eggId = eggId;
    }

    public Long getPathId() {
        return pathId;
    }

    public void setPathId(Long pathId) {
        this.pathId = pathId;
    }

    @Override
    public String toString() {
        return "CAPBuildTemplateVO{" +
                "eggId=" + eggId +
                ", templateId=" + templateId +
                ", templateType=" + templateType +
                ", client=" + client +
                ", pathId=" + pathId +
                '}';
    }
}
