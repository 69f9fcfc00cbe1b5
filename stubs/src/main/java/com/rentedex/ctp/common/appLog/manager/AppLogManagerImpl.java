/* Stand-in for the platform's application log: each entry is stored as a row of ctp_app_log. */
package com.rentedex.ctp.common.appLog.manager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;

import com.rentedex.ctp.common.appLog.AppLogAction;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.appLog.CtpAppLog;
import com.rentedex.ctp.util.DBAgent;

public class AppLogManagerImpl implements AppLogManager {

    private static final Log LOGGER = CtpLogFactory.getLog(AppLogManagerImpl.class);

    @Override
    public void insertLog(User user, AppLogAction action, String... params) {
        List<String[]> one = new ArrayList<String[]>();
        one.add(params);
        insertLogs(user, action, one);
    }

    @Override
    public void insertLogs(User user, AppLogAction action, List<String[]> paramsList) {
        if (action == null || paramsList == null || paramsList.isEmpty()) {
            return;
        }
        Date now = new Date();
        List<CtpAppLog> rows = new ArrayList<CtpAppLog>();
        for (String[] params : paramsList) {
            CtpAppLog log = new CtpAppLog();
            log.setIdIfNew();
            if (user != null) {
                log.setMemberId(user.getId());
                log.setMemberName(user.getName());
                log.setAccountId(user.getLoginAccount() != null ? user.getLoginAccount() : user.getAccountId());
                log.setRemoteAddr(user.getRemoteAddr());
            }
            log.setAction(action.name());
            log.setContent(MessageFormat.format(action.getPattern(), (Object[]) (params == null ? new String[0] : params)));
            log.setCreateDate(now);
            rows.add(log);
            LOGGER.info("App log " + action.name() + ": " + log.getContent());
        }
        DBAgent.saveAll(rows);
    }
}
