/* Stand-in for the data-service engine's input guide of one argument: only the members this module
 * calls. */
package com.rentedex.datamagic.engine.domain.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Holds the guide both as an object and as its JSON text, so that a guide read back from stored JSON
 * (where only the base type is known) is rebuilt as the kind of guide it was written as.
 */
public class ArgsConfigGuide {

    private String argsName;
    private ConfigAnnotation guide;
    private String guideStr;

    public String getArgsName() {
        return argsName;
    }

    public void setArgsName(String argsName) {
        this.argsName = argsName;
    }

    /** The guide; rebuilt from the stored text as an entry or enumeration guide when needed. */
    public ConfigAnnotation getGuide() {
        if ((guide == null || guide.getClass() == ConfigAnnotation.class) && guideStr != null && !guideStr.trim().isEmpty()) {
            guide = parse(guideStr);
        }
        return guide;
    }

    public void setGuide(ConfigAnnotation guide) {
        this.guide = guide;
        if (guide != null && guide.getClass() != ConfigAnnotation.class) {
            this.guideStr = JSON.toJSONString(guide);
        }
    }

    /** The guide as JSON text. */
    public String getGuideStr() {
        if (guideStr == null && guide != null) {
            guideStr = JSON.toJSONString(guide);
        }
        return guideStr;
    }

    public void setGuideStr(String guideStr) {
        this.guideStr = guideStr;
        if (guide != null && guide.getClass() == ConfigAnnotation.class) {
            guide = null;
        }
    }

    private static ConfigAnnotation parse(String text) {
        JSONObject json = JSON.parseObject(text);
        if (json == null) {
            return null;
        }
        if (ConfigAnnotation.TYPE_ENUM.equals(json.getString("annotationType"))) {
            return json.toJavaObject(EnumAnnotation.class);
        }
        return json.toJavaObject(EntryAnnotation.class);
    }
}
