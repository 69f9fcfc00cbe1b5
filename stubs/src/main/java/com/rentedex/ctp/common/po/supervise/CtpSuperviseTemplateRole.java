/* Stand-in for the platform's supervising role of a template (table ctp_supervise_template_role): only the members this module calls. */
package com.rentedex.ctp.common.po.supervise;

import com.rentedex.ctp.common.po.BasePO;

public class CtpSuperviseTemplateRole extends BasePO {

    private static final long serialVersionUID = 1L;

    private Long superviseTemplateId;

    private String role;

    public Long getSuperviseTemplateId() {
        return superviseTemplateId;
    }

    public void setSuperviseTemplateId(Long superviseTemplateId) {
        this.superviseTemplateId = superviseTemplateId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
