/*
 * Trigger action that creates rows in a target form and starts a workflow for each one from a
 * configured template. execute checks in turn that the trigger is enabled, the target form is
 * available, the template exists and at least one sender was resolved, stopping with an error
 * message at the first failure. For each valid sender and each sub-table group, doTriggerExecute
 * builds and inserts the rows through getFormDataMaserBeanList, then sends each row as a
 * collaboration and writes logs and records. Failures inside a group are caught and reported
 * through sendErrorMsg.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.apps.collaboration.constants.ColConstant;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.workflow.wapi.WorkflowApiManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;

public class FormTriggerCreateFlowAction extends FormTriggerCreateBaseAction {

	private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerCreateFlowAction.class);

	@Override
	public String getId() {
		return FormTriggerBean.TriggerType.CreateFlow.getKey();
	}

	@Override
	public void execute(FormTriggerActionContext context) throws BusinessException {
		// The log type is set before the checks below, so the early exits already see it in the
		// context.
		if (context.isMagic()) {
			context.setLogOperateType(Enums.CapLogType.MAGICCREATEFLOW);
		} else {
			context.setLogOperateType(Enums.CapLogType.CREATEFLOW);
		}
		if (!context.getTriggerBean().isEnable()) {
			LOGGER.warn("当前触发已停用，不执行");
			saveCheckErrMsg(context, "当前触发已停用，不执行");
			return;
		}
		Long toFormId = context.getTriggerBean().getTargetFormId();
		FormBean targetFormBean = cap4FormCacheManager.getForm(toFormId);
		if (targetFormBean == null || !cap4FormCacheManager.isEnabled(targetFormBean)) {
			LOGGER.warn("找不到目标表单或者目标表单不可用，不执行此动作");
			saveCheckErrMsg(context, "找不到目标表单或者目标表单不可用，不执行此动作");
			return;
		}

		// The TemplateId parameter must be a numeric String. A missing value throws
		// NumberFormatException, and a non-String value throws ClassCastException.
		Long templateId = Long.parseLong((String) context.getActionBean().getParam(FormTriggerBean.ActionParam.TemplateId.getKey()));
		TemplateManager templateManager = (TemplateManager) AppContext.getBean("templateManager");
		CtpTemplate template = templateManager.getCtpTemplate(templateId);
		if (null == template || template.isDelete()) {
			sendErrorMsg(context, targetFormBean, "模板不存在，或者模板已经删除", true);
			return;
		}
		String templateName = template.getSubject();

		// Keyed by sender id; each value maps a sub-table name to its sub rows, or is null when no
		// sub-table data applies.
		Map<Long, Map<String, List<FormDataSubBean>>> senderMap = FormTriggerUtil.getTriggerSenderList(context);

		if (senderMap.isEmpty()) {
			sendErrorMsg(context, targetFormBean, ResourceUtil.getString("form.trigger.triggerSet.actions.error.sender.empty"), false);
			return;
		}

		for (Entry<Long, Map<String, List<FormDataSubBean>>> entry : senderMap.entrySet()) {
			// The null test comes first, so the unboxing comparisons below cannot throw. Senders
			// with id 0 or -1 are skipped without any message.
			if (entry.getKey() == null || entry.getKey() == 0L || entry.getKey() == -1L) {
				continue;
			}
			Map<String, List<FormDataSubBean>> subMap = entry.getValue();
			// A null group map means one run with no sub-table data. Otherwise there is one run
			// per sub-table entry.
			if (subMap == null) {
				doTriggerExecute(context, targetFormBean, templateName, template, entry.getKey(), null, null);
				continue;
			}
			for (Entry<String, List<FormDataSubBean>> et : subMap.entrySet()) {
				doTriggerExecute(context, targetFormBean, templateName, template, entry.getKey(), et.getKey(), et.getValue());
			}
		}
	}

	private void doTriggerExecute(FormTriggerActionContext context, FormBean targetFormBean, String templateName, CtpTemplate template, Long sender, String subTableName,
			List<FormDataSubBean> subBeanList) throws BusinessException {
		// An exception is logged and reported for this sender and group only, so later groups
		// still run unless sendErrorMsg itself throws.
		try {
			FormTriggerUtil.addCurrentUser4TriggerAction(sender);
			FormTriggerFillBackResultVo resultVo = new FormTriggerFillBackResultVo();
			CollaborationApi service = (CollaborationApi) AppContext.getBean("collaborationApi");
			WorkflowApiManager wapi = (WorkflowApiManager) AppContext.getBean("wapi");

			// The operation id comes from the template workflow's node form-operation name. It
			// selects the auth view used when the rows are calculated.
			String operationId = FormUtil.parseOperationId(wapi.getNodeFormOperationName(template.getWorkflowId(), null));
			FormAuthViewBean authViewBean = targetFormBean.getAuthViewBeanById(Long.valueOf(operationId));

			List<FormDataMasterBean> masterBeans = getFormDataMaserBeanList(context, targetFormBean, authViewBean, sender, resultVo, subTableName, subBeanList);

			for (FormDataMasterBean targetMasterBean : masterBeans) {
				dealOtherInfoAfterValidate(context, targetFormBean, targetMasterBean, resultVo, true);

				// The rows are already inserted at this point (getFormDataMaserBeanList inserts
				// them), so the collaboration is sent on behalf of the sender against an existing
				// row id.
				service.transSendColl(ColConstant.SendType.auto, template.getId(), sender, targetMasterBean.getId(), null, targetMasterBean.getId());

				saveNewLog(context, targetFormBean, targetMasterBean);
				// The record content is the form id and row id joined by "|", so form 7 and row 42
				// give "7|42".
				getNewRecord(context, targetMasterBean.getId(), targetFormBean.getId() + "|" + targetMasterBean.getId(), FormTriggerBean.TriggerState.TRIGGERED, context.getDateSubIds());
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			sendErrorMsg(context, targetFormBean, "发生异常:" + e.getMessage(), true);
		}
	}

	/**
	 * Fills the mapping into resultVo, builds the master rows without link records (needRecord
	 * false), and adds sub rows to each. It prepares each row, then inserts all rows in one call
	 * at the end. Any exception before that point means none of them are inserted.
	 */
	private List<FormDataMasterBean> getFormDataMaserBeanList(FormTriggerActionContext context, FormBean targetFormBean, FormAuthViewBean authViewBean, Long sender,
			FormTriggerFillBackResultVo resultVo, String subTableName, List<FormDataSubBean> subBeanList) throws BusinessException, SQLException, CloneNotSupportedException {
		FormTriggerUtil.fillMappingData(context, targetFormBean, resultVo, subTableName, subBeanList);

		List<FormDataMasterBean> masterBeans = getMasterBeanList(context, targetFormBean, authViewBean, sender, resultVo, subTableName, subBeanList, false);

		List<String> targetSubFieldList = resultVo.getTargetSubFieldList();

		for (FormDataMasterBean dataBean : masterBeans) {
			// Restores the change tags captured for this row in getMasterBeanList. They are
			// cleared again once the row is prepared.
			AppContext.putThreadContext("fieldChangeTag", resultVo.getDataChangeTagMap(dataBean.getId()));
			if (!resultVo.getSub2Sub().isEmpty()) {
				Map<String, Map<String, Object>> subMap = resultVo.getSubMap();
				// Every master row copies all sub-to-sub entries again, each copy under a new id.
				// The id is written into the map returned by getRowData.
				for (Entry<String, FormDataSubBean> entry : resultVo.getSub2Sub().entrySet()) {
					FormDataSubBean subBean = entry.getValue();
					FormTableBean tableBean = targetFormBean.getTableByTableName((String) subBean.getExtraAttr("tableName"));
					Map<String, Object> subVMap = subBean.getRowData();
					Long newId = UUIDLong.longUUID();
					subVMap.put(Enums.SubTableField.id.getKey(), newId);
					// Main-to-sub values for the same table are applied over the copied sub
					// values.
					if (subMap.get(tableBean.getTableName()) != null) {
						subVMap.putAll(subMap.get(tableBean.getTableName()));
					}
					FormDataSubBean tempSubBean = new FormDataSubBean(tableBean, dataBean, new boolean[] { true });
					// Only target fields that exist in this table are copied, and the id is set on
					// the bean only when the field list is not empty.
					if (Strings.isNotEmpty(targetSubFieldList)) {
						for (String field : targetSubFieldList) {
							if (tableBean.getFieldBeanByName(field) != null) {
								tempSubBean.addFieldValue(field, subVMap.get(field));
							}
						}
						tempSubBean.setId((Long) subVMap.get(Enums.SubTableField.id.getKey()));
						tempSubBean.addFieldValue(Enums.SubTableField.id.getKey(), subVMap.get(Enums.SubTableField.id.getKey()));
					}
					tempSubBean.setFormmainId(dataBean.getId());
					tempSubBean.putExtraAttr("NO_NEED_DELETE_SUBLINE_KEY", "NO_NEED_DELETE_SUBLINE_VALUE");
					dataBean.addSubData(tableBean.getTableName(), tempSubBean);

					// The source sub-row id comes from the "table,id" key after the comma; the
					// target is the new sub-row id.
					FormTriggerUtil.addTriggerSourceRecord(context, resultVo, "sub2sub", (Long) Long.parseLong(entry.getKey().split(",")[1]), dataBean.getId(), tableBean, newId);
				}
			}

			FormTriggerUtil.addEmptySubLineAndFillMain2SubData(context, targetFormBean, dataBean, resultVo, true);

			dealOtherInfoBeforeValidate(targetFormBean, dataBean, authViewBean, resultVo, true);
			AppContext.removeThreadContext("fieldChangeTag");
			resultVo.removeDataChangeTagMap(dataBean.getId());
		}
		cap4FormDataManager.insertMasterData(masterBeans);
		return masterBeans;
	}

	/**
	 * reason is looked up in errorMap. On a match, the message names the rule taken from the
	 * resource bundle; otherwise reason is used as it stands. The prefix names the source (the
	 * title for flow forms, else the form name), the trigger and the target form.
	 */
	private void sendErrorMsg(FormTriggerActionContext context, FormBean toFormBean, String reason, boolean needSend)
			throws BusinessException {
		String error = errorMap.get(reason);
		String prefix = "《"
				+ (context.getFormBean().isFlowForm() ? context.getTitle() : context.getFormBean().getFormName())
				+ "》通过业务关系《" + context.getTriggerBean().getName() + "》向表单《" + toFormBean.getFormName()
				+ "》新建流程失败！原因：";
		if (Strings.isNotBlank(error)) {
			error = "新建的数据不符合表单" + ResourceUtil.getString(error) + "的规则定义！";
		} else {
			error = reason;
		}
		sendErrorMsg(context, toFormBean, prefix, error, needSend);
	}
}
