/* Stand-in for the platform's BizMapLinkType: only the members this module calls. */
package com.rentedex.ctp.form.modules.bizmap;

public abstract class BizMapLinkType {
}
