/*
 * Bean for one entry of the cache log: a connection id, the cached data, a state and a time, all
 * held as strings.
 */
package com.rentedex.cap4.monitor.cacheMonitor.vo;

/**
 * 缓存日志中的一条记录
 */
public class CacheLogVo {

    // 连接Id
    private String connectId;

    // 缓存数据
    private String data;

    // 状态
    private String state;

    // 时间
    private String time;

    public String getConnectId() {
        return connectId;
    }

    public void setConnectId(String connectId) {
        this.connectId = connectId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The state is a free string, so any constraint on its values is set by whoever fills this
     * bean.
     */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * The time is stored as already formatted text, not as a date type, so sorting or comparing
     * times must parse it.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
