/* Stand-in for the data-service engine's input guide picking enumeration values: only the members
 * this module calls. */
package com.rentedex.datamagic.engine.domain.config;

import java.util.Map;

public class EnumAnnotation extends ConfigAnnotation {

    private String[] enumIds;
    private Map<Integer, Object> enumLevel;
    private int required;
    private String style;

    public String[] getEnumIds() {
        return enumIds;
    }

    public void setEnumIds(String[] enumIds) {
        this.enumIds = enumIds;
    }

    public Map<Integer, Object> getEnumLevel() {
        return enumLevel;
    }

    public void setEnumLevel(Map<Integer, Object> enumLevel) {
        this.enumLevel = enumLevel;
    }

    public int getRequired() {
        return required;
    }

    public void setRequired(int required) {
        this.required = required;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public EnumAnnotation() {
        super(TYPE_ENUM);
    }
}
