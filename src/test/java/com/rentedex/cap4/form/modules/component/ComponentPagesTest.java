/*
 * Integration tests of the designer's field pickers, reading the page values that the host renders
 * into dd elements with known ids. The dd helper cuts one such value out of a page, and each test
 * compares it with the fields or system variables a form should offer. The form picker is checked
 * for formulas and echo settings, the rename and date pages for the kind of control a field takes,
 * and the left-to-right and portal pickers for their field lists.
 */
package com.rentedex.cap4.form.modules.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.util.UUIDLong;

/** The field pickers of the designer: /cap4/component.do and /cap4/left2RightComponent.do. */
class ComponentPagesTest {

    private static String page(String path) throws Exception {
        HostTestSupport.Answer a = HostTestSupport.get(path);
        assertEquals(200, a.status, a.toString());
        return a.body;
    }

    /**
     * With (?s) the dots match newlines; the greedy prefix picks the last dd with this id and the
     * lazy group stops at its closing tag. If no such element exists, replaceAll matches nothing
     * and returns the whole body.
     */
    private static String dd(String body, String id) {
        return body.replaceAll("(?s).*<dd id=\"" + id + "\">(.*?)</dd>.*", "$1");
    }

    /** A form's fields offered for a formula or an echo setting, by the rules of each. */
    @Test
    void formInputChooseOffersTheFormsFieldsAndSystemVariables() throws Exception {
        FormBean form = FormTestSupport.publishedForm("字段选择表单");
        String base = "/cap4/component.do?method=formInputChoose&formId=" + form.getId();
        String all = page(base + "&choose=1&pageFrom=x");
        // The published form offers its four fields in order, shown as name(label).
        assertEquals("[field0001(Title), field0002(Amount), field0003(Day), field0004(Item)]", dd(all, "fieldList"), all);
        assertTrue(dd(all, "systemVarList").contains("start_member_id") || dd(all, "systemVarList").contains("creator"), all);
        assertTrue(!dd(all, "systemVarList").contains("flowTitleName"), "an unflow form has no flow title: " + all);
        // An echo setting for VARCHAR keeps only the two text fields, and its only system variable
        // is the flow title.
        String echo = page(base + "&isEchoSetting=1&fieldType=VARCHAR");
        assertEquals("[field0001(Title), field0004(Item)]", dd(echo, "fieldList"), echo);
        assertEquals("[flowTitleName]", dd(echo, "systemVarList"), echo);
        // Form id 1 names no form here, so the page fails with status 500.
        HostTestSupport.Answer none = HostTestSupport.get("/cap4/component.do?method=formInputChoose&formId=1");
        assertEquals(500, none.status, none.toString());
    }

    /** Renaming a field of the form in design offers the system values its control takes. */
    @Test
    void renameAndDatePagesOfferTheValuesAControlTakes() throws Exception {
        FormBean form = FormTestSupport.publishedForm("改名表单");
        ((CAP4FormManager) HostTestSupport.context().getBean("cap4FormManager")).saveEditingForm(form);
        String text = page("/cap4/component.do?method=formInputChooseRename&pageFrom=bindDesign&fieldName=field0001&formId="
                + form.getId());
        assertEquals("text", dd(text, "inputType"), text);
        assertEquals("0", dd(text, "externalType"), text);
        assertEquals("255", dd(text, "fieldLength"), text);
        // A system field is asked without a form id and is shown as a member control.
        String member = page("/cap4/component.do?method=formInputChooseRename&pageFrom=bindDesign&fieldName=start_member_id");
        assertEquals("member", dd(member, "inputType"), member);
        String other = page("/cap4/component.do?method=formInputChooseRename&pageFrom=other");
        assertEquals("false", dd(other, "urlPage"), other);
        // Both date pages must offer date variables for a date input on a TIMESTAMP field.
        for (String m : Arrays.asList("dateTimeFieldSetting", "userDef4DateTime")) {
            String dates = page("/cap4/component.do?method=" + m + "&inputType=date&fieldType=TIMESTAMP");
            assertTrue(dd(dates, "dateVarList").contains("date_"), dates);
            assertEquals("date", dd(dates, "inputType"), dates);
        }
        // These three pages are checked only for status 200.
        page("/cap4/component.do?method=formInputChooseSort");
        page("/cap4/left2RightComponent.do?method=rename");
        page("/cap4/left2RightComponent.do?method=sort");
    }

    /** The left-to-right picker filters by the named plug-in; the portal one keeps a query's show fields. */
    @Test
    void leftToRightPickersFilterByTheirPlugIn() throws Exception {
        FormBean form = FormTestSupport.publishedForm("左右选择表单");
        String master = form.getMasterTableBean().getTableName();
        String fields = page("/cap4/left2RightComponent.do?method=selectFormField&selectType=advancedSet&formId=" + form.getId());
        assertTrue(dd(fields, "fieldList").contains("[field0001=Title]"), fields);
        // A query whose show fields are a master-table field labelled "Amount(金额)" and a system
        // field.
        FormBindAuthBean query = new FormBindAuthBean();
        query.setId(UUIDLong.longUUID());
        query.setShowFieldList(Arrays.asList(new SimpleObjectBean(master + ".field0002", "Amount(金额)"),
                new SimpleObjectBean("start_member_id", "创建人")));
        form.getBind().addFormBindAuthBean(query);
        // %7C is the encoded "|", so the board id is the form id, then "|", then the query id.
        String portal = page("/cap4/component.do?method=selectFormField4Portal&selectType=portal&singleBoardId="
                + form.getId() + "%7C" + query.getId());
        // The field keeps its table-qualified name and shows only the part of the label inside the
        // parentheses.
        assertEquals("[" + master + ".field0002=金额]", dd(portal, "fieldList"), portal);
        // The system field is listed on its own, not among the form fields.
        assertEquals("[start_member_id=创建人]", dd(portal, "sysList"), portal);
    }
}
