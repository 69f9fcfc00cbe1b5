/* Stand-in for the platform's older form engine business source type (a kind of item a business menu may hold): only
   the members this module calls. */
package com.rentedex.ctp.form.modules.business;

import java.util.List;

import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;

public interface BusinessSourceTypeManager {

    /** The source type's id (such as "formApp"). */
    String getId();

    /** The items of this source type the member may use, matching the condition (conditionType: "name"). */
    List<FormAppBO> getFormAppBOList(User user, String conditionType, String conditionValue, boolean isAll) throws BusinessException;
}
