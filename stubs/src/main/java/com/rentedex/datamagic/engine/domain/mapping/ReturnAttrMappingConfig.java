/* Stand-in for the data-service engine's mapping of a return value's attributes: only the members
 * this module calls. */
package com.rentedex.datamagic.engine.domain.mapping;

import java.util.ArrayList;
import java.util.List;

public class ReturnAttrMappingConfig {

    private List<ArgumentMappingConfig> mapping = new ArrayList<ArgumentMappingConfig>();

    public List<ArgumentMappingConfig> getMapping() {
        return mapping;
    }

    public void setMapping(List<ArgumentMappingConfig> mapping) {
        this.mapping = mapping;
    }

    public void addMapping(ArgumentMappingConfig child) {
        if (mapping == null) {
            mapping = new ArrayList<ArgumentMappingConfig>();
        }
        mapping.add(child);
    }
}
