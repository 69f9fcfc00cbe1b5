package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.component.FormCollectionSortInterface;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * One module of an app (app config, forms, relations, maps, portal, reports, data services) in an
 * app package. Export, import and install run every such manager in sort order.
 */
public interface BusinessModuleExportManager extends FormCollectionSortInterface {

    /**
     * Puts this module's data into the package's root data.
     */
    void exportData(BusinessDataBean businessDataBean, Map<String, Object> rootMap) throws BusinessException;

    /**
     * Reads this module's data from the package's root data.
     */
    void importData(BusinessDataBean businessDataBean, Map<String, Object> dataMap) throws BusinessException;

    /**
     * After every module has imported: brings this module's imported data up to date with what the
     * other modules imported (new ids and the like).
     */
    void refreshImportInfo(BusinessDataBean businessDataBean) throws BusinessException;

    /**
     * Saves this module's imported data; rows to be saved in one batch go to directSaveList.
     */
    void saveImportData(BusinessDataBean businessDataBean, List directSaveList) throws BusinessException;

    /**
     * Undoes saveImportData when the import fails; rows to be deleted in one batch go to
     * directDeleteList.
     */
    void rollBackImportData(BusinessDataBean businessDataBean, List directDeleteList) throws BusinessException;

    /**
     * Collects the organisation entities this module names, for re-mapping on install.
     */
    void redirectBusiness(BusinessRedirectDataBean businessRedirectDataBean, BusinessDataBean businessDataBean)
            throws BusinessException;

    /**
     * Writes the re-mapped organisation entities back into this module's data.
     */
    void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, BizConfigBean bizConfigBean)
            throws BusinessException;

    /**
     * Saves this module's re-mapped data at the end of the install.
     */
    void finalSaveRedirectData(BizConfigBean bizConfigBean) throws BusinessException;

    /**
     * Removes what this module installed, when the install is cancelled.
     */
    void clearBusinessData(BizConfigBean bizConfigBean);
}
