/* Stand-in for the data-service engine's configuration enumerations: only the members this module
 * calls. */
package com.rentedex.datamagic.engine.domain.config;

public class ConfigEnum {

    /** How a guide entry takes its value. */
    public enum InputType {
        FORM_FIELD("formField");

        private final String key;

        InputType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
