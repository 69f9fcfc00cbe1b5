package com.rentedex.cap4.form.modules.importandexport;

import java.util.HashMap;
import java.util.Map;

/**
 * Description : 业务关系重定向结果
 */
public class BusinessRedirectResultBean4BusinessRelation extends BusinessRedirectResultBean {

    /**
     * Business relations (relations and triggers) share the FORM category with forms.
     */
    public String getCategory() {
        return BusinessEnums.RedirectCategory.FORM.getKey();
    }

    @Override
    public Map<String, Object> getJsonMap() {
        Map<String, Object> result = new HashMap<>(16);
        result.putAll(super.getJsonMap());
        // The flag is the string "true", not a boolean. It sets these results apart from forms
        // within the shared FORM category.
        result.put("businessRelation", "true");
        return result;
    }
}
