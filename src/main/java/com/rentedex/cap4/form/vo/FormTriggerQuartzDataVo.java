/*
 * Carries the inputs of one trigger run as a mutable bean: module type, master and form ids, a
 * right string, the names of changed fields, an auto flag, a member id and a locale. The ids are
 * primitives, so an unset one reads as 0 and cannot be told apart from a real 0.
 */
package com.rentedex.cap4.form.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FormTriggerQuartzDataVo {

    private int moduleType;
    private long masterId;
    private long formId;
    private String rightStr;
    /**
     * Starts empty, so getModifiedFields is non-null unless a setter passes null; the list
     * returned is the bean's own, so adding to it changes this object.
     */
    private List<String> modifiedFields = new ArrayList<String>();
    private boolean auto;
    private long memberId;
    private Locale locale;

    public int getModuleType() {
        return moduleType;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    public long getMasterId() {
        return masterId;
    }

    public void setMasterId(long masterId) {
        this.masterId = masterId;
    }

    public long getFormId() {
        return formId;
    }

    public void setFormId(long formId) {
        this.formId = formId;
    }

    public String getRightStr() {
        return rightStr;
    }

    public void setRightStr(String rightStr) {
        this.rightStr = rightStr;
    }

    public List<String> getModifiedFields() {
        return modifiedFields;
    }

    public void setModifiedFields(List<String> modifiedFields) {
        this.modifiedFields = modifiedFields;
    }

    public boolean getAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
