/* Stand-in for the report engine's ReportIndexResult: only the members this module calls. */
package com.rentedex.ctp.report.engine.bean;

public class ReportIndexResult {

    private String realValue;
    private String display;
    private String originalField;

    public String getRealValue() {
        return realValue;
    }

    public void setRealValue(String realValue) {
        this.realValue = realValue;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getOriginalField() {
        return originalField;
    }

    public void setOriginalField(String originalField) {
        this.originalField = originalField;
    }
}
