/* Stand-in for the platform's workflow process log: each entry is stored as a row of ctp_process_log. */
package com.rentedex.ctp.common.processlog.manager;

import java.text.MessageFormat;
import java.util.Date;

import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.po.processlog.CtpProcessLog;
import com.rentedex.ctp.common.processlog.ProcessLogAction;
import com.rentedex.ctp.util.DBAgent;

public class ProcessLogManagerImpl implements ProcessLogManager {

    @Override
    public void insertLog(User user, long processId, long activityId, ProcessLogAction action, String... params) {
        if (action == null) {
            return;
        }
        CtpProcessLog log = new CtpProcessLog();
        log.setIdIfNew();
        log.setProcessId(processId);
        log.setActivityId(activityId);
        log.setMemberId(user == null ? null : user.getId());
        log.setAction(action.name());
        String joined = params == null ? "" : String.join(" ", params);
        log.setContent(MessageFormat.format(action.getPattern(), joined));
        log.setCreateDate(new Date());
        DBAgent.save(log);
    }
}
