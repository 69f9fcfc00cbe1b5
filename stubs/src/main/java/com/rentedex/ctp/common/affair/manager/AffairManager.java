/* Stand-in for the platform's affair manager (members' items of work on flows): only the members this module calls. */
package com.rentedex.ctp.common.affair.manager;

import java.util.List;

import com.rentedex.ctp.common.content.affair.constants.StateEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.affair.CtpAffair;

public interface AffairManager {

    /** The affair (not deleted), or null. */
    CtpAffair get(Long id) throws BusinessException;

    /** The affair among those kept as history (this host keeps them with the others), or null. */
    CtpAffair getByHis(Long id) throws BusinessException;

    /** The affairs (not deleted) of the flow object in one of the states. */
    List<CtpAffair> getAffairs(Long objectId, List<StateEnum> states) throws BusinessException;
}
