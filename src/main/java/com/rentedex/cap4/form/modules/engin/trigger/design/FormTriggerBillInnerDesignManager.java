/*
 * Trigger design manager for the form's own trigger; it inherits all map handling and only binds
 * its id, name and sort position to the BillInner trigger type.
 */
package com.rentedex.cap4.form.modules.engin.trigger.design;

import com.rentedex.cap4.form.bean.FormTriggerBean;

/**
 * 类<code>FormTriggerBillInnerDesignManager</code>
 * 在表单结构设计过程中的表单自身触发对象
 */
public class FormTriggerBillInnerDesignManager extends FormTriggerAutoBaseDesignManager {

    @Override
    public String getId() {
        return FormTriggerBean.TriggerType.BillInner.getKey();
    }

    @Override
    public String getName() {
        return FormTriggerBean.TriggerType.BillInner.getText();
    }

    /**
     * 返回表单自身操作的触发器枚举类型顺序
     *
     * @return 枚举顺序
     */
    public Integer getSort() {
        // The sort position follows the declaration order of TriggerType.
        return FormTriggerBean.TriggerType.BillInner.ordinal();
    }

}
