/* Stand-in for the platform's older form engine FormCustomFunction: only the members this module calls. */
package com.rentedex.ctp.form.po;

import com.rentedex.ctp.common.po.BasePO;

public class FormCustomFunction extends BasePO implements Cloneable {

    private static final long serialVersionUID = 1L;

    private Long formId;
    private Integer auditState;
    private String functionName;
    private String codeText;
    private String functionParam;
    private Integer returnType;
    private String version;

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Integer getAuditState() {
        return auditState;
    }

    public void setAuditState(Integer auditState) {
        this.auditState = auditState;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getCodeText() {
        return codeText;
    }

    public void setCodeText(String codeText) {
        this.codeText = codeText;
    }

    public String getFunctionParam() {
        return functionParam;
    }

    public void setFunctionParam(String functionParam) {
        this.functionParam = functionParam;
    }

    public Integer getReturnType() {
        return returnType;
    }

    public void setReturnType(Integer returnType) {
        this.returnType = returnType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** A copy of the function (same id and values). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
