/* Stand-in for the platform's older form engine enumerations: only the members this module calls. */
package com.rentedex.ctp.form.util;

import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.form.bean.FormFieldBean;

public class Enums {

    /** Database column types of form fields; the key is the type name stored with the field. */
    public enum FieldType {
        VARCHAR("VARCHAR", "文本"), LONGTEXT("LONGTEXT", "长文本"), DECIMAL("DECIMAL", "数字"),
        TIMESTAMP("TIMESTAMP", "日期"), DATETIME("DATETIME", "日期时间");

        private final String key;
        private final String text;

        FieldType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static FieldType getEnumByKey(String key) {
            for (FieldType t : values()) {
                if (t.key.equalsIgnoreCase(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Options of a flow-opinion field; the key is stored in the field's format. */
    public enum FlowDealOptionsType {
        signet("signet");

        private final String key;

        FlowDealOptionsType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Kinds of form operation (authorisation view); the key is the type stored with the operation. */
    public enum FormAuthorizationType {
        add("add"), update("update"), show("show");

        private final String key;

        FormAuthorizationType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Ratify flag of flow-form data. */
    public enum FormDataRatifyFlagEnum {
        FLOW_UNVOUCH(0, "未核定"), FLOW_VOUCHPASS(1, "核定通过"), FLOW_VOUCHUNPASS(2, "核定不通过");

        private final int key;
        private final String text;

        FormDataRatifyFlagEnum(int key, String text) {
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

    /** State of flow-form data. */
    public enum FormDataStateEnum {
        FLOW_DRAFT(0, "草稿"), FLOW_UNAUDITED(1, "未审核"), FLOW_AUDITEDPASS(2, "审核通过"),
        FLOW_AUDITEDUNPASS(3, "审核不通过"), FLOW_UNOFFICIAL(4, "非正式");

        private final int key;
        private final String text;

        FormDataStateEnum(int key, String text) {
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

    /** Finished flag of flow-form data. */
    public enum FromDataFinishedFlagEnum {
        END_NO(0, "未结束"), END_YES(1, "已结束"), STOP(2, "终止");

        private final int key;
        private final String text;

        FromDataFinishedFlagEnum(int key, String text) {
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

    /** Operations written to the form data log. */
    public enum FormLogOperateType {
        INSERT(1), MODIFY(2), DELETE(3), OPERATEFAIL(23);

        private final int key;

        FormLogOperateType(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }
    }

    /** Modules whose authorisation is kept as FormModuleAuth rows; the key is the stored module type. */
    public enum FormModuleAuthModuleType {
        BindAppForm(1), Relation(2), RentedexReport(3), BIZMAP(4);

        private final int key;

        FormModuleAuthModuleType(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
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

    /** Organisation kinds of a FormModuleAuth row; the text is the entity type name used in "Type|id" strings. */
    public enum FormModuleAuthOrgType {
        Account(0, "Account"), Department(1, "Department"), Member(2, "Member"), Post(3, "Post"), Level(4, "Level"),
        Team(5, "Team"), BusinessAccount(6, "BusinessAccount"), BusinessDepartment(7, "BusinessDepartment");

        private final int key;
        private final String text;

        FormModuleAuthOrgType(int key, String text) {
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

        public static FormModuleAuthOrgType getFormModuleAuthOrgTypeByText(String text) {
            for (FormModuleAuthOrgType t : values()) {
                if (t.text.equals(text)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Form definition states. */
    public enum FormStateEnum {
        draft(0), official(1), inactive(2), partialactivation(3), published(1);

        private final int key;

        FormStateEnum(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }

        public static FormStateEnum getEnumByKey(int key) {
            for (FormStateEnum t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Form types: flow form, basic information, information management. */
    public enum FormType {
        processesForm(1, "流程表单", ModuleType.collaboration), baseInfo(3, "基础信息", ModuleType.unflowBasic),
        manageInfo(4, "信息管理", ModuleType.unflowInfo);

        private final int key;
        private final String text;

        private final ModuleType moduleType;

        FormType(int key, String text, ModuleType moduleType) {
            this.key = key;
            this.text = text;
            this.moduleType = moduleType;
        }

        /** The module type of the form's data (a flow form's data belongs to collaborations). */
        public ModuleType getModuleType() {
            return moduleType;
        }

        /** Whether forms of this type count against the licensed number of forms. */
        public boolean isCheckNum() {
            return true;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static FormType getEnumByKey(int key) {
            for (FormType t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** How a business-map link opens. */
    public enum LinkOpenType {
        HREF("href"), OPEN("open");

        private final String key;

        LinkOpenType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** What a business-map link shows. */
    public enum LinkShowType {
        NEW(0), VIEW(1);

        private final int key;

        LinkShowType(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }
    }

    /** System columns of a form's master table; the key is the column name. */
    public enum MasterTableField {
        id("id", "ID", "BIGINT"), state("state", "审核状态", "INTEGER"), start_member_id("start_member_id", "创建人", "BIGINT"),
        start_date("start_date", "创建时间", "DATETIME"), approve_member_id("approve_member_id", "审核人", "BIGINT"),
        approve_date("approve_date", "审核时间", "DATETIME"), finishedflag("finishedflag", "流程状态", "INTEGER"),
        ratifyflag("ratifyflag", "核定状态", "INTEGER"), ratify_member_id("ratify_member_id", "核定人", "BIGINT"),
        ratify_date("ratify_date", "核定时间", "DATETIME"), sort("sort", "排序", "INTEGER"),
        modify_member_id("modify_member_id", "修改人", "BIGINT"), modify_date("modify_date", "修改时间", "DATETIME");

        private final String key;
        private final String text;
        private final String fieldType;

        MasterTableField(String key, String text, String fieldType) {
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

        /** A field bean describing the column, as the form engine lists system fields. */
        public FormFieldBean getFormFieldBean() {
            FormFieldBean bean = new FormFieldBean();
            bean.setName(key);
            bean.setDisplay(text);
            bean.setFieldType(fieldType);
            return bean;
        }

        public static MasterTableField getEnumByKey(String key) {
            for (MasterTableField t : values()) {
                if (t.key.equalsIgnoreCase(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Serial-number reset rules; the key is the stored rule number as text. */
    public enum SerialNumberResetRule {
        None("0"), Year("1"), Month("2"), Day("3");

        private final String key;

        SerialNumberResetRule(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Source types of business menus. */
    public enum SourceType {
        SOURCE_TYPE_ROOT(0), SOURCE_TYPE_PARENT(1), SOURCE_TYPE_CATG(2), SOURCE_TYPE_FLOWTEMPLATE(3),
        SOURCE_TYPE_INFOMANAGE(4), SOURCE_TYPE_QUERY(5), SOURCE_TYPE_REPORT(6), SOURCE_TYPE_DOCUMENT(7),
        SOURCE_TYPE_ADMIN_NEWS(8), SOURCE_TYPE_ADMIN_BUL(9), SOURCE_TYPE_ADMIN_BBS(10), SOURCE_TYPE_ADMIN_INQUIRY(11),
        SOURCE_TYPE_GROUP_NEWS(12), SOURCE_TYPE_GROUP_BUL(13), SOURCE_TYPE_GROUP_BBS(14), SOURCE_TYPE_GROUP_INQUIRY(15),
        SOURCE_TYPE_BIZMAP(16), SOURCE_TYPE_BIZHOMEPAGE(17), SOURCE_TYPE_BASEDATA(20);

        private final int key;

        SourceType(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }
    }

    /** System columns of a form's sub (slave) table; the key is the column name. */
    public enum SubTableField {
        id("id"), formmain_id("formmain_id"), sort("sort");

        private final String key;

        SubTableField(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Kinds of form view. */
    public enum ViewType {
        RentedexForm("1"), Phone("2");

        private final String key;

        ViewType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
