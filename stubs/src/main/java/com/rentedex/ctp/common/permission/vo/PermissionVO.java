/* Stand-in for the platform's node permission view (a workflow node policy): only the members this module calls. */
package com.rentedex.ctp.common.permission.vo;

public class PermissionVO implements java.io.Serializable {

    private String category;

    private String name;

    private String label;

    private String attitude;

    private String basicOperation;

    private Integer type;

    private Boolean isDefault;

    private Integer enabled;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAttitude() {
        return attitude;
    }

    public void setAttitude(String attitude) {
        this.attitude = attitude;
    }

    public String getBasicOperation() {
        return basicOperation;
    }

    public void setBasicOperation(String basicOperation) {
        this.basicOperation = basicOperation;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Integer getEnabled() {
        return enabled;
    }

    public void setEnabled(Integer enabled) {
        this.enabled = enabled;
    }
}
