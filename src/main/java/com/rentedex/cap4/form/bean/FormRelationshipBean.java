/*
 * Models one data relation between a source form and a target and converts it between three
 * shapes: the stored business relation record whose content is JSON, the map used for business
 * export and import, and the JSON sent to the design page. Both reading paths go through
 * fromJsonMap, which copies the scalar fields and rebuilds each mapping, points it back at this
 * bean and resolves its condition formula from the form cache by id or, failing that, from the
 * formula text. Writing goes through toJsonMap, which emits ids as strings. The form cache is
 * fetched through AppContext on each use, so when it is missing there is no source form and no
 * cached formula.
 */
package com.rentedex.cap4.form.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.po.CAPFormBusinessRelation;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * A data relation of a form to another form or a data service: how its data is chosen (by the
 * user, by the system on conditions, collected, or by added rows) and its field mappings. Stored as
 * JSON in the content of a business relation (type RELATION).
 */
public class FormRelationshipBean implements Serializable, Cloneable {

    private static final long serialVersionUID = 2046611582341909267L;

    private static final Log LOGGER = CtpLogFactory.getLog(FormRelationshipBean.class);

    private Long id;
    private String name;
    private Long sourceFormId;
    private Long targetFormId;
    private int relationType;
    private String applicationType;
    private String relationObjType;
    private String targetFormVersion;
    private String targetTable;
    private int state;
    private Long createId;
    private Date createTime;
    private Date modifyTime;
    /**
     * Public and mutable; fromJsonMap appends to it rather than replacing it, so the list keeps
     * the JSON order and repeated parsing adds mappings again.
     */
    public List<FormRelationshipMapBean> relationMapList = new ArrayList<FormRelationshipMapBean>();
    /**
     * Transient, so Java serialization drops it and it comes back null after deserialization;
     * putExtraAttr, getExtraAttr, toJSON and clone all allow for that null. Only toJSON outputs
     * its entries.
     */
    private transient Map<String, Object> extraMap = new HashMap<String, Object>();

    public FormRelationshipBean() {
    }

    /** The relation stored in a business relation. */
    public FormRelationshipBean(CAPFormBusinessRelation relation) {
        // Record columns are copied first; the JSON content parsed below may override the form ids
        // and state where it holds them.
        this.id = relation.getId();
        this.name = relation.getName();
        this.sourceFormId = relation.getSourceFormId();
        this.targetFormId = relation.getTargetFormId();
        // A null state in the record becomes 0.
        this.state = relation.getState() == null ? 0 : relation.getState().intValue();
        this.createTime = relation.getCreateTime();
        this.modifyTime = relation.getModifyTime();
        // Null or blank content leaves the relation with no mappings and relationType 0.
        if (relation.getContent() != null && relation.getContent().trim().length() > 0) {
            // A null import bean keeps every id in the JSON as it is.
            fromJsonMap(JSON.parseObject(relation.getContent()), null);
        }
        // Set again because fromJsonMap replaces id with the JSON's value, which may be absent or
        // differ; the record's own id wins.
        this.id = relation.getId();
    }

    /**
     * The relation of a business import from its export map: the ids are the import's new ids (a
     * new relation id when it {@code conflict}s with one of this system).
     */
    public FormRelationshipBean(BusinessDataBean businessDataBean, Map<String, Object> jsonMap, boolean conflict) {
        // Parsing runs first so the ids it reads can be replaced below; fromJsonMap has already
        // translated the source form id and the condition formula ids.
        fromJsonMap(jsonMap, businessDataBean);
        Long oldId = FormRelationshipMapBean.longOf(jsonMap.get("id"));
        this.id = businessDataBean.genNewIdByOldId(oldId, conflict, false);
        this.sourceFormId = businessDataBean.getNewIdByOldId(FormRelationshipMapBean.longOf(jsonMap.get("sourceFormId")));
        Long target = FormRelationshipMapBean.longOf(jsonMap.get("targetFormId"));
        // The target id is translated only when the import holds a mapping for it; otherwise the
        // exported id is kept.
        this.targetFormId = businessDataBean.isExistIdMap(target) ? businessDataBean.getNewIdByOldId(target) : target;
        // Creation data is reset to this import, now and the current user, whatever createId the
        // export held.
        this.createTime = new Date();
        this.modifyTime = this.createTime;
        this.createId = AppContext.currentUserId();
        for (FormRelationshipMapBean m : relationMapList) {
            // A mapping id of 0 is taken as unset and stays 0 rather than getting a new id.
            if (m.getId() != 0L) {
                m.setId(businessDataBean.genNewIdByOldId(m.getId(), conflict, false));
            }
        }
    }

    /**
     * Reads a relation from its JSON map over the fields already held: id, name, createId and the
     * optional strings are replaced, becoming null when absent, while sourceFormId, targetFormId
     * and state keep their current values when their key is missing. With an import bean, the
     * source form id and each non-zero condition formula id are translated to new ids; the target
     * id is not. Mappings are appended, never cleared.
     */
    @SuppressWarnings("unchecked")
    private void fromJsonMap(Map<String, Object> m, BusinessDataBean businessDataBean) {
        this.id = FormRelationshipMapBean.longOf(m.get("id"));
        this.name = m.get("name") == null ? null : String.valueOf(m.get("name"));
        Long src = FormRelationshipMapBean.longOf(m.get("sourceFormId"));
        this.sourceFormId = src == null ? sourceFormId : (businessDataBean == null ? src : businessDataBean.getNewIdByOldId(src));
        Long target = FormRelationshipMapBean.longOf(m.get("targetFormId"));
        this.targetFormId = target == null ? targetFormId : target;
        Long rt = FormRelationshipMapBean.longOf(m.get("relationType"));
        // An absent relationType becomes 0.
        this.relationType = rt == null ? 0 : rt.intValue();
        this.applicationType = m.get("applicationType") == null ? null : String.valueOf(m.get("applicationType"));
        this.relationObjType = m.get("relationObjType") == null ? null : String.valueOf(m.get("relationObjType"));
        this.targetFormVersion = m.get("targetFormVersion") == null ? null : String.valueOf(m.get("targetFormVersion"));
        this.targetTable = m.get("targetTable") == null ? null : String.valueOf(m.get("targetTable"));
        Long st = FormRelationshipMapBean.longOf(m.get("state"));
        this.state = st == null ? state : st.intValue();
        this.createId = FormRelationshipMapBean.longOf(m.get("createId"));
        Object list = m.get("relationMapList");
        // Fetched once before the loop and after sourceFormId is set just above, so every formula
        // resolves against the source form read from this JSON; null when that form is not cached.
        FormBean source = getSourceFormBean();
        if (list instanceof List) {
            for (Object o : (List<Object>) list) {
                // Entries that are not maps are skipped without error.
                if (!(o instanceof Map)) {
                    continue;
                }
                Map<String, Object> mm = (Map<String, Object>) o;
                FormRelationshipMapBean mapBean = new FormRelationshipMapBean();
                mapBean.fromJsonObject(mm);
                // Each mapping points back at this bean, the owner whose fields it can reach.
                mapBean.setRelationshipBean(this);
                Long fid = mapBean.getConditionFormulaId();
                // The formula id is translated before the cache lookup, so the lookup and the
                // stored id both use the new id.
                if (businessDataBean != null && fid != null && fid.longValue() != 0L) {
                    fid = businessDataBean.getNewIdByOldId(fid);
                    mapBean.setConditionFormulaId(fid);
                }
                FormFormulaBean formula = null;
                // A null or 0 id means no stored formula, so the cache is not asked.
                if (fid != null && fid.longValue() != 0L) {
                    formula = loadFormula(source, fid);
                }
                // Fallback when the cache gave nothing or there was no id: the formula is rebuilt
                // from the exported text and keeps the id, which may be null or 0.
                if (formula == null && mm.get("conditionFormula") != null) {
                    formula = new FormFormulaBean(source);
                    formula.loadFromFormula(String.valueOf(mm.get("conditionFormula")));
                    formula.setId(fid);
                }
                // May be null, leaving the mapping without a condition.
                mapBean.setConditionFormula(formula);
                relationMapList.add(mapBean);
            }
        }
    }

    /**
     * Gives null rather than throwing when the cache bean or the source form is missing or the
     * load fails, so a bad formula only loses the condition, with the failure logged.
     */
    private static FormFormulaBean loadFormula(FormBean source, Long formulaId) {
        CAP4FormCacheManager cacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
        if (cacheManager == null || source == null) {
            return null;
        }
        try {
            return cacheManager.loadFormFormulaBean(source, formulaId);
        } catch (BusinessException e) {
            LOGGER.error("加载关联条件公式失败：" + formulaId, e);
            return null;
        }
    }

    /** The source form, from the form cache (null when it is not cached). */
    @JSONField(serialize = false)
    public FormBean getSourceFormBean() {
        // Looked up on each call, so it follows the current sourceFormId; the annotation keeps
        // fastjson from writing the form into this bean's JSON.
        CAP4FormCacheManager cacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
        return cacheManager == null || sourceFormId == null ? null : cacheManager.getForm(sourceFormId.longValue());
    }

    /**
     * Builds the stored JSON in a fixed key order: ids become strings, null staying null, while
     * relationType and state stay numbers. Times are left out because the record's own columns
     * hold them, and extraMap is not included. The import bean, null when storing, goes to each
     * mapping's toJsonObject.
     */
    private Map<String, Object> toJsonMap(BusinessDataBean businessDataBean) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", id == null ? null : String.valueOf(id));
        m.put("name", name);
        m.put("sourceFormId", sourceFormId == null ? null : String.valueOf(sourceFormId));
        m.put("targetFormId", targetFormId == null ? null : String.valueOf(targetFormId));
        m.put("relationType", relationType);
        m.put("applicationType", applicationType);
        m.put("relationObjType", relationObjType);
        m.put("targetFormVersion", targetFormVersion);
        m.put("targetTable", targetTable);
        m.put("state", state);
        m.put("createId", createId == null ? null : String.valueOf(createId));
        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
        for (FormRelationshipMapBean mb : relationMapList) {
            maps.add(mb.toJsonObject(businessDataBean));
        }
        m.put("relationMapList", maps);
        return m;
    }

    /** The relation as stored in a business relation (type RELATION). */
    public CAPFormBusinessRelation toCAPFormBusinessRelation() {
        CAPFormBusinessRelation r = new CAPFormBusinessRelation();
        r.setId(id);
        r.setName(name);
        r.setSourceFormId(sourceFormId);
        r.setTargetFormId(targetFormId);
        // The type is always RELATION, whatever the bean holds.
        r.setType(Enums.FormBusinessRelationType.RELATION.getKey());
        r.setState(state);
        // Missing times fall back to now, each from its own call, so the two may differ slightly.
        r.setCreateTime(createTime == null ? new Date() : createTime);
        r.setModifyTime(modifyTime == null ? new Date() : modifyTime);
        // Content is written with no import bean and without the extra attributes, which are
        // therefore not stored.
        r.setContent(JSON.toJSONString(toJsonMap(null)));
        return r;
    }

    /** The relation for a business export (formula ids as exported). */
    public Map<String, Object> getJsonMap4Export(BusinessDataBean businessDataBean) {
        // Same shape as the stored content, except that the import bean is passed on to the
        // mappings.
        return toJsonMap(businessDataBean);
    }

    /** The relation as JSON text (for the relation design page). */
    public String toJSON() {
        // Extra attributes are merged over the base keys, so an extra key such as name replaces
        // the base value in the output.
        Map<String, Object> m = toJsonMap(null);
        if (extraMap != null) {
            m.putAll(extraMap);
        }
        return JSON.toJSONString(m);
    }

    /** A copy of the relation with copies of its mappings. */
    @Override
    public FormRelationshipBean clone() {
        // Fields are assigned directly, so the Date objects are shared with this bean; mappings
        // are copied and pointed at the new bean so they no longer refer to this one.
        FormRelationshipBean b = new FormRelationshipBean();
        b.id = id;
        b.name = name;
        b.sourceFormId = sourceFormId;
        b.targetFormId = targetFormId;
        b.relationType = relationType;
        b.applicationType = applicationType;
        b.relationObjType = relationObjType;
        b.targetFormVersion = targetFormVersion;
        b.targetTable = targetTable;
        b.state = state;
        b.createId = createId;
        b.createTime = createTime;
        b.modifyTime = modifyTime;
        for (FormRelationshipMapBean mb : relationMapList) {
            FormRelationshipMapBean c = mb.copy();
            c.setRelationshipBean(b);
            b.relationMapList.add(c);
        }
        // The new map is separate but its values are shared; a null map becomes an empty one.
        b.extraMap = extraMap == null ? new HashMap<String, Object>() : new HashMap<String, Object>(extraMap);
        return b;
    }

    /** Whether any mapping maps fields. */
    public boolean hasMapping() {
        // True as soon as one mapping has a non-empty field map of either kind; no mappings gives
        // false.
        for (FormRelationshipMapBean mb : relationMapList) {
            if (!mb.getRelationFieldMap().isEmpty() || !mb.getFormRelationFieldMap().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the relation can back a query button of the given table: every field of its
     * condition belongs to the master table or to that table.
     */
    public boolean canUseInShowFormBtn(String tableName) {
        // Without a mapping there is no selector to use, so the relation is refused.
        if (relationMapList.isEmpty()) {
            return false;
        }
        // Only the first mapping's condition is checked.
        FormFormulaBean condition = relationMapList.get(0).getConditionFormula();
        if (condition == null) {
            // No condition means no fields to limit, so the relation qualifies.
            return true;
        }
        for (FormFieldBean f : condition.getInFormulaFormFieldBeanMap().values()) {
            // A non-master field with no owner table is compared as the text "null", so it matches
            // only a tableName of that text.
            if (!f.isMasterField() && !String.valueOf(f.getOwnerTableName()).equals(tableName)) {
                return false;
            }
        }
        return true;
    }

    public void putExtraAttr(String key, Object value) {
        // Created here as needed, since the map may be null after deserialization.
        if (extraMap == null) {
            extraMap = new HashMap<String, Object>();
        }
        extraMap.put(key, value);
    }

    public Object getExtraAttr(String key) {
        return extraMap == null ? null : extraMap.get(key);
    }

    public boolean isUserRelation() {
        // A relationType of 0, the value when the JSON has none, matches whichever of these keys
        // is 0, if any.
        return relationType == FormRelationEnums.ViewSelectType.user.getKey();
    }

    public boolean isSystemRelation() {
        return relationType == FormRelationEnums.ViewSelectType.system.getKey();
    }

    public boolean isIncreaseRowRelation() {
        return relationType == FormRelationEnums.ViewSelectType.auto_increase_row.getKey();
    }

    /** The mapping the relation's selector is set on (its first mapping). */
    public FormRelationshipMapBean getMainSelector() {
        // Null when there are no mappings.
        return relationMapList.isEmpty() ? null : relationMapList.get(0);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSourceFormId() {
        return sourceFormId;
    }

    public void setSourceFormId(Long sourceFormId) {
        this.sourceFormId = sourceFormId;
    }

    public Long getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(Long targetFormId) {
        this.targetFormId = targetFormId;
    }

    /** How the related data is chosen (FormRelationEnums.ViewSelectType key). */
    public int getRelationType() {
        return relationType;
    }

    public void setRelationType(int relationType) {
        this.relationType = relationType;
    }

    /** Inside or outside the app (FormRelationEnums.relationApplicationType key). */
    public String getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    /** What the relation relates to (FormRelationEnums.RelationObjType key). */
    public String getRelationObjType() {
        return relationObjType;
    }

    public void setRelationObjType(String relationObjType) {
        this.relationObjType = relationObjType;
    }

    /** The provider version of the target (form of this version, of the old version, service). */
    public String getTargetFormVersion() {
        return targetFormVersion;
    }

    public void setTargetFormVersion(String targetFormVersion) {
        this.targetFormVersion = targetFormVersion;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Long getCreateId() {
        return createId;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<FormRelationshipMapBean> getRelationMapList() {
        return relationMapList;
    }

    public void setRelationMapList(List<FormRelationshipMapBean> relationMapList) {
        // Null becomes an empty list, so the loops in hasMapping, toJsonMap and clone always have
        // a list to walk.
        this.relationMapList = relationMapList == null ? new ArrayList<FormRelationshipMapBean>() : relationMapList;
    }
}
