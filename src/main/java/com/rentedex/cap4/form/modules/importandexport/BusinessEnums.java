/*
 * Groups the string-keyed enums that the business import and export code passes around. Most
 * constants carry a key and a text, and for most the key is the constant's own name. Every enum
 * has a static getEnumByKey that scans values() in declaration order and returns null when nothing
 * matches, so callers must handle an unknown key themselves. RedirectFieldComEnum is the exception
 * in its fields: it takes its key from a FormFieldComEnum and pairs it with an organisation type
 * name.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.bean.FormFieldComEnum;

public class BusinessEnums {

    public static enum AppOperation {
        /**
         * For each constant the key equals the constant name, and the suffix holds the same string
         * as the text. Only the key is matched by getEnumByKey.
         */
        success("success", "成功", "安装应用", "成功"), fail("fail", "失败", "安装应用", "失败");

        private String key;
        private String text;
        private String prefix;
        private String suffix;

        private AppOperation(String key, String text, String prefix, String suffix) {
            this.key = key;
            this.text = text;
            this.prefix = prefix;
            this.suffix = suffix;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The text of the app log before the app's name. */
        public String getPrefix() {
            return prefix;
        }

        /** The text of the app log after the app's name. */
        public String getSuffix() {
            return suffix;
        }

        /**
         * Uses t.key.equals(key), so a null key finds nothing and returns null rather than
         * throwing. The match is case-sensitive, so "SUCCESS" returns null.
         */
        public static AppOperation getEnumByKey(String key) {
            for (AppOperation t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Key and text both equal the constant name, so getEnumByKey("TYPE") returns TYPE, the same as
     * valueOf. An unknown key, though, gives null instead of an exception.
     */
    public static enum AuthorizationDetailKey {
        AUTH_ITEM("AUTH_ITEM", "AUTH_ITEM"),
        LOCATION("LOCATION", "LOCATION"),
        TYPE("TYPE", "TYPE");

        private String key;
        private String text;

        private AuthorizationDetailKey(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static AuthorizationDetailKey getEnumByKey(String key) {
            for (AuthorizationDetailKey t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum ExportAppType {
        BACKUP_APP("BACKUP_APP", "BACKUP_APP"),
        CUSTOM_TRAIL("CUSTOM_TRAIL", "CUSTOM_TRAIL"),
        NONE("NONE", "NONE"),
        PRIVATE_APP("PRIVATE_APP", "PRIVATE_APP");

        private String key;
        private String text;

        private ExportAppType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static ExportAppType getEnumByKey(String key) {
            for (ExportAppType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }

        /** The i18n key of the label of this type. */
        public String getI18n() {
            // Builds the key from the prefix and the constant's key. For example, PRIVATE_APP
            // gives "cap.business.export.apptype.PRIVATE_APP".
            return "cap.business.export.apptype." + key;
        }
    }

    /**
     * BusinessDataBean stores one of these in its exportType field.
     */
    public static enum ExportType {
        APPLICATION("APPLICATION", "APPLICATION"),
        FORM("FORM", "FORM");

        private String key;
        private String text;

        private ExportType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static ExportType getEnumByKey(String key) {
            for (ExportType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum FormAttribute {
        GOODS("GOODS", "GOODS"),
        NORMAL("NORMAL", "NORMAL");

        private String key;
        private String text;

        private FormAttribute(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static FormAttribute getEnumByKey(String key) {
            for (FormAttribute t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum OrgRedirectOrgType {
        AccountRole("AccountRole", "AccountRole"),
        Role("Role", "Role");

        private String key;
        private String text;

        private OrgRedirectOrgType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static OrgRedirectOrgType getEnumByKey(String key) {
            for (OrgRedirectOrgType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum RedirectCategory {
        AUTHORIZATION("AUTHORIZATION", "AUTHORIZATION"),
        FORM("FORM", "FORM"),
        REPORT("REPORT", "REPORT"),
        TEMPLATE("TEMPLATE", "TEMPLATE");

        private String key;
        private String text;

        private RedirectCategory(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static RedirectCategory getEnumByKey(String key) {
            for (RedirectCategory t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Field kinds whose values are organisation ids, which a business import re-maps from names
     * to the ids of this system. The key is the field's inputType.
     */
    public static enum RedirectFieldComEnum {
        /**
         * Each single-value kind and its multi-value kind share one organisation type. For
         * example, EXTEND_MEMBER and EXTEND_MULTI_MEMBER both give "Member".
         */
        EXTEND_MEMBER(FormFieldComEnum.EXTEND_MEMBER, "Member"),
        EXTEND_MULTI_MEMBER(FormFieldComEnum.EXTEND_MULTI_MEMBER, "Member"),
        EXTEND_DEPARTMENT(FormFieldComEnum.EXTEND_DEPARTMENT, "Department"),
        EXTEND_MULTI_DEPARTMENT(FormFieldComEnum.EXTEND_MULTI_DEPARTMENT, "Department"),
        EXTEND_POST(FormFieldComEnum.EXTEND_POST, "Post"),
        EXTEND_MULTI_POST(FormFieldComEnum.EXTEND_MULTI_POST, "Post"),
        EXTEND_LEVEL(FormFieldComEnum.EXTEND_LEVEL, "Level"),
        EXTEND_MULTI_LEVEL(FormFieldComEnum.EXTEND_MULTI_LEVEL, "Level"),
        EXTEND_ACCOUNT(FormFieldComEnum.EXTEND_ACCOUNT, "Account"),
        EXTEND_MULTI_ACCOUNT(FormFieldComEnum.EXTEND_MULTI_ACCOUNT, "Account");

        private FormFieldComEnum fieldComEnum;
        private String orgType;

        private RedirectFieldComEnum(FormFieldComEnum fieldComEnum, String orgType) {
            this.fieldComEnum = fieldComEnum;
            this.orgType = orgType;
        }

        /**
         * Returns the key of the wrapped FormFieldComEnum, so getEnumByKey matches on those keys
         * and not on this enum's names.
         */
        public String getKey() {
            return fieldComEnum.getKey();
        }

        /** The organisation entity type of the values (Member, Department, Post, Level, Account). */
        public String getOrgType() {
            return orgType;
        }

        /** The kind for a field's inputType, or null when the field holds no organisation ids. */
        public static RedirectFieldComEnum getEnumByKey(String key) {
            for (RedirectFieldComEnum t : values()) {
                // Compares the field kind's key with key. A null or unknown inputType therefore
                // matches nothing and gives null, which callers read as a field with no
                // organisation ids.
                if (t.getKey().equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Both constants use their own name as key and text.
     */
    public static enum SetupType {
        LOCAL("LOCAL", "LOCAL"),
        ONLINE("ONLINE", "ONLINE");

        private String key;
        private String text;

        private SetupType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static SetupType getEnumByKey(String key) {
            // Scans in declaration order, LOCAL and then ONLINE, and returns null for any other
            // key, including differences in case.
            for (SetupType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }
}
