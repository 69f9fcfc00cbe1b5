/* Stand-in for the platform's organisation member record (table org_member): only the members this module's HQL
 * joins on (id, name). The rows are the organisation data's members, written at start-up by OrgMemberTableInitializer. */
package com.rentedex.ctp.organization.po;

import com.rentedex.ctp.common.po.BasePO;

public class OrgMember extends BasePO {

    private static final long serialVersionUID = 1L;

    private String name;

    public OrgMember() {
    }

    public OrgMember(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
