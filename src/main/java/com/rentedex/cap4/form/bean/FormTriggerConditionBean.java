/*
 * Holds one trigger condition and converts it to and from a string-keyed map. The map constructor
 * works out the condition's id and formula id, through the optional BusinessDataBean on import. It
 * then looks the formula up on the owning trigger, and only when that finds nothing rebuilds one
 * from the stored display text. toJsonMap writes the same keys the constructor reads, with the id
 * as a string that longOf reads back. The formula and the trigger are transient, so after Java
 * serialization only the formula id string survives.
 */
package com.rentedex.cap4.form.bean;

import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.ctp.util.UUIDLong;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A condition of a trigger: the filter condition, the time (date) condition with its frequency,
 * or an action's relation or target-bill condition (type: FormTriggerBean.ConditionType key).
 */
public class FormTriggerConditionBean implements Serializable {

    private static final long serialVersionUID = 4119858211405380337L;

    private long id;
    private String type;
    private String conditionFormulaId;
    private transient FormFormulaBean conditionFormula;
    private String timeFrequency;
    private transient FormTriggerBean formTriggerBean;

    public FormTriggerConditionBean() {
    }

    public FormTriggerConditionBean(FormTriggerBean formTriggerBean) {
        this.formTriggerBean = formTriggerBean;
    }

    /**
     * A condition from its JSON map (see toJsonMap), for a business import: a conflicting import
     * ("conflict" true) gives it a new id; its formula is the trigger's formula of that id (by the
     * import's new formula id).
     */
    public FormTriggerConditionBean(FormTriggerBean formTriggerBean, Map<String, Object> map, BusinessDataBean businessDataBean) {
        this.formTriggerBean = formTriggerBean;
        // Accepts a Boolean true or any value whose text is exactly "true"; the match is
        // case-sensitive, so the string "True" gives false.
        boolean conflict = Boolean.TRUE.equals(map.get("conflict")) || "true".equals(String.valueOf(map.get("conflict")));
        Long oldId = longOf(map.get("id"));
        // A map without an id always gets a freshly generated one, whatever the conflict flag
        // says.
        if (oldId == null) {
            this.id = UUIDLong.longUUID();
        } else if (businessDataBean != null) {
            this.id = businessDataBean.genNewIdByOldId(oldId, conflict, false);
        } else {
            // Without an import bean the stored id is kept unchanged.
            this.id = oldId;
        }
        this.type = map.get("type") == null ? null : String.valueOf(map.get("type"));
        this.timeFrequency = map.get("timeFrequency") == null ? null : String.valueOf(map.get("timeFrequency"));
        Long formulaId = longOf(map.get("conditionFormulaId"));
        if (formulaId != null) {
            Long newFormulaId = businessDataBean == null ? formulaId : businessDataBean.getNewIdByOldId(formulaId);
            // Stored as decimal text, e.g. 1001 becomes "1001"; when the map has no formula id,
            // conditionFormulaId stays null and no lookup happens.
            this.conditionFormulaId = String.valueOf(newFormulaId);
            if (formTriggerBean != null) {
                this.conditionFormula = formTriggerBean.getFormula(newFormulaId);
            }
        }
        Object display = map.get("conditionFormula");
        // The display text is a fallback, used only when the trigger lookup gave no formula and a
        // trigger is present to supply the source form.
        if (this.conditionFormula == null && display != null && formTriggerBean != null) {
            FormFormulaBean f = new FormFormulaBean(formTriggerBean.getSourceFormBean());
            f.loadFromFormula(String.valueOf(display));
            // Gives the rebuilt formula the same resolved id as conditionFormulaId, so the two
            // stay consistent.
            f.setId(longOf(this.conditionFormulaId));
            this.conditionFormula = f;
        }
    }

    /**
     * Null, blank text and the literal "null" all give null. Numbers are truncated by longValue,
     * e.g. 12.9 gives 12, and text is trimmed, so " 42 " gives 42. Any other non-numeric text
     * makes Long.valueOf throw NumberFormatException.
     */
    static Long longOf(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        String s = String.valueOf(o).trim();
        return s.isEmpty() || "null".equals(s) ? null : Long.valueOf(s);
    }

    /** The condition as stored: id, type, formula id and text, time frequency. */
    public Map<String, Object> toJsonMap() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", String.valueOf(id));
        m.put("type", type);
        m.put("conditionFormulaId", conditionFormulaId);
        // Writes the display text that the constructor falls back on when the formula id finds no
        // formula on the trigger.
        m.put("conditionFormula", conditionFormula == null ? null : conditionFormula.getFormulaForDisplay());
        m.put("timeFrequency", timeFrequency);
        return m;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConditionFormulaId() {
        return conditionFormulaId;
    }

    public void setConditionFormulaId(String conditionFormulaId) {
        this.conditionFormulaId = conditionFormulaId;
    }

    public FormFormulaBean getConditionFormula() {
        return conditionFormula;
    }

    public void setConditionFormula(FormFormulaBean conditionFormula) {
        this.conditionFormula = conditionFormula;
    }

    /** How often a time condition fires (FormTriggerBean.TimeFrequency key). */
    public String getTimeFrequency() {
        return timeFrequency;
    }

    public FormTriggerBean getFormTriggerBean() {
        return formTriggerBean;
    }
}
