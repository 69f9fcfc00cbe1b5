/*
 * Result of an external trigger call: a success flag held as an Integer of 1 or 0, a message, and
 * a map of returned data.
 */
package com.rentedex.cap4.magic.p0000100053d1b8a3ba72.v1.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * 外部服务：外部触发的结果
 */
public class OutServiceTriggerResult implements Serializable {

    private static final long serialVersionUID = 1L;

    // 是否成功 1/0
    private Integer success;

    // 提示信息
    private String msg;

    // 返回的数据
    private Map<String, Object> data;

    /**
     * An Integer rather than a boolean, so it is null when never set; compare it with 1 instead of
     * unboxing it.
     */
    public Integer getSuccess() {
        return success;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
