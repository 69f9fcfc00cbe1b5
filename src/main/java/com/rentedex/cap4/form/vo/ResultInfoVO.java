package com.rentedex.cap4.form.vo;

import java.util.ArrayList;
import java.util.List;

public class ResultInfoVO {

    private boolean success;
    private String msg;
    private boolean needConfirm;
    private Object jsonObject;
    private List<Object> tipsInfos = new ArrayList<Object>();
    private String handleCode;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isNeedConfirm() {
        return needConfirm;
    }

    public void setNeedConfirm(boolean needConfirm) {
        this.needConfirm = needConfirm;
    }

    public Object getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(Object jsonObject) {
        this.jsonObject = jsonObject;
    }

    public List<Object> getTipsInfos() {
        return tipsInfos;
    }

    public void setTipsInfos(List<Object> tipsInfos) {
        this.tipsInfos = tipsInfos;
    }

    public String getHandleCode() {
        return handleCode;
    }

    public void setHandleCode(String handleCode) {
        this.handleCode = handleCode;
    }
}
