/* Stand-in for the customer data platform agent: only the members this module calls. */
package com.rentedex.cdp;

import com.rentedex.ctp.common.AppContext;

public class CDPAgent {

    /** Whether the customer data platform is installed (its plug-in is present). */
    public static boolean isEnabled() {
        return AppContext.hasPlugin("cdp");
    }
}
