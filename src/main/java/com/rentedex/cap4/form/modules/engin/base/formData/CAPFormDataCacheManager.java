package com.rentedex.cap4.form.modules.engin.base.formData;

import com.rentedex.cap4.form.bean.FormDataMasterBean;

/**
 * The cache of form data records (a master row with its sub rows), keyed by master id. Writers
 * of form data evict the records they change (see CAPFormDataCacheRemove).
 */
public interface CAPFormDataCacheManager {

    /**
     * Builds the cache engine and takes its form data cache (at start-up).
     */
    void init() throws Exception;

    /**
     * Evicts one record.
     */
    void remove(Long formMasterId);

    /**
     * Evicts several records by master id (decimal strings).
     */
    void remove(String[] ids);

    /**
     * Evicts every cached record of a form.
     */
    void removeByFormId(Long formId);

    /**
     * A record of a form, from the cache or loaded into it; null when there is no such record.
     */
    FormDataMasterBean get4Data(Long formMasterId, Long formId);
}
