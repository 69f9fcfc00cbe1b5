/* Stand-in for the report engine's field of a report data source: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.bean;

import java.util.HashMap;
import java.util.Map;

public class FieldBean {

    private String name;
    private String display;
    private String fieldComType;
    private String formatType;
    private boolean systemField;
    private String dbType;
    private String digitNum;
    private String length;
    private Long enumId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getFieldComType() {
        return fieldComType;
    }

    public void setFieldComType(String fieldComType) {
        this.fieldComType = fieldComType;
    }

    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    public boolean isSystemField() {
        return systemField;
    }

    public void setSystemField(boolean systemField) {
        this.systemField = systemField;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDigitNum() {
        return digitNum;
    }

    public String getLength() {
        return length;
    }

    public Long getEnumId() {
        return enumId;
    }

    public void setEnumId(Long enumId) {
        this.enumId = enumId;
    }

    /** Accepts a digit count of any form (number or text). */
    public void setDigitNum(Object digitNum) {
        this.digitNum = digitNum == null ? null : String.valueOf(digitNum);
    }

    /** Accepts a field length of any form (number or text). */
    public void setLength(Object length) {
        this.length = length == null ? null : String.valueOf(length);
    }

    private Map<String, Object> properties = new HashMap<String, Object>();

    /** Adds an extra property of the field. */
    public void addProperties(String key, Object value) {
        properties.put(key, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
