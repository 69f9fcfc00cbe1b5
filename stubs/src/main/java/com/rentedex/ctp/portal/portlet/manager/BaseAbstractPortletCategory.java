/* Stand-in for the platform's BaseAbstractPortletCategory: only the members this module calls. */
package com.rentedex.ctp.portal.portlet.manager;

public abstract class BaseAbstractPortletCategory {
}
