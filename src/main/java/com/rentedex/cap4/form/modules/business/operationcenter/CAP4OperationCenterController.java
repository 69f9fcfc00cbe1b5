/*
 * Web controller for the operation-center pages, limited by the class-level role check to business
 * designers. Most handlers only return a fixed view name. index adds a remaining-days value and an
 * encryption-lock type for the page. listFormData loads the published forms of one business
 * configuration through the injected BusinessManager and passes them to the view as a JSON string.
 * The managers are supplied through setters.
 */
package com.rentedex.cap4.form.modules.business.operationcenter;

import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

import www.seeyon.com.biz.CAP4FormClear;

@CheckRoleAccess(roleTypes={ OrgConstants.Role_NAME.BusinessDesigner})
public class CAP4OperationCenterController extends BaseController{
	// Set through setCap4OperationCenterManager. The operationCenterManager field below has the
	// same type but is a separate field, set through setOperationCenterManager.
	CAP4OperationCenterManager cap4OperationCenterManager;
	CAP4FormCacheManager cap4FormCacheManager;
	public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws BusinessException {    
		ModelAndView modelAndView = new ModelAndView("cap4/form/business/operationCenter/operationList");
		// Whatever CAP4FormClear.validateMallInfo() returns is exposed to the page as remainDays.
		modelAndView.addObject("remainDays", CAP4FormClear.validateMallInfo());
		//加密锁类型（0：非加密锁， 1：测试环境加密锁， 2：正式环境加密锁）
		int softDogType = 0;
		//判断是否是研发库和狗
		if(SystemEnvironment.isDev()) {
			 softDogType = 1;
		}
		//判断正式生产线是否使用加密锁
		else if(SystemEnvironment.isTG()) {
			softDogType = 2;
		}
		// The dev check is tested first, so if both checks hold the page gets 1; if neither holds,
		// the value stays 0.
		modelAndView.addObject("softDogType", softDogType);
		return modelAndView;
	}


	public ModelAndView listOperationApp(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		return new ModelAndView("cap4/form/business/operationCenter/operationApp");
	}
	
	public ModelAndView colEdit(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		return new ModelAndView("cap4/form/business/operationCenter/operationColEdit");
	}

	public ModelAndView listFormData(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		ModelAndView modelAndView = new ModelAndView("cap4/form/business/operationCenter/queryDataSource");
		// When the bizConfigId parameter is missing, the default 0 is passed on to the lookup like
		// an ordinary id.
		Long bizConfigId = ReqUtil.getLong(request, "bizConfigId", 0l); 
		// businessManager4 must have been injected through setBusinessManager4 before this handler
		// runs.
		List<Map<String, Object>> formList = businessManager4.getPublishedFormListByBizId(bizConfigId);
		// The list is serialized here, so the view receives a JSON string rather than a Java
		// collection.
		modelAndView.addObject("formList", JSONUtil.toJSONString(formList));
		return modelAndView;
	}
	
	public ModelAndView operationNav(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		return new ModelAndView("cap4/form/business/operationCenter/operationNav");
	}

	public ModelAndView reportDataAuth(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		return new ModelAndView("cap4/form/business/operationCenter/reportDataAuth");
	}
	
	public ModelAndView historyLog(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		return new ModelAndView("cap4/form/business/operationCenter/historyLog");
	}
	
	public ModelAndView clearFormData(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		return new ModelAndView("cap4/form/business/operationCenter/clearFormData");
	}

	public ModelAndView clearSpecifyData(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		return new ModelAndView("cap4/form/business/operationCenter/clearSpecifyData");
	}
	
	/*get/set*/
	public CAP4OperationCenterManager getCap4OperationCenterManager() {
		return cap4OperationCenterManager;
	}
	public void setCap4OperationCenterManager(CAP4OperationCenterManager cap4OperationCenterManager) {
		this.cap4OperationCenterManager = cap4OperationCenterManager;
	}

    private CAP4OperationCenterManager operationCenterManager;
	
	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}
	public void setOperationCenterManager(
			CAP4OperationCenterManager operationCenterManager) {
		this.operationCenterManager = operationCenterManager;
	}


	// The business manager that listFormData relies on. It is injected only through
	// setBusinessManager4 and has no getter.
	private BusinessManager businessManager4;
	
	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}
	

}
