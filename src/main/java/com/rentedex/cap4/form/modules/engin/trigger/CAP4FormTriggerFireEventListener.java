/*
 * Hands each fired CAP4FormTriggerFireEvent to the FormTriggerExecuteWorker singleton, so
 * onApplicationEvent returns at once and doTriggerAfterCommit runs later on a worker thread,
 * signed in as the event's member when the event has one.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.trigger.action.FormTriggerExecuteWorker;

import org.apache.commons.logging.Log;
import org.springframework.context.ApplicationListener;

/**
 * Runs the triggers of saved form data after the transaction committed: a fired
 * CAP4FormTriggerFireEvent is handed to the trigger worker, which calls
 * CAP4FormTriggerManager.doTriggerAfterCommit on its thread, signed in as the member who saved
 * the data.
 */
public class CAP4FormTriggerFireEventListener implements ApplicationListener<CAP4FormTriggerFireEvent> {

    private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormTriggerFireEventListener.class);

    private static final String USER_KEY = AppContext.SESSION_CONTEXT_USERINFO_KEY;

    @Override
    public void onApplicationEvent(final CAP4FormTriggerFireEvent event) {
        FormTriggerExecuteWorker.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The worker thread's own user is kept here and put back in finally, so the saving
                // member never stays on the pooled thread. With no member id on the event, the run
                // keeps the thread's existing user.
                Object previous = AppContext.getThreadContext(USER_KEY);
                try {
                    if (event.getMemberId() != null) {
                        User user = FormTriggerUtil.getCurrentUser4TriggerAction(event.getMemberId(), event.getLocale(),
                                event.getIpAddress());
                        AppContext.putThreadContext(USER_KEY, user);
                    }
                    // The manager is looked up by bean name on every run rather than held in a
                    // field.
                    CAP4FormTriggerManager manager = (CAP4FormTriggerManager) AppContext.getBean("cap4FormTriggerManager");
                    manager.doTriggerAfterCommit(event);
                } catch (Exception e) {
                    // Failures are only logged with the form and record ids; nothing reaches the
                    // code that fired the event.
                    LOGGER.error("表单数据提交后触发执行失败：表单 " + event.getFormId() + " 数据 " + event.getMasterDataId(), e);
                } finally {
                    AppContext.putThreadContext(USER_KEY, previous);
                }
            }
        });
    }
}
