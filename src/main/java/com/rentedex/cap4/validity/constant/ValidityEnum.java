/*
 * Enumerations used in app licence validation: result codes with their messages, resource kinds,
 * resource sources and reasons an app cannot be used. Each constant pairs a string key with a
 * display name. Three of the enums map a key back to a constant by scanning values() in
 * declaration order.
 */
package com.rentedex.cap4.validity.constant;

public class ValidityEnum {

	public static enum ValidityResult {

		/**
		 * AppExist's message holds a %s placeholder, and BackupAppNoLicenced's does not, so only
		 * the former needs formatting.
		 */
		AppSuccess("100", "应用使用许可验证通过"), AppFail("101", "应用许可验证不通过!"), MplusAccountInvalid("102",
				"云联标识不合法!"), AppExist("103","该类型已由 %s 安装，不能重复安装!"),BackupAppNoLicenced("104","未能获取应用许可或致远协同云连接不上，无法导入！");

		private String name;
		private String key;

		ValidityResult(String key, String name) {
			this.name = name;
			this.key = key;
		}

		public String getName() {
			return name;
		}

		public String getKey() {
			return key;
		}

	}

	public static enum ResourceType {
		// 1为整个应用包（构件或业务流程）  2为控件 3为模板 4为按钮
		AppPackage("1", "应用包"),  Control("2", "控件"), Template("3", "模板"),Button("4","按钮");

		private String key;
		private String name;

		ResourceType(String key, String name) {
			this.name = name;
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		/**
		 * These setters change the key or name of a constant shared across the whole JVM. After a
		 * change, getEnumByKey matches the new key rather than the declared one.
		 */
		public void setKey(String key) {
			this.key = key;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Uses type.getKey().equals(key), so a null or unknown key such as "5" throws
		 * IllegalArgumentException instead of returning null.
		 */
		public static ResourceType getEnumByKey(String key) {
			for (ResourceType type : ResourceType.values()) {
				if (type.getKey().equals(key)) {
					return type;
				}
			}
			throw new java.lang.IllegalArgumentException("未定义的枚举类型!key=" + key);
		}

	}

	public static enum ResourceSource {

		FREE("3", "商城免费资源");

		private String key;
		private String name;

		ResourceSource(String key, String name) {
			this.name = name;
			this.key = key;
		}

		public String getName() {
			return name;
		}

		public String getKey() {
			return key;
		}

		public static ResourceSource getEnumByKey(String key) {
			for (ResourceSource source : ResourceSource.values()) {
				if (source.getKey().equals(key)) {
					return source;
				}
			}
			throw new java.lang.IllegalArgumentException("未定义的枚举类型!key=" + key);
		}

	}

	public static enum InvalidType {
		/**
		 * OUT's message carries a %d placeholder for the app limit count, and UNMATCH's has none.
		 */
		OUT("1", "因应用限制为%d个，以下应用不能使用"), UNMATCH("2", "因云联授权验证不通过，以下应用不能使用");

		private String key;
		private String name;

		InvalidType(String key, String name) {
			this.name = name;
			this.key = key;
		}

		public String getName() {
			return name;
		}

		public String getKey() {
			return key;
		}

		public static InvalidType getEnumByKey(String key) {
			for (InvalidType invalidType : InvalidType.values()) {
				if (invalidType.getKey().equals(key)) {
					return invalidType;
				}
			}
			throw new java.lang.IllegalArgumentException("未定义的枚举类型!key=" + key);
		}

	}
}
