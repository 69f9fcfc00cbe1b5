/* Stand-in for the data-service engine's input guide of an argument; the kind says which guide a
 * stored text holds: only the members this module calls. */
package com.rentedex.datamagic.engine.domain.config;

public class ConfigAnnotation {

    private String annotationType;

    public String getAnnotationType() {
        return annotationType;
    }

    public void setAnnotationType(String annotationType) {
        this.annotationType = annotationType;
    }

    /** Kind of guide: entries to choose from. */
    public static final String TYPE_ENTRY = "entry";
    /** Kind of guide: enumeration values. */
    public static final String TYPE_ENUM = "enum";

    public ConfigAnnotation() {
    }

    protected ConfigAnnotation(String annotationType) {
        this.annotationType = annotationType;
    }
}
