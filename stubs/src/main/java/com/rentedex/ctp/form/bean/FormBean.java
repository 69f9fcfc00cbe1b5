/* Stand-in for the platform's older form engine form definition bean: only the members this module calls. */
package com.rentedex.ctp.form.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.form.util.Enums;

public class FormBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String formName;
    private String formCode;
    private int formType = Enums.FormType.processesForm.getKey();
    private int state = Enums.FormStateEnum.published.getKey();
    private boolean enabled = true;
    private Long ownerId;
    private Long categoryId;
    private FormBindBean bind = new FormBindBean();
    private List<FormTableBean> tableList = new ArrayList<FormTableBean>();
    private List<FormViewBean> formViewList = new ArrayList<FormViewBean>();
    private List<FormCustomFunction> customFunctionList = new ArrayList<FormCustomFunction>();
    private List<Object> triggerList = new ArrayList<Object>();
    private List<List<String>> uniqueFieldList = new ArrayList<List<String>>();
    /** Check-rule formula settings (forceCheck and the rule's formula), as the form keeps them. */
    private Map<String, Object> checkRule = new HashMap<String, Object>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormCode() {
        return formCode;
    }

    public void setFormCode(String formCode) {
        this.formCode = formCode;
    }

    public int getFormType() {
        return formType;
    }

    public void setFormType(int formType) {
        this.formType = formType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public FormBindBean getBind() {
        return bind;
    }

    public void setBind(FormBindBean bind) {
        this.bind = bind;
    }

    public List<FormTableBean> getTableList() {
        return tableList;
    }

    public void setTableList(List<FormTableBean> tableList) {
        this.tableList = tableList;
    }

    public FormTableBean getMasterTableBean() {
        for (FormTableBean t : tableList) {
            if (t.isMainTable()) {
                return t;
            }
        }
        return tableList.isEmpty() ? null : tableList.get(0);
    }

    public List<FormTableBean> getSubTableBean() {
        List<FormTableBean> subs = new ArrayList<FormTableBean>();
        for (FormTableBean t : tableList) {
            if (!t.isMainTable()) {
                subs.add(t);
            }
        }
        return subs;
    }

    public FormTableBean getTableByTableName(String tableName) {
        for (FormTableBean t : tableList) {
            if (t.getTableName() != null && t.getTableName().equalsIgnoreCase(tableName)) {
                return t;
            }
        }
        return null;
    }

    /** The table holding the field with the given name. */
    public FormTableBean getFormTableBeanByFieldName(String fieldName) {
        for (FormTableBean t : tableList) {
            if (t.getFieldBeanByName(fieldName) != null) {
                return t;
            }
        }
        return null;
    }

    public List<FormFieldBean> getAllFieldBeans() {
        List<FormFieldBean> all = new ArrayList<FormFieldBean>();
        for (FormTableBean t : tableList) {
            all.addAll(t.getFieldsByName());
        }
        return all;
    }

    public FormFieldBean getFieldBeanByName(String name) {
        return getFieldBeanByName(name, false);
    }

    /** The field with the given name; with withTablePrefix a "table.field" name is accepted too. */
    public FormFieldBean getFieldBeanByName(String name, boolean withTablePrefix) {
        if (name == null) {
            return null;
        }
        String n = name;
        if (withTablePrefix && n.contains(".")) {
            n = n.substring(n.lastIndexOf('.') + 1);
        }
        for (FormFieldBean f : getAllFieldBeans()) {
            if (n.equalsIgnoreCase(f.getName())) {
                return f;
            }
        }
        return null;
    }

    public FormFieldBean getFieldBeanByDisplay(String display) {
        for (FormFieldBean f : getAllFieldBeans()) {
            if (display != null && display.equals(f.getDisplay())) {
                return f;
            }
        }
        return null;
    }

    public List<FormViewBean> getFormViewList() {
        return formViewList;
    }

    public void setFormViewList(List<FormViewBean> formViewList) {
        this.formViewList = formViewList;
    }

    /** The views of the given kind (PC form or phone). */
    public List<FormViewBean> getFormViewList(Enums.ViewType type) {
        List<FormViewBean> result = new ArrayList<FormViewBean>();
        for (FormViewBean v : formViewList) {
            boolean phone = v.isPhone() || Enums.ViewType.Phone.getKey().equals(v.getFormViewType());
            if ((type == Enums.ViewType.Phone) == phone) {
                result.add(v);
            }
        }
        return result;
    }

    public FormViewBean getFormView(Long viewId) {
        for (FormViewBean v : formViewList) {
            if (viewId != null && viewId.equals(v.getId())) {
                return v;
            }
        }
        return null;
    }

    /** The operation (authorisation view) with the given id, in any view. */
    public FormAuthViewBean getAuthViewBeanById(Long authId) {
        for (FormViewBean v : formViewList) {
            for (FormAuthViewBean a : v.getAllOperations()) {
                if (authId != null && authId.equals(a.getId())) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The names of the fields that the operation makes required. */
    public Set<String> notNullableField(Long authId, boolean withTableName) {
        Set<String> result = new LinkedHashSet<String>();
        FormAuthViewBean auth = getAuthViewBeanById(authId);
        if (auth != null) {
            for (String name : auth.getNotNullFields()) {
                FormFieldBean f = getFieldBeanByName(name);
                result.add(withTableName && f != null ? f.getOwnerTableName() + "." + name : name);
            }
        }
        return result;
    }

    public boolean hasNotNullableField(Long authId) {
        return !notNullableField(authId, false).isEmpty();
    }

    /** The form's check-rule settings, as applied to the given values: forceCheck and the rule. */
    public Map<String, Object> getCheckRuleFormula(Map<String, Object> conditionValues) {
        Map<String, Object> result = new HashMap<String, Object>(checkRule);
        if (!result.containsKey("forceCheck")) {
            result.put("forceCheck", 1);
        }
        result.put("values", conditionValues);
        return result;
    }

    public Map<String, Object> getCheckRule() {
        return checkRule;
    }

    public List<FormCustomFunction> getCustomFunctionList() {
        return customFunctionList;
    }

    public void setCustomFunctionList(List<FormCustomFunction> customFunctionList) {
        this.customFunctionList = customFunctionList;
    }

    public List<Object> getTriggerList() {
        return triggerList;
    }

    public List<List<String>> getUniqueFieldList() {
        return uniqueFieldList;
    }

    public void setUniqueFieldList(List<List<String>> uniqueFieldList) {
        this.uniqueFieldList = uniqueFieldList;
    }

    /** Whether the form has triggers set. */
    public boolean hasTriggerSet() {
        return !triggerList.isEmpty();
    }
}
