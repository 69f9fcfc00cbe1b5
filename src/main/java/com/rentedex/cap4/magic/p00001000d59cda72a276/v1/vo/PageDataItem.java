/*
 * Holds one field's value within a row of a form data service query result, and DataPageList rows
 * map field names to these. It carries the raw value, the display name, two display strings, and
 * an attachment flag with JSON attachment text. It is a plain mutable bean: each accessor only
 * reads or writes its own field, and every field starts null.
 */
package com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo;

import java.io.Serializable;

/**
 * 表单数据服务：查询结果中一个字段的值
 */
public class PageDataItem implements Serializable {

    /**
     * A fixed serial version keeps serialized items readable only while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    // 数据Id
    private String id;

    // 值
    private Object value;

    // 字段显示名
    private String display;

    // 显示值
    private String showValue;

    // 第二显示值
    private String showValue2;

    // 是否附件 1/0
    private Integer isAttach;

    // 附件信息（JSON）
    private String attachments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getShowValue() {
        return showValue;
    }

    public void setShowValue(String showValue) {
        this.showValue = showValue;
    }

    public String getShowValue2() {
        return showValue2;
    }

    public void setShowValue2(String showValue2) {
        this.showValue2 = showValue2;
    }

    public Integer getIsAttach() {
        return isAttach;
    }

    public void setIsAttach(Integer isAttach) {
        // The flag is stored unchecked, so null or values other than 1 and 0 pass through
        // unchanged.
        this.isAttach = isAttach;
    }

    public String getAttachments() {
        return attachments;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }
}
