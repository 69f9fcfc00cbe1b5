/*
 * Redirect result for templates: reports the TEMPLATE category, and getJsonMap returns a new map
 * holding the base entries with nothing added.
 */
package com.rentedex.cap4.form.modules.importandexport;

import java.util.HashMap;
import java.util.Map;

/**
 * Description : 模板重定向结果
 */
public class BusinessRedirectResultBean4Template extends BusinessRedirectResultBean{

    public String getCategory() {
        return BusinessEnums.RedirectCategory.TEMPLATE.getKey();
    }

    @Override
    public Map<String, Object> getJsonMap() {
        Map<String, Object> result = new HashMap<>(16);
        result.putAll(super.getJsonMap());
        return result;
    }
}
