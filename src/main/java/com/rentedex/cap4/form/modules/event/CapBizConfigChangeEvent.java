package com.rentedex.cap4.form.modules.event;

import java.util.ArrayList;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import java.util.List;

public class CapBizConfigChangeEvent {

    private List<BizConfigBean> bizConfigBeanList = new ArrayList<BizConfigBean>();
    private String handleType;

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
