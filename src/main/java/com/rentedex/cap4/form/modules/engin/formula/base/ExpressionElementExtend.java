/*
 * Registry contract for element factories. Its two maps are interface constants, so they are
 * static and shared by every implementation in the process.
 */
package com.rentedex.cap4.form.modules.engin.formula.base;

import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.HashMap;
import java.util.Map;

public interface ExpressionElementExtend {

        /**
         * 设置不同的ELEMENT实例
         */
        Map<String, Class<? extends ExpressionElement>> ELEMENT_CLASS_MAP = new HashMap<String, Class<? extends ExpressionElement>>();

        /**
         * 存放元素类型-》实例Map
         */
        Map<Class<? extends ExpressionElement>, ExpressionElement> CLASS_ELEMENT_MAP = new HashMap<Class<? extends ExpressionElement>, ExpressionElement>();

        public void addElement(String key, Class<? extends ExpressionElement> clz);

        public Class<? extends ExpressionElement> getElement(ElementParamVO vo) throws BusinessException;

        public ExpressionElement getElement(ElementParamVO vo, boolean needNew) throws BusinessException;

}
