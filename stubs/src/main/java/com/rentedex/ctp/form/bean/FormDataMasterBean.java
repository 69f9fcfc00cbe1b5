/* Stand-in for the platform's older form engine master record: only the members this module calls. */
package com.rentedex.ctp.form.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.rentedex.ctp.common.content.mainbody.CtpContentAllBean;

public class FormDataMasterBean extends FormDataBean implements Cloneable {

    private static final long serialVersionUID = 1L;

    /** Sub records by sub-table name. */
    private final Map<String, List<FormDataSubBean>> subData = new LinkedHashMap<String, List<FormDataSubBean>>();
    private final Map<String, Object> extraAttrs = new HashMap<String, Object>();

    public FormDataMasterBean() {
    }

    public FormDataMasterBean(Map<String, Object> values, FormTableBean formTable) {
        super(values, formTable);
    }

    public void addSubData(String tableName, FormDataSubBean sub) {
        List<FormDataSubBean> list = subData.get(tableName);
        if (list == null) {
            list = new ArrayList<FormDataSubBean>();
            subData.put(tableName, list);
        }
        list.add(sub);
    }

    public List<FormDataSubBean> getSubData(String tableName) {
        List<FormDataSubBean> list = subData.get(tableName);
        return list == null ? new ArrayList<FormDataSubBean>() : list;
    }

    public Map<String, List<FormDataSubBean>> getSubTables() {
        return subData;
    }

    public FormDataSubBean getFormDataSubBeanById(String tableName, Long id) {
        for (FormDataSubBean sub : getSubData(tableName)) {
            if (id != null && id.equals(sub.getId())) {
                return sub;
            }
        }
        return null;
    }

    /** The column values of a sub record; null when there is none with that id. */
    public Map<String, Object> getSubDataMapById(String tableName, Long id) {
        FormDataSubBean sub = getFormDataSubBeanById(tableName, id);
        return sub == null ? null : sub.getAllDataMap();
    }

    public Object getExtraAttr(String key) {
        return extraAttrs.get(key);
    }

    public void putExtraAttr(String key, Object value) {
        extraAttrs.put(key, value);
    }

    /** The master columns whose value differs from the other record's. */
    public List<String> getModifiedFields(FormDataMasterBean old) {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, Object> e : fieldValues.entrySet()) {
            Object before = old == null ? null : old.getFieldValue(e.getKey());
            if (!Objects.equals(before, e.getValue())) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    /** The record's values of the given kind of formula component, by field name (the master columns). */
    public Map<String, Object> getFormulaMap(String componentType) {
        Map<String, Object> map = new HashMap<String, Object>(fieldValues);
        map.put("componentType", componentType);
        return map;
    }

    public Long getStartMemberId() {
        Object v = getFieldValue("start_member_id");
        return v == null ? null : (v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString()));
    }

    public Date getStartDate() {
        Object v = getFieldValue("start_date");
        return v instanceof Date ? (Date) v : null;
    }

    public Integer getState() {
        Object v = getFieldValue("state");
        return v == null ? null : (v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString()));
    }

    private transient CtpContentAllBean contentAllBean;

    /** The content (main body) of the record while it is edited; null when none is held. */
    public CtpContentAllBean getContentAllBean() {
        return contentAllBean;
    }

    public void setContentAllBean(CtpContentAllBean contentAllBean) {
        this.contentAllBean = contentAllBean;
    }

    public void removeCtpContentAllCache() {
        this.contentAllBean = null;
    }

    public void setModifyDate(Date modifyDate) {
        addFieldValue("modify_date", modifyDate);
    }

    /** The values of a field: the master value, or the values of every sub record holding it. */
    public List<Object> getDataList(String fieldName) {
        List<Object> list = new ArrayList<Object>();
        if (fieldValues.containsKey(fieldName)) {
            list.add(fieldValues.get(fieldName));
            return list;
        }
        for (List<FormDataSubBean> subs : subData.values()) {
            for (FormDataSubBean sub : subs) {
                Object v = sub.getFieldValue(fieldName);
                if (v != null) {
                    list.add(v);
                }
            }
        }
        return list;
    }

    /** A copy of the record: its values and sub records are copied, so changing the copy leaves this one as it was. */
    @Override
    public FormDataMasterBean clone() {
        FormDataMasterBean copy = new FormDataMasterBean(getAllDataMap(), formTable);
        for (Map.Entry<String, List<FormDataSubBean>> e : subData.entrySet()) {
            for (FormDataSubBean sub : e.getValue()) {
                copy.addSubData(e.getKey(), new FormDataSubBean(sub.getAllDataMap(), sub.getFormTable(), copy, new boolean[] { sub.isNew() }));
            }
        }
        copy.extraAttrs.putAll(extraAttrs);
        copy.contentAllBean = contentAllBean;
        return copy;
    }
}
