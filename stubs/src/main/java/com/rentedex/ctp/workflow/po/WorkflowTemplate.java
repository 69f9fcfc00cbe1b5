/* Stand-in for the platform's workflow template record (table wf_template): the process XML of a workflow, read and
 * copied by WorkflowApiManager. */
package com.rentedex.ctp.workflow.po;

import com.rentedex.ctp.common.po.BasePO;

public class WorkflowTemplate extends BasePO {

    private static final long serialVersionUID = 1L;

    private String processXml;

    public String getProcessXml() {
        return processXml;
    }

    public void setProcessXml(String processXml) {
        this.processXml = processXml;
    }
}
