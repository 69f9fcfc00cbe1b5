/* Stand-in for the platform's portlet property names: only the members this module calls. */
package com.rentedex.ctp.portal.util;

public class PortletPropertyContants {

    /** Names of section preferences. */
    public enum PropertyName {
        singleBoardId, columnsName, count, rowList
    }
}
