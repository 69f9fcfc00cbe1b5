/*
 * Builds a fixed two-level tree of self-built application categories without reading any forms.
 * The tree has one root node followed by fifteen category nodes that each point back at the root.
 * The other members return constant identification values, a localized label and an icon, and they
 * allow export.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.modules.business.BusinessSourceType;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 自建应用分类
 *
 */
public class BusinessSourceType4MenuCatg extends BusinessSourceType {
	@Override
	public String getId() {
		return "secondMenuCatg";
	}

	@Override
	public String getName() {
		return ResourceUtil.getString("form.bizconfig.link.label.menucategory");
	}

	@Override
	public String getSupportedTypeCode() {
		return "15";
	}

	@Override
	public String getIcon() {
		return "common_second_5.png";
	}

	@Override
	public boolean isSupportedExport() {
		return true;
	}

	@Override
	public List<FormAppBO> getFormAppBOList(User user, String conditionType, String conditionValue, boolean isAll, Long bizId) throws BusinessException {
		List<FormAppBO> allList= new ArrayList<FormAppBO>();
		FormAppBO baseBo= new FormAppBO();
		// The root gets category id "0", form id 0 and the root source type, which sets it apart
		// from the category entries.
		baseBo.setCategoryId("0");
		baseBo.setFormAppmainId(0l);
		// This must run before the loop, because each child copies the root's id as its own
		// category id.
		baseBo.setNewId();
		baseBo.setName(ResourceUtil.getString("bizconfig.business.menu.catg"));
		baseBo.setSourceType(Enums.SourceType.SOURCE_TYPE_ROOT.getKey());
		allList.add(baseBo);
		// 分类编号 1 到 15，挂在根节点下
		for (int i = 1; i < 16; i++) {
			FormAppBO board= new FormAppBO();
			board.setCategoryId(baseBo.getId());
			board.setFormAppmainId(0l);
			board.setNewId();
			// The loop index is the category number: for i = 3, the source value is 3 and the
			// label key ends in catg3.
			board.setSourceValue(Long.valueOf(i));
			board.setName(ResourceUtil.getString("bizconfig.business.menu.catg.catg"+i));
			board.setSourceType(Enums.SourceType.SOURCE_TYPE_CATG.getKey());
			allList.add(board);
		}
		return allList;
	}
	
}
