/*
 * Tree node for picking forms and their tables. The same class serves both levels, told apart only
 * by the values in id and parentId.
 */
package com.rentedex.cap4.track.vo;

/**
 * 跟踪设置中选择表单、表的树节点
 */
public class FormTableTreeItem {

    // 表单Id或表名
    private String id;

    // 上级（表单）Id，表单自身为自己的Id
    private String parentId;

    // 显示名称
    private String name;

    // 表单归属
    private String formType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Nothing here enforces the rule that a form node's parentId equals its own id; whoever builds
     * the tree must set it.
     */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormType() {
        return formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }
}
