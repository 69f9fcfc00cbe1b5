/*
 * Runs a time-scheduled form trigger as a Quartz job. execute reads the trigger and form ids, and
 * if the form or trigger is gone, disabled or no longer listed on the form, it deletes the job
 * group and returns. Otherwise changeParamStr2Map joins the per-record parameter strings into one
 * "member_module_subIds" entry for each master record that still exists. doExecute runs the
 * trigger once per record as that record's member and gathers the scheduling entries. A separate
 * thread then passes those entries to doTrigger. A monitoring call is opened on each path and
 * closed in finally.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerConstant;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.vo.FormTriggerQuartzDataVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.quartz.QuartzHolder;
import com.rentedex.ctp.common.quartz.QuartzJob;
import com.rentedex.ctp.form.monitor.service.JMMonitorService;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMCallingObj;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public class CAP4FormTriggerQuartzJob implements QuartzJob {
	
	private static final Log    LOGGER = CtpLogFactory.getLog(CAP4FormTriggerQuartzJob.class);
	/**
	 * Looked up from AppContext when the job object is built, unlike the two managers, which are
	 * set through the setters and must be present before execute runs.
	 */
	private JMMonitorService jmMonitorService = (JMMonitorService) AppContext.getBean("jmMonitorService");
	
	private CAP4FormCacheManager cap4FormCacheManager;
	
	private CAP4FormManager cap4FormManager;
	
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}
	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}
	@Override
	public void execute(Map<String, String> parameters) {
		// Missing ids default to 0.
		long triggerId = ParamUtil.getLong(parameters, FormTriggerConstant.TRIGGER_PARAM_TRIGGER_ID, 0l);
		long formId = ParamUtil.getLong(parameters, FormTriggerConstant.TRIGGER_PARAM_FORM_ID, 0l);
		LOGGER.info("jobName:" + parameters.get(FormTriggerConstant.TRIGGER_PARAM_TRIGGER_JOB_NAME));
		
		JMCallingObj jmCallingObj = null;
		try {
			FormBean formBean = this.cap4FormCacheManager.getForm(formId);
			if(formBean == null || !formBean.isEnabled()) {
				// The job group is named by the trigger id, so deleting it stops further runs of
				// this schedule.
				QuartzHolder.deleteQuartzJobByGroup(String.valueOf(triggerId));
				LOGGER.warn("执行时间调度触发异常，表单被删除或被停用！删除此任务调度！" + formId); 

				// Opened even on this early exit so that finally has a call to close.
				jmCallingObj = this.jmMonitorService.putJMCall(formId, "", "CAP4FormTriggerQuartzJob.execute", "");
				return;
			}
			//判断该触发器是否已经被删除
			boolean isExist = formBean.getFormTriggerIdList().contains(triggerId);
			
			FormTriggerBean triggerBean = this.cap4FormCacheManager.getFormTriggerBean(triggerId);
			if (!isExist || triggerBean == null || !triggerBean.isEnable()) {
				QuartzHolder.deleteQuartzJobByGroup(String.valueOf(triggerId));
				LOGGER.info("执行时间调度触发异常，触发设置被删除或被停用！删除此任务调度！" + formId + " " + triggerId);

				// The monitor label is the first action's name, then "|", then the trigger name;
				// it needs at least one action in the list.
				jmCallingObj = this.jmMonitorService.putJMCall(formId, triggerBean==null ? "" : triggerBean.getActionList().get(0).getName()+"|"+ triggerBean.getName(), "CAP4FormTriggerQuartzJob.execute", "");
				return;
			}
			OrgManager orgManager = (OrgManager)AppContext.getBean("orgManager");
			V3xOrgMember member = orgManager.getMemberById(triggerBean.getCreateId());
			String userName = member == null ? "" : member.getName();

			jmCallingObj = this.jmMonitorService.putJMCall(formId, triggerBean.getActionList().get(0).getName()+"|"+ triggerBean.getName(), "CAP4FormTriggerQuartzJob.execute", userName);
			
			int moduleType = ParamUtil.getInt(parameters, FormTriggerConstant.TRIGGER_PARAM_MODULE_TYPE);
			String dataIds = parameters.get(FormTriggerConstant.TRIGGER_PARAM_DATE_DATAIDS);
			String moduleIds = parameters.get(FormTriggerConstant.TRIGGER_PARAM_DATE_MODULEIDS);
			String allSubDataIds = parameters.get(FormTriggerConstant.TRIGGER_PARAM_DATE_SUBDATAIDS);
			String dateSubTableName = parameters.get(FormTriggerConstant.TRIGGER_PARAM_DATE_SUBTABLENAME);
			String memberIds = parameters.get(FormTriggerConstant.TRIGGER_PARAM_USER_ID);
			
			LOGGER.info("dataIds:" + dataIds);
			LOGGER.info("allSubDataIds:" + allSubDataIds);
			LOGGER.info("dateSubTableName:" + dateSubTableName);
			LOGGER.info("memberIds:" + memberIds);
			LOGGER.info("moduleIds:" + moduleIds);
			
			Long start = System.currentTimeMillis();
			// Keyed by data id; records whose master data was deleted are absent from it.
			Map<String, String> memIdAndSubDataIdMap = this.changeParamStr2Map(formBean, dataIds, moduleIds, allSubDataIds, memberIds);
			if(!StringUtil.checkNull(dataIds)) {
				String[] dataIdArr = dataIds.split(",");
				Set<FormTriggerQuartzDataVo> dataVoSet = new HashSet<FormTriggerQuartzDataVo>();
				for(String dataId : dataIdArr) {
					// This skips blank ids and any id that changeParamStr2Map dropped.
					if(Strings.isBlank(dataId) || !memIdAndSubDataIdMap.containsKey(dataId)) {
						continue;
					}
					
					long masterId = Long.valueOf(dataId);
					// For example "5_7_11,12", or "5_7_" when there are no sub records. split
					// drops trailing empty strings, so "5_7_" gives length 2, which is why the
					// length is tested before reading [2]. A record with an empty member or module
					// part is skipped.
					String memIdAndSubDataId = memIdAndSubDataIdMap.get(dataId);	// value - memberId_moduleId_subDataIds
					
					String[] memIdAndSubDataIdArr = memIdAndSubDataId.split("_");
					if(memIdAndSubDataIdArr.length < 2 || Strings.isBlank(memIdAndSubDataIdArr[0]) || Strings.isBlank(memIdAndSubDataIdArr[1])) {
						LOGGER.warn("执行时间调度异常，数据缺少人员或模块！" + formId + " " + dataId);
						continue;
					}
					String thisDataMemId = memIdAndSubDataId.split("_")[0];
					Long memberId = Long.valueOf(thisDataMemId);
					
					String thisDataModuleId = memIdAndSubDataId.split("_")[1];
					Long moduleId = Long.valueOf(thisDataModuleId);
					
					// When sub ids are present, the sub-table name is put in front: table T with
					// ids "11,12" gives "T|11,12". This is the string doExecute stores under
					// dateSubDataIds.
					String subDataIds = memIdAndSubDataId.split("_").length == 2 ? "" : memIdAndSubDataId.split("_")[2];
					if(Strings.isNotBlank(subDataIds)) {
						subDataIds = dateSubTableName + "|" + subDataIds;
					}
					
					// The thread context is cleared before the current user is set, so each record
					// runs as its own member rather than inheriting the previous record's user.
					AppContext.clearThreadContext();
					FormTriggerUtil.addCurrentUser4TriggerAction(memberId);
					Set<FormTriggerQuartzDataVo> tempSet = this.doExecute(moduleType, moduleId,formBean, triggerBean, masterId, memberId, subDataIds);
					
					dataVoSet.addAll(tempSet);
				}
				// Runs only after every record is processed; execute does not wait for the thread,
				// so the time logged below leaves out doTrigger.
				QuartzDataFactory factory = new QuartzDataFactory(dataVoSet);
				Thread thread = new Thread(factory);
				thread.start();
			}
			Long end = System.currentTimeMillis();
			LOGGER.info("调度执行结束 " + triggerBean.getName() + " 耗时:" + (end - start));
		} catch (Exception e) {
			LOGGER.error("异步线程执行触发时间调度任务异常：" + e.getMessage(), e);
		}finally {
			try {
				// Its own failure is logged here so that it cannot escape execute.
				jmMonitorService.endJMCall(jmCallingObj);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Joins three per-record parameter strings into one entry per data id. allSubDataIds is split
	 * on "@@@" into "dataId:subIds" parts; memberIds and moduleIds are comma lists of
	 * "dataId_value". For dataIds "5", memberIds "5_7", moduleIds "5_9" and allSubDataIds
	 * "5:11,12", the result maps "5" to "7_9_11,12". For each id, the first part whose text starts
	 * with that id is used.
	 */
	private Map<String, String> changeParamStr2Map(FormBean formBean, String dataIds, String moduleIds, String allSubDataIds, String memberIds) throws BusinessException {
		Map<String,String> paramMap = new HashMap<String, String>();
		if(!StringUtil.checkNull(dataIds)) {
			String[] allSubDataIdArr = null;
			if(!StringUtil.checkNull(allSubDataIds)) {
				allSubDataIdArr = allSubDataIds.split("@@@");
			}
			
			String[] memberIdArr = null;
			if(!StringUtil.checkNull(memberIds)) {
				memberIdArr = memberIds.split(",");
			}
			
			String[] moduleIdArr = null;
			if(!StringUtil.checkNull(moduleIds)) {
				moduleIdArr = moduleIds.split(",");
			}
			String[] dataIdArr = dataIds.split(",");
			for(String dataId : dataIdArr) {
				if(!Strings.isBlank(dataId)) {
					// A master record that no longer exists gets no entry, so execute skips it.
					boolean isHas = this.cap4FormManager.isHasFormDataMaster(formBean, Long.valueOf(dataId));
					if(!isHas) {
						LOGGER.warn("执行时间调度异常，数据被删除！" + formBean.getId() + " " + dataId);
						continue;
					}
					
					String subDataIds = "";
					if(allSubDataIdArr != null) {
						for(String idArr : allSubDataIdArr) {
							if(idArr.startsWith(dataId)) {
								subDataIds = idArr.split(":")[1];
								break;
							}
						}
					}
					
					String thisDataMemId = "";
					if(memberIdArr != null) {
						for(String memId : memberIdArr) {
							if(memId.startsWith(dataId)) {
								thisDataMemId = memId.split("_")[1];
								break;
							}
						}
					}
					
					String moduleId = "";
					if(moduleIdArr != null) {
						for(String idArr : moduleIdArr) {
							if(idArr.startsWith(dataId)) {
								moduleId = idArr.split("_")[1];
								break;
							}
						}
					}
					// Parts that are not found stay empty; for example, a missing member gives
					// "_9_…", which execute rejects.
					paramMap.put(dataId, thisDataMemId + "_" + moduleId + "_" + subDataIds);
				}
			}
		}
		return paramMap;
	}
	
	/**
	 * Builds the parameter map for one record and runs the trigger. With no filter formula it runs
	 * unconditionally; with one, it first loads the master data and runs only when
	 * isMatchCondition holds. It returns the scheduling entries that doIt produced, or an empty
	 * set.
	 */
	private Set<FormTriggerQuartzDataVo> doExecute(int moduleType, long moduleId, FormBean formBean, FormTriggerBean triggerBean,
			long masterId, long memberId, String subDataIds) throws BusinessException, SQLException{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(FormTriggerConstant.TRIGGER_PARAM_MODULE_TYPE, moduleType);
		map.put(FormTriggerConstant.TRIGGER_PARAM_MODULE_ID, moduleId);
		map.put(FormTriggerConstant.TRIGGER_PARAM_MASTER_ID, masterId);
		map.put(FormTriggerConstant.TRIGGER_PARAM_USER_ID, memberId);
		// These are the keys FormTriggerActionContext's constructor reads; there, isTimeJob true
		// is what lets addQuartzDataVo collect entries.
		map.put(FormTriggerConstant.TRIGGER_PARAM_ISTIMEJOB, true);
		map.put(FormTriggerConstant.TRIGGER_PARAM_FORM_BEAN, formBean);
		map.put(FormTriggerConstant.TRIGGER_PARAM_DATE_SUBDATAIDS, subDataIds);
		LOGGER.info("时间调度： 表单 " + formBean.getId() + formBean.getFormName() + " 触发 " + triggerBean.getId() + triggerBean.getName() + " 数据 " + masterId);
		Set<FormTriggerQuartzDataVo> dataVoSet = new HashSet<FormTriggerQuartzDataVo>();
		FormFormulaBean formula = triggerBean.getFilterCondition() == null ? null : triggerBean.getFilterCondition().getConditionFormula();
		if (formula == null) {
			LOGGER.info("定时任务不包含条件");
			dataVoSet.addAll(triggerBean.doIt(map));
		} else {
			// The master data is loaded only on this branch, because only the condition check
			// needs it.
			FormDataMasterBean masterBean = this.cap4FormManager.getDataMasterBeanById(masterId, formBean, null);
			if(triggerBean.isMatchCondition(masterBean)) {
				dataVoSet.addAll(triggerBean.doIt(map));
			}
		}
		return dataVoSet;
	}
	
	private static class QuartzDataFactory implements Runnable{
		private Set<FormTriggerQuartzDataVo> dataVoSet = null;
		QuartzDataFactory(Set<FormTriggerQuartzDataVo> dataVoSet) {
			this.dataVoSet = dataVoSet;
		}
		@Override
		public void run() {
			// An empty or null set does nothing, so no thread work or delay happens.
			if(Strings.isNotEmpty(this.dataVoSet)) {
				try {
				    // 数据少于5000条时，线程先等待1分钟，再进行触发操作
				    if (this.dataVoSet.size() < 5000) {
				        Thread.sleep(1 * 60 * 1000);
				    }
					// The manager is fetched on this thread when it runs, not when the factory is
					// built.
					CAP4FormTriggerManager cap4FormTriggerManager = (CAP4FormTriggerManager)AppContext.getBean("cap4FormTriggerManager");
					// Each doTrigger has its own catch, so one failure does not skip the
					// remaining entries.
					for (FormTriggerQuartzDataVo dataVo : this.dataVoSet) {
						try {
							cap4FormTriggerManager.doTrigger(dataVo);
						} catch (Exception e) {
							LOGGER.error("异步线程执行触发时间调度任务异常：" + e.getMessage(), e);
						}
					}
					
				}catch (Exception e) {
					// Reached when the sleep is interrupted or the manager lookup fails; in that
					// case no entry is triggered.
					LOGGER.error("异步线程执行触发时间调度任务异常：" + e.getMessage(), e);
				}
			}
		}
	}
}
