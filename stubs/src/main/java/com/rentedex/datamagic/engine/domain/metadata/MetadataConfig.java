/* Stand-in for the data-service engine's metadata object (one generated entity class): only the
 * members this module calls. */
package com.rentedex.datamagic.engine.domain.metadata;

import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import java.util.ArrayList;
import java.util.List;

public class MetadataConfig {

    private String objName;
    private List<ObjAttributeDef> attributes = new ArrayList<ObjAttributeDef>();
    private List<MagicDisplay> displayName = new ArrayList<MagicDisplay>();

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public List<ObjAttributeDef> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<ObjAttributeDef> attributes) {
        this.attributes = attributes;
    }

    public List<MagicDisplay> getDisplayName() {
        return displayName;
    }

    public void setDisplayName(List<MagicDisplay> displayName) {
        this.displayName = displayName;
    }

    public void addAttr(ObjAttributeDef attr) {
        if (attributes == null) {
            attributes = new ArrayList<ObjAttributeDef>();
        }
        attributes.add(attr);
    }

    public void addName(MagicDisplay display) {
        if (displayName == null) {
            displayName = new ArrayList<MagicDisplay>();
        }
        displayName.add(display);
    }
}
