package com.rentedex.cap4.form.po;

import com.rentedex.ctp.common.po.BasePO;

/**
 * A stored resource of a form (cap_form_resource): a view's content, an operation's field
 * authorities or default input, by property type (Enums.FormResourcePropertyTypeEnum).
 */
public class CAPFormResource extends BasePO {

    /**
     * The serial version is fixed so serialized resources stay readable. Changing it makes stored
     * copies unreadable.
     */
    private static final long serialVersionUID = 397933537154710320L;

    private Long formId;
    private Integer propertyType;
    private String resourceName;
    /**
     * The content is kept as the text given. What it holds depends on propertyType, and nothing
     * here checks that they match.
     */
    private String content;

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Integer getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Integer propertyType) {
        this.propertyType = propertyType;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
