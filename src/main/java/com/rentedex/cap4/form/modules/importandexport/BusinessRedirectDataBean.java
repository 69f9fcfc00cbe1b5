package com.rentedex.cap4.form.modules.importandexport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a business import has to redirect: for each missing organisation value (key: type and
 * shown name) the places it is used and where, by category; the base data (enums, serial numbers)
 * and the data service results, for the redirect page.
 */
public class BusinessRedirectDataBean {

    /**
     * Insertion order is kept, so the redirects follow the order in which missing values were
     * first recorded. A key keeps every place added to it, duplicates included.
     */
    private final Map<String, List<BusinessRedirectResultBean>> resultBeans = new LinkedHashMap<String, List<BusinessRedirectResultBean>>();
    /**
     * Keyed by the same value key as resultBeans, then by category in first-recorded order.
     */
    private final Map<String, Map<String, List<Map<String, String>>>> details = new LinkedHashMap<String, Map<String, List<Map<String, String>>>>();
    private final Map<String, List<Map<String, String>>> baseData = new LinkedHashMap<String, List<Map<String, String>>>();
    private final List<Map<String, Object>> magicResultInfo = new ArrayList<Map<String, Object>>();

    /**
     * createKey joins with this, and getData splits at its first occurrence. The organisation type
     * must therefore not contain it, but the name may.
     */
    private static final String KEY_SEPARATOR = "@@@";

    /** The key of a missing value: its organisation type and its shown name ("type@@@name"). */
    public static String createKey(String orgType, String name) {
        // Example: type "Department" and name "Sales" give "Department@@@Sales". A null part is
        // joined as the text "null".
        return orgType + KEY_SEPARATOR + name;
    }

    /** Records a place the missing value is used in. */
    public void addResultBean(String key, BusinessRedirectResultBean resultBean) {
        List<BusinessRedirectResultBean> list = resultBeans.get(key);
        if (list == null) {
            list = new ArrayList<BusinessRedirectResultBean>();
            resultBeans.put(key, list);
        }
        list.add(resultBean);
    }

    /** Records a line of detail (location, item …) of the missing value for a category. */
    public void addRedirectDetail(String key, String category, Map<String, String> detail) {
        Map<String, List<Map<String, String>>> byCategory = details.get(key);
        if (byCategory == null) {
            byCategory = new LinkedHashMap<String, List<Map<String, String>>>();
            details.put(key, byCategory);
        }
        List<Map<String, String>> list = byCategory.get(category);
        if (list == null) {
            list = new ArrayList<Map<String, String>>();
            byCategory.put(category, list);
        }
        list.add(detail);
    }

    /** Records base data (enums, serial numbers) of the package shown with the redirects. */
    public void addBaseData(String type, List<Map<String, String>> data) {
        List<Map<String, String>> list = baseData.get(type);
        if (list == null) {
            list = new ArrayList<Map<String, String>>();
            baseData.put(type, list);
        }
        // A null list still creates an empty entry, so the type still appears in baseData.
        if (data != null) {
            list.addAll(data);
        }
    }

    public void addMagicResultInfo(Map<String, Object> info) {
        // Null info is dropped rather than stored.
        if (info != null) {
            magicResultInfo.add(info);
        }
    }

    /**
     * The redirect data for the page: "redirects" (one entry per missing value with its key, org
     * type, shown name, old value, places and details), "baseData" and "magic".
     */
    public Map<String, Object> getData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        List<Map<String, Object>> redirects = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, List<BusinessRedirectResultBean>> e : resultBeans.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            String key = e.getKey();
            // A key with no separator gives an empty org type and uses the whole key as the name.
            int bar = key.indexOf(KEY_SEPARATOR);
            item.put("key", key);
            item.put("orgType", bar >= 0 ? key.substring(0, bar) : "");
            item.put("name", bar >= 0 ? key.substring(bar + KEY_SEPARATOR.length()) : key);
            List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
            for (BusinessRedirectResultBean b : e.getValue()) {
                results.add(b.getJsonMap());
            }
            // Only the first recorded place supplies the old value. The list is never empty when
            // it is filled through addResultBean.
            item.put("oldValue", e.getValue().isEmpty() ? null : e.getValue().get(0).getOldValue4System());
            item.put("results", results);
            // Details of a key with no recorded place never appear, since this loop runs over
            // resultBeans only.
            Map<String, List<Map<String, String>>> d = details.get(key);
            item.put("details", d == null ? new LinkedHashMap<String, List<Map<String, String>>>() : d);
            redirects.add(item);
        }
        data.put("redirects", redirects);
        // The maps themselves are handed out, not copies, so later adds show in a result already
        // returned.
        data.put("baseData", baseData);
        data.put("magic", magicResultInfo);
        return data;
    }
}
