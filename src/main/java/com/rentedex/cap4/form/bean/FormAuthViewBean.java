/*
 * Holds one form operation's authority settings in four structures: per-field access, per-field
 * conditional access lists, conditional sub-operations keyed by id, and sub-table rights.
 * Sub-table lookups compare names with the "my:" prefix removed, so a right stored as "my:detail"
 * answers for "detail" and the other way round; every table method goes through getSubTableAuth.
 * setDefaultAuth(FormBean) fills access only for fields that have none yet. clone builds a new
 * bean with fresh field and table authority objects but shares the conditional sub-operations.
 */
package com.rentedex.cap4.form.bean;

import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.util.UUIDLong;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormAuthViewBean implements Serializable, Cloneable {

    private static final long serialVersionUID = 3316728205611419920L;

    /**
     * Prefix that some sub-table names carry; tableKey removes it before names are compared.
     */
    private static final String SUB_TABLE_PREFIX = "my:";

    /**
     * Transient, so it is null after Java deserialization; every method that uses it checks for
     * null.
     */
    private transient Map<String, Object> extraMap = new HashMap<String, Object>();


    private Long id;
    private Long formViewId;
    private String name;
    private String type;
    private boolean delete;
    private FormConditionActionBean formConditionActionBean;
    private boolean apartSetAuth;
    /**
     * Defaults to 0 rather than null.
     */
    private Long parentId = 0L;
    private boolean defaultAuth;
    /**
     * Field name to that field's conditional authorities, kept in insertion order.
     */
    private LinkedHashMap<String, List<FormAuthViewFieldBean>> fieldConditionAuths = new LinkedHashMap<String, List<FormAuthViewFieldBean>>();
    /**
     * Conditional sub-operations by their id, kept in insertion order.
     */
    private LinkedHashMap<Long, FormAuthViewBean> auths = new LinkedHashMap<Long, FormAuthViewBean>();
    private boolean containInitNull;
    private List<FormConditionActionBean> formConditionActionBeanList = new ArrayList<FormConditionActionBean>();
    private int advanceAuthType;
    /**
     * Field name to its unconditional authority; the LinkedHashMap keeps the order in which fields
     * were added.
     */
    private Map<String, FormAuthViewFieldBean> fields = new LinkedHashMap<String, FormAuthViewFieldBean>();
    private List<FormAuthorizationTableBean> formAuthorizationTableList = new ArrayList<FormAuthorizationTableBean>();
    private String fileName;
    private boolean baseAuth;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFormViewId() {
        return formViewId;
    }

    public void setFormViewId(Long formViewId) {
        this.formViewId = formViewId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public FormConditionActionBean getFormConditionActionBean() {
        return formConditionActionBean;
    }

    public void setFormConditionActionBean(FormConditionActionBean formConditionActionBean) {
        this.formConditionActionBean = formConditionActionBean;
    }

    public boolean isApartSetAuth() {
        return apartSetAuth;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /** The field authorities of the operation (without the conditional ones), in field order. */
    public List<FormAuthViewFieldBean> getFormAuthorizationFieldList() {
        // Returns a copy, so adding to or removing from the list leaves the operation unchanged;
        // the beans inside are shared.
        return new ArrayList<FormAuthViewFieldBean>(fields.values());
    }

    public boolean isDefaultAuth() {
        return defaultAuth;
    }

    public void setDefaultAuth(boolean defaultAuth) {
        this.defaultAuth = defaultAuth;
    }

    public LinkedHashMap<String, List<FormAuthViewFieldBean>> getFieldConditionAuths() {
        return fieldConditionAuths;
    }

    public void setFieldConditionAuths(Map<String, List<FormAuthViewFieldBean>> fieldConditionAuths) {
        // Copies into a new LinkedHashMap so the caller's map is not kept, and null becomes an
        // empty map; the getter, by contrast, returns the live map.
        this.fieldConditionAuths = new LinkedHashMap<String, List<FormAuthViewFieldBean>>();
        if (fieldConditionAuths != null) {
            this.fieldConditionAuths.putAll(fieldConditionAuths);
        }
    }

    public LinkedHashMap<Long, FormAuthViewBean> getAuths() {
        return auths;
    }

    public void setAuths(Map<Long, FormAuthViewBean> auths) {
        this.auths = new LinkedHashMap<Long, FormAuthViewBean>();
        if (auths != null) {
            this.auths.putAll(auths);
        }
    }

    public boolean isContainInitNull() {
        return containInitNull;
    }

    public void setContainInitNull(boolean containInitNull) {
        this.containInitNull = containInitNull;
    }

    /** The conditional sub-operations, in the order they were added. */
    public List<FormAuthViewBean> getConditionFormAuthViewBeanList() {
        return new ArrayList<FormAuthViewBean>(auths.values());
    }

    public List<FormConditionActionBean> getFormConditionActionBeanList() {
        return formConditionActionBeanList;
    }

    public int getAdvanceAuthType() {
        return advanceAuthType;
    }

    public void setAdvanceAuthType(int advanceAuthType) {
        this.advanceAuthType = advanceAuthType;
    }

    public Map<String, FormAuthViewFieldBean> getFields() {
        return fields;
    }

    public List<FormAuthorizationTableBean> getFormAuthorizationTableList() {
        return formAuthorizationTableList;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isBaseAuth() {
        return baseAuth;
    }

    public void putExtraAttr(String key, Object value) {
        // Recreated on demand because the transient map is null after deserialization.
        if (extraMap == null) {
            extraMap = new HashMap<String, Object>();
        }
        extraMap.put(key, value);
    }

    public Object getExtraAttr(String key) {
        return extraMap == null ? null : extraMap.get(key);
    }

    /** The view the operation belongs to. */
    public FormViewBean getViewBean(FormBean formBean) {
        // Returns null for a null form; otherwise it looks the view up by formViewId, which may
        // itself still be null.
        return formBean == null ? null : formBean.getFormView(formViewId);
    }

    public FormAuthViewFieldBean getFormAuthorizationField(String fieldName) {
        return fields.get(fieldName);
    }

    public void addFormAuthorizationField(String fieldName, FormAuthViewFieldBean fieldBean) {
        fields.put(fieldName, fieldBean);
    }

    public void removeFormAuthorizationField(List<String> fieldNames) {
        if (fieldNames != null) {
            for (String n : fieldNames) {
                // Removes the field from both the plain and the conditional authorities, so no
                // conditional rule is left for a deleted field.
                fields.remove(n);
                fieldConditionAuths.remove(n);
            }
        }
    }

    /** Adds a conditional field authority (apart-set operations) to the list of its field. */
    public void addConditionAuthFieldBean(FormAuthViewFieldBean fieldBean) {
        // A field's list is created on first use; each call appends, so adding the same bean twice
        // lists it twice.
        List<FormAuthViewFieldBean> list = fieldConditionAuths.get(fieldBean.getFieldName());
        if (list == null) {
            list = new ArrayList<FormAuthViewFieldBean>();
            fieldConditionAuths.put(fieldBean.getFieldName(), list);
        }
        list.add(fieldBean);
    }

    public void addConditionAuthFieldBean(String fieldName, List<FormAuthViewFieldBean> list) {
        // Replaces the whole list for the field instead of appending to it.
        fieldConditionAuths.put(fieldName, list);
    }

    /** The conditional authorities of a field (null when it has none). */
    public List<FormAuthViewFieldBean> getConditionFieldAuthList(String fieldName) {
        return fieldConditionAuths.get(fieldName);
    }

    /** The conditional authorities of a field as JSON (for the design page). */
    public String getHighFieldAuthJson(String fieldName) {
        // With no conditional authorities for the field the result is the JSON of an empty list,
        // "[]".
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<FormAuthViewFieldBean> auths4Field = fieldConditionAuths.get(fieldName);
        if (auths4Field != null) {
            for (FormAuthViewFieldBean f : auths4Field) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("access", f.getAccess());
                m.put("isNotNull", f.getIsNotNull());
                m.put("isInitNull", f.getIsInitNull());
                m.put("defaultValue", f.getDefaultValue());
                FormConditionActionBean c = f.getFormConditionActionBean();
                // formulaId and formula are written only when the condition has a formula; the id
                // is written as a string.
                if (c != null && c.getConditionFormulaBean() != null) {
                    m.put("formulaId", String.valueOf(c.getConditionFormulaBean().getId()));
                    m.put("formula", c.getConditionFormulaBean().getFormulaForDisplay());
                }
                list.add(m);
            }
        }
        return JSON.toJSONString(list);
    }

    public void addConditonFormAuthViewBean(Long authId, FormAuthViewBean auth) {
        auths.put(authId, auth);
    }

    public FormAuthViewBean getConditonFormAuthViewBean(long authId) {
        // Boxes the primitive id so it matches the Long keys of auths.
        return auths.get(Long.valueOf(authId));
    }

    public void removeConditionFormAuthViewBean(Long authId) {
        auths.remove(authId);
    }

    private static String tableKey(String name) {
        if (name == null) {
            return null;
        }
        // "my:detail" becomes "detail"; a name without the prefix is returned as it is, and null
        // stays null.
        return name.startsWith(SUB_TABLE_PREFIX) ? name.substring(SUB_TABLE_PREFIX.length()) : name;
    }

    /** The operation's authority on a sub table (by its name, with or without the "my:" prefix). */
    public FormAuthorizationTableBean getSubTableAuth(String tableName) {
        String key = tableKey(tableName);
        for (FormAuthorizationTableBean t : formAuthorizationTableList) {
            // A null name never matches, so getSubTableAuth(null) returns null; the first match in
            // list order wins.
            if (key != null && key.equals(tableKey(t.getTableName()))) {
                return t;
            }
        }
        return null;
    }

    /** Sets the operation's authority on a sub table: add, copy, delete, delete all, import, export. */
    public void addFormAuthorizationTable(String tableName, boolean add, boolean copy, boolean delete, boolean deleteAll, boolean importData,
            boolean exportData) {
        // An existing entry, found by prefix-insensitive name, is updated in place and its stored
        // name is overwritten with the form passed here, so "my:detail" can become "detail".
        FormAuthorizationTableBean t = getSubTableAuth(tableName);
        if (t == null) {
            t = new FormAuthorizationTableBean();
            formAuthorizationTableList.add(t);
        }
        t.setTableName(tableName);
        t.setAdd(add);
        t.setCopy(copy);
        t.setDelete(delete);
        t.setDeleteAll(deleteAll);
        t.setImportData(importData);
        t.setExportData(exportData);
    }

    /** Sets the authority on a sub table from the old two flags (add rows, delete rows). */
    public void addFormAuthorizationTable(String tableName, boolean allowAdd, boolean allowDelete) {
        // allowAdd sets both add and copy, allowDelete sets delete and deleteAll, and import and
        // export are always off: ("t", true, false) stores add=copy=true and
        // delete=deleteAll=false.
        addFormAuthorizationTable(tableName, allowAdd, allowAdd, allowDelete, allowDelete, false, false);
    }

    public boolean allowAdd(String tableName) {
        FormAuthorizationTableBean t = getSubTableAuth(tableName);
        return t != null && t.isAdd();
    }

    public boolean allowDelete(String tableName) {
        FormAuthorizationTableBean t = getSubTableAuth(tableName);
        return t != null && t.isDelete();
    }

    /** Whether the operation allows an action (add, copy, delete, deleteAll, importData, exportData) on a sub table. */
    public boolean hasOperation(String tableName, String operation) {
        FormAuthorizationTableBean t = getSubTableAuth(tableName);
        if (t == null) {
            return false;
        }
        // Operation names are matched case-sensitively; an unknown name such as "Add" yields
        // false.
        if ("add".equals(operation)) {
            return t.isAdd();
        }
        if ("copy".equals(operation)) {
            return t.isCopy();
        }
        if ("delete".equals(operation)) {
            return t.isDelete();
        }
        if ("deleteAll".equals(operation)) {
            return t.isDeleteAll();
        }
        if ("importData".equals(operation)) {
            return t.isImportData();
        }
        if ("exportData".equals(operation)) {
            return t.isExportData();
        }
        return false;
    }

    public void removeTableAuth(List<String> tableNames) {
        if (tableNames == null) {
            return;
        }
        for (String n : tableNames) {
            // Only the first matching entry per name is removed, since getSubTableAuth stops at
            // the first match.
            FormAuthorizationTableBean t = getSubTableAuth(n);
            if (t != null) {
                formAuthorizationTableList.remove(t);
            }
        }
    }

    /** Renames sub table authorities (old name -> new name). */
    public void changeTableAuth(Map<String, String> renameMap) {
        if (renameMap == null) {
            return;
        }
        for (Map.Entry<String, String> e : renameMap.entrySet()) {
            FormAuthorizationTableBean t = getSubTableAuth(e.getKey());
            if (t != null) {
                boolean prefixed = t.getTableName() != null && t.getTableName().startsWith(SUB_TABLE_PREFIX);
                // The stored name keeps its prefix state. With "my:a" stored, both "b" and "my:b"
                // give "my:b"; with "a" stored, the new name is used unchanged.
                t.setTableName(prefixed ? SUB_TABLE_PREFIX + tableKey(e.getValue()) : e.getValue());
            }
        }
    }

    /**
     * Gives every field of the form the operation has no authority for yet its default access:
     * edit for fill-in and modify operations, browse for show operations.
     */
    public void setDefaultAuth(FormBean formBean) {
        if (formBean == null) {
            return;
        }
        // Only the show type maps to browse; any other type, null included, gets edit.
        String access = Enums.FormAuthorizationType.show.getKey().equals(type) ? Enums.FieldAccessType.browse.getKey()
                : Enums.FieldAccessType.edit.getKey();
        for (FormFieldBean field : formBean.getAllFieldBeans()) {
            // Fields that already have an authority keep it; only missing ones are added, each
            // with a new id from UUIDLong.
            if (!fields.containsKey(field.getName())) {
                FormAuthViewFieldBean af = new FormAuthViewFieldBean();
                af.setId(UUIDLong.longUUID());
                af.setFieldName(field.getName());
                af.setFormFieldBean(field);
                af.setAccess(access);
                fields.put(field.getName(), af);
            }
        }
    }

    /** A copy of the operation with copies of its field and table authorities. */
    @Override
    public FormAuthViewBean clone() throws CloneNotSupportedException {
        // Built with new rather than super.clone, so every field has to be copied by hand below; a
        // field that is not copied here keeps its default in the clone.
        FormAuthViewBean b = new FormAuthViewBean();
        b.id = id;
        b.formViewId = formViewId;
        b.name = name;
        b.type = type;
        b.delete = delete;
        b.formConditionActionBean = formConditionActionBean;
        b.apartSetAuth = apartSetAuth;
        b.parentId = parentId;
        b.defaultAuth = defaultAuth;
        b.containInitNull = containInitNull;
        b.advanceAuthType = advanceAuthType;
        b.fileName = fileName;
        b.baseAuth = baseAuth;
        for (Map.Entry<String, FormAuthViewFieldBean> e : fields.entrySet()) {
            FormAuthViewFieldBean c = new FormAuthViewFieldBean();
            // Each field authority is a new object with the same id, field bean and condition
            // action, plus whatever copyBaseProperties copies.
            c.setId(e.getValue().getId());
            c.setFieldName(e.getValue().getFieldName());
            c.setFormFieldBean(e.getValue().getFormFieldBean());
            c.setFormConditionActionBean(e.getValue().getFormConditionActionBean());
            c.copyBaseProperties(e.getValue());
            b.fields.put(e.getKey(), c);
        }
        for (Map.Entry<String, List<FormAuthViewFieldBean>> e : fieldConditionAuths.entrySet()) {
            // The lists are new, but the authority beans in them are shared with the source.
            b.fieldConditionAuths.put(e.getKey(), e.getValue() == null ? null : new ArrayList<FormAuthViewFieldBean>(e.getValue()));
        }
        // Sub-operations are shared, not cloned, so changing one through the copy changes it in
        // the source as well.
        b.auths.putAll(auths);
        b.formConditionActionBeanList.addAll(formConditionActionBeanList);
        for (FormAuthorizationTableBean t : formAuthorizationTableList) {
            // Going through addFormAuthorizationTable creates new table authority objects for the
            // copy.
            b.addFormAuthorizationTable(t.getTableName(), t.isAdd(), t.isCopy(), t.isDelete(), t.isDeleteAll(), t.isImportData(), t.isExportData());
        }
        // When the source map is null, the copy keeps the empty map from its field initializer.
        if (extraMap != null) {
            b.extraMap = new HashMap<String, Object>(extraMap);
        }
        return b;
    }
}
