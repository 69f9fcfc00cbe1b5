/*
 * Covers the form engine's edge cases. These are cache lookups for ids that name no stored form,
 * keys missing from the trigger-action and field-control registries, a lock query on a form the
 * cache never held, and how the member and post controls render stored values. Each test signs in
 * first. The tests that read the static registries fetch cap4FormCacheManager before they do so.
 */
package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgPost;
import com.rentedex.ctp.organization.manager.OrgManager;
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
        // The ids 0 and -1 name no form, and the cache answers null for both.
        assertNull(cache.getForm(0L));
        assertNull(cache.getForm(-1L));
        // no definition row: nothing is cached
        long unknown = UUIDLong.longUUID();
        // For a fresh id with no definition row, initForm answers null, and getForm then shows
        // nothing was cached under that id.
        assertNull(cache.initForm(unknown));
        assertNull(cache.getForm(unknown));
    }

    @Test
    void unknownTriggerActionsAndFieldControlsAreNotRegistered() {
        FormTestSupport.bean("cap4FormCacheManager");
        // Lookups of unregistered keys answer null rather than failing.
        assertNull(FormTriggerUtil.getTriggerActionByKey("NoSuchAction"));
        assertNull(FormFieldUtil.getFormFieldCtrl("noSuchControl"));
    }

    @Test
    void aLockQueryOnAFormNotInTheCacheFails() throws Exception {
        HostTestSupport.Answer a = FormTestSupport.ajax("cap4FormManager", "checkLock", UUIDLong.longUUID(), "1");
        // Any status other than 200 passes, since only the failure itself is checked for a form id
        // the cache never held.
        assertNotEquals(200, a.status, a.toString());
    }

    @Test
    void memberAndPostControlsShowTheEntityAStoredIdNames() throws Exception {
        FormTestSupport.bean("cap4FormCacheManager");
        OrgManager org = FormTestSupport.bean("orgManager");
        V3xOrgMember admin = org.getMemberById(1001L);
        FormFieldCtrl member = FormFieldUtil.getFormFieldCtrl("member");
        // One array is reused across the calls below; each call writes the display name into slot
        // 1 and the type-and-id text into slot 2.
        Object[] shown = new Object[3];
        // For id 1001, slot 2 reads Member|1001, and getProtectedValue gives the name with the id
        // in brackets, as in name(1001).
        member.getDisplayValue4Ctrl(null, shown, "1001", false, false);
        assertEquals(admin.getName(), shown[1]);
        assertEquals("Member|1001", shown[2]);
        assertEquals(admin.getName() + "(1001)", member.getProtectedValue("1001"));
        // an id that names no member shows no name; text that is no id shows as it is
        member.getDisplayValue4Ctrl(null, shown, "42", false, false);
        assertEquals("", shown[1]);
        assertEquals("42", member.getProtectedValue("42"));
        member.getDisplayValue4Ctrl(null, shown, "someone", false, false);
        assertEquals("someone", shown[1]);

        FormFieldCtrl post = FormFieldUtil.getFormFieldCtrl("post");
        V3xOrgPost p = org.getPostById(admin.getOrgPostId());
        // The post's id is passed as text, the last flag is true here unlike in the member calls,
        // and the same name and Post|id pattern is expected.
        post.getDisplayValue4Ctrl(null, shown, String.valueOf(p.getId()), false, true);
        assertEquals(p.getName(), shown[1]);
        assertEquals("Post|" + p.getId(), shown[2]);
        assertEquals(p.getName() + "(" + p.getId() + ")", post.getProtectedValue(p.getId()));
    }
}
