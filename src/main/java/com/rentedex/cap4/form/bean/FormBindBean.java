package com.rentedex.cap4.form.bean;

import java.util.ArrayList;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormBindBean {

    private Map<String,FormBindAuthBean> unFlowTemplateMap = new HashMap<String,FormBindAuthBean>();
    private List<CtpTemplate> flowTemplateList = new ArrayList<CtpTemplate>();
    private List<String> logFieldList = new ArrayList<String>();
    private String formCode;
    private Long id;
    private FormBean formBean;

    public Map<String,FormBindAuthBean> getUnFlowTemplateMap() {
        return unFlowTemplateMap;
    }

    public void setUnFlowTemplateMap(Map<String,FormBindAuthBean> unFlowTemplateMap) {
        this.unFlowTemplateMap = unFlowTemplateMap;
    }

    public List<CtpTemplate> getFlowTemplateList() {
        return flowTemplateList;
    }

    public void setFlowTemplateList(List<CtpTemplate> flowTemplateList) {
        this.flowTemplateList = flowTemplateList;
    }

    public List<String> getLogFieldList() {
        return logFieldList;
    }

    public void setLogFieldList(List<String> logFieldList) {
        this.logFieldList = logFieldList;
    }

    public String getFormCode() {
        return formCode;
    }

    public void setFormCode(String formCode) {
        this.formCode = formCode;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public FormBean getFormBean() {
        return formBean;
    }

    public void setFormBean(FormBean formBean) {
        this.formBean = formBean;
    }
}
