/* Stand-in for the platform's body types: only the members this module calls. */
package com.rentedex.ctp.common.content.mainbody;

public enum MainbodyType {
    HTML(10),
    FORM(20);

    private final int key;

    MainbodyType(int key) {
        this.key = key;
    }

    public Integer getKey() {
        return key;
    }

    public static MainbodyType getEnumByKey(int key) {
        for (MainbodyType t : values()) {
            if (t.key == key) {
                return t;
            }
        }
        return null;
    }
}
