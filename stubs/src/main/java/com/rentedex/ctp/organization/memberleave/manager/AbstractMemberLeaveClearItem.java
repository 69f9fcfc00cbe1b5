/* Stand-in for the platform's member-leave item source base: only the members this module calls. */
package com.rentedex.ctp.organization.memberleave.manager;

import java.beans.PropertyDescriptor;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.memberleave.bo.MemberLeaveDetail;

public abstract class AbstractMemberLeaveClearItem implements MemberLeaveClearItemInterface {

    private static final Log LOG = LogFactory.getLog(AbstractMemberLeaveClearItem.class);

    /**
     * The shown names of the member's items with the ids: for each item, its given fields (MemberLeaveDetail
     * properties such as "title") joined with " ", the items joined with "、".
     */
    protected String getAuthNames(Long memberId, List<String> ids, String[] fields) throws BusinessException {
        StringBuilder names = new StringBuilder();
        for (MemberLeaveDetail d : getItems(memberId)) {
            if (ids == null || !ids.contains(d.getId())) {
                continue;
            }
            StringBuilder one = new StringBuilder();
            for (String f : fields) {
                PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(MemberLeaveDetail.class, f);
                if (pd == null || pd.getReadMethod() == null) {
                    throw new BusinessException("MemberLeaveDetail has no property " + f);
                }
                Object v;
                try {
                    v = pd.getReadMethod().invoke(d);
                } catch (Exception e) {
                    throw new BusinessException(e);
                }
                if (v != null) {
                    if (one.length() > 0) {
                        one.append(' ');
                    }
                    one.append(v);
                }
            }
            if (names.length() > 0) {
                names.append('、');
            }
            names.append(one);
        }
        return names.toString();
    }

    /** Records the hand-over in the log. */
    protected void saveLog(Long oldMemberId, Long newMemberId, String names) {
        LOG.info("Member leave: " + getCategory() + " items handed over from member " + oldMemberId + " to member "
                + newMemberId + ": " + names);
    }
}
