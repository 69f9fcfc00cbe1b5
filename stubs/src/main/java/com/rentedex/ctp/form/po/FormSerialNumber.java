/* Stand-in for the platform's older form engine FormSerialNumber: only the members this module calls. */
package com.rentedex.ctp.form.po;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class FormSerialNumber extends BasePO {

    private static final long serialVersionUID = 1L;

    private String variableName;
    private Integer digit;
    private String prefix;
    private Long value;
    private Long numberStep;
    private Date createDate;
    private Integer state;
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

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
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
}
