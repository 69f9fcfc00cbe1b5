/* Stand-in for the platform's older form engine API: only the members this module calls. */
package com.rentedex.ctp.form.api;

import java.util.HashSet;
import java.util.Set;

import com.rentedex.ctp.common.AppContext;

public class FormApi4Cap3 {

    /** Session key of the operations the member was given on forms of the older engine. */
    public static final String RIGHT_ID_SET = "ctpForm.rightIdSet";

    /** Lets the member use the form's operation in this session. */
    @SuppressWarnings("unchecked")
    public void addRightId(Long formId, Long rightId) {
        Object o = AppContext.getSessionContext(RIGHT_ID_SET);
        Set<Long> rights = o instanceof Set ? (Set<Long>) o : new HashSet<Long>();
        rights.add(rightId);
        AppContext.putSessionContext(RIGHT_ID_SET, rights);
    }

    /** Whether the member was given the operation in this session. */
    @SuppressWarnings("unchecked")
    public boolean checkRightId(Long rightId) {
        Object o = AppContext.getSessionContext(RIGHT_ID_SET);
        return o instanceof Set && ((Set<Long>) o).contains(rightId);
    }
}
