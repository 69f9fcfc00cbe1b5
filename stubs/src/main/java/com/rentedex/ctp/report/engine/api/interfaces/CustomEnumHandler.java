/* Stand-in for the report engine's custom-enumeration plug-in type: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.interfaces;

import java.util.List;
import java.util.Map;

import com.rentedex.ctp.report.engine.api.bean.FieldBean;

public interface CustomEnumHandler {

    /** The data-source category the handler serves. */
    String getCategory();

    /** The display form of a raw column value. */
    Object format(String tableName, FieldBean field, Object value);

    /** The enumeration items of a field. */
    List<ReportEnum> values(String tableName, String fieldName, Map<String, Object> properties);

    /** One enumeration item: shown name, stored value and its id. */
    class ReportEnum {
        private String name;
        private String value;
        private String id;

        public ReportEnum() {
        }

        public ReportEnum(String name, String value, Object id) {
            this.name = name;
            this.value = value;
            this.id = id == null ? null : String.valueOf(id);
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

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
