/* Stand-in for the platform's older form engine CtpFormula: only the members this module calls. */
package com.rentedex.ctp.form.po;

import com.rentedex.ctp.common.po.BasePO;

public class CtpFormula extends BasePO {

    private static final long serialVersionUID = 1L;
    private Long moduleId;
    private Integer formulaType;
    private String version;
    private String name;

    private String expressionXml;
    private String description;

    public String getExpressionXml() {
        return expressionXml;
    }

    public void setExpressionXml(String expressionXml) {
        this.expressionXml = expressionXml;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public Integer getFormulaType() {
        return formulaType;
    }

    public void setFormulaType(Integer formulaType) {
        this.formulaType = formulaType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
