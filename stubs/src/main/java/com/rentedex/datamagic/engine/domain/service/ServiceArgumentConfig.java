/* Stand-in for the data-service engine's service method argument: only the members this module
 * calls. */
package com.rentedex.datamagic.engine.domain.service;

import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import java.util.ArrayList;
import java.util.List;

public class ServiceArgumentConfig {

    private String argsName;
    private String type;
    private String limitConfig;
    private List<MagicDisplay> displayName = new ArrayList<MagicDisplay>();
    private List<MagicDisplay> des = new ArrayList<MagicDisplay>();

    public String getArgsName() {
        return argsName;
    }

    public void setArgsName(String argsName) {
        this.argsName = argsName;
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

    public List<MagicDisplay> getDes() {
        return des;
    }

    public void setDes(List<MagicDisplay> des) {
        this.des = des;
    }

    public void addName(MagicDisplay display) {
        if (displayName == null) {
            displayName = new ArrayList<MagicDisplay>();
        }
        displayName.add(display);
    }

    public void addDes(MagicDisplay display) {
        if (des == null) {
            des = new ArrayList<MagicDisplay>();
        }
        des.add(display);
    }
}
