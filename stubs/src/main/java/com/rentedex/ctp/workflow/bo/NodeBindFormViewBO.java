/* Stand-in for the platform's NodeBindFormViewBO: only the members this module calls. */
package com.rentedex.ctp.workflow.bo;

import java.util.Map;
public class NodeBindFormViewBO {
    private Map<Long,NodeBindFormOperationBO> operations;
    private String category;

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

}
