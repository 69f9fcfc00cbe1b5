/* Stand-in for the platform's member-leave item source: only the members this module calls. */
package com.rentedex.ctp.organization.memberleave.manager;

import java.util.List;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.memberleave.bo.MemberLeaveDetail;

/** A kind of thing a leaving member holds: lists a member's items and hands them over to another member. */
public interface MemberLeaveClearItemInterface {

    /** The group the items are shown under. */
    enum Category {
        BusinessCap4
    }

    Category getCategory();

    /** The order among the item sources (lower first). */
    Integer getSortId();

    /** The member's items. */
    List<MemberLeaveDetail> getItems(long memberId) throws BusinessException;

    /** Hands the items with the ids over from the old member to the new one. */
    void updateAuthority(Long oldMemberId, Long newMemberId, List<String> ids) throws BusinessException;
}
