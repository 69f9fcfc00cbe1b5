/* Stand-in for the report engine's FilterFieldBO: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.bo;

import java.util.List;
import java.util.Map;

public class FilterFieldBO {

    private String aliasTableName;
    private String name;
    private String fieldComType;
    private String category;
    private String tableName;
    private String orginalName;
    private Long enumId;
    private Map<String,Object> properties;
    private String aliasDisplay;
    private String dbType;

    public String getAliasTableName() {
        return aliasTableName;
    }

    public void setAliasTableName(String aliasTableName) {
        this.aliasTableName = aliasTableName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldComType() {
        return fieldComType;
    }

    public void setFieldComType(String fieldComType) {
        this.fieldComType = fieldComType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getOrginalName() {
        return orginalName;
    }

    public void setOrginalName(String orginalName) {
        this.orginalName = orginalName;
    }

    public Long getEnumId() {
        return enumId;
    }

    public void setEnumId(Long enumId) {
        this.enumId = enumId;
    }

    public Map<String,Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String,Object> properties) {
        this.properties = properties;
    }

    public String getAliasDisplay() {
        return aliasDisplay;
    }

    public void setAliasDisplay(String aliasDisplay) {
        this.aliasDisplay = aliasDisplay;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }
}
