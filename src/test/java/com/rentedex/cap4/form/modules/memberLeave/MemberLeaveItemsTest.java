/*
 * Checks two member-leave clear items taken from the Spring context. Each item lists what a member
 * owns and, through updateAuthority, moves that ownership to another member. Ownership is read
 * back from the database with ownerOf. The flow-form test first turns a published form into a
 * process form under a new category, reloads the form cache, and hands the form to member 1002
 * through the Ajax changeOwner call. The app test starts from a stored app that is listed for
 * member 1001.
 */
package com.rentedex.cap4.form.modules.memberLeave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.organization.memberleave.bo.MemberLeaveDetail;
import com.rentedex.ctp.organization.memberleave.manager.MemberLeaveClearItemInterface;
import com.rentedex.ctp.util.DBAgent;

/** The member-leave items: the forms and apps a leaving member owns, listed and handed to another member. */
class MemberLeaveItemsTest {

    /**
     * Walks every detail that getItems returns for the member and compares ids as strings, so
     * callers pass numeric ids through String.valueOf. An empty list gives false.
     */
    private static boolean lists(MemberLeaveClearItemInterface item, long memberId, String id) throws Exception {
        for (MemberLeaveDetail d : item.getItems(memberId)) {
            if (id.equals(d.getId())) {
                return true;
            }
        }
        return false;
    }

    private static Object ownerOf(String entity, String column, long id) {
        // The key column is formId only for ownerId on FormOwner and id in every other case. For
        // example, ownerOf("CapBizConfig", "ownerId", 5) runs "select ownerId from CapBizConfig
        // where id = :id" with id bound to 5.
        List<?> rows = DBAgent.find("select " + column + " from " + entity + " where " + (column.equals("ownerId")
                && entity.equals("FormOwner") ? "formId" : "id") + " = :id", Collections.<String, Object>singletonMap("id", id));
        // Gives the first row's value, or null when no row matches; the tests compare the result
        // with Long values such as 1002L.
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    void aLeavingMembersFlowFormsAreListedAndHandedOver() throws Exception {
        FormBean form = FormTestSupport.publishedForm("离职表单");
        CtpTemplateCategory category = new CtpTemplateCategory();
        category.setIdIfNew();
        category.setName("离职分类");
        category.setOrgAccountId(1L);
        category.setType(ModuleType.form.getKey());
        ((TemplateManager) HostTestSupport.context().getBean("templateManager")).saveCtpTemplateCategory(category);
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("id", form.getId());
        p.put("t", Enums.FormType.processesForm.getKey());
        p.put("c", category.getId());
        // The form type and category are written straight to the table, so the cache is reloaded
        // from the stored definition on the next line before the form is used.
        DBAgent.bulkUpdate("update CAPFormDefinition set formType = :t, categoryId = :c where id = :id", p);
        ((CAP4FormCacheManager) HostTestSupport.context().getBean("cap4FormCacheManager")).initForm(form.getId());
        // The arguments are a URL-encoded JSON array holding the form id, 1 and the new owner
        // 1002.
        HostTestSupport.Answer changed = HostTestSupport.get("/ajax.do?managerName=cap4FormListManager&managerMethod=changeOwner"
                + "&arguments=" + URLEncoder.encode("[\"" + form.getId() + "\",1,1002]", "UTF-8"));
        assertEquals(200, changed.status, changed.toString());
        assertEquals(1002L, ownerOf("FormOwner", "ownerId", form.getId()));

        MemberLeaveClearItemInterface forms = (MemberLeaveClearItemInterface) HostTestSupport.context()
                .getBean("cap4MemberLeaveClearItemForm");
        String id = String.valueOf(form.getId());
        // Before the handover the form is listed for 1002 and not for 1003; after updateAuthority
        // the two results swap.
        assertTrue(lists(forms, 1002L, id) && !lists(forms, 1003L, id));
        forms.updateAuthority(1002L, 1003L, Collections.singletonList(id));
        assertEquals(1003L, ownerOf("FormOwner", "ownerId", form.getId()));
        assertTrue(lists(forms, 1003L, id) && !lists(forms, 1002L, id));
    }

    @Test
    void aLeavingMembersAppsAreListedAndHandedOver() throws Exception {
        long biz = FormTestSupport.storedApp("离职应用").getId();
        MemberLeaveClearItemInterface apps = (MemberLeaveClearItemInterface) HostTestSupport.context()
                .getBean("cap4MemberLeaveClearItemBussiness");
        String id = String.valueOf(biz);
        assertTrue(lists(apps, 1001L, id) && !lists(apps, 1004L, id));
        apps.updateAuthority(1001L, 1004L, Collections.singletonList(id));
        assertEquals(1004L, ownerOf("CapBizConfig", "ownerId", biz));
        assertTrue(lists(apps, 1004L, id) && !lists(apps, 1001L, id));
    }
}
