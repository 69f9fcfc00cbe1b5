/* Stand-in for the platform's names of system enums: only the members this module calls. */
package com.rentedex.ctp.common.ctpenumnew;

public enum EnumNameEnum {
    col_flow_perm_policy
}
