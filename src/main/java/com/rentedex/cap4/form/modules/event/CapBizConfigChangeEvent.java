/*
 * Carries the apps touched by one create, update or delete to the event listeners. The sender
 * builds it around a source object and then fills in the list and the handle type through the
 * setters.
 */
package com.rentedex.cap4.form.modules.event;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.ctp.event.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Fired after apps are created, updated or deleted (handle type "new", "update", "delete"), with
 * the apps concerned.
 */
public class CapBizConfigChangeEvent extends Event {

    private static final long serialVersionUID = -3150452519381867734L;

    /**
     * Starts as an empty list, so a reader gets null only if a sender passes null to the setter.
     * The getter hands out the list itself, so senders may also add apps to it directly.
     */
    private List<BizConfigBean> bizConfigBeanList = new ArrayList<BizConfigBean>();
    private String handleType;

    public CapBizConfigChangeEvent(Object source) {
        super(source);
    }

    public List<BizConfigBean> getBizConfigBeanList() {
        return bizConfigBeanList;
    }

    public void setBizConfigBeanList(List<BizConfigBean> bizConfigBeanList) {
        this.bizConfigBeanList = bizConfigBeanList;
    }

    public String getHandleType() {
        return handleType;
    }

    public void setHandleType(String handleType) {
        this.handleType = handleType;
    }
}
