/* Stand-in for the platform's application categories: only the members this module calls. */
package com.rentedex.ctp.common.constants;

public enum ApplicationCategoryEnum {
    global(0),
    collaboration(1),
    form(2),
    cap4Form(66),
    cap4biz(67);

    private final int key;

    ApplicationCategoryEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public int key() {
        return key;
    }

    /** The category of that key, or null. */
    public static ApplicationCategoryEnum valueOf(int key) {
        for (ApplicationCategoryEnum e : values()) {
            if (e.key == key) {
                return e;
            }
        }
        return null;
    }
}
