/*
 * Shared steps for trigger actions that write new or updated rows into a target form.
 * getMasterBeanList turns the mapped values held in a FormTriggerFillBackResultVo into new master
 * rows: one row for a main-to-main mapping, or one row per sub-to-main entry.
 * dealOtherInfoBeforeValidate then prepares each row and runs the form's calculations. The other
 * helpers build trigger record views, split "table,id" keys, fire the target row's own triggers
 * and write run logs for the source and target forms.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.cap4.form.vo.FormTriggerRecordVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.content.mainbody.MainbodyStatus;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.processlog.ProcessLogAction;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public abstract class FormTriggerCreateBaseAction extends FormTriggerBaseActionManager {

	/**
	 * Builds base field values first: the sender as start and modify member, the current timestamp
	 * and the unofficial-flow state. With an empty sub-to-main map it builds one row; otherwise it
	 * builds one row per entry, keyed "table,id". needRecord controls only the main2main and
	 * sub2main records; the trigger source records are always added.
	 */
	final List<FormDataMasterBean> getMasterBeanList(FormTriggerActionContext context, FormBean toFormBean, FormAuthViewBean authViewBean, Long sender, FormTriggerFillBackResultVo resultVo,
			String subTableName, List<FormDataSubBean> subBeanList, boolean needRecord) {
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put(Enums.MasterTableField.start_member_id.getKey(), sender);
		valueMap.put(Enums.MasterTableField.modify_member_id.getKey(), sender);
		valueMap.put(Enums.MasterTableField.start_date.getKey(), DateUtil.currentTimestamp());
		valueMap.put(Enums.MasterTableField.state.getKey(), Enums.FormDataStateEnum.FLOW_UNOFFICIAL.getKey());
		// Mapped master values go in last, so they replace the defaults above when the keys
		// collide.
		valueMap.putAll(resultVo.getMasterMap());

		List<FormDataMasterBean> masterBeans = new ArrayList<FormDataMasterBean>();

		if (resultVo.getSub2Main().isEmpty()) {
			//主主关系，只新建一条主表数据
			Map<String, Map<String, Boolean>> changeTag = new HashMap<String, Map<String, Boolean>>();
			// A fresh change-tag map sits under the "fieldChangeTag" thread key only while values
			// are added, then is kept in resultVo under the new row's id. getFormDataMaserBeanList
			// puts it back in the thread context for that row.
			AppContext.putThreadContext("fieldChangeTag", changeTag);
			FormDataMasterBean targetMasterBean = new FormDataMasterBean(toFormBean.getMasterTableBean(), new boolean[] { true });
			targetMasterBean.addFieldValue(valueMap);
			AppContext.removeThreadContext("fieldChangeTag");
			resultVo.addDataChangeTagMap(targetMasterBean.getId(), changeTag);
			masterBeans.add(targetMasterBean);

			if (needRecord) {
				// Each sub row gets a key of the table name plus its id, so table "t" with row 42
				// gives "t,42".
				resultVo.addMain2MainRecord(context.getMasterBean(), targetMasterBean);
				//从表到主表
				if (!StringUtil.checkNull(subTableName) && Strings.isNotEmpty(subBeanList)) {
					for (FormDataSubBean subBean : subBeanList) {
						resultVo.addSub2MainRecord(context.getMasterBean(), targetMasterBean, subTableName + "," + subBean.getId());
					}
				}
			}

			// A main-to-main source has no single source row, so 0 is passed as the source data
			// id.
			FormTriggerUtil.addTriggerSourceRecord(context, resultVo, "main2main", 0L, targetMasterBean.getId(), toFormBean.getMasterTableBean(), 0L);
		} else {
			//从主关系，每条从表映射数据新加一条主表数据
			for (Entry<String, Map<String, Object>> entry : resultVo.getSub2Main().entrySet()) {
				Map<String, Object> masterMap = entry.getValue();
				// valueMap already holds the defaults and the main-to-main values, and it is
				// applied over the entry's own values. On shared keys those win over the sub-row
				// mapping. The map held inside resultVo is changed in place.
				masterMap.putAll(valueMap);
				Map<String, Map<String, Boolean>> changeTag = new HashMap<String, Map<String, Boolean>>();
				AppContext.putThreadContext("fieldChangeTag", changeTag);
				FormDataMasterBean targetMasterBean = new FormDataMasterBean(toFormBean.getMasterTableBean(), new boolean[] { true });
				targetMasterBean.addFieldValue(masterMap);
				AppContext.removeThreadContext("fieldChangeTag");
				resultVo.addDataChangeTagMap(targetMasterBean.getId(), changeTag);
				masterBeans.add(targetMasterBean);

				if (needRecord) {
					//主表到主表
					resultVo.addMain2MainRecord(context.getMasterBean(), targetMasterBean);
					//从表到主表
					resultVo.addSub2MainRecord(context.getMasterBean(), targetMasterBean, entry.getKey());
				}
				FormTriggerUtil.addTriggerSourceRecord(context, resultVo, "main2main", 0L, targetMasterBean.getId(), toFormBean.getMasterTableBean(), 0L);
				// The source row id is the part after the comma, so "t,42" gives 42. A key with no
				// comma throws ArrayIndexOutOfBoundsException, and a non-numeric id throws
				// NumberFormatException.
				FormTriggerUtil.addTriggerSourceRecord(context, resultVo, "sub2main", Long.parseLong(entry.getKey().split(",")[1]), targetMasterBean.getId(),
						toFormBean.getMasterTableBean(), 0L);
			}
		}
		return masterBeans;
	}

	/**
	 * The order matters: the row is put in the session and flagged before calcAll runs, and serial
	 * records are loaded only for existing rows (isNew false). The CALC_FROM_TRIGGER thread value
	 * is set here and is not removed in this method.
	 */
	final void dealOtherInfoBeforeValidate(FormBean toFormBean, FormDataMasterBean toMasterBean, FormAuthViewBean authViewBean, FormTriggerFillBackResultVo resultVo, boolean isNew)
			throws BusinessException {
		toMasterBean.setModifyDate(DateUtil.currentTimestamp());
		toMasterBean.putExtraAttr("moduleId", toMasterBean.getId());
		cap4FormManager.putSessioMasterDataBean(toFormBean, toMasterBean, false, false);
		toMasterBean.putExtraAttr("needProduceValue", "true");

		if (!isNew) {
			//已有数据需要获取当前的流水号的记录信息
			addSerialRecord(toFormBean, toMasterBean);
		}
		FormTriggerUtil.dealMapMarked(toFormBean, toMasterBean, resultVo);
		toMasterBean.putExtraAttr("dataFromTrigger", "dataFromTrigger");
		AppContext.putThreadContext("CALC_FROM_TRIGGER", "CALC_FROM_TRIGGER");
		cap4FormDataManager.calcAll(toFormBean, toMasterBean, authViewBean, false, true, true, true);
		refreshOtherModuleInfo(toFormBean, toMasterBean);
	}

	/**
	 * Loads the serial-number calculation records for this form and row id. It attaches them to
	 * the row only when at least one exists.
	 */
	private void addSerialRecord(FormBean toFormBean, FormDataMasterBean toMasterBean) throws BusinessException {
		SerialCalRecordManager serialCalRecordManager = (SerialCalRecordManager) AppContext.getBean("serialCalRecordManager");
		List<FormSerialCalculateRecord> serialRecordList = serialCalRecordManager.selectAllByFormData(toFormBean.getId(), toMasterBean.getId());
		if (Strings.isNotEmpty(serialRecordList)) {
			toMasterBean.putExtraAttr("serialCalRecords", serialRecordList);
		}
	}

	/**
	 * Returns null when the record has no stored description. Otherwise it rebuilds the view from
	 * that JSON text and links it to the source row and the record.
	 */
	final FormTriggerRecordVo getRecordVo(FormDataMasterBean sourceMasterBean, CAP4FormTriggerRecord record) {
		String triggerDesc = record.getTriggerContentDesc();
		if (StringUtil.checkNull(triggerDesc)) {
			return null;
		}
		FormTriggerRecordVo recordVo = new FormTriggerRecordVo();
		recordVo.initFromRecord(triggerDesc);
		recordVo.setSourceKey(sourceMasterBean);
		recordVo.setRecord(record);
		return recordVo;
	}

	/**
	 * Splits a "table,id" key, so "t,42" gives {"t", 42L}. It fails the same way on a key without
	 * a comma or with a non-numeric id.
	 */
	final Object[] splitMapKeyAndValue(String str) {
		String[] strArr = str.split(",");
		String tableName = strArr[0];
		Long dataId = Long.parseLong(strArr[1]);
		return new Object[] { tableName, dataId };
	}

	/**
	 * Registers the source-to-target pair with the executor before firing the target row's
	 * triggers as an unflow-form module.
	 */
	final void doTargetMasterBeanTrigger(FormTriggerActionContext context, FormBean toFormBean, FormDataMasterBean toMasterBean, List<String> modifiedFields, String rightStr) throws BusinessException {
    	FormTriggerExecutor.getInstance().addDataExecute(context.getMasterBean().getId(), toMasterBean.getId());
    	cap4FormTriggerManager.doTrigger(ModuleType.cap4UnflowForm.getKey(), toMasterBean.getId(), toFormBean.getId(), context.getTriggerBean().getId(), context.getActionBean().getId(), modifiedFields, rightStr);
	}

	/**
	 * Calls the overload without a record view, so no trigger record is written there. When the
	 * source is a flow form, it also adds a process-log entry against the process id of the source
	 * module's summary.
	 */
	final void saveNewLog(FormTriggerActionContext context, FormBean toFormBean, FormDataMasterBean toMasterBean) throws BusinessException {
		saveNewLog(context, toFormBean, toMasterBean, null);
		if (context.getFormBean().isFlowForm()) {
			//触发成功之后记录流程日志
			processLogManager.insertLog(AppContext.getCurrentUser(), Long.parseLong(FormTriggerUtil.getColSummaryByContent(context.getModuleId()).getProcessId()), 1l,
					toFormBean.isFlowForm() ? ProcessLogAction.createFlow : ProcessLogAction.createUnFlow, new String[] { "新建《" + toFormBean.getFormName() + "》成功！" });
		}
	}

	/**
	 * A non-null recordVo is stored as a TRIGGERED record in JSON form. The source form gets the
	 * prefix message, and the target row gets the prefix plus its field-level data log.
	 */
	final void saveNewLog(FormTriggerActionContext context, FormBean toFormBean, FormDataMasterBean toMasterBean, FormTriggerRecordVo recordVo) throws BusinessException {
		if (recordVo != null) {
			getNewRecord(context, toMasterBean.getId(), recordVo.toJSON(), FormTriggerBean.TriggerState.TRIGGERED, context.getDateSubIds());
		}

		String prefix = "《"
				+ (context.getFormBean().isFlowForm() ? context.getTitle() : context.getFormBean().getFormName())
				+ "》通过业务关系《" + context.getTriggerBean().getName() + "》向表单《" + toFormBean.getFormName()
				+ "》新建记录成功！";
		saveLog(context.getFormBean(), context.getMasterBean(), prefix, context.getLogOperateType());
		String logFieldLogs = capRunningLogManager.getDataLog(toFormBean, toMasterBean, MainbodyStatus.STATUS_POST_SAVE);
		saveLog(toFormBean, toMasterBean, prefix + logFieldLogs, context.getLogOperateType());
	}

	/**
	 * recordVo must not be null, since its JSON replaces the record's description. The record gets
	 * a new trigger time and is added to the context's record list. The target log adds the update
	 * details to the source message.
	 */
	final void saveUpdateLog(FormTriggerActionContext context, FormBean toFormBean, FormDataMasterBean toMasterBean, FormTriggerRecordVo recordVo, CAP4FormTriggerRecord record,
			String updateDetailLog) {
		record.setLastTriggerTime(DateUtil.currentDate());
		record.setTriggerContentDesc(recordVo.toJSON());
		context.getRecords().add(record);
		String log = "《" + context.getFormBean().getFormName() + "》通过业务关系《" + context.getTriggerBean().getName() + "》向表单《" + toFormBean.getFormName() + "》更新记录成功！";
		saveLog(context.getFormBean(), context.getMasterBean(), log, context.getLogOperateType());
		saveLog(toFormBean, toMasterBean, log + updateDetailLog, context.getLogOperateType());
	}
}
