/*
 * Supplies the shared design-side behaviour of trigger actions: label and sort order come from the
 * TriggerType matching getId(), and the action bean is converted between the design page's values,
 * its stored JSON and the redirect records of a package install. Parameters live in the
 * FormTriggerActionBean's param map, and every conversion treats non-empty lists made only of
 * SimpleObjectBean entries (see isObjectList) apart from plain values: joined text for the page,
 * lists of maps in JSON, lookup candidates for redirects. Reading JSON back here covers only
 * "param"; toJsonObject writes the relation condition and switches beside it.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerBean.ActionParam;
import com.rentedex.cap4.form.bean.FormTriggerBean.CheckResultEnum;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerType;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessRedirectDataBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessRedirectResultBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessRedirectResultBean4BusinessRelation;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Common part of the trigger design managers. The action's JSON holds "param" (the stored
 * parameters; lists of SimpleObjectBean as lists of their maps) and, next to it, the relation
 * condition and the action's switches (noMatchDataWarn, addSlaveRow, regeneration), which the
 * subclasses read back themselves.
 */
public abstract class FormTriggerBaseDesignManager implements FormTriggerBaseDesignInterface {

    /**
     * Key of the parameter map in the action's JSON, written by toJsonObject and read by
     * initializeActionBean.
     */
    private static final String PARAM = "param";
    /**
     * Key under which toJsonObject stores the relation condition; initializeActionBean here does
     * not read it.
     */
    private static final String RELATION_CONDITION = "relationCondition";

    /**
     * Null until the getter looks the bean up or the setter supplies one.
     */
    private FormApi4Cap4 formApi4Cap4;

    /** The form API (bean formApi4Cap4), looked up on first use. */
    public FormApi4Cap4 getFormApi4Cap4() {
        // A value set through the setter before first use is kept and no lookup happens.
        if (formApi4Cap4 == null) {
            formApi4Cap4 = (FormApi4Cap4) AppContext.getBean("formApi4Cap4");
        }
        return formApi4Cap4;
    }

    public void setFormApi4Cap4(FormApi4Cap4 formApi4Cap4) {
        this.formApi4Cap4 = formApi4Cap4;
    }

    /** The TriggerType of getId(), or null for a custom action. */
    protected TriggerType getTriggerType() {
        return TriggerType.getEnumByKey(getId());
    }

    @Override
    public String getName() {
        TriggerType t = getTriggerType();
        // A custom action without a TriggerType is labelled with its id.
        return t == null ? getId() : t.getText();
    }

    @Override
    public Integer getSort() {
        TriggerType t = getTriggerType();
        // values().length is one past the largest ordinal, so custom actions sort after every
        // known one: with 5 constants, known actions get 0 to 4 and a custom one gets 5.
        return t == null ? Integer.valueOf(TriggerType.values().length) : Integer.valueOf(t.ordinal());
    }

    @Override
    public boolean canUse() {
        return true;
    }

    @Override
    public boolean canUse4FormType(Enums.FormType formType) {
        // Only a null form type is refused here.
        return formType != null;
    }

    @Override
    public boolean canUse4FormType(Enums.FormType sourceType, Enums.FormType targetType) {
        // Both ends must pass: the source through the one-type check, so subclasses overriding it
        // also narrow this one.
        return canUse4FormType(sourceType) && targetType != null;
    }

    /**
     * The action from the posted values: "actionId" (blank for a new action), "actionType", every
     * other value a parameter.
     */
    @Override
    public FormTriggerActionBean getActionFromMap(FormTriggerBean triggerBean, Map<String, String> map) throws BusinessException {
        FormTriggerActionBean actionBean = new FormTriggerActionBean(triggerBean);
        String actionId = map.get("actionId");
        // A non-blank id must be numeric, else Long.parseLong throws NumberFormatException; "123"
        // keeps the action id 123.
        actionBean.setId(Strings.isBlank(actionId) ? UUIDLong.longUUID() : Long.parseLong(actionId));
        String type = map.get("actionType");
        actionBean.setType(Strings.isBlank(type) ? getId() : type);
        // The name always comes from getName(), never from the posted values.
        actionBean.setName(getName());
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Every remaining key becomes a parameter with its String value, blank values
            // included.
            if (!"actionId".equals(e.getKey()) && !"actionType".equals(e.getKey())) {
                actionBean.addParam(e.getKey(), e.getValue());
            }
        }
        return actionBean;
    }

    /**
     * The values for the design page: id, type and every parameter; SimpleObjectBean lists as
     * "name|value" texts joined by commas.
     */
    @Override
    public Map<String, Object> getParamFromAction(FormTriggerBean triggerBean, FormTriggerActionBean bean) throws BusinessException {
        // LinkedHashMap keeps actionId and actionType first, then the parameters in the order the
        // bean's map returns them.
        Map<String, Object> actionMap = new LinkedHashMap<String, Object>();
        actionMap.put("actionId", bean.getId());
        actionMap.put("actionType", bean.getType());
        for (Map.Entry<String, Object> e : bean.getParam().entrySet()) {
            Object v = e.getValue();
            // Empty collections and mixed lists fail isObjectList and are put unchanged.
            if (isObjectList(v)) {
                StringBuilder sb = new StringBuilder();
                for (Object o : (Collection<?>) v) {
                    SimpleObjectBean sob = (SimpleObjectBean) o;
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    // Each entry becomes name, bar, value: entries ("Member","123") and
                    // ("Team","456") give "Member|123,Team|456"; a null name or value appears as
                    // "null".
                    sb.append(sob.getName()).append("|").append(sob.getValue());
                }
                actionMap.put(e.getKey(), sb.toString());
            } else {
                actionMap.put(e.getKey(), v);
            }
        }
        return actionMap;
    }

    /**
     * Where the action uses the field: in the fill-back settings (fillBack) or among the members
     * (member); "none" otherwise.
     */
    @Override
    public String checkFieldInActionSet(FormBean formBean, String fieldName, FormTriggerActionBean actionBean) throws BusinessException {
        // A blank field name or missing action can use nothing, so the field may be deleted.
        if (Strings.isBlank(fieldName) || actionBean == null) {
            return CheckResultEnum.none.getKey();
        }
        // Fill-back is checked before the member list, so a field named in both reports fillBack.
        if (uses(actionBean.getParam(ActionParam.FillBack.getKey()), fieldName)) {
            return CheckResultEnum.fillBack.getKey();
        }
        if (uses(actionBean.getParam(ActionParam.Entity.getKey()), fieldName)) {
            return CheckResultEnum.member.getKey();
        }
        return CheckResultEnum.none.getKey();
    }

    private static boolean uses(Object list, String fieldName) {
        if (!isObjectList(list)) {
            return false;
        }
        for (Object o : (Collection<?>) list) {
            SimpleObjectBean sob = (SimpleObjectBean) o;
            // Both the name and the value of each entry are searched.
            if (contains(sob.getName(), fieldName) || contains(sob.getValue(), fieldName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(String text, String fieldName) {
        // Matches the exact name, a qualified "table.field" ending, or the name followed by a
        // comma: "field0001" matches "formmain_0001.field0001" and "field0001,field0002" but not
        // "field00012".
        return text != null && (text.equals(fieldName) || text.endsWith("." + fieldName) || text.contains(fieldName + ","));
    }

    private static boolean isObjectList(Object v) {
        // Non-collections and empty collections are not object lists; one element of another type
        // makes the whole collection a plain value.
        if (!(v instanceof Collection) || ((Collection<?>) v).isEmpty()) {
            return false;
        }
        for (Object o : (Collection<?>) v) {
            if (!(o instanceof SimpleObjectBean)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The common parameters from jsonMap.get("param"): lists of object maps become
     * SimpleObjectBean lists (table names renamed on import), other values are kept. The
     * subclasses then set what is their own.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void initializeActionBean(FormTriggerActionBean actionBean, Map<String, Object> jsonMap, BusinessDataBean businessDataBean)
            throws BusinessException {
        // With no JSON, not even type and name are filled.
        if (jsonMap == null) {
            return;
        }
        // Type and name already on the bean are kept; only blank ones get this action's defaults.
        if (Strings.isBlank(actionBean.getType())) {
            actionBean.setType(getId());
        }
        if (Strings.isBlank(actionBean.getName())) {
            actionBean.setName(getName());
        }
        Object p = jsonMap.get(PARAM);
        // Without a param map only the type and name are set.
        if (!(p instanceof Map)) {
            return;
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) p).entrySet()) {
            Object v = e.getValue();
            // Only lists whose elements are all maps become SimpleObjectBean lists; an empty list
            // passes isMapList and becomes an empty object list.
            if (v instanceof List && isMapList((List<Object>) v)) {
                List<SimpleObjectBean> list = new ArrayList<SimpleObjectBean>();
                for (Object o : (List<Object>) v) {
                    SimpleObjectBean sob = SimpleObjectBean.fromJsonObj((Map<String, Object>) o);
                    // On import the entry ids are cleared and the table part of names and values
                    // is renamed.
                    if (businessDataBean != null) {
                        sob.setId(null);
                        sob.setName(renameTable(sob.getName(), businessDataBean));
                        sob.setValue(renameTable(sob.getValue(), businessDataBean));
                    }
                    list.add(sob);
                }
                actionBean.addParam(e.getKey(), list);
            } else {
                // Other values are stored as read, so ids that toJsonObject wrote as strings come
                // back as strings.
                actionBean.addParam(e.getKey(), v);
            }
        }
    }

    /**
     * True for an empty list, since no element fails the check.
     */
    private static boolean isMapList(List<Object> list) {
        for (Object o : list) {
            if (!(o instanceof Map)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the trigger source of a fill-back or feedback entry (the phoneValue: the fields or
     * objects whose change starts the action). On import, table names are renamed and ids mapped
     * as the import gave them.
     */
    protected void handleTriggerSource(SimpleObjectBean object, String triggerSource, BusinessDataBean businessDataBean) {
        // Without import data, or for a blank source, the text is stored as given.
        if (businessDataBean == null || Strings.isBlank(triggerSource)) {
            object.setPhoneValue(triggerSource);
            return;
        }
        // Tokens are numbers of six or more digits, optionally negative (ids), or a word ending in
        // an underscore and digits right before a dot (a table name); in "formmain_0001.field0001"
        // only "formmain_0001" matches.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?\\d{6,}|[A-Za-z_]+_\\d+(?=\\.)").matcher(triggerSource);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String token = m.group();
            String replacement;
            // Pure-digit tokens are ids and take the new id the import assigned to the old one,
            // turned into text.
            if (Character.isDigit(token.charAt(token.length() - 1)) && token.matches("-?\\d+")) {
                replacement = String.valueOf(businessDataBean.getNewIdByOldId(Long.valueOf(token)));
            } else {
                // Table tokens take the renamed table; with no mapping the token stays.
                replacement = businessDataBean.getOldAndNewStringMap(token);
                if (Strings.isEmpty(replacement)) {
                    replacement = token;
                }
            }
            // quoteReplacement keeps any dollar sign or backslash in the replacement literal.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        object.setPhoneValue(sb.toString());
    }

    /** "formmain_0001.field0001" with the table renamed as the import renamed it. */
    private static String renameTable(String text, BusinessDataBean businessDataBean) {
        // Text without a dot has no table part and is returned unchanged.
        if (text == null || !text.contains(".")) {
            return text;
        }
        String oldTable = text.substring(0, text.indexOf('.'));
        String newTable = businessDataBean.getOldAndNewStringMap(oldTable);
        // String.replace swaps every occurrence of the old table text, not only the prefix; with
        // no mapping the text is kept.
        return Strings.isNotEmpty(newTable) ? text.replace(oldTable, newTable) : text;
    }

    /**
     * The action as JSON: "param" with the stored parameters, the relation condition and the
     * switches noMatchDataWarn, addSlaveRow and regeneration. With businessDataBean (export) the
     * target form id is the one the package uses.
     */
    @Override
    public Map<String, Object> toJsonObject(FormTriggerActionBean actionBean, BusinessDataBean businessDataBean, boolean forRecord) {
        Map<String, Object> jsonMap = new LinkedHashMap<String, Object>();
        Map<String, Object> param = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : actionBean.getParam().entrySet()) {
            Object v = e.getValue();
            // Object lists are written as lists of the entries' maps from getJsonObj4Db(false).
            if (isObjectList(v)) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Object o : (Collection<?>) v) {
                    list.add(((SimpleObjectBean) o).getJsonObj4Db(false));
                }
                param.put(e.getKey(), list);
            } else if (v instanceof Collection && ((Collection<?>) v).isEmpty()) {
                param.put(e.getKey(), new ArrayList<Object>());
            } else if (ActionParam.FormId.getKey().equals(e.getKey()) && businessDataBean != null && v != null) {
                param.put(e.getKey(), String.valueOf(businessDataBean.getRealId4Export(Long.valueOf(v.toString()))));
            } else if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Map) {
                // Longs are written as strings; other numbers, strings, booleans, maps and null
                // are kept.
                param.put(e.getKey(), v instanceof Long ? String.valueOf(v) : v);
            } else {
                // Any other object is written through String.valueOf.
                param.put(e.getKey(), String.valueOf(v));
            }
        }
        jsonMap.put(PARAM, param);
        // The relation condition is written only when the action has one.
        if (actionBean.getRelationCondition() != null) {
            jsonMap.put(RELATION_CONDITION, actionBean.getRelationCondition().toJsonMap());
        }
        // The three switches are always written, null values included.
        jsonMap.put(ActionParam.NoMatchDataWarn.getKey(), actionBean.getNoMatchDataWarn());
        jsonMap.put(ActionParam.AddSlaveRow.getKey(), actionBean.getAddSlaveRow());
        jsonMap.put(ActionParam.Regeneration.getKey(), actionBean.getRegeneration());
        return jsonMap;
    }

    /**
     * Entry names that count as organisation types for the redirect check.
     */
    private static final String[] ORG_TYPES = { "Member", "Department", "Post", "Level", "Account", "Team", "Role" };

    private static boolean isOrgType(String type) {
        for (String t : ORG_TYPES) {
            if (t.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** The SimpleObjectBean lists among the action's parameters. */
    private static List<SimpleObjectBean> objectParams(FormTriggerActionBean actionBean) {
        // Entries of every object list are collected in the order the param map returns its
        // values.
        List<SimpleObjectBean> list = new ArrayList<SimpleObjectBean>();
        for (Object v : actionBean.getParam().values()) {
            if (isObjectList(v)) {
                for (Object o : (Collection<?>) v) {
                    list.add((SimpleObjectBean) o);
                }
            }
        }
        return list;
    }

    /**
     * Every "Type|id" member entry (Member, Department, Post, Level, Account, Team, Role) whose id
     * names no entity here is recorded under its type and shown name.
     */
    @Override
    public void redirectActionBean(FormTriggerActionBean actionBean, BusinessRedirectDataBean businessRedirectDataBean, Map<String, String> valueMap)
            throws BusinessException {
        // Without an action or a place to record results there is nothing to check.
        if (actionBean == null || businessRedirectDataBean == null) {
            return;
        }
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        FormTriggerBean triggerBean = actionBean.getFormTriggerBean();
        for (SimpleObjectBean sob : objectParams(actionBean)) {
            String type = sob.getName();
            String value = sob.getValue();
            // Only org-type entries whose trimmed value is a whole number are looked up; other
            // entries are skipped.
            if (!isOrgType(type) || Strings.isBlank(value) || !value.trim().matches("-?\\d+")) {
                continue;
            }
            V3xOrgEntity entity = null;
            // A lookup that throws BusinessException is treated as a missing entity.
            try {
                entity = orgManager.getEntity(type, Long.valueOf(value.trim()));
            } catch (BusinessException e) {
                entity = null;
            }
            if (entity != null) {
                continue;
            }
            // The entry's display name is shown when present, else the raw id.
            String shown = Strings.isBlank(sob.getDisplay()) ? value : sob.getDisplay();
            String key = BusinessRedirectDataBean.createKey(type, shown);
            BusinessRedirectResultBean result = new BusinessRedirectResultBean4BusinessRelation();
            // The result points at the trigger as source and at the action id as location; the
            // source is null when the action has no trigger.
            result.setSourceId(triggerBean == null ? null : triggerBean.getId());
            result.setLocation(String.valueOf(actionBean.getId()));
            result.setOldValue4Show(shown);
            result.setOldValue4System(value.trim());
            businessRedirectDataBean.addResultBean(key, result);
            // valueMap is copied so the caller's map is not changed; "item" is set last and
            // replaces any item it held.
            Map<String, String> detail = new HashMap<String, String>();
            if (valueMap != null) {
                detail.putAll(valueMap);
            }
            detail.put("item", actionBean.getName());
            businessRedirectDataBean.addRedirectDetail(key, result.getCategory(), detail);
        }
    }

    /** Member entries holding orgMap's oldValue take its newValue (and newName as display). */
    @Override
    public void updateRedirectAction(FormTriggerActionBean actionBean, Map<String, Object> orgMap) throws BusinessException {
        // Nothing changes unless both old and new values are given.
        if (actionBean == null || orgMap == null || orgMap.get("oldValue") == null || orgMap.get("newValue") == null) {
            return;
        }
        String oldValue = String.valueOf(orgMap.get("oldValue"));
        String newValue = String.valueOf(orgMap.get("newValue"));
        Object newName = orgMap.get("newName");
        for (SimpleObjectBean sob : objectParams(actionBean)) {
            // Values are compared as exact strings across every object list, not only org-type
            // entries; a value " 123" does not match oldValue 123.
            if (oldValue.equals(sob.getValue())) {
                sob.setValue(newValue);
                if (newName != null) {
                    sob.setDisplay(String.valueOf(newName));
                }
            }
        }
    }
}
