/*
 * Static helpers for the business configuration screens. They expand authority strings of the form
 * "type|id,type|id" into member ids and check a user's rights against them. They also notify users
 * whose share state changed, walk template-category trees upward, and turn submitted configuration
 * arrays into config items plus privilege menus. Finally they keep portal navigation in step with
 * the business home page. The managers are fetched once in the static block and shared by every
 * method. sendMsg and updateBizPortalInfo both diff the sets returned by getAuthIds for the old
 * and new authority values.
 */
package com.rentedex.cap4.form.util;

import com.rentedex.apps.mplus.api.MplusApi;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BizEnums;
import com.rentedex.cap4.form.modules.business.BusinessAuthorityManager;
import com.rentedex.cap4.form.modules.business.BusinessSourceTypeManager;
import com.rentedex.cap4.form.modules.business.CtpBizConfigItem;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.modules.component.FormCollectionAscSortComparator;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.validity.service.CloudResourceManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.constants.ProductEditionEnum;
import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.common.content.mainbody.MainbodyService;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.common.usermessage.MessageContent;
import com.rentedex.ctp.common.usermessage.MessageReceiver;
import com.rentedex.ctp.common.usermessage.UserMessageManager;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.dao.OrgHelper;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.portal.api.PortalApi;
import com.rentedex.ctp.portal.nav.bo.PortalNavBo;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.enums.PrivMenuTypeEnums;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.PageContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;

public class BusinessUtil {
	private static OrgManager orgManager;
	private static UserMessageManager userMessageManager;
	private static TemplateManager templateManager;
	private static CAP4FormCacheManager cap4FormCacheManager;
	private static final Log LOGGER = CtpLogFactory.getLog(BusinessUtil.class);

	static {
		// These lookups run once, when the class is first loaded, so the application context must
		// already hold these beans at that moment; every static method below reads the same four
		// instances.
		orgManager = (OrgManager) AppContext.getBean("orgManager");
		userMessageManager = (UserMessageManager) AppContext.getBean("userMessageManager");
		templateManager = (TemplateManager) AppContext.getBean("templateManager");
		cap4FormCacheManager =  (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
	}
	
	 /**
     * a6p版本、或者不是高级版的表单
     * @return
     */
	public static boolean isA6pOrNoCapAdvance(){
        // The a6p and a6 editions return true whatever plugins are installed; any other edition
        // returns true only when the cap_advance plugin is missing. Editions are matched by
        // comparing enum ordinals with the stored product id, which is unboxed for the comparison.
        Integer productId = SystemProperties.getInstance().getIntegerProperty("system.ProductId");
        if (ProductEditionEnum.a6p.ordinal() != productId
                && ProductEditionEnum.a6.ordinal() != productId){
            if(!AppContext.hasPlugin("cap_advance")){
                return true;
            }
        }else{
            return true;
        }
        return false;
	}
	
	/**
	 * Expands each "type|id" entry through orgManager.getMembersByType into member ids. For
	 * example, "Member|12,Department|34" yields member 12's id plus the ids of everyone in
	 * department 34. Entries without a "|" are skipped, duplicate ids collapse in the set, and a
	 * blank string gives an empty set that callers may add to.
	 */
	public static Set<Long> getAuthIds(String auth) throws BusinessException {
		Set<Long> set = new HashSet<Long>();
		if(Strings.isBlank(auth)){
			return set;
		}
		String[] authId = auth.split(",");
		for (String string : authId) {
			if(string.indexOf("|")!=-1){
				// split takes a regular expression, so the pipe must be escaped here, while
				// indexOf above matches it literally.
				String[] sectionRight = string.split("\\|");
				List<V3xOrgMember> members = orgManager.getMembersByType(sectionRight[0], sectionRight[1]);
				set.addAll(OrgHelper.getEntityIds2(members));
			}
		}
		return set;
	}

	/**
	 * Builds the same "type|id" list format that getAuthIds parses, from the entities holding the
	 * role, then renders it as display text with no page context. Null entities are skipped. When
	 * the role has no entities both array slots stay empty strings and no rendering is done.
	 */
	public static String[] getAuthName(Long roleId) throws BusinessException {
		List<V3xOrgEntity> authList = orgManager.getEntitysByRole(null, roleId);
		String value = "";
		String text = "";
		for (V3xOrgEntity auth : authList) {
			if(auth == null)continue;
			value += auth.getEntityType() + "|" + auth.getId() + ",";
		}
		if (Strings.isNotBlank(value)) {
			// Drops the comma left by the last append, so two entities give, for example,
			// "Member|1,Department|2".
			value = value.substring(0, value.length() - 1);
			PageContext p = null;
			text = Functions.showOrgEntities(value, p);
		}
		return new String[] {value,text};
	}

	/**
	 * Collects every org unit id the user belongs to across the eight listed unit types, then
	 * returns true as soon as any authority entry's id is among them. Only the id after "|" is
	 * compared and the type before it is ignored, so "Department|34" passes for a user in
	 * department 34. Every entry must contain "|" followed by a number, otherwise the index or the
	 * parse throws. An empty authId returns false.
	 */
	public static boolean checkRight(Long userId, String authId) throws BusinessException {
		String[] orgTypes = {
				Enums.FormModuleAuthOrgType.Member.getText(),
				Enums.FormModuleAuthOrgType.Department.getText(),
				Enums.FormModuleAuthOrgType.Level.getText(),
				Enums.FormModuleAuthOrgType.Post.getText(),
				Enums.FormModuleAuthOrgType.Team.getText(),
				Enums.FormModuleAuthOrgType.Account.getText(),
				Enums.FormModuleAuthOrgType.BusinessAccount.getText(),
				Enums.FormModuleAuthOrgType.BusinessDepartment.getText(),
		};
		List<Long> list = orgManager.getUserDomainIDs(userId, orgTypes);
		// Copied into a set so each entry's membership test is a hash lookup instead of a list
		// scan.
		Set<Long> sLongs = new HashSet<Long>(list);
		if (Strings.isNotEmpty(authId)) {
			String[] authIdArray = authId.split(",");
			for (String auth : authIdArray) {
				Long authIdL = Long.parseLong(auth.split("\\|")[1]);
				if (sLongs.contains(authIdL)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Works out which sharers were added and which were dropped, then sends a share or
	 * share-cancel system message from the current user. When oldBiz is missing or has no update
	 * date, the old sharers count as none, so everyone in the new value is treated as added. When
	 * biz is null, the new value counts as empty and oldBiz supplies the name and id. If both
	 * arguments are null nothing is sent.
	 */
	public static void sendMsg(CapBizConfig biz,BizConfigBean oldBiz) throws BusinessException {
		String oldAuth;
		if(oldBiz==null||oldBiz.getUpdateDate()==null){
			oldAuth ="";
			// With no new config but an existing old one, the old authority is kept so its sharers
			// can become the reduced set.
			if(biz==null&&null!=oldBiz){
				oldAuth=oldBiz.getAuthValue();
			}
		}else{
			oldAuth=oldBiz.getAuthValue();
		}
		String newAuth;
		if(biz==null){
			newAuth ="";
			// From here on biz.getName() and biz.getId() in the messages come from the old config.
			biz=oldBiz;
		}else{
			newAuth = (String)biz.getExtraAttr("BIZ_AUTHORITY_VALUE");
		}
		if(biz==null){
			return;
		}
		Set<Long> oldShareIds = getAuthIds(oldAuth);
		Set<Long> newShareIds = getAuthIds(newAuth);
		// These two lists, diffed from the old and new id sets, drive the two messages below.
		List<Long> sharersAdded = Strings.getAddedCollection(oldShareIds,newShareIds);
		List<Long> sharersReduced = Strings.getReducedCollection(oldShareIds,newShareIds);
		if (Strings.isNotEmpty(sharersAdded)) {
			// Boxing picks List.remove(Object) rather than the index-based remove(int), so the
			// acting user is removed by value and is not told about their own change.
			sharersAdded.remove(Long.valueOf(AppContext.currentUserId()));
			userMessageManager.sendSystemMessage(MessageContent.get("formbizconfig.share.biz", new Object[] {AppContext.currentUserName(), biz.getName() }), ApplicationCategoryEnum.form, AppContext.currentUserId(), MessageReceiver.get(biz.getId(), sharersAdded), new Object[] { biz.getId() });
		}
		boolean clearBizFlag = false;
		if(biz.getExtraAttr("ClearBizAuth") != null){
			// The extra attribute is unboxed to a primitive; when absent the flag stays false.
			clearBizFlag = (boolean)biz.getExtraAttr("ClearBizAuth");
		}
		// Cancellation messages go out only when some sharers remain or ClearBizAuth is true. For
		// example, old {1,2} and new {} without the flag sends nothing.
		if (Strings.isNotEmpty(sharersReduced) && ( Strings.isNotEmpty(newShareIds) || clearBizFlag )) {
			sharersReduced.remove(Long.valueOf(AppContext.currentUserId()));
			userMessageManager.sendSystemMessage(MessageContent.get("formbizconfig.sharecancel.biz", new Object[] { AppContext.currentUserName(), biz.getName() }), ApplicationCategoryEnum.form, AppContext.currentUserId(), MessageReceiver.get(biz.getId(), sharersReduced), new Object[] { biz.getId() });
		}
	}

	public static boolean searchByCatg(String catgId, Long catg) throws BusinessException {
		// A non-numeric id throws NumberFormatException before any lookup.
		Long catgS = Long.parseLong(catgId);
		return searchByCatg(catgS, catg);
	}

	/**
	 * Categories are compared by name, not id, so two distinct categories with the same name count
	 * as a match. Both ids must resolve to existing categories before the names are read.
	 */
	public static boolean searchByCatg(Long catgId, Long catg) throws BusinessException {
		CtpTemplateCategory categoryS = templateManager.getCtpTemplateCategory(catgId);
		CtpTemplateCategory category = templateManager.getCtpTemplateCategory(catg);
		if (categoryS.getName().equals(category.getName())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Turns categories into FormAppBO tree nodes, using category names as node ids and parent's
	 * name as categoryId. Parents not yet recorded in catgMapAll are gathered into tempMap and
	 * processed by a recursive call, so the walk climbs one level per call. Disabled parents and
	 * form or collaboration roots attach to the form root key instead. catgMapAll is mutated to
	 * record what has been handled.
	 */
	public static void getCategoryBO(Map<String, CtpTemplateCategory> catgMap, List<FormAppBO> list, Map<String, CtpTemplateCategory> catgMapAll) throws BusinessException {
		Map<String, CtpTemplateCategory> tempMap = new HashMap<String, CtpTemplateCategory>();
		for (Map.Entry<String, CtpTemplateCategory> et : catgMap.entrySet()) {
			CtpTemplateCategory category = et.getValue();
			FormAppBO bo = new FormAppBO();
			// Same test as parentCatgIsRoot: a parent that is neither null nor a form or
			// collaboration root must be looked up.
			if (category.getParentId() != null && ModuleType.form.getKey() != category.getParentId() && ModuleType.collaboration.getKey() != category.getParentId()) {
				CtpTemplateCategory parentCategory = templateManager.getCtpTemplateCategory(category.getParentId());
				if (parentCategory != null) {// 父节点不为空
					if (!catgMapAll.containsKey(parentCategory.getName())) {
						tempMap.put(parentCategory.getName(), parentCategory);
					}
					bo.setCategoryId(parentCategory.getName());
				} else {// 父节点为空，可能父节点被禁用了，把父节点指向表单分类的根节点
					bo.setCategoryId(ModuleType.form.getKey() + "");
				}
			} else {
				bo.setCategoryId(ModuleType.form.getKey() + "");
			}
			bo.setId(category.getName());
			bo.setName(ResourceUtil.getString(category.getName()));
			bo.setSourceType(0);
			// Inserting at the front means nodes from later recursion levels, which are ancestors,
			// end up ahead of their descendants in the list.
			list.add(0, bo);
		}

		// Recursion stops at the first level that finds no new parent name.
		if (!tempMap.isEmpty()) {
			catgMapAll.putAll(tempMap);
			getCategoryBO(tempMap, list, catgMapAll);
		}
	}

	/**
	 * A null user means the current user. Disabled forms are skipped. With isAll, a form is kept
	 * when its owner exists and belongs to the user's login account; otherwise it is kept when the
	 * user owns it.
	 */
	public static List<FormBean> getFormBenaList(User user, boolean isAll) throws BusinessException {
		if (user == null) {
			user = AppContext.getCurrentUser();
		}
		List<FormBean> list = new ArrayList<FormBean>();
		List<FormBean> formList = cap4FormCacheManager.getFormList();
		for (FormBean formBean : formList) {
			if (!cap4FormCacheManager.isEnabled(formBean.getId())) {
				continue;
			}
			if (isAll) {
				V3xOrgMember member = orgManager.getMemberById(formBean.getOwnerId());
				if (member != null) {
					if (member.getOrgAccountId().equals(user.getLoginAccount())) {
						list.add(formBean);
					}
				}
			} else {
				if (formBean.getOwnerId() == user.getId()) {
					list.add(formBean);
				}
			}
		}
		return list;
	}

	/**
	 * Keeps, in input order, the forms from formList whose category id matches. The input list is
	 * left untouched.
	 */
	public static List<FormBean> getFormBeanList(Long categoryId, List<FormBean> formList) {
		List<FormBean> list = new ArrayList<FormBean>();
		for (FormBean formBean : formList) {
			if (formBean.getCategoryId() != categoryId) {
				continue;
			}
			list.add(formBean);
		}
		return list;
	}

	/**
	 * Reads the collaboration content list stored for the template and returns the content
	 * template id of its first entry. It returns 0L when the list is empty or that entry is null.
	 */
	public static Long getFormIdByTemplate(CtpTemplate template) throws BusinessException {
		List<CtpContentAll> list = MainbodyService.getInstance().getContentList(ModuleType.collaboration, template.getId());
		if (Strings.isNotEmpty(list)) {
			CtpContentAll contentAll = (CtpContentAll)MainbodyService.getInstance().getContentList(ModuleType.collaboration, template.getId()).get(0);
			if (null != contentAll) {
				return contentAll.getContentTemplateId();
			}
		}
		return 0L;
	}

	/**
	 * 父分类存在且不是表单、协同的根分类时返回true
	 * @param category
	 * @return
	 */
	public static boolean parentCatgIsRoot(CtpTemplateCategory category) {
		// The null check has to come first because the two key comparisons unbox the parent id.
		return (category.getParentId() != null && ModuleType.form.getKey() != category.getParentId() && ModuleType.collaboration.getKey() != category.getParentId());
	}

	/**
	 * Adds the category and its ancestors to the set, climbing while the parent is a real category
	 * and not a form or collaboration root. The topmost category is added without climbing
	 * further. A missing category ends the climb.
	 */
	public static void getParentCategorys(Long catgId, Set<CtpTemplateCategory> categories) throws BusinessException {
		CtpTemplateCategory category = templateManager.getCtpTemplateCategory(catgId);
		if (category == null) {// 分类可能被禁用了，不再向上查找
			return;
		}
		if (parentCatgIsRoot(category)) {
			// A false return means the category was already collected along with its ancestors,
			// which also stops repeated visits.
			if (categories.add(category)) {// 如果没有添加进来说明其父节点也已添加
				getParentCategorys(category.getParentId(), categories);
			}
		} else {
			categories.add(category);
		}
	}
	
	/**
	 * Records mapId in bizMapIdTem the first time it is seen and returns straight away on repeats,
	 * so the list acts as a visited marker across calls.
	 */
	public static void dealBeanFromBizMap(Long mapId,boolean needRelation,boolean needCheckIndex,Set<FormBean> set,List<Long> bizMapIdTem) throws BusinessException {
		if(bizMapIdTem.contains(mapId)){
			return;
		}else{
			bizMapIdTem.add(mapId);
		}	
	}

	/**
	 * Turns existing privilege menus back into config items with hover titles for display. Each
	 * title holds a type label plus the initial and form names, joined by escaped line breaks.
	 * Items whose form is disabled, and items of unlisted source types, fall back to their plain
	 * name. Business home page items get a title but are then dropped from the result.
	 */
	public static List<CtpBizConfigItem> getConfigItem(List<PrivMenuBO> menus, CapBizConfig biz) throws BusinessException {
		List<CtpBizConfigItem> list = new ArrayList<CtpBizConfigItem>();
		for (PrivMenuBO privMenuBO : menus) {
			// Top-level menus (parent 0) are skipped. With merging on, so is the merged flow-query
			// menu, which the other getConfigItem builds with ext14 set to flow menu type 2 and
			// ext17 set to 0.
			if((biz.getBizMerge() == 1 && privMenuBO.getExt14() == 2 && privMenuBO.getExt17() == 0) || privMenuBO.getParentId() == 0){
				continue;
			}
			CtpBizConfigItem configItem = new CtpBizConfigItem(privMenuBO, biz);
			StringBuilder title = new StringBuilder("类型：");
			switch (Enums.SourceType.getEnumByKey(configItem.getSourceType())) {
				case SOURCE_TYPE_FLOWTEMPLATE:
					if(cap4FormCacheManager.isEnabled(configItem.getFormAppmainId())){
						if(configItem.getFlowMenuType() == 1){
							title.append(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATENEW.getText());
						}else if(configItem.getFlowMenuType() == 2){
							title.append(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATELIST.getText());
						}
						FormBean formBean = cap4FormCacheManager.getForm(configItem.getFormAppmainId());
			            // ext17 carries the flow template id, and a missing template leaves the
			            // initial name empty.
			            CtpTemplate ctpTemplate = templateManager.getCtpTemplate(privMenuBO.getExt17());
						// The &lt;br&gt; in titles is an escaped line break, shown as text in the
						// page.
						title.append("&lt;br&gt;初始名：").append(ctpTemplate != null ? ctpTemplate.getSubject():"");
						title.append("&lt;br&gt;表单名：").append(formBean.getFormName());
						configItem.setTitle(title.toString());
					}else{
						configItem.setTitle(configItem.getName());
					}
					break;
				case SOURCE_TYPE_INFOMANAGE:
					if(cap4FormCacheManager.isEnabled(configItem.getFormAppmainId())){
						title.append(Enums.SourceType.SOURCE_TYPE_INFOMANAGE.getText());
						FormBean formBean = cap4FormCacheManager.getForm(configItem.getFormAppmainId());
						FormBindBean bindBean = formBean.getBind();
						// For info-management items ext17 selects the form's non-flow template
						// binding rather than a flow template.
						FormBindAuthBean ctpTemplate = bindBean.getUnFlowTemplateById(privMenuBO.getExt17());
						title.append("&lt;br&gt;初始名：").append(ctpTemplate != null ? ctpTemplate.getName():"");
						title.append("&lt;br&gt;表单名：").append(formBean.getFormName());
						configItem.setTitle(title.toString());
					}else{
						configItem.setTitle(configItem.getName());
					}
					break;
				case SOURCE_TYPE_QUERY:
					title.append(Enums.SourceType.SOURCE_TYPE_QUERY.getText());
					// getReportInfoById returns null when no design matches or the query fails, so
					// the item's own name is used instead.
					Map<String, Object> queryMap = getReportInfoById(biz.getId(), configItem.getSourceId());
					String queryName = (queryMap != null)?(String)queryMap.get("title"):configItem.getName();
					title.append("&lt;br&gt;初始名：").append(queryName);
					configItem.setTitle(title.toString());
					break;
				case SOURCE_TYPE_REPORT:
					Map<String, Object> reportMap = getReportInfoById(biz.getId(), configItem.getSourceId());
					String reportName = (reportMap != null)?(String)reportMap.get("title"):configItem.getName();
					title.append(Enums.SourceType.SOURCE_TYPE_REPORT.getText());
					title.append("&lt;br&gt;初始名：").append(reportName);
					configItem.setTitle(title.toString());
					break;
				default:
					configItem.setTitle(configItem.getName());
					break;
			}
			// Runs after the switch, so home page items are left out however their title was set.
			if (Enums.SourceType.getEnumByKey(configItem.getSourceType()).equals(Enums.SourceType.SOURCE_TYPE_BIZHOMEPAGE)) {
				continue;
			}
			configItem.setPrivMenuBO(privMenuBO);
			list.add(configItem);
		}
		return list;
	}

	/**
	 * 将业务生成器配置做成明细，保存，发布用的
	 * 
	 * @param biz
	 * @param oldBiz
	 * @throws BusinessException
	 */
	public static void getConfigItem(BizConfigBean biz, CapBizConfig oldBiz) throws BusinessException {
		// Builds config items and their privilege menus from parallel request arrays stored on
		// oldBiz, read together by index i. Every array must be at least as long as the name
		// array, and the numeric ones must parse, or an exception is thrown. Sort ids start at 990
		// and rise by one per menu, so the optional home page menu at 989 sorts first. A category
		// item becomes the parent of the items after it while itself hanging under the root menu.
		String[] sourceTypeAry = (String[]) oldBiz.getExtraAttr("BIZ_CONFIG_SOURCE_TYPE_ARRAY");
		String[] sourceIdAry = (String[]) oldBiz.getExtraAttr("BIZ_CONFIG_SOURCE_ID_ARRAY");
		String[] bizConfigItemNameAry = (String[]) oldBiz.getExtraAttr("BIZ_CONFIG_MENU_NAME_ARRAY");
		String[] formAppmainIdAry = (String[]) oldBiz.getExtraAttr("BIZ_CONFIG_FORM_ID_ARRAY");
		String[] flowMenuTypeNameAry = (String[]) oldBiz.getExtraAttr("BIZ_CONFIG_MENU_TYPE_ARRAY");//0-没有下拉框，1-新建流程,2-流程查询
		String[] menuIdAry = (String[]) oldBiz.getExtraAttr("BIZ_CONFIG_MENU_ID_ARRAY");
		String[] menuIconAry = (String[]) oldBiz.getExtraAttr("BIZ_CONFIG_MENU_ICON_ARRAY");
		List<CtpBizConfigItem> list = new ArrayList<CtpBizConfigItem>();
		List<PrivMenuBO> bos = new ArrayList<PrivMenuBO>();

		// The root menu of the business is the starting parent until a category item takes over.
		long parentId = biz.getMenuId();
		int bizPage = 0;
		if (oldBiz.getExtraAttr("BIZ_PAGE_VALUE") != null) {
			bizPage = (int) oldBiz.getExtraAttr("BIZ_PAGE_VALUE");
		}
		// With no names there are no items and no home page, and both lists are set empty.
		if (null != bizConfigItemNameAry && 0 != bizConfigItemNameAry.length) {
			int sort = 990;
			boolean isMerge = true;//流程表单合并只发一次
			if (bizPage == 1) {
				CtpBizConfigItem bizConfigItem = new CtpBizConfigItem();
				bizConfigItem.setNewId();
				bizConfigItem.setBizConfigId(biz.getId());
				bizConfigItem.setName(ResourceUtil.getString("form.business.menu.bizHomePage.label"));
				bizConfigItem.setFlowMenuType(0);
				bizConfigItem.setSourceType(Enums.SourceType.SOURCE_TYPE_BIZHOMEPAGE.getKey());
				bizConfigItem.setSourceId(1L);
				bizConfigItem.setFormAppmainId(-1L);
				bizConfigItem.setMenuId(UUIDLong.longUUID());
				// 989 is one below the starting sort value, placing the home page before every
				// configured item.
				bizConfigItem.setSortId(sort - 1);
				bizConfigItem.setMenuIcon("vp-Businessportal");
				list.add(bizConfigItem);
				PrivMenuBO menuBO = bizConfigItem.getPrivMenuBO();
				menuBO.setId(bizConfigItem.getMenuId());
				menuBO.setName(bizConfigItem.getName());
				menuBO.setParentId(parentId);
				menuBO.setUrl("/cap4/businessTemplateController.do?method=businessIndex&bussId=" + biz.getId());
				menuBO.setSortid(sort - 1);
				menuBO.setExt2("2");
				menuBO.setType(PrivMenuTypeEnums.businessCap4Menu.getKey());
				menuBO.setTarget("newWindow");
				bos.add(menuBO);
				menuBO.setIcon(bizConfigItem.getMenuIcon());
				if (bizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_CATG.getKey()) {
					parentId = menuBO.getId();
					menuBO.setParentId(biz.getMenuId());// 更新菜单parentId
				}
			}
			int j = bizConfigItemNameAry.length;
			for (int i = 0; i < j; i++) {
				CtpBizConfigItem bizConfigItem = new CtpBizConfigItem();
				bizConfigItem.setNewId();
				bizConfigItem.setBizConfigId(biz.getId());
				bizConfigItem.setName(bizConfigItemNameAry[i]);
				bizConfigItem.setFlowMenuType(Integer.parseInt(flowMenuTypeNameAry[i]));
				bizConfigItem.setSourceType(Integer.parseInt(sourceTypeAry[i]));
				bizConfigItem.setSourceId(Long.parseLong(sourceIdAry[i]));
				bizConfigItem.setFormAppmainId(Long.parseLong(formAppmainIdAry[i]));
				bizConfigItem.setMenuId(Long.parseLong(menuIdAry[i]));
				bizConfigItem.setSortId(sort);
				bizConfigItem.setMenuIcon(menuIconAry[i]);
				list.add(bizConfigItem);
				// This manager supplies the URL for the item's menu and the icon for the merged
				// menu.
				BusinessSourceTypeManager manager = BizUtil.getSourceTypeFromConfigItem(bizConfigItem);
				// isMerge lets only the first flow-query item under merging add the shared merged
				// menu. That menu takes the current sort value, and the item itself gets the next
				// one.
				if(biz.getBizMerge() == 1 && isMerge && bizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey() && bizConfigItem.getFlowMenuType() == 2){
					PrivMenuBO privMenuBO = new PrivMenuBO();
					privMenuBO.setId(UUIDLong.longUUID());
					privMenuBO.setName(biz.getBizMergeName());
					privMenuBO.setExt12(bizConfigItem.getSourceType());
					privMenuBO.setExt14(bizConfigItem.getFlowMenuType());
					privMenuBO.setExt17(0L);
					privMenuBO.setExt18(0L);
					privMenuBO.setExt13(bizConfigItem.getSortId());
					privMenuBO.setParentId(parentId);
					privMenuBO.setUrl(BizUtil.getAction(biz.getMenuId(), bizConfigItem.getFlowMenuType(), bizConfigItem.getSourceType(), 0L, 0L, biz.getName(), biz.getBizMergeName(), biz.getId()));
					privMenuBO.setSortid(sort);
					privMenuBO.setExt2("2");
					privMenuBO.setType(PrivMenuTypeEnums.businessCap4Menu.getKey());
					privMenuBO.setIcon(manager.getIcon());
					bos.add(privMenuBO);
					// Bumped so the item's own menu, built next, sorts after the merged menu.
					sort++;
					isMerge = false;
				}
				PrivMenuBO menuBO = bizConfigItem.getPrivMenuBO();
				menuBO.setId(bizConfigItem.getMenuId());
				menuBO.setName(bizConfigItem.getName());
				menuBO.setParentId(parentId);
				menuBO.setUrl(manager.getMenuURL(bizConfigItem, biz));
				menuBO.setSortid(sort);
				menuBO.setExt2("2");
				menuBO.setType(PrivMenuTypeEnums.businessCap4Menu.getKey());
				bos.add(menuBO);
				menuBO.setIcon(bizConfigItem.getMenuIcon());
				// For example, items [A catg, B, C catg, D] give A and C under the root, B under A
				// and D under C.
				if (bizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_CATG.getKey()) {
					parentId = menuBO.getId();
					menuBO.setParentId(biz.getMenuId());// 更新菜单parentId
				}
				sort++;
			}
		}
		// Replaces the whole menu list and item list on biz with the freshly built ones.
		biz.setMenuList(bos);
		biz.setItems(list);
	}

	/**
	 * Folds each map's "name" into the running result with a comma join. An empty list gives "".
	 */
	public static String formEditInfo(List<Map<String, Object>> checkFormEdit) {
		String formNames = "";
		for (Map<String, Object> map : checkFormEdit) {
			formNames = Strings.joinDelNull(",", new String[] { formNames, (String) map.get("name") });
		}
		return formNames;
	}

	/**
	 * Same folding over form ids. Each item must carry a non-null form id, because toString is
	 * called on it. A null or empty list gives "".
	 */
	public static String getFormIdsByBizItems(List<CapBizConfigItem> capBizConfigItems) {

		String formIds = "";
		if (Strings.isNotEmpty(capBizConfigItems)) {
			for (CapBizConfigItem capBizConfigItem : capBizConfigItems) {
				formIds = Strings.joinDelNull(",", new String[] { formIds, capBizConfigItem.getFormId().toString() });
			}
		}

		return formIds;
	}

	/**
	 * @param capBizConfigItems
	 * @param bizClearType :全部业务、主单、从表
	 * @return
	 */
	public static String getFormIdsByBizItemsAndType(List<CapBizConfigItem> capBizConfigItems, int bizClearType) {
		// clearAll short-circuits to every item's form id. Any other type keeps only forms found
		// in the cache whose form type equals bizClearType, and forms missing from the cache are
		// skipped.
		String formIds = "";
		if (Strings.isNotEmpty(capBizConfigItems)) {
			if (bizClearType == BizEnums.BizClearType.clearAll.getKey()) {
				return getFormIdsByBizItems(capBizConfigItems);
			}
			for (CapBizConfigItem capBizConfigItem : capBizConfigItems) {
			    Long formId = capBizConfigItem.getFormId();
			    FormBean formBean = cap4FormCacheManager.getForm(formId);
			    if (formBean != null && formBean.getFormType() == bizClearType) {
					formIds = Strings.joinDelNull(",", new String[] { formIds, capBizConfigItem.getFormId().toString() });
				}
			}
		}
		return formIds;
	}

	/**
	 * Gathers the enabled BusinessAuthorityManager beans from the context and sorts them with the
	 * shared ascending comparator, so the result order does not depend on the bean map's order.
	 */
	public static List<BusinessAuthorityManager> getSortedManagerList() {
		List<BusinessAuthorityManager> businessAuthorityManagerList = new ArrayList<BusinessAuthorityManager>();
		Map<String, BusinessAuthorityManager> managerMap = AppContext.getBeansOfType(BusinessAuthorityManager.class);
		if (!managerMap.isEmpty()) {
			for (Map.Entry<String, BusinessAuthorityManager> entry : managerMap.entrySet()) {
				BusinessAuthorityManager manager = entry.getValue();
				if (manager.isEnableUsed()) {
					businessAuthorityManagerList.add(manager);
				}
			}
		}
		Collections.sort(businessAuthorityManagerList, FormCollectionAscSortComparator.getInstance());
		return businessAuthorityManagerList;
	}

	/**
	 * Returns the first enabled manager whose id equals type, or null if none does. If several
	 * share an id, the bean map's iteration order decides which one is returned.
	 */
	public static BusinessAuthorityManager getBusinessAuthorityManager(int type) {
		List<BusinessAuthorityManager> businessAuthorityManagerList = new ArrayList<BusinessAuthorityManager>();
		Map<String, BusinessAuthorityManager> managerMap = AppContext.getBeansOfType(BusinessAuthorityManager.class);
		if (!managerMap.isEmpty()) {
			for (Map.Entry<String, BusinessAuthorityManager> entry : managerMap.entrySet()) {
				BusinessAuthorityManager manager = entry.getValue();
				if (manager.isEnableUsed() && manager.getId() == type) {
					return manager;
				}
			}
		}
		return null;
	}

	/**
	 * Converts each "type|id" entry of the authority into a row holding the report id, the ordinal
	 * of the org type named before "|", the numeric id and a sort number counting from 1. For
	 * example, "Member|5,Department|7" gives two rows numbered 1 and 2. An unknown type name makes
	 * valueOf throw. An empty authority returns the shared immutable empty list.
	 */
	public static List<Map<String, Object>> getReportAuth(FormAppBO fabo) {
		List<Map<String,Object>> authList = new ArrayList<Map<String,Object>>();
		if(Strings.isNotEmpty(fabo.getAuthId())){
		String[] authObj = fabo.getAuthId().split(",");
			int sort=1;
			for(String au:authObj){
				Map<String,Object> reportAuth = new HashMap<String,Object>();
				reportAuth.put("reportId", fabo.getSourceValue());
				String[] org = au.split("\\|");
				reportAuth.put("orgentType", OrgConstants.ORGENT_TYPE.valueOf(org[0]).ordinal());
				reportAuth.put("orgentId", Long.parseLong(org[1]));
				reportAuth.put("sortNum", sort++);
				authList.add(reportAuth);
			}
			return authList;
		} 
		return Collections.EMPTY_LIST;
	}

	/**
	 * For each BO carrying both a name and an id list, sorts the "type|id" entries, rejoins them
	 * and regenerates the display name from the sorted ids, so names and ids end up in the same
	 * order.
	 */
	public static void authSort(List<FormAppBO> formBoList) {
		if (CollectionUtils.isNotEmpty(formBoList)) {

			for (FormAppBO formAppBO : formBoList) {
				if (Strings.isNotEmpty(formAppBO.getAuthName()) && Strings.isNotEmpty(formAppBO.getAuthId())) {
					String[] authIdArray = formAppBO.getAuthId().split(",");
					// This is a plain string sort: "Department|3" comes before "Member|9", and
					// "Member|10" before "Member|9".
					Arrays.sort(authIdArray);
					String authIds = StringUtils.arrayToString(authIdArray, ",");
					formAppBO.setAuthName(Functions.showOrgEntities(authIds, (PageContext) null));
					formAppBO.setAuthId(authIds);
				}

			}

		}
	}

	/**
	 * Looks up report designs in the cap4biz category by config id and design id, with null ids
	 * sent as empty strings. It returns the first match, or null when nothing matches; any
	 * exception is logged and also turns into null.
	 */
	public static Map<String, Object> getReportInfoById(Long bizConfigId, Long desiginId) throws BusinessException {
		ReportApi reportApi = (ReportApi) AppContext.getBean("reportApi");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("category", ApplicationCategoryEnum.cap4biz.name());
		params.put("categoryId", bizConfigId == null ? "" : bizConfigId.toString());
		params.put("designId", desiginId == null ? "" : desiginId + "");
		try {
			List<Map<String, Object>> reportList = reportApi.findDesign(params);
			if (!Strings.isNotEmpty(reportList)) {
				return null;
			}
			return reportList.get(0);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * True when the menu list holds a business home page menu whose parent is the root menu of the
	 * business. Without a config or menus it is false.
	 */
	public static boolean isBizPage(BizConfigBean bizConfigBean) {
		if (bizConfigBean != null) {
			List<PrivMenuBO> privMenuBOList = bizConfigBean.getMenuList();
			if (Strings.isNotEmpty(privMenuBOList)) {
				for (PrivMenuBO privMenuBO : privMenuBOList) {
					if (privMenuBO.getExt12().equals(Enums.SourceType.SOURCE_TYPE_BIZHOMEPAGE.getKey()) && privMenuBO.getParentId().equals(bizConfigBean.getMenuId())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Adjusts portal navigation entries of type "5" for the business, keyed by its id as a string.
	 * When oldBiz had no home page and the new value turns it on, the entry is appended for the
	 * old sharers. When oldBiz had one and the new value turns it off, the entry is appended for
	 * added sharers and removed for dropped ones. When both have a home page, nothing is done
	 * here.
	 */
	public static void updateBizPortalInfo(CapBizConfig biz,BizConfigBean oldBiz) throws BusinessException {
		if(biz.getExtraAttr("bizIconType")!=null){
			//设置了图标类型时，不做门户导航处理。
			return ;
		}
		String newAuth = (String) biz.getExtraAttr("BIZ_AUTHORITY_VALUE");
		int newBizPage = 0;
		if (biz.getExtraAttr("BIZ_PAGE_VALUE") != null) {
			newBizPage = (int) biz.getExtraAttr("BIZ_PAGE_VALUE");
		}
		// oldBiz must be non-null here, since its authority value is read without a check.
		Set<Long> oldShareIds = BusinessUtil.getAuthIds(oldBiz.getAuthValue());
		Set<Long> newShareIds = BusinessUtil.getAuthIds(newAuth);
		PortalApi portalApi = (PortalApi) AppContext.getBean("portalApi");
		PortalNavBo portalNavBo = new PortalNavBo();
		portalNavBo.setId(biz.getId() + "");
		portalNavBo.setNavName(biz.getName());
		if (!BusinessUtil.isBizPage(oldBiz)) {
			if (newBizPage == 1) {
				if(Strings.isNotEmpty(oldShareIds)){
					portalApi.appendThirdPartyToMasterPortalNav("5", portalNavBo, new ArrayList<Long>(oldShareIds));
				}
			}
		} else {
			if (newBizPage == 1) {
				// 业务门户里面增量更新
			} else {
				List<Long> sharersAdded = Strings.getAddedCollection(oldShareIds,newShareIds);
				List<Long> sharersReduced = Strings.getReducedCollection(oldShareIds, newShareIds);
				if (Strings.isNotEmpty(sharersAdded)) {
					portalApi.appendThirdPartyToMasterPortalNav("5", portalNavBo, sharersAdded);
				}
				if (Strings.isNotEmpty(sharersReduced)) {
					portalApi.removeMasterPortalThirdPartyNav(biz.getId() + "", sharersReduced);
				}
			}
		}
	}
	
	/**
	 * Only a config with a home page has portal entries to remove. They are removed for every
	 * member in its authority, and a failure is logged instead of being thrown.
	 */
	public static void removeBizPortalInfo(BizConfigBean bizConfig) throws BusinessException {
		boolean bizPage = isBizPage(bizConfig);
		if(bizPage){
			Set<Long> memberList = getAuthIds(bizConfig.getAuthValue());
			if(Strings.isNotEmpty(memberList)){
				PortalApi portalApi = (PortalApi) AppContext.getBean("portalApi");
				try {
					portalApi.removeMasterPortalThirdPartyNav(bizConfig.getId() + "", new ArrayList<Long>(memberList));
				} catch (BusinessException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
	}

	public static String getUnzipFilePathSessionKey(Long userId, String path) {
		// The key depends on userId alone, so every path for one user maps to the same session
		// key, for example "appUnZipFile7" for user 7.
		return "appUnZipFile" + userId;
	}
	
	public static boolean isBindMplusAccount(){
		// Development environments and develop running mode count as bound without asking the
		// service. Otherwise the binding holds only when the corp info lookup returns a map, while
		// a missing bean or a failed call gives false.
		if(!SystemEnvironment.isDev() && !AppContext.isRunningModeDevelop()){
			MplusApi mplusApi = (MplusApi)AppContext.getBean("mplusApi");
			if(mplusApi != null){
				try{
					Map<String, String> map = mplusApi.getCorpInfo();
					if(map == null){
						return false;
					}else{
						return true;
					}
				}catch(BusinessException e){
					LOGGER.error("云联接口异常：",e);
				}
			}
			return false;
		} else{
			return true;
		}
	}
	
	public static List<BizConfigBean> getCloudBizList(){
		// Cloud apps are fetched only when the account is bound. Every other outcome, including a
		// logged failure, returns the immutable empty list.
		if(isBindMplusAccount()){
			CloudResourceManager cloudResourceManager = (CloudResourceManager)AppContext.getBean("cloudResourceManager");
			if(cloudResourceManager != null){
				try {
					return cloudResourceManager.getCloudApp();
				} catch (BusinessException e) {
					LOGGER.error("云联接口异常：",e);
				}
			}
		}
		return Collections.emptyList();
	}
}
