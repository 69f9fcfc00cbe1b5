/*
 * Declares the two persistence operations for convertor logs, one for the invoker side and one for
 * the provider side, each returning a boolean.
 */
package com.rentedex.cap4.magic.convertor.log.dao;

import com.rentedex.cap4.magic.convertor.log.po.MagicInvokerConvertorLog;
import com.rentedex.cap4.magic.convertor.log.po.MagicProviderConvertorLog;

public interface MagicConvertorLogDao {
	boolean saveInvokerConvertorLog(MagicInvokerConvertorLog log);
	boolean saveProviderConvertorLog(MagicProviderConvertorLog log);
}
