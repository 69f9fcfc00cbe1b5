/*
 * Checks the multi-app menu features end to end through the running host. Both tests reach the
 * host only through the Spring context and HostTestSupport.get, so they share its database, and
 * each one makes its own menu under a unique name or a fresh id. The first test stores a row with
 * the DAO, finds it in the Ajax list and on the edit page, and deletes it. The second test creates
 * a menu through the page handler and carries the id from that answer into every later call. It
 * saves the menu's items before the checks that an authorisation change and a rename leave those
 * items in place.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.po.CapMutiBusinessMenu;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.privilege.manager.PrivilegeMenuManager;
import com.rentedex.ctp.util.UUIDLong;

/** Multi-app menus: /cap4/mutiBusinessMenu.do and Ajax mutiBusinessMenuManager over table CapMutiBusinessMenu. */
class MutiBusinessMenuJobsTest {

    @Test
    void aMenuIsShownForEditingAndDeleted() throws Exception {
        // The DAO comes from the host's context so that the row lands in the same database the
        // page and Ajax handlers read.
        MutiBusinessMenuDAO dao = (MutiBusinessMenuDAO) HostTestSupport.context().getBean("mutiBusinessMenuDAO");
        CapMutiBusinessMenu menu = new CapMutiBusinessMenu();
        // The id is set before the save because the edit URL, the delete argument and the final
        // lookup all use it.
        menu.setIdIfNew();
        // The nanoTime suffix makes the name unique across runs, so the contains check on the list
        // body can only match this row.
        menu.setName("复合" + System.nanoTime());
        // A fresh long is enough here; in the second test this same field turns out to hold the id
        // of the menu's role.
        menu.setMenuId(UUIDLong.longUUID());
        menu.setOrgAccountId(1L);
        menu.setCreateUser(1001L);
        menu.setCreateDate(new Date());
        menu.setUpdateDate(new Date());
        menu.setSort(0);
        menu.setDelFlag(0);
        dao.saveOrUpdateMutiBusinessMenu(menu);

        // The arguments parameter is a URL-encoded JSON array whose elements are the manager
        // method's arguments in order: a paging object asking for page 1 with 100 rows, then an
        // empty condition object. The check assumes the new menu falls within that first page.
        HostTestSupport.Answer list = HostTestSupport.get("/ajax.do?managerName=mutiBusinessMenuManager"
                + "&managerMethod=listMutiBusinessMenus&arguments=" + URLEncoder.encode("[{\"page\":1,\"size\":100},{}]", "UTF-8"));
        // The name is matched as a whole quoted JSON property, so a longer name that only contains
        // it would not pass.
        assertTrue(list.status == 200 && list.body.contains("\"name\":\"" + menu.getName() + "\""), "listed with its creator: " + list);
        HostTestSupport.Answer edit = HostTestSupport.get("/cap4/mutiBusinessMenu.do?method=newMutiMenu&mutiBusinessMenuId=" + menu.getId());
        assertTrue(edit.body.contains(menu.getName()), edit.toString());
        HostTestSupport.Answer none = HostTestSupport.get("/cap4/mutiBusinessMenu.do?method=newMutiMenu");
        assertTrue(none.body.contains("id=\"noauth\""), "editing needs a menu id: " + none);
        // The single argument is the id written as a JSON string inside a one-element array.
        HostTestSupport.Answer del = HostTestSupport.get("/ajax.do?managerName=mutiBusinessMenuManager"
                + "&managerMethod=deleteMutiBusinessMenuById&arguments=" + URLEncoder.encode("[\"" + menu.getId() + "\"]", "UTF-8"));
        assertTrue(del.body.contains("\"success\":true"), del.toString());
        // After the delete the DAO no longer finds the row by its id.
        assertNull(dao.findMutiBusinessMenuById(menu.getId()));
    }

    /**
     * Builds the Ajax manager URL; args must already be a JSON array of the method's arguments,
     * and it is URL-encoded here as UTF-8.
     */
    private static HostTestSupport.Answer ajax(String method, String args) throws Exception {
        return HostTestSupport.get("/ajax.do?managerName=mutiBusinessMenuManager&managerMethod=" + method + "&arguments="
                + URLEncoder.encode(args, "UTF-8"));
    }

    /**
     * A menu is created, given its items (a form's menu) and authorised to a member through the page handlers, listed
     * in the picker's tree and deleted with others.
     */
    @Test
    void aMenuIsCreatedConfiguredAuthorisedAndDeleted() throws Exception {
        // The manager bean is used for direct reads that bypass HTTP, so each step's effect is
        // checked apart from the page answer.
        MutiBusinessMenuManager manager = (MutiBusinessMenuManager) HostTestSupport.context().getBean("mutiBusinessMenuManager");
        // No mutiBusinessMenuId is sent, so this call creates a menu, and the body is the new menu
        // as JSON.
        HostTestSupport.Answer made = HostTestSupport.get("/cap4/mutiBusinessMenu.do?method=saveOrUpdateMutiBusinessMenu"
                + "&mutiBusinessMenuName=" + URLEncoder.encode("新复合", "UTF-8") + "&icon=a.png&iconType=1");
        JSONObject menu = JSON.parseObject(made.body);
        assertEquals("新复合", menu.getString("name"), made.toString());
        assertEquals("a.png", menu.getString("icon"), made.toString());
        Long id = menu.getLong("id");
        OrgManager org = (OrgManager) HostTestSupport.context().getBean("orgManager");
        // The stored menu's menuId is the id of an organisation role, which is why the rename
        // check further down looks up the role by it.
        Long roleId = manager.findMutiBusinessMenuBeanById(id).getMenuId();
        assertEquals("新复合", org.getRoleById(roleId).getName(), "the menu's role carries its name");
        ((PrivilegeMenuManager) HostTestSupport.context().getBean("privilegeMenuManager")).getAllBusinessMenuByMember(1001L, 1L);
        long itemId = UUIDLong.longUUID();
        // Passing true makes this fastjson object keep its keys in insertion order.
        JSONObject row = new JSONObject(true);
        // This is sent as the string "4" and read back as Integer 4 from the stored item.
        row.put("sourceType", "4");
        row.put("sourceId", "11");
        row.put("menuId", String.valueOf(itemId));
        // The embedded quote is stored HTML-escaped, so the name comes back as 表&quot;单.
        row.put("menuName", "表\"单");
        row.put("formAppmainId", "12");
        row.put("flowMenuTypeName", "k");
        row.put("k", "0");
        row.put("menuIcon", "m.png");
        row.put("appType", "2");
        JSONObject head = new JSONObject();
        head.put("mutiBusinessMenuId", String.valueOf(id));
        head.put("mutiBusinessMenuName", "改名复合");
        // domain1 carries the menu header (its id and a new name) and domain2 the list of item
        // rows; both travel together in the one _json_params query parameter.
        JSONObject params = new JSONObject();
        params.put("domain1", head);
        params.put("domain2", Collections.singletonList(row));
        HostTestSupport.Answer saved = HostTestSupport.get("/cap4/mutiBusinessMenu.do?method=saveMutiMenuConfig&_json_params="
                + URLEncoder.encode(params.toJSONString(), "UTF-8"));
        assertTrue(saved.body.contains("\"success\":true"), saved.toString());
        MutiBusinessMenuBean bean = manager.findMutiBusinessMenuBeanById(id);
        assertEquals("改名复合", bean.getName());
        assertEquals(1, bean.getItems().size(), bean.getItems().toString());
        assertEquals("表&quot;单", bean.getItems().get(0).getName());
        assertEquals(Integer.valueOf(4), bean.getItems().get(0).getSourceType());

        // authId takes the form type|id, here member 1001, and the stored authValue then contains
        // 1001.
        ajax("updataMutiBusinessAuth", "[{\"id\":\"" + id + "\",\"authId\":\"Member|1001\"}]");
        bean = manager.findMutiBusinessMenuBeanById(id);
        assertTrue(bean.getAuthValue().contains("1001"), bean.getAuthValue());
        assertEquals(1, bean.getItems().size(), "the items stay when only the authorisation changes");
        // Only the name is sent this time, with no icon or authorisation, to show that a rename
        // touches neither the items nor the authorisation.
        HostTestSupport.get("/cap4/mutiBusinessMenu.do?method=saveOrUpdateMutiBusinessMenu&mutiBusinessMenuId=" + id
                + "&mutiBusinessMenuName=" + URLEncoder.encode("再改名", "UTF-8"));
        bean = manager.findMutiBusinessMenuBeanById(id);
        assertTrue("再改名".equals(bean.getName()) && bean.getItems().size() == 1 && bean.getAuthValue().contains("1001"),
                "a rename keeps the items and the authorisation: " + bean.getItems() + " " + bean.getAuthValue());
        assertEquals("再改名", org.getRoleById(roleId).getName());

        HostTestSupport.Answer tree = HostTestSupport.get("/cap4/mutiBusinessMenu.do?method=listMutiMenuDataTree&type=formApp");
        // The link sits inside markup, so its ampersand appears as &amp;.
        assertTrue(tree.body.contains("method=listMutiMenudata&amp;type=formApp"), tree.toString());
        HostTestSupport.Answer data = HostTestSupport.get("/cap4/mutiBusinessMenu.do?method=listMutiMenudata&type=formApp&appType=2&condition=subject&textfield=x");
        // Picker entries begin with "[" and the form module key followed by "=", and needExpan
        // marks that the node can be expanded.
        assertTrue(data.body.contains("<dd id=\"needExpan\">true</dd>") && data.body.contains("[" + ModuleType.form.getKey() + "="), data.toString());
        // a single flow form's template is listed under a node of its template category
        CtpTemplateCategory category = new CtpTemplateCategory();
        category.setIdIfNew();
        category.setName("单表分类" + System.nanoTime());
        category.setOrgAccountId(1L);
        category.setType(ModuleType.form.getKey());
        ((TemplateManager) HostTestSupport.context().getBean("templateManager")).saveCtpTemplateCategory(category);
        Long formId = FormTestSupport.publishedForm("单表").getId();
        Map<String, Object> flowForm = new HashMap<String, Object>();
        flowForm.put("id", formId);
        flowForm.put("c", category.getId());
        // This HQL bulk update turns the published form into a flow form under the new category
        // without going through the designer; :c and :id are filled from the flowForm map.
        DBAgent.bulkUpdate("update CAPFormDefinition set formType = " + Enums.FormType.processesForm.getKey() + ", categoryId = :c where id = :id", flowForm);
        ((CAP4FormCacheManager) HostTestSupport.context().getBean("cap4FormCacheManager")).initForm(formId);
        CtpTemplate template = new CtpTemplate();
        template.setIdIfNew();
        template.setFormAppId(formId);
        template.setSystem(true);
        template.setSubject("单表模板" + System.nanoTime());
        template.setCategoryId(category.getId());
        template.setModuleType(ModuleType.form.getKey());
        // The state is stored as the ordinal of normal.
        template.setState(TemplateEnum.State.normal.ordinal());
        template.setOrgAccountId(1L);
        template.setCreateDate(new Date());
        DBAgent.save(template);
        // The finally block removes the template, the category and the form even when the
        // assertion fails, so no test data is left in the shared database.
        try {
            HostTestSupport.Answer single = HostTestSupport.get("/cap4/mutiBusinessMenu.do?method=listMutiMenudata&type=formApp&appType=2&condition=subject&textfield="
                    + URLEncoder.encode(template.getSubject(), "UTF-8"));
            // Both the template id and the category name appear as bracketed entries, which shows
            // the template listed under its category's node.
            assertTrue(single.body.contains("[" + template.getId() + "=") && single.body.contains("[" + category.getName() + "="), single.toString());
        } finally {
            DBAgent.delete(template);
            DBAgent.delete(category);
            HostTestSupport.get("/cap4/formList.do?method=deleteForm&id=" + formId);
        }

        // deleteMutiBusinessMenuByIds takes one argument, an array of ids, so the ids array is
        // itself wrapped in the arguments array.
        HostTestSupport.Answer del = ajax("deleteMutiBusinessMenuByIds", "[[\"" + id + "\"]]");
        assertTrue(del.body.contains("\"success\":true"), del.toString());
        assertNull(manager.findMutiBusinessMenuBeanById(id));
    }
}
