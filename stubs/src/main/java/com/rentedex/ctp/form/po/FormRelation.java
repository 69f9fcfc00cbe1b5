/* Stand-in for the platform's older form engine FormRelation: only the members this module calls. */
package com.rentedex.ctp.form.po;

import com.rentedex.ctp.common.po.BasePO;

public class FormRelation extends BasePO {

    private static final long serialVersionUID = 1L;
    private Long moduleId;
    private Long formId;

    private String toRelationAttr;
    private Long toRelationObj;
    private Integer toRelationAttrType;
    private String viewAttr;
    private String fromRelationAttr;
    private Integer toRelationObjType;
    private String version;

    public String getToRelationAttr() {
        return toRelationAttr;
    }

    public void setToRelationAttr(String toRelationAttr) {
        this.toRelationAttr = toRelationAttr;
    }

    public Long getToRelationObj() {
        return toRelationObj;
    }

    public void setToRelationObj(Long toRelationObj) {
        this.toRelationObj = toRelationObj;
    }

    public Integer getToRelationAttrType() {
        return toRelationAttrType;
    }

    public void setToRelationAttrType(Integer toRelationAttrType) {
        this.toRelationAttrType = toRelationAttrType;
    }

    public String getViewAttr() {
        return viewAttr;
    }

    public void setViewAttr(String viewAttr) {
        this.viewAttr = viewAttr;
    }

    public String getFromRelationAttr() {
        return fromRelationAttr;
    }

    public void setFromRelationAttr(String fromRelationAttr) {
        this.fromRelationAttr = fromRelationAttr;
    }

    public Integer getToRelationObjType() {
        return toRelationObjType;
    }

    public void setToRelationObjType(Integer toRelationObjType) {
        this.toRelationObjType = toRelationObjType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** Whether the relation takes a multi-level enumeration. */
    public boolean isDataRelationMultiEnum() {
        return toRelationAttrType != null
                && toRelationAttrType == com.rentedex.ctp.form.modules.engin.relation.FormRelationEnums.ToRelationAttrType.data_relation_multiEnum.getKey();
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    private Long fromRelationObj;

    public Long getFromRelationObj() {
        return fromRelationObj;
    }

    public void setFromRelationObj(Long fromRelationObj) {
        this.fromRelationObj = fromRelationObj;
    }

    /** Whether the relation takes its data from a flow form. */
    public boolean isFormRelationFlow() {
        return toRelationObjType != null && toRelationObjType == com.rentedex.ctp.form.util.Enums.FormType.processesForm.getKey();
    }
}
