/* Stand-in for the platform's workflow engine NodeBindFormOperationBO: only the members this module calls. */
package com.rentedex.ctp.workflow.bo;

public class NodeBindFormOperationBO {

    private String id;
    private String type;
    private String value;
    private String defaultTag;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultTag() {
        return defaultTag;
    }

    public void setDefaultTag(String defaultTag) {
        this.defaultTag = defaultTag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
