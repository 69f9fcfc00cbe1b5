/*
 * Conversion contract: init binds a business id, a version and a method. Values are then converted
 * for method arguments, between two described types, or for method return values, and failures are
 * thrown as ConvertorException.
 */
package com.rentedex.cap4.magic.convertor;

public interface MagicConvertor {

	public void init(String businessId,String versionId,String methodName);
	
	public ConvertResult convertArgs(Object rawData, ConvertorType targetColumnDesc, String methodArgName) throws ConvertorException;
	
	public ConvertResult convert(Object rawData, ConvertorType rawColumnDesc, ConvertorType targetColumnDesc) throws ConvertorException;

	public ConvertResult convertResult(Object rawData, String methodReturnName,
			ConvertorType methodReturnDesc) throws ConvertorException;

}
