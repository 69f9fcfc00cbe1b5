/* Stand-in for the data-service engine's mapping of one standard method onto a service method:
 * only the members this module calls. */
package com.rentedex.datamagic.engine.domain.mapping;

import java.util.ArrayList;
import java.util.List;

public class MethodMappingConfig {

    private String methodName;
    private String standardMethodName;
    private List<ArgumentMappingConfig> argsMapping = new ArrayList<ArgumentMappingConfig>();
    private ReturnAttrMappingConfig returnMapping;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getStandardMethodName() {
        return standardMethodName;
    }

    public void setStandardMethodName(String standardMethodName) {
        this.standardMethodName = standardMethodName;
    }

    public List<ArgumentMappingConfig> getArgsMapping() {
        return argsMapping;
    }

    public void setArgsMapping(List<ArgumentMappingConfig> argsMapping) {
        this.argsMapping = argsMapping;
    }

    public ReturnAttrMappingConfig getReturnMapping() {
        return returnMapping;
    }

    public void setReturnMapping(ReturnAttrMappingConfig returnMapping) {
        this.returnMapping = returnMapping;
    }

    public void addArgsMapping(ArgumentMappingConfig config) {
        if (argsMapping == null) {
            argsMapping = new ArrayList<ArgumentMappingConfig>();
        }
        argsMapping.add(config);
    }
}
