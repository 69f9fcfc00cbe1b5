/* Stand-in for the platform's engine-neutral form holder: only the members this module calls. */
package com.rentedex.ctp.cap.api.bean;

import com.rentedex.ctp.cap.api.constant.CAPFormEnum;

/** A form of either engine: the engine's own form definition and which engine it belongs to. */
public class CAPFormBean {

    private final Object inputFormBean;
    private final CAPFormEnum.FormVersion formVersion;

    /** A form of the CAP4 engine. */
    public CAPFormBean(com.rentedex.cap4.form.bean.FormBean formBean) {
        this.inputFormBean = formBean;
        this.formVersion = CAPFormEnum.FormVersion.FOUR;
    }

    /** A form of the older (CAP3) engine. */
    public CAPFormBean(com.rentedex.ctp.form.bean.FormBean formBean) {
        this.inputFormBean = formBean;
        this.formVersion = CAPFormEnum.FormVersion.THREE;
    }

    public CAPFormEnum.FormVersion getFormVersion() {
        return formVersion;
    }

    /** The engine's own form definition this holder was made from. */
    public Object getInputFormBean() {
        return inputFormBean;
    }
}
