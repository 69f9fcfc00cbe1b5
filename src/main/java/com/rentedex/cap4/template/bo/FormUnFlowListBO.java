/*
 * Carries one page of a list that has no workflow behind it, ready for the front end: its
 * identity, buttons, sort and filter fields, which columns to show with their labels and input
 * types, the row data, paging counts and two form addresses. Callers fill it through the setters
 * and then call exportToJSon, which copies every field, set or not, into a fresh map under a key
 * equal to the field's name. Collections are held by reference, so the exported map and this
 * object share the same lists and maps.
 */
package com.rentedex.cap4.template.bo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 无流程列表（数据、显示字段、按钮）
 */
public class FormUnFlowListBO {

    // 表单Id
    private String formId;

    // 列表（应用绑定）Id
    private String bindAuthId;

    // 列表名称
    private String name;

    // 操作按钮
    private List<Map<String, Object>> buttons;

    // 排序字段
    private List<Map<String, Object>> sortFields;

    // 查询字段
    private List<Map<String, Object>> filterFields;

    // 显示字段：字段名-显示名
    private Map<String, Object> displayFields;

    // 显示字段名
    private List<String> fields;

    // 字段类型
    private Map<String, String> inputType;

    // 数据
    private List<Map<String, Object>> dataFields;

    // 总条数
    private String size;

    // 每页条数
    private String pageSize;

    // 移动端表单地址
    private String phone;

    // PC端表单地址
    private String rentedexForm;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBindAuthId() {
        return bindAuthId;
    }

    public void setBindAuthId(String bindAuthId) {
        this.bindAuthId = bindAuthId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each button is a loose key/value map; nothing here fixes which keys a button must have.
     */
    public List<Map<String, Object>> getButtons() {
        return buttons;
    }

    public void setButtons(List<Map<String, Object>> buttons) {
        this.buttons = buttons;
    }

    public List<Map<String, Object>> getSortFields() {
        return sortFields;
    }

    public void setSortFields(List<Map<String, Object>> sortFields) {
        this.sortFields = sortFields;
    }

    public List<Map<String, Object>> getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(List<Map<String, Object>> filterFields) {
        this.filterFields = filterFields;
    }

    /**
     * displayFields maps field name to label while fields keeps the names in a List; nothing here
     * checks that the two agree.
     */
    public Map<String, Object> getDisplayFields() {
        return displayFields;
    }

    public void setDisplayFields(Map<String, Object> displayFields) {
        this.displayFields = displayFields;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public Map<String, String> getInputType() {
        return inputType;
    }

    public void setInputType(Map<String, String> inputType) {
        this.inputType = inputType;
    }

    public List<Map<String, Object>> getDataFields() {
        return dataFields;
    }

    public void setDataFields(List<Map<String, Object>> dataFields) {
        this.dataFields = dataFields;
    }

    /**
     * size and pageSize are Strings, so page maths needs parsing and handling of null or
     * non-numeric text; e.g. "45" and "20" give three pages only once parsed.
     */
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRentedexForm() {
        return rentedexForm;
    }

    public void setRentedexForm(String rentedexForm) {
        this.rentedexForm = rentedexForm;
    }


    /**
     * 导出给前台
     */
    public Map<String, Object> exportToJSon() {
        // A new HashMap is built on each call, so keys a caller adds to the result do not reach
        // this object, though the nested lists and maps are the same objects.
        Map<String, Object> map = new HashMap<String, Object>();
        // Unset fields are still put with a null value, so all fourteen keys are present in every
        // result and the front end sees null rather than a missing key.
        map.put("formId", formId);
        map.put("bindAuthId", bindAuthId);
        map.put("name", name);
        map.put("buttons", buttons);
        map.put("sortFields", sortFields);
        map.put("filterFields", filterFields);
        map.put("displayFields", displayFields);
        map.put("fields", fields);
        map.put("inputType", inputType);
        map.put("dataFields", dataFields);
        map.put("size", size);
        map.put("pageSize", pageSize);
        map.put("phone", phone);
        map.put("rentedexForm", rentedexForm);
        return map;
    }
}
