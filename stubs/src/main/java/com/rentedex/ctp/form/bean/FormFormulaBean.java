/* Stand-in for the platform's FormFormulaBean: only the members this module calls. */
package com.rentedex.ctp.form.bean;

public class FormFormulaBean {
}
