package com.rentedex.cap4.form.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of a form design check or operation: success, a message, whether the user must
 * confirm, the items found (tips) and a code saying what has to be handled.
 */
public class ResultInfoVO {

    /** Codes of results the design page handles specially. */
    public static enum CodeEnum {
        /**
         * The key "authDefault" is what getCodeEnumByKey matches on; the text goes with it.
         */
        AUTH_DEFAULT("authDefault", "操作权限的默认值将被清空");

        private String key;
        private String text;

        private CodeEnum(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The code with the given key, or null. */
        public static CodeEnum getCodeEnumByKey(String key) {
            for (CodeEnum c : values()) {
                // equals is called on the constant's key, so a null key returns null instead of
                // throwing.
                if (c.key.equals(key)) {
                    return c;
                }
            }
            return null;
        }
    }

    private boolean success;
    private String msg;
    private boolean needConfirm;
    private Object jsonObject;
    /**
     * Starts empty and has no setter, so the list itself is never null.
     */
    private List<Map<String, Object>> tipsInfos = new ArrayList<Map<String, Object>>();
    private String handleCode;

    public ResultInfoVO() {
    }

    public ResultInfoVO(boolean success) {
        this.success = success;
    }

    public ResultInfoVO(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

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

    /** What the design page receives as JSON: the set object, else this result's own fields. */
    public Object getJsonObject() {
        if (jsonObject != null) {
            return jsonObject;
        }
        // A fresh map is built on each call, but it holds the live tipsInfos list, not a copy, so
        // later addTipsInfo calls show in a map already returned.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("success", success);
        m.put("msg", msg);
        m.put("needConfirm", needConfirm);
        m.put("handleCode", handleCode);
        m.put("tipsInfos", tipsInfos);
        return m;
    }

    public List<Map<String, Object>> getTipsInfos() {
        return tipsInfos;
    }

    /** Adds an item found by the check. */
    public void addTipsInfo(Map<String, Object> tipsInfo) {
        // Null entries are dropped, so addTipsInfo never adds null to the list.
        if (tipsInfo != null) {
            tipsInfos.add(tipsInfo);
        }
    }

    public String getHandleCode() {
        return handleCode;
    }

    public void setHandleCode(String handleCode) {
        this.handleCode = handleCode;
    }
}
