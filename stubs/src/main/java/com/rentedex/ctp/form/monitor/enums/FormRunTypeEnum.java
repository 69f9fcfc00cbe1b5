/* Stand-in for the platform's form run kinds (as the form monitor records calls): only the members this module calls. */
package com.rentedex.ctp.form.monitor.enums;

public enum FormRunTypeEnum {

    NEW, VIEW, SAVE, DELETE, TRIGGER, IMPORT, EXPORT;

    public String getKey() {
        return name();
    }
}
