package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * Base of the app module export managers. A module keeps the steps it takes no share in, which
 * have nothing to do for it: no data of its own in the package (exportData, importData), nothing
 * to bring up to date after the other modules (refreshImportInfo), nothing saved of its own
 * (saveImportData, rollBackImportData), no organisation entities (redirectBusiness,
 * mergeRedirectData, finalSaveRedirectData) or nothing left to remove on cancel (clearBusinessData).
 */
public abstract class AbstractBusinessModuleExportManager implements BusinessModuleExportManager {

    /**
     * Subclasses override only the steps they take part in; every step left here returns at once,
     * without touching the bean, the maps or the lists.
     */
    @Override
    public void exportData(BusinessDataBean businessDataBean, Map<String, Object> rootMap) throws BusinessException {
        // this module puts no data of its own into the package
    }

    @Override
    public void importData(BusinessDataBean businessDataBean, Map<String, Object> dataMap) throws BusinessException {
        // this module reads no data of its own from the package
    }

    @Override
    public void refreshImportInfo(BusinessDataBean businessDataBean) throws BusinessException {
        // this module's imported data names nothing the other modules change
    }

    /**
     * Adds nothing to directSaveList, so a module keeping this default puts no rows into the batch
     * save.
     */
    @Override
    public void saveImportData(BusinessDataBean businessDataBean, List directSaveList) throws BusinessException {
        // this module saves nothing of its own
    }

    /**
     * Adds nothing to directDeleteList, so the batch delete removes no rows for this module.
     */
    @Override
    public void rollBackImportData(BusinessDataBean businessDataBean, List directDeleteList) throws BusinessException {
        // this module saved nothing of its own, so there is nothing to undo
    }

    @Override
    public void redirectBusiness(BusinessRedirectDataBean businessRedirectDataBean, BusinessDataBean businessDataBean)
            throws BusinessException {
        // this module names no organisation entities
    }

    @Override
    public void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, BizConfigBean bizConfigBean)
            throws BusinessException {
        // this module names no organisation entities
    }

    @Override
    public void finalSaveRedirectData(BizConfigBean bizConfigBean) throws BusinessException {
        // this module has no re-mapped data to save
    }

    /**
     * Declares no BusinessException, unlike the other steps, so an override cannot throw a checked
     * exception while an install is cancelled.
     */
    @Override
    public void clearBusinessData(BizConfigBean bizConfigBean) {
        // this module installed nothing that outlives a cancelled install
    }
}
