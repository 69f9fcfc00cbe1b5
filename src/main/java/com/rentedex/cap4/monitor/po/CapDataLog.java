/*
 * Holds one data-operation monitoring record on top of CapLog, adding result and failure fields,
 * the form and the records touched, and the code tables for its numeric columns. operType,
 * objectType and operResult are plain Integer codes that match the keys of OperTypeEnum,
 * ObjectTypeEnum and OperResultEnum. getEnumByKey turns each code back into a constant or null,
 * and the matching name fields are separate strings set on their own.
 */
package com.rentedex.cap4.monitor.po;

import com.rentedex.ctp.common.i18n.ResourceUtil;

/**
 * 数据操作监控
 *
 */
public class CapDataLog extends CapLog{

	/**
	 * 数据操作类型
	 */
	private Integer operType;
	/**
	 * 数据操作类型名称
	 */
	private String operTypeName;
	/**
	 * 操作对象
	 */
	private Integer objectType;
	/**
	 * 操作对象ID
	 */
	private Long objectId;
	/**
	 * 操作对象名称
	 */
	private String objectName;
	/**
	 * 操作描述
	 */
	private String operDescription;
	
	/**
	 * 操作结果
	 */
	private Integer operResult;
	/**
	 * 操作结果名称
	 */
	private String operResultName;
	/**
	 * 操作失败原因
	 */
	private String operFailDescription;
	
	/**
	 * recordId holds a single record id, while recordIds holds ids as one String. No accessor here
	 * converts between them or checks the format.
	 */
	private Long recordId;
	private String recordIds;
	//表单ID
	private Long formId;
	//表单名称
	private String formName;
	
	/**
	 * 数据操作类型枚举类
	 *
	 */
	public enum OperTypeEnum{
		
		//有流程
		createFlow(1001, "有流程新建", "cap.data.log.opertype.createFlow"),
		/**
		 * Keys 1001 to 1016 overlap CapConfigLog.OperTypeEnum: 1001 is createFlow here but
		 * createApp there, so a code is only meaningful together with the log class it came from.
		 */
		handleFlow(1002, "有流程处理", "cap.data.log.opertype.handleFlow"),
		batchHandleFlow(1003, "有流程批量处理", "cap.data.log.opertype.batchHandleFlow"),
		deleteFlow(1004, "有流程删除", "cap.data.log.opertype.deleteFlow"),
		
		//无流程
		createUnflow(1005, "无流程新建", "cap.data.log.opertype.createUnflow"),
		updateUnflow(1006, "无流程修改", "cap.data.log.opertype.updateUnflow"),
		deleteUnflow(1007, "无流程删除", "cap.data.log.opertype.deleteUnflow"),
		
		batchImportUnflow(1008, "无流程批量导入", "cap.data.log.opertype.batchImportUnflow"),
		batchUpdateUnflow(1009, "无流程批量修改", "cap.data.log.opertype.batchUpdateUnflow"),
		batchRefreshUnflow(1010, "无流程批量刷新", "cap.data.log.opertype.batchRefreshUnflow"),
		
		//触发
		createTrigger(1011, "触发-新建记录", "cap.data.log.opertype.createTrigger"),
		updateTrigger(1012, "触发-更新记录", "cap.data.log.opertype.updateTrigger"),
		createAndUpdateTrigger(1013, "触发-新建并更新", "cap.data.log.opertype.createAndUpdateTrigger"),
		
		//定时触发
		timerCreateTrigger(1014, "定时触发-新建记录", "cap.data.log.opertype.timerCreateTrigger"),
		/**
		 * Timer-driven trigger codes 1014 to 1016 follow trigger codes 1011 to 1013 in the same
		 * order: create, update, then create-and-update.
		 */
		timerUpdateTrigger(1015, "定时触发-更新记录", "cap.data.log.opertype.timerUpdateTrigger"),
		timerCreateAndUpdateTrigger(1016, "定时触发-新建并更新", "cap.data.log.opertype.timerCreateAndUpdateTrigger");

		OperTypeEnum(int key, String name, String i18n){
			this.key = key;
			this.name = name;
			this.i18n = i18n;
		}

		/**
		 * 根据 Key 获取枚举对象
		 * @param key 键值
		 * @return 匹配的枚举对象，无匹配时为 null
		 */
		public static OperTypeEnum getEnumByKey(int key) {
			// Returns the first constant whose key equals the argument, scanning in declaration
			// order; an unknown key such as 1017 gives null.
			for (OperTypeEnum e : OperTypeEnum.values()) {
				if (e.getKey() == key)
					return e;
			}
			return null;
		}
		
		private int key;
		private String i18n;
		private String name;

		public int getKey() {
			return key;
		}
		
		public String getName() {
			return name;
		}
    	
		/**
		 * Resolves the label from the stored resource key through ResourceUtil.getString on each
		 * call; getName returns the fixed Chinese text instead.
		 */
		public String getI18nName() {
    		return ResourceUtil.getString(i18n);
    	}
	}
	
	/**
	 * 数据对象类型枚举类
	 *
	 */
	public enum ObjectTypeEnum{
		/**
		 * Only keys 1 and 2 exist, and they reuse numbers that CapConfigLog.ObjectTypeEnum gives
		 * to App and Form, so 1 means AppBind here but App there.
		 */
		AppBind(1, "应用绑定"), 
		BizTrigger(2, "业务触发");
		
		ObjectTypeEnum(int key, String name){
			this.key = key;
			this.name = name;
		}
		
		/**
		 * 根据 Key 获取枚举对象
		 * @param key 键值
		 * @return 匹配的枚举对象，无匹配时为 null
		 */
		public static ObjectTypeEnum getEnumByKey(int key) {
			for (ObjectTypeEnum e : ObjectTypeEnum.values()) {
				if (e.getKey() == key)
					return e;
			}
			return null;
		}
		
		private int key;
		private String name;

		public int getKey() {
			return key;
		}
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * 操作结果枚举类
	 *
	 */
	public enum OperResultEnum{
		/**
		 * fail is 1 and success is 2, so a result of 0 matches neither and getEnumByKey returns
		 * null for it.
		 */
		fail(1, "失败", "cap.data.log.operresult.fail"), 
		success(2, "成功", "cap.data.log.operresult.success");
		
		OperResultEnum(int key, String name, String i18n){
			this.key = key;
			this.name = name;
			this.i18n = i18n;
		}
		
		/**
		 * 根据 Key 获取枚举对象
		 * @param key 键值
		 * @return 匹配的枚举对象，无匹配时为 null
		 */
		public static OperResultEnum getEnumByKey(int key) {
			for (OperResultEnum e : OperResultEnum.values()) {
				if (e.getKey() == key)
					return e;
			}
			return null;
		}
		
		private int key;
		private String i18n;
		private String name;

		public int getKey() {
			return key;
		}
		
		public String getName() {
			return name;
		}
    	
		public String getI18nName() {
    		return ResourceUtil.getString(i18n);
    	}
	}
	
	/**
	 * Null until set; unboxing it for getEnumByKey(int) throws NullPointerException.
	 */
	public Integer getOperType() {
		return operType;
	}

	public void setOperType(Integer operType) {
		this.operType = operType;
	}

	public String getOperTypeName() {
		return operTypeName;
	}

	public void setOperTypeName(String operTypeName) {
		this.operTypeName = operTypeName;
	}

	public Integer getObjectType() {
		return objectType;
	}

	public void setObjectType(Integer objectType) {
		this.objectType = objectType;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getOperDescription() {
		return operDescription;
	}

	public void setOperDescription(String operDescription) {
		this.operDescription = operDescription;
	}

	public Integer getOperResult() {
		return operResult;
	}

	/**
	 * Storing the result code leaves operResultName and operFailDescription unchanged, so each
	 * must be set separately.
	 */
	public void setOperResult(Integer operResult) {
		this.operResult = operResult;
	}

	public String getOperResultName() {
		return operResultName;
	}

	public void setOperResultName(String operResultName) {
		this.operResultName = operResultName;
	}

	public String getOperFailDescription() {
		return operFailDescription;
	}

	public void setOperFailDescription(String operFailDescription) {
		this.operFailDescription = operFailDescription;
	}

	public Long getRecordId() {
		return recordId;
	}

	/**
	 * Setting recordId leaves recordIds as it was; the two fields are kept independently.
	 */
	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}
	
	public String getRecordIds() {
		return recordIds;
	}

	public void setRecordIds(String recordIds) {
		this.recordIds = recordIds;
	}

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

}
