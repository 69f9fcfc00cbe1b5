/*
 * Holds the outcome of one conversion: the raw input, the converted value, whether a conversion
 * was needed, and the type descriptions on both sides. Callers of the default convertors take only
 * data, while the provider's log step reads the other fields.
 */
package com.rentedex.cap4.magic.convertor;

public class ConvertResult {

	private Object source;
	
	private Object data;
	
	private boolean needConvert;
	
	private ConvertorType rawDataType;
	
	private ConvertorType targetDataType;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public ConvertorType getRawDataType() {
		return rawDataType;
	}

	public void setRawDataType(ConvertorType rawDataType) {
		this.rawDataType = rawDataType;
	}

	public ConvertorType getTargetDataType() {
		return targetDataType;
	}

	public void setTargetDataType(ConvertorType targetDataType) {
		this.targetDataType = targetDataType;
	}

	public boolean isNeedConvert() {
		return needConvert;
	}

	public void setNeedConvert(boolean needConvert) {
		this.needConvert = needConvert;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}
	
	
}
