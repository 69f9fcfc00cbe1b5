/*
 * Manages multi-business menus, where each record is tied to an organization role and a set of
 * privilege menus that all share one menu id. The save path builds or loads a MutiBusinessMenuBean
 * and prepares the role. It then assembles one root PrivMenuBO plus its child menus and registers
 * them with the privilege manager under an auth value. Only after that does it persist the record
 * and call updateBiz. Deletion runs the same links in reverse, and listing adds auth names and
 * default icons to paged rows.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.po.CapMutiBusinessMenu;
import com.rentedex.cap4.form.util.BusinessUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.appLog.AppLogAction;
import com.rentedex.ctp.common.appLog.manager.AppLogManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.OrgConstants.Role_NAME;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.organization.manager.OrgManagerDirect;
import com.rentedex.ctp.organization.manager.RoleManager;
import com.rentedex.ctp.portal.api.PortalApi;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.enums.PrivMenuTypeEnums;
import com.rentedex.ctp.privilege.manager.PrivilegeManager;
import com.rentedex.ctp.privilege.manager.PrivilegeMenuManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 多业务菜单管理实现
 */
public class MutiBusinessMenuManagerImpl implements MutiBusinessMenuManager {

    private final Log logger = CtpLogFactory.getLog(MutiBusinessMenuManagerImpl.class);
    /**
     * Collaborators set through the setters at the end of the class; none is null-checked, so each
     * must be set before any method runs.
     */
    private MutiBusinessMenuDAO mutiBusinessMenuDAO;
    private OrgManager orgManager;
    private PrivilegeManager privilegeManager;
    private PrivilegeMenuManager privilegeMenuManager;
    private AppLogManager appLogManager;
    private RoleManager roleManager;
    private OrgManagerDirect orgManagerDirect;
    private PortalApi portalApi;

    @Override
    public void saveOrUpdateMutiBusinessMenu(CapMutiBusinessMenu mutiBusinessMenu) throws Exception {
        // Only the exact text "true" takes the create path; any other value, including a missing
        // attribute, updates the existing record found by id.
        String isNew = (String) mutiBusinessMenu.getExtraAttr("isNew");
        MutiBusinessMenuBean mutiBusinessMenuBean;
        V3xOrgRole orgRole;
        if ("true".equals(isNew)) {
            mutiBusinessMenuBean = new MutiBusinessMenuBean(mutiBusinessMenu);
            // This id is also used as the role id, the role code and the root menu id, which is
            // how the record, role and menus stay linked.
            mutiBusinessMenuBean.setMenuId(UUIDLong.longUUID());
            mutiBusinessMenuBean.setCreateDate(DateUtil.currentDate());
            mutiBusinessMenuBean.setCreateUser(AppContext.currentUserId());
            mutiBusinessMenuBean.setUpdateDate(DateUtil.currentDate());
            mutiBusinessMenuBean.setDelFlag(0);
            // The new record's sort comes from the DAO's current maximum sort, and the root menu
            // copies it at setSortid below.
            mutiBusinessMenuBean.setSort(mutiBusinessMenuDAO.getMutiBusinessMaxSort());
            orgRole = new V3xOrgRole();
            orgRole.setId(mutiBusinessMenuBean.getMenuId());
            orgRole.setName(mutiBusinessMenuBean.getRoleName());
            orgRole.setCode(mutiBusinessMenuBean.getMenuId().toString());
            orgRole.setCreateTime(DateUtil.currentTimestamp());
        } else {
            // The lookup returns null for an unknown id, so the update path needs an existing
            // record; it also loads the stored menus and auth value used further down.
            mutiBusinessMenuBean = findMutiBusinessMenuBeanById(mutiBusinessMenu.getId());
            mutiBusinessMenuBean.setModifyUser(AppContext.currentUserId());
            mutiBusinessMenuBean.setUpdateDate(DateUtil.currentDate());
            // On update only the name is taken from the incoming object; the other fields keep
            // their stored values.
            mutiBusinessMenuBean.setName(mutiBusinessMenu.getName());
            // The role is found by the menu id because the create path gave the role that same id.
            orgRole = orgManager.getRoleById(mutiBusinessMenuBean.getMenuId());
            orgRole.setName(mutiBusinessMenuBean.getRoleName());
            orgRole.setUpdateTime(DateUtil.currentTimestamp());
        }
        // Both paths overwrite the account id with the current account.
        mutiBusinessMenuBean.setOrgAccountId(AppContext.currentAccountId());
        orgRole.setBond(OrgConstants.ROLE_BOND.BUSINESS.ordinal());
        // The list holds the freshly built root menu first and the child menus after it.
        List<PrivMenuBO> List = new ArrayList<PrivMenuBO>();
        PrivMenuBO menuBO = new PrivMenuBO();
        menuBO.setId(mutiBusinessMenuBean.getMenuId());
        menuBO.setName(mutiBusinessMenuBean.getName());
        // Parent id 0 marks the root; the child filter below and findMutiBusinessMenuBeanById both
        // tell root from children this way.
        menuBO.setParentId(0L);
        menuBO.setCreatedate(DateUtil.currentTimestamp());
        menuBO.setExt2(1 + "");
        menuBO.setExt12(-1);
        menuBO.setType(PrivMenuTypeEnums.businessCap4Menu.getKey());
        menuBO.setSortid(mutiBusinessMenuBean.getSort());
		if (Strings.isNotEmpty(mutiBusinessMenuBean.getIcon())) {
			menuBO.setIcon(mutiBusinessMenuBean.getIcon());
		} else {
			menuBO.setIcon("common.png");
		}
        List.add(menuBO);
        // Existing children are kept when the bean already has menus and no MUTI_MENU_NAME_ARRAY
        // was sent, for example an auth-only update. Otherwise getPrivMenuList rebuilds the bean's
        // menu list from the incoming object and all of it is appended.
        if (mutiBusinessMenuBean.getMenuList().size() > 0 && mutiBusinessMenu.getExtraAttr("MUTI_MENU_NAME_ARRAY") == null) {
            List<PrivMenuBO> listMenu = mutiBusinessMenuBean.getMenuList();
            for (PrivMenuBO privMenuBO : listMenu) {
                // The stored root is skipped because a new root was already added first.
                if (privMenuBO.getParentId() != 0) {
                    List.add(privMenuBO);
                }
            }
        } else {
            MutiBusinessUtil.getPrivMenuList(mutiBusinessMenuBean, mutiBusinessMenu);
            List<PrivMenuBO> privMenuBOS = mutiBusinessMenuBean.getMenuList();
            List.addAll(privMenuBOS);
        }
        // Precedence: the incoming MUTI_MENU_AUTHA_VALUE, then the stored auth value, then an
        // empty string.
        String authValue = "";
        if (Strings.isNotEmpty((String) mutiBusinessMenu.getExtraAttr("MUTI_MENU_AUTHA_VALUE"))) {
            authValue = (String) mutiBusinessMenu.getExtraAttr("MUTI_MENU_AUTHA_VALUE");
        } else if (Strings.isNotEmpty(mutiBusinessMenuBean.getAuthValue())) {
            authValue = mutiBusinessMenuBean.getAuthValue();
        }
        // Menus and role are registered before the record is saved, and updateBiz runs last, after
        // both.
        insertMenus(List, orgRole, authValue, mutiBusinessMenuBean.getMenuId());
        mutiBusinessMenuDAO.saveOrUpdateMutiBusinessMenu(mutiBusinessMenuBean.getMutiBusinessMenu());
        privilegeMenuManager.updateBiz();
    }

    @Override
    public MutiBusinessMenuBean findMutiBusinessMenuBeanById(Long mutiBusinessMenuId) throws Exception {
        // Builds the bean from the stored record and attaches every privilege menu bound to its
        // role. The auth value comes from index 0 of getAuthName and the text from index 1, and
        // each non-root menu becomes one item. Returns null when no record exists.
        CapMutiBusinessMenu mutiBusinessMenu = mutiBusinessMenuDAO.findMutiBusinessMenuById(mutiBusinessMenuId);
        if (mutiBusinessMenu != null) {
            MutiBusinessMenuBean mutiBusinessMenuBean = new MutiBusinessMenuBean(mutiBusinessMenu);
            List<PrivMenuBO> list = privilegeMenuManager.getListByRole(new Long[]{mutiBusinessMenu.getMenuId()});
            mutiBusinessMenuBean.setMenuList(list);
            String[] auth = BusinessUtil.getAuthName(mutiBusinessMenu.getMenuId());
            mutiBusinessMenuBean.setAuthValue(auth[0]);
            mutiBusinessMenuBean.setAuthText(auth[1]);
            List<MutiBusinessMenuItem> mutiBusinessMenuItems = new ArrayList<>();
            for (PrivMenuBO privMenuBO : list) {
                if (privMenuBO.getParentId() == 0) {
                    continue;
                }
                mutiBusinessMenuItems.add(new MutiBusinessMenuItem(privMenuBO, mutiBusinessMenu));
            }
            mutiBusinessMenuBean.setItems(mutiBusinessMenuItems);
            return mutiBusinessMenuBean;
        }
        return null;
    }

    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public Map<String, Object> deleteMutiBusinessMenuById(String mutiBusinessMenuId) throws Exception {
        Map<String, Object> result = new HashMap<>();
        // A blank id does nothing but still reports success, and so does an id with no record; a
        // non-numeric id throws NumberFormatException.
        if (Strings.isNotBlank(mutiBusinessMenuId)) {
            Long mbmId = Long.valueOf(mutiBusinessMenuId);
            MutiBusinessMenuBean mutiBusinessMenuBean = findMutiBusinessMenuBeanById(mbmId);
            if (mutiBusinessMenuBean != null) {
                Long menuId = mutiBusinessMenuBean.getMenuId();
				// The log entry is written before anything is removed, while the menu name is
				// still available.
				appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.MenuSec_Delete, new String[]{ AppContext.currentUserName(), mutiBusinessMenuBean.getName()});
                orgManagerDirect.deleteRole2Entity(menuId, null, null);
                // Privilege data is cleaned only when the role still has menus; the batch delete
                // below cleans it unconditionally.
                if (Strings.isNotEmpty(mutiBusinessMenuBean.getMenuList())) {
                    privilegeMenuManager.cleanPrivData(menuId);
                }
                mutiBusinessMenuDAO.deleteMutiBusinessMenuById(mbmId);
                roleManager.deleteRole(new Long[]{menuId});
                privilegeMenuManager.updateBiz();
            }
        }
        // Success is reported whether or not anything was deleted.
        result.put("success", true);
        return result;
    }

    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public Map<String, Object> deleteMutiBusinessMenuByIds(List<String> mutiBusinessMenuIds) throws Exception {
        Map<String, Object> result = new HashMap<>();
        if (Strings.isNotEmpty(mutiBusinessMenuIds)) {
            List<Long> delIds = new ArrayList<>(mutiBusinessMenuIds.size());
            // Every id is parsed before any deletion starts, so one non-numeric id throws and
            // nothing is removed.
            for (String id : mutiBusinessMenuIds) {
                delIds.add(Long.valueOf(id));
            }
            List<CapMutiBusinessMenu> mutiBusinessMenus = mutiBusinessMenuDAO.findMutiBusinessMenuByIds(delIds);
            List<Long> menuIds = new ArrayList<>();
            if (Strings.isNotEmpty(mutiBusinessMenus)) {
                // Each found record is logged, unlinked from role relations and stripped of
                // privilege data, and its menu id is collected for the single role deletion after
                // the loop.
                for (int i = 0; i < mutiBusinessMenus.size(); i++) {
                    CapMutiBusinessMenu mutiBusinessMenu = mutiBusinessMenus.get(i);
                    Long menuId = mutiBusinessMenu.getMenuId();
                    menuIds.add(menuId);
					appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.MenuSec_Delete, new String[]{ AppContext.currentUserName(), mutiBusinessMenu.getName()});
                    orgManagerDirect.deleteRole2Entity(menuId, null, null);
                    privilegeMenuManager.cleanPrivData(menuId);
                }
                // The DAO delete uses all requested ids, while roles are deleted only for records
                // that were found.
                mutiBusinessMenuDAO.deleteMutiBusinessMenus(delIds);
                roleManager.deleteRole(menuIds.toArray(new Long[menuIds.size()]));
                privilegeMenuManager.updateBiz();
            }
        }
        result.put("success", true);
        return result;
    }

    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner, Role_NAME.AccountAdministrator})
    public FlipInfo listMutiBusinessMenus(FlipInfo fi, Map<String, Object> params) throws Exception {
        // A null params map is replaced by an empty one so the DAO query always gets a map.
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        List<Map<String, Object>> mapList = mutiBusinessMenuDAO.findMutiBusinessMenuByCondition(fi, params);
        List<Map<String, Object>> returnDataList = new ArrayList<>(fi.getSize());
        if (mapList != null) {
            for (int i = 0; i < mapList.size(); i++) {
                Map<String, Object> map = mapList.get(i);
                // Index 1 of the returned pair is the auth name and index 0 the auth id, the same
                // layout findMutiBusinessMenuBeanById reads.
                String[] auth = BusinessUtil.getAuthName(ParamUtil.getLong(map, "menuId"));
                map.put("authName", auth[1]);
                map.put("authId", auth[0]);
                // Listing falls back to "vp-application" for an empty icon, while the save path
                // stores "common.png" on the root menu.
                if (Strings.isEmpty(ParamUtil.getString(map, "icon"))) {
                    map.put("icon", "vp-application");
                }
                returnDataList.add(map);
            }
        }
        // The same FlipInfo passed in is filled with the decorated rows and returned.
        fi.setData(returnDataList);
        return fi;
    }

    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public void updataMutiBusinessAuth(Map<String, Object> auths) throws Exception {
        // Nothing happens without a map or an "id" entry. The id is parsed from its string form,
        // so the value 5 and the text "5" both work.
        if (auths != null) {
            Object mbmId = auths.get("id");
            if (mbmId != null) {
                Long mutiBusinessMenuId = Long.valueOf(String.valueOf(mbmId));
                CapMutiBusinessMenu mutiBusinessMenu = mutiBusinessMenuDAO.findMutiBusinessMenuById(mutiBusinessMenuId);
                // String.valueOf turns a missing authId into the text "null", which counts as
                // non-empty and wins the auth precedence in the save path.
                mutiBusinessMenu.putExtraAttr("MUTI_MENU_AUTHA_VALUE", String.valueOf(auths.get("authId")));
                // The record carries no isNew attribute, so the save takes the update path and
                // keeps the existing children.
                saveOrUpdateMutiBusinessMenu(mutiBusinessMenu);
                // The portal menu cache is cleared only after the save has finished.
                portalApi.clearPortalMenusCache();
            }
        }
    }

    /**
     * Registers the menus and role under the auth value, then the customized menus for the same
     * auth value and role id.
     */
    private void insertMenus(List<PrivMenuBO> menus, V3xOrgRole orgRole, String authValue, Long roleId) throws BusinessException {
        privilegeManager.insertMenus(menus, orgRole, authValue);
        privilegeManager.insertCustomizeMenus(authValue, roleId);
    }


    public void setMutiBusinessMenuDAO(MutiBusinessMenuDAO mutiBusinessMenuDAO) {
        this.mutiBusinessMenuDAO = mutiBusinessMenuDAO;
    }

    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

    public void setPrivilegeManager(PrivilegeManager privilegeManager) {
        this.privilegeManager = privilegeManager;
    }

    public void setPrivilegeMenuManager(PrivilegeMenuManager privilegeMenuManager) {
        this.privilegeMenuManager = privilegeMenuManager;
    }

    public void setAppLogManager(AppLogManager appLogManager) {
        this.appLogManager = appLogManager;
    }

    public void setRoleManager(RoleManager roleManager) {
        this.roleManager = roleManager;
    }

    public void setOrgManagerDirect(OrgManagerDirect orgManagerDirect) {
        this.orgManagerDirect = orgManagerDirect;
    }

    public void setPortalApi(PortalApi portalApi) {
        this.portalApi = portalApi;
    }
}
