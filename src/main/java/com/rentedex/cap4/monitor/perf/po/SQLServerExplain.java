/*
 * SQL Server plan row extending SQLExplain with operator names, cost estimates and output details.
 * Every field is a boxed type or a String, so an attribute absent from the plan stays null rather
 * than defaulting to zero. It holds data only, through plain getters and setters.
 */
package com.rentedex.cap4.monitor.perf.po;

/**
 * @Title SQLServerExplain
 */
public class SQLServerExplain extends SQLExplain {

    /**
     * Nullable, so a row without a parent id stays distinguishable from a parent id of 0.
     */
    private Integer parentId;

    private String physicalOp;

    private String logicalOp;

    private String argument;

    private String definedValues;

    /**
     * io and cpu are Doubles, so fractional cost estimates are kept and an unset value stays null.
     */
    private Double io;

    private Double cpu;

    private Integer avgRowSize;

    private String outputList;

    private String warnings;

    /**
     * Nullable like avgRowSize, so an unreported count is not confused with zero executions.
     */
    private Integer executions;

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public String getPhysicalOp() {
        return physicalOp;
    }

    public void setPhysicalOp(String physicalOp) {
        this.physicalOp = physicalOp;
    }

    public String getLogicalOp() {
        return logicalOp;
    }

    public void setLogicalOp(String logicalOp) {
        this.logicalOp = logicalOp;
    }

    public String getArgument() {
        return argument;
    }

    public void setArgument(String argument) {
        this.argument = argument;
    }

    public String getDefinedValues() {
        return definedValues;
    }

    public void setDefinedValues(String definedValues) {
        this.definedValues = definedValues;
    }

    public Double getIo() {
        return io;
    }

    public void setIo(Double io) {
        this.io = io;
    }

    public Double getCpu() {
        return cpu;
    }

    public void setCpu(Double cpu) {
        this.cpu = cpu;
    }

    public Integer getAvgRowSize() {
        return avgRowSize;
    }

    public void setAvgRowSize(Integer avgRowSize) {
        this.avgRowSize = avgRowSize;
    }

    public String getOutputList() {
        return outputList;
    }

    public void setOutputList(String outputList) {
        this.outputList = outputList;
    }

    public String getWarnings() {
        return warnings;
    }

    public void setWarnings(String warnings) {
        this.warnings = warnings;
    }

    public Integer getExecutions() {
        return executions;
    }

    public void setExecutions(Integer executions) {
        this.executions = executions;
    }

}
