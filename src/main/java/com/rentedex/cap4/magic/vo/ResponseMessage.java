/*
 * Bean for the result of an Ajax call: a success flag, a message, and an arbitrary data payload.
 */
package com.rentedex.cap4.magic.vo;

/**
 * Ajax操作的结果
 */
public class ResponseMessage {

    // 是否成功
    private boolean success;

    // 提示信息
    private String msg;

    // 数据
    private Object data;

    public boolean isSuccess() {
        return success;
    }

    /**
     * A primitive boolean, so a fresh message reports failure until setSuccess(true) is called.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
