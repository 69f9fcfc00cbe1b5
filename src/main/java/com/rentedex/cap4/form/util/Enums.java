/*
 * Groups the form module's fixed code tables as nested enums, most pairing a stored key (int,
 * Integer or String) with a fixed label. About two thirds offer a static lookup that scans
 * values() in declaration order and returns null when nothing matches. A few carry behaviour:
 * FieldType turns a stored field type plus length, precision and scale into a column type through
 * a Hibernate Dialect, and MasterTableField builds FormFieldBean descriptions of the system
 * columns typed with FieldType keys. FormDataStateEnum separates its overlapping keys by
 * constant-name prefix, CapLogType groups log types by owner list, and CapAppVersionType derives
 * compatible versions from declaration order. Every enum field is set only in its constructor, so
 * no mutable state is shared.
 */
package com.rentedex.cap4.form.util;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.ctp.common.i18n.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.dialect.Dialect;

/**
 * Enumerations of the form module: field and table kinds, form and data states, authorisation
 * kinds, log types, menu sources … Keys are what the module stores in its tables and definitions.
 */
public class Enums {

    /** Data type of a form field (the column type of its table). Keys are stored upper case. */
    public static enum FieldType {
        /**
         * Each key equals its constant's name, so getEnumByKey and valueOf agree for upper-case
         * input, but only getEnumByKey also accepts "decimal" or " Decimal ".
         */
        VARCHAR("VARCHAR", "文本"), DECIMAL("DECIMAL", "数字"), TIMESTAMP("TIMESTAMP", "日期"), DATETIME("DATETIME", "日期时间"), LONGTEXT(
                "LONGTEXT", "大文本");
        private String key;
        private String text;

        private FieldType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /**
         * Case-insensitive match on key; null for an unknown or null key.
         */
        public static FieldType getEnumByKey(String key) {
            if (key == null) {
                return null;
            }
            // The argument is trimmed inside the loop, so " datetime " matches DATETIME; the
            // comparison ignores case, and the first match in declaration order wins.
            for (FieldType t : values()) {
                if (t.key.equalsIgnoreCase(key.trim())) {
                    return t;
                }
            }
            return null;
        }

        /**
         * The column type of a field of the given type for the dialect: VARCHAR(length), DECIMAL
         * (precision, scale), the dialect's timestamp/date types, and a long text for LONGTEXT.
         * A VARCHAR without length gets 255; a DECIMAL without precision gets 20.
         */
        public static String columnSql(Dialect dialect, String fieldType, int length, int precision, int scale) {
            // A null or unrecognised type falls back to VARCHAR, so every call yields a column
            // type; for example columnSql(null, null, 0, 0, 0) returns "VARCHAR(255)".
            FieldType type = getEnumByKey(fieldType);
            if (type == null) {
                type = VARCHAR;
            }
            switch (type) {
            case DECIMAL:
                // Only non-positive precision and negative scale are replaced: precision 0 and
                // scale -1 become DECIMAL(20,0), while precision 12 and scale 2 pass through as
                // DECIMAL(12,2).
                int p = precision <= 0 ? 20 : precision;
                int s = scale < 0 ? 0 : scale;
                return dialect != null ? dialect.getTypeName(java.sql.Types.DECIMAL, 0, p, s) : "DECIMAL(" + p + "," + s + ")";
            case TIMESTAMP:
                // The TIMESTAMP key maps to the SQL DATE type code and DATETIME maps to the SQL
                // TIMESTAMP type code, so the stored key names do not match the JDBC codes used.
                return dialect != null ? dialect.getTypeName(java.sql.Types.DATE) : "DATE";
            case DATETIME:
                return dialect != null ? dialect.getTypeName(java.sql.Types.TIMESTAMP) : "DATETIME";
            case LONGTEXT:
                // Without a dialect each case returns a literal type name instead, such as "DATE",
                // "DATETIME" or "LONGTEXT".
                return dialect != null ? dialect.getTypeName(java.sql.Types.CLOB) : "LONGTEXT";
            default:
                // A length of 0 or below becomes 255; with a dialect the length is passed to
                // getTypeName and precision and scale are passed as 0.
                int l = length <= 0 ? 255 : length;
                return dialect != null ? dialect.getTypeName(java.sql.Types.VARCHAR, l, 0, 0) : "VARCHAR(" + l + ")";
            }
        }
    }

    /** Kind of form: flow form (1) or unflow/info form (2), basic and management info forms. */
    public static enum FormType {
        /**
         * Keys 1 to 4 are the stored form kinds; getValue and getText return the same label.
         */
        processesForm(1, "流程表单"), unFlowForm(2, "无流程表单"), baseInfo(3, "基础信息"), manageInfo(4, "信息管理");
        private int key;
        private String value;

        private FormType(int key, String value) {
            this.key = key;
            this.value = value;
        }

        public int getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public String getText() {
            return value;
        }

        public boolean isFlowForm() {
            return this == processesForm;
        }

        public boolean isUnFlowForm() {
            return this == unFlowForm;
        }

        /** Flow and unflow forms can be created in the designer. */
        public boolean canCreate() {
            // Only processesForm and unFlowForm pass, so baseInfo and manageInfo cannot be
            // created.
            return this == processesForm || this == unFlowForm;
        }

        /** Flow and unflow forms are in use by apps. */
        public boolean canUse() {
            // Tests the same two constants as canCreate, but as a separate method, so changing one
            // leaves the other unchanged.
            return this == processesForm || this == unFlowForm;
        }

        /** Whether forms of the given kind (FormType key) can be created; any kind (9999) can. */
        public static boolean canCreate(int key) {
            // An unknown key is accepted only if it is 9999: canCreate(9999) is true, canCreate(3)
            // is false through baseInfo, and canCreate(7) is false.
            FormType t = getEnumByKey(key);
            return t == null ? key == 9999 : t.canCreate();
        }

        /** Whether forms of the given kind (FormType key) are in use by apps. */
        public static boolean canUse(int key) {
            // Unlike canCreate(int), an unknown key, including 9999, always gives false here.
            FormType t = getEnumByKey(key);
            return t != null && t.canUse();
        }

        public static FormType getEnumByKey(int key) {
            // Linear scan; a key outside 1 to 4 returns null.
            for (FormType t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Master (formmain) or sub (formson) table. */
    public static enum TableType {
        /**
         * The second value is the table-name prefix returned by getTableSufName; the key is what
         * getEnumByKey matches.
         */
        MASTER("master", "formmain"), SLAVE("slave", "formson");
        private String key;
        private String tableSufName;

        private TableType(String key, String tableSufName) {
            this.key = key;
            this.tableSufName = tableSufName;
        }

        public String getKey() {
            return key;
        }

        /** Prefix of the table names of this kind (formmain_nnnn, formson_nnnn). */
        public String getTableSufName() {
            return tableSufName;
        }

        public static TableType getEnumByKey(String key) {
            for (TableType t : values()) {
                // The comparison ignores case, so "MASTER" finds MASTER; a null key makes
                // equalsIgnoreCase return false, so null input returns null rather than throwing.
                if (t.key.equalsIgnoreCase(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** View kinds: the PC view and the phone view. */
    public static enum ViewType {
        /**
         * The keys "1" and "2" are strings; lookup is by text only, through getEnumByText.
         */
        RentedexForm("1", "rentedexform"), Phone("2", "phone");
        private String key;
        private String text;

        private ViewType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static ViewType getEnumByText(String text) {
            for (ViewType t : values()) {
                // The match is case-sensitive and exact, so "Phone" or "PHONE" returns null and
                // only "phone" finds Phone.
                if (t.text.equals(text)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Design state of a form. */
    public static enum FormStateEnum {
        /**
         * Keys 0 to 3 are the stored design states; partialactivation (3) sits between inactive
         * and fully active only in meaning, not by any check here.
         */
        draft(0, "草稿"), official(1, "正式"), inactive(2, "停用"), partialactivation(3, "部分启用");
        private int key;
        private String text;

        private FormStateEnum(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /**
         * Linear scan; an unknown key returns null.
         */
        public static FormStateEnum getEnumByKey(int key) {
            for (FormStateEnum t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Whether a form's design is published. */
    public static enum FormPublishFlagEnum {
        /**
         * Uses the same keys 0 and 1 as Cap4FormDisPlayStateEnum, but the two enums are distinct
         * types and cannot be compared with ==.
         */
        unpublished(0, "未发布"), published(1, "已发布");
        private int key;
        private String text;

        private FormPublishFlagEnum(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static FormPublishFlagEnum getEnumByKey(int key) {
            for (FormPublishFlagEnum t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Display state of a form in the app list. */
    public static enum Cap4FormDisPlayStateEnum {
        /**
         * Has no lookup method; callers find a constant through values() or valueOf by name.
         */
        unpublished(0, "未发布"), published(1, "已发布");
        private int key;
        private String text;

        private Cap4FormDisPlayStateEnum(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** Whether a form is enabled. */
    public static enum FormUseFlagEnum {
        /**
         * Key 2, systemDisabled, is a third state besides the 0 and 1 a plain on/off flag would
         * use.
         */
        disabled(0, "停用"), enabled(1, "启用"), systemDisabled(2, "系统停用");
        private int key;
        private String text;

        private FormUseFlagEnum(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static FormUseFlagEnum getEnumByKey(int key) {
            for (FormUseFlagEnum t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Access of a field in an operation (view authority). */
    public static enum FieldAccessType {
        /**
         * Keys equal the constant names in lower case; getEnumByKey compares them
         * case-sensitively.
         */
        edit("edit", "编辑"), add("add", "追加"), browse("browse", "浏览"), hide("hide", "隐藏");
        private String key;
        private String text;

        private FieldAccessType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static FieldAccessType getEnumByKey(String key) {
            for (FieldAccessType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }

        /** True for the edit and add accesses (the field takes input). */
        public static boolean isAddOrEditAccess(String key) {
            // Compares against the constants' keys, so a null or differently cased key such as
            // "Edit" gives false.
            return edit.key.equals(key) || add.key.equals(key);
        }

        /**
         * Identity comparison, so a null type gives false.
         */
        public static boolean isAddOrEditAccess(FieldAccessType type) {
            return type == edit || type == add;
        }
    }

    /** Kind of an operation (view authority): fill in, show or modify. */
    public static enum FormAuthorizationType {
        /**
         * Keys equal the constant names; lookups are case-sensitive.
         */
        add("add", "填写"), show("show", "显示"), update("update", "修改");
        private String key;
        private String text;

        private FormAuthorizationType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The label in the user's language. */
        public String getI18nStr() {
            // The resource key is built from the constant's key, for example
            // "form.authorization.type.update" for update.
            return ResourceUtil.getString("form.authorization.type." + key);
        }

        public static FormAuthorizationType getEnumByKey(String key) {
            for (FormAuthorizationType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Columns every master table has. */
    public static enum MasterTableField {
        /**
         * Thirteen system columns: ids, states, flags and sort are DECIMAL, member ids are
         * VARCHAR, and dates are DATETIME.
         */
        id("id", "ID", FieldType.DECIMAL), state("state", "审核状态", FieldType.DECIMAL), start_member_id("start_member_id", "创建人",
                FieldType.VARCHAR), start_date("start_date", "创建时间", FieldType.DATETIME), approve_member_id("approve_member_id", "审核人",
                FieldType.VARCHAR), approve_date("approve_date", "审核时间", FieldType.DATETIME), finishedflag("finishedflag", "流程状态",
                FieldType.DECIMAL), ratifyflag("ratifyflag", "核定状态", FieldType.DECIMAL), ratify_member_id("ratify_member_id", "核定人",
                FieldType.VARCHAR), ratify_date("ratify_date", "核定时间", FieldType.DATETIME), sort("sort", "排序号", FieldType.DECIMAL), modify_member_id(
                "modify_member_id", "修改人", FieldType.VARCHAR), modify_date("modify_date", "修改时间", FieldType.DATETIME);
        private String key;
        private String text;
        private FieldType fieldType;

        private MasterTableField(String key, String text, FieldType fieldType) {
            this.key = key;
            this.text = text;
            this.fieldType = fieldType;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public FieldType getFieldType() {
            return fieldType;
        }

        /** A field bean describing this system column (not part of any form's field list). */
        public FormFieldBean getFormFieldBean() {
            // A new bean is built on each call, so changing it does not affect later calls.
            FormFieldBean bean = new FormFieldBean();
            bean.setName(key);
            bean.setDisplay(text);
            bean.setFieldType(fieldType.getKey());
            // The suffix check runs first: start_member_id, approve_member_id, ratify_member_id
            // and modify_member_id get EXTEND_MEMBER, the four *_date columns get EXTEND_DATETIME,
            // and id, state, finishedflag, ratifyflag and sort get TEXT.
            if (key.endsWith("_member_id")) {
                bean.setInputType(FormFieldComEnum.EXTEND_MEMBER.getKey());
            } else if (fieldType == FieldType.DATETIME) {
                bean.setInputType(FormFieldComEnum.EXTEND_DATETIME.getKey());
            } else {
                bean.setInputType(FormFieldComEnum.TEXT.getKey());
            }
            return bean;
        }

        public static MasterTableField getEnumByKey(String key) {
            for (MasterTableField t : values()) {
                // The match ignores case, so "ID" finds id; null returns null because
                // equalsIgnoreCase(null) is false.
                if (t.key.equalsIgnoreCase(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Columns every sub table has. */
    public static enum SubTableField {
        /**
         * Shares the keys id and sort with MasterTableField, so a column name alone does not tell
         * which table kind it belongs to.
         */
        id("id", "ID"), formmain_id("formmain_id", "主表ID"), sort("sort", "排序号");
        private String key;
        private String text;

        private SubTableField(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static SubTableField getEnumByKey(String key) {
            // The match ignores case; null or unknown returns null.
            for (SubTableField t : values()) {
                if (t.key.equalsIgnoreCase(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** State of flow form data (master column state) and of unflow data (locked or not). */
    public static enum FormDataStateEnum {
        /**
         * The flow and unflow states reuse keys 0 and 1, so a key alone is ambiguous: key 1 is
         * both FLOW_UNAUDITED and UNFLOW_LOCKED.
         */
        FLOW_DRAFT(0, "草稿"), FLOW_UNAUDITED(1, "未审核"), FLOW_AUDITEDPASS(2, "审核通过"), FLOW_AUDITEDUNPASS(3, "审核不通过"), FLOW_UNOFFICIAL(
                4, "非正式"), UNFLOW_UNLOCK(0, "未锁定"), UNFLOW_LOCKED(1, "锁定");
        private int key;
        private String text;

        private FormDataStateEnum(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static FormDataStateEnum getFlowFormDataStateEnumByKey(int key) {
            for (FormDataStateEnum t : values()) {
                // Filtering by constant-name prefix resolves the overlap, because names starting
                // with "UNFLOW_" never start with "FLOW_"; renaming a constant changes which
                // lookup finds it.
                if (t.name().startsWith("FLOW_") && t.key == key) {
                    return t;
                }
            }
            return null;
        }

        /**
         * getUnFlowFormDataStateEnumByKey(1) returns UNFLOW_LOCKED, and any key other than 0 or 1
         * returns null.
         */
        public static FormDataStateEnum getUnFlowFormDataStateEnumByKey(int key) {
            for (FormDataStateEnum t : values()) {
                if (t.name().startsWith("UNFLOW_") && t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Ratify (核定) state of flow data: master column ratifyflag. */
    public static enum FormDataRatifyFlagEnum {
        /**
         * Keys 0 to 2 are the ratify states.
         */
        FLOW_UNVOUCH(0, "未核定"), FLOW_VOUCHPASS(1, "核定通过"), FLOW_VOUCHUNPASS(2, "核定不通过");
        private int key;
        private String text;

        private FormDataRatifyFlagEnum(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /**
         * Plain key scan despite its name: key 1 returns FLOW_VOUCHPASS, and an unknown key
         * returns null.
         */
        public static FormDataRatifyFlagEnum getFromLogOperateTypeByKey(int key) {
            for (FormDataRatifyFlagEnum t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Flow state of flow data: master column finishedflag. */
    public static enum FromDataFinishedFlagEnum {
        /**
         * Keys 0 to 2; STOP (2) is a third outcome besides not ended and ended.
         */
        END_NO(0, "未结束"), END_YES(1, "已结束"), STOP(2, "终止");
        private int key;
        private String text;

        private FromDataFinishedFlagEnum(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /**
         * Linear scan; an unknown key returns null.
         */
        public static FromDataFinishedFlagEnum getFlowStateByKey(int key) {
            for (FromDataFinishedFlagEnum t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Operation types of the running and setting logs (CapRunningLog.operateType …). */
    public static enum CapLogType {
        /**
         * Running-log types use keys 1 to 23 with owner "logRunning"; the configuration types use
         * 31 and 32 with owner "logConfig".
         */
        INSERT(1, "新建", "logRunning"), MODIFY(2, "修改", "logRunning"), DELETE(3, "删除", "logRunning"), LOCK(4, "加锁", "logRunning"), UNLOCK(
                5, "解锁", "logRunning"), IMPORTEXCEL(6, "导入", "logRunning"), EXPORTEXCEL(7, "导出", "logRunning"), BATCHUPDATE(8, "批量修改",
                "logRunning"), BATCHREFRESH(9, "批量刷新", "logRunning"), AUTOINSERT(10, "自动新增", "logRunning"), UPDATE(11, "触发更新", "logRunning"), CREATEFLOW(
                12, "触发发起流程", "logRunning"), CREATEUNFLOW(13, "触发新增无流程数据", "logRunning"), DISTRIBUTE(14, "触发分发", "logRunning"), BILLINNER(
                15, "表内回写", "logRunning"), BILLOUTER(16, "表外回写", "logRunning"), CUSTOMTRIGGER(17, "自定义触发", "logRunning"), MAGICCREATEFLOW(
                18, "数据服务发起流程", "logRunning"), MAGICCREATEUNFLOW(19, "数据服务新增无流程数据", "logRunning"), MAGICDISTRIBUTE(20, "数据服务分发",
                "logRunning"), MAGICUPDATE(21, "数据服务更新", "logRunning"), SPECIALDATA(22, "特殊数据", "logRunning"), OPERATEFAIL(23, "操作失败",
                "logRunning"), CLEARDATA(31, "清空数据", "logConfig"), DELDATA(32, "删除数据", "logConfig");
        private int key;
        private String text;
        private String ownerType;

        private CapLogType(int key, String text, String ownerType) {
            this.key = key;
            this.text = text;
            this.ownerType = ownerType;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public String getOwnerType() {
            return ownerType;
        }

        /**
         * A null Integer returns null before unboxing, which avoids a NullPointerException in
         * key.intValue().
         */
        public static CapLogType getLogTypeByKey(Integer key) {
            if (key == null) {
                return null;
            }
            for (CapLogType t : values()) {
                if (t.key == key.intValue()) {
                    return t;
                }
            }
            return null;
        }

        /** The log types shown in one log list ("logRunning" or "logConfig"). */
        public static List<CapLogType> getLogTypeListByOwnerType(String ownerType) {
            // A new list is built on each call, in declaration order: "logConfig" gives
            // [CLEARDATA, DELDATA], and null or an unknown owner gives an empty list.
            List<CapLogType> list = new ArrayList<CapLogType>();
            for (CapLogType t : values()) {
                if (t.ownerType.equals(ownerType)) {
                    list.add(t);
                }
            }
            return list;
        }
    }

    /** Operation types of the old form data log. */
    public static enum FormLogOperateType {
        /**
         * Its three keys 1, 2 and 23 are the same as those of CapLogType INSERT, MODIFY and
         * OPERATEFAIL.
         */
        INSERT(1, "新建"), MODIFY(2, "修改"), OPERATEFAIL(23, "操作失败");
        private int key;
        private String text;

        private FormLogOperateType(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** Kinds of organisation entity an app/form authority names. */
    public static enum FormModuleAuthOrgType {
        /**
         * Each text equals its constant name, so text lookup and valueOf agree.
         */
        Account(0, "Account"), Department(1, "Department"), Member(2, "Member"), Post(3, "Post"), Level(4, "Level"), Team(5, "Team"), BusinessAccount(
                6, "BusinessAccount"), BusinessDepartment(7, "BusinessDepartment");
        private int key;
        private String text;

        private FormModuleAuthOrgType(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static FormModuleAuthOrgType getFormModuleAuthOrgTypeByKey(int key) {
            for (FormModuleAuthOrgType t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }

        /**
         * The match is case-sensitive, so "member" returns null and only "Member" finds Member.
         */
        public static FormModuleAuthOrgType getFormModuleAuthOrgTypeByText(String text) {
            for (FormModuleAuthOrgType t : values()) {
                if (t.text.equals(text)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Kinds of module an app/form authority belongs to. */
    public static enum FormModuleAuthModuleType {
        /**
         * Keys 1 to 3; an unknown key returns null from the lookup.
         */
        BindAppForm(1, "应用绑定"), Relation(2, "关联"), RentedexReport(3, "报表");
        private int key;
        private String text;

        private FormModuleAuthModuleType(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static FormModuleAuthModuleType getFormModuleAuthModuleTypeByKey(int key) {
            for (FormModuleAuthModuleType t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Source type of an app menu (privMenu ext12, CtpBizConfigItem sourceType). */
    public static enum SourceType {
        /**
         * Keys run from 0 to 21 in declaration order; lookups go by key, not by ordinal.
         */
        SOURCE_TYPE_ROOT(0, "根"), SOURCE_TYPE_PARENT(1, "父级菜单"), SOURCE_TYPE_CATG(2, "分类"), SOURCE_TYPE_FLOWTEMPLATE(3, "流程模板"), SOURCE_TYPE_INFOMANAGE(
                4, "信息管理"), SOURCE_TYPE_QUERY(5, "查询"), SOURCE_TYPE_REPORT(6, "统计"), SOURCE_TYPE_DOCUMENT(7, "文档"), SOURCE_TYPE_ADMIN_NEWS(
                8, "单位新闻"), SOURCE_TYPE_ADMIN_BUL(9, "单位公告"), SOURCE_TYPE_ADMIN_BBS(10, "单位讨论"), SOURCE_TYPE_ADMIN_INQUIRY(11, "单位调查"), SOURCE_TYPE_GROUP_NEWS(
                12, "集团新闻"), SOURCE_TYPE_GROUP_BUL(13, "集团公告"), SOURCE_TYPE_GROUP_BBS(14, "集团讨论"), SOURCE_TYPE_GROUP_INQUIRY(15, "集团调查"), SOURCE_TYPE_BIZMAP(
                16, "业务导图"), SOURCE_TYPE_BIZHOMEPAGE(17, "应用首页"), SOURCE_TYPE_FLOWTEMPLATELIST(18, "流程模板列表"), SOURCE_TYPE_FLOWTEMPLATENEW(
                19, "新建流程"), SOURCE_TYPE_BASEDATA(20, "基础数据"), SOURCE_TYPE_SEEYONREPORT(21, "报表");
        private int key;
        private String text;

        private SourceType(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static SourceType getEnumByKey(int key) {
            for (SourceType t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Form menu categories of an app. */
    public static enum FormMenuCategory {
        /**
         * Keys 1 to 9 in declaration order; there is no lookup method.
         */
        FORM_MENU_NEW(1, "新建"), FORM_MENU_WAITSEND(2, "待发"), FORM_MENU_LISTSEND(3, "已发"), FORM_MENU_LISTPEND(4, "待办"), FORM_MENU_LISTDONE(
                5, "已办"), FORM_MENU_LISTSUPERVISE(6, "督办"), FORM_MENU_INFOCENTER(7, "信息中心"), FORM_MENU_FORMQUERY(8, "查询"), FORM_MENU_FORMSTAT(
                9, "统计");
        private int key;
        private String text;

        private FormMenuCategory(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** Kind of a business relation record (CAPFormBusinessRelation.type). */
    public static enum FormBusinessRelationType {
        /**
         * String keys in lower case; there is no lookup method.
         */
        RELATION("relation", "关联"), TRIGGER("trigger", "触发");
        private String key;
        private String text;

        private FormBusinessRelationType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** Whether a business relation is switched on. */
    public static enum BusinessRelationState {
        /**
         * The key is a boxed Integer, and ON (1) is declared before OFF (0), so ordinal and key
         * differ.
         */
        ON(1, "启用"), OFF(0, "停用");
        private Integer key;
        private String text;

        private BusinessRelationState(Integer key, String text) {
            this.key = key;
            this.text = text;
        }

        public Integer getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** State of a business map. */
    public static enum BizMapState {
        /**
         * Keys 0 and 1; there is no lookup method.
         */
        inactive(0, "未激活"), activated(1, "已激活");
        private int key;
        private String text;

        private BizMapState(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** Item categories of the form checks (ResultInfoVO tips). */
    public static enum CheckCategory {
        /**
         * Keys are camel-case strings such as "flowBind"; there is no lookup method.
         */
        FORM_VIEW("formView", "表单"), AUTH("auth", "操作权限"), FLOW_BIND("flowBind", "流程绑定"), UNFLOW_BIND("unflowBind", "应用绑定"), BUSINESS_RELATION(
                "businessRelation", "业务关系"), REPORT("report", "报表");
        private String key;
        private String text;

        private CheckCategory(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** Kinds of form condition/formula (CtpFormulaCondition type). */
    public static enum FormulaConditionType {
        /**
         * Keys 1 to 3; there is no lookup method.
         */
        FORM_CACULATE(1, "计算式"), FORM_CHECK(2, "校验规则"), FORM_AUTHORITY(3, "权限条件");
        private int key;
        private String text;

        private FormulaConditionType(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** Branch keywords of a conditional formula. */
    public static enum FormulaConditionLogic {
        /**
         * The key is the compact keyword and the text is the spaced form; only ELSEIF differs
         * ("elseif" against "else if").
         */
        IF("if", "if"), ELSEIF("elseif", "else if"), ELSE("else", "else");
        private String key;
        private String text;

        private FormulaConditionLogic(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** Audit state of a custom function. */
    public static enum FormCustomFuncAuditEnum {
        /**
         * Keys 0 to 2 are the audit states.
         */
        UNAUDITED(0, "未审核"), AUDITEDPASS(1, "审核通过"), AUDITEDUNPASS(2, "审核不通过");
        private int key;
        private String text;

        private FormCustomFuncAuditEnum(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /**
         * Linear scan; an unknown key returns null.
         */
        public static FormCustomFuncAuditEnum getAuditEnumByKey(int key) {
            for (FormCustomFuncAuditEnum t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Property kinds of a form resource (CAPFormResource.propertyType). */
    public static enum FormResourcePropertyTypeEnum {
        /**
         * Declaration order (102, 104, 103) differs from key order, so ordinal cannot stand in for
         * the key.
         */
        View(102, "视图"), Operation(104, "操作"), DefaultInput(103, "默认录入");
        private int key;
        private String text;

        private FormResourcePropertyTypeEnum(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** Whether a serial number field takes its number. */
    public static enum SerialNumberState {
        /**
         * Keys are the strings "0" and "1", not numbers.
         */
        NO("0", "否"), YES("1", "是");
        private String key;
        private String text;

        private SerialNumberState(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** Kinds of flow deal option shown in a flow-deal-option field. */
    public static enum FlowDealOptionsType {
        /**
         * Keys equal the constant names; there is no lookup method.
         */
        signet("signet", "签章"), content("content", "意见"), member("member", "处理人"), date("date", "处理时间");
        private String key;
        private String text;

        private FlowDealOptionsType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** App package versions. */
    public static enum CapAppVersionType {
        /**
         * Declaration order must stay oldest first, because getSupportedEggVersions compares
         * ordinals.
         */
        v1_0("v1.0"), v1_1("v1.1"), v1_2("v1.2"), v1_3("v1.3");
        private String key;

        private CapAppVersionType(String key) {
            this.key = key;
        }

        /** The package versions this version can install: itself and every earlier one. */
        public List<String> getSupportedEggVersions() {
            // Collects every constant whose ordinal is not greater than this one, in declaration
            // order: v1_2 gives ["v1.0", "v1.1", "v1.2"].
            List<String> list = new ArrayList<String>();
            for (CapAppVersionType t : values()) {
                if (t.ordinal() <= ordinal()) {
                    list.add(t.key);
                }
            }
            return list;
        }

        public String getKey() {
            return key;
        }

        /**
         * Exact, case-sensitive match on the dotted key: "v1.1" finds v1_1, while "1.1" or "V1.1"
         * returns null.
         */
        public static CapAppVersionType getEnumByKey(String key) {
            for (CapAppVersionType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }
}
