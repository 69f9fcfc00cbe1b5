/*
 * Controller for the business generator setup page: index returns the view
 * "cap4/form/businessRelation/export4Develop" with no model data, and the class is annotated with
 * a role check for the BusinessDesigner role.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * Description : 业务生成器配置
 */
@CheckRoleAccess(roleTypes = {OrgConstants.Role_NAME.BusinessDesigner})
public class BusinessSetupController extends BaseController {

    public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws Exception{
        ModelAndView mav = new ModelAndView("cap4/form/businessRelation/export4Develop");
        return mav;
    }
}
