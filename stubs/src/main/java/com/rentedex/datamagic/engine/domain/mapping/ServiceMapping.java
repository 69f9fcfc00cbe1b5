/* Stand-in for the data-service engine's mapping of a standard service onto a service: only the
 * members this module calls. */
package com.rentedex.datamagic.engine.domain.mapping;

import java.util.ArrayList;
import java.util.List;

public class ServiceMapping {

    private String mappingId;
    private String stantardBusinessId;
    private String standardVersion;
    private String servicebusinessId;
    private String serviceVersion;
    private List<MethodMappingConfig> hookList = new ArrayList<MethodMappingConfig>();

    public String getMappingId() {
        return mappingId;
    }

    public void setMappingId(String mappingId) {
        this.mappingId = mappingId;
    }

    public String getStantardBusinessId() {
        return stantardBusinessId;
    }

    public void setStantardBusinessId(String stantardBusinessId) {
        this.stantardBusinessId = stantardBusinessId;
    }

    public String getStandardVersion() {
        return standardVersion;
    }

    public void setStandardVersion(String standardVersion) {
        this.standardVersion = standardVersion;
    }

    public String getServicebusinessId() {
        return servicebusinessId;
    }

    public void setServicebusinessId(String servicebusinessId) {
        this.servicebusinessId = servicebusinessId;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public List<MethodMappingConfig> getHookList() {
        return hookList;
    }

    public void setHookList(List<MethodMappingConfig> hookList) {
        this.hookList = hookList;
    }
}
