package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.component.FormCollectionSortInterface;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * One part of a form (fields, views, bind, formula conditions …) in a form or app package.
 * The form export and import run every such manager in sort order for each form.
 */
public interface BusinessFormExportManager extends FormCollectionSortInterface {

    /**
     * The key of this part in the form's package data.
     */
    String getKey();

    /**
     * Puts this part of the form into the form's package data.
     */
    void exportData(FormBean formBean, BusinessDataBean businessDataBean, Map<String, Object> formDataMap)
            throws BusinessException;

    /**
     * Reads this part of the form from the form's package data into the form being imported.
     */
    void importData(FormBean formBean, BusinessDataBean businessDataBean, Map<String, Object> dataMap)
            throws BusinessException;

    /**
     * Saves what importData kept aside for saving after the forms are saved.
     */
    void saveImportData(BusinessDataBean businessDataBean) throws BusinessException;

    /**
     * Undoes saveImportData when the import fails.
     */
    void rollBackImportData(BusinessDataBean businessDataBean) throws BusinessException;

    /**
     * Collects the organisation entities this part of the form names, for re-mapping on install.
     */
    void redirectForm(FormBean formBean, BusinessRedirectDataBean businessRedirectDataBean,
            BusinessDataBean businessDataBean) throws BusinessException;

    /**
     * Writes the re-mapped organisation entities back into this part of the form.
     */
    void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, FormBean formBean)
            throws BusinessException;

    /**
     * Writes the flow node policies chosen on install (node policy map: by flow template) into
     * this part of the installed forms.
     */
    void mergeNodePolicy(List<FormBean> formBeanList, Map<String, List<Map<String, Object>>> nodePolicyMap)
            throws BusinessException;

    /**
     * Removes what this part stored for the forms of a cancelled install.
     */
    void clearData(List<FormBean> formBeanList);
}
