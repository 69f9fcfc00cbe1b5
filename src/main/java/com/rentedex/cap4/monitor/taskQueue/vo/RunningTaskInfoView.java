/*
 * A mutable bean with one row of details about a running task. It holds the start time and elapsed
 * time, the ring type and category, the source form, application, title and user, and the
 * relation, action, target content and target form. Setters store values unchanged, and unset
 * fields stay null.
 */
package com.rentedex.cap4.monitor.taskQueue.vo;

public class RunningTaskInfoView {
    /**
     * Both times are kept as display strings, so whoever fills the bean decides their format;
     * nothing here parses or compares them.
     */
    private String startTime;
    private String useTime;
    private String ringType;
    private String categoryName;
    /**
     * The source* fields describe where the task came from and the target* fields where it acts,
     * with relationName and actionName linking the two.
     */
    private String sourceFormName;
    private String sourceAppName;
    private String sourceTitle;
    private String relationName;
    private String actionName;
    private String sourceUserName;
    private String targetContent;
    private String targetFormName;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getUseTime() {
        return useTime;
    }

    public void setUseTime(String useTime) {
        this.useTime = useTime;
    }

    public String getRingType() {
        return ringType;
    }

    public void setRingType(String ringType) {
        this.ringType = ringType;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getSourceFormName() {
        return sourceFormName;
    }

    public void setSourceFormName(String sourceFormName) {
        this.sourceFormName = sourceFormName;
    }

    public String getSourceAppName() {
        return sourceAppName;
    }

    public void setSourceAppName(String sourceAppName) {
        this.sourceAppName = sourceAppName;
    }

    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getSourceUserName() {
        return sourceUserName;
    }

    public void setSourceUserName(String sourceUserName) {
        this.sourceUserName = sourceUserName;
    }

    public String getTargetContent() {
        return targetContent;
    }

    public void setTargetContent(String targetContent) {
        this.targetContent = targetContent;
    }

    public String getSourceTitle() {
        return sourceTitle;
    }

    public void setSourceTitle(String sourceTitle) {
        this.sourceTitle = sourceTitle;
    }

    public String getTargetFormName() {
        return targetFormName;
    }

    public void setTargetFormName(String targetFormName) {
        this.targetFormName = targetFormName;
    }
}
