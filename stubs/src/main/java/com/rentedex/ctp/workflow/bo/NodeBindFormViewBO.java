/* Stand-in for the platform's workflow engine NodeBindFormViewBO: only the members this module calls. */
package com.rentedex.ctp.workflow.bo;

import java.util.Map;

public class NodeBindFormViewBO {

    private Map<Long,NodeBindFormOperationBO> operations;
    private String category;
    private Long id;
    private String name;
    private String formName;

    public Map<Long,NodeBindFormOperationBO> getOperations() {
        return operations;
    }

    public void setOperations(Map<Long,NodeBindFormOperationBO> operations) {
        this.operations = operations;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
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

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }
}
