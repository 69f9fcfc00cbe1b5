/* Stand-in for the data-service engine's one entry of an input guide: only the members this module
 * calls. */
package com.rentedex.datamagic.engine.domain.config;

import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntryConfigItem {

    private String name;
    private String[] inputType;
    private Map<String, Object> otherConfig;
    private List<MagicDisplay> displayName = new ArrayList<MagicDisplay>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getInputType() {
        return inputType;
    }

    public void setInputType(String[] inputType) {
        this.inputType = inputType;
    }

    public Map<String, Object> getOtherConfig() {
        return otherConfig;
    }

    public void setOtherConfig(Map<String, Object> otherConfig) {
        this.otherConfig = otherConfig;
    }

    public List<MagicDisplay> getDisplayName() {
        return displayName;
    }

    public void setDisplayName(List<MagicDisplay> displayName) {
        this.displayName = displayName;
    }

    public void addName(MagicDisplay display) {
        if (displayName == null) {
            displayName = new ArrayList<MagicDisplay>();
        }
        displayName.add(display);
    }
}
