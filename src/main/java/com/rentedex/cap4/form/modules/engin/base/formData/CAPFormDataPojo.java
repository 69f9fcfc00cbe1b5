/*
 * Wraps one form data bean of either version as a cache entry, giving it a sign and a secondary id
 * of its form id, and records whether the bean was rebuilt from a cached string.
 */
package com.rentedex.cap4.form.modules.engin.base.formData;

import com.rentedex.cap4.cache.inf.ICacheObjId2;
import com.rentedex.cap4.form.bean.FormDataMasterBean;

/**
 * 数据包装类
 * ICacheObjId2方便失效使用
 */
public class CAPFormDataPojo<T> implements ICacheObjId2 {

    // 开始运行时间
    private static final long currentTime = System.currentTimeMillis();
    // 数据信息
    private T dataBean;
    // 是否是新加载的
    private boolean loadByNew = false;

    @Override
    public String getSign() {
        // The sign is the time this class was loaded, so every instance in one process shares it
        // and it changes only after a restart.
        return String.valueOf(currentTime);
    }

    @Override
    public String getId2() {
        Long formId = null;
        if (dataBean != null) {
            if(isCAP4()){
                // Beans of version FOUR expose formTable as a field; for both types the result is
                // the form id as a string, or null when the bean or the id is null.
                formId = ((FormDataMasterBean)dataBean).formTable.getFormId();
            }else{
                formId = ((com.rentedex.ctp.form.bean.FormDataMasterBean)dataBean).getFormTable().getFormId();
            }
        }
        return formId != null ? String.valueOf(formId) : null;
    }

    public boolean isCAP4() {
        // A null bean counts as not version FOUR.
        return getDataBean() != null && dataBean instanceof FormDataMasterBean;
    }

    public T getDataBean() {
        return dataBean;
    }

    public void setDataBean(T dataBean) {
        this.dataBean = dataBean;
    }

    public boolean getLoadByNew() {
        return loadByNew;
    }

    public void setLoadByNew(boolean loadByNew) {
        this.loadByNew = loadByNew;
    }
}
