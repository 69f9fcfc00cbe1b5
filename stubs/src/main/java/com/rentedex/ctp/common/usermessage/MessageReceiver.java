/* Stand-in for the platform's user-message receiver: only the members this module calls. One receiver of a message,
 * with the record the message refers to and the link it opens. */
package com.rentedex.ctp.common.usermessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessageReceiver implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long referenceId;

    private final Long receiverId;

    private final String linkType;

    private final Constants.LinkOpenType linkOpenType;

    private final boolean sendSms;

    private final Object[] linkParams;

    public MessageReceiver(Long referenceId, Long receiverId, String linkType, Constants.LinkOpenType linkOpenType,
            boolean sendSms, Object[] linkParams) {
        this.referenceId = referenceId;
        this.receiverId = receiverId;
        this.linkType = linkType;
        this.linkOpenType = linkOpenType;
        this.sendSms = sendSms;
        this.linkParams = linkParams == null ? new Object[0] : linkParams.clone();
    }

    /** The one member as receiver (none when the id is null), without link. */
    public static List<MessageReceiver> get(Long referenceId, Long receiverId) {
        List<Long> one = new ArrayList<Long>();
        one.add(receiverId);
        return get(referenceId, one);
    }

    /** One receiver for each member id (nulls skipped), without link. */
    public static List<MessageReceiver> get(Long referenceId, Collection<Long> receiverIds) {
        return get(referenceId, receiverIds, null, null, false);
    }

    /** As get(referenceId, receiverIds), also sent as a short message when sendSms. */
    public static List<MessageReceiver> get(Long referenceId, Collection<Long> receiverIds, boolean sendSms) {
        return get(referenceId, receiverIds, null, null, sendSms);
    }

    /** One receiver for each member id, with the link (its type, how it opens, its parameters). */
    public static List<MessageReceiver> get(Long referenceId, Collection<Long> receiverIds, String linkType,
            Constants.LinkOpenType linkOpenType, boolean sendSms, Object... linkParams) {
        List<MessageReceiver> list = new ArrayList<MessageReceiver>();
        if (receiverIds != null) {
            for (Long id : receiverIds) {
                if (id != null) {
                    list.add(new MessageReceiver(referenceId, id, linkType, linkOpenType, sendSms, linkParams));
                }
            }
        }
        return list;
    }

    public Long getReferenceId() {
        return referenceId;
    }

    public Long getReceiverId() {
        return receiverId;
    }

    public String getLinkType() {
        return linkType;
    }

    public Constants.LinkOpenType getLinkOpenType() {
        return linkOpenType;
    }

    public boolean isSendSms() {
        return sendSms;
    }

    public Object[] getLinkParams() {
        return linkParams.clone();
    }
}
