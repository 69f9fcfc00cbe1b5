/*
 * Adds two string fields to the search-field base for department fields, handOrgIds and
 * isIncludeSubDept, which stay null until set. The two-argument constructor forwards the key and
 * value to the base.
 */
package com.rentedex.cap4.form.vo;

public class FormSearchFieldDeptVo extends FormSearchFieldBaseBo{


    private String handOrgIds;
    private String isIncludeSubDept;

    public FormSearchFieldDeptVo() {
    }

    public FormSearchFieldDeptVo(String key, String value) {
        super(key, value);
    }
    public String getHandOrgIds() {
        return handOrgIds;
    }

    public void setHandOrgIds(String handOrgIds) {
        this.handOrgIds = handOrgIds;
    }

    public String getIsIncludeSubDept() {
        return isIncludeSubDept;
    }

    public void setIsIncludeSubDept(String isIncludeSubDept) {
        this.isIncludeSubDept = isIncludeSubDept;
    }

}
