/* Stand-in for the platform's older form engine sub-table record: only the members this module calls. */
package com.rentedex.ctp.form.bean;

import java.util.Map;

public class FormDataSubBean extends FormDataBean {

    private static final long serialVersionUID = 1L;

    private transient FormDataMasterBean masterBean;
    private boolean isNew;

    public FormDataSubBean() {
    }

    /** A sub record of the master record, in the given sub table; flags[0] marks a new record. */
    public FormDataSubBean(Map<String, Object> values, FormTableBean formTable, FormDataMasterBean masterBean, boolean[] flags) {
        super(values, formTable);
        this.masterBean = masterBean;
        this.isNew = flags != null && flags.length > 0 && flags[0];
        if (masterBean != null && getFieldValue("formmain_id") == null) {
            addFieldValue("formmain_id", masterBean.getId());
        }
    }

    /** A new sub record (new id) of the master record, in the given sub table, made under the given operation. */
    public FormDataSubBean(FormAuthViewBean authViewBean, FormTableBean formTable, FormDataMasterBean masterBean, boolean isNew) {
        this(new java.util.HashMap<String, Object>(), formTable, masterBean, new boolean[] { isNew });
        setId(com.rentedex.ctp.util.UUIDLong.longUUID());
    }

    public FormDataMasterBean getMasterBean() {
        return masterBean;
    }

    public boolean isNew() {
        return isNew;
    }
}
