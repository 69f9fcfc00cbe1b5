package com.rentedex.cap4.form.bean;

import com.rentedex.ctp.util.UUIDLong;

import java.util.HashMap;
import java.util.Map;

/**
 * Working state for saving a form as another form. The old-to-new id map makes every reference to
 * one old id get the same new id.
 */
public class FormSaveAsBean {

    private Map<String, String> htTable = new HashMap<String, String>();
    private Map<String, String> htAuthView = new HashMap<String, String>();
    private Map<String, String> oldAndNewStringMap = new HashMap<String, String>();
    private FormBean oldFormBean;
    private Map<Long, Long> old2NewIdMap = new HashMap<Long, Long>();

    public Map<String, String> getHtTable() {
        return htTable;
    }

    public Map<String, String> getHtAuthView() {
        return htAuthView;
    }

    public Map<String, String> getOldAndNewStringMap() {
        return oldAndNewStringMap;
    }

    public FormBean getOldFormBean() {
        return oldFormBean;
    }

    public void setOldFormBean(FormBean oldFormBean) {
        this.oldFormBean = oldFormBean;
    }

    public Map<Long, Long> getOld2NewIdMap() {
        return old2NewIdMap;
    }

    /** A new id for an old id of the form being saved as another form; the same for the same old id. */
    public Long genNewIdByOldId(Long oldId) {
        if (oldId == null) {
            return null;
        }
        Long newId = old2NewIdMap.get(oldId);
        if (newId == null) {
            newId = UUIDLong.longUUID();
            old2NewIdMap.put(oldId, newId);
        }
        return newId;
    }

    /** The new id given to an old id, or the old id when none was given. */
    public Long getNewIdByOldId(Long oldId) {
        // A null old id, or one never mapped, is returned unchanged, so ids outside the copied
        // form keep their value.
        Long newId = oldId == null ? null : old2NewIdMap.get(oldId);
        return newId == null ? oldId : newId;
    }

    /** The old id a new id was given for, or null. */
    public Long getOldIdByNewId(Long newId) {
        // This is a linear scan of the values. If two old ids were mapped to one new id through
        // addOldAndNewIdMap, the first entry the iteration meets is returned.
        for (Map.Entry<Long, Long> e : old2NewIdMap.entrySet()) {
            if (e.getValue().equals(newId)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Overwrites any id genNewIdByOldId gave before, so later lookups of the old id return this
     * one.
     */
    public void addOldAndNewIdMap(Long oldId, Long newId) {
        old2NewIdMap.put(oldId, newId);
    }
}
