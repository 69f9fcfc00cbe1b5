/* Stand-in for the platform's member attribute data (bean "orgRelationDataManager"): from the organisation data. */
package com.rentedex.ctp.organization.manager;

import java.beans.PropertyDescriptor;
import java.util.List;

import org.springframework.beans.BeanUtils;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.dao.OrgDataStore;
import com.rentedex.ctp.organization.webmodel.RelationMemberAttribute;

/** The attributes are listed in the organisation data; a value is the member's property of the code, else its attribute. */
public class OrgRelationDataManagerImpl implements OrgRelationDataManager {

    @Override
    public List<RelationMemberAttribute> getMemberRelationAttribute() {
        return OrgDataStore.getInstance().memberAttributes();
    }

    @Override
    public Object getMemberInfoByRelationAttribute(Long memberId, String code) throws BusinessException {
        V3xOrgMember m = OrgDataStore.getInstance().member(memberId);
        if (m == null || code == null) {
            return null;
        }
        PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(V3xOrgMember.class, code);
        if (pd != null && pd.getReadMethod() != null && !"attributes".equals(code)) {
            try {
                return pd.getReadMethod().invoke(m);
            } catch (Exception e) {
                throw new BusinessException("Cannot read the member's " + code + ": " + e.getMessage());
            }
        }
        return m.getAttributes().get(code);
    }
}
