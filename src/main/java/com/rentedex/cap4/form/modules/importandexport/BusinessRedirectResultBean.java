package com.rentedex.cap4.form.modules.importandexport;

import java.util.HashMap;
import java.util.Map;

/**
 * One organisation value found by a business import that does not exist in this system and has to
 * be redirected to an entity of this system: where it is used and its old value.
 */
public abstract class BusinessRedirectResultBean {

    private Long sourceId;
    private String location;
    private String oldValue4Show;
    /**
     * BusinessRedirectDataBean shows this value as a redirect's "oldValue". oldValue4Show is only
     * passed through to the page.
     */
    private String oldValue4System;
    private String newValue;

    /** The kind of place the value is used in (BusinessEnums.RedirectCategory key). */
    public abstract String getCategory();

    /** The result as the redirect page shows it. */
    public Map<String, Object> getJsonMap() {
        // A new map is made on each call, so a subclass may copy it and add entries.
        Map<String, Object> result = new HashMap<String, Object>(16);
        result.put("category", getCategory());
        // The id goes out as text, and null stays null. A 64-bit id can exceed the integers
        // JavaScript numbers hold exactly.
        result.put("sourceId", sourceId == null ? null : String.valueOf(sourceId));
        result.put("location", location);
        result.put("oldValue4Show", oldValue4Show);
        result.put("oldValue4System", oldValue4System);
        result.put("newValue", newValue);
        return result;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOldValue4Show() {
        return oldValue4Show;
    }

    public void setOldValue4Show(String oldValue4Show) {
        this.oldValue4Show = oldValue4Show;
    }

    public String getOldValue4System() {
        return oldValue4System;
    }

    public void setOldValue4System(String oldValue4System) {
        this.oldValue4System = oldValue4System;
    }

    public String getNewValue() {
        return newValue;
    }
}
