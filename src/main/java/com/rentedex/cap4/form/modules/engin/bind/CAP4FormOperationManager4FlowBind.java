/*
 * Keeps the flow templates bound to a flow form consistent with changes to the form. Every
 * operation starts from getTemplateList, which takes the templates held on the form's bind and
 * otherwise loads the form's system templates. Field edits are checked against each template's
 * workflow, subject, pre-archive settings and AI monitors, and display-name edits are written back
 * into subjects and archive text. A view deletion is refused while a workflow still references the
 * view. On save-as, each system template is copied under a unique name, with a cloned workflow,
 * supervision, authorisations, attachments and AI settings, and the copies replace the bind's
 * list.
 */
package com.rentedex.cap4.form.modules.engin.bind;

import com.rentedex.apps.ai.api.AIApi;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormSaveAsBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormOperationBaseManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.cap4.form.vo.ResultInfoVO;
import com.rentedex.cdp.CDPAgent;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.po.supervise.CtpSuperviseDetail;
import com.rentedex.ctp.common.po.supervise.CtpSuperviseTemplateRole;
import com.rentedex.ctp.common.po.supervise.CtpSupervisor;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateAuth;
import com.rentedex.ctp.common.supervise.manager.SuperviseManager;
import com.rentedex.ctp.common.template.enums.Approve;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.XMLCoder;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.ctp.workflow.wapi.WorkflowApiManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAP4FormOperationManager4FlowBind extends CAP4FormOperationBaseManager{
	
	/**
	 * Collaborators are injected through the setters at the end of the class and stay null until
	 * set; every public operation uses at least one of them.
	 */
	private CAP4FormManager cap4FormManager;
	private WorkflowApiManager wapi;
	private AIApi aiApi;
	private AttachmentManager attachmentManager;
	
	/**
	 * Used for template-name lookups, for merging organisation data into a template, for loading
	 * authorisations and for the fallback template list during save-as.
	 */
	private TemplateManager templateManager;
	private SuperviseManager superviseManager;
	
	//重名追加标记
	private static final String RENAMEPLUSONE = "1";
	
	public Integer getSort() {
		return 3;
	}

	@Override
	public String getId() {
		return "flowBind";
	}

	@Override
	public boolean externalBusiness() {
		return false;
	}

	@Override
	public boolean canUse() {
		return true;
	}

	@Override
	public boolean canUse4FormType(Enums.FormType formType) {
		// Restricts this operation to form types that report themselves as flow forms.
		return formType.isFlowForm();
	}
	
	/**
	 * Prefers the bind's template list, which can hold unsaved edits. When the bind holds no
	 * templates, it loads the persisted system templates for the form id, so the checks below
	 * still have data to work on.
	 */
	private List<CtpTemplate> getTemplateList(FormBean formBean) throws BusinessException{
		List<CtpTemplate> templates = formBean.getBind().getFlowTemplateList();
		if(Strings.isEmpty(templates)){
			templates = cap4FormManager.getFormSystemTemplate(formBean.getId());
		}
		return templates;
	}

    /**
     * 检查字段是否被流程模板（流程节点、流程标题、预归档、AI监控）使用
     */
    @Override
    public ResultInfoVO onFieldInfoChange(FormBean formBean, Map<String, Object> param) throws BusinessException{
        // The result starts as successful, and each use found sets success to false. Unless from
        // is "maintenance", the first use sets a message and returns at once; with "maintenance"
        // the scan continues and adds one tips entry per use, so the caller sees every place that
        // needs attention.
        ResultInfoVO resultInfoVO = new ResultInfoVO(true);
    	String fieldName = ParamUtil.getString(param, "name");
        
        List<CtpTemplate> templates = getTemplateList(formBean);
		if(Strings.isEmpty(templates)){
			return resultInfoVO;
		}
		 
	    // The field's display name, wrapped in braces, is how subjects and keywords refer to the
	    // field. For example, display Amount is matched by the text {Amount}.
	    FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
	    // Only the exact value "delete" selects the deletion label. Any other value, including
	    // null or "update", selects the update label.
	    String handleType = ParamUtil.getString(param, "handleType");//字段删除操作 数据核对(del)   字段名修改(update)
	    boolean deleteFlag = "delete".equals(handleType);
	    String from = ParamUtil.getString(param, "from");
	    String handleTips = deleteFlag ? ResourceUtil.getString("form.datamatch.del.label") : ResourceUtil.getString("form.oper.update.label");
	    
	    for (CtpTemplate ctpTemplate : templates) {
			// Workflow nodes and branches are matched by the field's name against the process XML
			// of the template's workflow, not by its display name.
			boolean isExist = wapi.isHaveFormFieldNodeByAttrAndProcessXML(ctpTemplate.getWorkflowId(), fieldName);
			if(isExist){
                resultInfoVO.setSuccess(false);//流程节点被使用
				if(!"maintenance".equals(from)){
					resultInfoVO.setMsg(ResourceUtil.getString("form.check.field.bind.workflow.error.tips", handleTips));
					return resultInfoVO;
				}
				resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(),
						String.valueOf(formBean.getFormType()), "应用绑定", ctpTemplate.getSubject(), "流程分支或者结点",
						formBean.getId().toString(), Enums.CheckCategory.FLOW_BIND.getKey()));
			}
            
            String flowSubject = ctpTemplate.getColSubject();//流程标题使用
            // This is a plain substring test. A subject "Request {Amount} by {Applicant}" matches
            // the field displayed as Amount.
            if(Strings.isNotBlank(flowSubject) && flowSubject.indexOf("{" + formFieldBean.getDisplay() + "}") != -1){ // 流程标题字段
                resultInfoVO.setSuccess(false);
                if(!"maintenance".equals(from)){
                	resultInfoVO.setMsg(ResourceUtil.getString("form.check.field.bind.colsubject.error.tips", handleTips));
					return resultInfoVO;
                }
				resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(),
						String.valueOf(formBean.getFormType()), "应用绑定", ctpTemplate.getSubject(), "流程标题",
						formBean.getId().toString(), Enums.CheckCategory.FLOW_BIND.getKey()));
            }
            if(ctpTemplate.getSummary() != null){//归档绑定
                // The template keeps its summary as an XML-encoded ColSummary. The archive field
                // is compared with the field name, while the archive keyword is searched for the
                // braced display name.
                ColSummary summary = (ColSummary) XMLCoder.decoder(ctpTemplate.getSummary());
                String archiveField = (String)summary.getExtraAttr("archiveField");
                String archiveKeyword = (String)summary.getExtraAttr("archiveKeyword");


                if (fieldName.equals(archiveField) ||
                        (Strings.isNotBlank(archiveKeyword) && archiveKeyword.indexOf("{" + formFieldBean.getDisplay() + "}") != -1 ) ){
                    resultInfoVO.setSuccess(false);
                    if(!"maintenance".equals(from)){
                    	resultInfoVO.setMsg(ResourceUtil.getString("form.check.field.bind.archive.erroe.tips", handleTips));
						return resultInfoVO;
                    }
					resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(),
							String.valueOf(formBean.getFormType()), "应用绑定", ctpTemplate.getSubject(), "预归档关键字",
							formBean.getId().toString(), Enums.CheckCategory.FLOW_BIND.getKey()));
                }
            }

    		//AI监控
            if(CDPAgent.isEnabled() && AppContext.hasPlugin("ai")){
    			// Monitor settings edited in the designer sit in this extra attribute as JSON.
    			// When it is blank, the saved monitors are fetched from the AI service by template
    			// id.
    			String processMonitorJSON = (String)ctpTemplate.getExtraAttr("FLOW_TEMPLATE_EXT_PROCESS_MONITOR");
    			List processMonitorList = null;
    			if(Strings.isBlank(processMonitorJSON)){
    				processMonitorList = aiApi.getByTemplateId(ctpTemplate.getId());
    			}else{
    				processMonitorList = (List)JSONUtil.parseJSONString(processMonitorJSON,List.class);
    			}
    			if(processMonitorList != null && !processMonitorList.isEmpty()){
    				Map<String,Object> monitorMap = null;
    				for(Object obj:processMonitorList){
    					// Each entry is turned into JSON and back so that it can be read as a Map
    					// whatever object type the list holds.
    					monitorMap = (Map<String,Object>)JSONUtil.parseJSONString(JSONUtil.toJSONString(obj),Map.class);
    					if(fieldName.equals(monitorMap.get("fieldName"))){
    						// A match here only sets the message and does not change success or
    						// return. The break leaves only the monitor loop, so later templates
    						// are still checked and their matches can replace this message.
    						resultInfoVO.setMsg(ResourceUtil.getString("form.check.field.bind.aiMonitor.field.tips", handleTips));
    						break;
    					}
    					
    					// This matches whenever the field name occurs anywhere inside the receiver
    					// string.
    					if(((String)monitorMap.get("noticeReceiver")).indexOf(fieldName)!=-1){
    						resultInfoVO.setMsg(ResourceUtil.getString("form.check.field.bind.aiMonitor.receiver.tips", handleTips));
    						break;
    					}
    				}
    			}
            }
		}

        return resultInfoVO;
    }
    public String validateFormContent4Delete(FormBean formBean) throws BusinessException {
    	return null;
    }
    public void updateFormContentDelete(FormBean formBean) throws BusinessException {
    	
    }
    @Override
    public void updateFormFieldDisplayChange(FormBean formBean,Map<String, String> editMap) throws BusinessException {
    	// FormDesignUtil.replaceFieldName applies the name edits in editMap; with no edits there
    	// is nothing to rewrite.
    	if(editMap == null ||editMap.isEmpty()) {
    		return;
    	}
    	FormBindBean fbb = formBean.getBind();
    	List<CtpTemplate> templates = getTemplateList(formBean);
		if(Strings.isEmpty(templates)){
			return;
		}
        if(Strings.isNotEmpty(templates)) {
        	Long batchId = null;
            // A batch id already stored on the bind is reused, otherwise a new one is generated.
            // The id is stored back on the bind, so repeated edits before a save keep one batch
            // id.
            if(fbb.getExtraAttr("batchId") == null) {
                batchId = UUIDLong.longUUID();
            }else {
                // The value is parsed from its string form, so both a Long and a String stored
                // under batchId are accepted.
                batchId = Long.parseLong(fbb.getExtraAttr("batchId").toString());
            }
            fbb.putExtraAttr("batchId", batchId);
            for(CtpTemplate ctpTemplate:templates) {
            	String flowSubject = ctpTemplate.getColSubject(); //流程主题 流程标题使用
                if(Strings.isNotBlank(flowSubject)) {
                	flowSubject = FormDesignUtil.replaceFieldName(flowSubject, editMap);
                	// The rewritten subject goes into an extra attribute. The template's own
                	// colSubject is left unchanged, so later reads of getColSubject still return
                	// the old text.
                	ctpTemplate.putExtraAttr("FLOW_TEMPLATE_EXT_SUBJECT", flowSubject);
                }
                //预归档
                ColSummary summary = (ColSummary) XMLCoder.decoder(ctpTemplate.getSummary());
                // Archive text is rewritten only for templates that have an archive. The archive
                // text name is kept only when the form has a red template and is reset to an empty
                // string otherwise.
                if(summary != null && summary.getArchiveId()!=null) {
                	String archiveTextName =formBean.hasRedTemplete() ? String.valueOf(summary.getExtraAttr("archiveTextName")) :"";
                	String archiveKeyword =String.valueOf(summary.getExtraAttr("archiveKeyword"));
                	
                	archiveTextName = FormDesignUtil.replaceFieldName(archiveTextName, editMap);
                	archiveKeyword = FormDesignUtil.replaceFieldName(archiveKeyword, editMap);
                	
                	summary.putExtraAttr("archiveTextName", archiveTextName);
                	summary.putExtraAttr("archiveKeyword", archiveKeyword);
                }
                // The decoded summary is stored on every template in the list, including ones
                // without an archive.
                ctpTemplate.putExtraAttr("FLOW_TEMPLATE_EXT_SUMMARY", summary);
            }
            // The edited templates are written back into the bind, so the next getTemplateList
            // call returns them instead of reloading from storage.
            fbb.setFlowTemplateList(templates);
        }
    }

    @Override
    public ResultInfoVO checkView4Delete(FormBean formBean, Long viewId) throws BusinessException {
        ResultInfoVO resultInfoVO = new ResultInfoVO(true);
        List<CtpTemplate> templates = getTemplateList(formBean);
		if(Strings.isEmpty(templates)){
			return resultInfoVO;
		}

		for(CtpTemplate template : templates){
			//判断流程里是否使用此视图
			String woflowXml = wapi.selectWrokFlowTemplateXml(template.getWorkflowId().toString() , false);
			// The view id is searched as plain text in each workflow template's XML. The first
			// template containing it stops the scan, and the message names that template's
			// subject.
			if(woflowXml.indexOf(viewId.toString()) > -1){
				resultInfoVO.setMsg(ResourceUtil.getString("form.delete.view.check.tips",  template.getSubject()));
				resultInfoVO.setSuccess(false);
				break;
			}
		}

		return resultInfoVO;
    }

    @Override
    public void formSaveAs(FormBean formBean, FormSaveAsBean saveAsBean) throws BusinessException {
        // Maps each source template id to the subject chosen for its copy; it is read back when
        // the copies are built.
        Map<Long, String> ht_formTemplate = new HashMap<Long, String>();
    	Map<String, String> htAuthView = saveAsBean.getHtAuthView();
        FormBean oldFormBean = saveAsBean.getOldFormBean();
    	List<CtpTemplate> templateList = oldFormBean.getBind().getFlowTemplateList();
    	boolean copyFormCache = true;
    	// When the old bind holds no templates, the persisted templates of the source form are
    	// loaded instead. copyFormCache then becomes false, so AI monitor data is copied through
    	// the AI service rather than from extra attributes.
    	if(Strings.isEmpty(templateList)){
    		Long oldFormBeanId = saveAsBean.getOldIdByNewId(formBean.getId());
    		if(null != oldFormBeanId) {
        		templateList = templateManager.getCtpTemplates(oldFormBeanId, false);
        		copyFormCache = false;
    		}
    	}

	    List<CtpTemplate> directTemplateList = new ArrayList<CtpTemplate>();
	    Map<Long, String> templateIdName=new HashMap<Long, String>();

	    // Seeded with every system template's subject, so that new names differ both from the
	    // originals and from each other.
	    List<String> templateNames = new ArrayList<String>();
	    for(CtpTemplate ctpTemplate : templateList) {
	    	if(ctpTemplate.isSystem()){
	    		templateNames.add(ctpTemplate.getSubject());
	    	}
	    }
	    for(CtpTemplate ctpTemplate : templateList) {
	    	if(ctpTemplate.isSystem()){
	    		// For example, if "Leave" is already stored, the copy is named "Leave1"; if that
	    		// name is also taken, it becomes "Leave11".
	    		String newTemplateSubject = directTemplateName(templateNames, ctpTemplate, ctpTemplate.getCategoryId(), ctpTemplate.getSubject());
	    		// Keyed by workflow id, because the workflow clone below needs each source
	    		// workflow paired with the new template name.
	    		templateIdName.put(ctpTemplate.getWorkflowId(),newTemplateSubject);

	    		ht_formTemplate.put(ctpTemplate.getId(), newTemplateSubject);
	    		// The chosen name is added to the list so that later templates in this loop cannot
	    		// take the same name.
	    		templateNames.add(newTemplateSubject);
	    		directTemplateList.add(ctpTemplate);
	    	}
	    }
	    // Copies get a new batch id on the new form's bind, separate from the source form's batch.
	    if(directTemplateList.size()>0){
	        //修改批量号
	        formBean.getBind().putExtraAttr("batchId", UUIDLong.longUUID());
	    }

	    Map<String, String> oldId2NewIdStringMap = new HashMap<String, String>();
	    Map<Long, Long> old2NewIdMap = saveAsBean.getOld2NewIdMap();
	    for(Map.Entry<Long, Long> oldId : old2NewIdMap.entrySet()) {
	    	Long key = oldId.getKey();
			Long value = oldId.getValue();
			// Null entries and the keys 0 and -1 are skipped. The rest are passed as strings so
			// the workflow clone can replace old ids inside the process definitions.
			if(value !=null && key != null && !Long.valueOf(0L).equals(key) && !Long.valueOf(-1L).equals(key)) {
				oldId2NewIdStringMap.put(String.valueOf(key), String.valueOf(value));
			}
	    }

	    // Returns a map from each source workflow id to the id of its clone; it is read when each
	    // copy's workflow id is set.
	    Map<Long, Long> newFlowId = wapi.cloneWorkflowFormTemplateById(templateIdName, formBean.getId(), htAuthView,
                oldId2NewIdStringMap, 1);

    	List<CtpTemplate> newTemplateList = new ArrayList<CtpTemplate>();
    	for(CtpTemplate template : directTemplateList) {
    		if(!template.isSystem()){
    			continue;
    		}
	        /**
	         * 复制模板的时候，需要将模板上的工作组织的信息也复制下去了
	         */
			long oldId = template.getId();
	        template = templateManager.addOrgIntoTempalte(template);
            CtpTemplate newTemplate = (CtpTemplate) template.clone();
            newTemplateList.add(newTemplate);
            // The clone gets a fresh id before any fields are set. Summary, supervision,
            // authorisations and attachments are all keyed to this new id.
            newTemplate.setNewId();
            newTemplate.setCreateDate(new Date());
            newTemplate.setMemberId(AppContext.currentUserId());
            newTemplate.setOrgAccountId(AppContext.currentAccountId());
            newTemplate.setWorkflowId(newFlowId.get(template.getWorkflowId()));
            newTemplate.setModifyDate(new Date());
            newTemplate.setBody(formBean.getId());
            newTemplate.setCategoryId(formBean.getCategoryId());
            newTemplate.setSubject(ht_formTemplate.get(Long.valueOf(oldId)) == null ? "" : (ht_formTemplate.get(Long.valueOf(oldId)).trim()));
            // Copies start in the invalidation state. Only the toBeReleased case below moves a
            // copy to normal.
            newTemplate.setState(TemplateEnum.State.invalidation.ordinal());
            newTemplate.setModuleType(template.getModuleType());
            //重置删除状态,防止复制的是一个已经删除的模板
    		newTemplate.setDelete(false);
            //应用项目
            newTemplate.setProjectId(template.getProjectId());
            newTemplate.setBodyType(template.getBodyType());
            //应用分类
            newTemplate.setCategoryId(formBean.getCategoryId());
            newTemplate.setColSubject(template.getColSubject());
            newTemplate.setStandardDuration(template.getStandardDuration());
            newTemplate.setType(template.getType());
            newTemplate.setTempleteNumber(null);
            //设置为系统模板
            newTemplate.setSystem(true);
            newTemplate.setCanSupervise(template.getCanSupervise());

            newTemplate.setFormAppId(formBean.getId());
            newTemplate.setScanCodeInput(template.getScanCodeInput());
            newTemplate.setCanCopy(template.getCanCopy());
            newTemplate.setCanPraise(template.getCanPraise());
            newTemplate.setSignetProtect(template.getSignetProtect());
            newTemplate.setCanAIProcessing(template.getCanAIProcessing());
    		newTemplate.setVersion(1);
    		newTemplate.setPublishTime(null);
    		// Substate mapping: null becomes haveReleased; toBeReleased becomes haveReleased with
    		// normal state; haveReleased keeps the cloned value; any other value becomes draft.
    		Integer _subState = template.getSubstate();
    		if(_subState==null){
    			newTemplate.setSubstate(Approve.ApproveType.haveReleased.getKey());
    		}else if(Approve.ApproveType.valueOf(_subState).equals(Approve.ApproveType.toBeReleased)){
    			newTemplate.setSubstate(Approve.ApproveType.haveReleased.getKey());
    			newTemplate.setState(TemplateEnum.State.normal.ordinal());
    		}else if(!Approve.ApproveType.valueOf(_subState).equals(Approve.ApproveType.haveReleased)){
    			newTemplate.setSubstate(Approve.ApproveType.draft.getKey());
    		}
            // The summary is re-pointed to the new template id and the copied subject before it is
            // re-encoded.
            ColSummary summary = (ColSummary) XMLCoder.decoder(template.getSummary());
            summary.setTempleteId(newTemplate.getId());
            summary.setSubject(newTemplate.getColSubject());
            if(summary.getArchiveId()!=null){
            	Object obj = summary.getExtraAttr("archiverFormid");
            	if(obj != null){
            		String archiverFormid = (String)obj;
            		if(Strings.isNotBlank(archiverFormid)){
            			// archiverFormid holds ids separated by "|", and each id found in
            			// htAuthView is replaced by its mapped value. For example, "11|22" with 11
            			// mapped to 33 becomes "33|22". String.replace changes every occurrence of
            			// the id text.
            			String[]arc = archiverFormid.split("\\|");
                		for(String a : arc){
                			String viewAuth = htAuthView.get(a);
                			if(Strings.isNotBlank(a) && Strings.isNotBlank(viewAuth)){
                				archiverFormid = archiverFormid.replace(a, viewAuth);
                			}
                		}
                		summary.putExtraAttr("archiverFormid", archiverFormid);
            		}
                }
            }
            // The summary is stored both as encoded XML and as an object in an extra attribute,
            // for readers of either form.
            newTemplate.setSummary(XMLCoder.encoder(summary));
            newTemplate.putExtraAttr("summary", summary);

            CtpSuperviseDetail superviseDetail = null;
            List<CtpSupervisor> supervisors = null;
            List<CtpSuperviseTemplateRole> roleList = null;
            // A supervision string already on the source template is carried over unchanged. The
            // stored supervision records are loaded and re-encoded only when that string is blank
            // and a supervision detail exists for the old id.
            String superviseStr = (String)template.getExtraAttr("superviseStr");
            superviseDetail = superviseManager.getSupervise(oldId);
            if(Strings.isBlank(superviseStr) && null != superviseDetail){
            	supervisors = superviseManager.getSupervisors(superviseDetail.getId());
            	roleList =  superviseManager.findRoleByTemplateId(oldId);
            	CtpSuperviseDetail cloneSuperviseDetail = null;
                List<CtpSupervisor> cloneSupervisors = new ArrayList<CtpSupervisor>();
                List<CtpSuperviseTemplateRole> cloneRoleList = new ArrayList<CtpSuperviseTemplateRole>();
    	        if(Strings.isNotEmpty(roleList)){
    				for(CtpSuperviseTemplateRole ctpSuperviseTemplateRole:roleList){
    					CtpSuperviseTemplateRole superviseRole = new CtpSuperviseTemplateRole();
    					superviseRole.setNewId();
    					// The cloned role records and detail carry template.getId(), the source
    					// template's id. Only the encoded string built from them is placed on the
    					// copy.
    					superviseRole.setSuperviseTemplateId(template.getId());
    					superviseRole.setRole(ctpSuperviseTemplateRole.getRole());
    					cloneRoleList.add(superviseRole);
    				}
    	        }
                try {
                	cloneSuperviseDetail = (CtpSuperviseDetail) superviseDetail.clone();
                	cloneSuperviseDetail.setNewId();
                	cloneSuperviseDetail.setTempleteId(template.getId());
                } catch (Exception e1) {
                    throw new BusinessException("clone督办详情出错", e1);
                }
                if (Strings.isNotEmpty(supervisors)) {
                    for (CtpSupervisor supervisor : supervisors) {
                    	CtpSupervisor sup = new CtpSupervisor();
                    	sup.setNewId();
                    	sup.setSuperviseId(cloneSuperviseDetail.getId());
                    	sup.setPermission(supervisor.getPermission());
                    	sup.setSupervisorId(supervisor.getSupervisorId());
                        cloneSupervisors.add(sup);
                    }
                }
            	// The cloned detail, supervisors and roles are reduced to one encoded string and
            	// kept as an extra attribute on the copy.
            	superviseStr = getSuperviseStr(cloneSuperviseDetail,cloneSupervisors,cloneRoleList);
            }
            newTemplate.putExtraAttr("superviseStr", superviseStr);

            // Authorisations come from the extra attribute when present, otherwise from storage by
            // old id and module type. Each is cloned with a new id and pointed at the copy.
            List<CtpTemplateAuth> authList = (List<CtpTemplateAuth>) template.getExtraAttr("authList");
            if(Strings.isEmpty(authList)){
                authList = templateManager.getCtpTemplateAuths(oldId, template.getModuleType());
            }
            List<CtpTemplateAuth> auths = new ArrayList<CtpTemplateAuth>();
            for (CtpTemplateAuth templateAuth : authList) {
                try {
                	CtpTemplateAuth newTemplateAuth = (CtpTemplateAuth) templateAuth.clone();
                	newTemplateAuth.setNewId();
                	newTemplateAuth.setModuleId(newTemplate.getId());
                	auths.add(newTemplateAuth);
                } catch (Exception e) {
                    throw new BusinessException("复制授权失败:", e);
                }
            }
            newTemplate.putExtraAttr("authList", auths);

            //模板附件
            attachmentManager.copy(oldId, oldId, newTemplate.getId(), newTemplate.getId(), ApplicationCategoryEnum.collaboration.getKey());
            // With the in-memory bind list, the monitor settings are copied as raw extra-attribute
            // strings.
            if (copyFormCache) {
            	newTemplate.putExtraAttr("FLOW_TEMPLATE_EXT_MONITOR_CAN_SEND_MSG", (String)template.getExtraAttr("FLOW_TEMPLATE_EXT_MONITOR_CAN_SEND_MSG"));
            	newTemplate.putExtraAttr("FLOW_TEMPLATE_EXT_PROCESS_MONITOR", (String)template.getExtraAttr("FLOW_TEMPLATE_EXT_PROCESS_MONITOR"));
            	newTemplate.putExtraAttr("FLOW_TEMPLATE_EXT_AI_PROCESSING_CONDITION", (String)template.getExtraAttr("FLOW_TEMPLATE_EXT_AI_PROCESSING_CONDITION"));
			}else{
				//AI监控复制
		        if (AppContext.hasPlugin("ai") && aiApi != null) {
	                try {
	                	if(CDPAgent.isEnabled()) {
	                		// Process monitors are copied only when CDP is enabled, using the
	                		// form's first table name. The AI data set is copied whenever the AI
	                		// plugin is present and the AI service is set.
	                		aiApi.copyProcessMonitor(oldId, newTemplate.getId(), newTemplate.getSubject()
	                			, formBean.getId(), ((FormTableBean) formBean.getTableList().get(0)).getTableName(), formBean.getFormName());
	                	}

	                    //AI智能 setCanAIProcessing
	                    newTemplate.setCanAIProcessing(template.getCanAIProcessing());
	                    
	                    //AI数据集
	                    aiApi.copyAiDealSet(oldId, newTemplate.getId());
	                } catch (Exception e) {
						// Any failure while copying AI data is wrapped in a BusinessException and
						// stops the save-as.
						throw new BusinessException(e);
	                }
	            }
			}


        }
    	// The new form's bind ends up holding only the copies; the source templates are not added.
    	formBean.getBind().setFlowTemplateList(newTemplateList);
    }

    /**
     * Appends "1" recursively until the name is unused in storage and absent from templateNames.
     * Because templateNames already holds the source subject, the result always differs from the
     * original.
     */
    private String directTemplateName(List<String> templateNames, CtpTemplate template, Long categoryId, String name){
    	String returnName = name;
		//验证模板名称是否重复
		boolean isSame = checkCtpTemplateName(name);
		if(isSame){
			returnName = name+RENAMEPLUSONE;
			return directTemplateName(templateNames, template, categoryId, returnName);
		}else{
			//和本次复制模板有重名不继续，防止一直加1
			boolean hasSame = templateNames.contains(returnName);
			if(hasSame){
				returnName = returnName+RENAMEPLUSONE;
				return directTemplateName(templateNames, template, categoryId, returnName);
			}
		}
		return returnName;
	}

	/**
	 *
	 * @Description 判断模板名称是否存在
	 * @param name 模板名称
	 * @return boolean 是否存在
	 */
	private boolean checkCtpTemplateName(String name) {
		// Queries templates by name only, with the other three filters null. Any match means the
		// name is taken.
		boolean isSame = false;

		List<CtpTemplate> cList = templateManager.getCtpTemplates(null, name, null, null);
		if(Strings.isNotEmpty(cList)){
			isSame=true;
		}
		return isSame;
	}

	private String getSuperviseStr(CtpSuperviseDetail ctpSuperviseDetail, List<CtpSupervisor> supervisors, List<CtpSuperviseTemplateRole> superviseTemplateRoles) {
		// Returns an empty string when there is no detail. Otherwise supervisor ids and roles are
		// joined with commas (ids 5 and 7 give "5,7"), and the map is encoded as XML.
		String superviseStr = "";
		List<Long> supervisorIds = new ArrayList<Long>();
		List<String> supervisorRoles = new ArrayList<String>();
		Map<String, Object> superviseMap = new HashMap<String, Object>();
		if (ctpSuperviseDetail == null) {
			return superviseStr;
		}
		if (Strings.isNotEmpty(supervisors)) {
			for (CtpSupervisor supervisor : supervisors) {
				supervisorIds.add(supervisor.getSupervisorId());
			}
		}
		if(Strings.isNotEmpty(superviseTemplateRoles)){
			for(CtpSuperviseTemplateRole ctpSuperviseTemplateRole:superviseTemplateRoles){
				supervisorRoles.add(ctpSuperviseTemplateRole.getRole());
			}
		}
		superviseMap.put("supervisorIds", Strings.join(supervisorIds, ","));
		superviseMap.put("supervisorNames", ctpSuperviseDetail.getSupervisors());
		superviseMap.put("role", Strings.join(supervisorRoles, ","));
		superviseMap.put("templateDateTerminal", ctpSuperviseDetail.getTemplateDateTerminal() + "");
		superviseStr = XMLCoder.encoderMap(superviseMap);
		return superviseStr;
	}
	/**
	 * Setter used to inject a collaborator. The remaining setters below do the same for the other
	 * collaborators.
	 */
	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public void setWapi(WorkflowApiManager wapi) {
		this.wapi = wapi;
	}

	public void setAiApi(AIApi aiApi) {
		this.aiApi = aiApi;
	}

	public void setAttachmentManager(AttachmentManager attachmentManager) {
		this.attachmentManager = attachmentManager;
	}

	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}

	public void setSuperviseManager(SuperviseManager superviseManager) {
		this.superviseManager = superviseManager;
	}
	
}
