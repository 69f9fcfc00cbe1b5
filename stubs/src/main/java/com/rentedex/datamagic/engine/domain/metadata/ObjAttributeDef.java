/* Stand-in for the data-service engine's metadata attribute definition: only the members this
 * module calls. */
package com.rentedex.datamagic.engine.domain.metadata;

import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import java.util.ArrayList;
import java.util.List;

public class ObjAttributeDef {

    private String name;
    private String type;
    private String limitConfig;
    private List<MagicDisplay> displayName = new ArrayList<MagicDisplay>();
    private List<ObjAttributeDef> subAtts = new ArrayList<ObjAttributeDef>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLimitConfig() {
        return limitConfig;
    }

    public void setLimitConfig(String limitConfig) {
        this.limitConfig = limitConfig;
    }

    public List<MagicDisplay> getDisplayName() {
        return displayName;
    }

    public void setDisplayName(List<MagicDisplay> displayName) {
        this.displayName = displayName;
    }

    public List<ObjAttributeDef> getSubAtts() {
        return subAtts;
    }

    public void setSubAtts(List<ObjAttributeDef> subAtts) {
        this.subAtts = subAtts;
    }

    public void addName(MagicDisplay display) {
        if (displayName == null) {
            displayName = new ArrayList<MagicDisplay>();
        }
        displayName.add(display);
    }
}
