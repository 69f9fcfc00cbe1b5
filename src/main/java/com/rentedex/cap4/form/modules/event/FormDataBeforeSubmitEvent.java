/*
 * Payload-free event that carries just its source object and is identified by its class alone.
 */
package com.rentedex.cap4.form.modules.event;

import com.rentedex.ctp.event.Event;

/**
 * Description：表单数据提交前的操作
 */
public class FormDataBeforeSubmitEvent extends Event {

    private static final long serialVersionUID = 3094340047348255746L;

    public FormDataBeforeSubmitEvent(Object source) {
        super(source);
    }
}
