/* Stand-in for the collaboration application's constants: only the members this module calls. */
package com.rentedex.apps.collaboration.constants;

public class ColConstant {

    /** How a collaboration is sent: straight away by a person, or automatically (by a trigger or a job). */
    public enum SendType {
        normal, immediate, auto, resend, forward
    }

    /** Whether a collaboration is a main flow or a child flow started by another one (compared by ordinal). */
    public enum NewflowType {
        main, child
    }
}
