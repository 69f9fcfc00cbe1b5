/* Stand-in for the platform's older form engine formula bean: only the members this module calls. */
package com.rentedex.ctp.form.bean;

public class FormFormulaBean {

    private final FormBean formBean;
    private String formulaText;

    public FormFormulaBean(FormBean formBean) {
        this.formBean = formBean;
    }

    /** Takes the formula's text (a condition over the form's field names). */
    public void loadFromFormula(String formula) {
        this.formulaText = formula;
    }

    public String getFormulaText() {
        return formulaText;
    }

    public FormBean getFormBean() {
        return formBean;
    }
}
