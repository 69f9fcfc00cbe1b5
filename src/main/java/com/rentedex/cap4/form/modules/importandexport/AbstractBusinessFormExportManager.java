package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * Base of the form part export managers. The steps a part takes no share in are steps with
 * nothing to do for that part: a part with nothing saved after the forms (saveImportData,
 * rollBackImportData) or naming no organisation entities (redirectForm, mergeRedirectData) keeps
 * these.
 */
public abstract class AbstractBusinessFormExportManager implements BusinessFormExportManager {

    /**
     * A part that saves data here should also override rollBackImportData, so that the same data
     * can be undone.
     */
    @Override
    public void saveImportData(BusinessDataBean businessDataBean) throws BusinessException {
        // this part keeps nothing aside to save after the forms
    }

    @Override
    public void rollBackImportData(BusinessDataBean businessDataBean) throws BusinessException {
        // this part saved nothing of its own, so there is nothing to undo
    }

    /**
     * A part that names organisation entities overrides this and mergeRedirectData together. One
     * records the missing entities and the other merges the chosen replacements back.
     */
    @Override
    public void redirectForm(FormBean formBean, BusinessRedirectDataBean businessRedirectDataBean,
            BusinessDataBean businessDataBean) throws BusinessException {
        // this part names no organisation entities
    }

    @Override
    public void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, FormBean formBean)
            throws BusinessException {
        // this part names no organisation entities
    }

    /**
     * Only parts that hold flow node policies need to merge them.
     */
    @Override
    public void mergeNodePolicy(List<FormBean> formBeanList, Map<String, List<Map<String, Object>>> nodePolicyMap)
            throws BusinessException {
        // this part holds no flow node policies
    }

    /**
     * Unlike the other steps, this one declares no exception, so an override must handle its own
     * failures.
     */
    @Override
    public void clearData(List<FormBean> formBeanList) {
        // this part stores nothing outside the form definition, which the form step removes
    }
}
