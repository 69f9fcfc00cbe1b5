/*
 * Node of a form tree, linked upward only through parentId, with no list of children. Its identity
 * rests on id and type alone: equals and hashCode ignore name, sort, properties, icon and formId,
 * so nodes that differ only in those collapse into one entry in hash sets and maps.
 */
package com.rentedex.cap4.form.vo;

import java.util.HashMap;
import java.util.Map;

public class FormTreeNode {

    private String sort;
    private String parentId;
    private String id;
    private String type;
    private boolean canSelect;
    private String name;
    /**
     * Starts as an empty map, so getProperties is non-null unless setProperties is given null; the
     * map returned is the node's own, so adding to it changes this node.
     */
    private Map<String,String> properties = new HashMap<String,String>();
    private String iconString;

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A boolean getter using the get prefix rather than is; JavaBeans introspection accepts either
     * form.
     */
    public boolean getCanSelect() {
        return canSelect;
    }

    public void setCanSelect(boolean canSelect) {
        this.canSelect = canSelect;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String,String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String,String> properties) {
        this.properties = properties;
    }

    public String getIconString() {
        return iconString;
    }

    public void setIconString(String iconString) {
        this.iconString = iconString;
    }

    private String formId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * Two nodes are the same node when they have the same id and type (TreeNodeUtil skips duplicates this way).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FormTreeNode)) {
            return false;
        }
        FormTreeNode other = (FormTreeNode) obj;
        // Objects.equals treats two nulls as equal, so two nodes with neither id nor type set
        // compare equal.
        return java.util.Objects.equals(id, other.id) && java.util.Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the pair consistent;
        // changing id or type on a node already in a HashSet leaves it in the wrong bucket.
        return java.util.Objects.hash(id, type);
    }
}
