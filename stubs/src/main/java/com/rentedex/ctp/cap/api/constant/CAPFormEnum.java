/* Stand-in for the platform's form API enums: only the members this module calls. */
package com.rentedex.ctp.cap.api.constant;

public final class CAPFormEnum {

    private CAPFormEnum() {
    }

    /** Which form engine a form belongs to. */
    public enum FormVersion {
        THREE(3, "cap3"),
        FOUR(4, "cap4");

        private final int version;
        private final String name;

        FormVersion(int version, String name) {
            this.version = version;
            this.name = name;
        }

        public int getVersion() {
            return version;
        }

        /** The version's name as stored in cached data ("cap3", "cap4"). */
        public String getName() {
            return name;
        }
    }

    /** How a flow form's data is saved. */
    public enum SaveType {
        /** Save (the form's checks run). */
        SAVE(1, "save"),
        /** Save to send later. */
        SAVE_WAIT(2, "saveWait"),
        /** Save as a template. */
        SAVE_TEMPLATE(3, "saveTemplate");

        private final int type;
        private final String name;

        SaveType(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }
}
