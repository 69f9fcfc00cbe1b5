/*
 * Holds the mappings for one method: argument mappings grouped under a string key as lists of
 * MagicMappingItem, and a flat list of result mappings. Both collections start empty rather than
 * null, but the setters can replace them with any value, including null.
 */
package com.rentedex.cap4.magic.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagicMethodMapping {

    public Map<String, List<MagicMappingItem>> getArgsMapping() {
        return argsMapping;
    }

    public void setArgsMapping(Map<String, List<MagicMappingItem>> argsMapping) {
        this.argsMapping = argsMapping;
    }

    public List<MagicMappingItem> getResultMapping() {
        return resultMapping;
    }

    public void setResultMapping(List<MagicMappingItem> resultMapping) {
        this.resultMapping = resultMapping;
    }

    private Map<String, List<MagicMappingItem>> argsMapping = new HashMap<>();

    private List<MagicMappingItem> resultMapping = new ArrayList<>();

    private String methodName;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }


}
