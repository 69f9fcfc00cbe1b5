/*
 * Bean for one form view permission used as a data service's data permission argument, pairing a
 * view id and name with a permission id and name plus a terminal type.
 */
package com.rentedex.cap4.magic.vo;

/**
 * 表单视图权限（数据服务的数据权限参数）
 */
public class RightAnnotationEntity {

    // 视图Id
    private String viewId;

    // 视图名称
    private String viewName;

    // 权限Id
    private String rightId;

    // 权限名称
    private String rightName;

    // 终端类型
    private String type;

    /**
     * The view and permission ids are kept as strings, while their names are carried separately
     * for display.
     */
    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getRightId() {
        return rightId;
    }

    public void setRightId(String rightId) {
        this.rightId = rightId;
    }

    public String getRightName() {
        return rightName;
    }

    public void setRightName(String rightName) {
        this.rightName = rightName;
    }

    public String getType() {
        return type;
    }

    /**
     * Holds the terminal type as a plain string, with no enum in this class constraining its
     * values.
     */
    public void setType(String type) {
        this.type = type;
    }
}
