/* Stand-in for the platform's supervisor of a supervision (table ctp_supervisor): only the members this module calls. */
package com.rentedex.ctp.common.po.supervise;

import com.rentedex.ctp.common.po.BasePO;

public class CtpSupervisor extends BasePO {

    private static final long serialVersionUID = 1L;

    private Long superviseId;

    private Long supervisorId;

    private String permission;

    public Long getSuperviseId() {
        return superviseId;
    }

    public void setSuperviseId(Long superviseId) {
        this.superviseId = superviseId;
    }

    public Long getSupervisorId() {
        return supervisorId;
    }

    public void setSupervisorId(Long supervisorId) {
        this.supervisorId = supervisorId;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
