package com.rentedex.cap4.form.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.rentedex.cap4.form.po.CAPFormRelationRecord;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One record of a form: the master row (formmain_*) with its sub rows by sub table name, the
 * attachments held in the session while the record is edited, and the fields changed for
 * calculation.
 */
public class FormDataMasterBean extends FormDataBean {

    private static final long serialVersionUID = -6240915178344307715L;

    private Map<String, List<FormDataSubBean>> subTables = new LinkedHashMap<String, List<FormDataSubBean>>();
    private Map<String, List<Attachment>> sessionAttachments = new HashMap<String, List<Attachment>>();
    private Map<String, CAPFormRelationRecord> formRelationRecordMap = new HashMap<String, CAPFormRelationRecord>();
    private Set<String> fieldChanges4Calc = new HashSet<String>();
    private Map<String, Object> innerRelationChanges4Calc = new HashMap<String, Object>();

    public FormDataMasterBean() {
    }

    /** A new record of the master table; a true first flag gives it a new id. */
    public FormDataMasterBean(FormTableBean formTable, boolean... newId) {
        this(null, formTable, newId);
    }

    /** A record of the master table with the given column values. */
    public FormDataMasterBean(Map<String, Object> data, FormTableBean formTable, boolean... newId) {
        super(data, formTable, newId);
    }

    /**
     * A new record of the form with a new id, the signed-in member as creator, the current time
     * as creation and modification date, and one empty list for each sub table.
     */
    public static FormDataMasterBean newInstance(FormBean formBean) {
        FormDataMasterBean bean = new FormDataMasterBean(formBean.getMasterTableBean(), true);
        Date now = new Date();
        bean.setStartMemberId(AppContext.getCurrentUser() == null ? null : AppContext.currentUserId());
        bean.setStartDate(now);
        bean.setModifyDate(now);
        bean.setState(Enums.FormDataStateEnum.FLOW_UNAUDITED.getKey());
        bean.addFieldValue(Enums.MasterTableField.ratifyflag.getKey(), Enums.FormDataRatifyFlagEnum.FLOW_UNVOUCH.getKey());
        bean.addFieldValue(Enums.MasterTableField.finishedflag.getKey(), Enums.FromDataFinishedFlagEnum.END_NO.getKey());
        for (FormTableBean sub : formBean.getSubTableBean()) {
            bean.subTables.put(sub.getTableName(), new ArrayList<FormDataSubBean>());
        }
        return bean;
    }

    public Map<String, List<FormDataSubBean>> getSubTables() {
        return subTables;
    }

    /** The rows of a sub table (an empty, stored list when there are none yet). */
    public List<FormDataSubBean> getSubData(String tableName) {
        List<FormDataSubBean> list = subTables.get(tableName);
        if (list == null) {
            list = new ArrayList<FormDataSubBean>();
            subTables.put(tableName, list);
        }
        return list;
    }

    public void setSubData(String tableName, List<? extends Object> subData) {
        setSubData(tableName, subData, true);
    }

    /** Replaces the rows of a sub table; with {@code linkMaster} each row takes this record as master. */
    public void setSubData(String tableName, List<? extends Object> subData, boolean linkMaster) {
        List<FormDataSubBean> list = new ArrayList<FormDataSubBean>();
        if (subData != null) {
            for (Object o : subData) {
                if (o instanceof FormDataSubBean) {
                    FormDataSubBean sub = (FormDataSubBean) o;
                    if (linkMaster) {
                        sub.setMasterData(this);
                    }
                    list.add(sub);
                }
            }
        }
        subTables.put(tableName, list);
    }

    /** Appends a row to a sub table. */
    public void addSubData(String tableName, FormDataSubBean sub) {
        sub.setMasterData(this);
        getSubData(tableName).add(sub);
    }

    /** Inserts a row right after the row with id {@code preId} (appended when not found). */
    public void addSubData(String tableName, FormDataSubBean sub, Long preId) {
        sub.setMasterData(this);
        List<FormDataSubBean> list = getSubData(tableName);
        for (int i = 0; i < list.size(); i++) {
            if (preId != null && preId.equals(list.get(i).getId())) {
                list.add(i + 1, sub);
                return;
            }
        }
        list.add(sub);
    }

    public void removeSubData(String tableName, Long subId) {
        Iterator<FormDataSubBean> it = getSubData(tableName).iterator();
        while (it.hasNext()) {
            if (subId != null && subId.equals(it.next().getId())) {
                it.remove();
            }
        }
    }

    public FormDataSubBean getFormDataSubBeanById(String tableName, Long subId) {
        if (subId == null) {
            return null;
        }
        for (FormDataSubBean sub : getSubData(tableName)) {
            if (subId.equals(sub.getId())) {
                return sub;
            }
        }
        return null;
    }

    /** The column values of a sub row (null when there is no such row). */
    public Map<String, Object> getSubDataMapById(String tableName, Long subId) {
        FormDataSubBean sub = getFormDataSubBeanById(tableName, subId);
        return sub == null ? null : sub.getRowData();
    }

    /**
     * The values of a field in this record: one for a master field, one per row for a sub
     * field (the field is looked up in the master table first).
     */
    public List<Object> getDataList(String fieldName) {
        List<Object> list = new ArrayList<Object>();
        if (formTable != null && formTable.getFieldBeanByName(fieldName) != null) {
            list.add(getFieldValue(fieldName));
            return list;
        }
        for (List<FormDataSubBean> subs : subTables.values()) {
            for (FormDataSubBean sub : subs) {
                if (sub.getFormTable() != null && sub.getFormTable().getFieldBeanByName(fieldName) != null) {
                    list.add(sub.getFieldValue(fieldName));
                }
            }
        }
        if (list.isEmpty()) {
            list.add(getFieldValue(fieldName));
        }
        return list;
    }

    /** The field bean of a master or sub table field of this record, or null. */
    public FormFieldBean getFieldBeanByFieldName(String fieldName) {
        if (formTable != null) {
            FormFieldBean f = formTable.getFieldBeanByName(fieldName);
            if (f != null) {
                return f;
            }
        }
        for (List<FormDataSubBean> subs : subTables.values()) {
            for (FormDataSubBean sub : subs) {
                if (sub.getFormTable() != null) {
                    FormFieldBean f = sub.getFormTable().getFieldBeanByName(fieldName);
                    if (f != null) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Names of the master fields, and of the sub fields as table.field, whose values differ from
     * the given older state of the record.
     */
    public List<String> getModifiedFields(FormDataMasterBean old) {
        List<String> result = new ArrayList<String>();
        if (formTable != null) {
            for (FormFieldBean f : formTable.getFields()) {
                Object oldValue = old == null ? null : old.getFieldValue(f.getName());
                if (!sameValue(oldValue, getFieldValue(f.getName()))) {
                    result.add(f.getName());
                }
            }
        }
        for (Map.Entry<String, List<FormDataSubBean>> e : subTables.entrySet()) {
            for (FormDataSubBean sub : e.getValue()) {
                FormDataSubBean oldSub = old == null ? null : old.getFormDataSubBeanById(e.getKey(), sub.getId());
                if (sub.getFormTable() == null) {
                    continue;
                }
                for (FormFieldBean f : sub.getFormTable().getFields()) {
                    Object oldValue = oldSub == null ? null : oldSub.getFieldValue(f.getName());
                    String key = e.getKey() + "." + f.getName();
                    if (!sameValue(oldValue, sub.getFieldValue(f.getName())) && !result.contains(key)) {
                        result.add(key);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The values formulas see for this record: the master fields, and for each sub field the
     * list of its row values.
     */
    @Override
    public Map<String, Object> getFormulaMap(String formulaType) {
        Map<String, Object> map = super.getFormulaMap(formulaType);
        for (List<FormDataSubBean> subs : subTables.values()) {
            Map<String, List<Object>> columns = new HashMap<String, List<Object>>();
            for (FormDataSubBean sub : subs) {
                for (Map.Entry<String, Object> e : sub.getFormulaMap(formulaType).entrySet()) {
                    List<Object> col = columns.get(e.getKey());
                    if (col == null) {
                        col = new ArrayList<Object>();
                        columns.put(e.getKey(), col);
                    }
                    col.add(e.getValue());
                }
            }
            for (Map.Entry<String, List<Object>> e : columns.entrySet()) {
                if (!Enums.SubTableField.id.getKey().equals(e.getKey()) && !Enums.SubTableField.formmain_id.getKey().equals(e.getKey())
                        && !Enums.SubTableField.sort.getKey().equals(e.getKey())) {
                    map.put(e.getKey(), e.getValue());
                }
            }
        }
        return map;
    }

    /**
     * The formula values for one sub row context: the master values, the given sub rows' values of
     * the sub table ({@code subTableName}), for the formula type.
     */
    public Map<String, Object> getFormulaMap(FormBean formBean, String formulaType, List<FormDataSubBean> subRows, String subTableName) {
        Map<String, Object> map = super.getFormulaMap(formulaType);
        if (subRows != null) {
            for (FormDataSubBean sub : subRows) {
                if (subTableName == null || subTableName.equals(sub.getTableName())) {
                    map.putAll(sub.getFormulaMap(formulaType));
                }
            }
        }
        return map;
    }

    /**
     * Fills the system columns a record must have before it is stored: creator, dates, states,
     * and gives sub rows their master id and sort number.
     */
    public void checkData(FormBean formBean) {
        if (id == null) {
            setId(UUIDLong.longUUID());
        }
        Date now = new Date();
        if (getStartDate() == null) {
            setStartDate(now);
        }
        if (getModifyDate() == null) {
            setModifyDate(now);
        }
        if (getFieldValue(Enums.MasterTableField.state.getKey()) == null) {
            setState(Enums.FormDataStateEnum.FLOW_UNAUDITED.getKey());
        }
        for (FormTableBean sub : formBean.getSubTableBean()) {
            int sort = 1;
            for (FormDataSubBean row : getSubData(sub.getTableName())) {
                if (row.getId() == null) {
                    row.setId(UUIDLong.longUUID());
                }
                row.setMasterData(this);
                row.setFormTable(sub);
                row.setSort(sort++);
            }
        }
    }

    public Long getStartMemberId() {
        return toLong(getFieldValue(Enums.MasterTableField.start_member_id.getKey()));
    }

    public void setStartMemberId(Long startMemberId) {
        rowData.put(Enums.MasterTableField.start_member_id.getKey(), startMemberId);
    }

    public Date getStartDate() {
        return toDate(getFieldValue(Enums.MasterTableField.start_date.getKey()));
    }

    public void setStartDate(Date startDate) {
        rowData.put(Enums.MasterTableField.start_date.getKey(), startDate);
    }

    public Long getModifyMemberId() {
        return toLong(getFieldValue(Enums.MasterTableField.modify_member_id.getKey()));
    }

    public void setModifyMemberId(Long modifyMemberId) {
        rowData.put(Enums.MasterTableField.modify_member_id.getKey(), modifyMemberId);
    }

    public Date getModifyDate() {
        return toDate(getFieldValue(Enums.MasterTableField.modify_date.getKey()));
    }

    public void setModifyDate(Date modifyDate) {
        rowData.put(Enums.MasterTableField.modify_date.getKey(), modifyDate);
    }

    public int getState() {
        Long v = toLong(getFieldValue(Enums.MasterTableField.state.getKey()));
        return v == null ? 0 : v.intValue();
    }

    public void setState(int state) {
        rowData.put(Enums.MasterTableField.state.getKey(), state);
    }

    private static Date toDate(Object v) {
        return v instanceof Date ? (Date) v : null;
    }

    /** Attachments uploaded for the record and not stored yet, by sub reference. */
    public List<Attachment> getSessionAttachments(String subReference) {
        return sessionAttachments.get(subReference);
    }

    /** Keeps (a null list removes) the session attachments of a sub reference. */
    public void putSessionAttachments(String subReference, List<Attachment> attachments) {
        if (attachments == null) {
            sessionAttachments.remove(subReference);
        } else {
            sessionAttachments.put(subReference, attachments);
        }
    }

    public Map<String, List<Attachment>> getSessionAttachments() {
        return sessionAttachments;
    }

    public void setFormRelationRecordMap(Map<String, CAPFormRelationRecord> formRelationRecordMap) {
        this.formRelationRecordMap = formRelationRecordMap;
    }

    public Set<String> getFieldChanges4Calc() {
        return fieldChanges4Calc;
    }

    public Map<String, Object> getInnerRelationChanges4Calc() {
        return innerRelationChanges4Calc;
    }

    /** Records that a field (of the master row, or of the given sub row) changed, for calculation. */
    public void addFieldChanges4Calc(FormFieldBean field, Object value, FormDataSubBean sub) {
        addFieldChanges4Calc(field, value, sub, true);
    }

    /** As above; {@code isUpdate} also sets the value on the row. */
    public void addFieldChanges4Calc(FormFieldBean field, Object value, FormDataSubBean sub, boolean isUpdate) {
        FormDataBean row = sub == null ? this : sub;
        if (isUpdate) {
            row.addFieldValue(field.getName(), value);
        }
        String key = row.generageFillbackKey(field.getName());
        fieldChanges4Calc.add(key);
        innerRelationChanges4Calc.put(key, value);
    }

    public void clearFieldChangesByCalc() {
        fieldChanges4Calc.clear();
        innerRelationChanges4Calc.clear();
    }

    /** All values of the record: the master columns, and each sub table's rows as a list of maps. */
    public Map<String, Object> getAllDataMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>(rowData);
        for (Map.Entry<String, List<FormDataSubBean>> e : subTables.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (FormDataSubBean sub : e.getValue()) {
                rows.add(sub.getRowData());
            }
            map.put(e.getKey(), rows);
        }
        return map;
    }

    @JSONField(serialize = false)
    public String getAllDataJSONString() {
        return JSONUtil.toJSONString(getAllDataMap());
    }

    /** A copy of the record whose sub rows are copies too. */
    @Override
    public FormDataMasterBean clone() throws CloneNotSupportedException {
        FormDataMasterBean b = (FormDataMasterBean) super.clone();
        b.subTables = new LinkedHashMap<String, List<FormDataSubBean>>();
        for (Map.Entry<String, List<FormDataSubBean>> e : subTables.entrySet()) {
            List<FormDataSubBean> list = new ArrayList<FormDataSubBean>();
            for (FormDataSubBean sub : e.getValue()) {
                FormDataSubBean c = sub.clone();
                c.setMasterData(b);
                list.add(c);
            }
            b.subTables.put(e.getKey(), list);
        }
        b.sessionAttachments = new HashMap<String, List<Attachment>>(sessionAttachments);
        b.formRelationRecordMap = new HashMap<String, CAPFormRelationRecord>(formRelationRecordMap);
        b.fieldChanges4Calc = new HashSet<String>(fieldChanges4Calc);
        b.innerRelationChanges4Calc = new HashMap<String, Object>(innerRelationChanges4Calc);
        return b;
    }

    /**
     * The record as the data cache stores it: formId, the master row under the master table's
     * name and the rows of each sub table under its name; dates as "yyyy-MM-dd HH:mm:ss" text.
     */
    public Map<String, Object> getTableDataMap() throws BusinessException {
        if (formTable == null) {
            throw new BusinessException("表单数据缺少主表信息：" + id);
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("formId", formTable.getFormId());
        map.put(formTable.getTableName(), textDates(rowData));
        for (Map.Entry<String, List<FormDataSubBean>> e : subTables.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (FormDataSubBean sub : e.getValue()) {
                rows.add(textDates(sub.getRowData()));
            }
            map.put(e.getKey(), rows);
        }
        return map;
    }

    private static Map<String, Object> textDates(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            m.put(e.getKey(), v instanceof Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : v);
        }
        return m;
    }
}
