/* Stand-in for the data-service engine's input guide listing entries to choose from: only the
 * members this module calls. */
package com.rentedex.datamagic.engine.domain.config;

import java.util.ArrayList;
import java.util.List;

public class EntryAnnotation extends ConfigAnnotation {

    private List<EntryConfigItem> configList;

    public List<EntryConfigItem> getConfigList() {
        return configList;
    }

    public void setConfigList(List<EntryConfigItem> configList) {
        this.configList = configList;
    }

    public EntryAnnotation() {
        super(TYPE_ENTRY);
    }

    public void addItem(EntryConfigItem item) {
        if (configList == null) {
            configList = new ArrayList<EntryConfigItem>();
        }
        configList.add(item);
    }
}
