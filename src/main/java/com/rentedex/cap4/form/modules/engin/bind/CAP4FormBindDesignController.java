/*
 * Serves the form bind design pages for users with the business designer role. index loads the
 * form into the session and chooses the flow-form or the non-flow view, filling each with its own
 * model values. The save actions hand the parsed JSON parameters to CAP4FormBindDesignManager and
 * redirect back to index for the same form id. editFlowTemplate writes escaped JSON directly to
 * the response, and the other actions only build views. Collaborators are injected through the
 * setters at the end and stay null until set.
 */
package com.rentedex.cap4.form.modules.engin.bind;

import com.rentedex.apps.project.api.ProjectApi;
import com.rentedex.apps.project.bo.ProjectBO;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.permission.manager.PermissionManager;
import com.rentedex.ctp.common.permission.vo.PermissionVO;
import com.rentedex.ctp.common.po.DataContainer;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Every action in this controller is restricted to the business designer role.
 */
@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
public class CAP4FormBindDesignController extends BaseController {

	private CAP4FormManager cap4FormManager;
	private CAP4FormBindDesignManager cap4FormBindDesignManager;
	private ProjectApi projectApi;
	private PermissionManager permissionManager;
	private CAP4FormDesignManager cap4FormDesignManager;

	public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long formId = ReqUtil.getLong(request, "formId");
		// Unlike the other actions, which call getEditingForm, index loads the form into the
		// session first.
		FormBean fb = cap4FormDesignManager.checkAndLoadForm2Session(formId, "");
		ModelAndView mav;
		if (fb.getFormType() == Enums.FormType.processesForm.getKey()) {
			mav = new ModelAndView("cap4/form/design/bindDesign/flowFormBindDesign4CAP4");
			// batchId is assigned only on the first open of the bind, and the system templates are
			// loaded only then and only if the bind has none, so later opens keep the templates
			// already being edited.
			if(fb.getBind().getExtraAttr("batchId")==null){
				fb.getBind().putExtraAttr("batchId",UUIDLong.longUUID());
				if(Strings.isEmpty(fb.getBind().getFlowTemplateList())){
					List<CtpTemplate> templateList=cap4FormManager.getFormSystemTemplate(fb.getId());
					fb.getBind().setFlowTemplateList(templateList);
				}
			}
			FormAuthViewBean startAuth = fb.getNewFormAuthViewBean();
			// The first entry of the update-and-show auth views is taken as the normal operation,
			// alongside the new-form auth used as the start operation.
			FormAuthViewBean nomorlAuth = (FormAuthViewBean) fb.getUpdateAndShowFormAuthViewBeans().get(0);
			mav.addObject("startOperation", startAuth.getId());
			mav.addObject("nomorlOperation", nomorlAuth.getId());
			
			//流程默认节点权限
			PermissionVO vo = permissionManager.getDefaultPermissionByConfigCategory("col_flow_perm_policy",AppContext.currentAccountId());
			mav.addObject("defaultPolicyId", vo.getName());
			mav.addObject("defaultPolicyName",vo.getLabel());
			
		    // Starts empty so the view always receives a list, and is filled only when the project
		    // plugin is installed.
		    List<ProjectBO> projectSummaries = new ArrayList<ProjectBO>();
            if(AppContext.hasPlugin("project")){
                projectSummaries = projectApi.findProjectsByAccountId(AppContext.currentAccountId());
            }
            mav.addObject("project", projectSummaries);
            mav.addObject("productId",SystemProperties.getInstance().getProperty("system.ProductId"));
		} else {
			mav = new ModelAndView("cap4/form/design/bindDesign/bindDesign4CAP4");
			mav.addObject("add", Enums.FormAuthorizationType.add.getKey());
			mav.addObject("browse", Enums.FormAuthorizationType.show.getKey());
			mav.addObject("update", Enums.FormAuthorizationType.update.getKey());
			mav.addObject("pcViewList", fb.getFormViewList(Enums.ViewType.RentedexForm));
			mav.addObject("phoneViewList", fb.getFormViewList(Enums.ViewType.Phone));
			mav.addObject("unFlowForm", Enums.FormType.unFlowForm.getKey());
			mav.addObject("processesForm", Enums.FormType.processesForm.getKey());
			// Each log entry holds a prefix, a dot and a field name; the part after the first dot
			// finds the field's display name. For example, entries "t.a" and "t.b" with display
			// names Name and Amount give logsId "t.a,t.b" and logs "Name,Amount".
			List<String> logFieldList = fb.getBind().getLogFieldList();
			String logs = "";
			String logsId = "";
			for(String log : logFieldList) {
				logsId += log + ",";
				logs += fb.getFieldBeanByName(log.substring(log.indexOf(".") + 1)).getDisplay() + ",";
			}
			// The trailing comma is cut off, and an empty list yields "" for both values.
			mav.addObject("logsId", "".equals(logsId) ? "" : logsId.substring(0, logsId.length() - 1));
			mav.addObject("logs", "".equals(logs) ? "" : logs.substring(0, logs.length() - 1));
		}
		mav.addObject("formBean", fb);
		// 判断是否有使用红色套红模板
		mav.addObject("redTemplete", fb.hasRedTemplete());
		return mav;
	}

	public ModelAndView bindAuthDesign(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView mav = new ModelAndView("cap4/form/design/bindDesign/bindAuthDesign4CAP4");
		Long formId = ReqUtil.getLong(request, "formId");
		FormBean fb = cap4FormManager.getEditingForm(formId);
		mav.addObject("add", Enums.FormAuthorizationType.add.getKey());
		mav.addObject("browse", Enums.FormAuthorizationType.show.getKey());
		mav.addObject("update", Enums.FormAuthorizationType.update.getKey());
		mav.addObject("pcViewList", fb.getFormViewList(Enums.ViewType.RentedexForm));
		mav.addObject("phoneViewList", fb.getFormViewList(Enums.ViewType.Phone));
		mav.addObject("formBean", fb);
		return mav;
	}

	public ModelAndView bindAuthDesignSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The saved parameters must include formId, since the redirect back to index reads it.
		Map<String,String> params = ParamUtil.getJsonParams();
		cap4FormBindDesignManager.saveOrUpdateBindAuth(params);
		// The redirect carries the CSRF suffix, and null is returned because the response is
		// already committed.
		response.sendRedirect("../cap4/bindDesign.do?method=index&formId=" + params.get("formId") + Functions.csrfSuffix());
		return null;
	}

	public ModelAndView bindLogsAndCodeSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String,String> params = ParamUtil.getJsonParams();
		cap4FormBindDesignManager.saveOrUpdateCodeAndLogs(params);
		// Nothing is written to the response, so the client gets an empty body.
		return null;
	}

	public ModelAndView editFlowTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The content type is set before getWriter is called so that the UTF-8 charset applies to
		// the writer.
		response.setContentType("text/html;charset=UTF-8");
		String id = ReqUtil.getString(request, "id");
		Long formId = ReqUtil.getLong(request, "formId");
		DataContainer dc = new DataContainer();
		dc.putAll(cap4FormBindDesignManager.editFlowTemplate(id, formId));
		String result = dc.getJson();
		// The JSON is HTML-escaped before it is written.
		response.getWriter().println(StringEscapeUtils.escapeHtml(result));
		response.getWriter().flush();
		response.getWriter().close();
		return null;
	}
	
	public ModelAndView cycleSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView mav = new ModelAndView("cap4/form/design/bindDesign/cycleSetting4CAP4");
		return mav;
	}

	public ModelAndView advancePigeonhole(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView mav = new ModelAndView("cap4/form/design/bindDesign/advancePigeonhole4CAP4");
		Long formId = ReqUtil.getLong(request, "formId");
		FormBean fb = cap4FormManager.getEditingForm(formId);
		List<FormFieldBean> tempList = fb.getAllFieldBeans();
		List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
		for (FormFieldBean f : tempList) {
			// Only master-table fields whose input type is radio, select, extended account or
			// extended department are offered for advanced archiving.
			if (f.isMasterField() && (FormFieldComEnum.RADIO.getKey().equals(f.getInputType())
					|| FormFieldComEnum.SELECT.getKey().equals(f.getInputType())
					|| FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(f.getInputType())
					|| FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(f.getInputType()))) {
				fieldList.add(f);
			}
		}
		mav.addObject("formBean", fb);
		mav.addObject("fieldList", fieldList);
		// 判断是否有使用红色套红模板
		mav.addObject("redTemplete", fb.hasRedTemplete());
		return mav;
	}

	public ModelAndView saveFlowTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Template settings come from the "templateNameSet" JSON domain and its attachment rows
		// from the "fileArea" group.
		Map<String,String> params = ParamUtil.getJsonDomain("templateNameSet");
		List<Map<String,String>> fileList = ParamUtil.getJsonDomainGroup("fileArea");
		cap4FormBindDesignManager.saveOrUpdateFlowTemplate(params, fileList);
		// After saving, the user is redirected back to index for the same form, with the CSRF
		// suffix added.
		response.sendRedirect("../cap4/bindDesign.do?method=index&formId=" + params.get("formId") + Functions.csrfSuffix());
		return null;
	}

	/** spring bean method begin **/
	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public void setCap4FormBindDesignManager(CAP4FormBindDesignManager cap4FormBindDesignManager) {
		this.cap4FormBindDesignManager = cap4FormBindDesignManager;
	}

    public void setProjectApi(ProjectApi projectApi) {
        this.projectApi = projectApi;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

	public void setCap4FormDesignManager(CAP4FormDesignManager cap4FormDesignManager) {
		this.cap4FormDesignManager = cap4FormDesignManager;
	}
}
