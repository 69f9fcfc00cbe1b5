/*
 * Design-time manager for the trigger that starts a flow from another form. It binds id, name and
 * sort position to the CreateFlow type and accepts any source form whose target is a flow form.
 */
package com.rentedex.cap4.form.modules.engin.trigger.design;

import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.util.Enums;

/**
 * 类<code>FormTriggerCreateFlowDesignManager</code>
 * 在外部表单发起流程触发器的设计界面部分
 */
public class FormTriggerCreateFlowDesignManager extends FormTriggerOuterDesignManager {

    public String getId() {
        return FormTriggerBean.TriggerType.CreateFlow.getKey();
    }

    @Override
    public String getName() {
        return FormTriggerBean.TriggerType.CreateFlow.getText();
    }

    /**
     * 返回创建流程表单的触发器枚举类型顺序
     *
     * @return 枚举顺序
     */
    public Integer getSort() {
        return FormTriggerBean.TriggerType.CreateFlow.ordinal();
    }

    public boolean canUse4FormType(Enums.FormType sourceType, Enums.FormType targetType) {
        // The source type is not checked; only processesForm targets qualify.
        return targetType == Enums.FormType.processesForm;
    }
}
