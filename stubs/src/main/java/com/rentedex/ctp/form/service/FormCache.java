/* Stand-in for the platform's older form engine cache: only the members this module calls. */
package com.rentedex.ctp.form.service;

public class FormCache {

    /** Kinds of form cache change sent to the cluster. */
    public enum FormCacheType {
        Form_Reload, Formula_Reload, Relation_Reload, CustomFunction_Reload, SerialNumber_Reload
    }
}
