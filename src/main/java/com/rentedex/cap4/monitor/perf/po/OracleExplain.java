/*
 * Oracle plan row extending SQLExplain, with byte count and elapsed time kept as strings and CPU
 * time as a nullable Double; plain getters and setters only.
 */
package com.rentedex.cap4.monitor.perf.po;

/**
 * @Title OracleExplain
 */
public class OracleExplain extends SQLExplain {

    private String bytes;

    private String useTime;

    private Double cpuTime;

    public String getBytes() {
        return bytes;
    }

    public void setBytes(String bytes) {
        this.bytes = bytes;
    }

    public String getUseTime() {
        return useTime;
    }

    public void setUseTime(String useTime) {
        this.useTime = useTime;
    }

    public Double getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(Double cpuTime) {
        this.cpuTime = cpuTime;
    }

}
