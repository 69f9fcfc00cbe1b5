/* Stand-in for the data-service engine's limits of a list attribute (element type): only the
 * members this module calls. */
package com.rentedex.datamagic.engine.domain.base.attr;

public class ListAttrConfig {

    private String name;
    private String type;
    private String entityType;
    private boolean custom;
    private boolean customization;
    private MapAttrConfig subConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public boolean isCustomization() {
        return customization;
    }

    public void setCustomization(boolean customization) {
        this.customization = customization;
    }

    public MapAttrConfig getSubConfig() {
        return subConfig;
    }

    public void setSubConfig(MapAttrConfig subConfig) {
        this.subConfig = subConfig;
    }
}
