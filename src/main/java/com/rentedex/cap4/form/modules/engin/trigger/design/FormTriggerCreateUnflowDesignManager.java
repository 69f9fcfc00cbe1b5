/*
 * Design-time manager for the trigger that creates a form without flow from another form. It binds
 * id, name and sort position to the CreateUnflow type and checks only the target form's type.
 */
package com.rentedex.cap4.form.modules.engin.trigger.design;

import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.util.Enums;

/**
 * 类<code>FormTriggerCreateUnflowDesignManager</code>
 * 在外部表单创建无流程表单触发器的设计界面部分
 */
public class FormTriggerCreateUnflowDesignManager extends FormTriggerOuterDesignManager {

    public String getId() {
        return FormTriggerBean.TriggerType.CreateUnflow.getKey();
    }

    @Override
    public String getName() {
        return FormTriggerBean.TriggerType.CreateUnflow.getText();
    }

    /**
     * 返回创建无流程表单的触发器枚举类型顺序
     *
     * @return 枚举顺序
     */
    public Integer getSort() {
        return FormTriggerBean.TriggerType.CreateUnflow.ordinal();
    }


    public boolean canUse4FormType(Enums.FormType sourceType, Enums.FormType targetType) {
        // The source type is not checked; the trigger is offered only when the target is
        // unFlowForm.
        return targetType == Enums.FormType.unFlowForm;
    }
}
