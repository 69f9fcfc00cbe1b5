/* Stand-in for the platform's BizMapItemManager: only the members this module calls. */
package com.rentedex.ctp.form.modules.bizmap.manager;

public class BizMapItemManager {
}
