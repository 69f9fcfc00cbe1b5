/* Stand-in for the cloud account (M+) API: only the members this module calls. This installation has no cloud
   account: there is no corp information, and domain and tickets are refused, so every check that rests on the
   account stays in force. */
package com.rentedex.apps.mplus.api;

import java.util.Map;

import com.rentedex.ctp.common.exceptions.BusinessException;

public class MplusApi {

    private static final String NO_ACCOUNT = "未绑定云联账号";

    /** The corp information of the bound account: none (null), as no account is bound. */
    public Map<String, String> getCorpInfo() throws BusinessException {
        return null;
    }

    /** The cloud service domain of the account: refused, as no account is bound. */
    public String getDomain() throws BusinessException {
        throw new BusinessException(NO_ACCOUNT);
    }

    /** A service ticket of the account: refused, as no account is bound. */
    public String getTicket(String serviceCode) throws BusinessException {
        throw new BusinessException(NO_ACCOUNT);
    }
}
