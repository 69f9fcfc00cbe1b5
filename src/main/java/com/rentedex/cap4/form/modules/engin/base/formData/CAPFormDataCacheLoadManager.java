package com.rentedex.cap4.form.modules.engin.base.formData;

import java.util.Map;

/**
 * Loads form data records of one form version for the form data cache, and turns them into and
 * back from the map form the cache stores.
 *
 * @param <T> the record type of the form version
 */
public interface CAPFormDataCacheLoadManager<T> {

    /**
     * A record read from the database; null when there is none.
     */
    T getData(Long formDataMasterId, Long formId);

    /**
     * The record's map form (table data by table name); null for a null record.
     */
    Map<String, Object> object2JsonMap(T formDataBean);

    /**
     * The record rebuilt from its map form; null for a null map.
     */
    T jsonMap2Object(Map<String, Object> dataMap);
}
