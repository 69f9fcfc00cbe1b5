/* Stand-in for the platform's BasePortlet: only the members this module calls. */
package com.rentedex.ctp.portal.portlet;

public interface BasePortlet {
}
