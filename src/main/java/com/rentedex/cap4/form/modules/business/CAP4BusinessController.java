/*
 * Serves the business-configuration (application) screens. Most handlers build a view by path and
 * add flags about the current user and runtime mode. The save handlers read request parameters or
 * JSON domains into a CapBizConfig, persist it through businessManager4 and write JSON back with
 * rendText. The edit pages share one guard: they load the BizConfigBean named by the bizConfigId
 * parameter and show the page only when its owner id equals the current user id; every other path
 * gets the common noauth view. Collaborating managers are set through the setter pairs at the end
 * of the class, and the class annotation names the business designer and account administrator
 * roles for access checking.
 */
package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.formlist.CAP4FormListManager;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.cap4.form.util.BusinessUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.PerfUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.ProductEditionEnum;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.flag.SysFlag;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

import www.seeyon.com.biz.BizChicken4;

@CheckRoleAccess(roleTypes={OrgConstants.Role_NAME.BusinessDesigner,OrgConstants.Role_NAME.AccountAdministrator})
public class CAP4BusinessController extends BaseController{

	public static final String SEARCH_BY_CATEGORY = "category";
	public static final String SEARCH_BY_SUBJECT = "subject";
	
	private CAP4FormCacheManager cap4FormCacheManager;
	private CAP4FormManager cap4FormManager;
	// Loads and saves business configurations; every ownership check in this class goes through
	// its findBizConfigById.
	private BusinessManager businessManager4;
	private TemplateManager templateManager;
	private FileManager fileManager;
	private CAP4FormListManager cap4FormListManager;
	// Injected through setOrgManager and used by setOwner; editBusiness and editMenu instead fetch
	// an OrgManager bean by name from AppContext into a local variable.
	private OrgManager orgManager;
	private CAP4FormDesignManager cap4FormDesignManager;


	@Override
	public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws Exception {	
		// The default entry point renders the same page as listBusiness, with the same request.
		return listBusiness(request,response);
	}
	
	/********业务模板授权开始******/
	// 设置业务模板
	public ModelAndView listBusinessLicenses(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView modelAndView = new ModelAndView("cap4/form/business/managementCenter/listBusinessLicenses");
		// All three figures come from static getters on BizChicken4, read fresh on each request;
		// the page receives no other model data.
		modelAndView.addObject("total", BizChicken4.getTotalNum());
		modelAndView.addObject("used", BizChicken4.getUsedNum());
		modelAndView.addObject("allow", BizChicken4.getAllowNum());
		return modelAndView;
	}
	/********业务设置模板授权*******/

	/*****业务设置start******/
	public ModelAndView listBusiness(HttpServletRequest request, HttpServletResponse response) throws Exception {
	    
		ModelAndView modelAndView = new ModelAndView("cap4/form/business/bizconfigList");
		modelAndView.addObject("currentUserId", AppContext.currentUserId());
		modelAndView.addObject("develop", AppContext.isRunningModeDevelop());
		modelAndView.addObject("isAdmin", AppContext.isAdministrator());
		// type is the only request value this page copies into its model, and it passes through
		// Strings.escapeJavascript before it gets there.
		String type = Strings.escapeJavascript(request.getParameter("type"));
		modelAndView.addObject("type", type);
		modelAndView.addObject("isA6pOrNoCapAdvance", BusinessUtil.isA6pOrNoCapAdvance());
        return modelAndView;
    }

	public ModelAndView listBusinessApp(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// This handler and the four below it differ only in the view path; each adds the same four
		// attributes as listBusiness, without type.
		ModelAndView modelAndView = new ModelAndView("cap4/form/business/bizconfigApp");
		modelAndView.addObject("currentUserId", AppContext.currentUserId());
		modelAndView.addObject("develop", AppContext.isRunningModeDevelop());
		modelAndView.addObject("isAdmin", AppContext.isAdministrator());
		modelAndView.addObject("isA6pOrNoCapAdvance", BusinessUtil.isA6pOrNoCapAdvance());
		return modelAndView;
	}
	/**
	 * 应用管理，应用列表
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ModelAndView businessAppList(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ModelAndView modelAndView = new ModelAndView("cap4/form/business/bizconfigApp/businessAppList");
		modelAndView.addObject("currentUserId", AppContext.currentUserId());
		modelAndView.addObject("develop", AppContext.isRunningModeDevelop());
		modelAndView.addObject("isAdmin", AppContext.isAdministrator());
		modelAndView.addObject("isA6pOrNoCapAdvance", BusinessUtil.isA6pOrNoCapAdvance());
		return modelAndView;
	}
	/**
	 * 应用管理，表单列表
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ModelAndView businessFormList(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ModelAndView modelAndView = new ModelAndView("cap4/form/business/bizconfigApp/businessFormList");
		modelAndView.addObject("currentUserId", AppContext.currentUserId());
		modelAndView.addObject("develop", AppContext.isRunningModeDevelop());
		modelAndView.addObject("isAdmin", AppContext.isAdministrator());
		modelAndView.addObject("isA6pOrNoCapAdvance", BusinessUtil.isA6pOrNoCapAdvance());
		return modelAndView;
	}
	/**
	 * 应用管理，菜单列表
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ModelAndView businessMenuList(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ModelAndView modelAndView = new ModelAndView("cap4/form/business/bizconfigApp/businessMenuList");
		modelAndView.addObject("currentUserId", AppContext.currentUserId());
		modelAndView.addObject("develop", AppContext.isRunningModeDevelop());
		modelAndView.addObject("isAdmin", AppContext.isAdministrator());
		modelAndView.addObject("isA6pOrNoCapAdvance", BusinessUtil.isA6pOrNoCapAdvance());
		return modelAndView;
	}
	/**
	 * 应用管理，表单关联关联
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ModelAndView businessFormRelation(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ModelAndView modelAndView = new ModelAndView("cap4/form/business/bizconfigApp/businessFormRelation");
		modelAndView.addObject("currentUserId", AppContext.currentUserId());
		modelAndView.addObject("develop", AppContext.isRunningModeDevelop());
		modelAndView.addObject("isAdmin", AppContext.isAdministrator());
		modelAndView.addObject("isA6pOrNoCapAdvance", BusinessUtil.isA6pOrNoCapAdvance());
		return modelAndView;
	}
	
	/**
	 * 编辑应用(业务)
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ModelAndView editBusiness(HttpServletRequest request, HttpServletResponse response) throws Exception {
	    ModelAndView mav = new ModelAndView("cap4/form/business/bizconfigNew");
	    // The editor is shown only when bizConfigId is present and the loaded config belongs to
	    // the current user. Every other case falls through to the noauth view below. new Long
	    // throws NumberFormatException for a non-numeric id.
	    if (Strings.isNotEmpty(request.getParameter("bizConfigId"))) {
	        Long bizConfigId = new Long(request.getParameter("bizConfigId"));	        
	        BizConfigBean bizConfig = businessManager4.findBizConfigById(bizConfigId);
	        if(bizConfig.getOwnerId().equals(AppContext.currentUserId())){
	            // The view receives the config payload from getConfig(), not the whole bean.
	            mav.addObject("bizConfig", bizConfig.getConfig());
	            OrgManager orgManager = (OrgManager)AppContext.getBean("orgManager");
	            // The display name comes from the config's creator id, looked up through the
	            // locally fetched OrgManager.
	            V3xOrgMember member = orgManager.getMemberById(bizConfig.getCreateUser());
	            mav.addObject("createUserName", member.getName());	            
        		return mav;
	        }
	    }
	    mav = new ModelAndView("cap4/form/common/noauth");
        return mav;
    }
	
	/**
	 * 业务设置功能集成到V-Home中
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ModelAndView businessPortalSet(HttpServletRequest request, HttpServletResponse response) throws Exception {
	    // noauth is the default result. It is replaced only by the redirect below, when the id is
	    // present and the current user owns the config.
	    ModelAndView mav = new ModelAndView("cap4/form/common/noauth");
	    if (Strings.isNotEmpty(request.getParameter("bizConfigId"))) {
	        Long bizConfigId = new Long(request.getParameter("bizConfigId"));	        
	        BizConfigBean bizConfig = businessManager4.findBizConfigById(bizConfigId);
	        if(bizConfig.getOwnerId().equals(AppContext.currentUserId())){
        		// Returning null after sendRedirect tells the dispatcher that the response is
        		// already handled, so no view is rendered.
        		response.sendRedirect("/rentedex/common/cap4/template/design/dist/index.html?bizId=" + bizConfigId);
        		return null;
	        }
	    }
	    return mav;
    }

	public ModelAndView businessBaseData(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Same three user and mode flags as the list pages, but without isA6pOrNoCapAdvance.
		ModelAndView modelAndView = new ModelAndView("cap4/form/business/bizconfigBaseData");
		modelAndView.addObject("currentUserId", AppContext.currentUserId());
		modelAndView.addObject("develop", AppContext.isRunningModeDevelop());
		modelAndView.addObject("isAdmin", AppContext.isAdministrator());
		return modelAndView;
	}

	public ModelAndView setOwner(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView mav = new ModelAndView("cap4/form/business/bizconfigSetPeopleBelong");
		
		// Only when isBaseInfo is exactly "true" is the account taken from the accountId parameter
		// (for example, isBaseInfo=true&accountId=123 selects account 123), with its name looked
		// up through orgManager. Otherwise both the id and the name come from the session.
		long currentAccountId = (("true".equals(request.getParameter("isBaseInfo"))) ? Long.parseLong(request.getParameter("accountId"))
				: AppContext.currentAccountId());
		String currentAccountName = (("true".equals(request.getParameter("isBaseInfo"))) ? orgManager.getAccountById(currentAccountId).getName()
				: AppContext.currentAccountName());
		
		// The candidate owners are the members holding the BusinessDesigner role in the chosen
		// account.
		mav.addObject("formAdminList", orgManager.getMembersByRole(currentAccountId, OrgConstants.Role_NAME.BusinessDesigner.name()));
		
		String moduleFlag = request.getParameter("moduleFlag");
		mav.addObject("moduleFlag",moduleFlag);
		mav.addObject("isAdmin", AppContext.isAdministrator());
		mav.addObject("currentAccountId", currentAccountId);	
		// Every account the current user can reach; this list becomes the account tree unless it
		// is narrowed below.
		List<V3xOrgAccount> accessableAccounts4Tree = orgManager.accessableAccounts(AppContext.currentUserId());
		mav.addObject("currAccountName", currentAccountName);
		
        // The narrowing applies only when moduleFlag is "form" and the edition is enterprise or
        // the A6 flag is set. It then keeps only the chosen account: for accounts [1, 2, 3] with
        // currentAccountId 2, the tree gets [2].
        if("form".equals(moduleFlag)){
            //组织架构设置权限-兼容A6升级上来的国有企业版后,发现权限组的人员的账号和被授权人的账号不一样的bug
            String edition  = ProductEditionEnum.getCurrentProductEditionEnum().getValue();
            if(edition.equals(ProductEditionEnum.enterprise.getValue()) ||(boolean)SysFlag.sys_isA6Ver.getFlag()) {
                Iterator<V3xOrgAccount> it = accessableAccounts4Tree.iterator();
                while(it.hasNext()) {
                    V3xOrgAccount a = it.next();
                    if(a.getId().longValue() != currentAccountId){
                        // Removing through the iterator keeps the loop valid; removing from the
                        // list directly while iterating would throw
                        // ConcurrentModificationException.
                        it.remove();
                    }
                }   
            }
        }
        // The tree goes onto the request as an attribute, not into the ModelAndView, so the view
        // reads it from request scope.
        request.setAttribute("ffaccessableAccounts4Tree", this.tree(accessableAccounts4Tree));
        return mav;
	}
	
	public void saveBusinessConfig(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// A blank bizConfigId means a new config, which is allowed only when the cap_advance
		// plugin is present; otherwise a BusinessException with the localized message aborts the
		// save.
		String bizConfigId = request.getParameter("bizConfigId");
		CapBizConfig bizConfig = new CapBizConfig();
		if(Strings.isBlank(bizConfigId)){
			if(!AppContext.hasPlugin("cap_advance")){
				throw new BusinessException(ResourceUtil.getString("form.over.power.tips"));
			}
		    bizConfig.setNewId();
		    bizConfig.putExtraAttr("isNew", "true");
		}else{
		    // 保留已保存应用的启用状态
		    Long bizConfigIdLong=Long.parseLong(bizConfigId);
		    bizConfig.setId(bizConfigIdLong);
		    // The CapBizConfig built here carries only the fields set in this method, so useFlag
		    // is copied from the stored bean when one is found.
		    BizConfigBean bcb = businessManager4.findBizConfigById(bizConfigIdLong);
		    if(bcb != null){
		        bizConfig.setUseFlag(bcb.getUseFlag());
		    }
		}
		bizConfig.setName(request.getParameter("bizConfigName"));
		String ownerId = request.getParameter("ownerId");
		// With no ownerId, the creator is set to 0 and no owner is set. Otherwise the same id
		// becomes both the owner and the creator.
		if(Strings.isBlank(ownerId)){
			bizConfig.setCreateUser(0L);
		}else{
			bizConfig.setOwnerId(Long.parseLong(ownerId));
			bizConfig.setCreateUser(Long.parseLong(ownerId));
		}
		
		String bizIcon = ReqUtil.getString(request, "bizIcon");
		// bizIconType defaults to -1, and the icon is stored only for a non-empty bizIcon with a
		// type of 0 or more. Type 2 treats bizIcon as a file id and stores a URL: bizIcon 42
		// becomes /fileUpload.do?method=showRTE&fileId=42&type=image. Any other type stores the
		// value unchanged.
		int bizIconType = ReqUtil.getInt(request, "bizIconType", -1);
		if(Strings.isNotEmpty(bizIcon) && bizIconType>=0){
		    if(bizIconType == 2) {
		        bizConfig.setBizIcon("/fileUpload.do?method=showRTE&fileId="+bizIcon+"&type=image");//保存url路径
            } else {
                bizConfig.setBizIcon(bizIcon);
            }
		}
        // The icon type is recorded as an extra attribute even when it is -1 and no icon was set.
        bizConfig.putExtraAttr("bizIconType", bizIconType);
		businessManager4.doSaveOrUpdateBizConfig(bizConfig);
		Long id = bizConfig.getId();
		Long bizId = id;
		// The config is re-read after saving, so the JSON reply reflects the stored state,
		// including the id generated for a new config.
		bizConfig = businessManager4.findBizConfigById(bizId);
		super.rendText(response, JSONUtil.toJSONString(bizConfig));
	}
	//处理左侧菜单栏的列表数据
	@Deprecated
	public void listBizFormTree(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The reply is always a one-element list holding the parent node, wrapped under the key
		// "list".
		List<Map<String, Object>> allList = new ArrayList<Map<String,Object>>();
		Map<String, Object> returnVale = new HashMap<String, Object>();
		// 业务设置的Id
		String bizConfigId = request.getParameter("bizConfigId");
		//先处理表单左侧的业务设置名称
		Map<String, Object> mapParent = new HashMap<String, Object>();
		if (Strings.isNotEmpty(bizConfigId)) {
			//根据查询得到的bizConfigId,查询出当前bizConfig设置的起名
		    BizConfigBean bizConfigBean = businessManager4.findBizConfigById(Long.parseLong(bizConfigId));
			mapParent.put("title", bizConfigBean.getName());
		} else {
			//未发布过业务设置的显示
			mapParent.put("id", "0");
			// The "id" key is set only in this branch; a named config's node carries just its
			// title, pid and type.
			mapParent.put("title", "未命名应用");
		}
		//显示在左侧的第一列为父节点
		mapParent.put("pid", "-1");
		//表示父节点,类型不同显示的图标不同
		mapParent.put("type", "1");
		allList.add(mapParent);
		// 业务设置左侧树
		returnVale.put("list", allList);
		// 将结果返回页面，以json的形式获得
		super.rendText(response, JSONUtil.toJSONString(returnVale));
	}
	
	/*******file settings************/
	public ModelAndView newMenu(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String bizConfigId = request.getParameter("bizConfigId");
		BizConfigBean bizConfig = new BizConfigBean();
		ModelAndView modelAndView = new ModelAndView("cap4/form/business/bizconfigMenu");
		List<BusinessSourceTypeManager> list = BizUtil.getCanUseSourceTypeList();
		modelAndView.addObject("createUserName", AppContext.getCurrentUser().getName());
		bizConfig.setCreateUser(AppContext.getCurrentUser().getId());
		int menu_page = 0;//是菜单还是门户，默认为菜单
		// Only a non-blank bizConfigId whose config exists and belongs to the current user reaches
		// the menu editor; everything else ends in the noauth view.
		if(Strings.isNotBlank(bizConfigId)){
			bizConfig = businessManager4.findBizConfigById(Long.parseLong(bizConfigId));
			if(bizConfig!=null){
				if(bizConfig.getOwnerId().equals(AppContext.currentUserId())){
					List<PrivMenuBO> privMenuBOList = bizConfig.getMenuList();
					// The menu items shown in the editor are built from the stored menu list
					// combined with the config payload.
					List<CtpBizConfigItem> items = BusinessUtil.getConfigItem(privMenuBOList, bizConfig.getConfig());
					bizConfig.setItems(items);
					//遍历菜单，判断之前保存的页面类型是否是门户
					for ( PrivMenuBO privMenuBO : privMenuBOList ) {
						// menu_page becomes 1 as soon as one menu's ext12 is non-null and matches
						// the business homepage source-type key; otherwise it stays 0.
						if ( privMenuBO.getExt12() != null && privMenuBO.getExt12() == Enums.SourceType.SOURCE_TYPE_BIZHOMEPAGE.getKey() ){
							menu_page = 1;
							//如果是门户直接break此循环
							break;
						}
					}
					modelAndView.addObject("menu_page", menu_page);
					modelAndView.addObject("bizConfig", bizConfig);
					modelAndView.addObject("typelist", list);
					return modelAndView;
				}
			}
		}
		modelAndView = new ModelAndView("cap4/form/common/noauth");
		return modelAndView;
	}
	@Deprecated
	public ModelAndView editMenu(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView mav = new ModelAndView("cap4/form/business/bizconfigMenu");
		// new Long parses the bizConfigId parameter directly, so this handler needs that parameter
		// to be present and numeric.
		Long bizConfigId = new Long(request.getParameter("bizConfigId"));
		BizConfigBean bizConfig = businessManager4.findBizConfigById(bizConfigId);
		List<BusinessSourceTypeManager> list = BizUtil.getCanUseSourceTypeList();
		mav.addObject("typelist", list);
		mav.addObject("bizConfig", bizConfig);
		// The stored authorization value and text are passed as the ids and display names of the
		// sharing scope.
		mav.addObject("scopeIds", bizConfig.getAuthValue());
		mav.addObject("scopeNames", bizConfig.getAuthText());
		OrgManager orgManager = (OrgManager)AppContext.getBean("orgManager");
		V3xOrgMember member = orgManager.getMemberById(bizConfig.getCreateUser());
		mav.addObject("createUserName", member.getName());
		return mav;
	}
	
	public ModelAndView installApp(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Renders the install page with an empty model.
		ModelAndView mav = new ModelAndView("cap4/form/business/managementCenter/managementInstallApp");
		return mav;
	}
	
	@SuppressWarnings("rawtypes")
    public void saveMenu(HttpServletRequest request, HttpServletResponse response) throws Exception{		
		// 创建业务设置的实体类
		CapBizConfig bizConfig = new CapBizConfig();
		// Each row of the domain2 group describes one menu. The seven arrays are parallel, so
		// index i in every array belongs to row i.
		List<Map<String, String>> list = ParamUtil.getJsonDomainGroup("domain2");
		String[] sourceTypeAry = new String[list.size()];
		String[] sourceIdAry = new String[list.size()];
		String[] bizConfigItemNameAry = new String[list.size()];
		String[] formAppmainIdAry = new String[list.size()];
		String[] flowMenuTypeNameAry = new String[list.size()];
		String[] menuIdAry = new String[list.size()];
		String[] menuIconAry =  new String[list.size()];
		int bizPage = 0;
		for (int i = 0; i < list.size(); i++) {
			Map<String, String> map = list.get(i);
			sourceTypeAry[i] = map.get("sourceType");
			sourceIdAry[i] = map.get("sourceId");
			menuIdAry[i] = map.get("menuId");
			//替换双引号
			String menuName = map.get("menuName");
			// Double quotes in menu names are stored as &quot;. A row without menuName throws a
			// NullPointerException here.
			menuName = menuName.replaceAll("\"", "&quot;");
			bizConfigItemNameAry[i] = menuName;
			formAppmainIdAry[i] = map.get("formAppmainId");
			flowMenuTypeNameAry[i] = map.get("flowMenuTypeName");
			// This is a second lookup: the value of flowMenuTypeName is used as a key into the
			// same row. For example, flowMenuTypeName "t1" and t1 "Approval" store "Approval".
			flowMenuTypeNameAry[i] = map.get(flowMenuTypeNameAry[i]);
			menuIconAry[i] = ParamUtil.getString(map, "menuIcon");
		}
		// When the group is empty, the loop above has run zero times, and domain2 is read as a
		// single object instead, giving one-element arrays with the same per-field handling.
		if(Strings.isEmpty(list)){
			Map<String, String> map = ParamUtil.getJsonDomain("domain2");
			sourceTypeAry = new String[1];
			sourceIdAry = new String[1];
			bizConfigItemNameAry = new String[1];
			formAppmainIdAry = new String[1];
			flowMenuTypeNameAry = new String[1];
			menuIdAry = new String[1];
			sourceTypeAry[0] = map.get("sourceType");
			sourceIdAry[0] = map.get("sourceId");
			menuIdAry[0] = map.get("menuId");
			String menuName = map.get("menuName");
			menuName = menuName.replaceAll("\"", "&quot;");		
			bizConfigItemNameAry[0] = menuName;
			formAppmainIdAry[0] = map.get("formAppmainId");
			flowMenuTypeNameAry[0] = map.get("flowMenuTypeName");
			flowMenuTypeNameAry[0] = map.get(flowMenuTypeNameAry[0]);
			
			menuIconAry = new String[1];
			menuIconAry[0] = ParamUtil.getString(map, "menuIcon");
		}
		

		// domain1 carries the config id, owner, name and sharing scope.
		Map<String, String> map = ParamUtil.getJsonDomain("domain1");
		String bizConfigId = map.get("bizConfigId");
		// A blank id, or one that ParamUtil.getLong cannot parse (returning its 0 default), leads
		// to the branch below, which assigns a new id and marks the config as new.
		if(Strings.isBlank(bizConfigId)){
			bizConfig.setId(Long.valueOf(0L));
		}else{
			bizConfig.setId(ParamUtil.getLong(map, "bizConfigId", 0L));
		}
		if(null == bizConfig.getId() || bizConfig.getId() == 0){
			bizConfig.setNewId();
			bizConfig.putExtraAttr("isNew", "true");
		}
		String ownerId = map.get("ownerId");
		// Unlike saveBusinessConfig, this sets only the creator from ownerId and leaves the owner
		// id untouched.
		if(Strings.isBlank(ownerId)){
			bizConfig.setCreateUser(0L);
		}else{
			bizConfig.setCreateUser(ParamUtil.getLong(map, "ownerId", 0L));
		}
		bizConfig.setName(map.get("bizConfigName"));
		// 设置来源类型数组
		bizConfig.putExtraAttr("BIZ_CONFIG_SOURCE_TYPE_ARRAY", (Object) sourceTypeAry);
		// 设置来源id数组
		bizConfig.putExtraAttr("BIZ_CONFIG_SOURCE_ID_ARRAY", (Object) sourceIdAry);
		// 设置菜单名称、表单、菜单类型、菜单id及图标数组
		bizConfig.putExtraAttr("BIZ_CONFIG_MENU_NAME_ARRAY", bizConfigItemNameAry);
		bizConfig.putExtraAttr("BIZ_CONFIG_FORM_ID_ARRAY", formAppmainIdAry);
		bizConfig.putExtraAttr("BIZ_CONFIG_MENU_TYPE_ARRAY", flowMenuTypeNameAry);
		bizConfig.putExtraAttr("BIZ_CONFIG_MENU_ID_ARRAY", menuIdAry);
		bizConfig.putExtraAttr("BIZ_CONFIG_MENU_ICON_ARRAY", menuIconAry);
		// 单位分享范围id
		String sharedScopeIds = Strings.isNotBlank(map.get("shareScopeIds")) ? map.get("shareScopeIds"):"";
		//权限设置
		bizConfig.putExtraAttr("BIZ_AUTHORITY_VALUE", sharedScopeIds);
		

		//合并表单列表
		map = ParamUtil.getJsonDomain("domain3");
		// Any non-blank bizMerge enables merging with the given name; otherwise merging is turned
		// off and the name cleared.
		if(Strings.isNotBlank(map.get("bizMerge"))){
			bizConfig.setBizMerge(1);
			bizConfig.setBizMergeName(map.get("bizMergeName"));
		}else{
			bizConfig.setBizMerge(0);
			bizConfig.setBizMergeName(null);
		}
		
		map = ParamUtil.getJsonDomain("domain4");
		// domain4's menu_page picks menu (0, the default) or portal layout, the same flag newMenu
		// derives from the saved menus.
		bizPage = ParamUtil.getInt(map,"menu_page",bizPage);
		bizConfig.putExtraAttr("BIZ_PAGE_VALUE", bizPage);

		// 保存业务设置
		businessManager4.doSaveOrUpdateBizConfig(bizConfig);
		HashMap<String, Object> returnVale = new HashMap<String, Object>();
		// The reply is always success true once the save returns; a failing save throws before any
		// reply is written.
		returnVale.put("success", true);
		super.rendText(response, JSONUtil.toJSONString(returnVale));
	}
	
	/**
	 * 设置统一授权
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ModelAndView unifiedAuth(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView mav = new ModelAndView("cap4/form/business/bizconfigAuth");
		String bizConfigId = ReqUtil.getString(request, "bizConfigId");
		if (Strings.isNotEmpty(bizConfigId)) {
			BizConfigBean bizConfig = businessManager4.findBizConfigById(Long.parseLong(bizConfigId));
			// Same owner guard as the other editors; the auth page receives only the id.
			if (bizConfig.getOwnerId().equals(AppContext.currentUserId())) {
				mav.addObject("bizConfigId", bizConfigId);
				return mav;
			}
		}
		mav = new ModelAndView("cap4/form/common/noauth");
		return mav;
	}
	/*******file settings************/
	public ModelAndView listbizdata(HttpServletRequest request, HttpServletResponse response) throws Exception{
		ModelAndView modelAndView = new ModelAndView("cap4/form/business/listbizdata");
		String type = request.getParameter("type");
		// The query type, condition and text field come from the JSON parameters, while type and
		// bizConfigId are plain request parameters.
		Map parma = ParamUtil.getJsonParams();
		String queryType = (String)parma.get("queryType");
		String condition = (String)parma.get("condition");
		String textfield = (String)parma.get("textfield");
		BusinessSourceTypeManager sourceType = BizUtil.getSourceTypeById(type);
		String bizConfigId = request.getParameter("bizConfigId");
		// A blank bizConfigId is passed to the source type as 0.
		Long bizConfigL = 0L;
		if(Strings.isNotBlank(bizConfigId)){
			bizConfigL = Long.parseLong(bizConfigId);
		}

		boolean isAll = false;

		// isAll is true only for queryType "account"; any other or missing value queries with
		// false.
		if(Strings.isNotEmpty(queryType)
				&&"account".equals(queryType)){
			isAll = true;
		}
		// The form list comes from the source-type manager chosen by the type parameter, scoped to
		// the current user.
		List<FormAppBO> allList = sourceType.getFormAppBOList(AppContext.getCurrentUser(), condition,textfield,isAll,bizConfigL);
		boolean needExpan = false;
		// needExpan is true whenever a non-blank search condition was sent.
		if(Strings.isNotBlank(condition))
			needExpan = true;
		modelAndView.addObject("needExpan",needExpan);
		// The list goes onto the request as an attribute, like the account tree in setOwner.
		request.setAttribute("ffformTemplateTree", allList);
		return modelAndView;
	}
	@Deprecated
	public ModelAndView listbizdatatree(HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		ModelAndView modelAndView = new ModelAndView("cap4/form/business/listbizdatatree");
		String type = request.getParameter("type");
		BusinessSourceTypeManager sourceType = BizUtil.getSourceTypeById(type);
		// A source type that declares a search type gets the tree page with that query type; any
		// other source type is served directly by listbizdata.
		if(Strings.isNotBlank(sourceType.getSupportedSearchType())){
			modelAndView.addObject("queryType", sourceType.getSupportedSearchType());
		}else{
			return listbizdata(request,response);
		}
		return modelAndView;
	}
	
	//建立唯一索引
	public void createIndexInUniqueByFormId(HttpServletRequest request, HttpServletResponse response)  throws Exception{
		String formId = request.getParameter("formId");
		// Long.valueOf throws for a missing or non-numeric formId, so "success" is written only
		// after PerfUtil returns normally.
		PerfUtil.createIndexInUniqueByFormId(Long.valueOf(formId));
		super.rendText(response,"success");
		return;
	}
	
	private List<Map<String, Object>> tree(List<V3xOrgAccount> accessableAccounts4Tree) {
        // Converts each account into a map with id, name and superior, keeping the input order;
        // the list is presized to the account count.
        List<Map<String, Object>> result = new ArrayList<Map<String,Object>>(accessableAccounts4Tree.size());
        for(V3xOrgAccount a : accessableAccounts4Tree) {
            Map<String, Object> node = new HashMap<String, Object>();
            node.put("id", a.getId());
            node.put("name", a.getName());
            node.put("superior", a.getSuperior());
            
            result.add(node);
        }
        return result;
    }
	
	// The getter and setter pairs below let the container set each collaborator; the handlers
	// above read businessManager4 and orgManager from these fields.
	public TemplateManager getTemplateManager() {
		return templateManager;
	}
	
	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}
	
	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}
	
	public CAP4FormManager getCap4FormManager() {
		return cap4FormManager;
	}
	
	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public BusinessManager getBusinessManager4() {
		return businessManager4;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public CAP4FormListManager getCap4FormListManager() {
		return cap4FormListManager;
	}

	public void setCap4FormListManager(CAP4FormListManager cap4FormListManager) {
		this.cap4FormListManager = cap4FormListManager;
	}

	public CAP4FormDesignManager getCap4FormDesignManager() {
		return cap4FormDesignManager;
	}

	public void setCap4FormDesignManager(CAP4FormDesignManager cap4FormDesignManager) {
		this.cap4FormDesignManager = cap4FormDesignManager;
	}

	public FileManager getFileManager() {
		return fileManager;
	}

	public void setFileManager(FileManager fileManager) {
		this.fileManager = fileManager;
	}

	public OrgManager getOrgManager() {
		return orgManager;
	}

	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}
	
}
