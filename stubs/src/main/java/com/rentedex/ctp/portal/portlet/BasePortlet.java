/* Stand-in for the platform's portlet type: only the members this module calls. */
package com.rentedex.ctp.portal.portlet;

import java.util.List;

public interface BasePortlet {

    String getId();

    List<ImagePortletLayout> getData();

    ImagePortletLayout getPortlet(String portletId);

    boolean isAllowUsed();

    int getDataCount(String portletId);

    boolean isAllowDataUsed(String portletId);
}
