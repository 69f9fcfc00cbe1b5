/* Stand-in for the platform's BizMapManager: only the members this module calls. */
package com.rentedex.ctp.form.modules.bizmap.manager;

public class BizMapManager {
}
