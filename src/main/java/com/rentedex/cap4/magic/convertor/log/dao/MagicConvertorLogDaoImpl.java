/*
 * Implements MagicConvertorLogDao. Both save methods return false without reading their argument,
 * so no log record is written through this class.
 */
package com.rentedex.cap4.magic.convertor.log.dao;

import com.rentedex.cap4.magic.convertor.log.po.MagicInvokerConvertorLog;
import com.rentedex.cap4.magic.convertor.log.po.MagicProviderConvertorLog;

public class MagicConvertorLogDaoImpl  implements MagicConvertorLogDao{
	
	@Override
	public boolean saveInvokerConvertorLog(MagicInvokerConvertorLog log) {
		return false;
	}
	
	@Override
	public boolean saveProviderConvertorLog(MagicProviderConvertorLog log) {
		return false;
	}
}
