/*
 * Trigger design manager for inserting an empty row automatically; it inherits all map handling
 * and only binds its id, name and sort position to the AutoInsert trigger type.
 */
package com.rentedex.cap4.form.modules.engin.trigger.design;

import com.rentedex.cap4.form.bean.FormTriggerBean;

/**
 * 类<code>FormTriggerAutoInsertDesignManager</code>
 * 在表单业务数据录入过程中的自动插入空行
 * <p/>
 * 补上接口定义的方法，主要用来区分触发器的类别
 */
public class FormTriggerAutoInsertDesignManager extends FormTriggerAutoBaseDesignManager {


    @Override
    public String getId() {
        return FormTriggerBean.TriggerType.AutoInsert.getKey();
    }

    @Override
    public String getName() {
        return FormTriggerBean.TriggerType.AutoInsert.getText();
    }

    /**
     * 返回自动插入空行对象的触发器枚举类型顺序
     *
     * @return 枚举顺序
     */
    public Integer getSort() {
        // The enum ordinal is the sort key that FormTriggerDesignManagerComparator compares.
        return FormTriggerBean.TriggerType.AutoInsert.ordinal();
    }

}
