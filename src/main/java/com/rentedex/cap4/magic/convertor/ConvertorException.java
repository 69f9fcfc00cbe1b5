/*
 * Checked error raised by conversions, carrying an error type and a message.
 */
package com.rentedex.cap4.magic.convertor;

public class ConvertorException extends Exception {

	private ConvertorEnums.ErrorType type;
	
	private String msg;
	
	private static final long serialVersionUID = 1L;

	/**
	 * The message is not passed to super, so read it through getErrorMessage.
	 */
	ConvertorException(ConvertorEnums.ErrorType type,String msg){
		super();
		this.type = type;
		this.msg = msg;
	}
	
	public String getErrorMessage(){
		return this.msg;
	}
}
