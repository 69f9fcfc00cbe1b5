/* Stand-in for the report engine's TablePenetrate: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TablePenetrate {

    private Long entityId;
    private Map<String, Object> properties = new HashMap<String, Object>();
    private String categoryId;
    private List<ViewBean> viewList = new ArrayList<ViewBean>();
    private String entityName;
    private String category;

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public List<ViewBean> getViewList() {
        return viewList;
    }

    public void setViewList(List<ViewBean> viewList) {
        this.viewList = viewList;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /** A form view the penetration may open, with the operations that show it. */
    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    /** Sets one property of the penetration (such as the column holding the record id). */
    public void setPropValue(String key, Object value) {
        properties.put(key, value);
    }

    public static class ViewBean {
        private Long id;
        private String name;
        private String type;
        private List<ViewAuthBean> viewAuthList = new ArrayList<ViewAuthBean>();

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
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

        public List<ViewAuthBean> getViewAuthList() {
            return viewAuthList;
        }

        public void setViewAuthList(List<ViewAuthBean> viewAuthList) {
            this.viewAuthList = viewAuthList;
        }
    }

    /** An operation (authorisation) of a view. */
    public static class ViewAuthBean {
        private Long id;
        private String name;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
