/* Stand-in for the platform's AbstractPortalSet: only the members this module calls. */
package com.rentedex.ctp.portal.api;

public abstract class AbstractPortalSet {
}
