/* Stand-in for the platform's member attribute data: only the members this module calls. */
package com.rentedex.ctp.organization.manager;

import java.util.List;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.webmodel.RelationMemberAttribute;

public interface OrgRelationDataManager {

    /** The member facts a form field can take from a member. */
    List<RelationMemberAttribute> getMemberRelationAttribute() throws BusinessException;

    /** The member's value of the attribute with the code (null when the member or the value is missing). */
    Object getMemberInfoByRelationAttribute(Long memberId, String code) throws BusinessException;
}
