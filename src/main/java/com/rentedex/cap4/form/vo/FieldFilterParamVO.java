/*
 * Carries the inputs for one field-filtering pass in a single object: the form, its main table
 * structure, the control types to leave out of filtering, and flags for what kind of save started
 * the pass. Callers build it through either constructor and then read it through getters. Neither
 * constructor sets saveSn, so only setSaveSn changes it. needCollectTable starts true and becomes
 * false only through the six-argument constructor or its setter.
 */
package com.rentedex.cap4.form.vo;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormTableBean;

import java.util.List;

//此类仅作为参数传递使用
public class FieldFilterParamVO {
    private FormBean formBean; //表单
    private FormTableBean tableBean;  //表单主表结构

    private List<String> inputTypes; //不需要过滤的控件type

    private boolean saveInput; //是否为保存动作触发

    private boolean saveFlow;

    /**
     * Stays false after either constructor and changes only through setSaveSn.
     */
    private boolean saveSn;
    private boolean needCollectTable=true; //是否需要处理单据中的关联表单
    /**
     * Leaves every reference null and every flag false, except needCollectTable, which keeps its
     * initializer value of true.
     */
    public FieldFilterParamVO(){};

    /**
     * Sets everything but saveSn and needCollectTable, so the related-table handling stays on at
     * its default true.
     */
    public FieldFilterParamVO(FormBean formBean, FormTableBean tableBean, List<String> inputTypes, boolean saveInput, boolean saveFlow) {
        this.formBean = formBean;
        this.tableBean = tableBean;
        this.inputTypes = inputTypes;
        this.saveInput = saveInput;
        this.saveFlow = saveFlow;
    }

    /**
     * Sets the same fields as the five-argument form but lets the caller turn off
     * needCollectTable; saveSn still stays false.
     */
    public FieldFilterParamVO(FormBean formBean, FormTableBean tableBean, List<String> inputTypes, boolean saveInput, boolean saveFlow, boolean needCollectTable) {
        this.formBean = formBean;
        this.tableBean = tableBean;
        this.inputTypes = inputTypes;
        this.saveInput = saveInput;
        this.saveFlow = saveFlow;
        this.needCollectTable = needCollectTable;
    }

    public FormBean getFormBean() {
        return formBean;
    }

    public void setFormBean(FormBean formBean) {
        this.formBean = formBean;
    }

    public FormTableBean getTableBean() {
        return tableBean;
    }

    public void setTableBean(FormTableBean tableBean) {
        this.tableBean = tableBean;
    }

    public List<String> getInputTypes() {
        return inputTypes;
    }

    public void setInputTypes(List<String> inputTypes) {
        this.inputTypes = inputTypes;
    }

    public boolean isSaveInput() {
        return saveInput;
    }

    public void setSaveInput(boolean saveInput) {
        this.saveInput = saveInput;
    }

    public boolean isSaveFlow() {
        return saveFlow;
    }

    public void setSaveFlow(boolean saveFlow) {
        this.saveFlow = saveFlow;
    }

    public boolean isSaveSn() {
        return saveSn;
    }

    public void setSaveSn(boolean saveSn) {
        this.saveSn = saveSn;
    }

    public boolean isNeedCollectTable() {
        return needCollectTable;
    }

    public void setNeedCollectTable(boolean needCollectTable) {
        this.needCollectTable = needCollectTable;
    }
}
