/*
 * Event built from a source object that also carries a form definition id; the id stays null until
 * setFormDefinitionId is called after construction.
 */
package com.rentedex.cap4.form.modules.event;

import com.rentedex.ctp.event.Event;

/**
 * Description：流程内对外界列表的数据处理
 */

public class FlowFormSaveAllEvent extends Event {

    private static final long serialVersionUID = -4374422573342745415L;

    private Long formDefinitionId;

    public FlowFormSaveAllEvent(Object source) {
        super(source);
    }

    public Long getFormDefinitionId() {
        return formDefinitionId;
    }

    public void setFormDefinitionId(Long formDefinitionId) {
        this.formDefinitionId = formDefinitionId;
    }
}
