/*
 * Holds the form, field, master data record, record id, a result map and a view-auth bean, along
 * with several boolean switches and a module id, so they can be handed around as one object.
 * Callers fill it through plain setters, and every field starts as null or false. clone makes a
 * second instance that shares the same referenced objects, so a caller can change the flags or the
 * field bean on the copy without touching the original's settings.
 */
package com.rentedex.cap4.form.vo;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.ctp.common.po.BasePO;

import java.io.Serializable;
import java.util.Map;

/**
 * 表单计算时需要传递的参数
 */
public class FormCalcParamVO extends BasePO implements Serializable {
    private FormBean formBean;
    private FormFieldBean formFieldBean;
    private FormDataMasterBean masterBean;
    /**
     * A boxed Long that stays null until it is set, so unboxing it without a check can throw.
     */
    private Long recordId;
    /**
     * Passed by reference and never copied, so a clone and its source write into the same map.
     */
    private Map<String, Object> resultMap;
    private FormAuthViewBean authViewBean;
    private boolean needHtml;
    private boolean needDealSysRelation;
    private boolean needCalSN;
    private boolean needAttr;
    private Long moduleId;
    private boolean calcSubRelation; //主表备选引用子表联动

    /**
     * Builds a fresh instance and copies all twelve fields declared here through their setters,
     * without calling super.clone(). The result is a shallow copy: formBean, masterBean,
     * authViewBean, formFieldBean and resultMap are the same objects in both instances, so
     * changing a flag or calling setFormFieldBean on the copy leaves the source alone, but
     * changing entries in resultMap changes both.
     */
    @Override
    public FormCalcParamVO clone() throws CloneNotSupportedException {
        FormCalcParamVO paramVO = new FormCalcParamVO();
        paramVO.setFormBean(this.formBean);
        paramVO.setMasterBean(this.masterBean);
        paramVO.setAuthViewBean(this.authViewBean);
        paramVO.setNeedHtml(this.needHtml);
        paramVO.setNeedDealSysRelation(this.needDealSysRelation);
        paramVO.setFormFieldBean(this.formFieldBean);
        paramVO.setRecordId(this.recordId);
        paramVO.setResultMap(this.resultMap);
        paramVO.setNeedCalSN(this.needCalSN);
        paramVO.setNeedAttr(this.needAttr);
        paramVO.setModuleId(this.moduleId);
        paramVO.setCalcSubRelation(this.calcSubRelation);
        return paramVO;
    }

    public FormBean getFormBean() {
        return formBean;
    }

    public void setFormBean(FormBean formBean) {
        this.formBean = formBean;
    }

    public FormFieldBean getFormFieldBean() {
        return formFieldBean;
    }

    public void setFormFieldBean(FormFieldBean formFieldBean) {
        this.formFieldBean = formFieldBean;
    }

    public FormDataMasterBean getMasterBean() {
        return masterBean;
    }

    public void setMasterBean(FormDataMasterBean masterBean) {
        this.masterBean = masterBean;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, Object> resultMap) {
        this.resultMap = resultMap;
    }

    public FormAuthViewBean getAuthViewBean() {
        return authViewBean;
    }

    public void setAuthViewBean(FormAuthViewBean authViewBean) {
        this.authViewBean = authViewBean;
    }

    public boolean isNeedHtml() {
        return needHtml;
    }

    public void setNeedHtml(boolean needHtml) {
        this.needHtml = needHtml;
    }

    public boolean isNeedDealSysRelation() {
        return needDealSysRelation;
    }

    public void setNeedDealSysRelation(boolean needDealSysRelation) {
        this.needDealSysRelation = needDealSysRelation;
    }

    public boolean isNeedAttr() {
        return needAttr;
    }

    public void setNeedAttr(boolean needAttr) {
        this.needAttr = needAttr;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isNeedCalSN() {
        return needCalSN;
    }

    public void setNeedCalSN(boolean needCalSN) {
        this.needCalSN = needCalSN;
    }

    public boolean isCalcSubRelation() {
        return calcSubRelation;
    }

    public void setCalcSubRelation(boolean calcSubRelation) {
        this.calcSubRelation = calcSubRelation;
    }
}
