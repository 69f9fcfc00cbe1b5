/*
 * Static helper for business configuration. The static initializer fetches several managers from
 * the application context by name. It then indexes every BusinessSourceTypeManager bean by id, by
 * supported type code, by usability and under its base type, and every BizMenuAuthCheckInterface
 * bean by id. The lookup methods only read those maps after startup. Other methods filter cached
 * forms by owner or account, and walk template categories up to their roots into FormAppBO lists.
 * The rest build menu and section URLs from a source type or menu category, expand module
 * authorizations into member ids, and turn query and statistics designs from the report API into
 * FormAppBO lists.
 */
package com.rentedex.cap4.form.util;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BizMenuAuthCheckInterface;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.BusinessSourceTypeManager;
import com.rentedex.cap4.form.modules.business.CapBizConfigItemManager;
import com.rentedex.cap4.form.modules.business.CtpBizConfigItem;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.modules.component.FormCollectionAscSortComparator;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums.FormMenuCategory;
import com.rentedex.cap4.form.util.Enums.FormModuleAuthOrgType;
import com.rentedex.cap4.form.util.Enums.SourceType;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.report.engine.api.ReportConstants.DesignType;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Static-only helper. Every lookup map is filled once, when the class is first loaded.
 */
public class BizUtil {

	private static final Log LOGGER = CtpLogFactory.getLog(BizUtil.class);

	/**
	 * These manager fields are assigned only in the static initializer, and the methods below call
	 * them directly.
	 */
	private static OrgManager orgManager;

	private static CAP4FormCacheManager cap4FormCacheManager;

	private static TemplateManager templateManager;

	private static BusinessManager businessManager4;

	private static CAP4FormManager cap4FormManager;

	private static CapBizConfigItemManager capBizConfigItemManager;

	//存放全部BusinessSourceTypeManager
	private static Map<String, BusinessSourceTypeManager> sourceTypeMap = new LinkedHashMap<String, BusinessSourceTypeManager>();

	//根据code存放BusinessSourceTypeManager
	private static Map<String, BusinessSourceTypeManager> sourceTypeMap4code = new LinkedHashMap<String, BusinessSourceTypeManager>();

	//存放所有canUse的BusinessSourceTypeManager
	private static Map<String, BusinessSourceTypeManager> sourceTypeMap4CanUse = new LinkedHashMap<String, BusinessSourceTypeManager>();

	//存放子BusinessSourceTypeManager集合
	//key=基类的id，value=子类集合（根据获取顺序排序）
	private static Map<String, List<BusinessSourceTypeManager>> subSourceTypeMap = new LinkedHashMap<String, List<BusinessSourceTypeManager>>();

	//存放BizMenuAuthCheckInterface的Map，根据id存放
	private static Map<String, BizMenuAuthCheckInterface> menuAuthCheckMap = new LinkedHashMap<String, BizMenuAuthCheckInterface>();

	static {
		// The managers are assigned before init and initMenuAuthCheckMap run. The block runs once,
		// on first use of BizUtil, so it reads whatever the application context holds at that
		// moment.
		orgManager = (OrgManager) AppContext.getBean("orgManager");
		cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
		templateManager = (TemplateManager) AppContext.getBean("templateManager");
		businessManager4 = (BusinessManager) AppContext.getBean("businessManager4");
		cap4FormManager = (CAP4FormManager) AppContext.getBean("cap4FormManager");
		capBizConfigItemManager = (CapBizConfigItemManager) AppContext.getBean("capBizConfigItemManager");
		// init fills the four source type maps; initMenuAuthCheckMap fills the auth check map.
		init();
		initMenuAuthCheckMap();
	}

	private BizUtil() {}

	private static void init() {
		// Once sourceTypeMap has any entry, a second call returns without rescanning, so the other
		// maps are not appended to twice.
		if (!sourceTypeMap.isEmpty()) {
			return;
		}

		// The returned map is keyed by bean name, but the maps here are keyed by getId. Two beans
		// with the same id keep only the one read last.
		Map<String, BusinessSourceTypeManager> sourceTypes = AppContext.getBeansOfType(BusinessSourceTypeManager.class);
		for (Entry<String, BusinessSourceTypeManager> et : sourceTypes.entrySet()) {
			sourceTypeMap.put(et.getValue().getId(), et.getValue());

			// sourceTypeMap4CanUse keeps the same insertion order as sourceTypeMap;
			// getCanUseSourceTypeList walks it in that order before sorting.
			if (et.getValue().canUse()) {
				sourceTypeMap4CanUse.put(et.getValue().getId(), et.getValue());
			}

			//不是基类，有基类
			if (!et.getValue().isBaseSourceType()) {
				// A subtype whose base id is blank is not listed under any base.
				String baseId = et.getValue().getBaseSourceTypeId();
				if (Strings.isNotBlank(baseId)) {
					// Creates the list for the first subtype of a base and appends later ones in
					// bean iteration order. getBaseSourceSupportedTypeCodeContainSubType joins
					// codes in this order.
					List<BusinessSourceTypeManager> tempList = subSourceTypeMap.get(baseId);
					if (tempList == null) {
						tempList = new ArrayList<BusinessSourceTypeManager>();
					}

					tempList.add(et.getValue());
					subSourceTypeMap.put(baseId, tempList);
				}
			}

			//type code
			if (Strings.isNotBlank(et.getValue().getSupportedTypeCode())) {
				// Each comma-separated code maps to this bean, so "1,2" registers under "1" and
				// "2". Codes are used exactly as split, without trimming. When two beans share a
				// code, the one read last wins.
				String[] codes = et.getValue().getSupportedTypeCode().split(",");
				for (String code : codes) {
					sourceTypeMap4code.put(code, et.getValue());
				}
			}
		}
	}

	private static void initMenuAuthCheckMap() {
		// Keyed by getId of each bean; a repeated id keeps the bean read last.
		Map<String, BizMenuAuthCheckInterface> map = AppContext.getBeansOfType(BizMenuAuthCheckInterface.class);
		for (Entry<String, BizMenuAuthCheckInterface> entry : map.entrySet()) {
			menuAuthCheckMap.put(entry.getValue().getId(), entry.getValue());
		}
	}

	/**
	 * Returns null for an id that no bean registered.
	 */
	public static BizMenuAuthCheckInterface getMenuAuthCheck(String authId) {
		return menuAuthCheckMap.get(authId);
	}

	/**
	 * Checks in order: a role name starting with bizMap_ gives "bizMap". Otherwise a role id that
	 * businessManager4 accepts as a business config menu gives "formBiz". Otherwise the id is the
	 * text before the first underscore. roleId is used only for the second check.
	 */
	public static String getMenuAuthCheckId(Long roleId, V3xOrgRole orgRole) throws BusinessException {
		String name = orgRole.getName();

		//业务地图角色
		if (name.startsWith("bizMap_")) {
			return "bizMap";
		} else if (businessManager4.checkBizConfigMenuId(roleId)) {
			//业务配置菜单角色
			return "formBiz";
		}

		//格式：前面为模块id+_角色id，角色id必须是唯一的
		//此次取模块id后面就全是角色id
		if (!name.contains("_")) {
			// A name without an underscore yields an empty string after this warning, and
			// getMenuAuthCheck then finds no entry unless a bean registered that id.
			LOGGER.warn("角色的名称不符合指定规则！角色名称：" + name);
			return "";
		}

		// Cuts at the first underscore, so "doc_12_3" yields "doc".
		return name.substring(0, name.indexOf("_"));
	}

	public static BusinessSourceTypeManager getSourceTypeById(String id) {
		// Returns null for an unknown id.
		return sourceTypeMap.get(id);
	}

	public static BusinessSourceTypeManager getSourceTypeByCode(String code) {
		// Keys are the individual codes split in init; returns null for an unknown code.
		return sourceTypeMap4code.get(code);
	}

	public static List<BusinessSourceTypeManager> getCanUseSourceTypeList() {
		// Public callers get only base types.
		return getCanUseSourceTypeList(true);
	}

	/**
	 * 从已有的实现中，取可以使用的，种类别，按顺序取
	 * @param onlyBaseType 是否只取基类
	 * @return
	 */
	private static List<BusinessSourceTypeManager> getCanUseSourceTypeList(boolean onlyBaseType) {
		// Walks usable types in registration order, skipping subtypes when onlyBaseType is true.
		// The ids secondMenuCatg, doc and infomation are skipped in either mode.
		List<BusinessSourceTypeManager> list = new ArrayList<BusinessSourceTypeManager>();
		for (Entry<String, BusinessSourceTypeManager> et : sourceTypeMap4CanUse.entrySet()) {
			//只取基类时过滤掉非基类
			if ((onlyBaseType && !et.getValue().isBaseSourceType())
					//第二业务菜单、文档、信息不列出
					|| "secondMenuCatg".equals(et.getKey()) || "doc".equals(et.getKey())
					|| "infomation".equals(et.getKey())) {
				continue;
			}

			list.add(et.getValue());
		}

		// Sorts in place, so the final order comes from FormCollectionAscSortComparator, not from
		// registration order.
		Collections.sort(list, FormCollectionAscSortComparator.getInstance());

		return list;
	}

	/**
	 * 取得基类对应的SupportedTypeCode，是自己和子类的全部
	 * @param baseTypeId
	 * @return
	 */
	public static String getBaseSourceSupportedTypeCodeContainSubType(String baseTypeId) {
		// Starts from the base type's own codes. An id missing from sourceTypeMap makes
		// getSourceTypeById return null, and this line then throws NullPointerException.
		StringBuilder sb = new StringBuilder(BizUtil.getSourceTypeById(baseTypeId).getSupportedTypeCode());
		List<BusinessSourceTypeManager> list = BizUtil.getSubSourceTypeByBaseTypeId(baseTypeId);
		// Adds a comma, then each subtype's codes with a trailing comma, then drops the last
		// comma. Example: base "1" with subtypes "2" and "3,4" gives "1,2,3,4".
		if (Strings.isNotEmpty(list)) {
			sb.append(",");
			for (BusinessSourceTypeManager sourceType : list) {
				sb.append(sourceType.getSupportedTypeCode()).append(",");
			}
			sb.setLength(sb.length() - 1);
		}

		return sb.toString();
	}

	public static List<BusinessSourceTypeManager> getSubSourceTypeByBaseTypeId(String baseTypeId) {
		// subSourceTypeMap only holds bases with at least one subtype, so this is null for a base
		// without subtypes.
		return subSourceTypeMap.get(baseTypeId);
	}

	public static BusinessSourceTypeManager getSourceTypeFromConfigItem(CtpBizConfigItem item) {
		// Appending an empty string turns the source type into text, e.g. 3 becomes "3", the key
		// form used by sourceTypeMap4code.
		return getSourceTypeByCode(item.getSourceType() + "");
	}


	/**
	 * 递归，从最终模板分类中向上追取。
	 * @param catgMap 可能是子类
	 * @param list 从最后一级向上追取
	 * @param catgMapAll 已收集的全部模板分类
	 */
	public static void getCategoryBO(Map<String, CtpTemplateCategory> catgMap, List<FormAppBO> list,
			Map<String, CtpTemplateCategory> catgMapAll) throws BusinessException {
		// tempMap gathers, by name, the parents found in this round that catgMapAll does not yet
		// hold; they become the input of the next round.
		Map<String, CtpTemplateCategory> tempMap = new HashMap<String, CtpTemplateCategory>();
		for (Entry<String, CtpTemplateCategory> et : catgMap.entrySet()) {
			CtpTemplateCategory category = et.getValue();

			FormAppBO bo = new FormAppBO();
			//没有父类或父类为表单相关分类 或 协同相关分类
			if (category.getParentId() == null || ModuleType.form.getKey() == category.getParentId()
					|| ModuleType.collaboration.getKey() == category.getParentId()) {
				// Categories with no parent, or whose parent id is the form or collaboration
				// module key, hang directly under the form module key.
				bo.setCategoryId(ModuleType.form.getKey() + "");
			} else {
				// The parent is read from the template manager by id, not from catgMap.
				CtpTemplateCategory parentCategory = templateManager.getCtpTemplateCategory(category.getParentId());

				if (parentCategory != null) {
					//尚未收集的上级分类，下一轮递归处理
					if (!catgMapAll.containsKey(parentCategory.getName())) {
						tempMap.put(parentCategory.getName(), parentCategory);
					}

					// Children link to their parent by category name, matching the id set below.
					bo.setCategoryId(parentCategory.getName());
				} else {
					//parentCategory已经被删除
					bo.setCategoryId(ModuleType.form.getKey() + "");
				}
			}

			// The id is the category name. The display name looks that name up as a resource key.
			bo.setId(category.getName());
			bo.setName(ResourceUtil.getString(category.getName()));
			bo.setSourceType(SourceType.SOURCE_TYPE_PARENT.getKey());
			bo.setSourceValue(category.getId());
			// Each round inserts at index 0, so parents found later land before their children.
			// Example: leaf C under B under root-level A gives C in round one, B in round two and
			// A in round three, leaving A, B, C.
			list.add(0, bo);//插入最前，上级分类排在前面
		}

		// The recursion stops when a round finds no new parents.
		if (!tempMap.isEmpty()) {
			// Merged before recursing, so the next round's containsKey check already sees these
			// parents.
			catgMapAll.putAll(tempMap);//存放到全部
			getCategoryBO(tempMap, list, catgMapAll);
		}
	}

	/**
	 * 取可以编辑的业务表单
	 * @param inputUser 取的范围，user是所属单位
	 * @param accountId 不为空时，表示取该单位下面的
	 * @param isAll 是否查全部单位
	 * @param containCurrentForm 是否包含当前操作的表单
	 * @return
	 * @throws BusinessException
	 */
	public static List<FormBean> getFormBeanList(User inputUser, Long accountId, boolean isAll,
			boolean containCurrentForm) throws BusinessException {
		User user = inputUser;

		// A null user falls back to the current login user.
		if (user == null) {
			user = AppContext.getCurrentUser();
		}

		Long accId = accountId;
		// A null accountId falls back to the user's login account. accId is only read when isAll
		// is true.
		if (accId == null) {
			accId = user.getLoginAccount();
		}

		List<FormBean> list = new ArrayList<FormBean>();
		// Walks every cached form and skips those the cache reports as not enabled.
		List<FormBean> formList = cap4FormCacheManager.getFormList();
		for (FormBean formBean : formList) {
			if (!cap4FormCacheManager.isEnabled(formBean.getId())) {
				continue;
			}

			if (isAll) {
				// With isAll, a form is kept when its owner belongs to accId's account. Forms
				// whose owner is not found are skipped.
				V3xOrgMember member = orgManager.getMemberById(formBean.getOwnerId());
				if (member == null || !member.getOrgAccountId().equals(accId)) {
					continue;
				}

				list.add(formBean);
			} else if (formBean.getOwnerId() == user.getId().longValue()) {
				list.add(formBean);
			}
		}

		return list;
	}

	/**
	 * 取关联的表单
	 * @param user 为空时，取当前登陆用户当前单位
	 * @param isAll 是否查全部单位
	 * @return
	 * @throws BusinessException
	 */
	public static List<FormBean> getFormBeanList(User user, boolean isAll) throws BusinessException {
		// Passes a null accountId, so the account comes from the user's login account.
		return getFormBeanList(user, null, isAll, false);
	}

	public static List<FormBean> getFormBeanListByBizId(User inputUser, boolean isAll, Long bizId)
			throws BusinessException {
		User user = inputUser;
		if (user == null) {
			user = AppContext.getCurrentUser();
		}

		// Unlike the overload above, the account is always the user's login account.
		Long accId = user.getLoginAccount();

		List<FormBean> list = new ArrayList<FormBean>();
		// Forms come from the config items of bizId rather than the whole cache. A form listed by
		// two items is added twice.
		List<CapBizConfigItem> formList = capBizConfigItemManager.findByBizId(bizId);

		for (CapBizConfigItem capBizConfigItem : formList) {
			FormBean formBean = cap4FormCacheManager.getForm(capBizConfigItem.getFormId());

			// Items whose form is not in the cache, or is not enabled, are skipped. The owner and
			// account filter then matches getFormBeanList.
			if (formBean != null && cap4FormCacheManager.isEnabled(formBean.getId())) {
				if (isAll) {
					V3xOrgMember member = orgManager.getMemberById(formBean.getOwnerId());
					if (member == null || !member.getOrgAccountId().equals(accId)) {
						continue;
					}

					list.add(formBean);
				} else if (formBean.getOwnerId() == user.getId().longValue()) {
					list.add(formBean);
				}
			}
		}

		return list;
	}

	public static List<FormBean> getFormBeanList(Long categoryId, List<FormBean> formList) {
		List<FormBean> list = new ArrayList<FormBean>();
		for (FormBean formBean : formList) {
			// Keeps forms of the given category, in input order. A null categoryId throws
			// NullPointerException when unboxed.
			if (formBean.getCategoryId() != categoryId.longValue()) {
				continue;
			}

			list.add(formBean);
		}

		return list;
	}

	public static boolean searchByCatg(String catgId, Long catg) throws BusinessException {
		// A non-numeric catgId throws NumberFormatException.
		Long catgS = Long.parseLong(catgId);
		return searchByCatg(catgS, catg);
	}

	/**
	 * 判断两个分类的名称是否相同
	 * @param catgId 需要判断的分类
	 * @param catg 比较的分类
	 * @return
	 * @throws BusinessException
	 */
	private static boolean searchByCatg(Long catgId, Long catg) throws BusinessException {
		// Compares category names, not ids, so two different categories with the same name count
		// as a match.
		CtpTemplateCategory categoryS = templateManager.getCtpTemplateCategory(catgId);
		CtpTemplateCategory category = templateManager.getCtpTemplateCategory(catg);

		return categoryS.getName().equals(category.getName());
	}

	public static String getAction(Long menuId, Integer menuType, int sourceTypeInt, Long sourceId, Long formId,
			String name1, String name2, Long bizId) {
		// The int key is turned into a SourceType, which picks the switch branch below.
		SourceType sourceType = SourceType.getEnumByKey(sourceTypeInt);

		String menuName1 = name1;
		String menuName2 = name2;
		try {
			// Both menu names are URL-encoded with the system default charset from FormCharset. If
			// the charset is unsupported, the error is logged and the raw names are used.
			menuName1 = URLEncoder.encode(menuName1, FormCharset.getInstance().getSystemDefaultCharset());
			menuName2 = URLEncoder.encode(menuName2, FormCharset.getInstance().getSystemDefaultCharset());
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(e.getMessage(), e);
		}

		// Stays empty for source types without a case, and for flow templates whose menuType is
		// neither 1 nor 2.
		String action = "";

		switch (sourceType) {
		case SOURCE_TYPE_FLOWTEMPLATE:
			// menuType is unboxed here, so a null menuType throws NullPointerException on flow
			// templates. 1 gives the new-collaboration URL; 2 gives the business list URL.
			if (menuType == 1) {
				//新建url
				action = "/collaboration/collaboration.do?method=newColl&from=bizconfig&firstName=" + menuName1
						+ "&secondName=" + menuName2 + "&menuId=" + menuId + "&templateId=" + sourceId;
			} else if (menuType == 2) {
				//代办url
				action = "/form/business.do?method=listBizColList&srcFrom=bizconfig&firstName=" + menuName1
						+ "&secondName=" + menuName2 + "&menuId=" + menuId + "&templeteId=" + sourceId;
			}

			break;
		case SOURCE_TYPE_INFOMANAGE:
			// Appends the current time in milliseconds as tag, so the URL differs from call to
			// call.
			action = "/cap4/businessTemplateController.do?method=capUnflowList&srcFrom=bizconfig&businessId=" + bizId
					+ "&moduleId=" + sourceId + "&formId=" + formId + "&type=baseInfo" + "&tag="
					+ new Date().getTime();
			break;
		case SOURCE_TYPE_BASEDATA:
			action = "/form/formData.do?method=getFormMasterDataList&srcFrom=bizconfig&firstName=" + menuName1
					+ "&secondName=" + menuName2 + "&formId=" + formId + "&formTemplateId=" + sourceId + "&type="
					+ "baseInfo";
			break;
		case SOURCE_TYPE_QUERY:
			// Query and statistics URLs differ only in designType; both pass the design id and the
			// business id.
			action = "/report4Result.do?method=showResult&designType=QUERY&designId=" + sourceId + "&businessId="
					+ bizId;
			break;
		case SOURCE_TYPE_REPORT:
			action = "/report4Result.do?method=showResult&designType=STATISTICS&designId=" + sourceId + "&businessId="
					+ bizId;
			break;
		case SOURCE_TYPE_DOCUMENT:
			action = "/doc.do?method=docHomepageIndex&srcFrom=bizconfig&firstName=" + menuName1 + "&secondName="
					+ menuName2 + "&docResId=" + sourceId;
			break;
		case SOURCE_TYPE_ADMIN_BUL:
		case SOURCE_TYPE_GROUP_BUL:
			// Admin and group variants of bulletins, news, boards and inquiries share one URL
			// each, keyed by sourceId.
			action = "/bulData.do?method=bulIndex&typeId=" + sourceId;
			break;
		case SOURCE_TYPE_ADMIN_NEWS:
		case SOURCE_TYPE_GROUP_NEWS:
			action = "/newsData.do?method=newsIndex&boardId=" + sourceId;
			break;
		case SOURCE_TYPE_ADMIN_BBS:
		case SOURCE_TYPE_GROUP_BBS:
			action = "/bbs.do?method=bbsIndex&boardId=" + sourceId;
			break;
		case SOURCE_TYPE_ADMIN_INQUIRY:
		case SOURCE_TYPE_GROUP_INQUIRY:
			action = "/inquiryData.do?method=inquiryBoardIndex&boardId=" + sourceId;
			break;
		case SOURCE_TYPE_SEEYONREPORT:
			action = "/rentedexReport/rentedexReportController.do?method=redirectRentedexReport&templateId=" + sourceId
					+ "&openFrom=biz";
			break;
		case SOURCE_TYPE_BIZMAP:
			action = "/form/bizMap.do?method=viewBizMap&srcFrom=bizconfig&mapId=" + sourceId;
			break;
		case SOURCE_TYPE_BIZHOMEPAGE:
			// The business homepage URL uses bizId only, not sourceId.
			action = "/cap4/businessTemplateController.do?method=businessIndex&bussId=" + bizId;
			break;
		}

		return action;
	}

	/**
	 * 合成栏目连接
	 * @param sectionId
	 * @param category
	 * @param menuId
	 * @param templateIds
	 * @return
	 */
	public static String getAction4Section(Long sectionId, FormMenuCategory category, String menuId,
			String templateIds) {
		// Categories without a case return an empty string. FORM_MENU_NEW puts menuId into
		// templateId, while every other case uses sectionId.
		String url = "";

		switch (category) {
		case FORM_MENU_FORMQUERY:
			url = "/form/formSection.do?method=formSearch&srcFrom=formsection&sectionId=" + sectionId;
			break;
		case FORM_MENU_FORMSTAT:
			url = "/form/formSection.do?method=formStatistics&srcFrom=formsection&sectionId=" + sectionId;
			break;
		case FORM_MENU_INFOCENTER:
			url = "/form/formSection.do?method=messageCenter&sectionId=" + sectionId + "&type=flow&column=Pending";
			break;
		case FORM_MENU_LISTDONE:
			url = "/form/formSection.do?method=getColUrl&type=listDone&sectionId=" + sectionId;
			break;
		case FORM_MENU_LISTPEND:
			url = "/form/formSection.do?method=getColUrl&type=listPending&sectionId=" + sectionId;
			break;
		case FORM_MENU_LISTSEND:
			url = "/form/formSection.do?method=getColUrl&type=listSent&sectionId=" + sectionId;
			break;
		case FORM_MENU_LISTSUPERVISE:
			url = "/form/formSection.do?method=getColUrl&type=listSupervise&sectionId=" + sectionId;
			break;
		case FORM_MENU_NEW:
			url = "/collaboration/collaboration.do?method=newColl&templateId=" + menuId;
			break;
		case FORM_MENU_WAITSEND:
			url = "/form/formSection.do?method=getColUrl&type=listWaitSend&sectionId=" + sectionId;
			break;
		}

		return url;
	}

	//url包含下面内容，表示系统定义
	private static final String URL_NEW_AFFAIRS = "/collaboration.do?method=newColl";

	/**
	 * These substrings are tested by getCategoryNum in a fixed order; a URL is matched by
	 * containment, not equality.
	 */
	private static final String URL_TO_SEND_AFFAIRS = "/collaboration.do?method=collaborationFrame&from=WaitSend";

	private static final String URL_SENT_AFFAIRS = "/collaboration.do?method=collaborationFrame&from=Sent";

	private static final String URL_TO_DEAL_AFFAIRS = "/collaboration.do?method=collaborationFrame&from=Pending";

	private static final String URL_DEALT_AFFAIRS = "/collaboration.do?method=collaborationFrame&from=Done";

	private static final String URL_SUPERWISE_AFFAIRS = "/colSupervise.do?method=mainEntry&status=0";

	private static final String URL_FORM_QUERY = "/formquery.do?method=formQueryShow";

	private static final String URL_FORM_STATISTIC = "/formreport.do?method=formReportShow";

	private static final String URL_INFO_CENTER = "/formBizConfig.do?method=enterManagerCenter";

	/**
	 * 取系统类的分类
	 * @param actionUrl
	 * @return
	 */
	public static FormMenuCategory getCategoryNum(String actionUrl) {
		// Null when no pattern matches. The first matching pattern wins, so
		// "/app/collaboration.do?method=collaborationFrame&from=Sent" maps to FORM_MENU_LISTSEND.
		// A null actionUrl throws NullPointerException.
		FormMenuCategory result = null;

		if (actionUrl.contains(URL_NEW_AFFAIRS)) {
			result = FormMenuCategory.FORM_MENU_NEW;
		} else if (actionUrl.contains(URL_TO_SEND_AFFAIRS)) {
			result = FormMenuCategory.FORM_MENU_WAITSEND;
		} else if (actionUrl.contains(URL_SENT_AFFAIRS)) {
			result = FormMenuCategory.FORM_MENU_LISTSEND;
		} else if (actionUrl.contains(URL_TO_DEAL_AFFAIRS)) {
			result = FormMenuCategory.FORM_MENU_LISTPEND;
		} else if (actionUrl.contains(URL_DEALT_AFFAIRS)) {
			result = FormMenuCategory.FORM_MENU_LISTDONE;
		} else if (actionUrl.contains(URL_SUPERWISE_AFFAIRS)) {
			result = FormMenuCategory.FORM_MENU_LISTSUPERVISE;
		} else if (actionUrl.contains(URL_FORM_QUERY)) {
			result = FormMenuCategory.FORM_MENU_FORMQUERY;
		} else if (actionUrl.contains(URL_FORM_STATISTIC)) {
			result = FormMenuCategory.FORM_MENU_FORMSTAT;
		} else if (actionUrl.contains(URL_INFO_CENTER)) {
			result = FormMenuCategory.FORM_MENU_INFOCENTER;
		}

		return result;
	}

	/**
	 * 取模块授权对应人员集合
	 * @param auths
	 * @param orgManager
	 * @return
	 */
	private static List<V3xOrgMember> getMembersByAuth(List<FormModuleAuth> auths, OrgManager orgManager)
			throws BusinessException {
		// Account, Department and Team authorizations add whole member lists. A Member
		// authorization adds the single member found, which may be null. The result can hold
		// duplicates.
		List<V3xOrgMember> results = new ArrayList<V3xOrgMember>();

		List<V3xOrgMember> members = null;
		for (FormModuleAuth formModuleAuth : auths) {
			FormModuleAuthOrgType moduleAuth = FormModuleAuthOrgType
					.getFormModuleAuthOrgTypeByKey(formModuleAuth.getOrgType());

			switch (moduleAuth) {
			case Account:
				members = orgManager.getAllMembers(formModuleAuth.getOrgId());
				break;
			case Department:
				members = orgManager.getMembersByDepartment(formModuleAuth.getOrgId(), false);
				break;
			case Team:
				members = orgManager.getMembersByTeam(formModuleAuth.getOrgId());
				break;
			case Member:
				results.add(orgManager.getMemberById(formModuleAuth.getOrgId()));
				break;
			}

			if (Strings.isNotEmpty(members)) {
				results.addAll(members);
			}
		}

		return results;
	}

	public static Set<Long> getMembersIdByAuth(List<FormModuleAuth> auths, OrgManager orgManager)
			throws BusinessException {
		// The set collapses members reached through several authorizations into one id each.
		Set<Long> ids = new HashSet<Long>();

		List<V3xOrgMember> members = getMembersByAuth(auths, orgManager);
		for (V3xOrgMember v3xOrgMember : members) {
			// Skips null entries, such as a Member authorization whose member is not found.
			if (v3xOrgMember == null) {
				continue;
			}

			ids.add(v3xOrgMember.getId());
		}

		return ids;
	}

	/**
	 * 取查询模板，转换成业务生成器的显示对象
	 * @param user
	 * @param conditionType
	 * @param conditionValue
	 * @return
	 */
	public static List<FormAppBO> getFormAppBo4Query(User user, String conditionType, String conditionValue,
			boolean isAll, boolean containCurrentForm, Long bizId) throws BusinessException {
		List<FormAppBO> list = new ArrayList<FormAppBO>();

		//先构造模板根节点
		BizConfigBean bizConfigBean = null;
		// A root node is built only when bizId is given. Its id is the business config id and its
		// title is the config's name.
		if (bizId != null) {
			bizConfigBean = businessManager4.findBizConfigById(bizId);
			FormAppBO root = new FormAppBO();

			root.setId(String.valueOf(bizConfigBean.getId()));
			root.setName("查询模板");
			root.setTitle(bizConfigBean.getName());
			root.setSourceType(SourceType.SOURCE_TYPE_PARENT.getKey());

			list.add(root);
		}

		// The report API is fetched from the context on every call.
		ReportApi reportApi = (ReportApi) AppContext.getBean("reportApi");
		Map<String, Object> params = new HashMap<String, Object>();
		// The search filters on the cap4biz category, on the business id or an empty string when
		// there is none, and on QUERY designs.
		params.put("category", ApplicationCategoryEnum.cap4biz.name());
		params.put("categoryId", bizId == null ? "" : bizId.toString());
		params.put("designType", DesignType.QUERY.name());
		// A title filter is added only when conditionType is "subject".
		if (Strings.isNotBlank(conditionType) && "subject".equals(conditionType)) {
			params.put("title_like", conditionValue);
		}
		List<Map<String, Object>> reportList = reportApi.findDesignWithoutAuth(params);
		for (Map<String, Object> map : reportList) {
			FormAppBO bo = new FormAppBO();
			bo.setId(String.valueOf(map.get("designId")));
			bo.setTitle(String.valueOf(map.get("title")));
			bo.setName(String.valueOf(map.get("title")));
			// With a bizId, every design points at the root node's id. Without one, the report's
			// own categoryId is kept.
			bo.setCategoryId(bizConfigBean != null ? String.valueOf(bizConfigBean.getId())
					: String.valueOf(map.get("categoryId")));//如果有业务配置id，把report的categoryId设置为业务模板id
			bo.setSourceType(SourceType.SOURCE_TYPE_QUERY.getKey());
			// The design id is used both as the string id and, cast to Long, as the source value.
			bo.setSourceValue((Long) map.get("designId"));
			list.add(bo);
		}

		return list;
	}

	public static List<FormAppBO> getFormAppBo4Report(User user, Long accountId, boolean isAll, String conditionType,
			String conditionValue, String layoutType, boolean containCurrentForm, Long bizId)
			throws BusinessException {
		List<FormAppBO> list = new ArrayList<FormAppBO>();

		//先构造模板根节点
		BizConfigBean bizConfigBean = null;
		// Same flow as getFormAppBo4Query, but the root is labelled as a statistics template.
		if (bizId != null) {
			bizConfigBean = businessManager4.findBizConfigById(bizId);
			FormAppBO root = new FormAppBO();

			root.setId(bizConfigBean.getId().toString());
			root.setName("统计模板");
			root.setTitle(bizConfigBean.getName());
			root.setSourceType(SourceType.SOURCE_TYPE_PARENT.getKey());

			list.add(root);
		}

		ReportApi reportApi = (ReportApi) AppContext.getBean("reportApi");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("category", ApplicationCategoryEnum.cap4biz.name());
		params.put("categoryId", bizId == null ? "" : bizId.toString());
		// Three statistics design types are searched, and the results carry SOURCE_TYPE_REPORT
		// instead of SOURCE_TYPE_QUERY.
		params.put("designTypeList", new String[] { DesignType.STATISTICS.name(), DesignType.MULTSTATS.name(),
				DesignType.SCHEDULEDSTATS.name() });
		if (Strings.isNotBlank(conditionType) && "subject".equals(conditionType)) {
			params.put("title_like", conditionValue);
		}
		List<Map<String, Object>> reportList = reportApi.findDesignWithoutAuth(params);
		for (Map<String, Object> map : reportList) {
			FormAppBO bo = new FormAppBO();
			bo.setId(String.valueOf(map.get("designId")));
			bo.setTitle(String.valueOf(map.get("title")));
			bo.setName(String.valueOf(map.get("title")));
			bo.setCategoryId(bizConfigBean != null ? String.valueOf(bizConfigBean.getId())
					: String.valueOf(map.get("categoryId")));//如果有业务配置id，把report的categoryId设置为业务模板id
			bo.setSourceType(SourceType.SOURCE_TYPE_REPORT.getKey());
			bo.setSourceValue((Long) map.get("designId"));
			list.add(bo);
		}

		return list;
	}
}
