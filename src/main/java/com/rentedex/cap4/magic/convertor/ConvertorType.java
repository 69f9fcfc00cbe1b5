/*
 * Describes a field's type for conversion: its input kind, field type, length, decimal digits and
 * enum settings. It is filled either through setters or from an attribute's limit-configuration
 * map. The default convertors keep one for each argument or result name.
 */
package com.rentedex.cap4.magic.convertor;

import com.rentedex.ctp.util.ParamUtil;

import java.util.Map;

public class ConvertorType {

	private String inputType;
	
	private String fieldType;
	
	private int length;
	
	private int digitNum;
	
	private String enumLevel;
	
	private String enumValue;

	public String getInputType() {
		return inputType;
	}

	public ConvertorType(){}
	
	/**
	 * Reads the keys inputType, fieldType, fieldLength, digitNum, enumLevel and value, passing 0
	 * as the default for the two ints. Note that "fieldLength" lands in length and "value" lands
	 * in enumValue. A null or empty map leaves every field at its default: null for the strings
	 * and 0 for the ints.
	 */
	public ConvertorType(Map<String, Object> params){
		if(params != null && !params.isEmpty()){
			this.inputType = ParamUtil.getString(params, "inputType");
			this.fieldType = ParamUtil.getString(params, "fieldType");
			this.length = ParamUtil.getInt(params, "fieldLength", 0);
			this.digitNum = ParamUtil.getInt(params, "digitNum", 0);
			this.enumLevel = ParamUtil.getString(params, "enumLevel");
			this.enumValue = ParamUtil.getString(params, "value");
		}
		
	}
	
	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getDigitNum() {
		return digitNum;
	}

	public void setDigitNum(int digitNum) {
		this.digitNum = digitNum;
	}

	public String getEnumLevel() {
		return enumLevel;
	}

	public void setEnumLevel(String enumLevel) {
		this.enumLevel = enumLevel;
	}

	public String getEnumValue() {
		return enumValue;
	}

	public void setEnumValue(String enumValue) {
		this.enumValue = enumValue;
	}
	
	
}
