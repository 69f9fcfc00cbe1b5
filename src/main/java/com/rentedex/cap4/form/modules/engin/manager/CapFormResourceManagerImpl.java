/*
 * Deletes the resources of one form by handing its id to the injected CAP4FormResourceDAO and
 * returning that DAO's int result unchanged.
 */
package com.rentedex.cap4.form.modules.engin.manager;

import com.rentedex.cap4.form.modules.engin.base.formBase.CAP4FormResourceDAO;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class CapFormResourceManagerImpl implements CapFormResourceManager {

    /**
     * Must be injected through the setter before deleteByFormId is called.
     */
    private CAP4FormResourceDAO cap4FormResourceDAO;

    public CAP4FormResourceDAO getCap4FormResourceDAO() {
        return cap4FormResourceDAO;
    }

    public void setCap4FormResourceDAO(CAP4FormResourceDAO cap4FormResourceDAO) {
        this.cap4FormResourceDAO = cap4FormResourceDAO;
    }

    @Override
    public int deleteByFormId(long formId) throws BusinessException {
        return cap4FormResourceDAO.delete(formId);
    }
}
