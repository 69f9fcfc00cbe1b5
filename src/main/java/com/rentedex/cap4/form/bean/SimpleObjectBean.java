package com.rentedex.cap4.form.bean;

import com.rentedex.ctp.util.UUIDLong;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small named value used throughout the form design: a field of a list (show field, order by,
 * search field), an authority, a fill-back mapping of a trigger, a message receiver … Its string
 * attributes (extAttr) are stored with it; its extra attributes (formulas it refers to …) are not.
 */
public class SimpleObjectBean implements Serializable, Cloneable {

    private static final long serialVersionUID = -7375096418317283466L;

    /** The kinds of column list a bean belongs to in an app binding. */
    public static enum ColumnType {
        /**
         * The keys are the names under which the lists are stored.
         */
        ShowField("showField"), OrderBy("orderBy"), SearchField("searchField"), Auth("auth"), UpdateAuth("updateAuth"), CustomAuth("customAuth");

        private String key;

        private ColumnType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Sort directions of an order-by bean. */
    public static enum OrderByValue {
        Asc("asc"), Desc("desc");

        private String key;

        private OrderByValue(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /** The SQL keyword of the direction. */
        public String getSymbol() {
            // The leading space lets it follow a column name directly: "sort" + Desc.getSymbol()
            // gives "sort desc".
            return this == Desc ? " desc" : " asc";
        }

        /** Case-insensitive match; null for an unknown key. */
        public static OrderByValue getEnumByKey(String key) {
            for (OrderByValue v : values()) {
                // A null key matches nothing, so it returns null.
                if (v.key.equalsIgnoreCase(key)) {
                    return v;
                }
            }
            return null;
        }
    }

    private Long id;
    private String name;
    private String value;
    private String display;
    private String phoneValue;
    private String type;
    /**
     * The insertion order is kept, so stored attributes come out in the order they were added.
     */
    private Map<String, String> extAttr = new LinkedHashMap<String, String>();
    /**
     * Transient, so it is null after deserialisation; every accessor below recreates it or treats
     * null as empty.
     */
    private transient Map<String, Object> extraAttr = new HashMap<String, Object>();

    public SimpleObjectBean() {
    }

    public SimpleObjectBean(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Assigns an id only once; later calls keep it.
     */
    public void setIdIfNew() {
        if (id == null) {
            id = UUIDLong.longUUID();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getPhoneValue() {
        return phoneValue;
    }

    public void setPhoneValue(String phoneValue) {
        this.phoneValue = phoneValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** A stored string attribute. */
    public void addExtAttr(String key, String value) {
        extAttr.put(key, value);
    }

    public String getExtAttr(String key) {
        return extAttr.get(key);
    }

    /**
     * Returns the live map; changes to it are stored.
     */
    public Map<String, String> getExtAttrMap() {
        return extAttr;
    }

    /** An attribute that is not stored (formula beans …). */
    public void putExtraAttr(String key, Object value) {
        if (extraAttr == null) {
            extraAttr = new HashMap<String, Object>();
        }
        extraAttr.put(key, value);
    }

    public Object getExtraAttr(String key) {
        return extraAttr == null ? null : extraAttr.get(key);
    }

    /**
     * The bean as stored: id, name, value, display, type, phoneValue and the string attributes;
     * {@code withNull} keeps the empty ones.
     */
    public Map<String, Object> getJsonObj4Db(boolean withNull) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // The id is stored as its decimal text, and fromJsonObj parses it back.
        put(m, "id", id == null ? null : String.valueOf(id), withNull);
        put(m, "name", name, withNull);
        put(m, "value", value, withNull);
        put(m, "display", display, withNull);
        put(m, "type", type, withNull);
        put(m, "phoneValue", phoneValue, withNull);
        // Attributes are written after the fixed keys, so an attribute named "name" overwrites the
        // name. On reading back it becomes the name, not an attribute.
        for (Map.Entry<String, String> e : extAttr.entrySet()) {
            put(m, e.getKey(), e.getValue(), withNull);
        }
        return m;
    }

    private static void put(Map<String, Object> m, String key, Object value, boolean withNull) {
        // With withNull false, null values leave their key out altogether.
        if (value != null || withNull) {
            m.put(key, value);
        }
    }

    /** A bean from its stored form (see getJsonObj4Db); other keys become string attributes. */
    public static SimpleObjectBean fromJsonObj(Map<String, Object> m) {
        SimpleObjectBean b = new SimpleObjectBean();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            // Any value is read as its text, e.g. the number 5 becomes "5".
            String s = v == null ? null : String.valueOf(v);
            if ("id".equals(k)) {
                // Empty text, null or "null" gives no id. Any other text that is not a whole
                // number, e.g. "12.0", makes Long.valueOf throw NumberFormatException.
                b.id = s == null || s.isEmpty() || "null".equals(s) ? null : Long.valueOf(s);
            } else if ("name".equals(k)) {
                b.name = s;
            } else if ("value".equals(k)) {
                b.value = s;
            } else if ("display".equals(k)) {
                b.display = s;
            } else if ("type".equals(k)) {
                b.type = s;
            } else if ("phoneValue".equals(k)) {
                b.phoneValue = s;
            } else {
                // Attributes with a null value are kept, with null.
                b.extAttr.put(k, s);
            }
        }
        return b;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }

    /** The attributes that are not stored. */
    public Map<String, Object> getExtraMap() {
        if (extraAttr == null) {
            extraAttr = new HashMap<String, Object>();
        }
        return extraAttr;
    }

    /** A copy of the bean (its attribute maps copied too). */
    @Override
    public SimpleObjectBean clone() throws CloneNotSupportedException {
        // Built by hand instead of super.clone, so it never throws. Both maps are new, but the
        // objects inside extraAttr are shared with the original.
        SimpleObjectBean b = new SimpleObjectBean(name, value);
        b.id = id;
        b.display = display;
        b.phoneValue = phoneValue;
        b.type = type;
        b.extAttr = new LinkedHashMap<String, String>(extAttr);
        // getExtraMap stands in for a map left null by deserialisation.
        b.extraAttr = new HashMap<String, Object>(getExtraMap());
        return b;
    }
}
