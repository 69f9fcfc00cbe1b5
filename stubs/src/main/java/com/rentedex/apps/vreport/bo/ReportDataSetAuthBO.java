/* Stand-in for the report application's ReportDataSetAuthBO: only the members this module calls. */
package com.rentedex.apps.vreport.bo;

public class ReportDataSetAuthBO {

    private Long moduleId;

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }
}
