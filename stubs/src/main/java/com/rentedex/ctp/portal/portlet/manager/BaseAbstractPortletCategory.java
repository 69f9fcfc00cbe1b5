/* Stand-in for the platform's portlet category base type: only the members this module calls. */
package com.rentedex.ctp.portal.portlet.manager;

import java.util.List;
import java.util.Map;

import com.rentedex.ctp.portal.portlet.ImagePortletLayout;
import com.rentedex.ctp.portal.portlet.SubCategory;
import com.rentedex.ctp.portal.space.bo.PortalCustomizeMenuParam;

public abstract class BaseAbstractPortletCategory {

    public abstract String getCategoryId();

    public abstract String getCategoryName();

    public abstract Integer getCategoryOrder();

    public abstract boolean isAllowUsed(Map<String, Object> param);

    public abstract SubCategory getSubCategory(Map<String, Object> params);

    public abstract List<ImagePortletLayout> getPortletDeskDatas(String subCategoryKey, Map<String, Object> params);

    public abstract ImagePortletLayout getPortletProperty(Map<String, Object> params);

    public abstract int getPortletTipNumber(String portletId);

    public abstract int getPortletTipNumber(Map<String, Object> params);

    public abstract Map<String, List<ImagePortletLayout>> getMobilePortlets(String category);

    public abstract Map<String, ImagePortletLayout> doBatchAuthCheck(PortalCustomizeMenuParam authParam);
}
