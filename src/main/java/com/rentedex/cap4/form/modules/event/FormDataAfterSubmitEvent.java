/*
 * Event with no payload beyond its source object, so listeners tell it apart only by its type.
 */
package com.rentedex.cap4.form.modules.event;

import com.rentedex.ctp.event.Event;

/**
 * Description：表单数据提交后的操作
 */
public class FormDataAfterSubmitEvent extends Event {

    private static final long serialVersionUID = 5794181127299300300L;

    public FormDataAfterSubmitEvent(Object source) {
        super(source);
    }
}
