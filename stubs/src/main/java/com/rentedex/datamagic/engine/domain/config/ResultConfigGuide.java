/* Stand-in for the data-service engine's guide of a method's result entries: only the members this
 * module calls. */
package com.rentedex.datamagic.engine.domain.config;

import java.util.ArrayList;
import java.util.List;

public class ResultConfigGuide {

    private List<EntryConfigItem> configList = new ArrayList<EntryConfigItem>();

    public List<EntryConfigItem> getConfigList() {
        return configList;
    }

    public void setConfigList(List<EntryConfigItem> configList) {
        this.configList = configList;
    }

    public void addItem(EntryConfigItem item) {
        if (configList == null) {
            configList = new ArrayList<EntryConfigItem>();
        }
        configList.add(item);
    }
}
