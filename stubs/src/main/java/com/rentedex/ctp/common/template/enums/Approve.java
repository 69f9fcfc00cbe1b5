/* Stand-in for the platform's template approval enums: only the members this module calls. */
package com.rentedex.ctp.common.template.enums;

public class Approve {

    /** The approval state of a template (its substate). */
    public enum ApproveType {
        draft(0),
        toBeReleased(1),
        haveReleased(2);

        private final int key;

        ApproveType(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }

        /** The state of that key, or null. */
        public static ApproveType valueOf(int key) {
            for (ApproveType t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }
}
