/* Stand-in for the data-service engine's mapping of one argument or attribute between the standard
 * side and the service side: only the members this module calls. */
package com.rentedex.datamagic.engine.domain.mapping;

import java.util.ArrayList;
import java.util.List;

public class ArgumentMappingConfig {

    private String argumentName;
    private String standardArgsName;
    private List<ArgumentMappingConfig> mapping = new ArrayList<ArgumentMappingConfig>();
    private List<ArgumentMappingConfig> subAttrMapping = new ArrayList<ArgumentMappingConfig>();

    public String getArgumentName() {
        return argumentName;
    }

    public void setArgumentName(String argumentName) {
        this.argumentName = argumentName;
    }

    public String getStandardArgsName() {
        return standardArgsName;
    }

    public void setStandardArgsName(String standardArgsName) {
        this.standardArgsName = standardArgsName;
    }

    public List<ArgumentMappingConfig> getMapping() {
        return mapping;
    }

    public void setMapping(List<ArgumentMappingConfig> mapping) {
        this.mapping = mapping;
    }

    public List<ArgumentMappingConfig> getSubAttrMapping() {
        return subAttrMapping;
    }

    public void setSubAttrMapping(List<ArgumentMappingConfig> subAttrMapping) {
        this.subAttrMapping = subAttrMapping;
    }

    public void addMapping(ArgumentMappingConfig child) {
        if (mapping == null) {
            mapping = new ArrayList<ArgumentMappingConfig>();
        }
        mapping.add(child);
    }
}
