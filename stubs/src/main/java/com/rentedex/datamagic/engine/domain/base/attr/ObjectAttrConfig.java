/* Stand-in for the data-service engine's limits of an object attribute (its class): only the
 * members this module calls. */
package com.rentedex.datamagic.engine.domain.base.attr;

public class ObjectAttrConfig {

    private String name;
    private String type;
    private String entityType;
    private boolean custom;
    private boolean customization;
    private String keyType;
    private String velueType;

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

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getVelueType() {
        return velueType;
    }

    public void setVelueType(String velueType) {
        this.velueType = velueType;
    }
}
