/*
 * Defines the integer-keyed enums the app module uses to store and compare app states and sources.
 * Each constant pairs a key, the integer kept in stored records, with a text. Each enum's
 * getEnumByKey scans values() in declaration order and returns null for an unknown key, so callers
 * must test for null. Stored Integer fields are compared against getKey(), as BizConfigBean does
 * with BizPublishState.published and BizTrial.trial.
 */
package com.rentedex.cap4.form.modules.business;

public class BizEnums {

    /** What publishing an app clears: every form's test data, none; any other key is a FormType whose forms are cleared. */
    public static enum BizClearType {
        clearAll(0, "clearAll"),
        /**
         * Any key other than 0 or -1 makes getEnumByKey return null, which by the rule above is
         * read as a FormType key.
         */
        remainAll(-1, "remainAll");

        private int key;
        private String text;

        private BizClearType(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static BizClearType getEnumByKey(int key) {
            // Linear scan over a few constants; keys are distinct within each enum, so at most one
            // matches.
            for (BizClearType t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Keys 0 to 4 follow declaration order, so here key and ordinal happen to agree; lookups still
     * go by key.
     */
    public static enum BizCreateSourceType {
        Import(0, "Import"),
        ImportFromMall(1, "ImportFromMall"),
        ImportFromRequir(2, "ImportFromRequir"),
        Operate(3, "Operate"),
        SelfCreate(4, "SelfCreate");

        private int key;
        private String text;

        private BizCreateSourceType(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static BizCreateSourceType getEnumByKey(int key) {
            for (BizCreateSourceType t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }

        /** Same as getEnumByKey. */
        public static BizCreateSourceType getByKey(int key) {
            return getEnumByKey(key);
        }

        /**
         * Returns the same text as getText.
         */
        public String getName() {
            return text;
        }

        /** The label of the source; {@code trial} marks a trial app. */
        public String getName(boolean trial) {
            // With trial false the plain text is returned, e.g. SelfCreate gives "SelfCreate".
            return trial ? getTrialName() : text;
        }

        /** The label of a trial app of this source. */
        public String getTrialName() {
            // Appends the fixed suffix to the text with no separator, e.g. Import gives
            // "Import(试用)".
            return text + "(试用)";
        }
    }

    /**
     * Key 0 is the management centre and 1 the operation centre; any other key looks up to null.
     */
    public static enum BizOrderPlatformType {
        managementCenter(0, "managementCenter"),
        operationCenter(1, "operationCenter");

        private int key;
        private String text;

        private BizOrderPlatformType(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static BizOrderPlatformType getEnumByKey(int key) {
            for (BizOrderPlatformType t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum BizPublishState {
        /**
         * BizConfigBean.isPublishedConfig treats only key 1 as published; a null stored flag also
         * counts as not published there.
         */
        initState(0, "initState"),
        published(1, "published");

        private int key;
        private String text;

        private BizPublishState(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static BizPublishState getEnumByKey(int key) {
            for (BizPublishState t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }

        /** Same as getEnumByKey. */
        public static BizPublishState getStateByKey(int key) {
            return getEnumByKey(key);
        }

        /**
         * Same as getText.
         */
        public String getName() {
            return text;
        }
    }

    public static enum BizState {
        /**
         * Unlike BizUseFlag, key 0 here is the active state and 1 the inactive one.
         */
        Activated(0, "Activated"),
        inactive(1, "inactive");

        private int key;
        private String text;

        private BizState(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static BizState getEnumByKey(int key) {
            for (BizState t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum BizTrial {
        /**
         * BizConfigBean.isTrial tests only for key 1; a stored null counts as no trial there.
         */
        noTrial(0, "noTrial"),
        trial(1, "trial");

        private int key;
        private String text;

        private BizTrial(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static BizTrial getEnumByKey(int key) {
            for (BizTrial t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum BizUseFlag {
        /**
         * Key 0 disables and 1 enables, the reverse of BizState's order.
         */
        disable(0, "disable"),
        enable(1, "enable");

        private int key;
        private String text;

        private BizUseFlag(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static BizUseFlag getEnumByKey(int key) {
            for (BizUseFlag t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** The source type of a unified-authorisation entry: the id of the BusinessAuthorityManager that lists and saves it. */
    public static enum UnifiedAuthType {
        /**
         * Keys are declared out of order (0, 1, 6, 4, 5, 7, 2) and 3 is not used, so a constant's
         * ordinal is not its key; store and look up by getKey and getEnumByKey, not by ordinal().
         */
        BUSINESS(0, "应用"), FLOWFORMTEMPLATE(1, "流程模板"), UNFLOWFORMTEMPLATE(6, "应用绑定"), SOURCE_TYPE_QUERY(4, "查询"), SOURCE_TYPE_REPORT(5, "统计"), SOURCE_TYPE_BIZMAP(
                7, "业务导图"), SOURCE_TYPE_SELFDESIGNPORTAL(2, "自定义门户");

        private int key;
        private String text;

        private UnifiedAuthType(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static UnifiedAuthType getEnumByKey(int key) {
            // Returns null for 3 or any other undeclared key.
            for (UnifiedAuthType t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }
}
