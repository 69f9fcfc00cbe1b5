/*
 * Extends the form trigger task record with five display strings, such as a state name and a
 * formatted creation time, for views that list tasks. The strings are plain properties that
 * callers fill in.
 */
package com.rentedex.cap4.task.vo;

import com.rentedex.cap4.form.po.CAPFormTriggerTask;
import com.rentedex.ctp.util.BeanUtils;

/**
 * CAPFormTriggerTask的扩展对象
 */
public class CAPFormTriggerTaskVO  extends CAPFormTriggerTask{
    
    /**
     * Display text only; nothing in this class derives these values from the inherited fields.
     */
    private String stateName;   //状态名称
    private String targetFormName; //表单名称
    private String targetContent;  //目标内容
    private String sourceTypeName; //触发类型
    private String createTimeStr;  //创建时间
    
    public CAPFormTriggerTaskVO() {
    	super();
    }
    /**
     * Fills this object from an existing task through BeanUtils.convert, passing this as the first
     * argument. This constructor sets none of the five display strings itself.
     */
    public CAPFormTriggerTaskVO(CAPFormTriggerTask fCAPFormTriggerTask) {
    	BeanUtils.convert(this, fCAPFormTriggerTask);
    }
    public String getStateName() {    
    	return stateName;
    }
    public void setStateName(String stateName) {    
    	this.stateName = stateName;
    }
    public String getTargetFormName() {
    	return targetFormName;
    }
    
    public void setTargetFormName(String targetFormName) {    
    	this.targetFormName = targetFormName;
    }
    
    public String getTargetContent() {    
    	return targetContent;
    }
    
    public void setTargetContent(String targetContent) {    
    	this.targetContent = targetContent;
    }
    
    public String getSourceTypeName() {    
    	return sourceTypeName;
    }
    
    public void setSourceTypeName(String sourceTypeName) {    
    	this.sourceTypeName = sourceTypeName;
    }
    public String getCreateTimeStr() {    
    	return createTimeStr;
    }
    public void setCreateTimeStr(String createTimeStr) {    
    	this.createTimeStr = createTimeStr;
    }
    
}
