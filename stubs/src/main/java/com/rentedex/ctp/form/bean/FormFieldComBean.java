/* Stand-in for the platform's older form engine field-control bean: only the members this module calls. */
package com.rentedex.ctp.form.bean;

public class FormFieldComBean {

    /** Input controls of form fields; the key is the input type stored with the field. */
    public enum FormFieldComEnum {
        TEXT("text", "文本框"), TEXTAREA("textarea", "文本域"), CHECKBOX("checkbox", "复选框"), RADIO("radio", "单选按钮"),
        SELECT("select", "下拉列表"), LABLE("label", "标签"), HANDWRITE("handwrite", "签章"), OUTWRITE("outwrite", "外部写入"),
        PREPAREWRITE("preparewrite", "预写入"), RELATION("relation", "关联"), FLOWDEALOPITION("flowdealoption", "流程处理意见"),
        LINE_NUMBER("linenumber", "行号"), BARCODE("barcode", "条形码"), CUSTOM_CONTROL("customcontrol", "自定义控件"),
        CUSTOM_PLAN("customplan", "自定义方案"), MAP_LOCATE("maplocate", "地图定位"), MAP_MARKED("mapmarked", "地图标注"),
        MAP_PHOTO("mapphoto", "拍照定位"), EXTEND_EXCHANGETASK("exchangetask", "交换任务"),
        EXTEND_QUERYTASK("querytask", "查询任务"), EXTEND_PROJECT("project", "关联项目"), EXTEND_MEMBER("member", "选择人员"),
        EXTEND_MULTI_MEMBER("multimember", "选择多人"), EXTEND_DEPARTMENT("department", "选择部门"),
        EXTEND_MULTI_DEPARTMENT("multidepartment", "选择多部门"), EXTEND_POST("post", "选择岗位"),
        EXTEND_MULTI_POST("multipost", "选择多岗位"), EXTEND_LEVEL("level", "选择职务级别"),
        EXTEND_MULTI_LEVEL("multilevel", "选择多职务级别"), EXTEND_ACCOUNT("account", "选择单位"),
        EXTEND_MULTI_ACCOUNT("multiaccount", "选择多单位"), EXTEND_DATE("date", "日期"), EXTEND_DATETIME("datetime", "日期时间"),
        EXTEND_ATTACHMENT("attachment", "附件"), EXTEND_DOCUMENT("document", "关联文档"), EXTEND_IMAGE("image", "图片");

        private final String key;
        private final String text;

        FormFieldComEnum(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The text of the control as shown for the given field. */
        public String getText(FormFieldBean field) {
            return text;
        }

        public static FormFieldComEnum getEnumByKey(String key) {
            for (FormFieldComEnum e : values()) {
                if (e.key.equals(key)) {
                    return e;
                }
            }
            return null;
        }
    }
}
