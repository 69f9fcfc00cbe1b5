/*
 * Declares a single report permission check for a given user id.
 */
package com.rentedex.cap4.template.api;

public interface CAPBusinessTemplateReportApi {

	/**
	 * 使用检查
	 */
	boolean checkReportOwnerAuth(Long aUserId);
}
