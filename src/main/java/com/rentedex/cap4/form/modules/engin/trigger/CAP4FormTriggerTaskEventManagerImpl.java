/*
 * Turns saved form-trigger events into runnable tasks and runs those tasks, serving as the event
 * and task source for a generic task engine. Events are saved and read back by state 0. Each event
 * is converted under a lock on its id: the form and its master data are loaded, the form's
 * triggers are filtered by enablement, condition and trigger point, each surviving trigger is
 * split into one task per action, and the event is then set to state 1. Tasks later run through
 * preExecTask and handleTask, which each take a lock on the task id, rebuild the trigger from its
 * stored JSON, put the source user into the thread context and pass control to an action object
 * chosen by action type. A paging query turns stored tasks into display objects for the task
 * queue.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerBusinessType;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerEventSourceEnum;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerPoint;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerType;
import com.rentedex.cap4.form.bean.FormTriggerConditionBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataCacheManagerImpl;
import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.cap4.form.po.CAPFormTriggerTask;
import com.rentedex.cap4.form.po.CAPFormTriggerTask.TriggerTaskState;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.task.Task;
import com.rentedex.cap4.task.TaskEvent;
import com.rentedex.cap4.task.TaskEventManager;
import com.rentedex.cap4.task.vo.CAPFormTriggerTaskVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.lock.manager.LockManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTask;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTaskObject;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;

public class CAP4FormTriggerTaskEventManagerImpl implements
        CAP4FormTriggerTaskEventManager, TaskEventManager {
	private static final Log LOGGER = CtpLogFactory
			.getLog(CAP4FormTriggerTaskEventManagerImpl.class);
	/**
	 * Every lock and unlock in this class uses user id -1 with the event or task id as the
	 * resource, so one lock space covers both events and tasks.
	 */
	private LockManager lockManager;
	private CAP4FormCacheManager cap4FormCacheManager;
	private FormCacheManager formCacheManager;
	private BusinessManager businessManager4;
	private CAP4FormTriggerEventDAO cap4FormTriggerEventDAO;
	private CAP4FormTriggerTaskDAO cap4FormTriggerTaskDAO;
	private CAP4FormTriggerManager cap4FormTriggerManager;
	private OrgManager orgManager;
	private CAP4FormDataDAO cap4FormDataDAO;
	private IMagicInterfaceDefineDao magicInterfaceDefineDao;
	/**
	 * Master data is read from this cache first, and from cap4FormDataDAO only when the cache has
	 * no entry.
	 */
	private CAPFormDataCacheManagerImpl capFormDataCacheManager;

	public void setFormCacheManager(FormCacheManager formCacheManager) {
		this.formCacheManager = formCacheManager;
	}

	public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
		this.magicInterfaceDefineDao = magicInterfaceDefineDao;
	}

	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public void setLockManager(LockManager lockManager) {
		this.lockManager = lockManager;
	}

	public void setCap4FormTriggerTaskDAO(
			CAP4FormTriggerTaskDAO cap4FormTriggerTaskDAO) {
		this.cap4FormTriggerTaskDAO = cap4FormTriggerTaskDAO;
	}

	public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
		this.cap4FormDataDAO = cap4FormDataDAO;
	}

	public void setCap4FormTriggerEventDAO(
			CAP4FormTriggerEventDAO cap4FormTriggerEventDAO) {
		this.cap4FormTriggerEventDAO = cap4FormTriggerEventDAO;
	}

	public void setCap4FormCacheManager(
			CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setCap4FormTriggerManager(
			CAP4FormTriggerManager cap4FormTriggerManager) {
		this.cap4FormTriggerManager = cap4FormTriggerManager;
	}

	public void setCapFormDataCacheManager(CAPFormDataCacheManagerImpl capFormDataCacheManager) {
		this.capFormDataCacheManager = capFormDataCacheManager;
	}


	/**
	 * 保存触发事件
	 * 
	 * @throws BusinessException
	 */
	@Override
	public boolean addEvent(TaskEvent event) throws BusinessException {
		try {
			// Any TaskEvent that is not a CAPFormTriggerEvent fails this cast, and the catch below
			// rethrows it as a BusinessException like any other save failure.
			CAPFormTriggerEvent triggerEvent = (CAPFormTriggerEvent) event
					;
			LOGGER.info("保存触发事件 表单：" + triggerEvent.getFormId()
					+ triggerEvent.getFormName() + "  数据：" + triggerEvent.getMasterId());
			cap4FormTriggerEventDAO.save(triggerEvent);
			return true;
		} catch (Exception e) {
			LOGGER.error("保存触发事件异常！", e);
			throw new BusinessException(e);
		}
	}
	/**
	 * 获取待处理事件数量
	 * 
	 * @return
	 * @throws BusinessException
	 */
	@Override
	public int getPendingEventCount() throws BusinessException {
		// State 0 marks an event not yet converted; getPendingEvent reads the same state, and
		// addExecuteAction sets 1 once an event is handled.
		return cap4FormTriggerEventDAO.countByState(0);
	}
	/**
	 * 获取待转化为任务的事件
	 * 
	 * @return
	 * @throws BusinessException
	 */
	@Override
	public List<TaskEvent> getPendingEvent() throws BusinessException {
		List<CAPFormTriggerEvent> triggerEvents = cap4FormTriggerEventDAO
				.getRecords(0);
		List<TaskEvent> taskEvents = new ArrayList<TaskEvent>();
		// The list is copied because a List<CAPFormTriggerEvent> cannot be returned as a
		// List<TaskEvent>.
		taskEvents.addAll(triggerEvents);
		return taskEvents;
	}
	/**
	 * 事件转换成任务
	 * 
	 * @param event
	 * @return
	 * @throws BusinessException
	 */
	@Override
	public List<Task> eventTransferTask(TaskEvent event)
			throws BusinessException {
		List<Task> tasks = new ArrayList<Task>();
		// If another thread holds the event, an empty list is returned so the caller skips the
		// event without an error. This return comes before the try, so a lock that was never taken
		// is never released.
		if (!checkAndLock(-1L, event.getId())) {
			LOGGER.info("当前事件被其他线程执行，已被锁住，当前线程跳过此事件，event:"
					+ event.getId());
			return tasks;
		}
		try {
			CAPFormTriggerEvent triggerEvent = (CAPFormTriggerEvent) event
					;

			FormTriggerUtil.addCurrentUser4TriggerAction(triggerEvent.getUserId());
			List<CAPFormTriggerTask> triggerTasks = this.addExecuteAction(triggerEvent);
			// addExecuteAction returns null when the form, the data or the flow state rules out
			// execution; this check keeps that null and any empty list out of addAll.
			if (Strings.isNotEmpty(triggerTasks)) {
				tasks.addAll(triggerTasks);
			}

		} catch (SQLException e) {
			LOGGER.error("事件任务转换异常", e);
			throw new BusinessException("事件任务转换异常", e);
		} finally {
			// The unlock sits in finally so the event lock is released on success and on any
			// exception.
			lockManager.unlock(-1L, event.getId(), -1);
		}
		return tasks;
	}
	/**
	 * 转换触发动作
	 * 
	 * @param event
	 * @return
	 * @throws BusinessException
	 */
	private List<CAPFormTriggerTask> addExecuteAction(CAPFormTriggerEvent event)
			throws BusinessException, SQLException {
		FormBean formBean = cap4FormCacheManager.getForm(event.getFormId());
		// A deleted or disabled form still closes the event with state 1, so it is not read back
		// as pending again.
		if (formBean == null || !formBean.isEnabled()) {
			LOGGER.warn(" 表单被删除或者被停用，触发动作不执行");
			cap4FormTriggerEventDAO.updateState(event.getId(), 1);
			return null;
		}
		FormDataMasterBean masterBean = capFormDataCacheManager.get4Data(event.getMasterId(), formBean.getId());
		if (masterBean == null) {
			// The null third argument is passed as is to the DAO when the cache has no data.
			masterBean = cap4FormDataDAO.selectDataByMasterId(
					event.getMasterId(), formBean, null);
		}

		if (masterBean == null) {
			LOGGER.warn(" 实体数据已经被删除，触发动作不执行");
			cap4FormTriggerEventDAO.updateState(event.getId(), 1);
			return null;
		}
		Enums.FormType formType = Enums.FormType.getEnumByKey(formBean.getFormType());
		// For flow forms, data whose state is 0 or below is not yet in formal circulation (per the
		// log), so the event is closed without tasks; a state of 1 or more goes on.
		if (formType != null && formType.isFlowForm() && masterBean.getState() <= 0) {
			LOGGER.warn(" 实体数据状态为草稿或者其他非正式流转数据状态，触发动作不执行");
			cap4FormTriggerEventDAO.updateState(event.getId(), 1);
			return null;
		}
		// The event's extendAttr JSON is the base of the context. The fields added below join it,
		// and the finished map becomes each task's context through convertTrigger2Task.
		Map<String, Object> param = (Map<String, Object>) JSONUtil.parseJSONString(event.getExtendAttr());
		int moduleType = event.getModuleType();
		long moduleId = event.getModuleId();
		param.put("moduleType", moduleType);
		param.put("moduleId", moduleId);
		param.put("masterId", masterBean.getId());
		param.put("conditionState", event.getConditionState());
		List<FormTriggerBean> triggerList = cap4FormTriggerManager.getNeedExecTriggerList(formBean, masterBean.getId());
		LOGGER.info("表单：" + formBean.getFormName() + " 数据：" + masterBean.getId() + "需要执行数："
				+ triggerList.size());

		List<CAPFormTriggerTask> triggerTasks = new LinkedList<CAPFormTriggerTask>();
		List<CAP4FormTriggerRecord> records = new ArrayList<CAP4FormTriggerRecord>();
		List<FormTriggerBean> needExecList = new LinkedList<FormTriggerBean>();
		for (FormTriggerBean triggerBean : triggerList) {
			if(!triggerBean.isEnable()) {
				LOGGER.info(triggerBean.getName() + " 被禁用");
				continue;
			}
			LOGGER.info("动作：" + triggerBean.getName());
			// Flow forms get a trigger record for every enabled trigger, before any condition
			// check and even when no conditionState is present. A trigger is queued only when the
			// data matches its condition and either the condition-first-met flag is set or its
			// trigger point matches the flow state.
			if (formBean.isFlowForm()) {
				this.addTempTriggerRecord(triggerBean,masterBean.getId(),records);
				if(param.get("conditionState") == null){
					continue;
				}
				TriggerPoint flowState = TriggerPoint.getEnumByKey(String.valueOf(param.get("conditionState")));
				LOGGER.info(moduleId + "流程节点状态：" + flowState.getText());
				if (triggerBean.isMatchCondition(masterBean)&&(triggerBean.isConditionFirstMet() || triggerBean.isMatchTriggerPoint(masterBean, flowState))) {
					needExecList.add(triggerBean);
				}else{
					LOGGER.info(moduleId + "条件不满足");
				}
			}else{//普通的
				// sourceTriggerId marks an event raised by a trigger that just ran. That same
				// trigger is skipped so it does not fire again right away. Example:
				// sourceTriggerId "42" and a trigger id of 42 give true, and that trigger is
				// skipped.
				boolean afterDis2Feed = param.containsKey("sourceTriggerId")&&triggerBean.getId().equals(Long.valueOf(param.get("sourceTriggerId").toString()));
				if(afterDis2Feed) {
					LOGGER.error("刚执行完同步更新新建/更新或者反馈，此同步更新新建/更新或者反馈先不执行!");
					continue ;
				}
				// A trigger that targets the same form it belongs to is queued without checking
				// its condition or any time condition.
				if(triggerBean.getTargetFormId() == formBean.getId()) {
					needExecList.add(triggerBean);
					continue;
				}
				// When rightStr is absent, String.valueOf turns the null into the text "null", and
				// that text is passed to the condition check.
				if (triggerBean.isMatchCondition(masterBean,String.valueOf(param.get("rightStr")))) {//普通的只有表单是否满足触发条件
					// A trigger with a time condition is handed to the scheduler and not added to
					// needExecList, so this event makes no task for it.
					if(triggerBean.hasTimeCondition()) {
						//时间条件满足就加入调度去处理
						this.addQuartzJob(event, moduleType,moduleId,formBean,masterBean,triggerBean);
						continue;
					}
					needExecList.add(triggerBean);
				}else{
					LOGGER.info(moduleId + "条件不满足");
				}
			}

		}
		// Only the flow-form branch adds records, so for ordinary forms this save is always
		// skipped.
		if (Strings.isNotEmpty(records)) {
			cap4FormTriggerManager.saveOrUpdate(formBean,records);
		}
		LOGGER.info("需要执行数：" + needExecList.size());
		if (Strings.isNotEmpty(needExecList)) {
			// When nothing qualifies, triggerTasks stays the empty list created above, not null.
			triggerTasks = this.convertTrigger2Task(event, param, needExecList,formBean);
		}

		// The event is closed only after the records are saved and the tasks are built. The tasks
		// are not stored here; they go back to the caller.
		cap4FormTriggerEventDAO.updateState(event.getId(), 1);
		return triggerTasks;
	}
	/**
	 * 为流程表单生成触发记录
	 * 
	 * @param triggerBean
	 * @param dataId
	 * @param records
	 * @throws BusinessException
	 */
	private void addTempTriggerRecord(FormTriggerBean triggerBean, Long dataId, List<CAP4FormTriggerRecord> records)
			throws BusinessException {
		// A trigger already loaded from a stored record gets no new record, which keeps the same
		// trigger from being recorded twice for this data.
		if(triggerBean.isInitFromRecord()) {//已从记录初始化的不再添加
			return;
		}
		CAP4FormTriggerRecord record = new CAP4FormTriggerRecord();
				record.setNewId();
		record.setSourceMasterId(dataId);
		// The record covers the whole trigger, so sub-row, action and content fields get zero or
		// empty values.
		record.setSourceSubId(0L);
		record.setTargetFormId(triggerBean.getTargetFormId());
		record.setTriggerId(triggerBean.getId());
		record.setActionId(0L);
		record.setActionType("");
		record.setTriggerContentId(0L);
		record.setTriggerContentDesc("");
		record.setState(FormTriggerBean.TriggerState.TRIGGER.getKey());
		record.setLastTriggerTime(DateUtil.currentDate());
		// The creator is whichever user the thread context holds at this moment.
		record.setCreateId(AppContext.currentUserId());
		record.setTriggerJson(triggerBean.toJSon4Record());
		records.add(record);

		
	}
	/**
	 * 将带时间条件的触发加入时间调度
	 * 
	 * @param event
	 * @param moduleType
	 * @param moduleId
	 * @param formBean
	 * @param masterBean
	 * @param triggerBean
	 */
	private void addQuartzJob(CAPFormTriggerEvent event, int moduleType,
			long moduleId, FormBean formBean, FormDataMasterBean masterBean,
			FormTriggerBean triggerBean) {
		// Any failure is logged and swallowed so the rest of the event's triggers are still
		// processed. The failed trigger is then neither scheduled nor run.
		try {
			FormTriggerConditionBean dateCondition = triggerBean
					.getDateCondition();
			Map<String, String> jobParam = new HashMap<String, String>();
			// Every job parameter is stored as text; for example, moduleType 3 becomes "3".
			jobParam.put("moduleType", moduleType + "");
			jobParam.put("moduleId", moduleId + "");
			jobParam.put("triggerId", triggerBean.getId() + "");
			jobParam.put("formId", formBean.getId() + "");
			jobParam.put("masterId", masterBean.getId() + "");
			jobParam.put("userId",event.getUserId()+"");
			FormTriggerUtil.addCurrentUser4TriggerAction(event.getUserId());
			cap4FormTriggerManager.addTriggerQuartzJob(jobParam, masterBean, dateCondition);
		} catch (Exception e) {
			LOGGER.error("触发/回写调试：" + moduleId + "触发加入时间调度异常", e);
		}
	}
	/**
	 * 将需执行的触发按动作拆分为任务
	 * 
	 * @param event
	 * @param param
	 * @param triggerBeans
	 * @param formBean
	 * @return
	 * @throws BusinessException
	 */
	private List<CAPFormTriggerTask> convertTrigger2Task(
			CAPFormTriggerEvent event, Map<String, Object> param,
			List<FormTriggerBean> triggerBeans, FormBean formBean)
			throws BusinessException {
		List<CAPFormTriggerTask> triggerTasks = new LinkedList<CAPFormTriggerTask>();
		for (FormTriggerBean triggerBean : triggerBeans) {

			// The business type is resolved from the trigger type and only decides the parallel
			// flag below; an unknown type leaves it null.
			TriggerBusinessType businessType = TriggerBusinessType.getEnumByKey(triggerBean.getType());//组件类型（计划/数据）
			String triggerJson = triggerBean.toJSon4Record();
			// The business configs are looked up once per trigger and shared by all its actions.
			// groupId stays 0 when the target form has no business config.
			BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(formBean.getId());
			BizConfigBean targetBizConfigBean = businessManager4.findBizConfigByFormId(triggerBean.getTargetFormId());
			Long groupId = 0L;
			if (targetBizConfigBean != null) {
				groupId = targetBizConfigBean.getId();
			}
			// Each action becomes its own task. A trigger with three actions yields three tasks
			// that share the event, the trigger JSON and the context.
			for (FormTriggerActionBean actionBean : triggerBean.getActionList()) {
				CAPFormTriggerTask triggerTask = new CAPFormTriggerTask();
				triggerTask.setNewId();
				triggerTask.setEventId(event.getId());
				triggerTask.setEventCreateTime(event.getCreateTime());
				triggerTask.setSourceType(event.getSourceType());
				triggerTask.setSourceUserId(event.getUserId());
				triggerTask.setSourceUserName(orgManager.getMemberById(event.getUserId()).getName());
				// For example, title "Order" and master id 123 give "Order-123".
				triggerTask.setSourceTitle(event.getTitle() + "-" + event.getMasterId());

				if (bizConfigBean != null) {
					triggerTask.setSourceAppId(bizConfigBean.getId());
					triggerTask.setSourceAppName(bizConfigBean.getName());
                }
				if (targetBizConfigBean != null) {
					triggerTask.setTargetAppId(targetBizConfigBean.getId());
					triggerTask.setTargetAppName(targetBizConfigBean.getName());
				}
				triggerTask.setTriggerId(triggerBean.getId());
				triggerTask.setTriggerName(triggerBean.getName());
				triggerTask.setActionId(actionBean.getId());
				triggerTask.setActionName(actionBean.getName());
				// The same param map is serialized for every action, so sibling tasks carry
				// identical contexts.
				triggerTask.setContext(JSONUtil.toJSONString(param));
				triggerTask.setTriggerJson(triggerJson);
				triggerTask.setSourceFormId(formBean.getId());
				triggerTask.setSourceFormName(formBean.getFormName());
				triggerTask.setSourceMasterId(event.getMasterId());
				triggerTask.setTargetFormId(triggerBean.getTargetFormId());
				// The target form can be overridden twice: a Distribution action on a form other
				// than the trigger's source form points at the source form, and a dataMagicId then
				// replaces that with the magic interface's form, so the last match wins.
				if (actionBean.getType().equals(
						TriggerType.Distribution.getKey())
						&& formBean.getId().longValue() != triggerBean
								.getSourceFormId()) {
					// 如果是同步表单，则对应获取原始表单信息
					triggerTask.setTargetFormId(triggerBean.getSourceFormId());
				}
				// A non-empty dataMagicId must be numeric, or Long.parseLong throws.
				String magicId = actionBean.getParam("dataMagicId")==null?"":actionBean.getParam("dataMagicId").toString();
				if (Strings.isNotEmpty(magicId)) {
					MagicInterfaceDefineEntity magicInterfaceDefineEntity = magicInterfaceDefineDao.loadDefineById(Long.parseLong(magicId));
					if (magicInterfaceDefineEntity != null) {
						triggerTask.setTargetFormId(magicInterfaceDefineEntity.getFormId());
					}
				}
				triggerTask.setGroupId(groupId);
				// Parallel is set to 1 only for a known business type that allows it; otherwise
				// the task keeps its default.
				if (businessType != null
						&& businessType.isCanParallel()) {
					triggerTask.setParallel(1);
				}

				//判断 目标表单所在的分组是否，来源表单分组
				if(bizConfigBean != null && targetBizConfigBean != null
                        && !bizConfigBean.getId().equals(targetBizConfigBean.getId())){
					triggerTask.setReferGroupId(formBean.getCategoryId());
				}

				// The event is attached in memory so that preExecTask and handleTask can use it
				// without reloading it, as long as the task was not reloaded from storage.
				triggerTask.setEvent(event);
				triggerTasks.add(triggerTask);

			}
		}
		return triggerTasks;
	}

	/**
	 * 任务预执行
	 * 
	 * @param task
	 * @return
	 * @throws BusinessException
	 */
	@Override
	public boolean preExecTask(Task task) throws BusinessException {
		// The result is false when the task is locked elsewhere or an exception occurs. It is true
		// when the trigger or form is disabled, since there is nothing to wait for. Otherwise it
		// is the action's preExecute result.
		boolean result = true;
		if (!checkAndLock(-1L, task.getId())) {
			LOGGER.info("当前任务被其他线程执行，已被锁住，当前线程跳过此任务，task:" + task.getId());
			return false;
		}
		try {
			// The thread context is cleared before the user is set below, so nothing from a task
			// this thread ran earlier carries over.
			AppContext.clearThreadContext();
			CAPFormTriggerTask triggerTask = (CAPFormTriggerTask) task;
			// The trigger is rebuilt from the JSON stored on the task, not from the form's current
			// trigger list.
			FormTriggerBean triggerBean = new FormTriggerBean(
					triggerTask.getTriggerJson());
			if(!triggerBean.isEnable()){
				LOGGER.error("当前触发已停用，不执行！");
				return true;
			}
			
			FormTriggerActionBean actionBean = triggerBean
					.getActionBean(triggerTask.getActionId());
			LOGGER.info("开始预执行任务：" + triggerBean.getName() + "_"
					+ actionBean.getId() + actionBean.getType());

			CAPFormTriggerEvent event;

			// Tasks built in this run still carry their event; tasks loaded from storage fetch it
			// again by eventId.
			if (task.getEvent() instanceof CAPFormTriggerEvent) {
				event =  (CAPFormTriggerEvent) task.getEvent();
			} else {
				event = cap4FormTriggerEventDAO.getRecordById(triggerTask
						.getEventId());
			}

			Map<String, Object> param = (Map<String, Object>) JSONUtil.parseJSONString(triggerTask.getContext());
			// A missing userLocale or ipAddress becomes an empty string before the user is built.
			String localeKey = param.get("userLocale") == null ? "" : String.valueOf(param.get("userLocale"));
			String ipAddress = param.get("ipAddress") == null ? "" : String.valueOf(param.get("ipAddress"));
			User user = FormTriggerUtil.getCurrentUser4TriggerAction(event.getUserId(), FormTriggerUtil.getLocale(localeKey), ipAddress);
			AppContext.putThreadContext("SESSION_CONTEXT_USERINFO_KEY", user);
			FormTriggerBaseAction actionManager = FormTriggerUtil.getTriggerActionByKey(actionBean.getType());
			// formId is not among the keys addExecuteAction adds, so it must come from the event's
			// extendAttr JSON.
			String formId = (String) param.get("formId");
 			FormBean formBean = cap4FormCacheManager.getForm(Long.valueOf(formId));
 			if (!cap4FormCacheManager.isEnabled(formBean)) {
 				LOGGER.error("源表单被停用，不执行！");
 				return true;
 			}

			param.put("FormBean", formBean);
			//同步
			if(actionBean.getType().equals(TriggerType.Distribution.getKey()) && formBean.getId().equals(triggerBean.getTargetFormId()))  {
				actionManager = FormTriggerUtil.getTriggerActionByKey(TriggerType.FeedBack.getKey());
			}

			// Only the pre-execution step runs here; the action itself is run by handleTask.
			result = actionManager.preExecute(param, triggerBean, actionBean, event);
			
			LOGGER.info("预执行结束：" + result);
		} catch (Exception e) {
			LOGGER.error("预执行异常1:" + e.getMessage(), e);
			result = false;
		} finally {
			lockManager.unlock(-1L, task.getId(), -1);
		}

		return result;
	}
	
	/**
	 * 任务执行，返回任务执行状态
	 * 
	 * @param task
	 * @param needPre 是否需要前置执行
	 * @return
	 */
	@Override
	public int handleTask(Task task, boolean needPre) {
		// The method returns a TriggerTaskState key, starting at executeSuccess.
		int result = TriggerTaskState.executeSuccess.getKey();
		if (!checkAndLock(-1L, task.getId())) {
			LOGGER.info("当前任务被其他线程执行，已被锁住，当前线程跳过此任务，task:" + task.getId());
			// A busy lock gives executeFail here, while preExecTask returns false in the same
			// case.
			return TriggerTaskState.executeFail.getKey();
		}
		try {
			AppContext.clearThreadContext();
			CAPFormTriggerTask triggerTask = (CAPFormTriggerTask) task;
			FormTriggerBean triggerBean = new FormTriggerBean(
					triggerTask.getTriggerJson());
			if(!triggerBean.isEnable()){
				LOGGER.error("当前触发已停用，不执行！");
				// A disabled trigger counts as success. The state is set only on the in-memory
				// task; nothing here stores it.
				triggerTask.setState(TriggerTaskState.executeSuccess.getKey());
				return result;
			}
			
			FormTriggerActionBean actionBean = triggerBean
					.getActionBean(triggerTask.getActionId());
			LOGGER.info(triggerBean.getName() + "_" + actionBean.getType());

			CAPFormTriggerEvent event;

			if (task.getEvent() instanceof CAPFormTriggerEvent) {
				event = (CAPFormTriggerEvent) task.getEvent()
						;
			} else {
				event = cap4FormTriggerEventDAO.getRecordById(triggerTask.getEventId());
			}

			Map<String, Object> param = (Map<String, Object>) JSONUtil.parseJSONString(triggerTask.getContext());
			String localeKey = param.get("userLocale") == null ? "" : String.valueOf(param.get("userLocale"));
			String ipAddress = param.get("ipAddress") == null ? "" : String.valueOf(param.get("ipAddress"));
			User user = FormTriggerUtil.getCurrentUser4TriggerAction(event.getUserId(), FormTriggerUtil.getLocale(localeKey), ipAddress);
			AppContext.putThreadContext("SESSION_CONTEXT_USERINFO_KEY", user);
			FormTriggerBaseAction actionManager = FormTriggerUtil.getTriggerActionByKey(actionBean.getType());
			String formId = (String) param.get("formId");
 			FormBean formBean = cap4FormCacheManager.getForm(Long.valueOf(formId));
 			if (!cap4FormCacheManager.isEnabled(formBean)) {
 				LOGGER.error("源表单被停用，不执行！");
 				triggerTask.setState(TriggerTaskState.executeSuccess.getKey());
 				return result;
 			}

			param.put("FormBean", formBean);
			//同步
			if(actionBean.getType().equals(TriggerType.Distribution.getKey()) && formBean.getId().equals(triggerBean.getTargetFormId()))  {
				actionManager = FormTriggerUtil.getTriggerActionByKey(TriggerType.FeedBack.getKey());
			}

			// With needPre false, pre-execution is skipped. When it runs and returns false,
			// executeNext is returned and the task's state is left unchanged.
			if (needPre) {
				boolean preFlag = actionManager.preExecute(param, triggerBean, actionBean, event);
				if (!preFlag) {
					return TriggerTaskState.executeNext.getKey();
				}
			}
			// Execution goes through FormTriggerUtil rather than calling the action object
			// directly.
			FormTriggerUtil.doTriggerExecute(actionManager,param, triggerBean, actionBean, event);
			
			// As with the disabled cases, storing this state is left to the caller.
			triggerTask.setState(TriggerTaskState.executeSuccess.getKey());
			LOGGER.info(triggerBean.getName() + "_" + actionBean.getType());
		} catch (Exception e) {
			LOGGER.error("触发任务执行异常1:" + e.getMessage(), e);
			// Any exception, including a bad formId or missing event, gives executeFail; the
			// finally block still releases the task lock.
			result = TriggerTaskState.executeFail.getKey();
		} finally {
			lockManager.unlock(-1L, task.getId(), -1);
		}

		return result;
	}
	/**
	 * 保存数据回写结果或者任务执行异常信息
	 * 
	 * @throws BusinessException
	 */
	@Override
	public boolean save(FormTriggerTaskObject task) throws BusinessException {
		// The object is cast to FormTriggerTask and written through the CAP4 task DAO.
		FormTriggerTask triggerTask = (FormTriggerTask) task
				;
		cap4FormTriggerTaskDAO.save(triggerTask);
		return true;
	}
	/**
	 * 检查并锁定当前资源
	 * 
	 * @param userId
	 * @param resourceId
	 * @return
	 */
	private boolean checkAndLock(Long userId, Long resourceId) {
		// The lock is tried only when check passes, so a failed check returns false without
		// locking; both calls must succeed for true.
		boolean result = lockManager.check(userId, resourceId);
		if (result) {
			result = lockManager.lock(userId, resourceId);
		}
		return result;
	}
	/**
	 * 设置任务为待执行状态
	 * 
	 * @throws BusinessException
	 */
	@Override
	public boolean save2Execute(Task task) throws BusinessException {
		CAPFormTriggerTask capFormTriggerTask = (CAPFormTriggerTask) task
				;

		// unExecute is the state getExecuteTasks queries, so this puts the task back into the
		// queue the engine reads.
		capFormTriggerTask.setState(TriggerTaskState.unExecute.getKey());
		cap4FormTriggerTaskDAO.update(capFormTriggerTask);

		return true;
	}
	/**
	 * 获取待执行任务数量
	 * 
	 * @return
	 * @throws BusinessException
	 */
	@Override
	public int getExecuteTasksCount() throws BusinessException {
		// This counts the literal state 0, while getExecuteTasks filters by the unExecute key.
		return cap4FormTriggerTaskDAO.countByState(0);
	}
	/**
	 * 获取待执行任务
	 * 
	 * @return
	 * @throws BusinessException
	 */
	@Override
	public List<Task> getExecuteTasks() throws BusinessException {
		List<Task> tasks = new ArrayList<Task>();
		List<CAPFormTriggerTask> triggerTasks = cap4FormTriggerTaskDAO
				.getTasks(TriggerTaskState.unExecute.getKey());
		tasks.addAll(triggerTasks);
		return tasks;
	}
	/**
	 * 获取任务队列内容
	 * 
	 * @return
	 * @throws BusinessException
	 */
	@Override
	public FlipInfo getTaskEvents(FlipInfo fi, Map<String, Object> param)
			throws BusinessException {
		// When the caller gives no state, the query is limited to unexecuted tasks; the default is
		// written into the caller's map.
		if(!param.containsKey("state")) {
			param.put("state", TriggerTaskState.unExecute.getKey());
		}
		FlipInfo flipInfo = cap4FormTriggerTaskDAO.getTasks(fi, param);
		List<CAPFormTriggerTaskVO> taskVOs = new ArrayList<CAPFormTriggerTaskVO>();
		if(CollectionUtils.isNotEmpty(flipInfo.getData())) {
			List<CAPFormTriggerTask> tasks = (List<CAPFormTriggerTask>) flipInfo.getData();
			for(CAPFormTriggerTask task : tasks) {
				CAPFormTriggerTaskVO taskVO = new CAPFormTriggerTaskVO(task);
				taskVO.setCreateTimeStr(DateUtil.format(task.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
				taskVO.setTargetFormName("");
				if(task.getTargetFormId() != null) {

					// The target form name comes from the CAP4 cache first, then from the older
					// form cache. A failure there is logged at info level and the name stays
					// empty.
					FormBean formBean = cap4FormCacheManager.getForm(task.getTargetFormId());
					if(formBean != null) {
						taskVO.setTargetFormName(formBean.getFormName());
					}else {
						//cap3
						try {
							com.rentedex.ctp.form.bean.FormBean formBean1 = formCacheManager.getForm(task.getTargetFormId());
							if(formBean1 !=null) {
								taskVO.setTargetFormName(formBean1.getFormName());
							}
						}catch (Exception e) {
							LOGGER.info("also not exists in cap3:"+task.getTargetFormId(),e);
						}
					}
				}
				TriggerEventSourceEnum triggerEventSourceEnum = TriggerEventSourceEnum.getEnumByKey(task.getSourceType());
				if(triggerEventSourceEnum != null) {
					taskVO.setSourceTypeName(triggerEventSourceEnum.getName());
				}
				taskVO.setStateName(TriggerTaskState.getByKey(task.getState()).getName());
				// A blank action name, or the text "null", is reset to an empty string, and this
				// affects the final value built below.
				if(Strings.isNotBlank(taskVO.getActionName()) && !"null".equals(taskVO.getActionName())) {
					taskVO.setTargetContent(taskVO.getActionName() + " - " + taskVO.getTargetFormName());
				}else {
					taskVO.setActionName("");
					taskVO.setTargetContent(taskVO.getTargetFormName());
				}
				if(null == taskVO.getTargetContent() || "null".equals(taskVO.getTargetContent())) {
					taskVO.setTargetContent("");
				}
				// This assignment replaces the target content set above. Example: action "Copy"
				// with form "Orders" gives "Copy-Orders", and a reset blank action gives
				// "-Orders".
				taskVO.setTargetContent(taskVO.getActionName() + "-" + taskVO.getTargetFormName());
				taskVOs.add(taskVO);
			}
		}
		// The page's data is replaced, so callers receive CAPFormTriggerTaskVO entries instead of
		// the stored tasks.
		flipInfo.setData(taskVOs);
		return flipInfo;
	}
	@Override
	public Task getTaskById(Long taskId) throws BusinessException {
		return cap4FormTriggerTaskDAO.getTaskById(taskId);
	}
}
