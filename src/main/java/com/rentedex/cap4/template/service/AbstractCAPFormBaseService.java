/*
 * Holds the collaborators and response vocabulary shared by form services: manager and data-access
 * references injected through setters, key names read from request maps, and code/message pairs
 * for results. Subclasses read the protected fields directly, so each setter must have been called
 * before any subclass method that uses the matching field runs; nothing here checks for null.
 */
package com.rentedex.cap4.template.service;

import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.log.CapRunningLogManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;

public abstract class AbstractCAPFormBaseService {

	protected CAP4FormManager cap4FormManager;
	protected CAP4FormCacheManager cap4FormCacheManager;
	protected CAP4FormDataManager cap4FormDataManager;
	protected CAP4FormDataDAO cap4FormDataDAO;
	protected CapRunningLogManager capRunningLogManager;
	protected BusinessManager businessManager4;
	
	/**
	 * Keys looked up in request parameter maps; AbstractCAPFormDataService reads CONTENT and
	 * RIGHT_ID from its merge data.
	 */
	protected static final String CONTENT = "content";
	protected static final String FORM_ID = "formId";
	protected static final String FORM_TEMPLATE_ID = "formTemplateId";
	protected static final String RIGHT_ID = "rightId";
	
	/**
	 * Each result code goes with the message constant of the same suffix, e.g. CODE4 "2004" with
	 * MESSAGE4, whose %s placeholder takes a parameter name when formatted; unlike the other
	 * messages, MESSAGE12 is a dotted key rather than a sentence.
	 */
	protected static final String CODE = "2000";
	protected static final String MESSAGE = "this option is success!";
	protected static final String CODE1 = "2001";
	protected static final String MESSAGE1 = "this option exception!";
	protected static final String CODE4 = "2004";
	protected static final String MESSAGE4 = "this param %s is null!";
	protected static final String CODE6 = "2006";
	protected static final String MESSAGE6 = "您无权操作,请联系应用设计师!";
	protected static final String CODE8 = "2008";
	protected static final String MESSAGE8 = "数据状态为锁定!";
	protected static final String CODE9 = "2009";
	protected static final String MESSAGE9 = "the data is edit!";
	protected static final String CODE10 = "2010";
	protected static final String MESSAGE10 = "缓存已经失效,请重新打开!";
	protected static final String CODE11 = "2011";
	protected static final String MESSAGE11 = "该条数据已被删除!";
	protected static final String CODE12 = "2012";
	protected static final String MESSAGE12 = "form.data.exception.customfunc.error.tips";

	
	/**
	 * Method set Bean
	 */
	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		// The setters are the only places these fields are assigned; the base class never sets
		// them itself.
		this.cap4FormManager = cap4FormManager;
	}
	
	public void setCap4FormCacheManager(
			CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}


	public void setCap4FormDataManager(CAP4FormDataManager cap4FormDataManager) {
		this.cap4FormDataManager = cap4FormDataManager;
	}


	public void setCapRunningLogManager(CapRunningLogManager capRunningLogManager) {
		this.capRunningLogManager = capRunningLogManager;
	}


	public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
		this.cap4FormDataDAO = cap4FormDataDAO;
	}


	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}


}
