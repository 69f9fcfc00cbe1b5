/*
 * Models a form trigger and converts it between three stored shapes: the content JSON of a
 * business relation, the fuller record JSON carried by tasks and records, and the export map used
 * in business import and export. toJsonMap writes every attribute, with ids and times as strings
 * and action parameters passed through encodeParams. fromJsonMap reads that shape back. It
 * rebuilds formulas from their text, or for relation content from the form cache, then links each
 * action's SimpleObjectBean parameters to those formulas by id. The import constructor instead
 * maps every id through a BusinessDataBean and hands each action to the design manager for its
 * type. At run time isMatchCondition and isMatchTriggerPoint test the filter and flow point, and
 * doIt runs each action through FormTriggerUtil.
 */
package com.rentedex.cap4.form.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerBaseAction;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerBaseDesignInterface;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessRedirectDataBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessRedirectResultBean4BusinessRelation;
import com.rentedex.cap4.form.po.CAPFormBusinessRelation;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.form.vo.FormTriggerQuartzDataVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.po.CtpFormula;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * A trigger of a form: when data of the source form meets its conditions (filter, flow point,
 * time), its actions run against the target form (create flow or unflow data, update, write back,
 * send messages …). Stored as JSON in the content of a business relation (type TRIGGER); the same
 * JSON travels with trigger tasks and records.
 */
public class FormTriggerBean implements Serializable {

    private static final long serialVersionUID = -8211380564092755093L;

    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerBean.class);

    /**
     * Single-key map markers used by encodeValue. A Long and a list of SimpleObjectBean each
     * become a one-entry map under these keys, and decodeValue turns a map holding only that key
     * back into the original type.
     */
    private static final String LONG_MARK = "@long";
    private static final String OBJECTS_MARK = "@simpleObjects";

    /** Parameter keys of trigger actions. */
    public static enum ActionParam {
        /**
         * Keys of the parameter map of FormTriggerActionBean; FormTriggerActionBean reads its
         * flags and withheld fields through these keys.
         */
        AddSlaveRow("addSlaveRow"), ConfigValue("configValue"), DataRight("dataRight"), Entity("entity"), FeedBack("feedBack"), FillBack("fillBack"), FormId(
                "formId"), MsgContent("msgContent"), MsgSendSMS("msgSendSMS"), MultiAttrFields("multiAttrFields"), NoMatchDataWarn("noMatchDataWarn"), Regeneration(
                "regeneration"), SubRowLocate("subRowLocate"), TargetBill("targetBill"), TargetBillFormulaId("targetBillFormulaId"), TargetBillValue(
                "targetBillValue"), TargetSub("targetSub"), TemplateId("templateId"), WithHoldingFields("withHoldingFields");

        private String key;

        private ActionParam(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * A linear search over values(). An unknown key gives null, and so does a null key,
         * because the constant's key.equals(null) is false.
         */
        public static ActionParam getEnumByKey(String key) {
            for (ActionParam t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Results of checking a trigger's settings (the part that is wrong). */
    public static enum CheckResultEnum {
        none("none"), member("member"), msgContent("msgContent"), relation("relation"), targetBill("targetBill"), fillBack("fillBack"), feedBack(
                "feedBack"), withHolding("withHolding"), rowCondition("rowCondition"), subRowLocate("subRowLocate"), magicFillBack("magicFillBack"), magicRowCondition(
                "magicRowCondition");

        private String key;

        private CheckResultEnum(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Kinds of condition of an action. */
    public static enum ConditionType {
        relation("relation"), targetBill("targetBill");

        private String key;

        private ConditionType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Kinds of receiver/sender entity of an action. */
    public static enum EntityType {
        MessageSender("messageSender"), CollaborationSender("collaborationSender");

        private String key;

        private EntityType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** How a fill-back value is computed. */
    public static enum FillBackType {
        formula("formula"), field("field");

        private String key;

        private FillBackType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** How often a time condition fires. */
    public static enum TimeFrequency {
        once("once"), day("day"), week("week"), month("month"), year("year");

        private String key;

        private TimeFrequency(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** The kinds of trigger (which design page makes them), and whether their tasks may run in parallel. */
    public static enum TriggerBusinessType {
        /**
         * canParallel is true only for FormSelf; every other kind is declared false.
         */
        FormSelf("formSelf", "本表单触发", true), FormOuter("formOuter", "表单触发", false), OuterForm("outerForm", "数据服务触发", false), DataInterface(
                "dataInterface", "数据接口触发", false), Customer("customer", "自定义触发", false), Cap4To3InterFlow("cap4To3InterFlow", "跨版本触发", false), Cap3To4InterFlow(
                "cap3To4InterFlow", "跨版本触发", false);

        private String key;
        private String text;
        private boolean canParallel;

        private TriggerBusinessType(String key, String text, boolean canParallel) {
            this.key = key;
            this.text = text;
            this.canParallel = canParallel;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public boolean isCanParallel() {
            return canParallel;
        }

        /**
         * Same lookup as ActionParam.getEnumByKey: null for an unknown or null key.
         */
        public static TriggerBusinessType getEnumByKey(String key) {
            for (TriggerBusinessType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Where a trigger event came from. */
    public static enum TriggerEventSourceEnum {
        form("form", "表单提交"), batchUpdate("batchUpdate", "批量修改"), batchRefresh("batchRefresh", "批量刷新"), cap3("cap3", "跨版本触发");

        private String key;
        private String name;

        private TriggerEventSourceEnum(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public static TriggerEventSourceEnum getEnumByKey(String key) {
            for (TriggerEventSourceEnum t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** The flow points at which a flow form's trigger fires. */
    public static enum TriggerPoint {
        FlowState_Finish("FlowState_Finish", "流程结束"), FlowState_PerRatify("FlowState_PerRatify", "核定通过");

        private String key;
        private String text;

        private TriggerPoint(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public static TriggerPoint getEnumByKey(String key) {
            for (TriggerPoint t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** State of a trigger record. */
    public static enum TriggerState {
        /**
         * The int keys 0, 1 and 2 are what getKey returns for the three record states.
         */
        TRIGGER(0, "触发中"), TRIGGERED(1, "已触发"), UNTRIGGER(2, "未触发");

        private int key;
        private String text;

        private TriggerState(int key, String text) {
            this.key = key;
            this.text = text;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** The kinds of trigger action, each with the kind of trigger it belongs to. */
    public static enum TriggerType {
        /**
         * Each action type names the TriggerBusinessType that owns it; for example Update belongs
         * to FormOuter and AutoInsert to FormSelf.
         */
        AutoInsert("AutoInsert", "自动新增", TriggerBusinessType.FormSelf), BillInner("BillInner", "表内回写", TriggerBusinessType.FormSelf), BillOuter(
                "BillOuter", "表外回写", TriggerBusinessType.FormOuter), CreateFlow("CreateFlow", "发起流程", TriggerBusinessType.FormOuter), CreateUnflow(
                "CreateUnflow", "新增无流程数据", TriggerBusinessType.FormOuter), Update("Update", "更新数据", TriggerBusinessType.FormOuter), Distribution(
                "Distribution", "分发", TriggerBusinessType.FormOuter), FeedBack("FeedBack", "回写", TriggerBusinessType.FormOuter), Message("Message",
                "消息", TriggerBusinessType.FormOuter), DataMagicOuterForm("DataMagicOuterForm", "数据服务表单", TriggerBusinessType.OuterForm), DataMagicInterface(
                "DataMagicInterface", "数据服务接口", TriggerBusinessType.DataInterface), Cap4CreateCap3Flow("Cap4CreateCap3Flow", "跨版本发起流程",
                TriggerBusinessType.Cap4To3InterFlow), Cap4CreateCap3UnFlow("Cap4CreateCap3UnFlow", "跨版本新增无流程数据", TriggerBusinessType.Cap4To3InterFlow), Cap4UpdateCap3(
                "Cap4UpdateCap3", "跨版本更新数据", TriggerBusinessType.Cap4To3InterFlow);

        private String key;
        private String text;
        private TriggerBusinessType ownerType;

        private TriggerType(String key, String text, TriggerBusinessType ownerType) {
            this.key = key;
            this.text = text;
            this.ownerType = ownerType;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public TriggerBusinessType getOwnerType() {
            return ownerType;
        }

        /**
         * Null for an unknown type key; doIt and the design lookups receive action types as these
         * key strings.
         */
        public static TriggerType getEnumByKey(String key) {
            for (TriggerType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    private Long id;
    private String name;
    private String type;
    private Long sourceFormId;
    private Long targetFormId;
    /**
     * Stays 0 when the relation has no state, because the relation constructor copies it only when
     * non-null.
     */
    private int state;
    /**
     * Defaults to true. Both JSON readers keep it true unless the JSON holds an explicit false.
     */
    private boolean enable = true;
    private String triggerPoint;
    private boolean conditionFirstMet;
    private boolean dataMagic;
    private Long createId;
    private Date createTime;
    private FormTriggerConditionBean filterCondition;
    private String filterConditionSubTableName;
    private FormTriggerConditionBean dateCondition;
    private List<FormTriggerActionBean> actionList = new ArrayList<FormTriggerActionBean>();
    private List<FormFormulaBean> formulaList = new ArrayList<FormFormulaBean>();
    /**
     * Set only by the String constructor, so beans built from relation content or an import report
     * false.
     */
    private boolean initFromRecord;
    /**
     * Transient and not part of the JSON, so it is null after Java deserialization; putExtraAttr
     * recreates it on demand.
     */
    private transient Map<String, Object> extraMap = new HashMap<String, Object>();

    public FormTriggerBean() {
    }

    /** The trigger stored in a business relation. */
    public FormTriggerBean(CAPFormBusinessRelation relation) {
        this.id = relation.getId();
        this.name = relation.getName();
        this.sourceFormId = relation.getSourceFormId();
        this.targetFormId = relation.getTargetFormId();
        if (relation.getState() != null) {
            this.state = relation.getState().intValue();
        }
        this.createTime = relation.getCreateTime();
        // Empty or blank content leaves a trigger with only the relation's columns and no
        // formulas, conditions or actions.
        if (relation.getContent() != null && relation.getContent().trim().length() > 0) {
            fromJsonMap(JSON.parseObject(relation.getContent()), false);
        }
        // fromJsonMap overwrites id with the id inside the content, or with null when it has none.
        // Restoring it here keeps the relation's own id. createTime needs no such step, because
        // fromJsonMap keeps the current value when the JSON lacks one.
        this.id = relation.getId();
    }

    /** The trigger from its record JSON (see toJSon4Record). */
    public FormTriggerBean(String triggerJson) {
        // fromRecord true means formulas without text in the JSON are dropped instead of being
        // loaded from the form cache.
        fromJsonMap(JSON.parseObject(triggerJson), true);
        this.initFromRecord = true;
    }

    /**
     * The trigger of a business import from its export map (see getJsonMap4Export): the ids are
     * the import's new ids (a new trigger id when it {@code conflict}s with one of this system);
     * each action is set up by its design manager.
     */
    @SuppressWarnings("unchecked")
    public FormTriggerBean(Map<String, Object> jsonMap, BusinessDataBean businessDataBean, boolean conflict) throws BusinessException {
        Long oldId = FormTriggerConditionBean.longOf(jsonMap.get("id"));
        // The trigger id comes from genNewIdByOldId with the conflict flag. The form ids below are
        // only looked up with getNewIdByOldId.
        this.id = businessDataBean.genNewIdByOldId(oldId, conflict, false);
        this.name = str(jsonMap.get("name"));
        this.type = str(jsonMap.get("type"));
        this.sourceFormId = businessDataBean.getNewIdByOldId(FormTriggerConditionBean.longOf(jsonMap.get("sourceFormId")));
        this.targetFormId = businessDataBean.getNewIdByOldId(FormTriggerConditionBean.longOf(jsonMap.get("targetFormId")));
        this.state = intOf(jsonMap.get("state"));
        // Anything but the text "false" enables the trigger. A missing key gives "null" from
        // String.valueOf, so it counts as enabled.
        this.enable = !"false".equals(String.valueOf(jsonMap.get("enable")));
        this.triggerPoint = str(jsonMap.get("triggerPoint"));
        // Only a Boolean true or the text "true" sets these flags; a missing key gives false.
        this.conditionFirstMet = "true".equals(String.valueOf(jsonMap.get("conditionFirstMet")));
        this.dataMagic = "true".equals(String.valueOf(jsonMap.get("dataMagic")));
        this.filterConditionSubTableName = businessDataBean.getOldAndNewStringMap(str(jsonMap.get("filterConditionSubTableName")));
        // An imported trigger counts as newly created: the creation time is now and the creator is
        // the current user.
        this.createTime = new Date();
        this.createId = AppContext.currentUserId();
        List<Map<String, Object>> formulas = (List<Map<String, Object>>) jsonMap.get("formulaList");
        if (formulas != null) {
            // Looked up only after sourceFormId holds the mapped id, because getSourceFormBean
            // reads that field.
            FormBean source = getSourceFormBean();
            for (Map<String, Object> fm : formulas) {
                Long fid = businessDataBean.getNewIdByOldId(FormTriggerConditionBean.longOf(fm.get("id")));
                // The cache is tried first with the mapped formula id. If nothing is found and the
                // export carried the formula text, the formula is rebuilt from the text under the
                // mapped id. With replace true, a later entry with the same id replaces an earlier
                // one.
                FormFormulaBean f = loadFormula(source, fid);
                if (f == null && fm.get("formulaForDisplay") != null) {
                    f = new FormFormulaBean(source);
                    f.loadFromFormula(String.valueOf(fm.get("formulaForDisplay")));
                    f.setId(fid);
                }
                if (f != null) {
                    addFormula(f, true);
                }
            }
        }
        if (jsonMap.get("filterCondition") instanceof Map) {
            // The condition map is copied before "conflict" is added, so the caller's jsonMap is
            // not changed.
            Map<String, Object> m = new HashMap<String, Object>((Map<String, Object>) jsonMap.get("filterCondition"));
            m.put("conflict", conflict);
            this.filterCondition = new FormTriggerConditionBean(this, m, businessDataBean);
        }
        if (jsonMap.get("dateCondition") instanceof Map) {
            Map<String, Object> m = new HashMap<String, Object>((Map<String, Object>) jsonMap.get("dateCondition"));
            m.put("conflict", conflict);
            this.dateCondition = new FormTriggerConditionBean(this, m, businessDataBean);
        }
        List<Map<String, Object>> actions = (List<Map<String, Object>>) jsonMap.get("actionList");
        if (actions != null) {
            for (Map<String, Object> am : actions) {
                FormTriggerActionBean action = new FormTriggerActionBean(this);
                Long oldActionId = FormTriggerConditionBean.longOf(am.get("id"));
                // An action exported without an id gets a fresh one instead of a mapped one.
                action.setId(oldActionId == null ? Long.valueOf(com.rentedex.ctp.util.UUIDLong.longUUID()) : businessDataBean.genNewIdByOldId(oldActionId, conflict, false));
                action.setName(str(am.get("name")));
                action.setType(str(am.get("type")));
                Map<String, Object> actionMap = new HashMap<String, Object>(am);
                actionMap.put("conflict", conflict);
                // The design manager for the action type builds params and conditions from the
                // map. Without one, only the "param" entry is decoded; relation conditions are not
                // read in that case.
                FormTriggerBaseDesignInterface design = FormTriggerUtil.getDesignManagerByKey(action.getType());
                if (design != null) {
                    design.initializeActionBean(action, actionMap, businessDataBean);
                } else if (am.get("param") instanceof Map) {
                    action.setParam(decodeParams((Map<String, Object>) am.get("param")));
                }
                actionList.add(action);
            }
        }
    }

    private static String str(Object o) {
        // Keeps null as null instead of turning it into the text "null".
        return o == null ? null : String.valueOf(o);
    }

    private static int intOf(Object o) {
        // A null result of longOf gives 0; a value beyond int range wraps through intValue.
        Long l = FormTriggerConditionBean.longOf(o);
        return l == null ? 0 : l.intValue();
    }

    /** The source form, from the form cache (null when it is not cached). */
    @JSONField(serialize = false)
    public FormBean getSourceFormBean() {
        // Null when no bean named cap4FormCacheManager exists or the trigger has no source form
        // id. The JSONField annotation keeps fastjson from calling this getter when it serializes
        // the bean.
        CAP4FormCacheManager cacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
        return cacheManager == null || sourceFormId == null ? null : cacheManager.getForm(sourceFormId.longValue());
    }

    /**
     * Returns null for a null id or when no cache manager exists. A BusinessException from the
     * cache is logged and also gives null, so a failed formula is left out rather than stopping
     * the load.
     */
    private static FormFormulaBean loadFormula(FormBean source, Long formulaId) {
        if (formulaId == null) {
            return null;
        }
        CAP4FormCacheManager cacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
        if (cacheManager == null) {
            return null;
        }
        try {
            return cacheManager.loadFormFormulaBean(source, formulaId);
        } catch (BusinessException e) {
            LOGGER.error("加载触发公式失败：" + formulaId, e);
            return null;
        }
    }

    // ---- JSON of the stored trigger ----

    private static Object encodeValue(Object v) {
        // A Long becomes a marker map, for example 5L gives {"@long":"5"}. decodeValue can then
        // return a Long rather than whatever number type the parser picks.
        if (v instanceof Long) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put(LONG_MARK, String.valueOf(v));
            return m;
        }
        // Only the first element is tested; when it is a SimpleObjectBean, the whole list is
        // written through getJsonObj4Db(false) under the list marker. An empty list is written as
        // it is.
        if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof SimpleObjectBean) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Object o : (List<?>) v) {
                list.add(((SimpleObjectBean) o).getJsonObj4Db(false));
            }
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put(OBJECTS_MARK, list);
            return m;
        }
        // A formula parameter is stored as its display text only, so decodeValue gives it back as
        // a String, not as a FormFormulaBean.
        if (v instanceof FormFormulaBean) {
            return ((FormFormulaBean) v).getFormulaForDisplay();
        }
        // Every other value, including nested maps and lists, is returned unchanged; encoding does
        // not recurse, although decodeValue does.
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Object decodeValue(Object v) {
        // A map is a marker only when the marker is its single key. For example {"@long":"42"}
        // gives 42L, while {"@long":"42","x":1} is copied as an ordinary map with each value
        // decoded.
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            if (m.size() == 1 && m.containsKey(LONG_MARK)) {
                // Long.valueOf throws NumberFormatException when the marked text is not an
                // integer.
                return Long.valueOf(String.valueOf(m.get(LONG_MARK)));
            }
            if (m.size() == 1 && m.containsKey(OBJECTS_MARK)) {
                List<SimpleObjectBean> list = new ArrayList<SimpleObjectBean>();
                for (Object o : (List<Object>) m.get(OBJECTS_MARK)) {
                    list.add(SimpleObjectBean.fromJsonObj((Map<String, Object>) o));
                }
                return list;
            }
            // Ordinary maps are rebuilt as LinkedHashMaps, so decoded parameters hold plain maps
            // and lists rather than the parser's JSON objects.
            Map<String, Object> copy = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                copy.put(e.getKey(), decodeValue(e.getValue()));
            }
            return copy;
        }
        if (v instanceof JSONArray || v instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object o : (List<Object>) v) {
                list.add(decodeValue(o));
            }
            return list;
        }
        return v;
    }

    private static Map<String, Object> encodeParams(Map<String, Object> params) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            m.put(e.getKey(), encodeValue(e.getValue()));
        }
        return m;
    }

    private static Map<String, Object> decodeParams(Map<String, Object> params) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            m.put(e.getKey(), decodeValue(e.getValue()));
        }
        return m;
    }

    /**
     * Ids and createTime (in epoch milliseconds) are written as strings, and fromJsonMap reads
     * them back through longOf. withFormulaTexts false writes only formula ids, so reading that
     * JSON needs the form cache to rebuild the formulas.
     */
    private Map<String, Object> toJsonMap(boolean withFormulaTexts) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", id == null ? null : String.valueOf(id));
        m.put("name", name);
        m.put("type", type);
        m.put("sourceFormId", sourceFormId == null ? null : String.valueOf(sourceFormId));
        m.put("targetFormId", targetFormId == null ? null : String.valueOf(targetFormId));
        m.put("state", state);
        m.put("enable", enable);
        m.put("triggerPoint", triggerPoint);
        m.put("conditionFirstMet", conditionFirstMet);
        m.put("dataMagic", dataMagic);
        m.put("createId", createId == null ? null : String.valueOf(createId));
        m.put("createTime", createTime == null ? null : String.valueOf(createTime.getTime()));
        m.put("filterConditionSubTableName", filterConditionSubTableName);
        m.put("filterCondition", filterCondition == null ? null : filterCondition.toJsonMap());
        m.put("dateCondition", dateCondition == null ? null : dateCondition.toJsonMap());
        List<Map<String, Object>> formulas = new ArrayList<Map<String, Object>>();
        for (FormFormulaBean f : formulaList) {
            Map<String, Object> fm = new LinkedHashMap<String, Object>();
            fm.put("id", f.getId() == null ? null : String.valueOf(f.getId()));
            if (withFormulaTexts) {
                fm.put("formulaForDisplay", f.getFormulaForDisplay());
                fm.put("description", f.getFormulaDescription());
            }
            formulas.add(fm);
        }
        m.put("formulaList", formulas);
        List<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();
        for (FormTriggerActionBean a : actionList) {
            Map<String, Object> am = new LinkedHashMap<String, Object>();
            am.put("id", String.valueOf(a.getId()));
            am.put("name", a.getName());
            am.put("type", a.getType());
            // Parameters go through encodeParams, so Long values and SimpleObjectBean lists carry
            // their markers in the stored JSON.
            am.put("param", encodeParams(a.getParam()));
            am.put("relationCondition", a.getRelationCondition() == null ? null : a.getRelationCondition().toJsonMap());
            am.put("relationConditionMap", a.getRelationConditionMap());
            actions.add(am);
        }
        m.put("actionList", actions);
        return m;
    }

    @SuppressWarnings("unchecked")
    private void fromJsonMap(JSONObject m, boolean fromRecord) {
        this.id = FormTriggerConditionBean.longOf(m.get("id"));
        this.name = m.getString("name");
        this.type = m.getString("type");
        this.sourceFormId = FormTriggerConditionBean.longOf(m.get("sourceFormId"));
        this.targetFormId = FormTriggerConditionBean.longOf(m.get("targetFormId"));
        this.state = intOf(m.get("state"));
        // A missing or non-false enable keeps the trigger enabled. The other two flags need an
        // explicit true.
        this.enable = !Boolean.FALSE.equals(m.getBoolean("enable"));
        this.triggerPoint = m.getString("triggerPoint");
        this.conditionFirstMet = Boolean.TRUE.equals(m.getBoolean("conditionFirstMet"));
        this.dataMagic = Boolean.TRUE.equals(m.getBoolean("dataMagic"));
        this.createId = FormTriggerConditionBean.longOf(m.get("createId"));
        Long ct = FormTriggerConditionBean.longOf(m.get("createTime"));
        // A missing createTime keeps the value already in the field; for the relation constructor
        // that is the relation's own time.
        this.createTime = ct == null ? this.createTime : new Date(ct.longValue());
        this.filterConditionSubTableName = m.getString("filterConditionSubTableName");
        // Read after sourceFormId is set, because getSourceFormBean reads it.
        FormBean source = getSourceFormBean();
        JSONArray formulas = m.getJSONArray("formulaList");
        if (formulas != null) {
            for (int i = 0; i < formulas.size(); i++) {
                JSONObject fm = formulas.getJSONObject(i);
                Long fid = FormTriggerConditionBean.longOf(fm.get("id"));
                FormFormulaBean f = null;
                // A formula with text is rebuilt from it, taking id and description from the JSON.
                // Without text, relation content loads it from the cache by id, while a record
                // drops it.
                if (fm.get("formulaForDisplay") != null) {
                    f = new FormFormulaBean(source);
                    f.loadFromFormula(fm.getString("formulaForDisplay"));
                    f.setId(fid);
                    f.setFormulaDescription(fm.getString("description"));
                } else if (!fromRecord) {
                    f = loadFormula(source, fid);
                }
                if (f != null) {
                    formulaList.add(f);
                }
            }
        }
        if (m.get("filterCondition") instanceof Map) {
            // Conditions are read with a null BusinessDataBean; only the import constructor passes
            // one.
            this.filterCondition = new FormTriggerConditionBean(this, (Map<String, Object>) m.get("filterCondition"), null);
        }
        if (m.get("dateCondition") instanceof Map) {
            this.dateCondition = new FormTriggerConditionBean(this, (Map<String, Object>) m.get("dateCondition"), null);
        }
        JSONArray actions = m.getJSONArray("actionList");
        if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                JSONObject am = actions.getJSONObject(i);
                FormTriggerActionBean a = new FormTriggerActionBean(this);
                Long aid = FormTriggerConditionBean.longOf(am.get("id"));
                a.setId(aid);
                a.setName(am.getString("name"));
                a.setType(am.getString("type"));
                if (am.get("param") instanceof Map) {
                    a.setParam(decodeParams((Map<String, Object>) am.get("param")));
                }
                if (am.get("relationCondition") instanceof Map) {
                    a.setRelationCondition(new FormTriggerConditionBean(this, (Map<String, Object>) am.get("relationCondition"), null));
                }
                if (am.get("relationConditionMap") instanceof Map) {
                    Map<String, String> rc = new HashMap<String, String>();
                    for (Map.Entry<String, Object> e : ((Map<String, Object>) am.get("relationConditionMap")).entrySet()) {
                        rc.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
                    }
                    a.setRelationConditionMap(rc);
                }
                // Runs after params are decoded, so the SimpleObjectBean lists it scans already
                // exist.
                attachFormulas(a);
                actionList.add(a);
            }
        }
    }

    /** Puts the trigger's formulas on the action's parameter beans that refer to them by id. */
    private void attachFormulas(FormTriggerActionBean action) {
        // Scans every List parameter. For each SimpleObjectBean, its value and then its display
        // are tried as formula ids. For example, a value of "12345" matching formula 12345 gets
        // that formula as extra attribute "12345". Non-numeric or null texts and ids of no trigger
        // formula are skipped.
        for (Object v : action.getParam().values()) {
            if (v instanceof List) {
                for (Object o : (List<?>) v) {
                    if (o instanceof SimpleObjectBean) {
                        SimpleObjectBean s = (SimpleObjectBean) o;
                        for (String ref : new String[] { s.getValue(), s.getDisplay() }) {
                            Long fid = null;
                            try {
                                fid = ref == null ? null : Long.valueOf(ref);
                            } catch (NumberFormatException e) {
                                fid = null;
                            }
                            FormFormulaBean f = fid == null ? null : getFormula(fid);
                            if (f != null) {
                                s.putExtraAttr(ref, f);
                            }
                        }
                    }
                }
            }
        }
    }

    /** The trigger as stored in a business relation (type TRIGGER). */
    public CAPFormBusinessRelation toCAPFormBusinessRelation() {
        CAPFormBusinessRelation r = new CAPFormBusinessRelation();
        r.setId(id);
        r.setName(name);
        r.setSourceFormId(sourceFormId);
        r.setTargetFormId(targetFormId);
        r.setType(Enums.FormBusinessRelationType.TRIGGER.getKey());
        r.setState(state);
        // modifyTime is always now. createTime falls back to now only when the trigger has none.
        r.setCreateTime(createTime == null ? new Date() : createTime);
        r.setModifyTime(new Date());
        // The content holds formula ids without their texts, so loading it relies on the form
        // cache for formulas.
        r.setContent(JSON.toJSONString(toJsonMap(false)));
        return r;
    }

    /** The trigger as a task or record carries it: with the texts of its formulas. */
    public String toJSon4Record() {
        return JSON.toJSONString(toJsonMap(true));
    }

    /**
     * The trigger for a business export: its attributes, its formulas (as the formula export
     * writes them) and its actions (as their design managers write them).
     */
    public Map<String, Object> getJsonMap4Export(BusinessDataBean businessDataBean) {
        // Starts from the record shape, with formula texts, then replaces its actionList and
        // formulaList with export forms.
        Map<String, Object> m = toJsonMap(true);
        List<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();
        for (FormTriggerActionBean a : actionList) {
            FormTriggerBaseDesignInterface design = FormTriggerUtil.getDesignManagerByKey(a.getType());
            Map<String, Object> am;
            if (design != null) {
                // The design manager writes the action. Without one, only the encoded params are
                // written. Either way, id, name and type are then set here, over anything the
                // manager wrote under those keys.
                am = design.toJsonObject(a, businessDataBean, false);
            } else {
                am = new LinkedHashMap<String, Object>();
                am.put("param", encodeParams(a.getParam()));
            }
            am.put("id", String.valueOf(a.getId()));
            am.put("name", a.getName());
            am.put("type", a.getType());
            actions.add(am);
        }
        m.put("actionList", actions);
        List<Map<String, Object>> formulas = new ArrayList<Map<String, Object>>();
        FormBean source = getSourceFormBean();
        for (FormFormulaBean f : formulaList) {
            // Uses formula type 2, as getCtpFormulaList does. When the source form is not cached,
            // an entry holds only the id and the display text.
            CtpFormula po = source == null ? null : source.newCTPFormula4Save(f, 2);
            Map<String, Object> fm = po == null ? new LinkedHashMap<String, Object>() : FormDesignUtil.getFormulaJsonMap4Export(source, po, f,
                    businessDataBean);
            fm.put("id", String.valueOf(f.getId()));
            fm.put("formulaForDisplay", f.getFormulaForDisplay());
            formulas.add(fm);
        }
        m.put("formulaList", formulas);
        return m;
    }

    /** Records the organisation values of the trigger's formulas that this system lacks. */
    public void redirectBusiness(BusinessRedirectDataBean businessRedirectDataBean) throws BusinessException {
        // Each formula is reported with the trigger id and its own formula id as location;
        // updateRedirectData reads that location back as the formula id.
        FormBean source = getSourceFormBean();
        for (FormFormulaBean f : formulaList) {
            Map<String, String> valueMap = new HashMap<String, String>();
            valueMap.put("type", "触发");
            valueMap.put("location", name);
            FormDesignUtil.redirectFormulaBean(id, String.valueOf(f.getId()), f, businessRedirectDataBean, valueMap,
                    BusinessRedirectResultBean4BusinessRelation.class, source);
        }
    }

    /** Applies redirected values: each entry's location is a formula id, oldValue becomes newValue. */
    public void updateRedirectData(List<Map<String, Object>> redirectMap) {
        // Entries are skipped when the location does not parse to a formula id of this trigger, or
        // when oldValue or newValue is missing.
        for (Map<String, Object> orgMap : redirectMap) {
            Long location = FormTriggerConditionBean.longOf(orgMap.get("location"));
            FormFormulaBean f = location == null ? null : getFormula(location);
            if (f != null && orgMap.get("oldValue") != null && orgMap.get("newValue") != null) {
                f.updateFormula4Bizrdirect(String.valueOf(orgMap.get("oldValue")), String.valueOf(orgMap.get("newValue")));
            }
        }
    }

    // ---- formulas ----

    public void addFormula(FormFormulaBean formula) {
        addFormula(formula, false);
    }

    /** Adds a formula; {@code replace} replaces one of the same id. */
    public void addFormula(FormFormulaBean formula, boolean replace) {
        // A null formula is ignored. A formula with a null id never matches an existing one, so it
        // is always appended.
        if (formula == null) {
            return;
        }
        FormFormulaBean old = getFormula(formula.getId());
        if (old != null) {
            // Without replace, an existing formula with the same id is kept and the new one is
            // dropped. With replace, the old one is removed and the new one goes to the end, which
            // changes the list order.
            if (!replace) {
                return;
            }
            formulaList.remove(old);
        }
        formulaList.add(formula);
    }

    /** The trigger's formula with the given id, or null. */
    public FormFormulaBean getFormula(Long formulaId) {
        if (formulaId == null) {
            return null;
        }
        for (FormFormulaBean f : formulaList) {
            if (formulaId.equals(f.getId())) {
                return f;
            }
        }
        return null;
    }

    /** The trigger's formulas as stored formulas of the source form. */
    @JSONField(serialize = false)
    public List<CtpFormula> getCtpFormulaList() {
        // With a cached source form, the form builds each stored formula. Otherwise one is built
        // here with type 2 and the source form id as module. setIdIfNew gives an id-less formula
        // an id, and that id stays on the FormFormulaBean itself.
        List<CtpFormula> list = new ArrayList<CtpFormula>();
        FormBean source = getSourceFormBean();
        for (FormFormulaBean f : formulaList) {
            if (source != null) {
                list.add(source.newCTPFormula4Save(f, 2));
            } else {
                CtpFormula po = new CtpFormula();
                f.setIdIfNew();
                po.setId(f.getId());
                po.setModuleId(sourceFormId);
                po.setFormulaType(2);
                po.setExpressionXml(f.getXmlString(2));
                po.setDescription(f.getFormulaDescription());
                list.add(po);
            }
        }
        return list;
    }

    // ---- conditions and running ----

    /** Whether the record meets the filter condition (a trigger without one always matches). */
    public boolean isMatchCondition(FormDataMasterBean masterBean) throws BusinessException {
        FormFormulaBean f = filterCondition == null ? null : filterCondition.getConditionFormula();
        return FormUtil.isMatchFilterCondition(f, masterBean);
    }

    /** As isMatchCondition; the right string of the submitting operation does not narrow it. */
    public boolean isMatchCondition(FormDataMasterBean masterBean, String rightStr) throws BusinessException {
        return isMatchCondition(masterBean);
    }

    /** Whether the flow point reached is the trigger's point (any point when it has none). */
    public boolean isMatchTriggerPoint(FormDataMasterBean masterBean, TriggerPoint point) {
        // A null or blank triggerPoint matches any point. Otherwise the point's key must equal it
        // exactly, and a null point never matches.
        if (triggerPoint == null || triggerPoint.trim().isEmpty()) {
            return true;
        }
        return point != null && point.getKey().equals(triggerPoint);
    }

    /** Whether the trigger fires on a date (has a time condition with a formula). */
    public boolean hasTimeCondition() {
        // Either a loaded formula or just its id counts as a time condition.
        return dateCondition != null && (dateCondition.getConditionFormula() != null || dateCondition.getConditionFormulaId() != null);
    }

    /** The action with the given id, or null. */
    public FormTriggerActionBean getActionBean(Long actionId) {
        if (actionId == null) {
            return null;
        }
        for (FormTriggerActionBean a : actionList) {
            if (actionId.equals(a.getId())) {
                return a;
            }
        }
        return null;
    }

    /** Runs every action of the trigger with the given parameters; the follow-up data of timed runs. */
    public Set<FormTriggerQuartzDataVo> doIt(Map<String, Object> param) throws BusinessException, SQLException {
        // Each action gets its own copy of param, so keys one action adds are not seen by the
        // next. Action types with no manager are logged and skipped, and the results are merged
        // into a HashSet, so equal entries appear once.
        Set<FormTriggerQuartzDataVo> result = new HashSet<FormTriggerQuartzDataVo>();
        for (FormTriggerActionBean action : actionList) {
            FormTriggerBaseAction actionManager = FormTriggerUtil.getTriggerActionByKey(action.getType());
            if (actionManager == null) {
                LOGGER.warn("找不到触发动作：" + action.getType());
                continue;
            }
            Set<FormTriggerQuartzDataVo> r = FormTriggerUtil.doTriggerExecute(actionManager, new HashMap<String, Object>(param), this, action, null);
            if (r != null) {
                result.addAll(r);
            }
        }
        return result;
    }

    public void putExtraAttr(String key, Object value) {
        // extraMap is transient and may be null after deserialization, so it is recreated before
        // use.
        if (extraMap == null) {
            extraMap = new HashMap<String, Object>();
        }
        extraMap.put(key, value);
    }

    public Object getExtraAttr(String key) {
        return extraMap == null ? null : extraMap.get(key);
    }

    // ---- attributes ----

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

    /** The kind of trigger (TriggerBusinessType key). */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /** The flow point the trigger fires at (TriggerPoint key). */
    public String getTriggerPoint() {
        return triggerPoint;
    }

    public void setTriggerPoint(String triggerPoint) {
        this.triggerPoint = triggerPoint;
    }

    public boolean isConditionFirstMet() {
        return conditionFirstMet;
    }

    public void setConditionFirstMet(boolean conditionFirstMet) {
        this.conditionFirstMet = conditionFirstMet;
    }

    public boolean isDataMagic() {
        return dataMagic;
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

    public FormTriggerConditionBean getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FormTriggerConditionBean filterCondition) {
        this.filterCondition = filterCondition;
    }

    /** The sub table the filter condition reads, if any. */
    public String getFilterConditionSubTableName() {
        // Null reads as "", so callers can compare or test emptiness without a null check.
        return filterConditionSubTableName == null ? "" : filterConditionSubTableName;
    }

    public FormTriggerConditionBean getDateCondition() {
        return dateCondition;
    }

    public void setDateCondition(FormTriggerConditionBean dateCondition) {
        this.dateCondition = dateCondition;
    }

    public List<FormTriggerActionBean> getActionList() {
        return actionList;
    }

    public void setActionList(List<FormTriggerActionBean> actionList) {
        // A null list becomes an empty one, so doIt and the JSON writers can always iterate.
        this.actionList = actionList == null ? new ArrayList<FormTriggerActionBean>() : actionList;
    }

    public List<FormFormulaBean> getFormulaList() {
        return formulaList;
    }

    /** Whether the bean was made from a task's or record's JSON. */
    public boolean isInitFromRecord() {
        return initFromRecord;
    }
}
