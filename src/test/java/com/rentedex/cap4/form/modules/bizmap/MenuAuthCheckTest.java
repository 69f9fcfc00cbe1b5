package com.rentedex.cap4.form.modules.bizmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.enums.PrivMenuTypeEnums;
import com.rentedex.ctp.privilege.manager.FormMenuManager;
import com.rentedex.ctp.util.UUIDLong;

/** The host asks the module's menu check (bean formMenuManager) which of a member's role menus stay. */
class MenuAuthCheckTest {

    /**
     * Builds a menu with only the fields the check reads. ext12 carries the source type's key.
     * ext17 and ext18 carry a form binding's id and its form's id, or null where the menu opens no
     * form.
     */
    private static PrivMenuBO menu(long id, long parentId, Integer type, Enums.SourceType source, Long ext17, Long ext18) {
        PrivMenuBO m = new PrivMenuBO();
        m.setId(id);
        m.setParentId(parentId);
        m.setType(type);
        m.setExt12(source.getKey());
        m.setExt17(ext17);
        m.setExt18(ext18);
        return m;
    }

    /**
     * An app's menus go to the app checker, which drops its second level, even a form binding the member holds a
     * right to, because the licence side finds the app invalid, and with it the role's bare first level; a role
     * that no checker claims gives nothing; the older engine's menus go to its own check, which keeps them.
     */
    @Test
    void menusAreCheckedByTheirEnginesCheckerAndAnUnlicensedAppGivesNone() throws Exception {
        CapBizConfig app = FormTestSupport.storedApp("菜单校验应用");
        // in the app cache, as every app is from the start
        ((BusinessManager) HostTestSupport.context().getBean("businessManager4")).findBizConfigByMenuId(app.getMenuId());
        FormBean form = FormTestSupport.publishedForm("菜单校验表单");
        FormBindAuthBean binding = new FormBindAuthBean();
        binding.setId(UUIDLong.longUUID());
        FormModuleAuth right = new FormModuleAuth();
        // The member checked below is 1001, so it holds a right to this binding. The item is still
        // dropped because the app's licence decides, not the right.
        right.setOrgId(1001L);
        binding.getModuleAuthList().add(right);
        form.getBind().addFormBindAuthBean(binding);

        Integer cap4 = PrivMenuTypeEnums.businessCap4Menu.getKey();
        // The root's id is the app's menu id and its parent is 0, which makes it first level. The
        // item below hangs under the same id, which makes it second level.
        PrivMenuBO root = menu(app.getMenuId(), 0L, cap4, Enums.SourceType.SOURCE_TYPE_PARENT, null, null);
        PrivMenuBO item = menu(UUIDLong.longUUID(), app.getMenuId(), cap4, Enums.SourceType.SOURCE_TYPE_INFOMANAGE,
                binding.getId(), form.getId());
        V3xOrgRole appRole = new V3xOrgRole();
        // The role's id and name are the app's, so the app checker takes this role's menus.
        appRole.setId(app.getMenuId());
        appRole.setName("菜单校验应用");
        V3xOrgRole unknown = new V3xOrgRole();
        unknown.setId(UUIDLong.longUUID());
        // No app has this role's id, so its menu is checked by nobody and dropped.
        unknown.setName("nomodule");
        Map<V3xOrgRole, List<PrivMenuBO>> roleMenus = new LinkedHashMap<V3xOrgRole, List<PrivMenuBO>>();
        roleMenus.put(appRole, Arrays.asList(root, item));
        roleMenus.put(unknown, Arrays.asList(menu(UUIDLong.longUUID(), 0L, cap4, Enums.SourceType.SOURCE_TYPE_PARENT, null, null)));
        V3xOrgRole older = new V3xOrgRole();
        older.setId(UUIDLong.longUUID());
        // This role and its untyped menu stand for the older engine, whose own check keeps the
        // menu.
        older.setName("cap3_" + older.getId());
        PrivMenuBO olderMenu = menu(UUIDLong.longUUID(), 0L, null, Enums.SourceType.SOURCE_TYPE_PARENT, null, null);
        roleMenus.put(older, Arrays.asList(olderMenu));

        FormTestSupport.signIn();
        FormMenuManager check = (FormMenuManager) HostTestSupport.context().getBean("formMenuManager");
        List<PrivMenuBO> kept = check.checkMenuAuth(1001L, 1L, roleMenus);
        // Exactly one survives: both app menus and the unclaimed role's menu are gone. The message
        // lists what was kept if this fails.
        assertEquals(1, kept.size(), kept.toString());
        assertEquals(olderMenu.getId(), kept.get(0).getId());
    }
}
