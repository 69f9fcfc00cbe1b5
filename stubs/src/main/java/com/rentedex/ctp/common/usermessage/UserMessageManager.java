/* Stand-in for the platform's user-message manager: only the members this module calls. */
package com.rentedex.ctp.common.usermessage;

import java.util.Collection;

import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;

public interface UserMessageManager {

    /** Stores the message for each receiver, sent by senderId within that application category. */
    void sendSystemMessage(MessageContent content, ApplicationCategoryEnum app, long senderId,
            Collection<MessageReceiver> receivers, Object... ext) throws BusinessException;
}
