/* Stand-in for the platform's template enums: only the members this module calls. */
package com.rentedex.ctp.common.template.enums;

public class TemplateEnum {

    /** A template's state (stored as the ordinal). */
    public enum State {
        normal,
        invalidation
    }

    /** The conditions a template search takes. */
    public enum searchCondtion {
        subject,
        categoryId,
        formIds
    }
}
