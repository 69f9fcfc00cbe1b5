package com.rentedex.cap4.magic.convertor;

/**
 * 数据转换的枚举
 */
public class ConvertorEnums {

    /**
     * 转换错误的类型
     */
    public enum ErrorType {
        CONVERT_ERROR("convert_error", "数据转换错误"),
        TYPE_MISMATCH("type_mismatch", "数据类型不匹配"),
        VALUE_NOT_FOUND("value_not_found", "找不到对应的值");

        private final String key;
        private final String text;

        ErrorType(String key, String text) {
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

    private ConvertorEnums() {
    }
}
