/*
 * Serves the form-field design dialogs of the form designer, plus two small script and JSON
 * responses. View handlers read request parameters, sometimes load the editing copy of a form
 * through cap4FormManager, and fill a ModelAndView named after a template. removeEditingForm and
 * headerJs write straight to the response writer and return null. The first writes a JSON success
 * flag. The second writes JavaScript variable declarations carrying locale, paths, session id, a
 * resource suffix and a CSRF token. Every handler except headerJs carries CheckRoleAccess for the
 * BusinessDesigner role, while headerJs is marked as needing no login.
 */
package com.rentedex.cap4.form.modules.engin.field;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.constants.ProductEditionEnum;
import com.rentedex.ctp.common.constants.ProductVersionEnum;
import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;
import com.rentedex.ctp.util.annotation.NeedlessCheckLogin;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.springframework.web.servlet.ModelAndView;

/**
 * 表单字段设计
 *
 * @namespace com.rentedex.cap4.form.modules.engin.field.CAP4FormFieldDesignController.java
 */
public class CAP4FormFieldDesignController extends BaseController {

    /**
     * Collaborators are injected through the setters at the end of the class and shared by all
     * requests. Of these, the shown handlers call only cap4FormManager.
     */
    private CAP4FormCacheManager cap4FormCacheManager;

    private CAP4FormManager cap4FormManager;

    private CAP4FormFieldDesignManager cap4FormFieldDesignManager;

    private FileManager fileManager;

    private EnumManager enumManagerNew;

    private OrgManager orgManager;

    private TemplateManager templateManager;

    private AttachmentManager attachmentManager;

    private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormFieldDesignController.class);

    /**
     * 移除编辑中会话
     * @param request
     * @param response
     * @return
     */
    @CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner})
    public ModelAndView removeEditingForm(HttpServletRequest request, HttpServletResponse response) {
        // The editing session is removed before the writer is opened, so the removal takes effect
        // even when the response cannot be written.
        Long formId = ReqUtil.getLong(request, "formId");
        PrintWriter out = null;
        Map<String, Object> result = new HashMap<String, Object>();
        try {
        	cap4FormManager.removeEditForm(formId);
            // If getWriter throws, out stays null, the finally block writes nothing, and the
            // client gets an empty body instead of the JSON flag.
            out = response.getWriter();
            result.put("success", true);
        } catch (IOException e) {
        	result.put("success", false);
            LOGGER.error(e.getMessage(),e);
            return null;
        } finally {
            if (out != null) {
                // The write sits in finally behind the out != null guard. The JSON, for example
                // {"success":true}, is therefore sent only once a writer was obtained.
                out.println(JSONUtil.toJSONString(result));
                out.flush();
                out.close();
            }
        }
        // The handler answers through the writer, so it returns no view for the framework to
        // render.
        return null;
    }

    /**
     * 注入header头部，各种初始化
     * @param request
     * @param response
     * @return
     */
    @NeedlessCheckLogin
    public ModelAndView headerJs(HttpServletRequest request, HttpServletResponse response) {
        PrintWriter out = null;
        try {
            // 禁止缓存
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");
            // The expires value of -1, together with the two no-cache headers, makes the browser
            // refetch this script each time. The script embeds the current session id and CSRF
            // token.
            response.setDateHeader ("expires", -1);
            out = response.getWriter();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(),e);
            return null;
        } finally {
            if (out != null) {
                // All script lines are written in finally once the writer exists. resSuffix joins
                // version name, build date and plugin CRC: version V1, date D and CRC C give
                // "?V=V1_D_C". A new build or plugin set therefore yields a different suffix.
                String resSuffix = "?V=" + ProductVersionEnum.getCurrentVersion().name()
                        + "_" + SystemProperties.getInstance().getProperty("product.build.date")
                        + "_" + SystemEnvironment.getPluginCRC();
                // Each declaration is built as JavaScript text and then passed whole through
                // StringEscapeUtils.escapeHtml before printing, one declaration per line.
                out.println(StringEscapeUtils.escapeHtml("var _locale = '" + AppContext.getLocale() + "';"));
                out.println(StringEscapeUtils.escapeHtml("var _ctxPath = '" + request.getContextPath() + "';"));
                out.println(StringEscapeUtils.escapeHtml("var _ctxServer= '"
                		+ request.getScheme() + "://"
                		+ request.getServerName() + ":" + request.getServerPort()
        				+ request.getContextPath() + "';"));
                out.println(StringEscapeUtils.escapeHtml("var _isDevelop= '" + AppContext.isRunningModeDevelop() + "';"));
                out.println(StringEscapeUtils.escapeHtml("var _sessionid = '" + request.getSession().getId() + "';"));
				out.println(StringEscapeUtils.escapeHtml("var _editionI18nSuffix = '"
                        + ProductEditionEnum.getCurrentProductEditionEnum().getI18nSuffix() + "';"));
                out.println(StringEscapeUtils.escapeHtml("var _resSuffix = '" + resSuffix + "';"));
                // The token is read from the raw session held by AppContext, not from
                // request.getSession(). When AppContext has no session, the token is empty.
                HttpSession session = AppContext.getRawSession();
                Object token = null;
                if (session == null) {
                	token = "";
                }
                else {
                	token = session.getAttribute("CSRFTOKEN");
                }
                // String.valueOf turns a missing attribute into the text "null". Whenever
                // StringUtil.checkNull accepts that string form, an empty token is written
                // instead.
                if (StringUtil.checkNull(String.valueOf(token))) {
                	token = "";
                }
                out.println(StringEscapeUtils.escapeHtml("var CSRFTOKEN= '" + token + "';"));
                out.flush();
                out.close();
            }
        }
        return null;
    }

    /**
     * 公式高级设置
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    @CheckRoleAccess(roleTypes={OrgConstants.Role_NAME.BusinessDesigner})
	public ModelAndView formulaAdvanceSet(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
    	 // The three parameters are escaped for JavaScript before being handed to the view.
    	 // calType receives the same escaped receiverId value.
    	 ModelAndView mav = new ModelAndView("cap4/form/design/fieldDesign/advanceSet4CAP4");
    	 String fieldType = request.getParameter("fieldType");
    	 String formId = request.getParameter("formId");
    	 String receiverId = request.getParameter("receiverId");
    	 fieldType = Strings.escapeJavascript(fieldType);
    	 formId = Strings.escapeJavascript(formId);
    	 receiverId = Strings.escapeJavascript(receiverId);
         mav.addObject("fieldType", fieldType);
         mav.addObject("formId", formId);
         mav.addObject("receiverId", receiverId);
         mav.addObject("calType", receiverId);
         return mav;
	}

    /**
     * 流程处理意见格式设置
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    @CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
    public ModelAndView setFlowdealoptionFormat(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	ModelAndView mav = new ModelAndView("cap4/form/design/fieldDesign/setFlowdealoptionsFormat");
    	String formatStr = request.getParameter("formatStr");
    	// opinionTypes holds every FlowDealOptionsType constant in declaration order, for the view
    	// to offer as choices.
    	List<Enums.FlowDealOptionsType> opinionTypes= new ArrayList<>();
    	for (Enums.FlowDealOptionsType entity : Enums.FlowDealOptionsType.values()) {
			opinionTypes.add(entity);
		}
        mav.addObject("formatStr", formatStr);
        // hasSetted is true only when formatStr is not blank, so a null, empty or whitespace-only
        // value counts as not yet set.
        mav.addObject("hasSetted",Strings.isNotBlank(formatStr));
        mav.addObject("opinionTypes", opinionTypes);
		return mav;
    }

    /**
     * 子表关联设置
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
	@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
	public ModelAndView subTableRelationSet(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		 // Any step other than "2" keeps this view. Step "2" switches to the data relation view
		 // and adds the field lists of the editing form's tables named by fromSub and toSub,
		 // when they are found.
		 ModelAndView mav = new ModelAndView("ctp/form/design/fieldDesign/subTableRelationSet");
		 String step = request.getParameter("step");
		 Long formId = ReqUtil.getLong(request, "formId");
		 // The editing copy may be absent. In that case both table lookups yield null, neither
		 // field list is added, and subTables is left out of either view.
		 FormBean fb = cap4FormManager.getEditingForm(formId);
		 if ("2".equals(step)) {
	    		mav = new ModelAndView("ctp/form/design/fieldDesign/dataRelationSet");
	    		String fromSub = request.getParameter("fromSub");
	    		String toSub = request.getParameter("toSub");
	    		mav.addObject("fromSub", fromSub);
	    		mav.addObject("toSub", toSub);
	    		FormTableBean fromTable = fb == null ? null : fb.getTableByTableName(fromSub);
	    		FormTableBean toTable = fb == null ? null : fb.getTableByTableName(toSub);
	    		if (fromTable != null) {
	    			mav.addObject("fromFieldList", fromTable.getFields());
	    		}
	    		if (toTable != null) {
	    			mav.addObject("toFieldList", toTable.getFields());
	    		}
	    	}
		// subTables is added for both the first step and step 2 whenever the editing form exists.
		if (fb != null) {
			mav.addObject("subTables", fb.getSubTableBean());
		}
		return mav;

	}

	/**
	 * 表单高级设置
	 * @param request
	 * @param response
	 * @return
	 */
	@CheckRoleAccess(roleTypes={OrgConstants.Role_NAME.BusinessDesigner})
	public ModelAndView formAdvancedSet(HttpServletRequest request, HttpServletResponse response){
    	ModelAndView mav = new ModelAndView("cap4/form/design/fieldDesign/formAdvancedSet");

    	String formId = request.getParameter("formId");
    	// formId must be present and numeric, because Long.valueOf throws NumberFormatException
    	// otherwise.
    	FormBean editingForm = cap4FormManager.getEditingForm(Long.valueOf(formId));
    	Map<String,Object> advancedSet = editingForm.getAdvancedSet();
    	List<String> displayNames = new ArrayList<>();
    	// repealAndEmpty is stored as a JSON string. It is parsed here and put back as a map, so
    	// the view receives an object rather than text.
    	if(null != advancedSet && advancedSet.size()>0){
	    	String repealAndEmpty = (String)advancedSet.get("repealAndEmpty");
			Map<String, Object> set = (Map<String, Object>) JSONUtil.parseJSONString(repealAndEmpty, Map.class);
			// 自定义字段转换
			String type = (String)set.get("type");
			// For the custom type, showFieldList is a comma-separated list of field names, and
			// display names are collected in getAllFieldBeans order. Example:
			// "field0001,field0003" with displays Name and Amount gives showFieldListText "[Name,
			// Amount]", the List.toString form.
			if("custom".equals(type)){
				String showFieldList = (String)set.get("showFieldList");
				List<String> fields = Arrays.asList(showFieldList.split(","));
				List<FormFieldBean> allFieldBeans = editingForm.getAllFieldBeans();
				for(FormFieldBean formFieldBean:allFieldBeans){
					if(fields.contains(formFieldBean.getName())){
						displayNames.add(formFieldBean.getDisplay());
					}
				}
				set.put("showFieldListText", displayNames.toString());
			}
			advancedSet.put("repealAndEmpty", set);
    	}else {
    		// A null or empty advanced set is replaced by a new empty map, so the view always
    		// receives a map.
    		advancedSet = new HashMap<>();
    	}
    	mav.addObject("advancedSet", advancedSet);
    	mav.addObject("isFlow", editingForm.isFlowForm());
    	return mav;
    }

	/**
	 * 撤销制单设置
	 * @param request
	 * @param response
	 * @return
	 */
	@CheckRoleAccess(roleTypes={OrgConstants.Role_NAME.BusinessDesigner})
	public ModelAndView repealAndEmpty(HttpServletRequest request,HttpServletResponse response){
		// Only opens the revoke-and-clear setting view; no request parameter is read.
		ModelAndView mav = new ModelAndView("cap4/form/design/fieldDesign/repealAndEmptySet");
		return mav;
	}

	/**
	 * 字段自定义校验
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@CheckRoleAccess(roleTypes={OrgConstants.Role_NAME.BusinessDesigner})
	public ModelAndView advanceCheckRuleSet(HttpServletRequest request,HttpServletResponse response) throws Exception{
		ModelAndView mav = new ModelAndView("cap4/form/design/fieldDesign/advanceCheckRuleSet");
    	// formId is handed to the view as the raw request string.
    	mav.addObject("formId",request.getParameter("formId"));
    	return mav;
	}

    /**
     * Getters and setters below are the injection points. fileManager, cap4FormFieldDesignManager,
     * cap4FormCacheManager, orgManager, templateManager and attachmentManager are only stored and
     * returned here, and enumManagerNew has a setter only.
     */
    public CAP4FormManager getCap4FormManager() {
        return cap4FormManager;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public CAP4FormFieldDesignManager getCap4FormFieldDesignManager() {
        return cap4FormFieldDesignManager;
    }

    public void setCap4FormFieldDesignManager(CAP4FormFieldDesignManager cap4FormFieldDesignManager) {
        this.cap4FormFieldDesignManager = cap4FormFieldDesignManager;
    }

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public OrgManager getOrgManager() {
        return orgManager;
    }

    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

    public TemplateManager getTemplateManager() {
        return templateManager;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

	public void setEnumManagerNew(EnumManager enumManagerNew) {
		this.enumManagerNew = enumManagerNew;
	}

    public AttachmentManager getAttachmentManager() {
        return attachmentManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

}
