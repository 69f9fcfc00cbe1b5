/* Stand-in for the platform's system flags: only the members this module calls. Edition flags stay off. */
package com.rentedex.ctp.common.flag;

public enum SysFlag {
    /** Whether the product is the A6 edition: it is not. */
    sys_isA6Ver(Boolean.FALSE),
    /** Whether the product is a group edition: it is not. */
    sys_isGroupVer(Boolean.FALSE);

    private final Object flag;

    SysFlag(Object flag) {
        this.flag = flag;
    }

    public Object getFlag() {
        return flag;
    }
}
