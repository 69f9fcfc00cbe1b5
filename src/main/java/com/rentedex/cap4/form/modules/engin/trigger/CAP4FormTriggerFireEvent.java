package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.event.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fired when form data has been saved, to run the form's triggers after the transaction commits
 * (CAP4FormTriggerManager.doTriggerAfterCommit). It carries the arguments of the trigger run and
 * the member on whose behalf the data was saved.
 */
public class CAP4FormTriggerFireEvent extends Event {

    private static final long serialVersionUID = -3391527401964811052L;

    private final int triggerType;
    private final long formId;
    private final long masterDataId;
    private final String triggerPoint;
    private final List<String> sameFormDataSuccess;
    private final String isSync;
    /**
     * Unlike the run arguments, the member, locale and address can be replaced after construction
     * through their setters.
     */
    private Long memberId;
    private Locale locale;
    private String ipAddress;

    /**
     * @param source              who fired it
     * @param triggerType         the kind of run (form save, batch update, batch refresh ...)
     * @param formId              the form
     * @param masterDataId        the saved record
     * @param triggerPoint        the trigger point (TriggerPoint key)
     * @param sameFormDataSuccess records of the same form already handled in this run
     * @param isSync              "true" to run the triggers in the caller's thread
     */
    public CAP4FormTriggerFireEvent(Object source, int triggerType, long formId, long masterDataId, String triggerPoint,
            List<String> sameFormDataSuccess, String isSync) {
        super(source);
        this.triggerType = triggerType;
        this.formId = formId;
        this.masterDataId = masterDataId;
        this.triggerPoint = triggerPoint;
        // Null becomes an empty list, so the getter never returns null. A given list is kept by
        // reference, not copied, so later changes to it are seen through the event.
        this.sameFormDataSuccess = sameFormDataSuccess == null ? new ArrayList<String>() : sameFormDataSuccess;
        this.isSync = isSync;
        // the member who saved the data, so that the triggers run on the member's behalf
        this.memberId = AppContext.currentUserId();
        // The locale and address are read, like the member, from the context of the thread that
        // creates the event.
        this.locale = AppContext.getLocale();
        this.ipAddress = AppContext.getRemoteAddr();
    }

    public int getTriggerType() {
        return triggerType;
    }

    public long getFormId() {
        return formId;
    }

    public long getMasterDataId() {
        return masterDataId;
    }

    public String getTriggerPoint() {
        return triggerPoint;
    }

    public List<String> getSameFormDataSuccess() {
        return sameFormDataSuccess;
    }

    /** Whether the triggers run in the caller's thread rather than the trigger queue. */
    public boolean isSync() {
        // Only "true", in any letter case, counts. Null or any other text means the triggers are
        // not run in the caller's thread.
        return "true".equalsIgnoreCase(isSync);
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
