/* Stand-in for the platform's business-menu portlet helper: only the members this module calls. */
package com.rentedex.ctp.portal.portlet;

import java.util.ArrayList;
import java.util.List;

import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.util.Strings;

public class MenuCategoryUtil {

    /** Category id of business-menu portlets. */
    public static final String CATEGORY_ID = "BusinessAppCategory";

    /** The tile of a business menu under the given parent category, at the given position. */
    public static ImagePortletLayout getImagePortletLayout(String parentId, PrivMenuBO menuBO, int order) {
        ImagePortletLayout layout = new ImagePortletLayout();
        layout.setId(menuBO.getId() + "|" + parentId + "|" + CATEGORY_ID);
        layout.setCategory(CATEGORY_ID);
        layout.setSubCategory(parentId);
        layout.setDisplayName(menuBO.getName());
        layout.setPortletName(menuBO.getName());
        layout.setResourceCode(menuBO.getResourceCode());
        layout.setPluginId("formBiz");
        layout.setOrder(order);
        layout.setPortletId(String.valueOf(menuBO.getId()));
        layout.setPortletUrl(menuBO.getResourceNavurl());
        layout.setPortletUrlType("newWindow".equals(menuBO.getTarget()) ? PortletConstants.UrlType.open.name()
                : PortletConstants.UrlType.workspace.name());
        layout.setMobileUrl("bizMenuId|" + menuBO.getId() + "|" + menuBO.getName());
        layout.setSize(PortletConstants.PortletSize.middle.ordinal());
        ImageLayout image = new ImageLayout();
        String icon = menuBO.getIcon();
        image.setImageUrl(Strings.isNotBlank(icon) && icon.contains("vp-") ? icon : "vp-related");
        image.setImageType(PortletConstants.ImageType.system);
        List<ImageLayout> images = new ArrayList<ImageLayout>();
        images.add(image);
        layout.setImageLayouts(images);
        return layout;
    }
}
