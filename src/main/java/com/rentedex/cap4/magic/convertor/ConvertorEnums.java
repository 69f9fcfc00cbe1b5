/*
 * Holds only the nested ErrorType enum; the private constructor keeps the outer class from being
 * instantiated.
 */
package com.rentedex.cap4.magic.convertor;

/**
 * 数据转换的枚举
 */
public class ConvertorEnums {

    /**
     * 转换错误的类型
     */
    public enum ErrorType {
        CONVERT_ERROR("数据转换错误");

        private final String text;

        ErrorType(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private ConvertorEnums() {
    }
}
