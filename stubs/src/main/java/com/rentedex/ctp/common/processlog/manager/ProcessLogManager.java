/* Stand-in for the platform's workflow process log: only the members this module calls. */
package com.rentedex.ctp.common.processlog.manager;

import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.processlog.ProcessLogAction;

public interface ProcessLogManager {

    /** Records the action on the process (at that activity) by the user; params fill the action's text. */
    void insertLog(User user, long processId, long activityId, ProcessLogAction action, String... params);
}
