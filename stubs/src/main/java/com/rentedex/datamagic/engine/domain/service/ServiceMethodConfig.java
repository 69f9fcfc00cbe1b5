/* Stand-in for the data-service engine's service method: only the members this module calls. */
package com.rentedex.datamagic.engine.domain.service;

import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import com.rentedex.datamagic.engine.domain.config.ArgsConfigGuide;
import com.rentedex.datamagic.engine.domain.config.ResultConfigGuide;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceMethodConfig {

    private String methodName;
    private String serviceType;
    private List<ServiceArgumentConfig> argsConfig = new ArrayList<ServiceArgumentConfig>();
    private ReturnConfig returnConfig;
    private List<ArgsConfigGuide> argsConfigGuide = new ArrayList<ArgsConfigGuide>();
    private ResultConfigGuide resultConfigGuide;
    private List<MagicDisplay> displayName = new ArrayList<MagicDisplay>();
    private List<MagicDisplay> des = new ArrayList<MagicDisplay>();
    private Map<String, Object> otherAttr = new HashMap<String, Object>();

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public List<ServiceArgumentConfig> getArgsConfig() {
        return argsConfig;
    }

    public void setArgsConfig(List<ServiceArgumentConfig> argsConfig) {
        this.argsConfig = argsConfig;
    }

    public ReturnConfig getReturnConfig() {
        return returnConfig;
    }

    public void setReturnConfig(ReturnConfig returnConfig) {
        this.returnConfig = returnConfig;
    }

    public List<ArgsConfigGuide> getArgsConfigGuide() {
        return argsConfigGuide;
    }

    public void setArgsConfigGuide(List<ArgsConfigGuide> argsConfigGuide) {
        this.argsConfigGuide = argsConfigGuide;
    }

    public ResultConfigGuide getResultConfigGuide() {
        return resultConfigGuide;
    }

    public void setResultConfigGuide(ResultConfigGuide resultConfigGuide) {
        this.resultConfigGuide = resultConfigGuide;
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

    public Map<String, Object> getOtherAttr() {
        return otherAttr;
    }

    public void setOtherAttr(Map<String, Object> otherAttr) {
        this.otherAttr = otherAttr;
    }

    public void addArgumentConfig(ServiceArgumentConfig config) {
        if (argsConfig == null) {
            argsConfig = new ArrayList<ServiceArgumentConfig>();
        }
        argsConfig.add(config);
    }

    public void addArgumentConfigGuide(ArgsConfigGuide guide) {
        if (argsConfigGuide == null) {
            argsConfigGuide = new ArrayList<ArgsConfigGuide>();
        }
        argsConfigGuide.add(guide);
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

    public void addOtherAttr(String key, Object value) {
        if (otherAttr == null) {
            otherAttr = new HashMap<String, Object>();
        }
        otherAttr.put(key, value);
    }

    public Object getOtherAttr(String key) {
        return otherAttr == null ? null : otherAttr.get(key);
    }
}
