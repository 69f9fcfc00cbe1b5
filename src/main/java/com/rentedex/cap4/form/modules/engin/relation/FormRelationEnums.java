/*
 * Gathers the enums that describe form relations, along with a lookup that fills a related field
 * from an organisation entity. getRelationValue takes a ToRelationAttrType and the related id,
 * fetches the member or department through the "orgManager" bean by reflection, and reads the
 * requested attribute through its getter. Most enums pair a key with display text. The
 * view-attribute enums add a field type and an input type, exposed as keys, and the int-keyed
 * enums offer a reverse lookup by key.
 */
package com.rentedex.cap4.form.modules.engin.relation;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.util.Enums.FieldType;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enumerations of form relations (data relations of fields and business relations between
 * forms).
 */
public class FormRelationEnums {

    /**
     * The value of attribute {@code viewAttr} of the organisation entity (or map point) that
     * {@code fromValue} names, for filling a field related to a member/department/map field. The
     * attribute is read as the bean property of that name (e.g. orgDepartmentId, orgPostId, code);
     * null when the entity or the property does not exist.
     */
    public static Object getRelationValue(String viewAttr, ToRelationAttrType type, Long fromValue, FormFieldBean fieldBean)
            throws BusinessException {
        // A missing attribute, id or kind, or an id of 0, gives null before any lookup.
        if (viewAttr == null || fromValue == null || fromValue.longValue() == 0L || type == null) {
            return null;
        }
        Object entity = null;
        // The org manager is fetched by bean name and called by reflection, so its method names
        // and Long parameter must match exactly or the call fails.
        Object orgManager = AppContext.getBean("orgManager");
        if (orgManager == null) {
            return null;
        }
        try {
            switch (type) {
            case data_relation_member:
                entity = orgManager.getClass().getMethod("getMemberById", Long.class).invoke(orgManager, fromValue);
                break;
            case data_relation_department:
                entity = orgManager.getClass().getMethod("getDepartmentById", Long.class).invoke(orgManager, fromValue);
                break;
            // Only the member and department kinds are looked up; every other kind, map and
            // multi-level enum included, gives null.
            default:
                return null;
            }
        } catch (Exception e) {
            // Reflection failures, including any exception thrown inside the called method, are
            // wrapped in BusinessException.
            throw new BusinessException(e);
        }
        if (entity == null) {
            return null;
        }
        // viewAttr must be non-empty, since charAt(0) needs a first character; for example,
        // "orgDepartmentId" becomes getOrgDepartmentId.
        String getter = "get" + Character.toUpperCase(viewAttr.charAt(0)) + viewAttr.substring(1);
        try {
            // getMethod finds only public, no-argument getters, including inherited ones.
            Method m = entity.getClass().getMethod(getter);
            return m.invoke(entity);
        } catch (NoSuchMethodException e) {
            // An attribute the entity has no getter for gives null; any other failure, such as the
            // getter throwing, is wrapped in BusinessException.
            return null;
        } catch (Exception e) {
            throw new BusinessException(e);
        }
    }

    /** How related data is collected automatically. */
    public static enum AutoCollectType {
        CURRENT("current", "当前数据");

        private String key;
        private String text;

        private AutoCollectType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** Attributes of a department that a related field may show. */
    public static enum DepartmentViewAttrValue {
        /**
         * Each attribute carries the field type and input component that a field showing it takes;
         * superior and orgAccountId use department and account inputs, not plain text.
         */
        name("name", "部门名称", FieldType.VARCHAR, FormFieldComEnum.TEXT), code("code", "部门编号", FieldType.VARCHAR, FormFieldComEnum.TEXT), superior(
                "superior", "上级部门", FieldType.VARCHAR, FormFieldComEnum.EXTEND_DEPARTMENT), orgAccountId("orgAccountId", "所属单位", FieldType.VARCHAR,
                FormFieldComEnum.EXTEND_ACCOUNT);

        private String key;
        private String text;
        private FieldType fieldType;
        private FormFieldComEnum inputType;

        private DepartmentViewAttrValue(String key, String text, FieldType fieldType, FormFieldComEnum inputType) {
            this.key = key;
            this.text = text;
            this.fieldType = fieldType;
            this.inputType = inputType;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public String getFieldType() {
            // Returns the key of the FieldType, not the enum constant.
            return fieldType.getKey();
        }

        public String getInputType() {
            return inputType.getKey();
        }

        public static List<DepartmentViewAttrValue> getAllViewAttrValue() {
            // Each call returns a new modifiable list, so a caller can change it without touching
            // the enum.
            return new ArrayList<DepartmentViewAttrValue>(Arrays.asList(values()));
        }
    }

    /** Attributes of a map location that a related field may show. */
    public static enum MapViewAttrValue {
        /**
         * All six map attributes are plain-text VARCHAR fields.
         */
        address("address", "地址", FieldType.VARCHAR, FormFieldComEnum.TEXT), longitude("longitude", "经度", FieldType.VARCHAR, FormFieldComEnum.TEXT), latitude(
                "latitude", "纬度", FieldType.VARCHAR, FormFieldComEnum.TEXT), province("province", "省", FieldType.VARCHAR, FormFieldComEnum.TEXT), city(
                "city", "市", FieldType.VARCHAR, FormFieldComEnum.TEXT), district("district", "区", FieldType.VARCHAR, FormFieldComEnum.TEXT);

        private String key;
        private String text;
        private FieldType fieldType;
        private FormFieldComEnum inputType;

        private MapViewAttrValue(String key, String text, FieldType fieldType, FormFieldComEnum inputType) {
            this.key = key;
            this.text = text;
            this.fieldType = fieldType;
            this.inputType = inputType;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public String getFieldType() {
            return fieldType.getKey();
        }

        public String getInputType() {
            return inputType.getKey();
        }

        public static List<MapViewAttrValue> getAllViewAttrValue() {
            return new ArrayList<MapViewAttrValue>(Arrays.asList(values()));
        }
    }

    /** What a business relation relates to: a form or a data service. */
    public static enum RelationObjType {
        RELATION_CURRENT_FORM("relationCurrentForm", "关联表单"), CALL_DATA_SERVICE("callDataService", "调用数据服务"), CREATE_DATA_SERVICE(
                "createDataService", "新建数据服务");

        private String key;
        private String text;

        private RelationObjType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** Special items of a relation's field mapping (not fields of the form). */
    public static enum SpecialRelationItem {
        FLOW_NAME("flowName", "流程标题");

        private String key;
        private String text;

        private SpecialRelationItem(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public FormFieldBean getFormFieldBean() {
            // A new FormFieldBean is built on every call, with the item key as field name, the
            // text as display name, and VARCHAR with a text input.
            return new FormFieldBean(key, text, FieldType.VARCHAR.getKey(), FormFieldComEnum.TEXT.getKey());
        }

        /** Each item as a map with key, text and fieldBean. */
        public static List<Map<String, Object>> list() {
            // Each map holds the keys key, text and fieldBean, and the list follows the
            // declaration order of the constants.
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (SpecialRelationItem item : values()) {
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("key", item.key);
                m.put("text", item.text);
                m.put("fieldBean", item.getFormFieldBean());
                list.add(m);
            }
            return list;
        }
    }

    /** Kind of data relation of a field (FormRelation.toRelationAttrType). */
    public static enum ToRelationAttrType {
        /**
         * The int keys 1 to 4 are what getEnumByKey matches on.
         */
        data_relation_member(1, "人员"), data_relation_department(2, "部门"), data_relation_map(3, "地图"), data_relation_multiEnum(4, "多级枚举");

        private int key;
        private String text;

        private ToRelationAttrType(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static ToRelationAttrType getEnumByKey(Integer key) {
            // A null key, or one matching no constant, gives null.
            if (key == null) {
                return null;
            }
            for (ToRelationAttrType t : values()) {
                if (t.key == key.intValue()) {
                    return t;
                }
            }
            return null;
        }
    }

    /** How a relation's data is chosen: by the user, by the system, collected or by added rows. */
    public static enum ViewSelectType {
        /**
         * Keys 1 to 4 in declaration order, matched by getEnumByKey.
         */
        user(1, "用户选择"), system(2, "系统关联"), auto_collect(3, "自动汇总"), auto_increase_row(4, "自动增行");

        private int key;
        private String text;

        private ViewSelectType(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /**
         * Takes a primitive int, so there is no null case; an unknown key gives null.
         */
        public static ViewSelectType getEnumByKey(int key) {
            for (ViewSelectType t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Where a business relation applies: inside the app or outside. */
    public static enum relationApplicationType {
        /**
         * The keys equal the constant names, so key and name() agree.
         */
        inner("inner", "应用内"), outer("outer", "应用外"), between("between", "应用间");

        private String key;
        private String text;

        private relationApplicationType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }
}
