/*
 * Looks up, deletes and updates form definitions by passing each call straight to an injected
 * CAP4FormDefinitionDAO, with no checks or changes of its own. Every method dereferences the DAO
 * field, so the setter must run before any of them is called.
 */
package com.rentedex.cap4.form.modules.engin.manager;

import com.rentedex.cap4.form.modules.engin.base.formBase.CAP4FormDefinitionDAO;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * <p>Title       : 表单定义Manager接口的实现</p>
 */
public class CapFormDefinitionManagerImpl implements CapFormDefinitionManager {
    /**
     * Stays null until setCap4FormDefinitionDAO is called, so a manager method called before
     * injection throws NullPointerException.
     */
    private CAP4FormDefinitionDAO cap4FormDefinitionDAO;

    public CAP4FormDefinitionDAO getCap4FormDefinitionDAO() {
        return cap4FormDefinitionDAO;
    }

    public void setCap4FormDefinitionDAO(CAP4FormDefinitionDAO cap4FormDefinitionDAO) {
        this.cap4FormDefinitionDAO = cap4FormDefinitionDAO;
    }

	@Override
	public CAPFormDefinition selectById(long id) throws BusinessException {
		return cap4FormDefinitionDAO.selectById(id);
	}

	@Override
	public void delete(List<CAPFormDefinition> formDefinitionList)
			throws BusinessException {
		cap4FormDefinitionDAO.delete(formDefinitionList);
	}

	@Override
	public void delete(CAPFormDefinition formDefinition) throws BusinessException {
		cap4FormDefinitionDAO.delete(formDefinition);
	}

	@Override
	public void update(CAPFormDefinition formDefinition) throws BusinessException {
		cap4FormDefinitionDAO.update(formDefinition);
	}
}
