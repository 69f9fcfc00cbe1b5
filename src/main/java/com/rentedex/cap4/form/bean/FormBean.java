/*
 * Holds one form's definition in memory and derives from it the lists, lookups and serialized
 * shapes that other code needs. The definition covers its tables and fields, its views and their
 * operations, its app binding, unique-field groups, check rules and condition rows. Most
 * collection getters rebuild their result from tableList, formViewList or uniqueFieldList on each
 * call, so edits to those lists show up in every derived view. toFormDefinition and
 * toResource4FormBean turn the bean into stored rows. The methods ending in 4Export build export
 * maps and write view files through a BusinessDataBean. getFormConditionActionBean builds
 * condition actions with parsed formulas, and clone gives a copy its own table and view beans.
 */
package com.rentedex.cap4.form.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessEnums;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.po.CAPFormResource;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.po.CtpFormula;
import com.rentedex.ctp.form.po.CtpFormulaCondition;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serializable, so the bean can be serialized only if every non-transient field can be, including
 * whatever values are put into extraMap; Cloneable backs the clone override at the end of the
 * class.
 */
public class FormBean implements Serializable, Cloneable {

    /**
     * Serialized instances are matched against this value, so changing it stops earlier serialized
     * forms from being read back.
     */
    private static final long serialVersionUID = -1709436513022815412L;


    private Long id;
    private String formName;
    /**
     * isFlowForm compares this with the processesForm key, so this value decides flow or unflow
     * behaviour in needCheckTotalNum, hasRedTemplete and getBindInfo4Export.
     */
    private int formType;
    private FormTableBean masterTableBean;
    /** Every form has a binding (empty until its app binding is set or read). */
    private FormBindBean bind = new FormBindBean();
    private List<FormFieldBean> allFieldBeans = new ArrayList<FormFieldBean>();
    private boolean flowForm;
    private List<FormTableBean> subTableBean = new ArrayList<FormTableBean>();
    /**
     * Every table of the form, master and sub. The master and sub table getters, the field lists
     * and the field and table lookups all derive from this list on each call, and their order
     * follows its order.
     */
    private List<FormTableBean> tableList = new ArrayList<FormTableBean>();
    /**
     * Kept in step with formTriggerSet by addFormTriggerSet and removeFormTriggerSet; adding skips
     * an id already present, so each trigger id appears at most once through those methods.
     */
    private List<Long> formTriggerIdList = new ArrayList<Long>();
    private Long ownerId;
    private Long categoryId;
    /**
     * Every view, PC and phone. Each view owns its operations, and the operation getters and
     * lookups, export maps and stored resources all walk this list in order.
     */
    private List<FormViewBean> formViewList = new ArrayList<FormViewBean>();
    private List<Long> formRelationshipIdList = new ArrayList<Long>();
    private List<FormCustomFunction> customFunctionList = new ArrayList<FormCustomFunction>();
    /**
     * Each inner list is one group of field names whose combined values are unique.
     * getUniqueFieldStr, getUniqueFieldJson and hasDataUniqueField read it, and toFormDefinition
     * stores it under "uniqueFieldLists".
     */
    private List<List<String>> uniqueFieldList = new ArrayList<List<String>>();
    private int state;
    private boolean enabled;
    private List<FormAuthViewBean> allFormAuthViewBeans = new ArrayList<FormAuthViewBean>();
    private List<FormRelation> relationList = new ArrayList<FormRelation>();
    /**
     * isEnabled compares this with the enabled key, and toFormDefinition stores it as the
     * definition's use flag.
     */
    private int useFlag;
    /**
     * Stored as-is under "advancedSettings" in the definition's extension JSON.
     */
    private Map<String,Object> advancedSet = new HashMap<String,Object>();
    private FormAuthViewBean newFormAuthViewBean;
    private int editFlag;
    /**
     * The form-level check rules. A setter can make this null; getFormulaConditionList and clone
     * both accept null here.
     */
    private List<FormConditionActionBean> checkRuleList = new ArrayList<FormConditionActionBean>();
    /**
     * Condition rows taken from an import. getFormulaConditionList adds them only for ids not
     * already built from the beans.
     */
    private List<CtpFormulaCondition> formulaConditionList = new ArrayList<CtpFormulaCondition>();
    /**
     * isPublished compares this with the published key.
     */
    private int publishFlag;
    private List<FormAuthViewBean> updateAndShowFormAuthViewBeans = new ArrayList<FormAuthViewBean>();
    private BusinessEnums.FormAttribute formAttribute = BusinessEnums.FormAttribute.NORMAL;
    private boolean published;
    private List<String> allFieldNames = new ArrayList<String>();
    private Date modifyDate;
    /**
     * Stored in the extension JSON as the only entry under "checkRuleList"; the rule beans
     * themselves are not part of that JSON.
     */
    private int advanceCheckRule;
    private String shortName;
    /**
     * Grows on each getAllModuleAuthList call with the binding rights not yet contained, and is
     * returned itself rather than as a copy.
     */
    private List<FormModuleAuth> allModuleAuthList = new ArrayList<FormModuleAuth>();
    private List<FormAuthViewBean> newFormAuthViewBeans = new ArrayList<FormAuthViewBean>();
    private FormAuthViewBean firstPcAddAuth;
    private FormAuthViewBean firstMbAddAuth;
    private FormAuthViewBean firstPcNormalAuth;
    private FormAuthViewBean firstMbNormalAuth;
    private String uniqueFieldStr;
    private String desc;
    private Map<String, Object> tableJsonObj4design = new HashMap<String, Object>();
    private boolean newForm;
    private String[] allTableNameArray;
    private String uniqueFieldJson;
    private List<FormFieldBean> customFields = new ArrayList<FormFieldBean>();
    private Long creatorId;
    private Date createDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public int getFormType() {
        return formType;
    }

    public void setFormType(int formType) {
        this.formType = formType;
    }

    /** The master table (formmain_*) of the form. */
    public FormTableBean getMasterTableBean() {
        // Returns the first table marked main in list order. When none is marked main, the first
        // table stands in; an empty tableList gives null.
        for (FormTableBean t : tableList) {
            if (t.isMainTable()) {
                return t;
            }
        }
        return tableList.isEmpty() ? null : tableList.get(0);
    }

    public FormBindBean getBind() {
        return bind;
    }

    public void setBind(FormBindBean bind) {
        this.bind = bind;
    }

    /** The fields of all tables, master first. */
    public List<FormFieldBean> getAllFieldBeans() {
        // A new list on each call, so adding to it does not change the form. The order is
        // tableList order, then each table's field order; "master first" holds only if the master
        // table comes first in tableList.
        List<FormFieldBean> list = new ArrayList<FormFieldBean>();
        for (FormTableBean t : tableList) {
            list.addAll(t.getFields());
        }
        return list;
    }

    public boolean isFlowForm() {
        // Decided by formType alone. Setting formType to the processesForm key makes the form a
        // flow form everywhere this is read.
        return formType == Enums.FormType.processesForm.getKey();
    }

    /** The sub tables (formson_*) of the form, in table order. */
    public List<FormTableBean> getSubTableBean() {
        // Every table not marked main, as a new list. When no table is marked main,
        // getMasterTableBean also returns one of these tables.
        List<FormTableBean> list = new ArrayList<FormTableBean>();
        for (FormTableBean t : tableList) {
            if (!t.isMainTable()) {
                list.add(t);
            }
        }
        return list;
    }

    public List<FormTableBean> getTableList() {
        return tableList;
    }

    public void setTableList(List<FormTableBean> tableList) {
        // The list is held, not copied. Later changes to the caller's list therefore change the
        // tables every derived getter sees.
        this.tableList = tableList;
    }

    public List<Long> getFormTriggerIdList() {
        return formTriggerIdList;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public List<FormViewBean> getFormViewList() {
        return formViewList;
    }

    public List<Long> getFormRelationshipIdList() {
        return formRelationshipIdList;
    }

    public List<FormCustomFunction> getCustomFunctionList() {
        return customFunctionList;
    }

    public void setCustomFunctionList(List<FormCustomFunction> customFunctionList) {
        this.customFunctionList = customFunctionList;
    }

    public List<List<String>> getUniqueFieldList() {
        return uniqueFieldList;
    }

    public void setUniqueFieldList(List<List<String>> uniqueFieldList) {
        this.uniqueFieldList = uniqueFieldList;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isEnabled() {
        // True only when useFlag equals the enabled key; any other value counts as disabled.
        return useFlag == Enums.FormUseFlagEnum.enabled.getKey();
    }

    /** The operations (view authorities) of all views. */
    public List<FormAuthViewBean> getAllFormAuthViewBeans() {
        // Flattens each view's operations in view order into a new list. Conditional
        // sub-operations are added only by the boolean overload further down.
        List<FormAuthViewBean> list = new ArrayList<FormAuthViewBean>();
        for (FormViewBean v : formViewList) {
            list.addAll(v.getAllOperations());
        }
        return list;
    }

    public List<FormRelation> getRelationList() {
        return relationList;
    }

    public int getUseFlag() {
        return useFlag;
    }

    public void setUseFlag(int useFlag) {
        this.useFlag = useFlag;
    }

    public Map<String,Object> getAdvancedSet() {
        return advancedSet;
    }

    public void setAdvancedSet(Map<String,Object> advancedSet) {
        this.advancedSet = advancedSet;
    }

    /** The first fill-in operation of the form's first PC view. */
    public FormAuthViewBean getNewFormAuthViewBean() {
        // The same result as getFirstPcAddAuth; null when no PC view has a fill-in operation.
        return getFirstPcAddAuth();
    }

    public int getEditFlag() {
        return editFlag;
    }

    public List<FormConditionActionBean> getCheckRuleList() {
        return checkRuleList;
    }

    public void setCheckRuleList(List<FormConditionActionBean> checkRuleList) {
        this.checkRuleList = checkRuleList;
    }

    /**
     * The form's condition actions as stored rows: its check rules, its fields' calculations and
     * its operations' conditions (and those of an import).
     */
    public List<CtpFormulaCondition> getFormulaConditionList() {
        // Keyed by condition id, with insertion order kept. The first source to supply an id wins,
        // and later beans or rows with that id are dropped.
        Map<Long, CtpFormulaCondition> rows = new LinkedHashMap<Long, CtpFormulaCondition>();
        // A null checkRuleList is read as no rules.
        for (FormConditionActionBean c : checkRuleList == null ? Collections.<FormConditionActionBean>emptyList() : checkRuleList) {
            addConditionRow(rows, c);
        }
        for (FormFieldBean f : getAllFieldBeans()) {
            // Each field's own condition list; a null list counts as empty.
            for (FormConditionActionBean c : f.getFormConditionList() == null ? Collections.<FormConditionActionBean>emptyList() : f.getFormConditionList()) {
                addConditionRow(rows, c);
            }
        }
        // With conditional sub-operations, so the conditions of those sub-operations are stored
        // too.
        for (FormAuthViewBean a : getAllFormAuthViewBeans(true)) {
            // The operation's own condition comes first, then one per field authority, then the
            // per-field condition authorities.
            addConditionRow(rows, a.getFormConditionActionBean());
            for (FormAuthViewFieldBean af : a.getFormAuthorizationFieldList()) {
                addConditionRow(rows, af.getFormConditionActionBean());
            }
            for (List<FormAuthViewFieldBean> list : a.getFieldConditionAuths().values()) {
                for (FormAuthViewFieldBean af : list) {
                    addConditionRow(rows, af.getFormConditionActionBean());
                }
            }
        }
        // Imported rows go last and only fill ids the beans did not produce. An imported row with
        // id 7 is dropped when a check rule with id 7 already built one; repeated imported rows
        // with one id collapse to the first.
        for (CtpFormulaCondition c : formulaConditionList) {
            if (!rows.containsKey(c.getId())) {
                rows.put(c.getId(), c);
            }
        }
        // A new list built from the map's values in first-seen order.
        return new ArrayList<CtpFormulaCondition>(rows.values());
    }

    private void addConditionRow(Map<Long, CtpFormulaCondition> rows, FormConditionActionBean c) {
        // Skips null beans, beans without an id and ids already present; that skip is what lets
        // the first source win for each id.
        if (c == null || c.getId() == null || rows.containsKey(c.getId())) {
            return;
        }
        CtpFormulaCondition row = new CtpFormulaCondition();
        row.setId(c.getId());
        // Every built row gets this form as its module. The owner falls back to the form's id when
        // the bean has no owner.
        row.setModuleId(id);
        row.setOwnerId(c.getOwnerId() == null ? id : c.getOwnerId());
        row.setFieldId(c.getFieldId());
        row.setCondtionId(c.getConditionId());
        row.setActionId(c.getActionId());
        row.setActionType(c.getActionType());
        row.setSortNumber(c.getSortNumber());
        row.setKeyword(c.getKeyword());
        row.setSerialNumber(c.getSerialNumber());
        row.setForceCheck(c.getForceCheck());
        row.setShowDetail(c.getShowDetail());
        row.setVersion("4.0");
        rows.put(c.getId(), row);
    }

    public int getPublishFlag() {
        return publishFlag;
    }

    public void setPublishFlag(int publishFlag) {
        this.publishFlag = publishFlag;
    }

    /** The modify and show operations of all views. */
    public List<FormAuthViewBean> getUpdateAndShowFormAuthViewBeans() {
        // All update operations first, then all show operations. The result is grouped by type,
        // not by view order.
        List<FormAuthViewBean> list = getAuthViewBeansByType(Enums.FormAuthorizationType.update);
        list.addAll(getAuthViewBeansByType(Enums.FormAuthorizationType.show));
        return list;
    }

    public BusinessEnums.FormAttribute getFormAttribute() {
        return formAttribute;
    }

    public void setFormAttribute(BusinessEnums.FormAttribute formAttribute) {
        this.formAttribute = formAttribute;
    }

    public boolean isPublished() {
        return publishFlag == Enums.FormPublishFlagEnum.published.getKey();
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public List<String> getAllFieldNames() {
        // Names in getAllFieldBeans order; a name shared by fields of two tables appears twice.
        List<String> list = new ArrayList<String>();
        for (FormFieldBean f : getAllFieldBeans()) {
            list.add(f.getName());
        }
        return list;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public int getAdvanceCheckRule() {
        return advanceCheckRule;
    }

    public void setAdvanceCheckRule(int advanceCheckRule) {
        this.advanceCheckRule = advanceCheckRule;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /** The module rights to store for the form: those added, then each unflow binding's rights (form, binding, type filled in). */
    public List<FormModuleAuth> getAllModuleAuthList() {
        // A null bind adds nothing and returns only the rights already collected.
        if (bind != null) {
            for (FormBindAuthBean b : bind.getFormBindAuthList()) {
                // Changes each binding right in place: it fills in the form id, sets the module to
                // the binding's id, and defaults a missing module type to BindAppForm. The
                // binding's own objects are therefore updated by this getter.
                for (FormModuleAuth a : b.getModuleAuthList()) {
                    a.setFormId(id);
                    a.setModuleId(b.getId());
                    if (a.getModuleType() == null) {
                        a.setModuleType(Enums.FormModuleAuthModuleType.BindAppForm.getKey());
                    }
                    // Duplicates are judged by FormModuleAuth's equals. Calling the getter again
                    // re-fills the same rights and does not add them twice.
                    if (!allModuleAuthList.contains(a)) {
                        allModuleAuthList.add(a);
                    }
                }
            }
        }
        return allModuleAuthList;
    }

    /** The fill-in (add) operations of all views. */
    public List<FormAuthViewBean> getNewFormAuthViewBeans() {
        // Every fill-in operation across all views, in view order.
        return getAuthViewBeansByType(Enums.FormAuthorizationType.add);
    }

    public FormAuthViewBean getFirstPcAddAuth() {
        // The first matching operation in view order, then operation order within the view.
        return firstAuth(Enums.ViewType.RentedexForm, Enums.FormAuthorizationType.add);
    }

    public FormAuthViewBean getFirstMbAddAuth() {
        return firstAuth(Enums.ViewType.Phone, Enums.FormAuthorizationType.add);
    }

    public FormAuthViewBean getFirstPcNormalAuth() {
        // An update operation wins over a show one. A PC view with only a show operation returns
        // that show operation; with neither, the result is null.
        FormAuthViewBean a = firstAuth(Enums.ViewType.RentedexForm, Enums.FormAuthorizationType.update);
        return a != null ? a : firstAuth(Enums.ViewType.RentedexForm, Enums.FormAuthorizationType.show);
    }

    public FormAuthViewBean getFirstMbNormalAuth() {
        FormAuthViewBean a = firstAuth(Enums.ViewType.Phone, Enums.FormAuthorizationType.update);
        return a != null ? a : firstAuth(Enums.ViewType.Phone, Enums.FormAuthorizationType.show);
    }

    /** The unique-field groups as text: fields of a group joined by ',', groups by '|'. */
    public String getUniqueFieldStr() {
        // Groups are joined by '|' and fields by ','. For example, [[field0001, field0002],
        // [field0003]] gives "field0001,field0002|field0003", and no groups gives "".
        StringBuilder sb = new StringBuilder();
        for (List<String> group : uniqueFieldList) {
            // The separator goes in only once text exists, so a leading empty group adds nothing;
            // a trailing empty group leaves a final '|'.
            if (sb.length() > 0) {
                sb.append('|');
            }
            for (int i = 0; i < group.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(group.get(i));
            }
        }
        return sb.toString();
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** The tables and fields as the designer reads them (front_formmain and formsons). */
    public Map<String, Object> getTableJsonObj4design() {
        // Sub tables go to "formsons" in table order. If several tables are marked main, the last
        // one ends up under "front_formmain"; with none marked main, that key is absent.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        List<Map<String, Object>> subs = new ArrayList<Map<String, Object>>();
        for (FormTableBean t : tableList) {
            Map<String, Object> m = tableToMap(t);
            if (t.isMainTable()) {
                result.put("front_formmain", m);
            } else {
                subs.add(m);
            }
        }
        result.put("formsons", subs);
        return result;
    }

    public boolean isNewForm() {
        return newForm;
    }

    public void setNewForm(boolean newForm) {
        this.newForm = newForm;
    }

    /** The names of all tables, comma separated, master first. */
    /** The names of all tables, master first. */
    public List<String> getAllTableName() {
        // Names in tableList order, as a new list.
        List<String> names = new ArrayList<String>();
        for (FormTableBean t : tableList) {
            names.add(t.getTableName());
        }
        return names;
    }


    public String[] getAllTableNameArray() {
        // The same names and order as getAllTableName, as an array.
        String[] names = new String[tableList.size()];
        for (int i = 0; i < tableList.size(); i++) {
            names[i] = tableList.get(i).getTableName();
        }
        return names;
    }

    /**
     * With fastjson, serialize=false keeps this computed map out of the JSON when the bean itself
     * is serialized.
     */
    @JSONField(serialize = false)
    /**
     * The unique field groups for a form export: the master table's under "formmain" (a list of
     * field-name lists), each sub table's under "formsons" as {"tableName", "fields"}.
     */
    public Map<String, Object> getUniqueFieldJson() {
        List<List<String>> master = new ArrayList<List<String>>();
        Map<String, List<List<String>>> subs = new LinkedHashMap<String, List<List<String>>>();
        // A group is placed by the table of its first field. An empty group, or a first name not
        // found in the form, goes to the master list. For example, [field0005, field0006] whose
        // field0005 belongs to formson_0002 lands under that table.
        for (List<String> group : uniqueFieldList) {
            FormFieldBean first = group.isEmpty() ? null : getFieldBeanByName(group.get(0));
            if (first == null || first.isMasterField()) {
                master.add(group);
            } else {
                // Keyed by the first field's owner table name, keeping the order in which each
                // table was first seen.
                List<List<String>> list = subs.get(first.getOwnerTableName());
                if (list == null) {
                    list = new ArrayList<List<String>>();
                    subs.put(first.getOwnerTableName(), list);
                }
                list.add(group);
            }
        }
        List<Map<String, Object>> sons = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, List<List<String>>> e : subs.entrySet()) {
            Map<String, Object> son = new LinkedHashMap<String, Object>();
            son.put("tableName", e.getKey());
            son.put("fields", e.getValue());
            sons.add(son);
        }
        Map<String, Object> unique = new LinkedHashMap<String, Object>();
        unique.put("formmain", master);
        unique.put("formsons", sons);
        return unique;
    }

    /** The fields with a custom control. */
    public List<FormFieldBean> getCustomFields() {
        // Fields for which isCustomerCtrl is true, in getAllFieldBeans order.
        List<FormFieldBean> list = new ArrayList<FormFieldBean>();
        for (FormFieldBean f : getAllFieldBeans()) {
            if (f.isCustomerCtrl()) {
                list.add(f);
            }
        }
        return list;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    /** The form's condition rows for a form export (see getFormulaConditionList). */
    public List<CtpFormulaCondition> getFormulaConditionList4Export() {
        // Returns exactly the same rows as getFormulaConditionList.
        return getFormulaConditionList();
    }



    /** Takes the condition rows an import made for this form. */
    public void setFormulaConditionList4Import(BusinessDataBean businessDataBean) {
        // Keeps rows with no module or with this form's id, so the id must be set before this is
        // called. Rows are appended on each call; duplicates collapse by id in
        // getFormulaConditionList.
        for (CtpFormulaCondition c : businessDataBean.getCtpFormulaConditionList()) {
            if (c.getModuleId() == null || c.getModuleId().equals(id)) {
                formulaConditionList.add(c);
            }
        }
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    private boolean triggerList;

    public boolean getTriggerList() {
        return triggerList;
    }

    /**
     * Free-form attributes, of which hasRedTemplete reads "redTemplete". The field is final and
     * clone does not replace it, so a clone and its original share this map.
     */
    private final Map<String, Object> extraMap = new HashMap<String, Object>();

    private List<FormAuthViewBean> getAuthViewBeansByType(Enums.FormAuthorizationType type) {
        List<FormAuthViewBean> list = new ArrayList<FormAuthViewBean>();
        for (FormAuthViewBean a : getAllFormAuthViewBeans()) {
            // The key is compared first, so an operation with a null type just does not match.
            if (type.getKey().equals(a.getType())) {
                list.add(a);
            }
        }
        return list;
    }

    private FormAuthViewBean firstAuth(Enums.ViewType viewType, Enums.FormAuthorizationType type) {
        // Views of the given kind in view order, then each view's operations in order; the first
        // operation of the type is returned.
        for (FormViewBean v : getFormViewList(viewType)) {
            for (FormAuthViewBean a : v.getAllOperations()) {
                if (type.getKey().equals(a.getType())) {
                    return a;
                }
            }
        }
        return null;
    }

    public void putExtraAttr(String key, Object value) {
        // A later put with the same key replaces the earlier value.
        extraMap.put(key, value);
    }

    public Object getExtraAttr(String key) {
        return extraMap.get(key);
    }

    /** The field with the given name (field0001) in any table, or null. */
    public FormFieldBean getFieldBeanByName(String name) {
        // Without a table prefix: a name like "formson_0002.field0003" is searched by its field
        // part in every table.
        return getFieldBeanByName(name, false);
    }

    /**
     * The field with the given name in any table. With {@code withTablePrefix} a name of the form
     * "formmain_0001.field0001" is looked up in that table only.
     */
    public FormFieldBean getFieldBeanByName(String name, boolean withTablePrefix) {
        if (name == null) {
            return null;
        }
        String fieldName = name;
        String tableName = null;
        // Only a dot after the first character splits the name. "formmain_0001.field0001" gives
        // table "formmain_0001" and field "field0001", while ".field0001" stays whole.
        int dot = name.indexOf('.');
        if (dot > 0) {
            tableName = name.substring(0, dot);
            fieldName = name.substring(dot + 1);
        }
        for (FormTableBean t : tableList) {
            // The table filter applies only when both a prefix was given and withTablePrefix is
            // true.
            if (tableName != null && withTablePrefix && !tableName.equals(t.getTableName())) {
                continue;
            }
            // The first table in tableList order that has the field wins.
            FormFieldBean f = t.getFieldBeanByName(fieldName);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The field with the given display name in any table, or null. */
    public FormFieldBean getFieldBeanByDisplay(String display) {
        if (display == null) {
            return null;
        }
        // Exact display match; the first field in getAllFieldBeans order wins.
        for (FormFieldBean f : getAllFieldBeans()) {
            if (display.equals(f.getDisplay())) {
                return f;
            }
        }
        return null;
    }

    /** The fields with the given control kind. */
    public List<FormFieldBean> getFieldsByType(FormFieldComEnum type) {
        List<FormFieldBean> list = new ArrayList<FormFieldBean>();
        for (FormFieldBean f : getAllFieldBeans()) {
            // Enum identity comparison; fields with a null control kind never match.
            if (f.getInputTypeEnum() == type) {
                list.add(f);
            }
        }
        return list;
    }

    /** The table with the given name (or front name), or null. */
    public FormTableBean getTableByTableName(String tableName) {
        if (tableName == null) {
            return null;
        }
        for (FormTableBean t : tableList) {
            // The storage name is matched ignoring case, the front name exactly.
            if (tableName.equalsIgnoreCase(t.getTableName()) || tableName.equals(t.getFrontTableName())) {
                return t;
            }
        }
        return null;
    }

    /** The table that holds the field with the given name, or null. */
    public FormTableBean getFormTableBeanByFieldName(String fieldName) {
        // With the table prefix honoured; the holding table is then found through the field's
        // owner table name.
        FormFieldBean f = getFieldBeanByName(fieldName, true);
        return f == null ? null : getTableByTableName(f.getOwnerTableName());
    }

    /** The view with the given id, or null. */
    public FormViewBean getFormView(Long viewId) {
        if (viewId == null) {
            return null;
        }
        for (FormViewBean v : formViewList) {
            // The first view with an equal id wins.
            if (viewId.equals(v.getId())) {
                return v;
            }
        }
        return null;
    }

    /** The views of the given kind (PC or phone), in view order. */
    public List<FormViewBean> getFormViewList(Enums.ViewType viewType) {
        List<FormViewBean> list = new ArrayList<FormViewBean>();
        for (FormViewBean v : formViewList) {
            // A null viewType returns every view. Otherwise views are matched on the kind's text
            // against the view type.
            if (viewType == null || viewType.getText().equals(v.getFormViewType())) {
                list.add(v);
            }
        }
        return list;
    }

    public FormViewBean getPCFormViewByName(String name) {
        return getFormViewByName(Enums.ViewType.RentedexForm, name);
    }

    public FormViewBean getPhoneFormViewByName(String name) {
        return getFormViewByName(Enums.ViewType.Phone, name);
    }

    private FormViewBean getFormViewByName(Enums.ViewType viewType, String name) {
        for (FormViewBean v : getFormViewList(viewType)) {
            // A null name never matches, since equals against null is false.
            if (v.getFormViewName() != null && v.getFormViewName().equals(name)) {
                return v;
            }
        }
        return null;
    }

    /** The operation (view authority) with the given id in any view, or null. */
    public FormAuthViewBean getAuthViewBeanById(Long authId) {
        if (authId == null) {
            return null;
        }
        // Checks each top-level operation, then its conditional sub-operations, before moving to
        // the next operation.
        for (FormAuthViewBean a : getAllFormAuthViewBeans()) {
            if (authId.equals(a.getId())) {
                return a;
            }
            for (FormAuthViewBean c : a.getConditionFormAuthViewBeanList()) {
                if (authId.equals(c.getId())) {
                    return c;
                }
            }
        }
        return null;
    }

    /** All operations, with (true) or without the conditional sub-operations of each. */
    public List<FormAuthViewBean> getAllFormAuthViewBeans(boolean withConditionAuths) {
        List<FormAuthViewBean> list = getAllFormAuthViewBeans();
        if (withConditionAuths) {
            // Each operation is followed directly by its own conditional sub-operations.
            List<FormAuthViewBean> all = new ArrayList<FormAuthViewBean>();
            for (FormAuthViewBean a : list) {
                all.add(a);
                all.addAll(a.getConditionFormAuthViewBeanList());
            }
            return all;
        }
        return list;
    }

    /** Whether the operation with the given id has a field that must not be empty. */
    public boolean hasNotNullableField(Long rightId) {
        // A null id is looked up as 0, so the result is false unless some operation has id 0 and
        // required fields.
        return !notNullableField(rightId == null ? 0L : rightId.longValue(), false).isEmpty();
    }

    public Set<String> notNullableField(long rightId) {
        return notNullableField(rightId, false);
    }

    /**
     * Names of the fields that the operation with the given id requires (not-null and editable);
     * with {@code withTableName} as "tableName.fieldName".
     */
    public Set<String> notNullableField(long rightId, boolean withTableName) {
        Set<String> result = new LinkedHashSet<String>();
        // An unknown id gives an empty set rather than null.
        FormAuthViewBean auth = getAuthViewBeanById(rightId);
        if (auth == null) {
            return result;
        }
        for (FormAuthViewFieldBean af : auth.getFormAuthorizationFieldList()) {
            // A field counts only when it is marked not-null (1) and its access is add or edit.
            // Field names not found in the form are skipped.
            if (af.getIsNotNull() == 1 && Enums.FieldAccessType.isAddOrEditAccess(af.getAccess())) {
                FormFieldBean f = getFieldBeanByName(af.getFieldName());
                if (f != null) {
                    // For example, "formmain_0001.field0001" with table names, "field0001"
                    // without. The LinkedHashSet drops repeats and keeps the authority order.
                    result.add(withTableName ? f.getOwnerTableName() + "." + f.getName() : f.getName());
                }
            }
        }
        return result;
    }

    /** Whether any unique-field group is set. */
    public boolean hasDataUniqueField() {
        // Null or empty groups do not count, so a list holding only [] is false.
        for (List<String> group : uniqueFieldList) {
            if (group != null && !group.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether each table's row would fit the database's row size: the declared lengths of the
     * text fields of a table (in bytes, 3 a character) must stay under 65535.
     */
    public boolean checkFieldLength() {
        for (FormTableBean t : tableList) {
            long total = 0;
            for (FormFieldBean f : t.getFields()) {
                // Only VARCHAR fields are counted, and each table is measured on its own.
                if (Enums.FieldType.VARCHAR.getKey().equalsIgnoreCase(f.getFieldType())) {
                    // A length that is missing or not a number counts as 255. Integer.parseInt
                    // throws NumberFormatException for null too, so null lands in the catch.
                    int len = 255;
                    try {
                        len = Integer.parseInt(f.getFieldLength());
                    } catch (NumberFormatException e) {
                        // keep the default length
                    }
                    // Long arithmetic with 3 bytes a character: 85 text fields of 255 give 85 ×
                    // 765 = 65025 and pass, while 86 give 65790 and fail.
                    total += len * 3L;
                }
            }
            // One table at or over the limit fails the whole form.
            if (total >= 65535L) {
                return false;
            }
        }
        return true;
    }

    /** Unflow forms with sub tables count their rows before a data export. */
    public boolean needCheckTotalNum() {
        // Only unflow forms that have at least one table not marked main.
        return !isFlowForm() && !getSubTableBean().isEmpty();
    }

    /** Whether the form has a document-body (red head) template field. */
    public boolean hasRedTemplete() {
        // An explicit "redTemplete" attribute overrides the field check. Its text is read with
        // Boolean.parseBoolean, so "TRUE" counts as true and any other text as false.
        Object flag = getExtraAttr("redTemplete");
        if (flag != null) {
            return Boolean.parseBoolean(String.valueOf(flag));
        }
        // Otherwise true only for a flow form having at least one document-body field.
        return !getFieldsByType(FormFieldComEnum.EXTEND_DOCUMENT).isEmpty() && isFlowForm();
    }

    /** Clears the relation marks of all fields, before the relations are applied again. */
    public void resetAllFieldBeanRelationInfo() {
        // Each field's three relation marks are reset to false, across all tables.
        for (FormFieldBean f : getAllFieldBeans()) {
            f.setInInnerRelation(false);
            f.setInRelationCondition(false);
            f.setRelationMapField(false);
        }
    }

    /**
     * The check rule of the form for the given data: forceCheck and showDetail (0/1) of the first
     * rule whose condition the data meets (or the first rule), and the rule's formula as checkRule.
     */
    public Map<String, Object> getCheckRuleFormula(Map<String, Object> conditionMap) {
        Map<String, Object> result = new HashMap<String, Object>();
        // The first rule is the fallback when no rule's condition matches.
        FormConditionActionBean rule = checkRuleList.isEmpty() ? null : checkRuleList.get(0);
        for (FormConditionActionBean r : checkRuleList) {
            try {
                // Rules without a condition formula are passed over; the first rule whose
                // condition matches the data wins.
                if (r.getConditionFormulaBean() != null
                        && FormulaUtil.isMatch(r.getConditionFormulaBean().getExecuteFormulaForGroove(), conditionMap)) {
                    rule = r;
                    break;
                }
            } catch (BusinessException e) {
                // a condition that can't be evaluated counts as not met
            }
        }
        // A null rule or setting gives "0". A matched rule with force check 1 gives "1".
        result.put("forceCheck", rule == null || rule.getForceCheck() == null ? "0" : String.valueOf(rule.getForceCheck()));
        result.put("showDetail", rule == null || rule.getShowDetail() == null ? "0" : String.valueOf(rule.getShowDetail()));
        // With no rules at all, checkRule is an empty formula built for this form.
        result.put("checkRule", rule == null ? new FormFormulaBean(this) : rule.getConditionFormulaBean());
        return result;
    }

    /**
     * A stored formula (CtpFormula) for a formula of this form: the formula's id, the form as
     * module, the formula kind (1 calculation, 2 condition …) and the formula as XML.
     */
    public CtpFormula newCTPFormula4Save(FormFormulaBean formula, int type) {
        // Called before the id is read, so the row takes the id the formula holds after this call.
        formula.setIdIfNew();
        CtpFormula f = new CtpFormula();
        f.setId(formula.getId());
        f.setModuleId(id);
        f.setFormulaType(type);
        // Every stored formula is named after the form, not the formula.
        f.setName(formName);
        f.setExpressionXml(formula.getXmlString(type));
        f.setDescription(formula.getFormulaDescription());
        return f;
    }

    /** The views with their operations as maps (id, name, type, sort, fieldNames, operationList). */
    public List<Map<String, Object>> getViewJsonObject(boolean withFields) {
        List<Map<String, Object>> views = new ArrayList<Map<String, Object>>();
        for (FormViewBean v : formViewList) {
            Map<String, Object> vm = new LinkedHashMap<String, Object>();
            // Ids are written as strings; views are in formViewList order.
            vm.put("id", String.valueOf(v.getId()));
            vm.put("name", v.getFormViewName());
            vm.put("type", v.getFormViewType());
            vm.put("sort", v.getSort());
            if (withFields) {
                // A copy of the view's field list, so changes to the map don't reach the view.
                vm.put("fieldNames", new ArrayList<String>(v.getFieldList()));
            }
            List<Map<String, Object>> ops = new ArrayList<Map<String, Object>>();
            for (FormAuthViewBean a : v.getAllOperations()) {
                Map<String, Object> am = new LinkedHashMap<String, Object>();
                am.put("id", String.valueOf(a.getId()));
                am.put("name", a.getName());
                am.put("type", a.getType());
                // Flags are written as the strings "true" or "false".
                am.put("defaultAuth", String.valueOf(a.isDefaultAuth()));
                am.put("delete", String.valueOf(a.isDelete()));
                ops.add(am);
            }
            vm.put("operationList", ops);
            views.add(vm);
        }
        return views;
    }

    private Map<String, Object> tableToMap(FormTableBean t) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // A table without an id keeps a null id rather than the text "null".
        m.put("id", t.getId() == null ? null : String.valueOf(t.getId()));
        m.put("tableName", t.getTableName());
        m.put("frontTableName", t.getFrontTableName());
        m.put("display", t.getDisplay());
        m.put("tableType", t.getTableType());
        // A missing owner table is written as "".
        m.put("ownerTable", t.getOwnerTable() == null ? "" : t.getOwnerTable());
        List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
        for (FormFieldBean f : t.getFields()) {
            Map<String, Object> fm = new LinkedHashMap<String, Object>();
            fm.put("id", String.valueOf(f.getId()));
            fm.put("name", f.getName());
            fm.put("display", f.getDisplay());
            fm.put("desc", f.getDesc());
            fm.put("formatType", f.getFormatType());
            fm.put("type", f.getInputType());
            if (f.isCustomerCtrl()) {
                fm.put("customParam", f.getCustomParam());
            }
            fm.put("fieldType", f.getFieldType());
            if (f.getFieldLength() != null) {
                // DECIMAL fields with a digit count write "length,digits", for example "10,2";
                // other fields write the length alone. A null length leaves the key out.
                boolean digits = Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase(f.getFieldType()) && f.getDigitNum() != null;
                fm.put("fieldLength", digits ? f.getFieldLength() + "," + f.getDigitNum() : f.getFieldLength());
            }
            if (f.getFormRelation() != null && f.getFormRelation().getId() != null) {
                fm.put("relationId", String.valueOf(f.getFormRelation().getId()));
            }
            // Enum and formula data are put in as returned by the field.
            fm.put("enumInfo", f.getEnumParams());
            fm.put("formulaInfo", f.getFormulaData());
            if (f.getInputTypeEnum() == FormFieldComEnum.EXTEND_IMAGE) {
                fm.put("maxImgSize", String.valueOf(f.getMaxImgSize()));
            }
            fields.add(fm);
        }
        m.put("fieldInfo", fields);
        return m;
    }

    /**
     * The stored definition of the form: its attributes and the field, view, binding and
     * extension information as JSON, in the shapes the definition loaders read back.
     */
    public CAPFormDefinition toFormDefinition() {
        // The stored definition, filled only from this bean's own attributes.
        CAPFormDefinition d = new CAPFormDefinition();
        d.setId(id);
        d.setName(formName);
        d.setFormType(formType);
        d.setState(state);
        d.setUseFlag(useFlag);
        d.setPublishFlag(publishFlag);
        d.setCategoryId(categoryId);
        d.setCreateId(creatorId);
        d.setCreateTime(createDate);
        // A missing modify date is stamped with the current time.
        d.setModifyTime(modifyDate == null ? new Date() : modifyDate);
        d.setDeleteFlag(0);
        // The same map the designer reads, serialized to JSON.
        d.setFieldInfo(JSONUtil.toJSONString(getTableJsonObj4design()));
        Map<String, Object> viewInfo = new HashMap<String, Object>();
        // Views with their field names and operations, under "formViewList".
        viewInfo.put("formViewList", getViewJsonObject(true));
        d.setViewInfo(JSONUtil.toJSONString(viewInfo));
        // A null bind leaves the binding info unset on the definition.
        if (bind != null) {
            d.setAppbindInfo(JSONUtil.toJSONString(bind));
        }
        Map<String, Object> ext = new HashMap<String, Object>();
        ext.put("uniqueFieldLists", uniqueFieldList);
        ext.put("advancedSettings", advancedSet);
        ext.put("checkRuleList", Collections.singletonMap("advanceCheckRule", advanceCheckRule));
        ext.put("shortName", shortName);
        ext.put("desc", desc);
        // The enum's key is stored, or null when no attribute is set.
        ext.put("formAttribute", formAttribute == null ? null : formAttribute.getKey());
        d.setExtensionsInfo(JSONUtil.toJSONString(ext));
        return d;
    }

    /**
     * The form's stored resources: one per view (its content) and one per operation (its field
     * authorities as JSON).
     */
    public List<CAPFormResource> toResource4FormBean() {
        List<CAPFormResource> list = new ArrayList<CAPFormResource>();
        // Each view's resource is followed by one resource per operation of that view. The view
        // and operation ids become the resource ids.
        for (FormViewBean v : formViewList) {
            CAPFormResource r = new CAPFormResource();
            r.setId(v.getId());
            r.setFormId(id);
            r.setPropertyType(Enums.FormResourcePropertyTypeEnum.View.getKey());
            r.setContent(v.getFormViewContent());
            list.add(r);
            for (FormAuthViewBean a : v.getAllOperations()) {
                CAPFormResource ar = new CAPFormResource();
                ar.setId(a.getId());
                ar.setFormId(id);
                ar.setPropertyType(Enums.FormResourcePropertyTypeEnum.Operation.getKey());
                // Without export data, so real ids are kept and deleted sub-operations go under
                // "deleteHighAuths".
                ar.setContent(JSONUtil.toJSONString(authMap(a, null)));
                list.add(ar);
            }
        }
        return list;
    }

    /** The field definitions for a form export (the definition's fieldInfo). */
    public Map<String, Object> getFieldInfo4export(BusinessDataBean businessDataBean) {
        // The same map as getTableJsonObj4design, so exported and stored field info share one
        // shape.
        return getTableJsonObj4design();
    }

    /** Background images a view's content refers to ("&createDate=...&fileId=..."). */
    private static final java.util.regex.Pattern VIEW_FILE_REF = java.util.regex.Pattern
            .compile("&createDate=\\d*-\\d*-\\d*&fileId=(-?\\d+)");

    /**
     * The view definitions for a form export: the PC views under "pcview", the mobile views under
     * "mbview". Each view's content goes to views/&lt;id&gt;.view in the package folder, and the
     * background images it refers to are recorded as "background" attachments of the package.
     */
    public Map<String, Object> getViewInfo4Export(BusinessDataBean businessDataBean) {
        Map<String, Object> viewInfo = new HashMap<String, Object>();
        // Views of any other type are in neither list and are not exported.
        viewInfo.put("pcview", views4Export(getFormViewList(Enums.ViewType.RentedexForm), businessDataBean));
        viewInfo.put("mbview", views4Export(getFormViewList(Enums.ViewType.Phone), businessDataBean));
        return viewInfo;
    }

    private List<Map<String, Object>> views4Export(List<FormViewBean> views, BusinessDataBean businessDataBean) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (FormViewBean v : views) {
            // The export id comes from the BusinessDataBean and also names the view's file.
            String viewId = String.valueOf(businessDataBean.getRealId4Export(v.getId()));
            Map<String, Object> vm = new LinkedHashMap<String, Object>();
            vm.put("id", viewId);
            vm.put("name", v.getFormViewName());
            vm.put("type", v.getFormViewType());
            // Unlike the stored view JSON, sort is written as a string and field names go under
            // "fieldnames".
            vm.put("sort", String.valueOf(v.getSort()));
            vm.put("fieldnames", new ArrayList<String>(v.getFieldList()));
            List<Map<String, Object>> ops = new ArrayList<Map<String, Object>>();
            for (FormAuthViewBean a : v.getAllOperations()) {
                ops.add(authMap(a, businessDataBean));
            }
            vm.put("operations", ops);
            list.add(vm);
            // A view with no content writes an empty file and records no background images.
            String content = v.getFormViewContent() == null ? "" : v.getFormViewContent();
            java.util.regex.Matcher m = VIEW_FILE_REF.matcher(content);
            // Every match is recorded, so an image referred to twice is added twice.
            while (m.find()) {
                businessDataBean.addUnifiedExportAttachment("background", Long.valueOf(m.group(1)));
            }
            // Built by plain string joining, so the zip folder path must end with a separator for
            // the "views" folder to sit inside it.
            java.io.File file = new java.io.File(businessDataBean.getZipFolder() + "views", viewId + ".view");
            try {
                org.apache.commons.io.FileUtils.writeStringToFile(file, content, "UTF-8");
            } catch (java.io.IOException e) {
                // The first failed write stops the export of the remaining views.
                throw new IllegalStateException("The view " + viewId + " could not be written to " + file, e);
            }
        }
        return list;
    }

    /**
     * An operation as a map: its field, condition-field and table authorities and its conditional
     * sub-operations ("auths"). For a form export (businessDataBean given) the ids are the exported
     * ones and every sub-operation is under "auths"; for the stored resource the deleted
     * sub-operations are under "deleteHighAuths".
     */
    private Map<String, Object> authMap(FormAuthViewBean a, BusinessDataBean businessDataBean) {
        Map<String, Object> am = new LinkedHashMap<String, Object>();
        // In an export the id is mapped through the BusinessDataBean; otherwise the real id is
        // written.
        am.put("id", String.valueOf(businessDataBean == null ? a.getId() : businessDataBean.getRealId4Export(a.getId())));
        am.put("name", a.getName());
        am.put("type", a.getType());
        // A missing parent counts as 0, and 0 is written as is, never mapped, so top-level
        // operations keep parent "0" in exports.
        Long parentId = a.getParentId() == null ? Long.valueOf(0L) : a.getParentId();
        am.put("parentId", String.valueOf(parentId.longValue() == 0L || businessDataBean == null ? parentId
                : businessDataBean.getRealId4Export(parentId)));
        am.put("delete", String.valueOf(a.isDelete()));
        am.put("defaultAuth", String.valueOf(a.isDefaultAuth()));
        am.put("advanceAuthType", String.valueOf(a.getAdvanceAuthType()));
        // The condition id is written only when the operation has a condition with an id.
        if (a.getFormConditionActionBean() != null && a.getFormConditionActionBean().getId() != null) {
            am.put("conditionId", String.valueOf(a.getFormConditionActionBean().getId()));
        }
        List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
        for (FormAuthViewFieldBean f : a.getFormAuthorizationFieldList()) {
            fields.add(authField4Export(f));
        }
        am.put("fields", fields);
        List<Map<String, Object>> conditionFields = new ArrayList<Map<String, Object>>();
        // Condition authorities of every field are flattened into one list.
        for (List<FormAuthViewFieldBean> byField : a.getFieldConditionAuths().values()) {
            for (FormAuthViewFieldBean f : byField) {
                conditionFields.add(authField4Export(f));
            }
        }
        am.put("fieldConditionAuths", conditionFields);
        List<Map<String, Object>> tables = new ArrayList<Map<String, Object>>();
        for (FormAuthorizationTableBean t : a.getFormAuthorizationTableList()) {
            Map<String, Object> tm = new LinkedHashMap<String, Object>();
            tm.put("tableName", t.getTableName());
            tm.put("add", String.valueOf(t.isAdd()));
            tm.put("copy", String.valueOf(t.isCopy()));
            tm.put("delete", String.valueOf(t.isDelete()));
            tm.put("deleteAll", String.valueOf(t.isDeleteAll()));
            tm.put("importData", String.valueOf(t.isImportData()));
            tm.put("exportData", String.valueOf(t.isExportData()));
            tables.add(tm);
        }
        am.put("tables", tables);
        List<Map<String, Object>> auths = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> deleted = new ArrayList<Map<String, Object>>();
        // Recurses into each conditional sub-operation. A deleted sub-operation goes to
        // "deleteHighAuths" only for the stored resource; in an export it stays under "auths".
        for (FormAuthViewBean sub : a.getConditionFormAuthViewBeanList()) {
            (businessDataBean == null && sub.isDelete() ? deleted : auths).add(authMap(sub, businessDataBean));
        }
        am.put("auths", auths);
        am.put("deleteHighAuths", deleted);
        return am;
    }

    private static Map<String, Object> authField4Export(FormAuthViewFieldBean f) {
        Map<String, Object> fm = new LinkedHashMap<String, Object>();
        // A missing id is written as "".
        fm.put("id", f.getId() == null ? "" : String.valueOf(f.getId()));
        fm.put("fieldName", f.getFieldName());
        fm.put("access", f.getAccess());
        fm.put("isNotNull", String.valueOf(f.getIsNotNull()));
        fm.put("isInitNull", String.valueOf(f.getIsInitNull()));
        // The condition's id is written as formulaId only when a condition with an id is set.
        if (f.getFormConditionActionBean() != null && f.getFormConditionActionBean().getId() != null) {
            fm.put("formulaId", String.valueOf(f.getFormConditionActionBean().getId()));
        }
        fm.put("defaultValue", f.getDefaultValue());
        fm.put("defaultValueType", f.getDefaultValueType());
        fm.put("showName", f.getShowName());
        return fm;
    }

    /** The app binding for a form export (null for flow forms, which have none). */
    public String getBindInfo4Export(BusinessDataBean businessDataBean) {
        // Null both for flow forms and for a null bind.
        return bind == null || isFlowForm() ? null : JSONUtil.toJSONString(bind);
    }

    /**
     * Final and not replaced by clone, so a clone and its original share this set; each holds its
     * own copy of formTriggerIdList.
     */
    private final java.util.Set<Long> formTriggerSet = new LinkedHashSet<Long>();

    /** Records a trigger whose source is this form. */
    public void addFormTriggerSet(Long triggerId) {
        // Null ids are ignored. The set skips repeats itself, and the list is checked by hand.
        if (triggerId != null) {
            formTriggerSet.add(triggerId);
            if (!formTriggerIdList.contains(triggerId)) {
                formTriggerIdList.add(triggerId);
            }
        }
    }

    public void removeFormTriggerSet(Long triggerId) {
        // Removes the id from both the set and the list.
        formTriggerSet.remove(triggerId);
        formTriggerIdList.remove(triggerId);
    }

    /**
     * A condition action of this form: its condition (formula text) and, for calculations, its
     * action formula, with the formulas parsed against this form and given new ids.
     */
    public FormConditionActionBean getFormConditionActionBean(Long id, String conditionFormula, String resultFormula, Integer actionType,
            String actionFormula, Integer sortNumber, String keyword) {
        // Check-rule settings are passed as null.
        return getFormConditionActionBean(id, conditionFormula, resultFormula, actionType, actionFormula, sortNumber, keyword, null, null, null);
    }

    /** As above, with the serial number, show-detail and force-check settings of check rules. */
    public FormConditionActionBean getFormConditionActionBean(Long id, String conditionFormula, String resultFormula, Integer actionType,
            String actionFormula, Integer sortNumber, String keyword, String serialNumber, String showDetail, Integer forceCheck) {
        FormConditionActionBean bean = new FormConditionActionBean();
        // A null id gets a new id from UUIDLong.
        bean.setId(id == null ? Long.valueOf(UUIDLong.longUUID()) : id);
        // The owner is this form's id, so the id should be set before building conditions.
        bean.setOwnerId(this.id);
        bean.setConditionFormula(conditionFormula);
        bean.setResultFormula(resultFormula);
        bean.setActionType(actionType);
        bean.setSortNumber(sortNumber);
        bean.setKeyword(keyword);
        bean.setSerialNumber(serialNumber);
        bean.setShowDetail(showDetail);
        bean.setForceCheck(forceCheck);
        // Both ids start at 0 and are replaced only when the matching formula text is given.
        bean.setConditionId(0L);
        bean.setActionId(0L);
        // Null or blank condition text leaves the action without a condition formula.
        if (conditionFormula != null && conditionFormula.trim().length() > 0) {
            FormFormulaBean condition = new FormFormulaBean(this);
            condition.setNewId();
            condition.loadFromFormula(conditionFormula);
            bean.setConditionFormulaBean(condition);
            bean.setConditionId(condition.getId());
            // Stored as formula type 2 for a condition; the action formula below uses type 1. Both
            // rows are collected in the bean's formula list for saving.
            bean.getAllFormulaList().add(newCTPFormula4Save(condition, 2));
        }
        if (actionFormula != null && actionFormula.trim().length() > 0) {
            FormFormulaBean action = new FormFormulaBean(this);
            action.setNewId();
            action.loadFromFormula(actionFormula);
            bean.setActionFormulaBean(action);
            bean.setActionId(action.getId());
            bean.getAllFormulaList().add(newCTPFormula4Save(action, 1));
        }
        return bean;
    }

    /**
     * A copy of the form for editing: its own table, field, view and operation beans (copied
     * through the same structure), sharing the bind, relations and formulas.
     */
    @Override
    public FormBean clone() throws CloneNotSupportedException {
        // The shallow copy shares every field not reassigned below. That includes bind,
        // relationList, advancedSet, customFunctionList, formulaConditionList, allModuleAuthList,
        // extraMap and formTriggerSet.
        FormBean b = (FormBean) super.clone();
        List<FormTableBean> tables = new ArrayList<FormTableBean>();
        for (FormTableBean t : tableList) {
            // A new table bean copies only the properties set here; each field is copied through
            // its own clone.
            FormTableBean ct = new FormTableBean();
            ct.setId(t.getId());
            ct.setTableName(t.getTableName());
            ct.setFrontTableName(t.getFrontTableName());
            ct.setDisplay(t.getDisplay());
            ct.setTableType(t.getTableType());
            ct.setOwnerTable(t.getOwnerTable());
            ct.setFormId(t.getFormId());
            ct.setTableIndex(t.getTableIndex());
            for (FormFieldBean f : t.getFields()) {
                ct.getFields().add(f.clone());
            }
            tables.add(ct);
        }
        b.tableList = tables;
        List<FormViewBean> views = new ArrayList<FormViewBean>();
        for (FormViewBean v : formViewList) {
            // A new view bean copies its properties and field names; each operation is copied
            // through its own clone.
            FormViewBean cv = new FormViewBean();
            cv.setId(v.getId());
            cv.setFormViewName(v.getFormViewName());
            cv.setFormViewType(v.getFormViewType());
            cv.setFormViewContent(v.getFormViewContent());
            cv.setSort(v.getSort());
            cv.setFormBeanId(v.getFormBeanId());
            cv.getFieldList().addAll(v.getFieldList());
            for (FormAuthViewBean a : v.getAllOperations()) {
                cv.getAllOperations().add(a.clone());
            }
            views.add(cv);
        }
        b.formViewList = views;
        // The outer list is new, but the inner groups are shared with the original.
        b.uniqueFieldList = new ArrayList<List<String>>(uniqueFieldList);
        // A new list holding the same rule beans, or null when the original has none.
        b.checkRuleList = checkRuleList == null ? null : new ArrayList<FormConditionActionBean>(checkRuleList);
        b.formTriggerIdList = new ArrayList<Long>(formTriggerIdList);
        b.formRelationshipIdList = new ArrayList<Long>(formRelationshipIdList);
        return b;
    }
}
