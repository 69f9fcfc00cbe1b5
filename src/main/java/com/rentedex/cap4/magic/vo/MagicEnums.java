/*
 * Groups the enums used by the data service layer: method kinds, business kinds, categories,
 * certificate and authorization types, provider status and source, owner kinds, and extension
 * styles. Most constants pair a numeric key or string code with a display text. Some enums offer a
 * static lookup that scans values() linearly and returns null for a null or unmatched input rather
 * than throwing. A separate set of enums offers no lookup at all and is used only through its
 * getters.
 */
package com.rentedex.cap4.magic.vo;

/**
 * 数据服务（magic）用到的枚举
 */
public class MagicEnums {

    /**
     * The private constructor keeps MagicEnums a pure holder of nested enums; it is never
     * instantiated.
     */
    private MagicEnums() {
    }

    /**
     * 服务方法的类型，type保存在数据库，name用于配置文件和前台
     */
    public enum BusinessMethodType {
        /**
         * Each constant carries a numeric type for storage, a lowercase code for configuration and
         * the front end, and a display text; valueOfType and valueOfName map back from the first
         * two.
         */
        QUERY(1, "query", "查询"),
        RELATION(2, "relation", "关联"),
        RELATION_SYS(3, "relation_sys", "系统关联"),
        RELATION_USER(4, "relation_user", "用户关联"),
        TRIGGER_CREATE(5, "trigger_create", "触发新建"),
        TRIGGER_UPDATE(6, "trigger_update", "触发更新"),
        TRIGGER_FEEDBACK(7, "trigger_feedback", "触发回写"),
        TRIGGER_DISTRIBUTE(8, "trigger_distribute", "触发分发"),
        /**
         * The constant is named OUTERTRGGER while its code is "outer_trigger"; lookups by constant
         * name must use OUTERTRGGER exactly.
         */
        OUTERTRGGER(9, "outer_trigger", "外部触发");

        private final int type;
        private final String name;
        private final String text;

        BusinessMethodType(int type, String name, String text) {
            this.type = type;
            this.name = name;
            this.text = text;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getText() {
            return text;
        }

        /**
         * 按name（或枚举常量名）取，找不到时返回null
         */
        public static BusinessMethodType valueOfName(String name) {
            // A null name short-circuits to null, so the equals calls below never see a null
            // argument.
            if (name == null) {
                return null;
            }
            for (BusinessMethodType item : values()) {
                // The private field name shadows Enum.name(): item.name is the lowercase code,
                // while item.name() is the constant identifier, so both "query" and "QUERY"
                // resolve to QUERY. Matching is case-sensitive, so "Query" returns null.
                if (item.name.equals(name) || item.name().equals(name)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * 按type取，找不到时返回null
         */
        public static BusinessMethodType valueOfType(Integer type) {
            // Checking for null first keeps type.intValue() from throwing on unboxing.
            if (type == null) {
                return null;
            }
            for (BusinessMethodType item : values()) {
                // With type 5 the loop stops at TRIGGER_CREATE; a type outside 1 to 9, such as 10,
                // falls through to null.
                if (item.type == type.intValue()) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 业务类型：内部业务（表单）、外部业务（第三方）
     */
    public enum BusinessType {
        /**
         * The keys "internal" and "external" are what valueOfType matches against.
         */
        INTERNAL_BUSINESS("internal"),
        EXTERNAL_BUSINESS("external");

        private final String key;

        BusinessType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * 按key取，找不到时返回null
         */
        public static BusinessType valueOfType(String key) {
            // Matching is exact and case-sensitive, so "Internal" yields null.
            if (key == null) {
                return null;
            }
            for (BusinessType item : values()) {
                if (item.key.equals(key)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 服务的分类（前台展示）
     */
    public enum Category {
        /**
         * The keys are not consecutive, since OTHER uses 9; code must not treat a key as an
         * ordinal.
         */
        FORM(1, "表单"),
        FLOW(2, "流程"),
        ORGANIZATION(3, "组织机构"),
        OTHER(9, "其他");

        private final int key;
        private final String name;

        Category(int key, String name) {
            this.key = key;
            this.name = name;
        }

        public int getKey() {
            return key;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 服务的证书类型：私有、公开
     */
    public enum CertificateType {
        /**
         * Key 0 is private and key 1 is public; getEnumByKey maps a stored Integer back to one of
         * these.
         */
        Private_certificate(0, "private", "私有"),
        Public_certificate(1, "public", "公开");

        private final int key;
        private final String name;
        private final String text;

        CertificateType(int key, String name, String text) {
            this.key = key;
            this.name = name;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getText() {
            return text;
        }

        /**
         * 按key取，找不到时返回null
         */
        public static CertificateType getEnumByKey(Integer key) {
            if (key == null) {
                return null;
            }
            for (CertificateType item : values()) {
                // A key of 1 returns Public_certificate, while 2 or any other value returns null.
                if (item.key == key.intValue()) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 服务实现的状态
     */
    public enum ProviderStatus {
        /**
         * ON has type 1 and OFF has type 0, so a stored flag converts through valueOfType.
         */
        OFF(0, "off", "停用"),
        ON(1, "on", "启用");

        private final int type;
        private final String name;
        private final String text;

        ProviderStatus(int type, String name, String text) {
            this.type = type;
            this.name = name;
            this.text = text;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getText() {
            return text;
        }

        /**
         * 按type取，找不到时返回null
         */
        public static ProviderStatus valueOfType(Integer type) {
            if (type == null) {
                return null;
            }
            for (ProviderStatus item : values()) {
                // Only 0 and 1 match; every other integer gives null, and callers must handle
                // that.
                if (item.type == type.intValue()) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 服务实现的来源（与ServiceOwnerType、ArticulatedType共用实现的sourceType）
     */
    public enum ProviderType {
        /**
         * The codes "cap4form", "cap3form" and "dee" are the same strings used by the
         * ServiceOwnerType constants with matching names, so one stored sourceType string can be
         * read through either enum.
         */
        DEFAULT_FORM("cap4form"),
        DEFAULT_FORM_CAP3("cap3form"),
        DEFAULT_DEE("dee");

        private final String type;

        ProviderType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * 服务的授权方式：公开、自定义
     */
    public enum ServiceAuthType {
        /**
         * PUBLIC has key 0 and USERDEFINED has key 1; no lookup is provided, so conversion from a
         * stored key has to go through values().
         */
        PUBLIC(0, "public"),
        USERDEFINED(1, "userdefined");

        private final int key;
        private final String name;

        ServiceAuthType(int key, String name) {
            this.key = key;
            this.name = name;
        }

        public int getKey() {
            return key;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 服务的归属
     */
    public enum ServiceOwnerType {
        /**
         * The type string is what getEnumByType matches, for example "cap4biz" resolves to
         * DEFAULT_CAP4_BIZ.
         */
        DEFAULT_FORM("cap4form", "表单"),
        DEFAULT_FORM_CAP3("cap3form", "表单（CAP3）"),
        DEFAULT_CAP4_BIZ("cap4biz", "应用"),
        DEFAULT_DEE("dee", "DEE"),
        DEFAULT_EXTERNAL("external", "外部系统");

        private final String type;
        private final String text;

        ServiceOwnerType(String type, String text) {
            this.type = type;
            this.text = text;
        }

        public String getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        /**
         * 按type取，找不到时返回null
         */
        public static ServiceOwnerType getEnumByType(String type) {
            if (type == null) {
                return null;
            }
            for (ServiceOwnerType item : values()) {
                // The comparison is case-sensitive, so "DEE" does not match DEFAULT_DEE, whose
                // type is "dee".
                if (item.type.equals(type)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 用户扩展的实现（挂接）方式
     */
    public enum ArticulatedType {
        /**
         * Each constant exposes only a lowercase code through getType, with no reverse lookup.
         */
        EXTEND_CLASS("extend_class"),
        EXTEND_JAVA_SOURCE("extend_java_source");

        private final String type;

        ArticulatedType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
