/*
 * Serves the validity page. index ignores the request and response and returns a ModelAndView
 * naming the view "cap4/validity/package".
 */
package com.rentedex.cap4.validity.controller;

import com.rentedex.ctp.common.controller.BaseController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class ValidityController extends BaseController {	
	public ModelAndView index(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return new ModelAndView("cap4/validity/package");
	}
}
