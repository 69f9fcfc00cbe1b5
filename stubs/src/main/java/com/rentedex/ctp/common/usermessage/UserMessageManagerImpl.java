/* Stand-in for the platform's user-message manager: each message is stored as one row a receiver (ctp_user_message). */
package com.rentedex.ctp.common.usermessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;

import com.alibaba.fastjson.JSON;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.usermessage.CtpUserMessage;
import com.rentedex.ctp.util.DBAgent;

public class UserMessageManagerImpl implements UserMessageManager {

    private static final Log LOGGER = CtpLogFactory.getLog(UserMessageManagerImpl.class);

    @Override
    public void sendSystemMessage(MessageContent content, ApplicationCategoryEnum app, long senderId,
            Collection<MessageReceiver> receivers, Object... ext) {
        if (content == null || receivers == null || receivers.isEmpty()) {
            return;
        }
        String text = content.getText();
        Date now = new Date();
        List<CtpUserMessage> rows = new ArrayList<CtpUserMessage>();
        for (MessageReceiver r : receivers) {
            if (r == null || r.getReceiverId() == null) {
                continue;
            }
            CtpUserMessage m = new CtpUserMessage();
            m.setIdIfNew();
            m.setSenderId(senderId);
            m.setReceiverId(r.getReceiverId());
            m.setReferenceId(r.getReferenceId());
            m.setAppCategory(app == null ? null : app.getKey());
            m.setContent(text);
            m.setLinkType(r.getLinkType());
            m.setLinkOpenType(r.getLinkOpenType() == null ? null : r.getLinkOpenType().name());
            m.setLinkParams(r.getLinkParams().length == 0 ? null : JSON.toJSONString(r.getLinkParams()));
            m.setSendSms(r.isSendSms());
            m.setCreateDate(now);
            rows.add(m);
        }
        if (!rows.isEmpty()) {
            DBAgent.saveAll(rows);
            LOGGER.info("Message to " + rows.size() + " receiver(s): " + text);
        }
    }
}
