/* Stand-in for the platform's mobile (SMS) message manager: only the members this module calls. It answers from the
   accounts recorded as having an SMS service. */
package com.rentedex.v3x.mobile.message.manager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MobileMessageManager {

    private final Set<Long> smsAccounts = Collections.synchronizedSet(new HashSet<Long>());

    public boolean isAccountOfCanUseSMS(Long accountId) {
        return accountId != null && smsAccounts.contains(accountId);
    }
}
