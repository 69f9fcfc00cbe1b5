/* Stand-in for the data-service engine's generated Java source (full class name and text): only
 * the members this module calls. */
package com.rentedex.datamagic.engine.domain;

import com.rentedex.datamagic.engine.enums.MetadaEnums.ObjectType;

public class DataMagicSourceCode {

    private String sourceId;
    private String name;
    private String source;
    private ObjectType codeType;

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public ObjectType getCodeType() {
        return codeType;
    }

    public void setCodeType(ObjectType codeType) {
        this.codeType = codeType;
    }
}
