/* Stand-in for the platform's older form engine relation enumerations: only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.relation;

public class FormRelationEnums {

    /** What a relation field takes from the related object. */
    public enum ToRelationAttrType {
        data_relation_field(1), data_relation_member(2), data_relation_multiEnum(3), data_relation_department(4);

        private final int key;

        ToRelationAttrType(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }

        public static ToRelationAttrType getEnumByKey(Integer key) {
            if (key == null) {
                return null;
            }
            for (ToRelationAttrType t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Member attributes a member relation shows, with the input type of the field it fills. */
    public enum ViewAttrValue {
        name("name", "text"), code("code", "text"), department("department", "department"), post("post", "post"),
        level("level", "level"), account("account", "account"), tel("tel", "text"), email("email", "text");

        private final String key;
        private final String inputType;

        ViewAttrValue(String key, String inputType) {
            this.key = key;
            this.inputType = inputType;
        }

        public String getKey() {
            return key;
        }

        public String getInputType() {
            return inputType;
        }

        public static ViewAttrValue getEnumByKey(String key) {
            for (ViewAttrValue v : values()) {
                if (v.key.equals(key)) {
                    return v;
                }
            }
            return name;
        }
    }
}
