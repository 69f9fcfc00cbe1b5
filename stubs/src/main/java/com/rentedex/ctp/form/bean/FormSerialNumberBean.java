/* Stand-in for the platform's serial-number bean (the cached form of a form_serial_number row): only the members this module calls. */
package com.rentedex.ctp.form.bean;

import com.rentedex.ctp.common.exceptions.BusinessException;

import java.io.Serializable;
import java.util.Date;

import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.ctp.util.UUIDLong;

public class FormSerialNumberBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String variableName;
    private Integer digit;
    private String prefix;
    private Long value;
    private Long numberStep;
    private Date createDate;
    private String state;
    private Long accountId;
    private Long formId;
    private String textTimeBehind;
    private String textTimeFront;
    private Integer timeDate;
    private String suffix;
    private Long minValue;
    private Integer ruleReset;
    private Date currentMarkDate;
    private Integer fixLenShow;
    private String version;

    public FormSerialNumberBean() {
    }

    /** The bean of a stored serial number. */
    public FormSerialNumberBean(FormSerialNumber po) {
        this.id = po.getId();
        this.variableName = po.getVariableName();
        this.digit = po.getDigit();
        this.prefix = po.getPrefix();
        this.value = po.getValue();
        this.numberStep = po.getNumberStep();
        this.createDate = po.getCreateDate();
        this.state = po.getState() == null ? null : String.valueOf(po.getState());
        this.accountId = po.getAccountId();
        this.formId = po.getFormId();
        this.textTimeBehind = po.getTextTimeBehind();
        this.textTimeFront = po.getTextTimeFront();
        this.timeDate = po.getTimeDate();
        this.suffix = po.getSuffix();
        this.minValue = po.getMinValue();
        this.ruleReset = po.getRuleReset();
        this.currentMarkDate = po.getCurrentMarkDate();
        this.fixLenShow = po.getFixLenShow();
        this.version = po.getVersion();
    }

    /** The persistent object holding this bean's values, to be stored. */
    public FormSerialNumber toFormSerialNumber() throws BusinessException {
        FormSerialNumber po = new FormSerialNumber();
        po.setId(id);
        po.setVariableName(variableName);
        po.setDigit(digit);
        po.setPrefix(prefix);
        po.setValue(value);
        po.setNumberStep(numberStep);
        po.setCreateDate(createDate == null ? new Date() : createDate);
        po.setState(state == null || state.trim().isEmpty() ? null : Integer.valueOf(state.trim()));
        po.setAccountId(accountId);
        po.setFormId(formId);
        po.setTextTimeBehind(textTimeBehind);
        po.setTextTimeFront(textTimeFront);
        po.setTimeDate(timeDate);
        po.setSuffix(suffix);
        po.setMinValue(minValue);
        po.setRuleReset(ruleReset);
        po.setCurrentMarkDate(currentMarkDate);
        po.setFixLenShow(fixLenShow);
        po.setVersion(version);
        return po;
    }

    public void setNewId() {
        this.id = UUIDLong.longUUID();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public Integer getDigit() {
        return digit;
    }

    public void setDigit(Integer digit) {
        this.digit = digit;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public Long getNumberStep() {
        return numberStep;
    }

    public void setNumberStep(Long numberStep) {
        this.numberStep = numberStep;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getTextTimeBehind() {
        return textTimeBehind;
    }

    public void setTextTimeBehind(String textTimeBehind) {
        this.textTimeBehind = textTimeBehind;
    }

    public String getTextTimeFront() {
        return textTimeFront;
    }

    public void setTextTimeFront(String textTimeFront) {
        this.textTimeFront = textTimeFront;
    }

    public Integer getTimeDate() {
        return timeDate;
    }

    public void setTimeDate(Integer timeDate) {
        this.timeDate = timeDate;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public Long getMinValue() {
        return minValue;
    }

    public void setMinValue(Long minValue) {
        this.minValue = minValue;
    }

    public Integer getRuleReset() {
        return ruleReset;
    }

    public void setRuleReset(Integer ruleReset) {
        this.ruleReset = ruleReset;
    }

    public Date getCurrentMarkDate() {
        return currentMarkDate;
    }

    public void setCurrentMarkDate(Date currentMarkDate) {
        this.currentMarkDate = currentMarkDate;
    }

    public Integer getFixLenShow() {
        return fixLenShow;
    }

    public void setFixLenShow(Integer fixLenShow) {
        this.fixLenShow = fixLenShow;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** Sets the creation time (the create date). */
    public void setCreateTime(Date createTime) {
        this.createDate = createTime;
    }
}
