/* Stand-in for the platform's module types (the kinds of business objects a template, category or content belongs to):
 * only the members this module calls. */
package com.rentedex.ctp.common;

public enum ModuleType {
    global(0),
    collaboration(1),
    form(2),
    formView(3),
    unflowBasic(4),
    unflowInfo(5),
    cap4Form(41),
    cap4UnflowForm(42);

    private final int key;

    ModuleType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /** The key as a string, as pages receive it and send it back. */
    public String getValue() {
        return String.valueOf(key);
    }

    /** The module type of that key, or null when no constant has it. */
    public static ModuleType getEnumByKey(int key) {
        for (ModuleType t : values()) {
            if (t.key == key) {
                return t;
            }
        }
        return null;
    }
}
