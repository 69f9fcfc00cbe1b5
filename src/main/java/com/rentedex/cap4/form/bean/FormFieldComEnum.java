package com.rentedex.cap4.form.bean;

/**
 * Input control kinds of a form field. The key is the field's inputType as stored in the form
 * definition; the text is the label the designer shows.
 */
public enum FormFieldComEnum {
    /**
     * The keys are the inputType values stored in form definitions; a changed key leaves stored
     * fields that getEnumByKey no longer finds.
     */
    TEXT("text", "文本"), TEXTAREA("textarea", "文本域"), SELECT("select", "下拉"), RADIO("radio", "单选"), CHECKBOX("checkbox", "复选"), EXTEND_MEMBER(
            "member", "选人"), EXTEND_MULTI_MEMBER("multimember", "选多人"), EXTEND_DEPARTMENT("department", "选部门"), EXTEND_MULTI_DEPARTMENT(
            "multidepartment", "选多部门"), EXTEND_POST("post", "选岗位"), EXTEND_MULTI_POST("multipost", "选多岗位"), EXTEND_LEVEL("level", "选职务级别"), EXTEND_MULTI_LEVEL(
            "multilevel", "选多职务级别"), EXTEND_ACCOUNT("account", "选单位"), EXTEND_MULTI_ACCOUNT("multiaccount", "选多单位"), EXTEND_DATE("date", "日期"), EXTEND_DATETIME(
            "datetime", "日期时间"), EXTEND_ATTACHMENT("attachment", "附件"), EXTEND_DOCUMENT("document", "关联文档"), EXTEND_IMAGE("image", "图片"), FLOWDEALOPITION(
            "flowdealoption", "流程处理意见"), LINE_NUMBER("linenumber", "行号"), MAP_LOCATE("maplocate", "地图定位"), MAP_MARKED("mapmarked", "地图标注"), MAP_PHOTO(
            "mapphoto", "拍照定位"), IMAGE_RADIO("imageradio", "图片单选"), IMAGE_SELECT("imageselect", "图片下拉"), CUSTOM_CONTROL("customcontrol", "自定义控件");

    /**
     * No setters: key and text keep the values given in the declaration.
     */
    private String key;
    private String text;

    private FormFieldComEnum(String key, String text) {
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
     * Exact match on key; null for an unknown or null key.
     */
    public static FormFieldComEnum getEnumByKey(String key) {
        if (key == null) {
            return null;
        }
        // Case-sensitive scan in declaration order; keys must stay unique, or only the first
        // constant with a key can be found.
        for (FormFieldComEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
