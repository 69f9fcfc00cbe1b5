/*
 * Groups the app bindings of one form, keyed by the string form of each binding's id, together
 * with the form's flow templates, the fields to log, a form code and the owning FormBean.
 * addFormBindAuthBean both stores a binding and makes this bean its owner, and the two lookups
 * accept the id as a String or a Long. The owner form and an extra attribute map are transient, so
 * they are not carried by Java serialization.
 */
package com.rentedex.cap4.form.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.rentedex.ctp.common.po.template.CtpTemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormBindBean implements Serializable {

    private static final long serialVersionUID = 4861042930575139201L;


    /**
     * Keys are String.valueOf of the binding id; both lookups convert their argument the same way,
     * so a Long 7 and the string "7" find the same binding.
     */
    private Map<String,FormBindAuthBean> unFlowTemplateMap = new HashMap<String,FormBindAuthBean>();
    private List<CtpTemplate> flowTemplateList = new ArrayList<CtpTemplate>();
    private List<String> logFieldList = new ArrayList<String>();
    private String formCode;
    private Long id;
    private transient FormBean formBean;

    @JSONField(serialize = false)
    public Map<String,FormBindAuthBean> getUnFlowTemplateMap() {
        return unFlowTemplateMap;
    }

    public void setUnFlowTemplateMap(Map<String,FormBindAuthBean> unFlowTemplateMap) {
        this.unFlowTemplateMap = unFlowTemplateMap;
    }

    @JSONField(serialize = false)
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

    @JSONField(serialize = false, deserialize = false)
    @JsonIgnore
    public FormBean getFormBean() {
        return formBean;
    }

    @JSONField(serialize = false, deserialize = false)
    @JsonIgnore
    public void setFormBean(FormBean formBean) {
        this.formBean = formBean;
    }

    /**
     * Transient, so it is null after Java deserialization, because field initializers do not run
     * then; this is why the two accessors below check for null.
     */
    private transient Map<String, Object> extraMap = new HashMap<String, Object>();

    /** The app binding (unflow template) with the given id, or null. */
    public FormBindAuthBean getFormBindAuthBean(String id) {
        return id == null ? null : unFlowTemplateMap.get(id);
    }

    public FormBindAuthBean getUnFlowTemplateById(Long id) {
        return id == null ? null : unFlowTemplateMap.get(String.valueOf(id));
    }

    /** Adds an app binding (keyed by its id); the binding takes this bean as its owner. */
    public void addFormBindAuthBean(FormBindAuthBean bindAuth) {
        // Adding a binding under an id that is already present replaces the earlier binding.
        bindAuth.setFormBindBean(this);
        unFlowTemplateMap.put(String.valueOf(bindAuth.getId()), bindAuth);
    }

    public void putExtraAttr(String key, Object value) {
        if (extraMap == null) {
            extraMap = new HashMap<String, Object>();
        }
        extraMap.put(key, value);
    }

    public Object getExtraAttr(String key) {
        return extraMap == null ? null : extraMap.get(key);
    }

    /** The app bindings, as stored in the form definition. */
    public List<FormBindAuthBean> getFormBindAuthList() {
        // Returns a new list, so changes to it do not affect the map; the order is HashMap's and
        // need not match insertion order.
        return new ArrayList<FormBindAuthBean>(unFlowTemplateMap.values());
    }
}
