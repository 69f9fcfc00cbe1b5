/*
 * Holds the state for running one trigger action. The constructor copies the caller's parameter
 * map and reads the form, module type and id, master data, condition state and error receiver from
 * it. When the map carries isTimeJob, the sub-table name and sub-record ids are parsed from the
 * dateSubDataIds string, and isTime turns on; only then does addQuartzDataVo collect follow-up
 * scheduling entries. The action can be replaced only after setMagic(true), and the action it
 * displaced is kept for getMagicAction. The records list starts empty and is handed out as the
 * live list, so callers add to it directly.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FormTriggerQuartzDataVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 动作执行上下文
 */
public final class      FormTriggerActionContext implements TriggerActionContext {
	///////事件相关属性///////
	/**
	 * 事件
	 */
	private CAPFormTriggerEvent	event;
	
	
	///////触发器/动作///////
	/**
	 * 触发器
	 */
	private FormTriggerBean		       triggerBean;
	
	/**
	 * 动作
	 */
	private FormTriggerActionBean      actionBean;
	
	/**
	 * 外部传入的id等数据，以及业务数据等
	 */
	private Map<String, Object>        param;
	
	/**
	 * 触发记录
	 */
	private List<CAP4FormTriggerRecord> records = new ArrayList<CAP4FormTriggerRecord>();
	
	/**
	 * 流程事件log信息
	 */
	private List<CAP4FormTriggerRecord> record4History;
	
	/**
	 * 触发过滤条件所对应的子表名称
	 */
	private String                     conditionSubTableName;
	
	/**
	 * 模块类型, ModuleType
	 */
	private int                        moduleType;
	
	/**
	 * 此次(事件/时间触发)的模块id
	 */
	private long					   moduleId;
	
	/**
	 * 主数据
	 */
	private FormDataMasterBean         masterBean;
	
	/**
	 * 表单对象
	 */
	private FormBean                   formBean;
	
	/**
	 * 是否是时间调度模式(即异步线程的定时执行的任务)
	 */
	private boolean		isTime = false;
	
	/**
	 * [0] 子表名称 
	 * [1] Set<Long> 子表记录
	 */
	private Object[]	dateSubTableAndSubDatas;
	
	/**
	 * 触发条件状态
	 */
	private FormTriggerBean.TriggerPoint conditionState;
	
	/**
	 * 标题
	 */
	private String title;
	/**
	 * 错误发送人集合
	 */
	private Set<Long>	errorReceivers;
	
	/**
	 * Filled only by addQuartzDataVo in scheduled mode; as a HashSet, duplicate entries are judged
	 * by FormTriggerQuartzDataVo's equals and hashCode.
	 */
	private Set<FormTriggerQuartzDataVo> quartzDataVoList = new HashSet<FormTriggerQuartzDataVo>();
	
	/**
	 * Gate for setActionBean; magicAction holds the action that was current just before the latest
	 * replacement.
	 */
	private boolean isMagic = false;
	private FormTriggerActionBean magicAction;
	/**
	 * Only set through setLogOperateType, so it is null until a caller sets it.
	 */
	private Enums.CapLogType logOperateType;
	/**
	 * 构造
	 * @param param 表单基本数据及条件数据
	 * @param triggerBean 触发Bean
	 * @param actionBean 动作Bean
	 * @param event 触发来源(表单数据改变等的触发方式)
	 */
	@SuppressWarnings("unchecked")
	public FormTriggerActionContext(Map<String, Object> param, FormTriggerBean triggerBean, FormTriggerActionBean actionBean, CAPFormTriggerEvent event) {
		this.event = event;
		
		this.triggerBean = triggerBean;
		this.actionBean = actionBean;
		// The copy keeps later puts on either map from showing in the other; the fields below are
		// still read from the caller's map, which must not be null.
		this.param = new HashMap<String, Object>(param);
		
		this.formBean = (FormBean) param.get(FormTriggerConstant.TRIGGER_PARAM_FORM_BEAN);
		// Going through toString accepts Integer, Long or String values alike, so 12 and "12" both
		// give 12; a missing moduleType or moduleId key throws NullPointerException, so both keys
		// are required.
		this.moduleType = Integer.valueOf(param.get(FormTriggerConstant.TRIGGER_PARAM_MODULE_TYPE).toString());
		this.moduleId = Long.valueOf(param.get(FormTriggerConstant.TRIGGER_PARAM_MODULE_ID).toString());
		this.masterBean = (FormDataMasterBean)param.get(FormTriggerConstant.TRIGGER_PARAM_MASTER_BEAN);
		// String.valueOf turns a missing value into the text "null" before the enum lookup rather
		// than throwing.
		this.conditionState = FormTriggerBean.TriggerPoint.getEnumByKey(String.valueOf(param.get(FormTriggerConstant.TRIGGER_PARAM_CONDITION_STATE)));
		// With no event, the form name becomes the default title, so formBean must then be present
		// in the map.
		this.title = (event == null) ? formBean.getFormName() : event.getTitle();
		
		// userId is required as well and parsed the same way; that one id becomes the first error
		// receiver.
		final Long receivers = Long.valueOf(param.get(FormTriggerConstant.TRIGGER_PARAM_USER_ID).toString());
		this.errorReceivers = new HashSet<Long>();
		if (receivers != null) {
			this.errorReceivers.add(receivers);
		}
		
		// The presence of the key, not its value, picks the branch: a stored false still parses
		// dateSubDataIds but leaves isTime false. The value must be a Boolean for the cast.
		Object isTimeJob = param.get(FormTriggerConstant.TRIGGER_PARAM_ISTIMEJOB);
		if(isTimeJob != null){
			isTime = (Boolean) isTimeJob;
			this.dateSubTableAndSubDatas = FormTriggerUtil.getDateSubTableAndSubData(
					(String) param.get(FormTriggerConstant.TRIGGER_PARAM_DATE_SUBDATAIDS));
		}else{
			// Outside scheduled mode the two date getters return an empty name and an empty set
			// instead of null.
			this.dateSubTableAndSubDatas = new Object[]{"", new HashSet<Long>()};
		}
		
		if (triggerBean != null) {
			// With no trigger, the condition sub-table name stays null.
			this.conditionSubTableName = triggerBean.getFilterConditionSubTableName();
		}
	}

	///////////////////基本属性//////////////////////////////
	
	/**
	 * 获取主数据
	 * @return 主数据对象
	 */
	@Override
	public FormDataMasterBean getMasterBean() {
		return masterBean;
	}
	
	/**
	 * 表单对象
	 * @return Bean
	 */
	public FormBean getFormBean() {
		return formBean;
	}
	
	/**
	 * trigger
	 */
	@Override
	public FormTriggerBean getTriggerBean() {
		return triggerBean;
	}
	
	/**
	 * Action
	 */
	@Override
	public FormTriggerActionBean getActionBean() {
		return actionBean;
	}
	
	/**
	 * 参数
	 */
	public Map<String, Object> getParam() {
		return param;
	}
	
	/**
	 * 类型
	 */
	public int getModuleType() {
		return moduleType;
	}
	
	/**
	 * 此次(事件/时间触发)的模块id
	 * @return
	 */
	public long getModuleId() {
		return moduleId;
	}
	
	/**
	 * 配置项
	 */
	public String getConfigValue() {
		// Reads from the current action, which may be a replacement made through setActionBean;
		// the stored value must be a String.
		return (String) actionBean.getParam(FormTriggerBean.ActionParam.ConfigValue.getKey());
	}
	
	/**
	 * [非空]时间字段相关子表记录
	 * @return
	 */
	public Set<Long> getDateSubIds(){
		// Only the missing-array case gets a fresh set; otherwise element [1] is returned as
		// stored, not copied.
		if (null == this.dateSubTableAndSubDatas) {
			return new HashSet<Long>();
		} else {
			return (Set<Long>)this.dateSubTableAndSubDatas[1];
		}
	}
	
	/**
	 * 流程事件log信息
	 * @return
	 */
	public List<CAP4FormTriggerRecord> getRecord4History() {
		return record4History;
	}	
	/**
	 * 错误发送人集合
	 * @return
	 */
	public Set<Long>	getErrorReceivers(){
		return errorReceivers;
	}
	/**
	 * 标题
	 * @return
	 */
	public String	getTitle(){
		return title;
	}
	
	/**
	 * 时间字段相关子表名称
	 * @return
	 */
	public String getDateSubTableName() {
		// Element [0] of the same array that getDateSubIds reads element [1] from.
		return (String) this.dateSubTableAndSubDatas[0];
	}
	
	/**
	 * 构建上下文时的事件数据
	 * @return
	 */
	public CAPFormTriggerEvent getEvent() {
		return event;
	}
	
	/**
	 * [非空]触发的记录数据
	 * 
	 * @return
	 */
	public List<CAP4FormTriggerRecord> getRecords() {
		return records;
	}

	/**
	 * 流程事件log信息
	 * @param record4History
	 */
	public void setRecord4History(List<CAP4FormTriggerRecord> record4History) {
		this.record4History = record4History;
	}

	/**
	 * 触发过滤条件所对应的子表名称
	 * @return
	 */
	public String getConditionSubTableName() {
		return conditionSubTableName;
	}
	
	/**
	 * 	获取触发条件状态
	 * @return
	 */
	public FormTriggerBean.TriggerPoint getConditionState(){
		return this.conditionState;
	}
	
	/**
	 * 是否是定时调度
	 */
	public boolean isTime() {
		return isTime;
	}
	
	///////////////////基本属性相关//////////////////////////////
	/**
	 * 在触发器执行前可以调用该方法重设动作标题,
	 * 默认为表单名称
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * 获取调度数据
	 * @return
	 */
	public Set<FormTriggerQuartzDataVo> getQuartzDataVoList() {
		return quartzDataVoList;
	}
	
	/**
	 * 添加调度信息，仅在时间调度模式下生效
	 */
	public void addQuartzDataVo(int moduleType, 
			long masterId, long formId, String rightStr, 
			List<String> modifiedFields, boolean isAuto, long memberId, 
			Locale locale) {
		// Ignored unless the constructor's map held isTimeJob as true, so plain event runs never
		// collect scheduling entries.
		if (!this.isTime) {
			return;
		}
		
		FormTriggerQuartzDataVo dataVo = new FormTriggerQuartzDataVo();
		dataVo.setModuleType(moduleType);
		dataVo.setMasterId(masterId);
		dataVo.setFormId(formId);
		dataVo.setRightStr(rightStr);
		dataVo.setModifiedFields(modifiedFields);
		dataVo.setAuto(isAuto);
		dataVo.setMemberId(memberId);
		dataVo.setLocale(locale);
		this.quartzDataVoList.add(dataVo);
	}
	
	/**
	 * 是否允许替换动作对象
	 */
	public boolean isMagic() {
		return isMagic;
	}

	/**
	 * 是否允许替换动作对象
	 */
	public void setMagic(boolean isMagic) {
		this.isMagic = isMagic;
	}

	/***
	 * 仅当 isMagic() == true 时生效：保存原动作对象并替换为新的动作对象
	 * @param newAction
	 */
	public void setActionBean(FormTriggerActionBean newAction) {
		// Does nothing while isMagic is false. Each call overwrites magicAction, so replacing A
		// with B and then B with C leaves B, not A, in magicAction.
		if(isMagic) {
			this.magicAction = this.getActionBean();
			this.actionBean = newAction;
		}
	}

	
	/**
	 * 返回被替换前的动作对象
	 * @return
	 */
	public FormTriggerActionBean getMagicAction() {
		return magicAction;
	}

	/**
	 * 日志类型
	 * @return
	 */
	public Enums.CapLogType getLogOperateType() {
		return logOperateType;
	}

	/**
	 * 日志类型
	 * @param logOperateType
	 */
	public void setLogOperateType(Enums.CapLogType logOperateType) {
		this.logOperateType = logOperateType;
	}
}
