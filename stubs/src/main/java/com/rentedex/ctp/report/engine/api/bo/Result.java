/* Stand-in for the report engine's Result: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.bo;

import java.util.HashMap;
import java.util.Map;

public class Result {

    private boolean success;
    private Object data;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    private Map<String, Object> extInfo = new HashMap<String, Object>();

    /** Extra information of the result, by name (such as the name of the statistics that uses a field). */
    public Object getExtInfo(String key) {
        return extInfo.get(key);
    }

    public void putExtInfo(String key, Object value) {
        extInfo.put(key, value);
    }
}
