/* Stand-in for the report engine's constants: only the members this module calls. */
package com.rentedex.ctp.report.engine.api;

public class ReportConstants {

    /** Kinds of report design; the i18n key names the kind for display. */
    public enum DesignType {
        QUERY("reportengine.design.type.query"), STATISTICS("reportengine.design.type.statistics"),
        MULTSTATS("reportengine.design.type.multstats"), SCHEDULEDSTATS("reportengine.design.type.scheduledstats");

        private final String i18n;

        DesignType(String i18n) {
            this.i18n = i18n;
        }

        public String getI18n() {
            return i18n;
        }

        /** The kind with the given name (case ignored); null when there is none. */
        public static DesignType getByName(String name) {
            for (DesignType t : values()) {
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Display controls of report fields; the component name is stored with the field. */
    public enum FieldComType {
        TEXT("text"), SELECT("select"), RADIO("radio"), DATE("date"), DATETIME("datetime"), MEMBER("member"),
        IMAGE("image"), IMAGEENUM("imageenum"), MAP("map"), CUSTOMENUM("customenum"), CUSTOMTYPE("customtype"),
        TEXTAREA("textarea"), MULTIMEMBER("multimember"), DEPARTMENT("department"), MULTIDEPARTMENT("multidepartment"),
        POST("post"), MULTIPOST("multipost"), LEVEL("level"), MULTILEVEL("multilevel"), ACCOUNT("account"),
        MULTIACCOUNT("multiaccount");

        private final String comName;

        FieldComType(String comName) {
            this.comName = comName;
        }

        public String getComName() {
            return comName;
        }

        /** The control with the given component name (or enum name); TEXT when there is none. */
        public static FieldComType of(String comName) {
            for (FieldComType t : values()) {
                if (t.comName.equalsIgnoreCase(comName) || t.name().equalsIgnoreCase(comName)) {
                    return t;
                }
            }
            return TEXT;
        }
    }

    /** Database types of report fields; the key is the type name stored with the field. */
    public enum FieldType {
        VARCHAR("VARCHAR"), LONGTEXT("LONGTEXT"), INTEGER("INTEGER"), LONG("LONG"), DECIMAL("DECIMAL"), DATETIME("DATETIME");

        private final String key;

        FieldType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Names of extra field properties. */
    public enum AddtionProp {
        EnumLevel("enumLevel"), IsFinalChild("isFinalChild"), NeedSpecialFormat("needSpecialFormat");

        public final String key;

        AddtionProp(String key) {
            this.key = key;
        }
    }
}
