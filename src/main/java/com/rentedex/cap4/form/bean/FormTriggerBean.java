package com.rentedex.cap4.form.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FormTriggerBean {

    public static enum ActionParam {
        AddSlaveRow("addSlaveRow", "AddSlaveRow"),
        ConfigValue("configValue", "ConfigValue"),
        DataRight("dataRight", "DataRight"),
        Entity("entity", "Entity"),
        FeedBack("feedBack", "FeedBack"),
        FillBack("fillBack", "FillBack"),
        FormId("formId", "FormId"),
        MsgContent("msgContent", "MsgContent"),
        MsgSendSMS("msgSendSMS", "MsgSendSMS"),
        MultiAttrFields("multiAttrFields", "MultiAttrFields"),
        NoMatchDataWarn("noMatchDataWarn", "NoMatchDataWarn"),
        Regeneration("regeneration", "Regeneration"),
        SubRowLocate("subRowLocate", "SubRowLocate"),
        TargetBill("targetBill", "TargetBill"),
        TargetBillFormulaId("targetBillFormulaId", "TargetBillFormulaId"),
        TargetBillValue("targetBillValue", "TargetBillValue"),
        TargetSub("targetSub", "TargetSub"),
        TemplateId("templateId", "TemplateId"),
        WithHoldingFields("withHoldingFields", "WithHoldingFields");

        private String key;
        private String text;

        private ActionParam(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static ActionParam getEnumByKey(String key) {
            for (ActionParam t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum CheckResultEnum {
        feedBack("feedBack", "feedBack"),
        fillBack("fillBack", "fillBack"),
        magicFillBack("magicFillBack", "magicFillBack"),
        magicRowCondition("magicRowCondition", "magicRowCondition"),
        member("member", "member"),
        msgContent("msgContent", "msgContent"),
        none("none", "none"),
        relation("relation", "relation"),
        rowCondition("rowCondition", "rowCondition"),
        subRowLocate("subRowLocate", "subRowLocate"),
        targetBill("targetBill", "targetBill"),
        withHolding("withHolding", "withHolding");

        private String key;
        private String text;

        private CheckResultEnum(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static CheckResultEnum getEnumByKey(String key) {
            for (CheckResultEnum t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum ConditionType {
        relation("relation", "relation"),
        targetBill("targetBill", "targetBill");

        private String key;
        private String text;

        private ConditionType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static ConditionType getEnumByKey(String key) {
            for (ConditionType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum EntityType {
        CollaborationSender("CollaborationSender", "CollaborationSender"),
        MessageSender("MessageSender", "MessageSender");

        private String key;
        private String text;

        private EntityType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static EntityType getEnumByKey(String key) {
            for (EntityType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum FillBackType {
        formula("formula", "formula");

        private String key;
        private String text;

        private FillBackType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static FillBackType getEnumByKey(String key) {
            for (FillBackType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum TimeFrequency {
        once("once", "once");

        private String key;
        private String text;

        private TimeFrequency(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static TimeFrequency getEnumByKey(String key) {
            for (TimeFrequency t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum TriggerBusinessType {
        Cap3To4InterFlow("Cap3To4InterFlow", "Cap3To4InterFlow"),
        Cap4To3InterFlow("Cap4To3InterFlow", "Cap4To3InterFlow"),
        Customer("Customer", "Customer"),
        DataInterface("DataInterface", "DataInterface"),
        FormOuter("FormOuter", "FormOuter"),
        FormSelf("FormSelf", "FormSelf"),
        OuterForm("OuterForm", "OuterForm");

        private String key;
        private String text;

        private TriggerBusinessType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static TriggerBusinessType getEnumByKey(String key) {
            for (TriggerBusinessType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum TriggerEventSourceEnum {
        batchRefresh("batchRefresh", "batchRefresh"),
        batchUpdate("batchUpdate", "batchUpdate"),
        cap3("cap3", "cap3");

        private String key;
        private String text;

        private TriggerEventSourceEnum(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static TriggerEventSourceEnum getEnumByKey(String key) {
            for (TriggerEventSourceEnum t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum TriggerPoint {
        FlowState_PerRatify("FlowState_PerRatify", "FlowState_PerRatify");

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

        /** The constant with the given key, or null. */
        public static TriggerPoint getEnumByKey(String key) {
            for (TriggerPoint t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum TriggerState {
        TRIGGER(0, "TRIGGER"),
        TRIGGERED(1, "TRIGGERED"),
        UNTRIGGER(2, "UNTRIGGER");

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

        /** The constant with the given key, or null. */
        public static TriggerState getEnumByKey(int key) {
            for (TriggerState t : values()) {
                if (t.key == key) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum TriggerType {
        AutoInsert("AutoInsert", "AutoInsert"),
        BillInner("BillInner", "BillInner"),
        BillOuter("BillOuter", "BillOuter"),
        Cap4CreateCap3Flow("Cap4CreateCap3Flow", "Cap4CreateCap3Flow"),
        Cap4CreateCap3UnFlow("Cap4CreateCap3UnFlow", "Cap4CreateCap3UnFlow"),
        Cap4UpdateCap3("Cap4UpdateCap3", "Cap4UpdateCap3"),
        CreateFlow("CreateFlow", "CreateFlow"),
        CreateUnflow("CreateUnflow", "CreateUnflow"),
        DataMagicInterface("DataMagicInterface", "DataMagicInterface"),
        DataMagicOuterForm("DataMagicOuterForm", "DataMagicOuterForm"),
        Distribution("Distribution", "Distribution"),
        FeedBack("FeedBack", "FeedBack"),
        Message("Message", "Message"),
        Update("Update", "Update");

        private String key;
        private String text;

        private TriggerType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static TriggerType getEnumByKey(String key) {
            for (TriggerType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    private String name;
    private Long targetFormId;
    private Long id;
    private Long sourceFormId;
    private boolean type;
    private List<FormTriggerActionBean> actionList = new ArrayList<FormTriggerActionBean>();
    private boolean enable;
    private List<FormFormulaBean> formulaList = new ArrayList<FormFormulaBean>();
    private Object filterCondition;
    private String filterConditionSubTableName;
    private boolean dataMagic;
    private boolean conditionFirstMet;
    private FormTriggerConditionBean dateCondition;
    private List<Object> ctpFormulaList = new ArrayList<Object>();
    private Date createTime;
    private boolean initFromRecord;
    private Long createId;
    private boolean triggerPoint;
    private int state;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(Long targetFormId) {
        this.targetFormId = targetFormId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSourceFormId() {
        return sourceFormId;
    }

    public void setSourceFormId(Long sourceFormId) {
        this.sourceFormId = sourceFormId;
    }

    public boolean getType() {
        return type;
    }

    public void setType(boolean type) {
        this.type = type;
    }

    public List<FormTriggerActionBean> getActionList() {
        return actionList;
    }

    public void setActionList(List<FormTriggerActionBean> actionList) {
        this.actionList = actionList;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<FormFormulaBean> getFormulaList() {
        return formulaList;
    }

    public void setFormulaList(List<FormFormulaBean> formulaList) {
        this.formulaList = formulaList;
    }

    public Object getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(Object filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getFilterConditionSubTableName() {
        return filterConditionSubTableName;
    }

    public void setFilterConditionSubTableName(String filterConditionSubTableName) {
        this.filterConditionSubTableName = filterConditionSubTableName;
    }

    public boolean isDataMagic() {
        return dataMagic;
    }

    public void setDataMagic(boolean dataMagic) {
        this.dataMagic = dataMagic;
    }

    public boolean isConditionFirstMet() {
        return conditionFirstMet;
    }

    public void setConditionFirstMet(boolean conditionFirstMet) {
        this.conditionFirstMet = conditionFirstMet;
    }

    public FormTriggerConditionBean getDateCondition() {
        return dateCondition;
    }

    public void setDateCondition(FormTriggerConditionBean dateCondition) {
        this.dateCondition = dateCondition;
    }

    public List<Object> getCtpFormulaList() {
        return ctpFormulaList;
    }

    public void setCtpFormulaList(List<Object> ctpFormulaList) {
        this.ctpFormulaList = ctpFormulaList;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public boolean isInitFromRecord() {
        return initFromRecord;
    }

    public void setInitFromRecord(boolean initFromRecord) {
        this.initFromRecord = initFromRecord;
    }

    public Long getCreateId() {
        return createId;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
    }

    public boolean getTriggerPoint() {
        return triggerPoint;
    }

    public void setTriggerPoint(boolean triggerPoint) {
        this.triggerPoint = triggerPoint;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
