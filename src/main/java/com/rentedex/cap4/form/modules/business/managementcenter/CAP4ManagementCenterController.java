/*
 * Serves the management-center workbench page. The class-level role check limits it to users
 * holding the business designer role, and index only returns the workbench view, with no model
 * data.
 */
package com.rentedex.cap4.form.modules.business.managementcenter;

import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

@CheckRoleAccess(roleTypes={ OrgConstants.Role_NAME.BusinessDesigner})
public class CAP4ManagementCenterController extends BaseController {

	public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		return new ModelAndView("cap4/form/business/managementCenter/workbench");
	}

}
