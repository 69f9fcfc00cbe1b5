/*
 * Source type "formApp" builds the list of form applications that can be bound to a menu. The list
 * starts with one heading entry: a parent entry naming a business configuration when a config id
 * comes with the businessCap4 app type, and a root form-template entry otherwise. Entries from
 * every source type registered under this id are appended after it, and then categories are
 * resolved. A static catgMap shared by all instances is reset on each call. The build runs under a
 * lock on the class.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 绑定应用数据
 */
public class MutiBusinessSourceType4BindApp extends MutiBusinessSourceType {
	/**
	 * Static, so all instances share it; it is keyed by category name, so two categories with the
	 * same name keep only the last one.
	 */
	private static Map<String, CtpTemplateCategory> catgMap = new HashMap<String, CtpTemplateCategory>();
	@Override
	public String getId() {
		return "formApp";
	}

	@Override
	public String getName() {
		return ResourceUtil.getString("form.bizconfig.link.label.form");
	}

	@Override
	public String getSupportedTypeCode() {
		return "";
	}

	@Override
	public String getSupportedSearchType() {
		return "2";
	}

	@Override
	public String getIcon() {
		return "common_second_0.png";
	}

	@Override
	public List<MutiFormAppBO> getFormAppBOList(User user, String conditionType, String conditionValue,
			boolean isAll, Long bizConfigId, int appType) throws BusinessException {
		List<MutiFormAppBO> list = new ArrayList<MutiFormAppBO>();
		// The lock covers the reset, the sub-type calls and getCategoryBO, so one call cannot
		// replace catgMap in the middle of another call's build.
		synchronized (MutiBusinessSourceType4BindApp.class) {
		catgMap = new HashMap<>();
		MutiFormAppBO formAppObject = new MutiFormAppBO();
		// The parent heading needs both a config id and an app type equal to the businessCap4 key;
		// if either is missing, the root heading is used.
		if(bizConfigId!=null && MutiBusinessEnums.MutiAppType.businessCap4.getKey()==appType) {
			// The config id must exist, because its id and name are read at once.
			BizConfigBean bizConfigBean = this.getBusinessManager4().findBizConfigById(bizConfigId);
			formAppObject.setId(bizConfigBean.getId().toString());
			formAppObject.setName(ResourceUtil.getString("formsection.config.template.label"));
			formAppObject.setTitle(bizConfigBean.getName());
			formAppObject.setSourceType(Enums.SourceType.SOURCE_TYPE_PARENT.getKey());
		}else {
			formAppObject.setName(ResourceUtil.getString("formsection.config.template.label"));
			// The root heading's id is the form module key turned into text.
			formAppObject.setId(ModuleType.form.getKey()+"");
			formAppObject.setSourceType(Enums.SourceType.SOURCE_TYPE_ROOT.getKey());
			formAppObject.setTitle(ResourceUtil.getString("formsection.config.template.label"));	
		}
		list.add(formAppObject);

		// Sub source types are found by this type's id, and each one receives the same arguments
		// unchanged.
		List<MutiBusinessSourceTypeManager> sourceTypes = MutiBusinessSourceTypeUtil.getSubSourceTypeByBaseTypeId(getId());
		for (MutiBusinessSourceTypeManager sourceType : sourceTypes) {
			list.addAll(sourceType.getFormAppBOList(user, conditionType, conditionValue, isAll,bizConfigId,appType));
		}
		MutiBusinessSourceTypeUtil.getCategoryBO(catgMap,list,catgMap);
		return list;
		}
	}

	@Override
	public boolean isSupportedExport() {
		return true;
	}
	
	/**
	 * Not synchronized itself; it writes to whichever map catgMap holds at the time of the call.
	 */
	protected void addCatg2Map(CtpTemplateCategory category) {
		catgMap.put(category.getName(), category);
	}
}
