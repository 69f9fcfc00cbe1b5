/*
 * Reports the outcome of creating a record through the form data service, with a success code, a
 * message and the new record's id held as a string. All three fields start null, so an unset
 * success code can be told apart from an explicit failure value.
 */
package com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo;

import java.io.Serializable;

/**
 * 表单数据服务：新建（分发）的结果
 */
public class CreateResultData implements Serializable {

    private static final long serialVersionUID = 1L;

    // 是否成功，1为成功
    private Integer success;

    // 提示信息
    private String msg;

    // 新建的数据Id
    private String dataId;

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

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }
}
