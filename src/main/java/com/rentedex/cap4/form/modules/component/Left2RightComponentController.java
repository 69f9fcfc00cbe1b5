/*
 * Serves the left-to-right field picker pages of the form designer as Spring MVC handlers.
 * selectFormField loads the form, gets a ComponentLeft2Right strategy from Left2RightUtil using
 * the selectType request parameter, and puts that strategy's form fields and system variables into
 * the model. The strategy receives extParams through the thread context, not as an argument.
 * rename and sort only return their views.
 */
package com.rentedex.cap4.form.modules.component;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.component.impl.Left2RightUtil;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.ReqUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class Left2RightComponentController extends BaseController {
	/**
	 * Setter-injected; selectFormField dereferences it, so it must be set before any request is
	 * handled.
	 */
	private CAP4FormManager cap4FormManager;
	
	/**
	 * 获取表单字段
	 * @param request
	 * @param response
	 * @return
	 * @throws BusinessException
	 */
	public ModelAndView selectFormField(HttpServletRequest request, HttpServletResponse response) throws BusinessException{
		ModelAndView mav = new ModelAndView("cap4/form/component/selectFormField4CAP4");
		// A missing formId becomes 0 and is passed to getForm as it is.
		long formId = ReqUtil.getLong(request, "formId", 0L);
		String selectType = ReqUtil.getString(request, "selectType");
		FormBean formBean = cap4FormManager.getForm(Long.valueOf(formId));
		
		String extParams = ReqUtil.getString(request, "extParams");
		// Must be set before filterFieldList runs, because ComponentLeft2Right4RelationItem reads
		// extParams from the thread context inside that call.
		AppContext.putThreadContext("extParams", extParams);
		
		ComponentLeft2Right left2Right = Left2RightUtil.get(selectType);
		mav.addObject("fieldList", left2Right.filterFieldList(formBean));
		mav.addObject("sysList", left2Right.filterSystemVarList(formBean));
		// Cleared so the value does not stay on this thread after the handler returns.
		AppContext.removeThreadContext("extParams");
		return mav;
	}
	
	/**
	 * 重命名
	 * @param request
	 * @param response
	 * @return
	 * @throws BusinessException
	 */
	public ModelAndView rename(HttpServletRequest request, HttpServletResponse response) throws BusinessException{
		ModelAndView mav = new ModelAndView("cap4/form/component/rename4CAP4");
		return mav;
	}
	
	public ModelAndView sort(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView mav = new ModelAndView("cap4/form/component/forminputchoosesort");
		return mav;
	}
	
	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}
}
