/* Stand-in for the platform's form owner manager: only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.manager;

import com.rentedex.ctp.form.modules.engin.base.formBase.FormOwnerDAO;

public class FormOwnerManager {

    private FormOwnerDAO formOwnerDAO;

    public void setFormOwnerDAO(FormOwnerDAO formOwnerDAO) {
        this.formOwnerDAO = formOwnerDAO;
    }

    /** Deletes the owner rows of a deleted form. */
    public void deleteOwnerByFormId(Long formId) {
        formOwnerDAO.delete(formId);
    }
}
