/*
 * Serves the form management list pages. It builds the list view with a flattened, indented
 * category tree, and deletes, publishes, disables or enables one form or a comma-separated batch
 * of forms. Each state change updates the stored definition first, then the cached FormBean, then
 * the bound templates, and writes an app log entry. The remaining handlers render the help,
 * template and category-edit views and stream a workflow-diagram zip found in a per-user folder.
 * All managers are injected through setters and shared by every handler.
 */
package com.rentedex.cap4.form.modules.formlist;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.modules.engin.manager.CapFormDefinitionManager;
import com.rentedex.cap4.form.modules.engin.manager.CapFormResourceManager;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.StringUtils;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.appLog.AppLogAction;
import com.rentedex.ctp.common.appLog.manager.AppLogManager;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.ProductEditionEnum;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateAuth;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.common.template.manager.ComparatorTemplateBOPub;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.common.template.vo.TemplateCategory;
import com.rentedex.ctp.form.modules.engin.manager.FormOwnerManager;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.ctp.workflow.wapi.WorkflowApiManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * The role annotation names account administrator and business designer as the roles checked for
 * this controller.
 */
@CheckRoleAccess(roleTypes = {OrgConstants.Role_NAME.AccountAdministrator,OrgConstants.Role_NAME.BusinessDesigner})
@SuppressWarnings({ "unchecked", "rawtypes" })
public class CAP4FormListController extends BaseController {
	
	// Holds FormBean objects by form id. The state-change handlers read a bean here, change one
	// field, and store it back with addFormBean after the database row is updated.
	private CAP4FormCacheManager cap4FormCacheManager;
	
	private CAP4FormListManager cap4FormListManager;
	
	private TemplateManager templateManager;
	
	private CAP4FormManager cap4FormManager;

	// Used only while deleting a form, to remove the workflow template behind each of the form's
	// templates.
	private WorkflowApiManager wapi;
	
	private OrgManager orgManager;
	
	private AppLogManager appLogManager;
	
	// When isLock is true for the current user, the download page gets state false and no download
	// url.
	private CAP4WorkflowExportLockManager cap4WorkflowExportLockManager;
	
	private FormOwnerManager formOwnerManager ;
	
	private CapFormResourceManager capFormResourceManager ;
	
	private CapFormDefinitionManager capFormDefinitionManager ;
	
	public CapFormDefinitionManager getCapFormDefinitionManager() {
		return capFormDefinitionManager;
	}

	public void setCapFormDefinitionManager(
			CapFormDefinitionManager capFormDefinitionManager) {
		this.capFormDefinitionManager = capFormDefinitionManager;
	}

	public CapFormResourceManager getCapFormResourceManager() {
		return capFormResourceManager;
	}

	public void setCapFormResourceManager(
			CapFormResourceManager capFormResourceManager) {
		this.capFormResourceManager = capFormResourceManager;
	}

	public FormOwnerManager getFormOwnerManager() {
		return formOwnerManager;
	}

	public void setFormOwnerManager(FormOwnerManager formOwnerManager) {
		this.formOwnerManager = formOwnerManager;
	}

	// Renders the form list page. The category tree and the filter values echoed back depend on
	// the property parameter.
	public ModelAndView index(HttpServletRequest request, HttpServletResponse response)throws Exception {
		ModelAndView modelAndView = new ModelAndView("cap4/form/design/formListShow");
		//表单类型范围
		String formType=ReqUtil.getString(request, "formType", "9999");
		// A non-numeric formType makes Integer.parseInt throw a NumberFormatException, so the
		// request fails before any model is built.
		int type=Integer.parseInt(formType);
		modelAndView.addObject("formType", type);
		modelAndView.addObject("canCreate", Enums.FormType.canCreate(type));
		
		List<CtpTemplateCategory> formTemplateCategorys = cap4FormManager.getFormCategoryListByMyAccount();
		List<TemplateCategory> clonedTemplateCategorys = new ArrayList<TemplateCategory>();
		Map<Long, CtpTemplateCategory> categoryMap = new LinkedHashMap<Long, CtpTemplateCategory>();
		// Each category is cloned with its id set explicitly. The children lists attached below
		// and the names indented in getSubCatg4Show are then changed only on the copies.
		// categoryMap keeps insertion order and maps each id to its clone for parent lookup.
		for (CtpTemplateCategory tempCategory : formTemplateCategorys) {
			//复制对象，以防缓存中的分类被修改
			CtpTemplateCategory cloneCategory =(CtpTemplateCategory) tempCategory.clone();
			cloneCategory.setId(tempCategory.getId());
			clonedTemplateCategorys.add(new TemplateCategory(cloneCategory));
			categoryMap.put(cloneCategory.getId(), cloneCategory);
		}
		String childrenStr = "children";
		//一级分类
		List<CtpTemplateCategory> firstLeveCatg=new ArrayList<CtpTemplateCategory>();
		//排序以及转为多层分类
		ComparatorTemplateBOPub comparator = new ComparatorTemplateBOPub();
		// Sorting comes before grouping, so each first-level list and each children list is filled
		// in comparator order.
		Collections.sort(clonedTemplateCategorys, comparator);
		for (CtpTemplateCategory parentCategory : (List<CtpTemplateCategory>) (List) clonedTemplateCategorys) {
			//无父级或父级为1、2时作为一级分类
			if(parentCategory.getParentId() == null || parentCategory.getParentId().longValue()==2L||parentCategory.getParentId().longValue()==1L) {
				firstLeveCatg.add(parentCategory);
				continue;
			}
			CtpTemplateCategory category = categoryMap.get(parentCategory.getParentId());
			if(category==null){
				firstLeveCatg.add(parentCategory);
				continue;
			}
			// Children collect under the extra attribute key children on the parent. The list is
			// created for the first child and stored back after every add.
			List<CtpTemplateCategory> children = (List<CtpTemplateCategory>) category.getExtraAttr(childrenStr);
			if(children==null){
				children = new ArrayList<CtpTemplateCategory>();
			}
			children.add(parentCategory);
			category.putExtraAttr(childrenStr, children);
		}
		List<TemplateCategory> templateCategories = new ArrayList<TemplateCategory>(clonedTemplateCategorys.size());
		// Flattens the tree depth-first: each first-level category is followed by all of its
		// descendants. For a root with child A and grandchild B, the output order is root, A with
		// 3 leading spaces, then B with 6.
		for (CtpTemplateCategory category : firstLeveCatg) {
			templateCategories.add(new TemplateCategory(category));
			templateCategories.addAll(getSubCatg4Show(category, 3, childrenStr));
		}
		modelAndView.addObject("formTemplateCategorysJson", JSONUtil.toJSONString(templateCategories));
		modelAndView.addObject("catgs", templateCategories);
		
		//区分调用界面
		String property=ReqUtil.getString(request, "property", "customerForm");
		modelAndView.addObject("property", property);
		modelAndView.addObject("isAdmin", AppContext.isAdministrator());
		if("accountForm".equals(property)){
			// A non-administrator asking for accountForm gets an alert script and the window
			// closes. Returning null means no view is rendered.
			if(!AppContext.isAdministrator()) {
				super.rendJavaScript(response, "alert('"+ResourceUtil.getString("bizconfig.use.authorize.forbidden")+"');window.close()");
				return null;
			}
			// The form administrators of the current account are sent both as a list and as JSON
			// for the page script.
			List<V3xOrgMember> formAdmins = orgManager.getMembersByRole(AppContext.currentAccountId(), OrgConstants.Role_NAME.FormAdmin.name());
			modelAndView.addObject("formAdmin", formAdmins);
			modelAndView.addObject("formAdminJson", JSONUtil.toJSONString(formAdmins));
			request.setAttribute("fftree",
					cap4FormListManager.getFormCategoryListByMyAccount(null));
		}else if("customerForm".equals(property)){
			// The customerForm filters are echoed back with defaults of -1 for ids, 9999 for state
			// and useFlag, and an empty name.
			modelAndView.addObject("formId", ReqUtil.getLong(request, "formId",-1L));
			modelAndView.addObject("ownerId", ReqUtil.getLong(request, "ownerId",-1L));
			modelAndView.addObject("categoryId", ReqUtil.getLong(request, "categoryId",-1L));
			modelAndView.addObject("state",ReqUtil.getString(request, "state","9999"));
			modelAndView.addObject("useFlag",ReqUtil.getString(request, "useFlag","9999"));
			modelAndView.addObject("name", ReqUtil.getString(request, "name",""));
			modelAndView.addObject("orgAccountId", ReqUtil.getLong(request, "orgAccountId", -1L));
		}
		
		/*屏蔽掉BI控件的公式录入和BI查看的页面有关系的字段*/
		boolean isA6 = ProductEditionEnum.getCurrentProductEditionEnum().getValue().equals(ProductEditionEnum.a6.getValue());
		boolean isA6s = ProductEditionEnum.getCurrentProductEditionEnum().getValue().equals(ProductEditionEnum.a6s.getValue());
		boolean notShowDataSet = isA6 || isA6s || !AppContext.hasPlugin("seeyonreport");
		modelAndView.addObject("notShowDataSet", notShowDataSet);
		/*是否有高级字段权限*/
		modelAndView.addObject("isAdvanced", AppContext.hasPlugin("formAdvanced"));
		modelAndView.addObject("currentUserId", AppContext.currentUserId());
		return modelAndView;
	}
	
	/**
	 * 获取某个分类下的子分类，并展示成单层树结构
	 * 具体层级存在缩进空格
	 * @param parent 分类
	 * @param spaceNum 空格数
	 * @param extName 子分类缓存key
	 */
	private List<TemplateCategory> getSubCatg4Show(CtpTemplateCategory parent,int spaceNum, String extName){
		List<TemplateCategory> subCatg = new ArrayList<TemplateCategory>();
		List<CtpTemplateCategory> children = (List<CtpTemplateCategory>) parent.getExtraAttr(extName);
		if(Strings.isNotEmpty(children)){
			for (CtpTemplateCategory category : children) {
				category.setName(StringUtils.space(spaceNum) + category.getName());
				subCatg.add(new TemplateCategory(category));
				subCatg.addAll(getSubCatg4Show(category, spaceNum + 3, extName));
			}
		}
		return subCatg;
	}

	@SuppressWarnings("unused")
	public ModelAndView deleteForm(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		String idString = ReqUtil.getString(request, "id");
		if(idString.indexOf(",") > -1) {
			List<CAPFormDefinition> list = new ArrayList<CAPFormDefinition>();
			String id[] = idString.split(",");
			String[] label =new String[2] ;
			User user = AppContext.getCurrentUser();
			List<String[]> labelsList = new ArrayList<String[]>(); 
			// For each id, owners and resources are removed and the definition is collected. The
			// form name is read for the log while the form still exists.
			for(int i=0;i<id.length;i++) {
				formOwnerManager.deleteOwnerByFormId(Long.valueOf(id[i]));
				capFormResourceManager.deleteByFormId(Long.valueOf(id[i]));
				list.add(capFormDefinitionManager.selectById(Long.valueOf(id[i]).longValue()));
				// A fresh label array is needed per id because labelsList keeps references.
				// Reusing one array would make every log row show the last form's name.
				label =new String[2] ;
				label[0] = user.getName();
				label[1] = cap4FormManager.getForm(Long.valueOf(id[i])).getFormName();
				labelsList.add(label);
			}
			// All collected definitions are deleted in one call, and then one batch log entry is
			// written for the whole list.
			capFormDefinitionManager.delete(list);
			
			appLogManager.insertLogs(user, AppLogAction.Form_Delete, labelsList);
			
			for(int i=0;i<id.length;i++) {
				cap4FormCacheManager.removeFormBean(Long.valueOf(id[i]));
				
				// Templates are cleared per form: each template, then its collaboration-module
				// auths, then the workflow template found through its workflowId.
				List<CtpTemplate> templateList = templateManager.getCtpTemplates(Long.valueOf(id[i]), false);
				if(templateList != null) {
					for(CtpTemplate c : templateList) {
						templateManager.deleteCtpTemplate(c.getId());
						List<CtpTemplateAuth> authList = templateManager.getCtpTemplateAuths(c.getId(),ModuleType.collaboration.getKey());
						if(authList != null) {
							for(CtpTemplateAuth auth : authList) {
								templateManager.deleteCtpTemplateAuth(auth);
							}
						}
						wapi.deleteWorkflowTemplate(c.getWorkflowId());
					}
				}
			}
		} else {
			// The name is fetched before anything is deleted and kept for the log entry written at
			// the end of this branch.
			String formName = cap4FormManager.getForm(Long.valueOf(idString)).getFormName();
			capFormDefinitionManager.delete(capFormDefinitionManager.selectById(Long.valueOf(idString).longValue()));
			formOwnerManager.deleteOwnerByFormId(Long.valueOf(idString));
			capFormResourceManager.deleteByFormId(Long.valueOf(idString));

			cap4FormCacheManager.removeFormBean(Long.valueOf(idString));

			List<CtpTemplate> templateList = templateManager.getCtpTemplates(Long.valueOf(idString),false);
			if(templateList != null) {
				for(CtpTemplate c : templateList) {
					templateManager.deleteCtpTemplate(c.getId());
					List<CtpTemplateAuth> authList = templateManager.getCtpTemplateAuths(c.getId(),ModuleType.collaboration.getKey());
					if(authList != null) {
						for(CtpTemplateAuth auth : authList) {
							templateManager.deleteCtpTemplateAuth(auth);
						}
					}
					wapi.deleteWorkflowTemplate(c.getWorkflowId());
				}
			}
			appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Form_Delete, new String[]{AppContext.currentUserName(),formName});
		}
		return null;
	}
	
	// Publishes forms by setting the state to official, first on the stored definition and then on
	// the cached bean, and switches the form's templates to normal. A comma in id selects the
	// batch path.
	public ModelAndView releaseForm(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		String idString = ReqUtil.getString(request, "id");
		if(idString.contains(",")) {
			List<String[]> labelsList = new ArrayList<String[]>(); 
			String[] label =new String[2] ;
			User user = AppContext.getCurrentUser();
			String id[] = idString.split(",");
			for(int i=0;i<id.length;i++) {
				//更新表单状态
				CAPFormDefinition fd= capFormDefinitionManager.selectById(Long.valueOf(id[i]));
				fd.setState(Enums.FormStateEnum.official.getKey());
				capFormDefinitionManager.update(fd);
				label =new String[2] ;
				label[0] = user.getName();
				label[1] = cap4FormManager.getForm(Long.valueOf(id[i])).getFormName();
				labelsList.add(label);
			}
			//记录日志
			appLogManager.insertLogs(AppContext.getCurrentUser(), AppLogAction.Form_Publish, labelsList);
			
			//更新缓存
			for(int i=0;i<id.length;i++) {
				// The cached bean is changed and put back under the same id, so later reads of the
				// cache see the official state.
				FormBean fb = cap4FormCacheManager.getForm(Long.valueOf(id[i]));
				fb.setState(Enums.FormStateEnum.official.getKey());
				cap4FormCacheManager.addFormBean(Long.valueOf(id[i]), fb);
				//发布表单后时格式模板启用
				templateManager.updateTemplates(fb.getId(), TemplateEnum.State.normal);
			}
		} else {
			//更新表单
			CAPFormDefinition fd= capFormDefinitionManager.selectById(Long.valueOf(idString));
			// In the single-form path the log entry is written last and takes the name from the
			// cached bean.
			fd.setState(Enums.FormStateEnum.official.getKey());
			capFormDefinitionManager.update(fd);
			//更新 缓存
			FormBean fb = cap4FormCacheManager.getForm(Long.valueOf(idString));
			fb.setState(Enums.FormStateEnum.official.getKey());
			//发布表单后时格式模板启用
			templateManager.updateTemplates(fb.getId(), TemplateEnum.State.normal);
			cap4FormCacheManager.addFormBean(Long.valueOf(idString), fb);
			//记录日志
			appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Form_Publish, new String[]{AppContext.currentUserName(),fb.getFormName()});
		}
		return null;
	}
	
	// Disables forms by setting the use flag to disabled, in the database and in the cache.
	// Templates are invalidated only for process forms.
	public ModelAndView disableForm(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		String idString = ReqUtil.getString(request, "id");
		if(idString.contains(",")) {
			List<String[]> labelsList = new ArrayList<String[]>(); 
			String[] label =new String[2] ;
			User user = AppContext.getCurrentUser();
			List<CAPFormDefinition> list = new ArrayList<CAPFormDefinition>();
			String id[] = idString.split(",");
			for(int i=0;i<id.length;i++) {
				//更新表单状态
				CAPFormDefinition fd = capFormDefinitionManager.selectById(Long.valueOf(id[i]));
				// Only the use flag changes here; the publish state set by releaseForm is left as
				// it is.
				fd.setUseFlag(Enums.FormUseFlagEnum.disabled.getKey());
				capFormDefinitionManager.update(fd);
				label =new String[2] ;
				label[0] = user.getName();
				label[1] = cap4FormManager.getForm(Long.valueOf(id[i])).getFormName();
				labelsList.add(label);
			}
			//记录日志
			appLogManager.insertLogs(AppContext.getCurrentUser(), AppLogAction.Form_Stop, labelsList);
			
			//更新缓存
			for(int i=0;i<id.length;i++) {
				FormBean fb = cap4FormCacheManager.getForm(Long.valueOf(id[i]));
				fb.setUseFlag(Enums.FormUseFlagEnum.disabled.getKey());
				cap4FormCacheManager.addFormBean(Long.valueOf(id[i]), fb);
				// Non-process forms keep their template state, so disabling them touches only the
				// definition, the cache and the log.
				if(fb.getFormType() == Enums.FormType.processesForm.getKey()){
					//禁用表单后时格式模板禁用
					templateManager.updateTemplates(fb.getId(), TemplateEnum.State.invalidation);
				}
			}
		} else {
			//更新表单
			CAPFormDefinition fd= capFormDefinitionManager.selectById(Long.valueOf(idString));
			fd.setUseFlag(Enums.FormUseFlagEnum.disabled.getKey());
			capFormDefinitionManager.update(fd);
			//更新缓存
			FormBean fb = cap4FormCacheManager.getForm(Long.valueOf(idString));
			fb.setUseFlag(Enums.FormUseFlagEnum.disabled.getKey());
			// The same process-form check as in the batch path decides whether templates are
			// invalidated.
			if(fb.getFormType() == Enums.FormType.processesForm.getKey()){
				//禁用表单后时格式模板禁用
				templateManager.updateTemplates(fb.getId(), TemplateEnum.State.invalidation);
			}
			cap4FormCacheManager.addFormBean(Long.valueOf(idString), fb);
			//记录日志
			appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Form_Stop, new String[]{AppContext.currentUserName(),fb.getFormName()});
		}
		return null;
	}
	
	// Enables forms by setting the use flag to enabled and, for process forms, restoring templates
	// to normal. It mirrors disableForm step for step.
	public ModelAndView ableForm(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		String idString = ReqUtil.getString(request, "id");
		if(idString.contains(",")) {
			List<String[]> labelsList = new ArrayList<String[]>(); 
			String[] label =new String[2] ;
			User user = AppContext.getCurrentUser();
			List<CAPFormDefinition> list = new ArrayList<CAPFormDefinition>();
			String id[] = idString.split(",");
			for(int i=0;i<id.length;i++) {
				//更新表单状态
				CAPFormDefinition fd= capFormDefinitionManager.selectById(Long.valueOf(id[i]));
				// Every definition is updated first; one batch Form_Start entry is then written
				// for all ids.
				fd.setUseFlag(Enums.FormUseFlagEnum.enabled.getKey());
				capFormDefinitionManager.update(fd);
				label =new String[2] ;
				label[0] = user.getName();
				label[1] = cap4FormManager.getForm(Long.valueOf(id[i])).getFormName();
				labelsList.add(label);
			}
			//记录日志
			appLogManager.insertLogs(AppContext.getCurrentUser(), AppLogAction.Form_Start, labelsList);
			
			//更新缓存
			for(int i=0;i<id.length;i++) {
				FormBean fb = cap4FormCacheManager.getForm(Long.valueOf(id[i]));
				fb.setUseFlag(Enums.FormUseFlagEnum.enabled.getKey());
				cap4FormCacheManager.addFormBean(Long.valueOf(id[i]), fb);
				//记录日志
				appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Form_Start, new String[]{AppContext.currentUserName(),fb.getFormName()});
				// This loop also writes a single-form Form_Start entry per id, on top of the batch
				// entry written above. Only process forms get their templates set back to normal.
				if(fb.getFormType() == Enums.FormType.processesForm.getKey()) {
					//启用表单后时格式模板启用
					templateManager.updateTemplates(fb.getId(), TemplateEnum.State.normal);
				}
			}
		} else {
			//更新表单
			CAPFormDefinition fd= capFormDefinitionManager.selectById(Long.valueOf(idString));
			fd.setUseFlag(Enums.FormUseFlagEnum.enabled.getKey());
			capFormDefinitionManager.update(fd);
			//更新缓存
			FormBean fb = cap4FormCacheManager.getForm(Long.valueOf(idString));
			fb.setUseFlag(Enums.FormUseFlagEnum.enabled.getKey());
			// The template state is restored before the bean is put back in the cache; the log
			// comes last.
			if(fb.getFormType() == Enums.FormType.processesForm.getKey()){
				//启用表单后时格式模板启用
				templateManager.updateTemplates(fb.getId(), TemplateEnum.State.normal);
			}
			cap4FormCacheManager.addFormBean(Long.valueOf(idString), fb);
			//记录日志
			appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Form_Start, new String[]{AppContext.currentUserName(),fb.getFormName()});
		}
		return null;
	}
	
	// Builds the help page. The title comes from the formType parameter and the form type is
	// echoed in a normalized form.
	public ModelAndView helpInfo(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		Map<String, Object> map=new HashMap<String,Object>();
		map.put("property", ReqUtil.getString(request, "property", "myForm"));
		// size is -1 when the parameter is absent; otherwise ReqUtil.getInt reads it.
		int size  = request.getParameter("size")==null?-1:ReqUtil.getInt(request, "size");
		
		String title = "";
		// The title is set only when formType equals the process-form or unflow-form key as text;
		// any other value leaves it empty.
		if((Enums.FormType.processesForm.getKey()+"").equals(request.getParameter("formType"))){
			title = Enums.FormType.processesForm.getValue();
		} else if((Enums.FormType.unFlowForm.getKey()+"").equals(request.getParameter("formType"))){
			title = Enums.FormType.unFlowForm.getValue();
		}
		
		// For accountForm, formtype is never put into the map, so the value below falls back to
		// 9999.
		if(!"accountForm".equals(map.get("property"))){
			map.put("formtype", request.getParameter("formType"));
		}
		ModelAndView modelAndView = new ModelAndView("cap4/form/design/helpinfo");
		String formTypeValue = map.get("formtype")==null?"":map.get("formtype").toString();
		// Any value that Strings.isDigits rejects becomes 9999. For example, property=accountForm
		// always yields formtype 9999.
		if(!Strings.isDigits(formTypeValue)){
			formTypeValue="9999";
		}
		modelAndView.addObject("formtype", formTypeValue);
		modelAndView.addObject("title", title);
		modelAndView.addObject("size", size);
		return modelAndView;
	}
	
	public ModelAndView showUnflowTemplate(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		ModelAndView modelAndView = new ModelAndView("cap4/form/design/showUnflowTemplate");
		// formId defaults to -1. formtype is added only when getForm returns a bean, and the
		// template list only when that form is an unflow form.
		Long formId =ReqUtil.getLong(request, "formId",-1L);
		FormBean fb = cap4FormManager.getForm(formId);
		if(fb!=null){
			if(fb.getFormType() == Enums.FormType.unFlowForm.getKey()){
				Map<String, FormBindAuthBean> templateMap = fb.getBind().getUnFlowTemplateMap();
				List<FormBindAuthBean> templateList =new ArrayList<FormBindAuthBean>();
				// The list follows the iteration order of the bind's unflow template map.
				for(Map.Entry<String, FormBindAuthBean> formBindEntry:templateMap.entrySet()){
					templateList.add(formBindEntry.getValue());
				}
				modelAndView.addObject("templateList", templateList);
			}
			modelAndView.addObject("formtype", fb.getFormType());
		}
		return modelAndView;
	}
	
	//通过formId，notTemplateId ownerId 获取模板
	public ModelAndView showFlowTemplate(HttpServletRequest request,HttpServletResponse response) throws BusinessException, CloneNotSupportedException {
		// ownerId has no default here, unlike formId and notTemplateId, which default to 0.
		ModelAndView modelAndView = new ModelAndView("cap4/form/design/showFlowTemplate");
		modelAndView.addObject("formId",ReqUtil.getLong(request, "formId",0L));
		modelAndView.addObject("notTemplateId",ReqUtil.getLong(request, "notTemplateId",0L));
		modelAndView.addObject("ownerId",ReqUtil.getLong(request, "ownerId"));
		modelAndView.addObject("canSelect", ReqUtil.getString(request, "canSelect", "false"));
		
		List<CtpTemplateCategory> formTemplateCategorys = cap4FormManager.getFormCategoryListByMyAccount();
		List<CtpTemplateCategory> clonedTemplateCategorys = new ArrayList<CtpTemplateCategory>();
		// The categories are cloned so the childrens attribute added below stays off the account's
		// shared category objects.
		for (CtpTemplateCategory tempCategory : formTemplateCategorys) {
			CtpTemplateCategory cloneCategory =(CtpTemplateCategory) tempCategory.clone();
			cloneCategory.setId(tempCategory.getId());
			clonedTemplateCategorys.add(cloneCategory);
		}
		
		// Only root categories, those with a null parent id, get a childrens list. It is filled by
		// scanning the whole list for direct children, so grandchildren are not nested under a
		// root.
		for (CtpTemplateCategory parentCategory : clonedTemplateCategorys) {
			if(parentCategory.getParentId() == null) {
				List<CtpTemplateCategory> childrens = (List<CtpTemplateCategory>) parentCategory.getExtraAttr("childrens");
				for (CtpTemplateCategory children : clonedTemplateCategorys) {
					Long pid = children.getParentId();
					if(pid != null && pid.longValue() == parentCategory.getId().longValue()) {
						if(childrens==null) {
							childrens = new ArrayList<CtpTemplateCategory>();
						}
						childrens.add(children);
					}
				}
				// When a root has no children and no earlier childrens attribute, null is stored
				// under the key.
				parentCategory.putExtraAttr("childrens", childrens);
			}
		}
		// Roots and children alike are wrapped and sorted together into one flat list.
		List<TemplateCategory> templateCategories = new ArrayList<TemplateCategory>(clonedTemplateCategorys.size());
		for (CtpTemplateCategory category : clonedTemplateCategorys) {
			templateCategories.add(new TemplateCategory(category));
		}
		//排序
		ComparatorTemplateBOPub comparator = new ComparatorTemplateBOPub();
		Collections.sort(templateCategories, comparator);
		
		modelAndView.addObject("formTemplateCategorys",templateCategories);
		return modelAndView;
	}
	
	// Prepares the category editor. For new, id is taken as the parent; for edit, the existing
	// category is loaded; any other oprateType leaves parentId at -1.
	public ModelAndView modifyTemplateCategory(HttpServletRequest request, HttpServletResponse response)throws BusinessException, CloneNotSupportedException {
		ModelAndView modelAndView = new ModelAndView("cap4/form/design/modifyTemplateCategory");
		String oprateType = ReqUtil.getString(request, "oprateType","");
		Long id= ReqUtil.getLong(request, "id",-1L);
	    Long parentId=-1L;
	    if("new".equals(oprateType)){	    	
	    		parentId=id;
	    		modelAndView.addObject("categoryAuth", AppContext.getCurrentUser().getId());
	    	
	    }else if("edit".equals(oprateType)){
	    		
			// The template manager is fetched from the application context into a local variable,
			// which shadows the injected field within this branch.
			TemplateManager templateManager =(TemplateManager) AppContext.getBean("templateManager");
			CtpTemplateCategory editCtc = templateManager.getCtpTemplateCategory(id);
			if(editCtc!=null){
				// The collaboration-module auths and the auths stored under module -1 are merged
				// into one list before it is encoded.
				List<CtpTemplateAuth> authList = templateManager.getCtpTemplateAuths(editCtc.getId(),ModuleType.collaboration.getKey());
				List<CtpTemplateAuth> authFormList = templateManager.getCtpTemplateAuths(editCtc.getId(),-1);
				authList.addAll(authFormList);
				parentId=editCtc.getParentId();
				modelAndView.addObject("id", id);
				modelAndView.addObject("name", Strings.toHTML(editCtc.getName()));
				modelAndView.addObject("sort", editCtc.getSort());
				modelAndView.addObject("description", editCtc.getDescription());
				// Each auth is encoded as authType|authId| and the entries are joined by commas.
				// The last comma is cut, so two auths (1,100) and (2,200) give 1|100|,2|200|.
				StringBuilder ids=new StringBuilder("");
				if(Strings.isNotEmpty(authList)){
					for(CtpTemplateAuth moduleAuth: authList){
						ids.append(moduleAuth.getAuthType()).append("|").append(moduleAuth.getAuthId()).append("|").append(",");
					}
					ids=new StringBuilder(ids.substring(0, ids.toString().length()-1));
				}
				modelAndView.addObject("categoryAuth", ids.toString());
			}
	    	
	    }
		    
		    // When editing, the edited category's id is passed to getCategory2HTML as notNeedId;
		    // otherwise null is passed.
		    Long notNeedId="edit".equals(oprateType)?id:null;
	    	modelAndView.addObject("formTemplateCategorys", cap4FormManager.getCategory2HTML(AppContext.currentAccountId(),notNeedId,true).toString());
		    modelAndView.addObject("parentId", parentId);
		    modelAndView.addObject("categoryType", ReqUtil.getString(request, "categoryType",""));
		return modelAndView;
	}
	

	/**
	 * 下载页面
	 */
	public ModelAndView showDownloadPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The download page gets a state flag and, when a file is present, a url pointing to
		// doDownload for the current user.
		ModelAndView modelAndView = new ModelAndView("ctp/form/common/showDownloadPage");
		Long userId = AppContext.currentUserId();
		String fileName = getFileName();
		// When the export lock is held, only state false and the file name are set.
		if (!cap4WorkflowExportLockManager.isLock(userId)) {
			if (Strings.isNotBlank(fileName)) {
				modelAndView.addObject("url",
						SystemEnvironment.getContextPath() + "/cap4/formList.do?method=doDownload&userId=" + userId + "&fileName=" + fileName + Functions.csrfSuffix());
			}
			modelAndView.addObject("state", true);
		} else {
			modelAndView.addObject("state", false);
		}
		// With no file found, a date-stamped zip name is shown in place of a real file.
		if (Strings.isBlank(fileName)) {
			fileName = "流程图_" + DateUtil.getDate("yyyy-MM-dd") + ".zip";
		}
		modelAndView.addObject("fileName", fileName);
		return modelAndView;
	}

	// Locates the export folder two levels above the working directory, under
	// base/upload/workflow_export/<userId>/zip. Returns the name of the first entry that listFiles
	// yields, or an empty string when the folder is absent or empty.
	private String getFileName() {
		Long userId = AppContext.currentUserId();
		// The path depends on the process working directory, so the same code finds a different
		// folder if the server is started from elsewhere.
		String tempFolder = new File(new File("").getAbsolutePath()).getParentFile().getParentFile().getPath();
		tempFolder = tempFolder + "/base/upload/workflow_export/" + userId + "/zip";
		File zipFile = new File(tempFolder);
		String fileName = "";
		if (zipFile.exists()) {
			File[] list = zipFile.listFiles();
			// File.listFiles gives no order guarantee, so with several files in the folder, which
			// one is picked is not fixed.
			if (list.length > 0) {
				File file = list[0];
				if (file != null && file.exists()) {
					fileName = file.getName();
				}
			}
		}
		return fileName;
	}

	/**
	 * 流程图批量下载
	 */
	public ModelAndView doDownload(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Streams the user's export zip as an attachment. The folder lookup repeats the one in
		// getFileName, and returning null tells the framework the response is already written.
		String fileName = getFileName();
		if (Strings.isBlank(fileName)) {
			fileName = "流程图_" + DateUtil.getDate("yyyy-MM-dd") + ".zip";
		}
		// URLEncoder uses form encoding, so a space in the name becomes + in the header value.
		fileName = URLEncoder.encode(fileName, "UTF-8");
		String charset = "UTF-8";
		response.setContentType("application/octet-stream; charset=" + charset);
		response.setCharacterEncoding(charset);
		response.setHeader("Content-disposition", "attachment;filename=\"" + fileName + "\"");
		ServletOutputStream outStream = response.getOutputStream();
		BufferedInputStream bf = null;
		try {
			Long userId = AppContext.currentUserId();
			String tempFolder = new File(new File("").getAbsolutePath()).getParentFile().getParentFile().getPath();
			tempFolder = tempFolder + "/base/upload/workflow_export/" + userId + "/zip";
			File zipFile = new File(tempFolder);
			String tempFile = null;
			if (zipFile.exists()) {
				File[] list = zipFile.listFiles();
				if (list.length > 0) {
					File file = list[0];
					if (file != null && file.exists()) {
						tempFile = file.getAbsolutePath();
					}
				}
			}
			// If no file was found, tempFile is null and the FileInputStream constructor throws.
			// The exception is logged and the response ends with its headers set but no body.
			bf = new BufferedInputStream(new FileInputStream(tempFile));
			int length = 1024;
			byte[] b = new byte[length];
			int off = 0;
			// The file is copied in 1024-byte reads until read returns -1 at end of file.
			while ((length = bf.read(b, off, b.length)) >= 0) {
				outStream.write(b, off, length);
			}
			outStream.flush();
			outStream.close();
		} catch (Exception e) {
			// Exceptions are logged, not rethrown, so the client sees whatever was written before
			// the failure.
			logger.error("下载附件异常", e);
		} finally {
			// Both streams are closed quietly here even when the try block already closed the
			// output stream, and any error on close is ignored.
			IOUtils.closeQuietly(outStream);
			IOUtils.closeQuietly(bf);
		}
		return null;
	}

	// Every manager field is filled only through these setters.
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public CAP4FormListManager getCap4FormListManager() {
		return cap4FormListManager;
	}

	public void setCap4FormListManager(CAP4FormListManager cap4FormListManager) {
		this.cap4FormListManager = cap4FormListManager;
	}
	
	public TemplateManager getTemplateManager() {
		return templateManager;
	}
	
	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}

	public WorkflowApiManager getWapi() {
		return wapi;
	}

	public void setWapi(WorkflowApiManager wapi) {
		this.wapi = wapi;
	}

	public CAP4FormManager getCap4FormManager() {
		return cap4FormManager;
	}
	
	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public OrgManager getOrgManager() {
		return orgManager;
	}

	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}

	public AppLogManager getAppLogManager() {
		return appLogManager;
	}

	public void setAppLogManager(AppLogManager appLogManager) {
		this.appLogManager = appLogManager;
	}

	public void setCap4WorkflowExportLockManager(CAP4WorkflowExportLockManager cap4WorkflowExportLockManager) {
		this.cap4WorkflowExportLockManager = cap4WorkflowExportLockManager;
	}

}
