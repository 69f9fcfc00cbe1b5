/*
 * Groups the fixed codes of the business template (custom page) feature as nested enums, each
 * pairing a constant with a stored number or string key and usually a display name. The
 * persistence objects' Integer fields hold these numbers, and static lookups turn them back:
 * getEnumByType for TemplateType, DownloadZipType and ColumnType, getDataSourceByKey for
 * DataSource and getExplainByType for validation results. Every lookup scans values() in
 * declaration order and returns null, or an empty string for the explanation, when the input is
 * null or matches nothing. The other enums offer no lookup by code and are read only through their
 * getters.
 */
package com.rentedex.cap4.template.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Title       : 业务模板（自定义页面）用到的枚举</p>
 * <p>Description : 模板类型、终端、栏目类型、数据源、批量操作等</p>
 */
public class CAPBusinessEnum {

    /**
     * 模板类型
     */
    public enum TemplateType {
        /**
         * Type numbers run 1 to 6 without gaps and the lookup matches on them, not on ordinal(),
         * so reordering constants is harmless but renumbering makes stored numbers resolve to a
         * different constant or to null.
         */
        TP_BIZ_INDEX(1, "业务首页", "biz_index"),
        TP_FLOW(2, "流程列表", "flow_list"),
        TP_UNFLOW(3, "无流程列表", "unflow_list"),
        TP_QUERY(4, "查询", "query"),
        TP_CACL(5, "统计", "cacl"),
        TP_BIZ_MAP(6, "业务地图", "biz_map");

        private final int type;
        private final String name;
        private final String alias;

        TemplateType(int type, String name, String alias) {
            this.type = type;
            this.name = name;
            this.alias = alias;
        }

        public int getType() {
            return type;
        }

        /**
         * Returns the Chinese label such as 流程列表, not the constant name that the built-in name()
         * gives, such as TP_FLOW.
         */
        public String getName() {
            return name;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * Null is caught first because unboxing it would throw; then a linear scan compares each
         * constant's number, e.g. 3 gives TP_UNFLOW while 0 or 7 give null.
         */
        public static TemplateType getEnumByType(Integer type) {
            if (type == null) {
                return null;
            }
            for (TemplateType item : values()) {
                if (item.type == type.intValue()) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 模板是否需要外框
     */
    public enum TemplateFrameType {
        /**
         * 0 means no outer frame and 1 a frame; with no lookup, callers compare against getType()
         * themselves.
         */
        NO_NEED_FRAME(0), NEED_FRAME(1);

        private final int type;

        TemplateFrameType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * 终端
     */
    public enum Platform {
        /**
         * PC is 1 and MOBILE 2; there is no reverse lookup.
         */
        PC(1), MOBILE(2);

        private final int type;

        Platform(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * 模板、栏目状态
     */
    public enum State {
        /**
         * Shared by templates and columns; 2 marks an item being edited, apart from the enabled
         * and disabled states.
         */
        DISABLE(0), ENABLE(1), EDIT(2);

        private final int state;

        State(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * 商城下载包的类型
     */
    public enum DownloadZipType {
        TEMPLATE(1, "template"), COLUMN(2, "column"), CUSTOM_CTRL(3, "custom_ctrl"), CUSTOM_BIND_BUTTON(4, "custom_bind_button");

        private final int type;
        private final String alias;

        DownloadZipType(int type, String alias) {
            this.type = type;
            this.alias = alias;
        }

        public int getType() {
            return type;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * Same scan as the TemplateType lookup: 2 gives COLUMN, while 5 or null give null.
         */
        public static DownloadZipType getEnumByType(Integer type) {
            if (type == null) {
                return null;
            }
            for (DownloadZipType item : values()) {
                if (item.type == type.intValue()) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 栏目类型
     */
    public enum ColumnType {
        /**
         * Numbers 2 to 5 cover the same list, query and statistics kinds as TemplateType's 2 to 5,
         * but 1 and 6 mean different things, so a number from one enum must not be looked up in
         * the other.
         */
        SHORT_CUT(1, "shortCut", "快捷方式"),
        FLOW_LIST(2, "flowList", "流程列表"),
        UNFLOW_LIST(3, "unflowList", "无流程列表"),
        QUERY_RESULT(4, "queryResult", "查询结果"),
        CACL_RESULT(5, "caclResult", "统计结果"),
        MENU_COLUMN(6, "menuColumn", "菜单栏目"),
        MENU_COLLECTION(7, "menuCollection", "菜单集合"),
        BUSINESS_TARGET(8, "businessTarget", "业务指标");

        private final int type;
        private final String alias;
        private final String name;

        ColumnType(int type, String alias, String name) {
            this.type = type;
            this.alias = alias;
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public String getAlias() {
            return alias;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns null for null and for anything outside 1 to 8.
         */
        public static ColumnType getEnumByType(Integer type) {
            if (type == null) {
                return null;
            }
            for (ColumnType item : values()) {
                if (item.type == type.intValue()) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 元素的数据源
     */
    public enum DataSource {
        /**
         * Keyed by camel-case strings rather than numbers, and constant names do not always mirror
         * the key, e.g. LISTPENDING_NUN carries listPendingNum.
         */
        CATEGORY("category", "分类"),
        /**
         * DataSource.FLOW_LIST and ColumnType.FLOW_LIST are different constants despite sharing
         * the name and the flowList string.
         */
        FLOW_LIST("flowList", "流程列表"),
        UNFLOW_LIST("unflowList", "无流程列表"),
        QUERY_LIST("queryList", "查询列表"),
        CACL_LIST("caclList", "统计列表"),
        CACL_NUM("caclNum", "统计数值"),
        BIZ_MAP("bizMap", "业务地图"),
        LIST_CREATE("listCreate", "新建事项"),
        LIST_PENDING("listPending", "待办事项"),
        LIST_DONE("listDone", "已办事项"),
        LIST_SENT("listSent", "已发事项"),
        LIST_WAIT_SEND("listWaitSend", "待发事项"),
        LISTPENDING_NUN("listPendingNum", "待办数"),
        LISTDONE_NUN("listDoneNum", "已办数"),
        LISTSENT_NUN("listSentNum", "已发数"),
        LISTWAITSEND_NUN("listWaitSendNum", "待发数"),
        UNFLOW_CREATE("unflowCreate", "新建数据"),
        ALL_MENU_COLLECTION("allMenuCollection", "全部菜单"),
        FLOW_CREATE_MENU_COLLECTION("flowCreateMenuCollection", "新建流程菜单"),
        UNFLOW_CREATE_MENU_COLLECTION("unflowCreateMenuCollection", "新建数据菜单"),
        UNFLOW_MENU_COLLECTION("unflowMenuCollection", "无流程列表菜单"),
        QUERY_MENU_COLLECTION("queryMenuCollection", "查询菜单"),
        CACL_MENU_COLLECTION("caclMenuCollection", "统计菜单"),
        MUTI_BUSINESS_MENU("mutiBusinessMenu", "多业务菜单"),
        APP_IN_MENU_HAS_CONFIG("appInMenuHasConfig", "菜单中已配置的应用"),
        APP_IN_MENU_NOT_CONFIG("appInMenuNotConfig", "菜单中未配置的应用");

        private final String key;
        private final String name;

        DataSource(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        /**
         * Exact, case-sensitive match with String.equals: "flowList" gives FLOW_LIST, while
         * "FlowList" or null give null; all keys are distinct, so the first match is the only one.
         */
        public static DataSource getDataSourceByKey(String key) {
            if (key == null) {
                return null;
            }
            for (DataSource item : values()) {
                if (item.key.equals(key)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 是/否（"1"/"0"）
     */
    public enum TrueOrFalseEnum {
        /**
         * key holds the stored "1"/"0" form and name the "true"/"false" text; with no lookup,
         * incoming strings are compared against getKey().
         */
        TRUE("1", "true"), FALSE("0", "false");

        private final String key;
        private final String name;

        TrueOrFalseEnum(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 批量导入、更新时的数据校验结果
     */
    public enum BatchValidateRulesEnum {
        /**
         * Codes are the strings "0" to "9", and "0" is the only passing result.
         */
        VALIDATE_SUCCESS("0", "校验通过"),
        FORMAT_ERROR("1", "格式错误"),
        VALUE_MISMATCH_ERROR("2", "值不匹配"),
        FIELD_LENGTH_ERROR("3", "超出字段长度"),
        DECIMAL_DIGITS_ERROR("4", "小数位数超出"),
        UNIQUE_IDENTIFIER_ERROR("5", "违反唯一标识"),
        VALIDATE_RULES_ERROR("6", "不满足校验规则"),
        CONTROL_ERROR("7", "控件数据错误"),
        DATA_LOCK_ERROR("8", "数据被锁定"),
        TRIGGER_CAPACITY_FULL_ERROR("9", "触发队列已满，请稍后再试");

        private final String type;
        private final String explain;

        BatchValidateRulesEnum(String type, String explain) {
            this.type = type;
            this.explain = explain;
        }

        public String getType() {
            return type;
        }

        public String getExplain() {
            return explain;
        }

        /**
         * 按类型取说明，找不到时返回空串
         */
        public static String getExplainByType(String type) {
            // Null or an unknown code such as "10" yields "" rather than null, so the result can
            // be joined into a message without a null check; "4" yields 小数位数超出.
            if (type == null) {
                return "";
            }
            for (BatchValidateRulesEnum item : values()) {
                if (item.type.equals(type)) {
                    return item.explain;
                }
            }
            return "";
        }
    }

    /**
     * 批量操作类型
     */
    public enum BatchOperationEnum {
        /**
         * Keys are lower camel case and there is no lookup by key.
         */
        BATCH_IMPORT("batchImport", "批量导入"),
        BATCH_SUB_IMPORT("batchSubImport", "明细表导入"),
        BATCH_UPDATE("batchUpdate", "批量修改"),
        BATCH_REFRESH("batchRefresh", "批量刷新"),
        EXPORT_DATA("exportData", "导出数据"),
        EXPORT_MODULE("exportModule", "导出模板"),
        EXPORT_SUB_DATA("exportSubData", "导出明细表数据"),
        EXPORT_SUB_MODULE("exportSubModule", "导出明细表模板");

        private final String key;
        private final String explain;

        BatchOperationEnum(String key, String explain) {
            this.key = key;
            this.explain = explain;
        }

        public String getKey() {
            return key;
        }

        public String getExplain() {
            return explain;
        }
    }

    /**
     * 复选框的显示值
     */
    public enum CheckBoxEnum {
        /**
         * Only the display text for a checked and an unchecked box is kept.
         */
        CHECK("已选"), UN_CHECK("未选");

        private final String display;

        CheckBoxEnum(String display) {
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }
    }

    /**
     * 距离单位
     */
    public enum DistanceUnitEnum {
        /**
         * Only the unit text is kept; no conversion factor between m and km lives here.
         */
        M("m"), KM("km");

        private final String key;

        DistanceUnitEnum(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 表单打开的来源
     */
    public enum FormOpenFrom {
        ORIGINAL_FORM("originalForm");

        private final String key;

        FormOpenFrom(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 表单操作类型
     */
    public enum FormOperateType {
        BROWSE("browse");

        private final String key;

        FormOperateType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 表单保存方式
     */
    public enum FormSaveType {
        SAVE_AND_CLOSED("saveAndClosed"), SAVE_AS("saveAs"), SAVE_AS_TEMPLATE("saveAsTemplate");

        private final String key;

        FormSaveType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /** The save type handed to the form data service: the key itself. */
        public String getType() {
            return key;
        }
    }

    /**
     * 明细表的操作按钮，type与关联类型（自动汇总3、自动增行4）一致
     */
    public enum FormsonButtonType {
        /**
         * type is not unique: the six plain buttons all share 0, manual relation is 1 and the two
         * automatic ones use 3 and 4, so only the alias tells constants apart.
         */
        ADD(0, "add", "增加"),
        COPY(0, "copy", "复制"),
        DELETE(0, "delete", "删除"),
        DELETE_ALL(0, "deleteAll", "清空"),
        IMPORT_EXCEL(0, "importExcel", "导入"),
        EXPORT_EXCEL(0, "exportExcel", "导出"),
        MANUAL_RELATION(1, "manualRelation", "手动关联"),
        AUTO_COLLECT(3, "autoCollect", "自动汇总"),
        AUTO_INCREASE_ROW(4, "autoIncreaseRow", "自动增行");

        private final int type;
        private final String alias;
        private final String name;

        FormsonButtonType(int type, String alias, String name) {
            this.type = type;
            this.alias = alias;
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public String getAlias() {
            return alias;
        }

        public String getName() {
            return name;
        }

        /**
         * 按钮信息：type（别名）、name（显示名）
         */
        public Map<String, Object> exportMap() {
            // Puts the alias under "type" and the label under "name", leaving the numeric type
            // out; e.g. AUTO_COLLECT gives {type=autoCollect, name=自动汇总}, in a new map on each
            // call.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("type", alias);
            map.put("name", name);
            return map;
        }
    }

    /**
     * 明细行的来源
     */
    public enum SubBeanNewFrom {
        /**
         * These constants carry no values; only their names and ordinals identify them.
         */
        FRONT_SUBMIT, FRONT_COLLECT_OR_INCREASE, MANUAL_RELATION, IMPORT
    }

    /**
     * 无流程列表的操作按钮
     */
    public enum UnFlowOperationTypeEnum {
        /**
         * Twelve operations with a key and a label and no lookup; batchUpdate also appears in
         * BatchOperationEnum, while this enum's batchFresh differs from that enum's batchRefresh,
         * so keys from the two must not be mixed.
         */
        CREATE("create", "新建"),
        UPDATE("update", "修改"),
        DELETE("delete", "删除"),
        LOCK("lock", "加锁"),
        UNLOCK("unlock", "解锁"),
        IMPORT("import", "导入"),
        EXPORT("export", "导出"),
        PRINT("print", "打印"),
        BATCH_UPDATE("batchUpdate", "批量修改"),
        BATCH_FRESH("batchFresh", "批量刷新"),
        BAR_CODE("barCode", "条码"),
        VIEWLOG("viewLog", "查看日志");

        private final String key;
        private final String txt;

        UnFlowOperationTypeEnum(String key, String txt) {
            this.key = key;
            this.txt = txt;
        }

        public String getKey() {
            return key;
        }

        public String getTxt() {
            return txt;
        }
    }

    /**
     * 报表缓存的key类型
     */
    public enum ReportCacheKeyEnum {
        /**
         * The constant is lower case, so name() and getName() both return "data".
         */
        data("data");

        private final String name;

        ReportCacheKeyEnum(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
