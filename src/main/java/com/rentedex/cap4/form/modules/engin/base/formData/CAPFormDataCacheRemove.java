package com.rentedex.cap4.form.modules.engin.base.formData;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that writes form data, so that CAPFormDataAspect tracks the form's tables for
 * the statements the method runs and evicts the cached form data afterwards.
 * Positions are 1-based indexes of the method's arguments.
 * <ul>
 * <li>byFormId: the whole form's cache is evicted; the form bean is the argument at formBeanPosition.</li>
 * <li>byId: the argument at dataBeanPosition holds the master id (or a list of String ids); the form
 * bean is the argument at formBeanPosition.</li>
 * <li>otherwise: the argument at dataBeanPosition is a FormDataMasterBean or a list of them.</li>
 * </ul>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CAPFormDataCacheRemove {

    /** 是否按表单删除全部缓存 */
    boolean byFormId() default false;

    /** 数据参数是否是主表数据id */
    boolean byId() default false;

    /** 数据参数的位置（从1开始） */
    int dataBeanPosition() default 1;

    /** 表单参数的位置（从1开始），-1表示没有 */
    int formBeanPosition() default -1;
}
