/*
 * Converts a relation mapping between its bean form and a plain map of stored values, through bean
 * introspection plus explicit handling for the ids, the force-refresh flag and the parameters.
 * toJsonObject reads the readable-and-writable properties and adds ids as strings, the condition
 * formula's display text and the parameters with bean lists flattened; fromJsonObject reverses
 * this, converting each value to its setter's declared type. copy and clone rely on that round
 * trip. The three transient formula and relationship references are never written to the map, so
 * copy hands them over by reference.
 */
package com.rentedex.cap4.form.bean;

import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class FormRelationshipMapBean implements Serializable, Cloneable {

    private static final long serialVersionUID = 7321658091276330458L;

    private static final Log LOGGER = CtpLogFactory.getLog(FormRelationshipMapBean.class);

    private String autoCollectType;

    /**
     * Transient, like conditionFormula and collectFormulaBean: after Java deserialization these
     * are null, and the collectFormulaBean initializer does not run again, so that map is null
     * too.
     */
    private transient FormRelationshipBean relationshipBean;
    private Long conditionFormulaId;
    private String selectedField;
    private transient FormFormulaBean conditionFormula;
    private Map<String, String> formRelationFieldMap = new HashMap<String, String>();
    private Map<String, Object> params = new HashMap<String, Object>();
    private List<SimpleObjectBean> showFieldList = new ArrayList<SimpleObjectBean>();
    private List<SimpleObjectBean> sortFieldList = new ArrayList<SimpleObjectBean>();
    private int listThrough;
    private List<SimpleObjectBean> queryFieldList = new ArrayList<SimpleObjectBean>();
    private String listPcView;
    private String listPhoneView;
    private List<Map<String,String>> relationFieldMap = new ArrayList<Map<String,String>>();
    private int viewThrough;
    private String pcView;
    private List<SimpleObjectBean> controlTriggerSet = new ArrayList<SimpleObjectBean>();
    private transient Map<Long, FormFormulaBean> collectFormulaBean = new HashMap<Long, FormFormulaBean>();
    private String phoneView;
    private List<Map<String,Object>> interflowConditionMapList = new ArrayList<Map<String,Object>>();
    private String buttonName;
    private String refreshOperationUpdate;
    private String refreshOperationAdd;
    private int fillInRow;
    private int refreshButton;
    private int waitSentRefresh;
    private Map<String,String> collectMapping = new HashMap<String,String>();
    private String triggerOperationAdd;
    private String triggerOperationUpdate;
    private String buttonLocation;
    private Integer editFieldValue;
    /**
     * Primitive, so a mapping read from a map without "id" (or with an empty or "null" id) ends up
     * as 0.
     */
    private long id;
    private Map<String, String> systemRelationConditionMap = new HashMap<String, String>();
    /**
     * Stored as an int; isForceRefresh treats only 1 as true, so 2 or -1 both read as false.
     */
    private int forceRefresh;
    private int autoFillRepeat;

    public FormRelationshipBean getRelationshipBean() {
        return relationshipBean;
    }

    public void setRelationshipBean(FormRelationshipBean relationshipBean) {
        this.relationshipBean = relationshipBean;
    }

    public Long getConditionFormulaId() {
        return conditionFormulaId;
    }

    public void setConditionFormulaId(Long conditionFormulaId) {
        this.conditionFormulaId = conditionFormulaId;
    }

    public String getSelectedField() {
        return selectedField;
    }

    public void setSelectedField(String selectedField) {
        this.selectedField = selectedField;
    }

    public FormFormulaBean getConditionFormula() {
        return conditionFormula;
    }

    public void setConditionFormula(FormFormulaBean conditionFormula) {
        this.conditionFormula = conditionFormula;
    }

    public Map<String, String> getFormRelationFieldMap() {
        // The stored map wins whenever it has entries; only a null or empty one falls back to the
        // list.
        if ((formRelationFieldMap == null || formRelationFieldMap.isEmpty()) && relationFieldMap != null) {
            // none set: the source -> target pairs of relationFieldMap, as one map
            Map<String, String> pairs = new LinkedHashMap<String, String>();
            for (Map<String, String> pair : relationFieldMap) {
                // Later pairs overwrite earlier ones with the same key: [{a=b},{a=c}] gives {a=c}.
                // The result is a fresh map on each call, so changes to it never reach the bean.
                pairs.putAll(pair);
            }
            return pairs;
        }
        return formRelationFieldMap;
    }

    public void setFormRelationFieldMap(Map<String, String> formRelationFieldMap) {
        this.formRelationFieldMap = formRelationFieldMap;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public List<SimpleObjectBean> getShowFieldList() {
        return showFieldList;
    }

    public void setShowFieldList(List<SimpleObjectBean> showFieldList) {
        this.showFieldList = showFieldList;
    }

    public List<SimpleObjectBean> getSortFieldList() {
        return sortFieldList;
    }

    public void setSortFieldList(List<SimpleObjectBean> sortFieldList) {
        this.sortFieldList = sortFieldList;
    }

    public int getListThrough() {
        return listThrough;
    }

    public void setListThrough(int listThrough) {
        this.listThrough = listThrough;
    }

    public List<SimpleObjectBean> getQueryFieldList() {
        return queryFieldList;
    }

    public void setQueryFieldList(List<SimpleObjectBean> queryFieldList) {
        this.queryFieldList = queryFieldList;
    }

    public String getListPcView() {
        return listPcView;
    }

    public void setListPcView(String listPcView) {
        this.listPcView = listPcView;
    }

    public String getListPhoneView() {
        return listPhoneView;
    }

    public void setListPhoneView(String listPhoneView) {
        this.listPhoneView = listPhoneView;
    }

    public List<Map<String,String>> getRelationFieldMap() {
        return relationFieldMap;
    }

    public void setRelationFieldMap(List<Map<String,String>> relationFieldMap) {
        this.relationFieldMap = relationFieldMap;
    }

    public int getViewThrough() {
        return viewThrough;
    }

    public void setViewThrough(int viewThrough) {
        this.viewThrough = viewThrough;
    }

    public String getPcView() {
        return pcView;
    }

    public void setPcView(String pcView) {
        this.pcView = pcView;
    }

    public List<SimpleObjectBean> getControlTriggerSet() {
        return controlTriggerSet;
    }

    public void setControlTriggerSet(List<SimpleObjectBean> controlTriggerSet) {
        this.controlTriggerSet = controlTriggerSet;
    }

    public Map<Long, FormFormulaBean> getCollectFormulaBean() {
        return collectFormulaBean;
    }

    public void setCollectFormulaBean(Map<Long, FormFormulaBean> collectFormulaBean) {
        this.collectFormulaBean = collectFormulaBean;
    }

    public String getPhoneView() {
        return phoneView;
    }

    public void setPhoneView(String phoneView) {
        this.phoneView = phoneView;
    }

    public List<Map<String,Object>> getInterflowConditionMapList() {
        return interflowConditionMapList;
    }

    public void setInterflowConditionMapList(List<Map<String,Object>> interflowConditionMapList) {
        this.interflowConditionMapList = interflowConditionMapList;
    }

    public String getButtonName() {
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public String getRefreshOperationUpdate() {
        return refreshOperationUpdate;
    }

    public void setRefreshOperationUpdate(String refreshOperationUpdate) {
        this.refreshOperationUpdate = refreshOperationUpdate;
    }

    public String getRefreshOperationAdd() {
        return refreshOperationAdd;
    }

    public void setRefreshOperationAdd(String refreshOperationAdd) {
        this.refreshOperationAdd = refreshOperationAdd;
    }

    public int getFillInRow() {
        return fillInRow;
    }

    public void setFillInRow(int fillInRow) {
        this.fillInRow = fillInRow;
    }

    public int getRefreshButton() {
        return refreshButton;
    }

    public void setRefreshButton(int refreshButton) {
        this.refreshButton = refreshButton;
    }

    public int getWaitSentRefresh() {
        return waitSentRefresh;
    }

    public void setWaitSentRefresh(int waitSentRefresh) {
        this.waitSentRefresh = waitSentRefresh;
    }

    public Map<String,String> getCollectMapping() {
        return collectMapping;
    }

    public void setCollectMapping(Map<String,String> collectMapping) {
        this.collectMapping = collectMapping;
    }

    public String getTriggerOperationAdd() {
        return triggerOperationAdd;
    }

    public void setTriggerOperationAdd(String triggerOperationAdd) {
        this.triggerOperationAdd = triggerOperationAdd;
    }

    public String getTriggerOperationUpdate() {
        return triggerOperationUpdate;
    }

    public void setTriggerOperationUpdate(String triggerOperationUpdate) {
        this.triggerOperationUpdate = triggerOperationUpdate;
    }

    public String getButtonLocation() {
        return buttonLocation;
    }

    public void setButtonLocation(String buttonLocation) {
        this.buttonLocation = buttonLocation;
    }

    public Integer getEditFieldValue() {
        return editFieldValue;
    }

    public void setEditFieldValue(Integer editFieldValue) {
        this.editFieldValue = editFieldValue;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, String> getSystemRelationConditionMap() {
        return systemRelationConditionMap;
    }

    public void setSystemRelationConditionMap(Map<String, String> systemRelationConditionMap) {
        this.systemRelationConditionMap = systemRelationConditionMap;
    }

    public int getForceRefresh() {
        return forceRefresh;
    }

    public void setForceRefresh(int forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public int getAutoFillRepeat() {
        return autoFillRepeat;
    }

    public void setAutoFillRepeat(int autoFillRepeat) {
        this.autoFillRepeat = autoFillRepeat;
    }

    /** How an auto-collect relation collects (FormRelationEnums.AutoCollectType key). */
    public String getAutoCollectType() {
        return autoCollectType;
    }

    public void setAutoCollectType(String autoCollectType) {
        this.autoCollectType = autoCollectType;
    }

    public boolean isForceRefresh() {
        return forceRefresh == 1;
    }

    /** Sets a parameter (data service ids, parameter beans …). */
    public void putParams(String key, Object value) {
        params.put(key, value);
    }

    private static boolean isPlain(Class<?> t) {
        // Primitives, String, every Number subclass (so the Integer editFieldValue counts) and
        // Boolean pass straight into the stored map.
        return t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class;
    }

    /**
     * The mapping as stored: its plain attributes, its lists and maps, and its parameters (lists
     * of parameter beans as their stored maps), with the condition formula's id and text.
     */
    public Map<String, Object> toJsonObject(BusinessDataBean businessDataBean) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        try {
            // Stopping at Object leaves out the "class" property; each descriptor needs both a
            // getter and a setter to be copied.
            for (PropertyDescriptor pd : Introspector.getBeanInfo(FormRelationshipMapBean.class, Object.class).getPropertyDescriptors()) {
                if (pd.getReadMethod() == null || pd.getWriteMethod() == null) {
                    continue;
                }
                String n = pd.getName();
                // These four are handled after the loop (params, the formula text) or never stored
                // (the relationship and collect formula beans).
                if ("relationshipBean".equals(n) || "conditionFormula".equals(n) || "collectFormulaBean".equals(n) || "params".equals(n)) {
                    continue;
                }
                Object v = pd.getReadMethod().invoke(this);
                if (v instanceof List) {
                    m.put(n, listToJson((List<?>) v));
                } else if (v == null || isPlain(v.getClass()) || v instanceof Map) {
                    m.put(n, v);
                }
            }
        } catch (Exception e) {
            LOGGER.error("关联映射转换失败", e);
        }
        // With export data the formula id is swapped for the id the export uses; without it
        // (toJSON, copy) the bean's own id is kept. Either way it is written as a string, as the
        // id is.
        if (businessDataBean != null && conditionFormulaId != null) {
            m.put("conditionFormulaId", String.valueOf(businessDataBean.getRealId4Export(conditionFormulaId)));
        } else {
            m.put("conditionFormulaId", conditionFormulaId == null ? null : String.valueOf(conditionFormulaId));
        }
        // isForceRefresh() hides the int property from the introspector
        m.put("forceRefresh", forceRefresh);
        m.put("id", String.valueOf(getId()));
        m.put("conditionFormula", conditionFormula == null ? null : conditionFormula.getFormulaForDisplay());
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        // Only list values are converted, each SimpleObjectBean element becoming its stored map;
        // other parameter values go in unchanged.
        for (Map.Entry<String, Object> e : params.entrySet()) {
            p.put(e.getKey(), e.getValue() instanceof List ? listToJson((List<?>) e.getValue()) : e.getValue());
        }
        m.put("params", p);
        return m;
    }

    /**
     * Elements that are not SimpleObjectBean are copied as they are, so a list of maps or strings
     * passes through untouched.
     */
    private static List<Object> listToJson(List<?> list) {
        List<Object> out = new ArrayList<Object>();
        for (Object o : list) {
            out.add(o instanceof SimpleObjectBean ? ((SimpleObjectBean) o).getJsonObj4Db(false) : o);
        }
        return out;
    }

    /**
     * Sets the mapping's attributes from its stored map (see toJsonObject). Lists of maps that
     * the bean holds as parameter beans become parameter beans again.
     */
    @SuppressWarnings("unchecked")
    public void fromJsonObject(Map<String, Object> m) {
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(FormRelationshipMapBean.class, Object.class).getPropertyDescriptors()) {
                // Keys absent from the map leave the property as it is, so a partial map only
                // updates what it names.
                if (pd.getWriteMethod() == null || !m.containsKey(pd.getName())) {
                    continue;
                }
                String n = pd.getName();
                // id and conditionFormulaId are stored as strings and are set after the loop
                // through longOf, which also accepts numbers, blanks and "null".
                if ("relationshipBean".equals(n) || "conditionFormula".equals(n) || "collectFormulaBean".equals(n) || "params".equals(n)
                        || "id".equals(n) || "conditionFormulaId".equals(n)) {
                    continue;
                }
                Object v = m.get(n);
                Class<?> t = pd.getPropertyType();
                // The generic setter type decides element conversion: a List of SimpleObjectBean
                // turns maps back into beans, and a Map whose value type is String (text ending in
                // "java.lang.String>") has its values stringified.
                String g = pd.getWriteMethod().getGenericParameterTypes()[0].toString();
                Object value = convert(v, t, g.contains("SimpleObjectBean"), g.endsWith("java.lang.String>"));
                // A null for a primitive property would make invoke throw, so those properties
                // keep their current value instead.
                if (value != null || !t.isPrimitive()) {
                    pd.getWriteMethod().invoke(this, value);
                }
            }
        } catch (Exception e) {
            LOGGER.error("关联映射解析失败", e);
        }
        // This call sits outside the try, so a non-numeric id string such as "abc" makes
        // Long.valueOf throw NumberFormatException to the caller.
        Long id = longOf(m.get("id"));
        setId(id == null ? 0L : id.longValue());
        Object force = m.get("forceRefresh");
        // Accepts both the boolean form and the int form of the flag: true or "true" gives 1,
        // "false" gives 0, "2" gives 2; anything else such as "yes" leaves the field unchanged.
        if (force instanceof Boolean || "true".equals(String.valueOf(force)) || "false".equals(String.valueOf(force))) {
            this.forceRefresh = "true".equals(String.valueOf(force)) ? 1 : 0;
        } else if (force != null && String.valueOf(force).trim().matches("-?\\d+")) {
            this.forceRefresh = Integer.parseInt(String.valueOf(force).trim());
        }
        setConditionFormulaId(longOf(m.get("conditionFormulaId")));
        // Entries are merged into the existing params map, so parameters already set and absent
        // from the input stay.
        if (m.get("params") instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) m.get("params")).entrySet()) {
                Object v = e.getValue();
                // Only a non-empty "outServiceParams" list of maps becomes SimpleObjectBean again;
                // other list parameters that toJsonObject flattened stay as lists of maps after a
                // round trip.
                if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map && "outServiceParams".equals(e.getKey())) {
                    List<SimpleObjectBean> beans = new ArrayList<SimpleObjectBean>();
                    for (Object o : (List<?>) v) {
                        beans.add(SimpleObjectBean.fromJsonObj((Map<String, Object>) o));
                    }
                    params.put(e.getKey(), beans);
                } else {
                    params.put(e.getKey(), v);
                }
            }
        }
    }

    /**
     * Numbers are truncated by longValue (12.7 gives 12); strings are trimmed, and an empty string
     * or "null" gives null.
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

    @SuppressWarnings("unchecked")
    private static Object convert(Object v, Class<?> t, boolean simpleObjects, boolean stringValues) {
        if (v == null) {
            return null;
        }
        if (t == String.class) {
            // Any value becomes text, so a number 5 is set as "5".
            return String.valueOf(v);
        }
        if (t == int.class || t == Integer.class) {
            Long l = longOf(v);
            // The long is narrowed with intValue, so values outside the int range wrap: 4294967297
            // becomes 1.
            return l == null ? null : Integer.valueOf(l.intValue());
        }
        if (t == long.class || t == Long.class) {
            return longOf(v);
        }
        if (t == boolean.class || t == Boolean.class) {
            // Only text equal to "true", ignoring case, gives true; "1" or "yes" give false.
            return Boolean.valueOf(String.valueOf(v));
        }
        if (List.class.isAssignableFrom(t) && v instanceof List) {
            List<Object> out = new ArrayList<Object>();
            for (Object o : (List<?>) v) {
                if (simpleObjects && o instanceof Map) {
                    out.add(SimpleObjectBean.fromJsonObj((Map<String, Object>) o));
                } else if (o instanceof Map) {
                    // Plain map elements are copied into new LinkedHashMaps, keeping their order
                    // but not sharing the input's maps.
                    out.add(new LinkedHashMap<Object, Object>((Map<Object, Object>) o));
                } else {
                    out.add(o);
                }
            }
            return out;
        }
        if (Map.class.isAssignableFrom(t) && v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) v).entrySet()) {
                // Keys always become strings; values are stringified only for String-valued maps,
                // and nulls stay null.
                out.put(String.valueOf(e.getKey()), e.getValue() == null || !stringValues ? e.getValue() : String.valueOf(e.getValue()));
            }
            return out;
        }
        // A value whose shape does not match the property type (say a string for a List property)
        // is returned as is, and the setter call then fails in the caller's try.
        return v;
    }

    /** The mapping as JSON text (for the relation design page). */
    public String toJSON() {
        // Passes no export data, so the formula id is the bean's own.
        return JSON.toJSONString(toJsonObject(null));
    }

    /** A copy of the mapping (the formula beans are shared). */
    public FormRelationshipMapBean copy() {
        FormRelationshipMapBean b = new FormRelationshipMapBean();
        // The round trip builds new lists and maps, so editing the copy's collections leaves this
        // bean's unchanged; it also carries the params limits of fromJsonObject.
        b.fromJsonObject(toJsonObject(null));
        b.setRelationshipBean(relationshipBean);
        b.setConditionFormula(conditionFormula);
        b.setCollectFormulaBean(collectFormulaBean);
        return b;
    }

    /** One parameter (null when unset). */
    public Object getParams(String key) {
        return params.get(key);
    }

    /** A copy of the mapping (see copy). */
    @Override
    public FormRelationshipMapBean clone() throws CloneNotSupportedException {
        return copy();
    }
}
