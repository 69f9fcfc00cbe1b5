/* Stand-in for the platform's enum binding (which module uses an enum, table ctp_enum_bind): only the members this module calls. */
package com.rentedex.ctp.common.po.ctpenumnew;

import com.rentedex.ctp.common.po.BasePO;

public class CtpEnumBind extends BasePO {

    private static final long serialVersionUID = 1L;

    private Long enumId;

    private Long moduleId;

    private Integer moduleType;

    private String isEnumitem;

    public Long getEnumId() {
        return enumId;
    }

    public void setEnumId(Long enumId) {
        this.enumId = enumId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public Integer getModuleType() {
        return moduleType;
    }

    public void setModuleType(Integer moduleType) {
        this.moduleType = moduleType;
    }

    public String getIsEnumitem() {
        return isEnumitem;
    }

    public void setIsEnumitem(String isEnumitem) {
        this.isEnumitem = isEnumitem;
    }
}
