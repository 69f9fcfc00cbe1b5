/*
 * Delivers cache reload notices through NotificationManager as if another server had sent them,
 * then checks their effect on the serial-number cache of the formCacheManager bean. Each notice is
 * a CapFormAppReload whose payload is a two-element list: the cache type first, then its data. The
 * second test sets CAP4FormCacheManager.initTag to mark a form load in progress, and while it is
 * set a notice is held instead of applied. A following initialize applies the held notices and
 * leaves initUndoMessages empty.
 */
package com.rentedex.cap4.cluster;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.service.CAP4FormCache.FormCacheType;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.cluster.notification.NotificationManager;
import com.rentedex.ctp.cluster.notification.NotificationType;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.util.UUIDLong;

/**
 * Cache reload notices from another server (CapFormAppReload, as CAP4FormCache.sendNotification builds them) reach
 * FormNotificationHandler.updateFormCache (spring/cap4-task.xml).
 */
class FormNotificationTest {

    @Test
    void aReloadNoticeUpdatesTheNamedCache() {
        FormCacheManager cache = (FormCacheManager) HostTestSupport.context().getBean("formCacheManager");
        FormSerialNumberBean serial = new FormSerialNumberBean();
        serial.setId(UUIDLong.longUUID());
        serial.setVariableName("notice");

        // An add notice carries the bean itself, so the cache then holds that very instance, as
        // assertSame requires.
        receive(FormCacheType.SerialNum_add, serial);
        assertSame(serial, cache.getSerialNumber(serial.getId()));
        // A remove notice carries only the id of the serial number.
        receive(FormCacheType.SerialNum_remove, serial.getId());
        assertNull(cache.getSerialNumber(serial.getId()));
    }

    @Test
    void noticesArrivingWhileFormsLoadAreAppliedAfterTheLoad() {
        CAP4FormCacheManager forms = (CAP4FormCacheManager) HostTestSupport.context().getBean("cap4FormCacheManager");
        FormCacheManager cache = (FormCacheManager) HostTestSupport.context().getBean("formCacheManager");
        FormSerialNumberBean serial = new FormSerialNumberBean();
        serial.setId(UUIDLong.longUUID());
        // While initTag is true the add notice is held, so the cache still answers null for the
        // id.
        forms.initTag = true;
        try {
            receive(FormCacheType.SerialNum_add, serial);
            assertNull(cache.getSerialNumber(serial.getId()), "held during the load");
        } finally {
            // Cleared in finally so a failing assertion cannot leave the shared bean marked as
            // loading for the initialize call below or for other tests.
            forms.initTag = false;
        }
        forms.initialize(); // a full reload, then the held notices (handler bean formNotificationHandler4)
        assertTrue(forms.initUndoMessages.isEmpty());
        assertSame(serial, cache.getSerialNumber(serial.getId()));
        // The serial number is taken out again so it does not stay in the shared cache after the
        // test.
        cache.removeFormSerialNumberBean(serial.getId());
    }

    private static void receive(FormCacheType type, Object payload) {
        HostTestSupport.host();
        // The list order matters: the handler gets the cache type first and the payload second.
        NotificationManager.getInstance().receive(NotificationType.CapFormAppReload, Arrays.<Object>asList(type, payload));
    }
}
