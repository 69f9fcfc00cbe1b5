/*
 * Collects the string keys that the trigger code shares for its parameter maps: the map
 * FormTriggerActionContext reads in its constructor, the map CAP4FormTriggerQuartzJob builds for
 * each record, and the Quartz job parameters that job reads.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

public class FormTriggerConstant {
	/**
	 * 触发器常量
	 */
	public static final String TRIGGER_PARAM_TRIGGER_ID = "triggerId";
	
	/**
	 * The scheduled job puts each record's master id under this key when it builds a per-record
	 * map.
	 */
	public static final String TRIGGER_PARAM_MASTER_ID = "masterId";
	
	public static final String TRIGGER_PARAM_MASTER_BEAN = "masterBean";
	
	public static final String TRIGGER_PARAM_FORM_ID = "formId";
	
	/**
	 * Unlike the other camel-case keys this value starts with a capital letter, so lookups must go
	 * through the constant.
	 */
	public static final String TRIGGER_PARAM_FORM_BEAN = "FormBean";

	public static final String TRIGGER_PARAM_MODULE_TYPE = "moduleType";
	
	/**
	 * Read in FormTriggerActionContext through toString, so the value can be stored as a number or
	 * as text.
	 */
	public static final String TRIGGER_PARAM_MODULE_ID = "moduleId";
	
	/**
	 * In the job parameters this holds comma-separated "dataId_memberId" pairs; in the per-record
	 * map it holds a single member id.
	 */
	public static final String TRIGGER_PARAM_USER_ID = "userId";
	
	public static final String TRIGGER_PARAM_CONTENT = "ctpContentAll";
	
	public static final String TRIGGER_PARAM_RIGHTSTR = "rightStr";
	
	public static final String TRIGGER_PARAM_MODIFY_FIELDS = "modifyFields";
	
	public static final String TRIGGER_PARAM_CONDITION_STATE = "conditionState";
	
	public static final String TRIGGER_PARAM_SOURCE_TRIGGER_ID = "sourceTriggerId";
	
	public static final String TRIGGER_PARAM_SOURCE_ACTION_ID = "sourceActionId";
	/**
	 * 定时调度标识
	 */
	public static final String TRIGGER_PARAM_ISTIMEJOB = "isTimeJob";
	
	/**
	 * 定时调度数据，子表数据Ids
	 */
	public static final String TRIGGER_PARAM_DATE_SUBDATAIDS = "dateSubDataIds";
	
	/**
	 * 定时调度数据，子表名称
	 */
	public static final String TRIGGER_PARAM_DATE_SUBTABLENAME = "dateSubTableName";
	
	/**
	 * 定时调度 Quartz job name
	 */
	public static final String TRIGGER_PARAM_TRIGGER_JOB_NAME = "triggerJobName";
	
	/**
	 * 定时调度 dataIds
	 */
	public static final String TRIGGER_PARAM_DATE_DATAIDS = "dateDataIds";
	
	/**
	 * 定时调度 是否新逻辑标识
	 */
	public static final String TRIGGER_PARAM_IS_NEW_LOGIC = "isNewLogic";
	
	/**
	 * 定时调度 dateModuleIds
	 */
	public static final String TRIGGER_PARAM_DATE_MODULEIDS = "dateModuleIds";
	/**
	 * 是否自动节点的日志记录
	 */
	public static final String TRIGGER_PARAM_IS_AUTO = "isAuto";
	
	/**
	 * 触发器动作的描述
	 */
	public static final String TRIGGER_PARAM_TRIGGER_CONTENT_DESC = "triggerContentDesc";
	
	/**
	 * 标题
	 */
	public static final String TRIGGER_PARAM_TITLE = "flowTitle";

	/**
	 * 源类型
	 */
	public static final String TRIGGER_PARAM_SOURCE_TYPE = "sourceType";
	
	/**
	 * 源locale
	 */
	public static final String TRIGGER_PARAM_USER_LOCALE = "userLocale";
	
	/**
	 * IP地址
	 */
	public static final String TRIGGER_PARAM_USER_IPADDR = "ipAddress";
}
