/*
 * Bean for cache data synchronization information, holding an id, a sync position and a time, all
 * as strings.
 */
package com.rentedex.cap4.monitor.cacheMonitor.vo;

/**
 * 缓存数据同步信息
 */
public class DataAsyncVo {

    // Id
    private String id;

    // 同步位置
    private String pos;

    // 时间
    private String time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The position is stored as a string, so any numeric comparison has to parse it first.
     */
    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
