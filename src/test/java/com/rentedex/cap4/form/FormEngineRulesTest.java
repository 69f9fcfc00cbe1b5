package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.util.UUIDLong;

/** Rules and error paths under the form engine's jobs. */
class FormEngineRulesTest {

    @BeforeEach
    void signIn() {
        FormTestSupport.signIn();
    }

    @Test
    void theFormCacheAnswersNothingForNoFormAndForAFormNotStored() throws Exception {
        CAP4FormCacheManager cache = FormTestSupport.bean("cap4FormCacheManager");
        assertNull(cache.getForm(0L));
        assertNull(cache.getForm(-1L));
        // no definition row: nothing is cached
        long unknown = UUIDLong.longUUID();
        assertNull(cache.initForm(unknown));
        assertNull(cache.getForm(unknown));
    }

    @Test
    void unknownTriggerActionsAndFieldControlsAreNotRegistered() {
        FormTestSupport.bean("cap4FormCacheManager");
        assertNull(FormTriggerUtil.getTriggerActionByKey("NoSuchAction"));
        assertNull(FormFieldUtil.getFormFieldCtrl("noSuchControl"));
    }

    @Test
    void aLockQueryOnAFormNotInTheCacheFails() throws Exception {
        HostTestSupport.Answer a = FormTestSupport.ajax("cap4FormManager", "checkLock", UUIDLong.longUUID(), "1");
        assertNotEquals(200, a.status, a.toString());
    }
}
