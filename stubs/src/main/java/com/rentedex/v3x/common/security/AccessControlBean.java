/* Stand-in for the platform's access-control registry (which member may open which object, granted at run time):
   only the members this module calls. */
package com.rentedex.v3x.common.security;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;

public class AccessControlBean {

    private static final AccessControlBean INSTANCE = new AccessControlBean();

    private final Set<String> grants = Collections.synchronizedSet(new HashSet<String>());

    public static AccessControlBean getInstance() {
        return INSTANCE;
    }

    private static String key(ApplicationCategoryEnum app, String objectId, Long memberId) {
        return app + "|" + objectId + "|" + memberId;
    }

    /** Lets the member open the object of the application. */
    public void addAccessControl(ApplicationCategoryEnum app, String objectId, Long memberId) {
        grants.add(key(app, objectId, memberId));
    }

    /** Whether the member was let open the object. */
    public boolean isAccess(ApplicationCategoryEnum app, String objectId, Long memberId) {
        return grants.contains(key(app, objectId, memberId));
    }
}
