/*
 * Filters a user's second-level business menus down to the ones the user may open, in three forms:
 * a plain filtered list, a per-role pass that also prunes empty category menus, and a batch pass
 * that turns each kept menu into an image portlet layout. All three follow the same path. They
 * gather the user's organisation domain ids, load the system template ids granted by ACL only when
 * a flow-template menu is involved, and load the report design ids the user may see. Each menu is
 * then sent, by its source type code in ext12, to the matching rights check. Every collaborator is
 * set through a setter and has to be present before any check runs.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BizMenuAuthCheckInterface;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.BusinessSourceTypeManager;
import com.rentedex.cap4.form.modules.business.CtpBizConfigItem;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.modules.bizmap.manager.BizMapManager;
import com.rentedex.ctp.form.modules.engin.authorization.FormAuthModuleDAO;
import com.rentedex.ctp.form.po.CtpBizMap;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.portal.portlet.ImagePortletLayout;
import com.rentedex.ctp.portal.portlet.MenuCategoryUtil;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BizMenuAuthCheck4Biz implements BizMenuAuthCheckInterface {
	private final String	CAP4_AUTH_FLAG			= "CAP4_AUTH_FLAG";
	private final Log	logger				= LogFactory.getLog(BizMenuAuthCheck4Biz.class);
	
	/**
	 * Finds the business configuration for a menu id (or, in the per-role method, a role id). Its
	 * merge flag and validity decide whether merged custom-template menus are skipped and whether
	 * the default rights check can run.
	 */
	private BusinessManager businessManager4;
	private TemplateManager templateManager;
	private CAP4FormCacheManager cap4FormCacheManager;
	private CAP4FormManager cap4FormManager;
	private OrgManager orgManager;
	private BizMapManager bizMapManager;
	private FormAuthModuleDAO formAuthModuleDAO;
	
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
			this.cap4FormCacheManager = cap4FormCacheManager;
	}
	
	public void setFormAuthModuleDAO(FormAuthModuleDAO formAuthModuleDAO) {
			this.formAuthModuleDAO = formAuthModuleDAO;
	}
	
	public void setOrgManager(OrgManager orgManager) {
			this.orgManager = orgManager;
	}

	@Override
	public String getId() {
		// Fixed identifier that this checker reports through the interface.
		return "formBiz";
	}
	
	/**
	 * 验证第二层业务菜单权限
	 * @param menuList　当前用户有权限的二级菜单列表
	 * @param roleId　角色Id
	 * @return 验证后的二级菜单列表
	 * @throws BusinessException
	 */
	@Override
	public List<PrivMenuBO> checkMenuAuth(List<PrivMenuBO> menuList, Long roleId) throws BusinessException {
		// Kept menus, in the same order as menuList.
		List<PrivMenuBO> list = new ArrayList<>();
		// The user is always the session user; roleId is used only to look up the business
		// configuration below.
		Long memberId = AppContext.currentUserId();
		
		//获取当前用户的orgId(部门、角色等)
		String[] orgTypes = {Enums.FormModuleAuthOrgType.Member.getText(),
				Enums.FormModuleAuthOrgType.Department.getText(),
				Enums.FormModuleAuthOrgType.Level.getText(),
				Enums.FormModuleAuthOrgType.Post.getText(),
				Enums.FormModuleAuthOrgType.Team.getText(),
				Enums.FormModuleAuthOrgType.Account.getText(),
				Enums.FormModuleAuthOrgType.BusinessAccount.getText(),
				Enums.FormModuleAuthOrgType.BusinessDepartment.getText()};
		// Domain ids for the listed org types only. The form-binding and business-map branches
		// check them through checkRight(orgIds).
		List<Long> orgIds = orgManager.getUserDomainIDs(memberId, orgTypes);
		
		// First pass: it only collects the distinct source type codes, so the template ACL lookup
		// below runs only when it is needed.
		Set<Integer> sourceTypes = new HashSet<Integer>();
		for (PrivMenuBO pb : menuList) {
			if(pb == null || pb.getExt12() == null) {
				continue;
			}
			sourceTypes.add(pb.getExt12());
			
		}
		
		// 流程模板权限
		Set<Long> templeteIds = new HashSet<Long>();
		// Skips the template ACL query unless at least one menu is a flow template. Otherwise
		// templeteIds stays empty, which is harmless because only the flow-template branch reads
		// it.
		if(sourceTypes.contains(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey())) {
			List<Long> templetes = templateManager.getSystemTemplateIdsByAcl(memberId);
			templeteIds.addAll(templetes);
		}
		
		// roleId is passed as a menu id. biz may be null; then the merge skip is not applied and
		// the default branch drops the menu.
		CapBizConfig biz = this.businessManager4.findBizConfigByMenuId(roleId);
		// 报表权限 
		ReportApi queryApi = (ReportApi)AppContext.getBean("reportApi");
		// Report designs visible to the user, by designId. The QUERY and REPORT branches both read
		// the resulting set.
		Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId",AppContext.currentUserId());
        //查询所有的当前登录人有权限的报表
        List<Map<String,Object>> reportResult = queryApi.findDesign(params);
        Set<Long> reportIdSet = new LinkedHashSet<Long>();
        if(reportResult !=null && !reportResult.isEmpty()) {
            for(Map<String,Object> reportInfo : reportResult) {
                reportIdSet.add(ParamUtil.getLong(reportInfo, "designId"));
            }
        }
		// Second pass. Each menu is either skipped, kept at once, or kept only if the check for
		// its source type passes.
		for (PrivMenuBO privMenuBO : menuList) {
			if(privMenuBO == null || privMenuBO.getExt12() == null) {
				continue;
			}
			// A menu whose ext6 is 1 is dropped before any other test.
			if (null != privMenuBO.getExt6() && 1 == privMenuBO.getExt6()){
				continue;
			} 
			// 第一层直接返回
			if (privMenuBO.getParentId()==0L){
				list.add(privMenuBO);
				continue;
			}
			// 流程模板的菜单合并了，自定义模板菜单直接跳过
			if(null !=  biz && biz.getBizMerge().intValue() == 1) {
				if(privMenuBO.getExt12().intValue() == Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey()
						&& privMenuBO.getExt14().intValue() == 2 // 自定义模板
						&& privMenuBO.getExt17().longValue() != 0L) //自定义模板Id不为0
				{	continue;}
			}
			Enums.SourceType sourceType = Enums.SourceType.getEnumByKey(privMenuBO.getExt12());
			// 业务首页不做验证直接过
			if(sourceType == Enums.SourceType.SOURCE_TYPE_BIZHOMEPAGE) {
				list.add(privMenuBO);
			}
			// Looks up the manager by the decimal text of the code, e.g. ext12 7 becomes "7". A
			// menu whose code has no registered manager is dropped here, before any
			// branch-specific check.
			BusinessSourceTypeManager sourceType1 = BizUtil.getSourceTypeByCode(privMenuBO.getExt12() + "");
			if(sourceType1==null) {
				continue;
			}
			
			FormBean formBean;
			FormBindAuthBean formBindAuthBean;
			switch (sourceType) {
			case SOURCE_TYPE_BASEDATA:		
			case SOURCE_TYPE_INFOMANAGE:
				// 基础数据 查询权限
				formBean = cap4FormCacheManager.getForm(privMenuBO.getExt18());
				if(privMenuBO.getExt17() != null && formBean != null && formBean.getBind() != null) {
					formBindAuthBean = formBean.getBind().getUnFlowTemplateById(privMenuBO.getExt17());
					if(formBindAuthBean != null && formBindAuthBean.checkRight(orgIds)) {
						list.add(privMenuBO);
					}
				}
				break;
			case SOURCE_TYPE_QUERY:
				// Kept only when ext17 matches a design id returned by the report query.
				if(privMenuBO.getExt17() != null){
					if(reportIdSet.contains(privMenuBO.getExt17())) {
						list.add(privMenuBO);
					}
				}
				break;
				case SOURCE_TYPE_REPORT:
    				// Same design-id test as the query branch.
    				if(privMenuBO.getExt17() != null){
    					if(reportIdSet.contains(privMenuBO.getExt17())) {
    						list.add(privMenuBO);
    					}
    				}
    				break;
				case SOURCE_TYPE_FLOWTEMPLATE:
					// 自定义模板不做验证
					if(privMenuBO.getExt14().intValue() == 2 || templeteIds.contains(privMenuBO.getExt17())) {
						list.add(privMenuBO);
					}
					break;
				case SOURCE_TYPE_SEEYONREPORT:
					// Report-module right for the design ext17 and the session user. ext17 must be
					// non-null here, because it is unboxed.
					if(cap4FormManager.checkRight(Enums.FormModuleAuthModuleType.RentedexReport,privMenuBO.getExt17().longValue(), Long.valueOf(AppContext.currentUserId())))
						list.add(privMenuBO);
					break;
				case SOURCE_TYPE_BIZMAP:
					// The business map must exist, be marked second-level and be enabled before
					// its own org-id right is checked.
					CtpBizMap ctpBizMap = bizMapManager.getBizMap(privMenuBO.getExt17());
    				if(ctpBizMap != null && ctpBizMap.isSecondLevelMenu() && ctpBizMap.isEnable()) {
    				    if(ctpBizMap.checkRight(orgIds)) {
    						list.add(privMenuBO);
    				    }
    				}
    				break;
				default:
					// Any other type is delegated to its registered manager with the menu wrapped
					// together with the configuration. Without a configuration the menu is
					// dropped.
					if(null != biz && sourceType1.checkRight(AppContext.getCurrentUser(),new CtpBizConfigItem(privMenuBO,biz),biz)){
						list.add(privMenuBO);
					}
					break;
			}
		}
		return list;
	}

	/**
	 * 按角色验证第二层业务菜单权限
	 * @param memberId　人员Id
	 * @param accountId　单位Id
	 * @param roleMenus　角色及其菜单列表
	 * @return 验证后的菜单列表
	 * @throws BusinessException
	 */
	@Override
	public List<PrivMenuBO> checkMenuAuth(Long memberId, Long accountId, Map<V3xOrgRole, List<PrivMenuBO>> roleMenus)
			throws BusinessException {
		// Kept menus of every role, appended role by role in the map's iteration order.
		List<PrivMenuBO> result = new ArrayList<PrivMenuBO>();
		// A null or empty map gives an empty list, and no organisation or report lookups are made.
		if(roleMenus == null || roleMenus.isEmpty()) {
			return result;
		}
		
		// Union of source codes over all roles, used only to decide whether the template ACL query
		// below is needed.
		Set<Integer> sourceTypes = new HashSet<Integer>();
		for (Map.Entry<V3xOrgRole, List<PrivMenuBO>> roleMenu : roleMenus.entrySet()) {
			List<PrivMenuBO> list = roleMenu.getValue();
			for (PrivMenuBO privMenuBO : list) {
				if(privMenuBO == null || privMenuBO.getExt12() == null) {
					continue;
				}
				sourceTypes.add(privMenuBO.getExt12());
				
			}
		}
		// Unlike the list method, this uses every domain id of the given member, not just a fixed
		// set of org types.
		List<Long> orgIds = orgManager.getAllUserDomainIDs(memberId);
		
		// 流程模板权限
		Set<Long> templeteIds = new HashSet<Long>();
		if(sourceTypes.contains(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey())) {
			List<Long> templetes = templateManager.getSystemTemplateIdsByAcl(memberId);
			templeteIds.addAll(templetes);
		}
		
		// 报表权限 
		ReportApi queryApi = (ReportApi)AppContext.getBean("reportApi");
        Map<String, Object> params = new HashMap<String, Object>();
        // Reports are looked up for the memberId argument, not the session user.
        params.put("userId",memberId);
        //查询该人员有权限的所有报表
        List<Map<String,Object>> reportResult = queryApi.findDesign(params);
        Set<Long> reportIdSet = new LinkedHashSet<Long>();
        if(reportResult !=null && !reportResult.isEmpty()) {
            for(Map<String,Object> reportInfo : reportResult) {
                reportIdSet.add(ParamUtil.getLong(reportInfo, "designId"));
            }
        }
		// Each role is filtered on its own. Its kept menus reach result only if the size test
		// after the loop passes.
		for (Map.Entry<V3xOrgRole, List<PrivMenuBO>> roleMenu : roleMenus.entrySet()) {
			List<PrivMenuBO> list = roleMenu.getValue();
			
			V3xOrgRole role = roleMenu.getKey();
			// temp holds this role's kept menus; parentMenuId holds the parent ids of kept
			// children; catgMenuSet and catg track the category menus for pruning.
			List<PrivMenuBO> temp = new ArrayList<PrivMenuBO>();
			Set<Long> parentMenuId = new HashSet<Long>();
			Set<PrivMenuBO> catgMenuSet = new HashSet<PrivMenuBO>();
			int catg = 0;
			for (PrivMenuBO privMenuBO : list) {
				if(privMenuBO == null || privMenuBO.getExt12() == null) {
					continue;
				}
				if (null != privMenuBO.getExt6() && 1 == privMenuBO.getExt6()){
					continue;
				} 
				// 第一层直接返回
				if (privMenuBO.getParentId()==0L){
					temp.add(privMenuBO);
					continue;
				}
				// Looked up by role id for each non-top menu. A missing configuration is logged
				// and the menu skipped; an invalid one is skipped silently.
				BizConfigBean biz = this.businessManager4.findBizConfigByMenuId(role.getId());
				if(biz == null) {
					this.logger.error("cap4========业务菜单未找到==========" + role.getId());
					continue;
				}
				if(!biz.isValid()) {
				    continue;
				}
				// 流程模板的菜单合并了，自定义模板菜单直接跳过
				if(null !=  biz && biz.getBizMerge().intValue() == 1) {
					if(privMenuBO.getExt12().intValue() == Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey()
							&& privMenuBO.getExt14().intValue() == 2 // 自定义模板
							&& privMenuBO.getExt17().longValue() != 0L) //自定义模板Id不为0
					{
						parentMenuId.add(privMenuBO.getParentId());
						continue;
					}
				}
				Enums.SourceType sourceType = Enums.SourceType.getEnumByKey(privMenuBO.getExt12());
				// Unknown codes are logged with the configuration and menu ids, then skipped, so
				// the switch never receives null here.
				if(sourceType==null) {
					logger.error("cap4=========sourceType未找到========="+biz.getName()+"\t"+biz.getId()+"\t"+privMenuBO.getId()+"\t"+privMenuBO.getExt12());
					continue;
				}
				// 业务首页不做验证直接过
				if(sourceType == Enums.SourceType.SOURCE_TYPE_BIZHOMEPAGE) {
					// Kept without a check; it still goes on through the lookup and the switch.
					temp.add(privMenuBO);
				}
				BusinessSourceTypeManager sourceType1 = BizUtil.getSourceTypeByCode(privMenuBO.getExt12() + "");
				if(sourceType1==null) {
					continue;
				}
				FormBean formBean;
				FormBindAuthBean formBindAuthBean;
				switch (sourceType) {
				// Kept menus in every branch also record their parent id, which is later used to
				// decide which categories stay.
				case SOURCE_TYPE_BASEDATA:		
				case SOURCE_TYPE_INFOMANAGE:
					// 基础数据 查询权限
					formBean = cap4FormCacheManager.getForm(privMenuBO.getExt18());
					if(privMenuBO.getExt17() != null && formBean != null && formBean.getBind() != null) {
						formBindAuthBean = formBean.getBind().getUnFlowTemplateById(privMenuBO.getExt17());
						if(formBindAuthBean != null && formBindAuthBean.checkRight(orgIds)) {
							temp.add(privMenuBO);
							parentMenuId.add(privMenuBO.getParentId());
						}
					}
					break;
				case SOURCE_TYPE_QUERY:
					if(privMenuBO.getExt17() != null){
						if(reportIdSet.contains(privMenuBO.getExt17())) {
							temp.add(privMenuBO);
							parentMenuId.add(privMenuBO.getParentId());
						}
					}
					break;
				case SOURCE_TYPE_REPORT:
					if(privMenuBO.getExt17() != null){
						if(reportIdSet.contains(privMenuBO.getExt17())) {
							temp.add(privMenuBO);
							parentMenuId.add(privMenuBO.getParentId());
						}
					}
					break;
				case SOURCE_TYPE_FLOWTEMPLATE:
					// 自定义模板不做验证
					if(privMenuBO.getExt14().intValue() == 2 || templeteIds.contains(privMenuBO.getExt17())) {
						temp.add(privMenuBO);
						parentMenuId.add(privMenuBO.getParentId());
					}
					break;
				case SOURCE_TYPE_BIZMAP:
				    CtpBizMap ctpBizMap = this.bizMapManager.getBizMap(privMenuBO.getExt17());
				    if(ctpBizMap != null && ctpBizMap.isSecondLevelMenu() 
				        && ctpBizMap.isEnable() && ctpBizMap.checkRight(orgIds)) {
				        temp.add(privMenuBO);
				        parentMenuId.add(privMenuBO.getParentId());
				    }
				    break;
				// Documents and news delegate to their manager; biz is already known to be
				// non-null at this point.
				case SOURCE_TYPE_DOCUMENT:
				case SOURCE_TYPE_ADMIN_NEWS:
				case SOURCE_TYPE_GROUP_NEWS:
					if(null != biz && sourceType1.checkRight(AppContext.getCurrentUser(),new CtpBizConfigItem(privMenuBO,biz),biz)){
						temp.add(privMenuBO);
						parentMenuId.add(privMenuBO.getParentId());
					}
					break;
				case SOURCE_TYPE_SEEYONREPORT:
					// Unlike the list method, the report-module right is checked for memberId.
					if(cap4FormManager.checkRight(Enums.FormModuleAuthModuleType.RentedexReport,privMenuBO.getExt17().longValue(), memberId)) {
						temp.add(privMenuBO);
						parentMenuId.add(privMenuBO.getParentId());
					}
					break;
				case SOURCE_TYPE_CATG:
			        // A category menu is added to temp like any other kept menu and may be
			        // pruned later.
			        catg = catg + 1;
			        catgMenuSet.add(privMenuBO);
			        temp.add(privMenuBO);
			        parentMenuId.add(privMenuBO.getParentId());
			        break;
			    default:
					// biz is non-null here because of the earlier check, so every remaining type
					// goes straight to its manager.
					if(sourceType1.checkRight(AppContext.getCurrentUser(),new CtpBizConfigItem(privMenuBO,biz),biz)){
			        	temp.add(privMenuBO);
			        	parentMenuId.add(privMenuBO.getParentId());
					}
					break;
				}
			}
			
			// A role contributes nothing when temp holds only its categories plus one other menu.
			// For example, one top-level menu and two categories give size 3, which equals catg 2
			// + 1, so the role is dropped; one more kept child makes size 4 and the role goes on.
			if(catg + 1 != temp.size()) {
				// 权限分类没有需要隐藏
				if(catg >0) {
					// Removes each category that no kept menu names as its parent. For example,
					// category 10 stays only if some kept child has parentId 10.
					for (PrivMenuBO privMenuBO : catgMenuSet) {
						if(!parentMenuId.contains(privMenuBO.getId())) {
							temp.remove(privMenuBO);
						}
					}
				}
				result.addAll(temp);
			}
		}
		return result;
	}
	
	/**
	 * 批量验证业务菜单权限，生成有权限菜单的图片栏目布局
	 * @param sourceTypes　菜单来源类型集合
	 * @param roleMenus　菜单Id及其子菜单列表
	 * @return 以菜单Id为键的栏目布局
	 * @throws BusinessException
	 */
	@Override
	public Map<String, ImagePortletLayout> checkMenuAuthBatch (Set<Integer> sourceTypes, Map<String, List<PrivMenuBO>> roleMenus) throws BusinessException {
		// Layouts keyed by the kept menu's own id as text.
		Map<String, ImagePortletLayout> imagePortletLayoutMap = new HashMap<String, ImagePortletLayout>();
		// Null arguments give an empty map. The sourceTypes argument, not the menus themselves,
		// decides whether the template ACL query runs.
		if(roleMenus == null || sourceTypes == null) {
			return imagePortletLayoutMap;
		}
		Long memberId = AppContext.currentUserId();
		
		//获取当前用户的orgId(部门、角色等)
		List<Long> orgIds = orgManager.getAllUserDomainIDs(memberId);
		
		// 流程模板权限
		Set<Long> templeteIds = new HashSet<Long>();
		if(sourceTypes.contains(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey())) {
			List<Long> templetes = templateManager.getSystemTemplateIdsByAcl(memberId);
			templeteIds.addAll(templetes);
		}
		// 报表权限 
		ReportApi queryApi = (ReportApi)AppContext.getBean("reportApi");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId",AppContext.currentUserId());
        //查询所有的当前登录人有权限的报表
        List<Map<String,Object>> reportResult = queryApi.findDesign(params);
        Set<Long> reportIdSet = new LinkedHashSet<Long>();
        if(reportResult !=null && !reportResult.isEmpty()) {
            for(Map<String,Object> reportInfo : reportResult) {
                reportIdSet.add(ParamUtil.getLong(reportInfo, "designId"));
            }
        }
        int order = 0;
        // Each key is a parent menu id in text form, mapped to the child menus under it.
        for (Map.Entry<String, List<PrivMenuBO>> roleMenu : roleMenus.entrySet()) {
        	List<PrivMenuBO> menuList = roleMenu.getValue();
        	String menuId = roleMenu.getKey();
        	// Blank keys are skipped. Any other key must parse as a long, or parseLong throws
        	// NumberFormatException.
        	if(Strings.isBlank(menuId)) {
        	    continue;
        	}
        	Long menuIdL = Long.parseLong(roleMenu.getKey());
        	// Configuration for this parent menu; it may be null, which drops menus in the default
        	// branch.
        	CapBizConfig biz = this.businessManager4.findBizConfigByMenuId(menuIdL);
    		List<PrivMenuBO> list = new ArrayList<>();
    		for (PrivMenuBO privMenuBO : menuList) {
    			if(privMenuBO == null || privMenuBO.getExt12() == null) {
    				continue;
    			}
    			// Same filtering rules as the list method, but each kept menu becomes a layout
    			// instead of a list entry.
    			if (null != privMenuBO.getExt6() && 1 == privMenuBO.getExt6()){
    				continue;
    			} 
    			// 第一层直接返回
    			if (privMenuBO.getParentId()==0L){
    				// Top-level menus get a layout without any check.
    				this.addPortal(menuId, privMenuBO, order, imagePortletLayoutMap);
    				continue;
    			}
    			// 流程模板的菜单合并了，自定义模板菜单直接跳过
    			if(null !=  biz && biz.getBizMerge().intValue() == 1) {
    				if(privMenuBO.getExt12().intValue() == Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey()
    						&& privMenuBO.getExt14().intValue() == 2 // 自定义模板
    						&& privMenuBO.getExt17().longValue() != 0L) //自定义模板Id不为0
    				{	continue;}
    			}
    			Enums.SourceType sourceType = Enums.SourceType.getEnumByKey(privMenuBO.getExt12());
    			// 业务首页不做验证直接过
    			if(sourceType == Enums.SourceType.SOURCE_TYPE_BIZHOMEPAGE) {
    				// The home page gets a layout here without a check; because the map is keyed
    				// by menu id, a second put for the same menu only replaces it.
    				this.addPortal(menuId, privMenuBO, order, imagePortletLayoutMap);
    			}
    			BusinessSourceTypeManager sourceType1 = BizUtil.getSourceTypeByCode(privMenuBO.getExt12() + "");
    			if(sourceType1==null) {
    				continue;
    			}
    			FormBean formBean;
    			FormBindAuthBean formBindAuthBean;
    			switch (sourceType) {
    			case SOURCE_TYPE_BASEDATA:		
    			case SOURCE_TYPE_INFOMANAGE:
    				// 基础数据 查询权限
    				formBean = cap4FormCacheManager.getForm(privMenuBO.getExt18());
    				// The form from ext18 and its binding from ext17 must both exist and accept
    				// the user's org ids.
    				if(privMenuBO.getExt17() != null && formBean != null && formBean.getBind() != null) {
    					formBindAuthBean = formBean.getBind().getUnFlowTemplateById(privMenuBO.getExt17());
    					if(formBindAuthBean != null && formBindAuthBean.checkRight(orgIds)) {
    						this.addPortal(menuId, privMenuBO, order, imagePortletLayoutMap);
    					}
    				}
    				break;
    			case SOURCE_TYPE_QUERY:
    				if(privMenuBO.getExt17() != null){
    					// Kept only when ext17 matches a visible report design id.
    					if(reportIdSet.contains(privMenuBO.getExt17())) {
    						this.addPortal(menuId, privMenuBO, order, imagePortletLayoutMap);
    					}
    				}
    				break;
    			case SOURCE_TYPE_REPORT:
    				if(privMenuBO.getExt17() != null){
    					if(reportIdSet.contains(privMenuBO.getExt17())) {
    						this.addPortal(menuId, privMenuBO, order, imagePortletLayoutMap);
    					}
    				}
    				break;
    			case SOURCE_TYPE_FLOWTEMPLATE:
    				// 自定义模板不做验证
    				if(privMenuBO.getExt14().intValue() == 2 || templeteIds.contains(privMenuBO.getExt17())) {
    					this.addPortal(menuId, privMenuBO, order, imagePortletLayoutMap);
    				}
    				break;
    			case SOURCE_TYPE_SEEYONREPORT:
    				// Report-module right for the session user; ext17 must be non-null, because it
    				// is unboxed.
    				if(cap4FormManager.checkRight(Enums.FormModuleAuthModuleType.RentedexReport,privMenuBO.getExt17().longValue(), Long.valueOf(AppContext.currentUserId())))
    					this.addPortal(menuId, privMenuBO, order, imagePortletLayoutMap);
    				break;
    			case SOURCE_TYPE_BIZMAP:
    				// The business map must exist, be second-level and be enabled, and then grant
    				// the org ids.
    				CtpBizMap ctpBizMap = this.bizMapManager.getBizMap(privMenuBO.getExt17());
    				if(ctpBizMap != null && ctpBizMap.isSecondLevelMenu() && ctpBizMap.isEnable()) {
	    				if(ctpBizMap.checkRight(orgIds))
	    					this.addPortal(menuId, privMenuBO, order, imagePortletLayoutMap);
	    				
    				}
    				break;
    			default:
    				// Delegates to the registered manager only when a configuration was found for
    				// this parent menu.
    				if(null != biz && sourceType1.checkRight(AppContext.getCurrentUser(),new CtpBizConfigItem(privMenuBO, biz), biz)){
    					this.addPortal(menuId, privMenuBO, order, imagePortletLayoutMap);
    				}
    				break;
    			}
    		}
        }
        	
		return imagePortletLayoutMap;
	}
	
	/**
	 * Builds the layout from the parent key and the menu, always with 0 as the last argument, and
	 * stores it under the menu's own id. A menu reached under two parent keys keeps only the
	 * layout from the later put.
	 */
	private void addPortal(String parentId, PrivMenuBO menuBO, int order, Map<String, ImagePortletLayout> imagePortletLayoutMap) {
		ImagePortletLayout layout = MenuCategoryUtil.getImagePortletLayout(parentId, menuBO, 0);
		String portletId = menuBO.getId().toString();
		imagePortletLayoutMap.put(portletId, layout);
	}
	
	/**
	 * Setter injection for the business configuration lookup used by all three check methods.
	 */
	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}
	
    public void setBizMapManager(BizMapManager bizMapManager) {
        this.bizMapManager = bizMapManager;
    }
}
