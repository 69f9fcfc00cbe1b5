/* Stand-in for the cloud account (M+) signing API: only the members this module calls. This installation has no
   cloud account, so signing is refused. */
package com.rentedex.apps.mplus.api;

import com.rentedex.ctp.common.exceptions.BusinessException;

public class MplusExtApi {

    /** Signs the message with the account's key: refused, as no account is bound. */
    public Object[] signMessage(byte[] message) throws BusinessException {
        throw new BusinessException("未绑定云联账号，无法签名");
    }
}
