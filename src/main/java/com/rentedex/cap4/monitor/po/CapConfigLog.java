/*
 * Holds one configuration-change monitoring record on top of CapLog and defines the code tables
 * for its numeric columns. operType and objectType are plain Integer codes that match the keys of
 * OperTypeEnum and ObjectTypeEnum, and getEnumByKey turns a code back into a constant or null. The
 * name fields are separate strings that the setters never derive from the codes.
 */
package com.rentedex.cap4.monitor.po;

import com.rentedex.ctp.common.i18n.ResourceUtil;

/**
 * 配置监控
 *
 */
public class CapConfigLog extends CapLog{

	/**
	 * 配置操作类型
	 */
	private Integer operType;
	/**
	 * 配置操作类型名称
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
	 * 配置操作类型枚举类
	 *
	 */
	public enum OperTypeEnum{
		
		//应用
		createApp(1001, "新建应用", "cap.config.log.opertype.createApp"),
		/**
		 * Application operations take codes 1001 to 1012. Keys must stay unique across the whole
		 * enum, because getEnumByKey returns the first constant in declaration order whose key
		 * matches, so a duplicate would be unreachable.
		 */
		deleteApp(1002, "删除应用", "cap.config.log.opertype.deleteApp"),
		publishApp(1003, "发布应用", "cap.config.log.opertype.publishApp"),
		startApp(1004, "启用应用", "cap.config.log.opertype.startApp"),
		stopApp(1005, "停用应用", "cap.config.log.opertype.stopApp"),
		ownerApp(1006, "修改应用所属人", "cap.config.log.opertype.ownerApp"),
		nameApp(1007, "修改应用名称", "cap.config.log.opertype.nameApp"),
		menuApp(1008, "修改应用菜单", "cap.config.log.opertype.menuApp"),
		rightApp(1009, "修改应用权限", "cap.config.log.opertype.rightApp"),
		
		installApp(1010, "在线安装应用", "cap.config.log.opertype.installApp"),
		cancelApp(1011, "取消安装应用", "cap.config.log.opertype.cancelApp"),
		localApp(1012, "本地安装应用", "cap.config.log.opertype.localApp"),
		
		//表单
		createForm(2001, "新建表单", "cap.config.log.opertype.createForm"),
		deleteForm(2002, "删除表单", "cap.config.log.opertype.deleteForm"),
		updateForm(2003, "修改表单", "cap.config.log.opertype.updateForm"),
		startForm(2004, "启用表单", "cap.config.log.opertype.startForm"),
		stopForm(2005, "停用表单", "cap.config.log.opertype.stopForm"),
		publishForm(2006, "发布表单", "cap.config.log.opertype.publishForm"),
		ownerForm(2007, "修改表单所属人", "cap.config.log.opertype.ownerForm"),
		
		//业务关联
		createBizRelation(3001, "新建业务关联", "cap.config.log.opertype.createBizRelation"),
		updateBizRelation(3002, "修改业务关联", "cap.config.log.opertype.updateBizRelation"),
		deleteBizRelation(3003, "删除业务关联", "cap.config.log.opertype.deleteBizRelation"),
		
		//业务触发
		createBizTrigger(4001, "新建业务触发", "cap.config.log.opertype.createBizTrigger"),
		updateBizTrigger(4002, "修改业务触发", "cap.config.log.opertype.updateBizTrigger"),
		deleteBizTrigger(4003, "删除业务触发", "cap.config.log.opertype.deleteBizTrigger"),
		
		//枚举分类
		createEnumType(4007, "新建枚举分类", "cap.config.log.opertype.createEnumType"),
		/**
		 * Enum-category codes sit in the 4000 block shared with business triggers. Codes 4007 to
		 * 4009 are declared before 4004 to 4006, so values() order does not follow key order.
		 */
		updateEnumType(4008, "修改枚举分类", "cap.config.log.opertype.updateEnumType"),
		deleteEnumType(4009, "删除枚举分类", "cap.config.log.opertype.deleteEnumType"),
		
		//枚举
		createEnum(4004, "新建枚举", "cap.config.log.opertype.createEnum"),
		updateEnum(4005, "修改枚举", "cap.config.log.opertype.updateEnum"),
		deleteEnum(4006, "删除枚举", "cap.config.log.opertype.deleteEnum"),
		
		//流水号
		createSerial(5001, "新建流水号", "cap.config.log.opertype.createSerial"),
		/**
		 * Operation codes do not map onto ObjectTypeEnum by their thousands digit. For example,
		 * createSerial is 5001 while Serial has object key 6, and createEnum is 4004 while Enum
		 * has key 5.
		 */
		updateSerial(5002, "修改流水号", "cap.config.log.opertype.updateSerial"),
		deleteSerial(5003, "删除流水号", "cap.config.log.opertype.deleteSerial"),
		
		//报表
		//查询报表
		createQuery(6001, "新建查询", "cap.config.log.opertype.createQuery"),
		updateQuery(6002, "修改查询", "cap.config.log.opertype.updateQuery"),
		deleteQuery(6003, "删除查询", "cap.config.log.opertype.deleteQuery"),
		//统计
		createStatistic(6004, "新建统计", "cap.config.log.opertype.createStatistic"),
		updateStatistic(6005, "修改统计", "cap.config.log.opertype.updateStatistic"),
		deleteStatistic(6006, "删除统计", "cap.config.log.opertype.deleteStatistic"),
		//指标
		createIndex(6007, "新建指标", "cap.config.log.opertype.createIndex"),
		updateIndex(6008, "修改指标", "cap.config.log.opertype.updateIndex"),
		deleteIndex(6009, "删除指标", "cap.config.log.opertype.deleteIndex"),
		
		//门户
		downPortal(7001, "下载自定义门户", "cap.config.log.opertype.downPortal"),
		updatePortal(7002, "修改自定义门户", "cap.config.log.opertype.updatePortal"),
		deletePortal(7003, "删除自定义门户", "cap.config.log.opertype.deletePortal");

		/**
		 * name is a fixed Chinese label returned as is; i18n is only a resource key, which
		 * getI18nName resolves later.
		 */
		OperTypeEnum(int key, String name, String i18n){
			this.key = key;
			this.name = name;
			this.i18n = i18n;
		}

		/**
		 * 根据 Key 获取枚举对象
		 * @param key 键值
		 * @return 第一个匹配的枚举对象，无匹配时为 null
		 */
		public static OperTypeEnum getEnumByKey(int key) {
			// Linear scan over values(), which returns a fresh array on every call. With no match,
			// for example key 1013 or 0, the loop ends and null is returned, so callers must check
			// before use.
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
		 * Looks the label up through ResourceUtil.getString on every call instead of storing it,
		 * unlike getName.
		 */
		public String getI18nName() {
    		return ResourceUtil.getString(i18n);
    	}
	}
	
	/**
	 * 配置对象类型枚举类
	 *
	 */
	public enum ObjectTypeEnum{
		/**
		 * Keys run from 1 to 8, so a key outside that range, such as 0 or 9, makes getEnumByKey
		 * return null.
		 */
		App(1, "应用"), 
		Form(2, "表单"),
		BizRelation(3, "业务关联"),
		BizTrigger(4, "业务触发"),
		Enum(5, "枚举"),
		Serial(6, "流水号"),
		Report(7, "报表"),
		Portal(8, "门户");
		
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
	 * Returns a boxed Integer that is null until set. Passing a null value straight to
	 * OperTypeEnum.getEnumByKey(int) unboxes it and throws NullPointerException.
	 */
	public Integer getOperType() {
		return operType;
	}

	/**
	 * Stores only the code; operTypeName is not updated here, so both setters are needed for the
	 * name to match.
	 */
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

	/**
	 * The same rule as for operType applies: a null objectType throws NullPointerException when it
	 * is unboxed for ObjectTypeEnum.getEnumByKey.
	 */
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


}
