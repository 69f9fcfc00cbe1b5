/*
 * Redirect result for reports: reports the REPORT category, and getJsonMap returns a new map
 * holding the base entries with nothing added.
 */
package com.rentedex.cap4.form.modules.importandexport;

import java.util.HashMap;
import java.util.Map;

/**
 * Description : 报表重定向结果
 */
public class BusinessRedirectResultBean4Report extends BusinessRedirectResultBean {

    /**
     * Fixes the serialization id of this class.
     */
    private static final long serialVersionUID = 822667635011624135L;

    public String getCategory() {
        return BusinessEnums.RedirectCategory.REPORT.getKey();
    }

    @Override
    public Map<String, Object> getJsonMap() {
        Map<String, Object> result = new HashMap<>(16);
        result.putAll(super.getJsonMap());
        return result;
    }
}
