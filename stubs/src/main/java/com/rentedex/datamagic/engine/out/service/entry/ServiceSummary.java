/* Stand-in for the data-service engine's summary (tree node) of a service or a category: only the
 * members this module calls. */
package com.rentedex.datamagic.engine.out.service.entry;

import java.util.HashMap;
import java.util.Map;

public class ServiceSummary {

    private String id;
    private String parentId;
    private String name;
    private boolean category;
    private String categoryId;
    private String iconSkin;
    private String businessId;
    private String version;
    private String serviceName;
    private Map<String, Object> otherAttr = new HashMap<String, Object>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCategory() {
        return category;
    }

    public void setCategory(boolean category) {
        this.category = category;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getIconSkin() {
        return iconSkin;
    }

    public void setIconSkin(String iconSkin) {
        this.iconSkin = iconSkin;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Map<String, Object> getOtherAttr() {
        return otherAttr;
    }

    public void setOtherAttr(Map<String, Object> otherAttr) {
        this.otherAttr = otherAttr;
    }
}
