/*
 * Builds the menu column for a business app: one approval entry, quick-create shortcuts and
 * grouped list menus, shaped for PC or phone callers. getColumnElementData reads the request type
 * and either builds the app payload through getMenusByBussId or looks up a single menu of the
 * user's main portal. Both payload builders load the app config and its forms, let getTemplateIds
 * derive the approval entry and collect template ids, then fill the shortcut and category lists
 * from the forms or from the authorised configured menus. The helpers share no fields beyond the
 * injected collaborators; they fill lists that the calling builder creates and passes down. Phone
 * callers also get pending and sent counts, taken from the collected template ids.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.apps.collaboration.enums.ColQueryCondition;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.CtpBizConfigItem;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.AbstractColumnElementDataManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.manager.CAPBussinessMenuColumnManager;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.Constants;
import com.rentedex.ctp.common.content.affair.constants.StateEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.util.StringUtils;
import com.rentedex.ctp.login.bo.MenuBO;
import com.rentedex.ctp.portal.api.PortalApi;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Holds no per-request state: each builder creates its own result lists and passes them to the
 * private helpers, which only append to them or remove from them.
 */
public class CAPBussinessMenuColumnManagerImpl extends AbstractColumnElementDataManager implements CAPBussinessMenuColumnManager {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPBussinessMenuColumnManagerImpl.class);
    /**
     * Collaborators set through the setters at the end of the class. None is null-checked, so each
     * must be injected before a data method that uses it runs.
     */
    private CAPBusinessTemplateManager capBusinessTemplateManager;
    private BusinessManager businessManager4;
    private TemplateManager templateManager;
    private CAP4FormCacheManager cap4FormCacheManager;
    private CollaborationApi collaborationApi;
    private CAP4FormManager cap4FormManager;
    private ReportApi reportApi;
    private PortalApi portalApi;

	/**
	 * Keys of the menu entry maps sent back to the client. Every entry has a name, an id and
	 * usually a type. Depending on its kind, an entry may also carry an app id, an icon, a form
	 * id, a custom-template flag, or a child list for groups.
	 */
	private static final String MENU_NAME = "menuName";
	private static final String APP_ID = "appId";
	private static final String IS_USE_CUSTOM_TEMPLATE = "isUseCustomTemplate";
	private static final String CATEGORY_MENU = "categoryMenu";
	private static final String BUSS_NAME = "bussName";
	private static final String BUSS_IMG = "bussImg";
	private static final String FORM_ID = "formId";
	private static final String MENU_TYPE = "menuType";
	private static final String MENU_LIST = "menuList";
	private static final String MENU_ID = "menuId";
	private static final String MENU_ICON = "menuIcon";

    /**
     * This key and the next are filled only for phone callers, by getFlowIndxs, with the pending
     * and sent counts as decimal strings.
     */
    private static final String LIST_PENDING_NUM = "listPendingNum";

    private static final String LIST_SENT_NUM = "listSentNum";


    //审批事项
    private static final String APPROVER_NAME = "审批事项";
    //业务单据
    private static final String UNFLOW_NAME = "业务单据";
    //查询
    private static final String QUERY_NAME = "查询";
    //统计
    private static final String CACL_NAME = "统计";
    //快速新建
    private static final String CREATE_NAME = "快速新建";

    /**
     * Request parameter keys read by getColumnElementData. bussId and client are required only for
     * the two app-in-menu types; client is passed on as the platform, so it must be a numeric
     * login sign.
     */
    private static final String TYPE = "type";
    private static final String BUSS_ID = "bussId";
    private static final String CLIENT = "client";

    /**
     * Result codes: 1000 with data on success, 1001 when a required parameter is blank, 1002 when
     * a BusinessException is raised. Only that exception type is mapped; other runtime exceptions
     * reach the caller. A type matching none of the handled keys, or a menu id that is not found,
     * returns a map with no code at all.
     */
    @Override
    public Map<String, Object> getColumnElementData(Map<String, Object> params) {

        Map<String, Object> result = new HashMap<String, Object>();
        String type = ParamUtil.getString(params, TYPE);

        if (Strings.isBlank(type)) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", TYPE));
            return result;
        }

        try {
            // Both app-in-menu types are served identically. Whether the app's menus are
            // configured is decided inside getMenusByBussId from the stored config, not from this
            // type value.
            if(CAPBusinessEnum.DataSource.APP_IN_MENU_NOT_CONFIG.getKey().equals(type) || CAPBusinessEnum.DataSource.APP_IN_MENU_HAS_CONFIG.getKey().equals(type)){
				String bizId = ParamUtil.getString(params, BUSS_ID);
				String client = ParamUtil.getString(params, CLIENT);
				if (Strings.isBlank(bizId) || Strings.isBlank(client)) {
					result.put("code", "1001");
					result.put("message", String.format("this param %s is null!", "bussId or client"));
					return result;
				}

				// client becomes the platform and is parsed with Integer.valueOf, so a non-numeric
				// value raises NumberFormatException rather than a 1001 or 1002 code.
				Map<String, Object> data = getMenusByBussId(bizId,client);
				result.put("code", "1000");
				result.put("message", "the operation is success!!!");
				result.put("data", data);
            }else if(CAPBusinessEnum.DataSource.MUTI_BUSINESS_MENU.getKey().equals(type)){

            	String menuId = ParamUtil.getString(params, MENU_ID);
            	if(Strings.isBlank(menuId)){
					result.put("code", "1001");
					result.put("message", String.format("this param %s is null!", "menuId"));
					return result;
				}

            	//获取主Portal id
				String portalId = portalApi.getUserAcessMainPortalIdFromCache();
				List<MenuBO> menuBOS = portalApi.getMenuBoListByPortalId(Long.valueOf(portalId));
				// Linear scan comparing the requested id with each menu id as text; the loop stops
				// at the first match. With no match, result stays empty.
				int j = menuBOS.size();
				for(int i=0;i<j;i++) {
					MenuBO menuBO = menuBOS.get(i);
					if (menuId.equals(String.valueOf(menuBO.getId()))) {
						result.put("code", "1000");
						result.put("message", "the operation is success!!!");
						// The matched menu is serialised to JSON and parsed back into a plain map,
						// so the response holds a generic map rather than the menu object.
						Map<String, Object> menuBoMap = JSONUtil.parseJSONString(JSONUtil.toJSONString(menuBO), Map.class);
						result.put("data", menuBoMap);
						break;
					}
				}
			}

        } catch (BusinessException e) {
            result.put("code", "1002");
            result.put("message", String.format("%s option exception!", "get menu list BusinessException"));
        }
        return result;
    }

    /**
     * Builds the full payload for one business app. The returned map always holds the flow list,
     * the quick-create wrapper, the category menus, and the app name and icon; phone callers also
     * get pending and sent counts.
     */
    @Override
    public Map<String, Object> getMenusByBussId(String bizId,String platform) throws BusinessException {
    	// A blank platform falls back to the current user's login sign; otherwise the text is
    	// parsed as a login sign. The result is compared below against the PC and phone sign
    	// values, and a value matching neither gets no counts.
    	Integer userAgent = Strings.isBlank(platform) ? AppContext.getCurrentUser().getLoginSign() : Integer.valueOf(platform);

        List<Map<String, Object>> flowArray = new ArrayList<>();
        List<Map<String, Object>> shortCutArray = new ArrayList<>();
        List<Map<String, Object>> categoryArray = new ArrayList<>();
        //通过bizId查询出来bizConfig信息
        BizConfigBean bizConfigBean = businessManager4.findBizConfigById(Long.parseLong(bizId));
        //bizConfig中设置的菜单
        List<PrivMenuBO> privMenuBOS = bizConfigBean.getMenuList();
        /**
         * 通过bizId查询出来应用中的表单
         */
        List<FormAppBO> formList = businessManager4.getFormListByBizId(Long.parseLong(bizId));
        StringBuilder templateIdSb = new StringBuilder();
        // Must run before the branch below and before templateIdSb is read. It adds at most one
        // approval entry to flowArray and appends every process form id, each followed by a comma,
        // to templateIdSb.
        boolean hasApprovaerMenu = getTemplateIds(formList, bizId, templateIdSb, flowArray,userAgent);

        // A config whose menu list holds exactly one entry, with the config's own menu id, counts
        // as unconfigured, and menus are derived from the forms. Any other list, null or empty
        // included, goes through the authorised configured menus. Example: list [5] with menuId 5
        // takes the form path; [5, 8] takes the configured path.
        if (privMenuBOS != null && privMenuBOS.size() == 1 && privMenuBOS.get(0).getId().longValue() == bizConfigBean.getMenuId().longValue()) {
            getMenusOfNotSetMenu(bizId,userAgent,shortCutArray, categoryArray, formList);
        } else {
            getMenusOfHasSetMenu(bizId,userAgent, shortCutArray, categoryArray, bizConfigBean);
        }

        if(hasApprovaerMenu){
            // The approval entry's app id, first set to bizId, is replaced by the template id list
            // without its trailing comma. For example, ids 11 and 12 give "11,12," in the builder
            // and "11,12" here. flowArray holds only that one entry, so index 0 is safe to use
            // once hasApprovaerMenu is true.
            flowArray.get(0).put(APP_ID, StringUtils.replaceLast(templateIdSb.toString(),",",""));
        }
        Map<String, Object> data = new HashMap<>();
        if (userAgent.equals(Constants.login_sign.phone.value())) {
            // Counts are fetched only for phone callers. They receive the raw builder text,
            // trailing comma included.
            getFlowIndxs(flowArray, templateIdSb.toString(), data);
        }

        // 组装快速新建的数据结构
        List<Map<String, Object>> shortCut = new ArrayList<>();
        // Quick-create items are wrapped in one synthetic group with a fresh random id. The client
        // gets a one-element list even when shortCutArray is empty.
        Map<String, Object> createMap = new HashMap<>();
        createMap.put(MENU_NAME, CREATE_NAME);
        createMap.put(MENU_LIST, shortCutArray);
        createMap.put(APP_ID, bizId);
        createMap.put(MENU_ID, String.valueOf(UUIDLong.longUUID()));
        createMap.put(MENU_TYPE, CAPBusinessEnum.DataSource.CATEGORY.getKey());
        shortCut.add(createMap);

        data.put(CAPBusinessEnum.ColumnType.FLOW_LIST.getAlias(), flowArray);
        data.put(CAPBusinessEnum.ColumnType.SHORT_CUT.getAlias(), shortCut);
        data.put(CATEGORY_MENU, categoryArray);
        data.put(BUSS_NAME, bizConfigBean.getName());
        data.put(BUSS_IMG, bizConfigBean.getBizIcon());

        return data;
    }
    /**
     * Same assembly as getMenusByBussId with two differences. Configured menus on non-PC platforms
     * go through getMenusBySettings, which builds no shortcuts. The quick-create wrapper is added
     * only for PC, so on phone the short-cut key is absent and any shortcuts built from the forms
     * are discarded.
     */
    @Override
    public Map<String, Object> getMenuSettingsList(String bizId,String platform) throws BusinessException{

	    Integer userAgent = Strings.isBlank(platform) ? AppContext.getCurrentUser().getLoginSign() : Integer.valueOf(platform);

        List<Map<String, Object>> flowArray = new ArrayList<>();
        List<Map<String, Object>> shortCutArray = new ArrayList<>();
        List<Map<String, Object>> categoryArray = new ArrayList<>();
        //通过bizId查询出来bizConfig信息
        BizConfigBean bizConfigBean = businessManager4.findBizConfigById(Long.parseLong(bizId));
        //bizConfig中设置的菜单
        List<PrivMenuBO> privMenuBOS = bizConfigBean.getMenuList();
        /**
         * 通过bizId查询出来应用中的表单
         */
        List<FormAppBO> formList = businessManager4.getFormListByBizId(Long.parseLong(bizId));
        StringBuilder templateIdSb = new StringBuilder();
        // As in getMenusByBussId, this must run first so that templateIdSb is filled before the
        // app id replacement and the phone counts.
        boolean hasApprovaerMenu = getTemplateIds(formList, bizId, templateIdSb, flowArray, userAgent);

        if (privMenuBOS != null && privMenuBOS.size() == 1 && privMenuBOS.get(0).getId().longValue() == bizConfigBean.getMenuId().longValue()) {
            getMenusOfNotSetMenu(bizId,userAgent, shortCutArray, categoryArray, formList);
        } else {
            getMenusOfHasSetMenuBySettingsList(bizId,userAgent,shortCutArray, categoryArray, bizConfigBean);
        }

        if(hasApprovaerMenu){
            flowArray.get(0).put(APP_ID, StringUtils.replaceLast(templateIdSb.toString(),",",""));
        }
        Map<String, Object> data = new HashMap<>();
        if (userAgent.equals(Constants.login_sign.phone.value())) {
            getFlowIndxs(flowArray, templateIdSb.toString(), data);
        }

        // Only the PC login sign gets the quick-create key. Every other platform value leaves it
        // out of data, while the flow list, groups, name and icon are always present.
        if (userAgent.equals(Constants.login_sign.pc.value())) {
	        // 组装快速新建的数据结构
	        List<Map<String, Object>> shortCut = new ArrayList<>();
	        Map<String, Object> createMap = new HashMap<>();
	        createMap.put(MENU_NAME, CREATE_NAME);
	        createMap.put(MENU_LIST, shortCutArray);
	        createMap.put(APP_ID, bizId);
	        createMap.put(MENU_ID, String.valueOf(UUIDLong.longUUID()));
	        createMap.put(MENU_TYPE, CAPBusinessEnum.DataSource.CATEGORY.getKey());
	        shortCut.add(createMap);

	        data.put(CAPBusinessEnum.ColumnType.SHORT_CUT.getAlias(), shortCut);
        }

        data.put(CAPBusinessEnum.ColumnType.FLOW_LIST.getAlias(), flowArray);
        data.put(CATEGORY_MENU, categoryArray);
        data.put(BUSS_NAME, bizConfigBean.getName());
        data.put(BUSS_IMG, bizConfigBean.getBizIcon());

        return data;
    }

	/**
	 * Walks the authorised configured menus in order, filling categoryArray and shortCutArray. A
	 * category item may open a new group through isMenuCategory. Every other item becomes an entry
	 * that goes into the most recently opened group, or to the top level when none is open.
	 * List-create flow templates are the exception: they go only to shortCutArray.
	 * Information-management items may also add a create shortcut when the user has add rights.
	 */
	private void getMenusOfHasSetMenu(String bizId,Integer userAgent, List<Map<String, Object>> shortCutArray, List<Map<String, Object>> categoryArray, BizConfigBean bizConfigBean) throws BusinessException {
        // 根据menuId查询有权限的菜单
        List<PrivMenuBO> hasAuthMenuList = businessManager4.checkMenuAuth(bizConfigBean.getMenuId());

        // The list holds only the items kept by getCtpBizConfigItems. Index i therefore refers to
        // this filtered list, and isMenuCategory looks ahead within it.
        List<CtpBizConfigItem> ctpBizConfigItems = new ArrayList<>(hasAuthMenuList.size());
        getCtpBizConfigItems(userAgent, hasAuthMenuList, ctpBizConfigItems);

        for (int i = 0; i < ctpBizConfigItems.size(); i++) {

            CtpBizConfigItem ctpBizConfigItem = ctpBizConfigItems.get(i);
            if (ctpBizConfigItem.getSourceType().equals(Enums.SourceType.SOURCE_TYPE_CATG.getKey())) {
                isMenuCategory(categoryArray, ctpBizConfigItems, i, ctpBizConfigItem);
            } else {
                Map<String,  Object> privMenu = new HashMap<>();
                privMenu.put(MENU_NAME, ctpBizConfigItem.getName());
                privMenu.put(APP_ID, ctpBizConfigItem.getSourceId().toString());
                privMenu.put(MENU_ID, String.valueOf(ctpBizConfigItem.getMenuId()));
                privMenu.put(MENU_ICON, ctpBizConfigItem.getMenuIcon());

                // A flow template with flow menu type 2 becomes a flow list entry. It then fails
                // the type-1 test, falls into the else branch, and is grouped like any list entry.
                // A flow template with source id 0 matches neither test, so it is grouped with no
                // menu type or custom-template flag.
                if(ctpBizConfigItem.getSourceType().equals(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey()) && ctpBizConfigItem.getFlowMenuType().intValue() == 2 && ctpBizConfigItem.getSourceId().longValue() != 0L) {
                    privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bizId), ctpBizConfigItem.getSourceId(), CAPBusinessEnum.TemplateType.TP_FLOW.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                    privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.FLOW_LIST.getKey());
                }

                // Flow menu type 1 becomes a list-create shortcut and is never placed into a
                // group.
                if(ctpBizConfigItem.getSourceType().equals(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey()) && ctpBizConfigItem.getFlowMenuType().intValue() == 1 && ctpBizConfigItem.getSourceId().longValue() != 0L) {
                    privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bizId), ctpBizConfigItem.getSourceId(), CAPBusinessEnum.TemplateType.TP_FLOW.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                    privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.LIST_CREATE.getKey());
                    shortCutArray.add(privMenu);

                    // Only non-shortcut items fill groups, so a group opened just before a
                    // trailing run of shortcuts would stay empty. When this shortcut is the last
                    // item, that trailing empty group is removed. Empty groups earlier in the list
                    // are removed by isMenuCategory when the next category item arrives.
                    if (i == ctpBizConfigItems.size() - 1 && categoryArray.size() > 0) {
                        Map<String, Object> currentLastPrivMenu = categoryArray.get(categoryArray.size() - 1);
                        if (CAPBusinessEnum.DataSource.CATEGORY.getKey().equals(String.valueOf(currentLastPrivMenu.get(MENU_TYPE))) && ((List) currentLastPrivMenu.get(MENU_LIST)).size() == 0) {
                            categoryArray.remove(categoryArray.size() - 1);
                        }
                    }

                } else {
                    // 对于信息管理，一个菜单，两条数据，一条数据往列表的数据，一条往快速新建的数据
                    if (ctpBizConfigItem.getSourceType().equals(Enums.SourceType.SOURCE_TYPE_INFOMANAGE.getKey())) {
                        privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bizId), ctpBizConfigItem.getSourceId(), CAPBusinessEnum.TemplateType.TP_UNFLOW.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                        privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.UNFLOW_LIST.getKey());
                        privMenu.put(FORM_ID, String.valueOf(ctpBizConfigItem.getFormAppmainId()));

                        // Add rights are read from the bound form's auth bean for this source id.
                        // Phone callers need the mobile flag and a non-blank phone value; PC
                        // callers need the PC new flag and a non-blank value.
                        FormBean formBean = cap4FormCacheManager.getForm(ctpBizConfigItem.getFormAppmainId());
                        FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(String.valueOf(ctpBizConfigItem.getSourceId()));
                        SimpleObjectBean add = formBindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.ADD.getKey());

                        if (userAgent.equals(Constants.login_sign.phone.value()) && CAPFormUtil.getMobileAuth(add) && Strings.isNotBlank(String.valueOf(add.getPhoneValue()))
                            || userAgent.equals(Constants.login_sign.pc.value()) && CAPFormUtil.getPcNewAuth(add) && Strings.isNotBlank(String.valueOf(add.getValue()))) {
                            // The shortcut is a shallow copy with the create type and a fresh
                            // random id, so it and the list entry are separate maps with different
                            // menu ids.
                            Map<String, Object> createPrivMenu = new HashMap<>();
                            createPrivMenu.putAll(privMenu);
                            createPrivMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.UNFLOW_CREATE.getKey());
                            createPrivMenu.put(MENU_ID, String.valueOf(UUIDLong.longUUID()));
                            shortCutArray.add(createPrivMenu);
                        }
                    }

                    // Query, report and business-map items each use their own template type for
                    // the custom-template lookup and their own menu type. Business-map items only
                    // reach here for PC, because getCtpBizConfigItems drops them for other
                    // platforms.
                    if (ctpBizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_QUERY.getKey()) {
                        privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bizId), ctpBizConfigItem.getSourceId(), CAPBusinessEnum.TemplateType.TP_QUERY.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                        privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.QUERY_LIST.getKey());
                    }

                    if (ctpBizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_REPORT.getKey()) {
                        privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bizId), ctpBizConfigItem.getSourceId(), CAPBusinessEnum.TemplateType.TP_CACL.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                        privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.CACL_LIST.getKey());
                    }

                    if (ctpBizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_BIZMAP.getKey()) {
                        privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bizId), ctpBizConfigItem.getSourceId(), CAPBusinessEnum.TemplateType.TP_BIZ_MAP.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                        privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.BIZ_MAP.getKey());
                    }

                    // Placement rule: only a group entry carries a menu list. If categoryArray is
                    // empty, or its last entry is a plain menu, the item is added at the top
                    // level; otherwise it goes into that group. Example: [Query Q, Cat A, Report
                    // R] puts Q at the top level and R inside A.
                    Map<String, Object> category = (categoryArray.size() == 0) ? new HashMap<>() : categoryArray.get(categoryArray.size() - 1);
                    List<Map<String, Object>> menuList = (List<Map<String, Object>>) category.get(MENU_LIST);
                    if (menuList == null) {
                        categoryArray.add(privMenu);
                    } else {
                        menuList.add(privMenu);
                    }
                }
            }
        }
    }

    /**
     * Wraps each authorised menu in a CtpBizConfigItem, keeping the original order. Items are
     * dropped when their source type is -1 or the business home page, and business-map items are
     * dropped unless the caller is PC.
     */
    private void getCtpBizConfigItems(Integer userAgent, List<PrivMenuBO> hasAuthMenuList, List<CtpBizConfigItem> ctpBizConfigItems) {

        for (int i = 0; i < hasAuthMenuList.size(); i++) {

            PrivMenuBO privMenuBO = hasAuthMenuList.get(i);
            CtpBizConfigItem ctpBizConfigItem = new CtpBizConfigItem();
            ctpBizConfigItem.setPrivMenuBO(privMenuBO);
            if(ctpBizConfigItem.getSourceType().intValue() != -1) {
                if (Enums.SourceType.SOURCE_TYPE_BIZHOMEPAGE.getKey() != ctpBizConfigItem.getSourceType().intValue()) {
                    if (Constants.login_sign.pc.value() == userAgent.intValue() || (ctpBizConfigItem.getSourceType().intValue() != Enums.SourceType.SOURCE_TYPE_BIZMAP.getKey())) {
                        ctpBizConfigItems.add(ctpBizConfigItem);
                    }
                }
            }
        }
    }

	/**
	 * PC callers get the full configured build with shortcuts. Any other platform gets the
	 * settings build, which leaves shortCutArray untouched.
	 */
	private void getMenusOfHasSetMenuBySettingsList(String bizId,Integer userAgent, List<Map<String, Object>> shortCutArray, List<Map<String, Object>> categoryArray, BizConfigBean bizConfigBean) throws BusinessException {
	    if(userAgent.equals(Constants.login_sign.pc.value())){
			getMenusOfHasSetMenu(bizId, userAgent, shortCutArray, categoryArray, bizConfigBean);

        }else{
			getMenusBySettings(bizId, userAgent, categoryArray, bizConfigBean);
        }
	}

	/**
	 * Settings variant for non-PC callers, using the same grouping as getMenusOfHasSetMenu with
	 * two differences. Every non-category item, list-create flow templates included, is placed
	 * into the current group or the top level. Information-management items produce no create
	 * shortcut. The type tests are independent ifs, so an item matching none of them is still
	 * placed, without a menu type.
	 */
	private void getMenusBySettings(String bizId, Integer userAgent, List<Map<String, Object>> categoryArray, BizConfigBean bizConfigBean) throws BusinessException {

		List<PrivMenuBO> hasAuthMenuList = businessManager4.checkMenuAuth(bizConfigBean.getMenuId());

		List<CtpBizConfigItem> ctpBizConfigItems = new ArrayList<>(hasAuthMenuList.size());
		getCtpBizConfigItems(userAgent, hasAuthMenuList, ctpBizConfigItems);
		for (int i = 0; i < ctpBizConfigItems.size(); i++) {

			CtpBizConfigItem ctpBizConfigItem = ctpBizConfigItems.get(i);

			if (ctpBizConfigItem.getSourceType().equals(Enums.SourceType.SOURCE_TYPE_CATG.getKey())) {
				isMenuCategory(categoryArray, ctpBizConfigItems, i, ctpBizConfigItem);
			} else {
				Map<String, Object> privMenu = new HashMap<String, Object>();
				privMenu.put(MENU_NAME, ctpBizConfigItem.getName());
				privMenu.put(APP_ID, ctpBizConfigItem.getSourceId().toString());
				privMenu.put(MENU_ID, String.valueOf(ctpBizConfigItem.getMenuId()));
				privMenu.put(MENU_ICON, ctpBizConfigItem.getMenuIcon());

				if (ctpBizConfigItem.getSourceType().equals(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey()) && ctpBizConfigItem.getFlowMenuType().intValue() == 2 && ctpBizConfigItem.getSourceId().longValue() != 0L) {
					privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bizId), ctpBizConfigItem.getSourceId(), CAPBusinessEnum.TemplateType.TP_FLOW.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
					privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.FLOW_LIST.getKey());
				}

				if (ctpBizConfigItem.getSourceType().equals(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey()) && ctpBizConfigItem.getFlowMenuType().intValue() == 1 && ctpBizConfigItem.getSourceId().longValue() != 0L) {
					privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bizId), ctpBizConfigItem.getSourceId(), CAPBusinessEnum.TemplateType.TP_FLOW.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
					privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.LIST_CREATE.getKey());
				}

				if (ctpBizConfigItem.getSourceType().equals(Enums.SourceType.SOURCE_TYPE_INFOMANAGE.getKey())) {
					privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bizId), ctpBizConfigItem.getSourceId(), CAPBusinessEnum.TemplateType.TP_UNFLOW.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
					privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.UNFLOW_LIST.getKey());
					privMenu.put(FORM_ID, String.valueOf(ctpBizConfigItem.getFormAppmainId()));
				}

				if (ctpBizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_QUERY.getKey()) {
					privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bizId), ctpBizConfigItem.getSourceId(), CAPBusinessEnum.TemplateType.TP_QUERY.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
					privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.QUERY_LIST.getKey());
				}

				if (ctpBizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_REPORT.getKey()) {
					privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bizId), ctpBizConfigItem.getSourceId(), CAPBusinessEnum.TemplateType.TP_CACL.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
					privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.CACL_LIST.getKey());
				}

				if (ctpBizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_BIZMAP.getKey()) {
					privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bizId), ctpBizConfigItem.getSourceId(), CAPBusinessEnum.TemplateType.TP_BIZ_MAP.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
					privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.BIZ_MAP.getKey());
				}

				// Same placement rule as in getMenusOfHasSetMenu: into the last group if it has a
				// menu list, otherwise at the top level.
				Map<String, Object> category = (categoryArray.size() == 0) ? new HashMap<>() : categoryArray.get(categoryArray.size() - 1);
				List<Map<String, Object>> menuList = (List<Map<String, Object>>) category.get(MENU_LIST);
				if (menuList == null) {
					categoryArray.add(privMenu);
				} else {
					menuList.add(privMenu);
				}
			}
		}
	}

	// 移除上一个空分类；只有后面紧跟非分类菜单时才新建当前分类
	private void isMenuCategory(List<Map<String, Object>> categoryArray, List<CtpBizConfigItem> ctpBizConfigItems, int i, CtpBizConfigItem ctpBizConfigItem) {
		// Runs for every category item, so an empty group left by the previous category is dropped
		// first. A group survives only if at least one item landed in it.
		if (categoryArray.size() > 0) {
			Map<String, Object> currentLastPrivMenu = categoryArray.get(categoryArray.size() - 1);
			if (CAPBusinessEnum.DataSource.CATEGORY.getKey().equals(String.valueOf(currentLastPrivMenu.get(MENU_TYPE))) && ((List) currentLastPrivMenu.get(MENU_LIST)).size() == 0) {
				categoryArray.remove(categoryArray.size() - 1);
			}
		}
		// The last item never opens a group, because nothing follows that could fill it.
		if (i == ctpBizConfigItems.size() - 1) {
			return;
		}
		// By this point i is below the last index. Consecutive categories collapse: in [Cat A, Cat
		// B, Query Q], A opens nothing, B opens a group, and Q lands in B, so A never appears.
		if (i < ctpBizConfigItems.size() - 1) {
			CtpBizConfigItem tempCtpBizConfigItem = ctpBizConfigItems.get(i + 1);
			if (tempCtpBizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_CATG.getKey()) {
				return;
			}
		}
		// The new group starts with an empty child list. The presence of that list is what makes
		// later items join this group instead of the top level.
		Map<String, Object> privMenu = new HashMap<String, Object>();
		privMenu.put(MENU_NAME, ctpBizConfigItem.getName());
		privMenu.put(MENU_LIST, new ArrayList<String>());
		privMenu.put(MENU_ID, String.valueOf(ctpBizConfigItem.getMenuId()));
		privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.CATEGORY.getKey());
		privMenu.put(MENU_ICON, ctpBizConfigItem.getMenuIcon());
		categoryArray.add(privMenu);
	}

	/**
	 * Derives menus straight from the app's forms when no menus are configured, checking the
	 * current user's rights for each form. Process forms with an enabled template become
	 * list-create shortcuts. Unflow forms the user may open become list entries, plus a create
	 * shortcut when add rights allow. Queries and reports the user may see become list entries. A
	 * form that passes no test adds nothing.
	 */
	private void getMenusOfNotSetMenu(String bizId, Integer userAgent, List<Map<String, Object>> shortCutArray, List<Map<String, Object>> categoryArray, List<FormAppBO> formList) throws BusinessException {
        List<Map<String, Object>> queryArray = new ArrayList<>();
        List<Map<String, Object>> caclArray = new ArrayList<>();
        List<Map<String, Object>> unflowArray = new ArrayList<>();

        for (FormAppBO formAppBO : formList) {
            Map<String, Object> privMenu = new HashMap<>();
            privMenu.put(MENU_NAME, formAppBO.getName());
            privMenu.put(APP_ID, formAppBO.getId());
            // Menu ids here are random per call, so they differ between requests for the same
            // form.
            privMenu.put(MENU_ID, String.valueOf(UUIDLong.longUUID()));

            // The template must be enabled for the current user; the custom-template lookup uses
            // the app id and the form id.
            if (Enums.FormType.processesForm.getKey() == formAppBO.getSourceType() && templateManager.isTemplateEnabled(Long.parseLong(formAppBO.getId()), AppContext.currentUserId())) {
                privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(Long.parseLong(bizId)), Long.valueOf(Long.parseLong(formAppBO.getId())), CAPBusinessEnum.TemplateType.TP_FLOW.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.LIST_CREATE.getKey());
                shortCutArray.add(privMenu);
            }
            if (Enums.FormType.unFlowForm.getKey() == formAppBO.getSourceType() && cap4FormManager.checkRight(Enums.FormModuleAuthModuleType.BindAppForm, Long.parseLong(formAppBO.getId()), Long.valueOf(AppContext.currentUserId()), formAppBO.getFormAppmainId())) {
                privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(Long.parseLong(bizId)), Long.valueOf(Long.parseLong(formAppBO.getId())), CAPBusinessEnum.TemplateType.TP_UNFLOW.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                privMenu.put(FORM_ID, String.valueOf(formAppBO.getFormAppmainId()));
                privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.UNFLOW_LIST.getKey());
                unflowArray.add(privMenu);

                FormBean formBean = cap4FormCacheManager.getForm(formAppBO.getFormAppmainId());
                FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(String.valueOf(formAppBO.getId()));
                SimpleObjectBean add1 = formBindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.ADD.getKey());


                if (userAgent.equals(Constants.login_sign.phone.value()) && CAPFormUtil.getMobileAuth(add1) && Strings.isNotBlank(String.valueOf(add1.getPhoneValue()))
                    || userAgent.equals(Constants.login_sign.pc.value()) && CAPFormUtil.getPcNewAuth(add1) && Strings.isNotBlank(String.valueOf(add1.getValue()))) {
                    // This create shortcut is a shallow copy that keeps the list entry's menu id;
                    // only the menu type is changed.
                    Map<String, Object> newUnFlowPrivMenu = new HashMap<>();
                    newUnFlowPrivMenu.putAll(privMenu);
                    newUnFlowPrivMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.UNFLOW_CREATE.getKey());
                    shortCutArray.add(newUnFlowPrivMenu);
                }

            }
            // Queries and reports share one authority check on the report API for the current user
            // and differ only in template type, menu type and target list.
            if (Enums.SourceType.SOURCE_TYPE_QUERY.getKey() == formAppBO.getSourceType() && reportApi.checkAuth(Long.parseLong(formAppBO.getId()), AppContext.currentUserId())) {
                privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(Long.parseLong(bizId)), Long.valueOf(Long.parseLong(formAppBO.getId())), CAPBusinessEnum.TemplateType.TP_QUERY.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.QUERY_LIST.getKey());
                queryArray.add(privMenu);
            }
            if (Enums.SourceType.SOURCE_TYPE_REPORT.getKey() == formAppBO.getSourceType() && reportApi.checkAuth(Long.parseLong(formAppBO.getId()), AppContext.currentUserId())) {
                privMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(Long.parseLong(bizId)), Long.valueOf(Long.parseLong(formAppBO.getId())), CAPBusinessEnum.TemplateType.TP_CACL.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                privMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.CACL_LIST.getKey());
                caclArray.add(privMenu);
            }
        }
        // Groups are appended in a fixed order: business documents, then queries, then statistics,
        // each only when non-empty. The lists are stored by reference inside the group entries.
        if (unflowArray.size() > 0) {
            addCategory(categoryArray, unflowArray,UNFLOW_NAME);
        }

        if (queryArray.size() > 0) {
            addCategory(categoryArray, queryArray,QUERY_NAME);
        }

        if (caclArray.size() > 0) {
            addCategory(categoryArray, caclArray,CACL_NAME);
        }
    }

    /**
     * Wraps an already filled list as one group entry with a random id. The list reference itself
     * is stored in the map.
     */
    private void addCategory(List<Map<String, Object>> categoryArray, List<Map<String, Object>> categoryList,String categoryName) {

        Map<String, Object> map = new HashMap<>();
        map.put(MENU_NAME, categoryName);
        map.put(MENU_LIST, categoryList);
        map.put(MENU_ID, String.valueOf(UUIDLong.longUUID()));
        map.put(MENU_TYPE,CAPBusinessEnum.DataSource.CATEGORY.getKey());
        categoryArray.add(map);
    }

    /**
     * Scans the forms for process forms. The first one creates the single approval entry in
     * flowArray, and every one, the first included, appends its id and a comma to templateIdSb.
     * Returns whether any process form was found. Example: forms P(11), U, P(12) give one entry,
     * the text "11,12," and true.
     */
    private boolean getTemplateIds(List<FormAppBO> formList, String bizId, StringBuilder templateIdSb, List<Map<String, Object>> flowArray, Integer userAgent) {
        boolean hasApprovaerMenu = false;
        for (FormAppBO formAppBO : formList) {
            if (Enums.FormType.processesForm.getKey() == formAppBO.getSourceType()) {
                if (hasApprovaerMenu) {
                    templateIdSb.append(formAppBO.getId()).append(",");
                    continue;
                }

                Map<String, Object> approvaerMenu = new HashMap<>();
                approvaerMenu.put(MENU_NAME, APPROVER_NAME);
                approvaerMenu.put(APP_ID, bizId);
                approvaerMenu.put(MENU_ID, String.valueOf(UUIDLong.longUUID()));
                approvaerMenu.put(MENU_TYPE, CAPBusinessEnum.DataSource.FLOW_LIST.getKey());
                // The custom-template lookup for the approval entry passes bizId both as the app
                // id and as the source id.
                approvaerMenu.put(IS_USE_CUSTOM_TEMPLATE, capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(Long.parseLong(bizId)), Long.valueOf(Long.parseLong(bizId)), CAPBusinessEnum.TemplateType.TP_FLOW.getType(), userAgent.intValue()) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                flowArray.add(approvaerMenu);
                hasApprovaerMenu = true;
                templateIdSb.append(formAppBO.getId()).append(",");
            }
        }
        return hasApprovaerMenu;
    }

    /**
     * Adds pending and sent collaboration counts for the given template ids. An empty flowArray
     * means there is no process form, so both counts are written as "0" without any query.
     */
    private void getFlowIndxs(List<Map<String, Object>> flowArray, String templateids, Map<String, Object> data) throws BusinessException {

        if (flowArray.isEmpty()) {
            data.put(LIST_PENDING_NUM, "0");
            data.put(LIST_SENT_NUM, "0");
        } else {
            // One condition map serves both queries. It is sent once with the pending state; then
            // its state entry is overwritten with the sent state and the map is sent again. The
            // pending count must therefore be taken first.
            Map<String, String> map = new HashMap<String, String>();
            map.put(ColQueryCondition.templeteIds.name(), templateids);
            map.put(ColQueryCondition.currentUser.name(), String.valueOf(AppContext.currentUserId()));
            map.put(ColQueryCondition.state.name(), String.valueOf(StateEnum.col_pending.getKey()));

            int listPendingNum = collaborationApi.getColAffairsCountByCondition(map);
            data.put(LIST_PENDING_NUM, String.valueOf(listPendingNum));
            map.put(ColQueryCondition.state.name(), String.valueOf(StateEnum.col_sent.getKey()));

            int listSentNum = collaborationApi.getColAffairsCountByCondition(map);
            data.put(LIST_SENT_NUM, String.valueOf(listSentNum));
        }
    }

    /**
     * Reports the menu column type, as a decimal string, as this manager's class id.
     */
    @Override
    public String getClassId() {
        return String.valueOf(CAPBusinessEnum.ColumnType.MENU_COLUMN.getType());
    }

    /**
     * Setter injection. getMenusByBussId and getMenuSettingsList need the business, template,
     * form, form cache, collaboration and report collaborators, depending on the path they take.
     */
    public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
        this.capBusinessTemplateManager = capBusinessTemplateManager;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {

        this.businessManager4 = businessManager4;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setCollaborationApi(CollaborationApi collaborationApi) {
        this.collaborationApi = collaborationApi;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public void setReportApi(ReportApi reportApi) {

        this.reportApi = reportApi;
    }

	/**
	 * portalApi is used only by the menu-id lookup in getColumnElementData.
	 */
	public void setPortalApi(PortalApi portalApi) {
		this.portalApi = portalApi;
	}
}
