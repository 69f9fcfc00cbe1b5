/* Stand-in for the data-service engine's service method return value: only the members this module
 * calls. */
package com.rentedex.datamagic.engine.domain.service;

import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import java.util.ArrayList;
import java.util.List;

public class ReturnConfig {

    private String type;
    private String limitConfig;
    private String entityType;
    private List<MagicDisplay> des = new ArrayList<MagicDisplay>();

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

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public List<MagicDisplay> getDes() {
        return des;
    }

    public void setDes(List<MagicDisplay> des) {
        this.des = des;
    }

    public void addDes(MagicDisplay display) {
        if (des == null) {
            des = new ArrayList<MagicDisplay>();
        }
        des.add(display);
    }
}
