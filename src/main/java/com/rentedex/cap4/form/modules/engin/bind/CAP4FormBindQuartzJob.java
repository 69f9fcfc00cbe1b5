/*
 * Quartz job that automatically launches a collaboration from a form template. execute reads
 * templateId, formId and cycleSender from the job parameters. It stops if the template is missing
 * or deleted, has no auth entries, or the form is not enabled. Otherwise it intersects the members
 * resolved from cycleSender with those resolved from the template's auth entries and calls
 * transSendColl for each valid member. transSendColl builds, calculates and saves a new master
 * data record for that sender, sends it as a collaboration and saves any serial-number records.
 * Collaborators are fetched lazily from AppContext by bean name through the getters.
 */
package com.rentedex.cap4.form.modules.engin.bind;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.apps.collaboration.constants.ColConstant;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateAuth;
import com.rentedex.ctp.common.quartz.QuartzJob;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UniqueList;
import com.rentedex.ctp.workflow.wapi.WorkflowApiManager;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CAP4FormBindQuartzJob implements QuartzJob {
	private static final Log log = LogFactory.getLog(CAP4FormBindQuartzJob.class);
	 /** 工作流定时执行job名称前缀 */
	public static final String FORMBIND_JOBNAME = "FormBind_JobName_";
	 /** 工作流定时执行job组的名称 */
	public static final String FORMBIND_GROUPNAME = "FormBind_GroupName";
	
	private CAP4FormManager cap4FormManager;
	private CAP4FormDataManager cap4FormDataManager;
	private CAP4FormCacheManager cap4FormCacheManager;
	private TemplateManager templateManager;
	private OrgManager orgManager;
	private CollaborationApi collaborationApi;
	private WorkflowApiManager wapi;
	
	/**
	 * 1、根据选择的表单模板，获取配置的表单
	 * 2、根据表单模板，获取授权给的人员
	 * 3、根据配置的发起人，获取人员，再去判断是否被授权（属于授权的人员）
	 * 4、如果属于，调用发起协同即可
	 * 5、如果不属于，不去发起协同了
	 */
	public synchronized void execute(Map<String, String> parameters) {
		log.info("表单模板自动发起-定时任务执行********************");
		try {
			// NumberUtils.toLong yields 0 for a missing or non-numeric id, which then goes to the
			// lookup and normally ends in the null-template return.
			Long templateId=NumberUtils.toLong(parameters.get("templateId"));
			CtpTemplate template=getTemplateManager().getCtpTemplate(templateId);
			if(template==null || template.isDelete()){
				log.warn("表单模板自动发起：template is null");
				return;
			}
			
			List<CtpTemplateAuth> templateAuths=getTemplateManager().getCtpTemplateAuths(template.getId(), template.getModuleType());
			if(Strings.isEmpty(templateAuths)){
				log.warn("表单模板自动发起：templateAuth is empty");
				return;
			}
			
			Long formId=NumberUtils.toLong(parameters.get("formId"));
			FormBean formBean=getCap4FormCacheManager().getForm(formId);
			if(!getCap4FormCacheManager().isEnabled(formBean)){
				log.warn("表单模板自动发起：formBean is null");
				return;
			}
			
			// Each auth becomes "<authType>|<authId>", and the entries are joined with commas,
			// e.g. two auths give "A|1,B|2".
			UniqueList list=new UniqueList();
			for(CtpTemplateAuth templateAuth: templateAuths){
				((List)list).add(templateAuth.getAuthType()+"|"+templateAuth.getAuthId());
			}
			String templateAuthStr=StringUtils.join((Collection)list, ",");
			
			String cycleSender=parameters.get("cycleSender");
			// Both the sender spec and the auth string must be non-blank, or nothing is launched.
			if(!Strings.isNotBlank(cycleSender) || !Strings.isNotBlank(templateAuthStr)){
				log.warn("发起人或者授权为空，不执行，发起人："+cycleSender+", 授权："+templateAuthStr);
				return;
			}
			
			// cycleSender is resolved by the same call as the auth string, so it is expected in
			// the same type|id list form.
			Set<V3xOrgMember> members1=getOrgManager().getMembersByTypeAndIds(cycleSender);
			Set<V3xOrgMember> members2=getOrgManager().getMembersByTypeAndIds(templateAuthStr);
			
			// Only members in both sets are launched for; a configured sender outside the
			// template's authorisation is skipped.
			List<V3xOrgMember> members=Strings.getIntersection(members1, members2);
			
			if(Strings.isNotEmpty(members)){
				for(V3xOrgMember member: members){
					// Null or invalid members are skipped, and each remaining member gets a
					// separate collaboration.
					if(member!=null && member.isValid()){
						transSendColl(member.getId(), template, formBean);
					}
				}
			}else{
				log.warn("设置的发起人不在授权范围内，不执行，发起人："+cycleSender+", 授权："+templateAuthStr);
				return;
			}
		} catch (Exception e) {
			// Exceptions are logged and swallowed. A failure for one member ends the run, so later
			// members in the list get no launch.
			log.error("表单模板自动发起：", e);
		}
	}
	
	private void transSendColl(Long senderId, CtpTemplate template, FormBean formBean) throws Exception{
		// Registers the sender as the current user for trigger actions that run during calculation
		// and send.
		FormTriggerUtil.addCurrentUser4TriggerAction(senderId);
		
		//先在Xform里找到发起节点的权限
		Map<String, Object> dataMap=new HashMap<String, Object>();
        dataMap.put(Enums.MasterTableField.start_member_id.getKey(), senderId);
        dataMap.put(Enums.MasterTableField.modify_member_id.getKey(), senderId);
        dataMap.put(Enums.MasterTableField.start_date.getKey(), DateUtil.currentTimestamp());
        
        // The operation id comes from the workflow's node form operation with a null node
        // argument. It selects the auth view that governs calculation below.
        String operationId=FormUtil.parseOperationId(getWapi().getNodeFormOperationName(template.getWorkflowId(), null));
        FormAuthViewBean formAuthViewBean=formBean.getAuthViewBeanById(Long.valueOf(operationId));
        
		// "isNew" is in the thread context only while newInstance builds the bean. Afterwards the
		// marker lives on the bean as an extra attribute. fieldChangeTag stays set through calcAll
		// and is removed after it.
		AppContext.putThreadContext("isNew", true);
		Map<String, Map<String, Boolean>> changeTag=new HashMap<String, Map<String, Boolean>>();
		AppContext.putThreadContext("fieldChangeTag", changeTag);
		FormDataMasterBean formDataMasterBean = FormDataMasterBean.newInstance(formBean);
		
		AppContext.removeThreadContext("isNew");
        formDataMasterBean.putExtraAttr("isNew",true);
		formDataMasterBean.addFieldValue(dataMap);
		formDataMasterBean.setStartMemberId(senderId);
        formDataMasterBean.setModifyMemberId(senderId);
        formDataMasterBean.setStartDate((Date)dataMap.get(Enums.MasterTableField.start_date.getKey()));
        // The bean is registered with the form manager before calculation, which runs with the
        // sender as both starter and modifier.
        this.getCap4FormManager().putSessioMasterDataBean(formBean, formDataMasterBean, false, false);
        //标记需要计算业务生成器
        formDataMasterBean.putExtraAttr("needProduceValue", "true");
        // needProduceValue and moduleId must be set before calcAll so the calculation uses them;
        // the record's own id serves as its module id.
        formDataMasterBean.putExtraAttr("moduleId", formDataMasterBean.getId().longValue());
        this.getCap4FormDataManager().calcAll(formBean, formDataMasterBean, formAuthViewBean, false, true,true,true);
        AppContext.removeThreadContext("fieldChangeTag");
        // Data is validated after calculation and before insertion, so calculated values are
        // checked too.
        formDataMasterBean.checkData(formBean);
        this.getCap4FormDataManager().insertOrUpdateMasterData(formDataMasterBean);
        
        // The saved record's id is passed both as the form data id and as the last argument.
        getColPubManager().transSendColl(ColConstant.SendType.auto, template.getId(), senderId, formDataMasterBean.getId(), null, formDataMasterBean.getId());
        
        //判断是否有流水号数据，如果有的话保存
        List<FormSerialCalculateRecord> serialRecordList=(List<FormSerialCalculateRecord>)formDataMasterBean.getExtraAttr("serialCalRecords");
        if(Strings.isNotEmpty(serialRecordList)){
        	SerialCalRecordManager serialCalRecordManager=(SerialCalRecordManager)AppContext.getBean("serialCalRecordManager");
        	serialCalRecordManager.save(serialRecordList);
        }
	}
	
	/**
	 * Each getter looks up its bean from AppContext by name on first use and keeps it in a field
	 * for later calls.
	 */
	public CAP4FormManager getCap4FormManager() {
		if(cap4FormManager==null){
			cap4FormManager=(CAP4FormManager)AppContext.getBean("cap4FormManager");
		}
		return cap4FormManager;
	}
	public CAP4FormDataManager getCap4FormDataManager() {
		if(cap4FormDataManager==null){
			cap4FormDataManager=(CAP4FormDataManager)AppContext.getBean("cap4FormDataManager");
		}
		return cap4FormDataManager;
	}
	public CAP4FormCacheManager getCap4FormCacheManager() {
		if(cap4FormCacheManager==null){
			cap4FormCacheManager=(CAP4FormCacheManager)AppContext.getBean("cap4FormCacheManager");
		}
		return cap4FormCacheManager;
	}
	public TemplateManager getTemplateManager() {
		if(templateManager==null){
			templateManager=(TemplateManager)AppContext.getBean("templateManager");
		}
		return templateManager;
	}
	public OrgManager getOrgManager() {
		if(orgManager==null){
			orgManager=(OrgManager)AppContext.getBean("orgManager");
		}
		return orgManager;
	}
	public CollaborationApi getColPubManager() {
		if(collaborationApi==null){
			collaborationApi=(CollaborationApi)AppContext.getBean("collaborationApi");
		}
		return collaborationApi;
	}
	public WorkflowApiManager getWapi() {
		if(wapi==null){
			wapi=(WorkflowApiManager)AppContext.getBean("wapi");
		}
		return wapi;
	}
}
