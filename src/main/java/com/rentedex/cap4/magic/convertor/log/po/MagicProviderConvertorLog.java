/*
 * Provider-side convertor log record that adds no fields to BasePO.
 */
package com.rentedex.cap4.magic.convertor.log.po;

import com.rentedex.ctp.common.po.BasePO;

public class MagicProviderConvertorLog extends BasePO{

	
}
