/*
 * Collects internal provider records as maps plus one hash string, with addProvider appending
 * records one at a time.
 */
package com.rentedex.cap4.magic.business.importandexport.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MagicInternalProviderInfo extends MagicExportProviderBase{

    private List<Map<String,Object>> providers;
    private String providerHashCode;

    public List<Map<String, Object>> getProviders() {
        return providers;
    }

    public void setProviders(List<Map<String, Object>> providers) {
        this.providers = providers;
    }

    public String getProviderHashCode() {
        return providerHashCode;
    }

    public void setProviderHashCode(String providerHashCode) {
        this.providerHashCode = providerHashCode;
    }


    /**
     * The list is created on the first add, so providers stays null until a record is added or
     * set; a list given to setProviders is appended to in place.
     */
    public void addProvider(Map<String,Object> provider){
        if (providers == null){
            providers = new ArrayList<>();
        }
        providers.add(provider);
    }


}
