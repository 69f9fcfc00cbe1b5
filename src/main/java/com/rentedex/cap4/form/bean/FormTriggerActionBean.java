/*
 * Holds one action of a trigger: an id, name and type, an ordered parameter map, and an optional
 * relation condition with its target-to-source field pairs. The add-sub-row, no-match-warning and
 * regeneration flags have typed accessors, but these read and write the same parameter map under
 * ActionParam keys. A flag set through setAddSlaveRow is therefore what getParam returns for that
 * key, and what the owning trigger encodes when it stores the action. intParam accepts a flag in
 * any form JSON gives back: boolean, number or string. The owning trigger is transient, so it is
 * null after Java deserialization.
 */
package com.rentedex.cap4.form.bean;

import com.rentedex.cap4.form.bean.FormTriggerBean.ActionParam;
import com.rentedex.ctp.util.UUIDLong;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One action of a trigger (type: FormTriggerBean.TriggerType key): its parameters (templates,
 * fill-back mappings, receivers … by FormTriggerBean.ActionParam key) and, for actions that work on
 * existing data, the condition that finds that data.
 */
public class FormTriggerActionBean implements Serializable {

    private static final long serialVersionUID = -5232745017346612650L;

    private Long id;
    private String name;
    private String type;
    /**
     * LinkedHashMap keeps parameters in insertion order. The trigger's encodeParams and
     * decodeParams also build LinkedHashMaps, so that order survives a store-and-load round trip.
     */
    private Map<String, Object> param = new LinkedHashMap<String, Object>();
    private FormTriggerConditionBean relationCondition;
    private Map<String, String> relationConditionMap = new HashMap<String, String>();
    /**
     * Transient: an action read back by Java deserialization has no owning trigger until
     * setFormTriggerBean is called.
     */
    private transient FormTriggerBean formTriggerBean;

    public FormTriggerActionBean() {
    }

    public FormTriggerActionBean(FormTriggerBean formTriggerBean) {
        this.formTriggerBean = formTriggerBean;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Assigns a new id from UUIDLong.longUUID only when the id is null or 0. An action that
     * already has an id keeps it across repeated saves.
     */
    public void setIdIfNew() {
        if (id == null || id.longValue() == 0L) {
            id = UUIDLong.longUUID();
        }
    }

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

    public FormTriggerBean getFormTriggerBean() {
        return formTriggerBean;
    }

    public void setFormTriggerBean(FormTriggerBean formTriggerBean) {
        this.formTriggerBean = formTriggerBean;
    }

    /** All parameters by key. */
    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        // A null map becomes an empty LinkedHashMap, so getParam(key), addParam and the flag
        // accessors never meet a null map.
        this.param = param == null ? new LinkedHashMap<String, Object>() : param;
    }

    /** One parameter (null when unset). */
    public Object getParam(String key) {
        return param.get(key);
    }

    public void addParam(String key, Object value) {
        param.put(key, value);
    }

    public FormTriggerConditionBean getRelationCondition() {
        return relationCondition;
    }

    public void setRelationCondition(FormTriggerConditionBean relationCondition) {
        this.relationCondition = relationCondition;
    }

    /** The field pairs of the relation condition (target field -> source field). */
    public Map<String, String> getRelationConditionMap() {
        return relationConditionMap;
    }

    public void setRelationConditionMap(Map<String, String> relationConditionMap) {
        // A null map becomes an empty map, so callers can iterate the relation pairs without a
        // null check.
        this.relationConditionMap = relationConditionMap == null ? new HashMap<String, String>() : relationConditionMap;
    }

    /**
     * Reads a flag parameter as an int. Null gives 0, Boolean true gives 1 and false gives 0, and
     * a Number gives its int value (2.7 gives 2). A string is trimmed first: any case of "true"
     * gives 1, an integer text is parsed (" 1 " gives 1), and anything else ("yes", "false") gives
     * 0.
     */
    private int intParam(ActionParam p) {
        Object v = param.get(p.getKey());
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        String s = String.valueOf(v).trim();
        if ("true".equalsIgnoreCase(s)) {
            return 1;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether the action adds sub rows to the target record (1) or not (0). */
    public int getAddSlaveRow() {
        return intParam(ActionParam.AddSlaveRow);
    }

    public void setAddSlaveRow(int addSlaveRow) {
        // Stores an Integer under the key, which getAddSlaveRow reads back through the Number
        // branch of intParam.
        param.put(ActionParam.AddSlaveRow.getKey(), addSlaveRow);
    }

    public boolean needAddSlaveRow() {
        // Only exactly 1 counts as set; a stored 2 reads as false even though it is non-zero.
        return getAddSlaveRow() == 1;
    }

    /** Whether the action warns when no target data matches (1) or not (0). */
    public int getNoMatchDataWarn() {
        return intParam(ActionParam.NoMatchDataWarn);
    }

    public void setNoMatchDataWarn(int noMatchDataWarn) {
        param.put(ActionParam.NoMatchDataWarn.getKey(), noMatchDataWarn);
    }

    /**
     * The boolean form stores 1 or 0, so both overloads leave an Integer in the map.
     */
    public void setNoMatchDataWarn(boolean noMatchDataWarn) {
        setNoMatchDataWarn(noMatchDataWarn ? 1 : 0);
    }

    public boolean isNoMatchDataWarn() {
        return getNoMatchDataWarn() == 1;
    }

    /**
     * Same answer as isNoMatchDataWarn; both read the one parameter.
     */
    public boolean needNoDataWarn() {
        return isNoMatchDataWarn();
    }

    /** Whether a distribution creates its data again each time (1) or only once (0). */
    public int getRegeneration() {
        return intParam(ActionParam.Regeneration);
    }

    public void setRegeneration(int regeneration) {
        param.put(ActionParam.Regeneration.getKey(), regeneration);
    }

    public boolean needRegeneration() {
        return getRegeneration() == 1;
    }

    /** The fields whose values the action reserves (withholds) in the target. */
    @SuppressWarnings("unchecked")
    public List<SimpleObjectBean> getWithHoldingFields() {
        // A missing or non-List value gives a new empty list that is not put into the map, so
        // adding to it changes nothing stored. A stored List is returned as it is, and its element
        // type is not checked.
        Object v = param.get(ActionParam.WithHoldingFields.getKey());
        if (v instanceof List) {
            return (List<SimpleObjectBean>) v;
        }
        return new ArrayList<SimpleObjectBean>();
    }

    public boolean isWithHolding() {
        return !getWithHoldingFields().isEmpty();
    }
}
