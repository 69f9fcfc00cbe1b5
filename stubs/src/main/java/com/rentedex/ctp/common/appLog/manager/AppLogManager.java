/* Stand-in for the platform's application log: only the members this module calls. */
package com.rentedex.ctp.common.appLog.manager;

import java.util.List;

import com.rentedex.ctp.common.appLog.AppLogAction;
import com.rentedex.ctp.common.authenticate.domain.User;

public interface AppLogManager {

    /** Records that the user did the action; params fill the action's text. */
    void insertLog(User user, AppLogAction action, String... params);

    /** Records the action once for each parameter set. */
    void insertLogs(User user, AppLogAction action, List<String[]> paramsList);
}
