/*
 * Runs externally provided data-magic services for CAP4 forms. It loads a generated service
 * implementation for each reflection relation, calls it from form triggers and form relations, and
 * maps what it returns back onto form data. trigger sends the current master record's values to
 * the service's outTrigger on a worker thread, then writes returned master-field values back under
 * a lock and records the trigger. relation sends user-type relations to userRelation, which builds
 * a paged selection list, and all others to sysRelation, which builds equality conditions and
 * hands the rows on for fill-back. load caches each implementation by relation identifier, and
 * removeCacheExecute drops those instances so the next load rebuilds them.
 */
package com.rentedex.cap4.magic.execute.external;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.magic.execute.MagicProviderExecuteBaseManager;
import com.rentedex.cap4.magic.p0000100053d1b8a3ba72.v1.vo.DataPageList;
import com.rentedex.cap4.magic.p0000100053d1b8a3ba72.v1.vo.OutServiceTriggerResult;
import com.rentedex.cap4.magic.p0000100053d1b8a3ba72.v1.vo.PageDataItem;
import com.rentedex.cap4.magic.p0000100053d1b8a3ba72.v1.vo.QueryCondition;
import com.rentedex.cap4.magic.p1000.v1.MagicExternalService;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.utils.PrivateFileUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.lock.manager.LockManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgLevel;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgPost;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.datamagic.engine.domain.base.DataMagicContext;
import com.rentedex.datamagic.engine.loader.PrivateClassLoader;
import com.rentedex.datamagic.engine.utils.GenerateUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Provider for the default external service owner type; every service call made here goes through
 * an instance returned by load, so each entry point depends on the relation's generated class
 * being loadable.
 */
public class MagicExternalExceuteManager extends MagicProviderExecuteBaseManager {
	
	private static final Log LOGGER = CtpLogFactory.getLog(MagicExternalExceuteManager.class);
	
	/**
	 * Cache of loaded service instances keyed by the relation identifier; load fills it on first
	 * success and removeCacheExecute removes entries, so an instance is reused across calls until
	 * its callee business and version are evicted.
	 */
	private Map<String, MagicExternalService> rentedexInvokeMapper = new HashMap<String, MagicExternalService>();
	
	/**
	 * Persists the master record after trigger fill-back passes the form's check rules.
	 */
	private CAP4FormDataManager cap4FormDataManager;
	
	/**
	 * Resolves organisation ids to display names in convertResult.
	 */
	private OrgManager orgManager;
	
	/**
	 * Guards the master record, keyed by its id, while trigger waits for the service result and
	 * writes fields back.
	 */
	private LockManager lockManager;
	
	/**
	 * Identifies this manager by the DEFAULT_EXTERNAL owner type so callers can choose it among
	 * provider managers.
	 */
	@Override
	public String getProviderType() {
		return MagicEnums.ServiceOwnerType.DEFAULT_EXTERNAL.getType();
	}
	
	/**
	 * Writes one trigger record per affected sub-table row; with no sub ids (null or empty) it
	 * writes a single record with sub id 0, so the master-level trigger is still logged.
	 */
	private static void getNewRecord(FormTriggerActionContext context,Long contentId,String desc,FormTriggerBean.TriggerState state,Collection<Long> subDataIds) throws BusinessException{
		if(Strings.isEmpty(subDataIds)){
			getNewRecord(context, contentId, desc, state, 0L);
		}else{
			for(Long subId : subDataIds){
				getNewRecord(context, contentId, desc, state, subId);
			}
		}
	}

	/**
	 * Returns true with no checks, so the pre-trigger step never blocks an external service
	 * trigger.
	 */
	@Override
	public boolean preTrigger(FormTriggerActionContext context,MagicReflectionRelationPO relation, MagicInterfaceDefineEntity entry,MagicServiceProviderPO provider) throws BusinessException {
		return true;
	}
	
	/**
	 * Builds one CAP4FormTriggerRecord from the context and adds it to the context's record list
	 * rather than saving it; the state key, current time and current user id are stamped on each
	 * record.
	 */
	private static void getNewRecord(FormTriggerActionContext context,Long contentId,String desc,FormTriggerBean.TriggerState state,Long subDataId) throws BusinessException{
		FormTriggerBean triggerBean = context.getTriggerBean();
		FormTriggerActionBean actionBean = context.getActionBean();
		// Magic triggers carry their own action bean, so the record's action id and type come from
		// the magic action instead of the plain action.
		if(context.isMagic()){
			actionBean = context.getMagicAction();
		}
		CAP4FormTriggerRecord record = new CAP4FormTriggerRecord();
		record.setNewId();
		record.setSourceMasterId(context.getMasterBean().getId());
		record.setSourceSubId(subDataId);
		record.setTargetFormId(triggerBean.getTargetFormId());
		record.setTriggerId(triggerBean.getId());
		record.setActionId(actionBean.getId());
		record.setActionType(actionBean.getType());
		record.setTriggerContentId(contentId);
		record.setTriggerContentDesc(desc);
		record.setState(state.getKey());
		record.setLastTriggerTime(DateUtil.currentDate());
		record.setCreateId(AppContext.currentUserId());
		record.setTriggerJson(context.getTriggerBean().toJSon4Record());
		context.getRecords().add(record);
	}

	/**
	 * Returns true on every path, including a missing service, a pre-execute call, a service
	 * failure or a timeout, so the caller never treats this trigger as blocking.
	 */
	@Override
	public boolean trigger(final FormTriggerActionContext context,MagicReflectionRelationPO relation, MagicInterfaceDefineEntity interfaceEntity,MagicServiceProviderPO provider) throws BusinessException {
		// The summary's id is the service configuration id used to build the class loader in load.
		MagicServiceSummary serviceSummary = this.getMagicServiceSummaryDao().loadServiceInfo(interfaceEntity.getBusinessId(), interfaceEntity.getVersionId());
		final MagicExternalService service = this.load(relation,serviceSummary.getId(), true);
		// No implementation could be loaded or generated, so the trigger is skipped with a warning
		// and no record is written.
		if (service == null) {
			LOGGER.warn("数据魔方 无法触发任务  原因 无法找到接口调用类 refelctionId  = "+ relation.getId());
			return true;
		}
		String preExecute = ParamUtil.getString(context.getParam(), "preExecute");
		// A preExecute value of "1" marks the pre-execution phase, in which the service is not
		// called.
		if ("1".equals(preExecute)) {//执行前操作
			return true;
		}
		final FormBean sourceFormBean = context.getFormBean();
		FormDataMasterBean formDataBean = context.getMasterBean();
		Map<String,Object> formData = new HashMap<String,Object>();
		// System values are put after the form's field data, so a system key overrides a field key
		// with the same name.
		if(formDataBean != null) {
			formData.putAll(formDataBean.getAllDataMap());
			formData.putAll(super.getSysValue(formDataBean));
		}
		final FormBean sourceForm = context.getFormBean();
		FormTriggerActionBean actionBean = context.getActionBean();
		// Each user_input parameter is added with its literal text as both key and value; for
		// example an entry with value "abc" adds "abc" -> "abc" to the data sent to the service.
		if (actionBean.getParam() != null && actionBean.getParam().containsKey("outServiceParams") && formDataBean != null) {
			List<Map<String, Object>> outServiceParams = (List<Map<String, Object>>) actionBean.getParam("outServiceParams");
			for (Map<String, Object> e : outServiceParams) {
				String type = ParamUtil.getString(e, "type");
				String value = ParamUtil.getString(e, "value","");
				if ("user_input".equals(type)) {
					formData.put(value, value);
				}
			}
		}
		// The context tells the service which master record and source form started the call;
		// sourceFormType is "1" for a flow form and "0" otherwise.
		final DataMagicContext dcontext = new DataMagicContext();
		dcontext.addExtAttr("masterDataId", formDataBean.getId());
		if (sourceForm != null) {
			dcontext.addExtAttr("sourceFormName", sourceForm.getFormName());
			dcontext.addExtAttr("sourceFormType", sourceForm.isFlowForm() ? "1" : "0");
		}
		// The service runs on a separate thread so the caller can stop waiting after the timeout
		// below; the pool is shut down in the finally block.
		ExecutorService executorService = Executors.newCachedThreadPool();
		Future<List<OutServiceTriggerResult>> future = executorService.submit(new Callable<List<OutServiceTriggerResult>>() {
			@Override
			public List<OutServiceTriggerResult> call() throws Exception {
				// The same map is passed as both data arguments, and 0 is passed as the last
				// argument.
				return service.outTrigger(dcontext, formData, formData, 0);
			}
		});
		try {
			// The lock is keyed by the master record id and released in the finally block,
			// whichever way the block exits.
			lockManager.lock(AppContext.currentUserId(), formDataBean.getId());
			// Waits at most 30 seconds. A timeout throws into the catch below, which skips
			// fill-back; the future is cancelled in the finally block.
			List<OutServiceTriggerResult> result = future.get(30L, TimeUnit.SECONDS);
			if (result != null && !result.isEmpty()) {
				// Only the first result is applied to the form; any further results are ignored.
				OutServiceTriggerResult resultItem = result.get(0);
				Map<String, Object> data = resultItem.getData();
				if (data != null && !data.isEmpty()) {
					FormDataMasterBean dataMaster = context.getMasterBean();
					for (Map.Entry<String, Object> entry : data.entrySet()) {
						String key = entry.getKey();
						// Qualified keys keep only the part after the first dot, so
						// "formmain_01.field0001" becomes "field0001" before the field lookup.
						if (key.contains(".")) {
							key = key.substring(key.indexOf('.') + 1, key.length());
						}
						FormFieldBean ffb = sourceFormBean.getFieldBeanByName(key);
						// Keys that do not match a field of the source form are skipped.
						if (ffb == null) {
							continue;
						}
						Object value = entry.getValue();
						// Only master-table fields with non-null values are written, so sub-table
						// values and nulls returned by the service never overwrite form data.
						if (ffb.isMasterField() && value != null) {
							dataMaster.addFieldValue(key, value);
						}
					}
					List<FormDataMasterBean> masterBeans = new ArrayList<FormDataMasterBean>();
					masterBeans.add(dataMaster);
					// The updated master is saved only when the check rules return an empty flag;
					// otherwise the changed values are not persisted.
					String flag = FormTriggerUtil.validateCheckRule(sourceFormBean, masterBeans);
					if (Strings.isEmpty(flag)) {
						try {
							cap4FormDataManager.insertOrUpdateMasterData(dataMaster);
						} catch (SQLException e) {
							// The wrapped exception is caught by the outer catch below, which logs
							// a warning and returns true.
							throw new BusinessException(e);
						}
					}
				}
			}
		} catch (Exception e1) {
			// Any failure, including a timeout or a service exception, is logged with the record
			// id and skips fill-back, but the finally block still runs first.
			LOGGER.warn("dee回填失败 当前数据ID" + formDataBean.getId());
			return true;
		} finally{
			// Cancelling interrupts the service call if it is still running after a timeout; it
			// has no effect once the call has finished.
			future.cancel(true);
			executorService.shutdown();
			lockManager.unlock(formDataBean.getId());
			// The trigger record is added on every path through the try block, success or failure,
			// and is marked TRIGGERED with content id 0 and an empty description.
			getNewRecord(context, 0l, "", FormTriggerBean.TriggerState.TRIGGERED, context.getDateSubIds());
		}
		return true;
	}
	
	/**
	 * Turns a raw service value into what the source form field expects, based on the field's
	 * input type: organisation ids gain a name as showValue, text is cut to the field length,
	 * dates are reformatted, and other types keep only numeric values. Items with no matching
	 * field, null items and items with null values are returned unchanged.
	 */
	private PageDataItem convertResult(PageDataItem data,String fieldName,FormBean fb) throws BusinessException{
		FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
		if (ffb != null && data != null) {
			Object value = data.getValue();
			// An item whose string form is blank is returned as it is, before any type handling.
			if (value == null || Strings.isBlank(data.toString())) {
				return data;
			}
			FormFieldComEnum inputEnum = ffb.getInputTypeEnum();
			// Organisation ids arrive as the value's string form and are looked up only when
			// numeric, so a non-numeric id leaves showValue unset instead of failing in parseLong.
			String id = value.toString();
			switch(inputEnum){
			case EXTEND_ACCOUNT:
				if (MagicPrivateUtils.isNumeric(id)) {
					V3xOrgAccount entity = orgManager.getAccountById(Long.parseLong(id));
					if (entity != null) {
						data.setShowValue(entity.getName());
					}
				}
				return data;
			case EXTEND_DEPARTMENT:
				if (MagicPrivateUtils.isNumeric(id)) {
					V3xOrgDepartment entity = orgManager.getDepartmentById(Long.parseLong(id));
					if (entity != null) {
						data.setShowValue(entity.getName());
					}
				}
				return data;
			case EXTEND_POST:
				if (MagicPrivateUtils.isNumeric(id)) {
					V3xOrgPost entity = orgManager.getPostById(Long.parseLong(id));
					if (entity != null) {
						data.setShowValue(entity.getName());
					}
				}
				return data;
			case EXTEND_MEMBER:
				if (MagicPrivateUtils.isNumeric(id)) {
					V3xOrgMember entity = orgManager.getMemberById(Long.parseLong(id));
					if (entity != null) {
						data.setShowValue(entity.getName());
					}
				}
			case EXTEND_LEVEL:			
				if (MagicPrivateUtils.isNumeric(id)) {
					V3xOrgLevel entity = orgManager.getLevelById(Long.parseLong(id));
					if (entity != null) {
						data.setShowValue(entity.getName());
					}
				}
			case EXTEND_MULTI_ACCOUNT:
			case EXTEND_MULTI_DEPARTMENT:
			case EXTEND_MULTI_POST:
			case EXTEND_MULTI_MEMBER:
			case EXTEND_MULTI_LEVEL:
				return data;
			// Text is cut to the field's declared length only when that length is numeric; for
			// example length "5" turns "abcdefgh" into "abcde", which becomes both value and
			// showValue. With a non-numeric length the item is left untouched.
			case TEXT:
			case TEXTAREA:
				String text = value.toString();
				String length = ffb.getFieldLength();
				if (MagicPrivateUtils.isNumeric(length)) {
					int l = Integer.parseInt(length);
					if (text.length() > l) {
						text = text.substring(0, l);
					}
					data.setValue(text);
					data.setShowValue(text);
				}
				return data;
			// Opinion-type values are shown as their plain string form.
			case FLOWDEALOPITION:
				data.setShowValue(value.toString());
				return data;
			case EXTEND_DATE:
			case EXTEND_DATETIME:
				// getDisplayValue is expected to return the parsed Date at index 0 and the display
				// text at index 1; with fewer than two entries the item is left unchanged.
				Object[] datasss = ffb.getDisplayValue(value, false);
				if(datasss != null && datasss.length > 1){
					data.setValue(DateUtil.format((Date)datasss[0], "yyyy-MM-dd HH:mm:ss"));
					data.setShowValue(String.valueOf(datasss[1]));
				}
				return data;
			// Any other input type accepts only numeric text; a non-numeric value is cleared to
			// null with an empty showValue, so "12.5" is kept if isNumeric accepts it and "abc" is
			// dropped.
			default:
				if (!MagicPrivateUtils.isNumeric(value.toString())) {
					data.setValue(null);
					data.setShowValue("");
				}
				return data;
			}
		}
		return data;
	}
	
	/**
	 * Dispatches on the relationship's selection type: the user type goes to userRelation and
	 * returns its paged list, while every other type goes to sysRelation, which fills data as a
	 * side effect and returns an empty map.
	 */
	@Override
	public Map<String, Object> relation(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean,MagicReflectionRelationPO relation, MagicInterfaceDefineEntity interfaceEntity,MagicServiceProviderPO provider,Set<String> fillbackList) throws BusinessException {
		MagicServiceSummary serviceSummary = this.getMagicServiceSummaryDao().loadServiceInfo(interfaceEntity.getBusinessId(), interfaceEntity.getVersionId());
		// The service summary id is resolved before this branch so both paths load the
		// implementation with the same configuration id.
		if(FormRelationEnums.ViewSelectType.user.getKey()==formRelationshipMapBean.getRelationshipBean().getRelationType()){
			return this.userRelation(params, formRelationshipMapBean, relation, interfaceEntity, provider,serviceSummary.getId());
		}else{
			return this.sysRelation(params, formRelationshipMapBean, relation, interfaceEntity, provider, fillbackList,serviceSummary.getId());
		}
	}
	
	/**
	 * Supplies relation rows to the base manager by running the system relation query without the
	 * fill-back step.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected List<Map<String, Object>> getProviderRelationData(Map<String, Object> params,FormRelationshipMapBean formRelationshipMapBean, MagicReflectionRelationPO relation, Long serviceId) throws BusinessException {
		return getSysRelationData(params, formRelationshipMapBean, relation, serviceId);
	}
	
	/**
	 * Same query as sysRelation but returns the rows instead of filling them: each row maps a
	 * service field name to its item's raw value. A service failure is logged and yields an empty
	 * list.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getSysRelationData(Map<String, Object> params,FormRelationshipMapBean formRelationshipMapBean, MagicReflectionRelationPO relation, Long serviceId) throws BusinessException{
		DataMagicContext context = new DataMagicContext();
		List<QueryCondition> condition = new ArrayList<QueryCondition>();
		Map<String,Object> formData = new HashMap<String,Object>();
		// Page and page size both default to 1 when absent from params.
		Integer page = ParamUtil.getInt(params, "page",1);
		Integer pageSize = ParamUtil.getInt(params, "pageSize",1);
		String selectedToMasterDataId = ParamUtil.getString(params, "selectedMasterDataId");
		Long masterId = ParamUtil.getLong(params, "fromDataId",0l);
		// Form data comes from the cached master bean in params, not from a session lookup as in
		// userRelation.
		FormDataMasterBean formCacheDataMasterBean = (FormDataMasterBean) params.get("formCacheDataMasterBean");
		if(formCacheDataMasterBean != null) {
			formData.putAll(formCacheDataMasterBean.getAllDataMap());
			formData.putAll(super.getSysValue(formCacheDataMasterBean));
		}
		// formRecordId identifies the sub-table row the relation was triggered from; 0 means no
		// row, so sub-table values cannot be read.
		long formRecordId = ParamUtil.getLong(params, "formRecordId", 0l);
		long sourceFormId = formRelationshipMapBean.getRelationshipBean().getSourceFormId();
		FormBean fromFormBean = this.getCap4FormCacheManager().getForm(sourceFormId);
		if (formRelationshipMapBean.getParams() != null && formRelationshipMapBean.getParams().containsKey("outServiceParams") && formCacheDataMasterBean != null) {
			List<Map<String, Object>> outServiceParams = (List<Map<String, Object>>) formRelationshipMapBean.getParams("outServiceParams");
			for (Map<String, Object> e : outServiceParams) {
				String type = ParamUtil.getString(e, "type");
				String value = ParamUtil.getString(e, "value","");
				// A sub-table form field contributes its value from the row identified by
				// formRecordId; master fields are already in formData from the bean.
				if ("formField".equals(type)) {//表单字段
					FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(value);
					if (formFieldBean != null && formFieldBean.isSubField()) {
						Map<String, Object> subDataMap = formCacheDataMasterBean.getSubDataMapById(formFieldBean.getOwnerTableName(), formRecordId);
						if (subDataMap != null && !subDataMap.isEmpty()) {
							formData.put(formFieldBean.getName(), subDataMap.get(formFieldBean.getName()));
						}
					}
				} else if ("user_input".equals(type)) {
					formData.put(value, value);
				}
			}
		}
		
		// Each entry of the condition-field map pairs a source form field name (key) with the
		// service field it is compared to (value).
		FormFormulaBean formFormulaBean = formRelationshipMapBean.getConditionFormula();
		Map<String, String> contionFieldMap = FormUtil.getRelationFormulaFieldMap(formFormulaBean);
		for(Map.Entry<String,String> entry : contionFieldMap.entrySet()){
			FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(entry.getKey());
			// Every condition is an equality joined with "and", so the service must match all of
			// them.
			QueryCondition qc = new QueryCondition();
			qc.setFieldName(entry.getValue());
			qc.setOperation("Equal");
			qc.setRowOperation("and");			
			// Master-field values that are null or print as an empty string leave the condition
			// without a value.
			if(formFieldBean.isMasterField()){
				Object value = formCacheDataMasterBean.getFieldValue(entry.getKey());
				if (value != null && !StringUtils.isEmpty(String.valueOf(value))) {
					qc.setFieldValue(value);
				}
			}else{				
				if(formRecordId!=0){					
					Map<String,Object> subData = formCacheDataMasterBean.getSubDataMapById(formFieldBean.getOwnerTableName(),formRecordId);
					if(subData!=null && subData.get(entry.getKey())!=null && !StringUtils.isEmpty(String.valueOf(subData.get(entry.getKey())))){
						qc.setFieldValue(subData.get(entry.getKey()));								
					}   
				}
			}			
			if(qc.getFieldValue()!=null){
				Object value = qc.getFieldValue();
				qc.setFieldValue(value);
			}
			// Sub-table conditions are dropped entirely when there is no current row, rather than
			// being sent with no value.
			if(!formFieldBean.isMasterField()&&formRecordId==0){
				continue;
			}
			condition.add(qc);
		}
		MagicExternalService service = this.load(relation,serviceId, true);
		Map<String,Object> sysRelationCacheData = (Map<String, Object>) formCacheDataMasterBean.getExtraMap().get("sysRelationCacheData");
		if(sysRelationCacheData == null) {
			sysRelationCacheData = new HashMap<String, Object>();
			formCacheDataMasterBean.getExtraMap().put("sysRelationCacheData", sysRelationCacheData);
		}
		Set<String> fillBackSubFields = (Set<String>)formCacheDataMasterBean.getExtraMap().get("fillBackSubFields");
		if(fillBackSubFields == null) {
			fillBackSubFields = new HashSet<String>();
			formCacheDataMasterBean.getExtraMap().put("fillBackSubFields", fillBackSubFields);
		}
		// masterDataId here is the fromDataId parameter, defaulting to 0.
		context.addExtAttr("masterDataId", masterId);
		if (fromFormBean != null) {
			context.addExtAttr("sourceFormName", fromFormBean.getFormName());
			context.addExtAttr("sourceFormType", fromFormBean.isFlowForm() ? "1" : "0");
		}
		DataPageList dataPage = null;
		// A service failure is logged and leaves dataPage null, so the method returns an empty
		// list instead of throwing.
		try {
			dataPage = service.outRelation(context, condition,selectedToMasterDataId, page, pageSize,formData);
		} catch (Exception e) {
			LOGGER.warn("系统关联获取数据失败");
		}
		List<Map<String,Object>> relationDatas = new ArrayList<Map<String,Object>>();
		if(dataPage != null){
			List<Map<String,PageDataItem>> datas = dataPage.getData();
			if(datas != null && !datas.isEmpty()){
				// Each row is flattened to field name -> raw item value; null items are left out,
				// so a row may have fewer keys than the service returned.
				for(Map<String,PageDataItem> dataI : datas){
					Map<String,Object> temp = new HashMap<String,Object>();
					for(Map.Entry<String,PageDataItem> entry : dataI.entrySet()){
						 PageDataItem item = entry.getValue();
						 if(item != null){
							 temp.put(entry.getKey(), item.getValue());
						 }
					}
					relationDatas.add(temp);
				}
			}
		}
		return relationDatas;
	}
	
	
	/**
	 * Queries the service with equality conditions built from the current form data and passes the
	 * rows to dealfillOrCleanSysRelationData, which fills or clears the mapped fields. It returns
	 * an empty map on every path.
	 */
	Map<String, Object> sysRelation(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean,MagicReflectionRelationPO relation, MagicInterfaceDefineEntity interfaceEntity,MagicServiceProviderPO provider,Set<String> fillbackList,Long serviceId) throws BusinessException  {
		DataMagicContext context = new DataMagicContext();
		List<QueryCondition> condition = new ArrayList<QueryCondition>();
		Map<String,Object> formData = new HashMap<String,Object>();
		Integer page = ParamUtil.getInt(params, "page",1);
		Integer pageSize = ParamUtil.getInt(params, "pageSize",1);
		String selectedToMasterDataId = ParamUtil.getString(params, "selectedMasterDataId");
		Long masterId = ParamUtil.getLong(params, "fromDataId",0l);
		FormDataMasterBean formCacheDataMasterBean = (FormDataMasterBean) params.get("formCacheDataMasterBean");
		if(formCacheDataMasterBean != null) {
			formData.putAll(formCacheDataMasterBean.getAllDataMap());
			formData.putAll(super.getSysValue(formCacheDataMasterBean));
		}
		long formRecordId = ParamUtil.getLong(params, "formRecordId", 0l);
		long sourceFormId = formRelationshipMapBean.getRelationshipBean().getSourceFormId();
		FormBean fromFormBean = this.getCap4FormCacheManager().getForm(sourceFormId);
		if (formRelationshipMapBean.getParams() != null && formRelationshipMapBean.getParams().containsKey("outServiceParams") && formCacheDataMasterBean != null) {
			List<Map<String, Object>> outServiceParams = (List<Map<String, Object>>) formRelationshipMapBean.getParams("outServiceParams");
			for (Map<String, Object> e : outServiceParams) {
				String type = ParamUtil.getString(e, "type");
				String value = ParamUtil.getString(e, "value","");
				if ("formField".equals(type)) {//表单字段
					FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(value);
					if (formFieldBean != null && formFieldBean.isSubField()) {
						Map<String, Object> subDataMap = formCacheDataMasterBean.getSubDataMapById(formFieldBean.getOwnerTableName(), formRecordId);
						if (subDataMap != null && !subDataMap.isEmpty()) {
							formData.put(formFieldBean.getName(), subDataMap.get(formFieldBean.getName()));
						}
					}
				} else if ("user_input".equals(type)) {
					formData.put(value, value);
				}
			}
		}
		boolean mappingHasMaster = false;
		boolean mappingHasSon = false;
		boolean conditionHasMaster = false;
		boolean conditionHasSon = false;
		Map<String,String> relationFieldMap = formRelationshipMapBean.getFormRelationFieldMap();
		for(String fromFieldName : relationFieldMap.keySet()){
			FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(fromFieldName);
			if(formFieldBean.isMasterField()){
				mappingHasMaster = true;
			}
			if(formFieldBean.isSubField()){
				mappingHasSon = true;
			}
		}
		// sonTableFieldContionfieldMap maps a sub-table field name to its service field;
		// fromSonTableName holds the owner table of the last sub-table condition field seen.
		Map<String, String> sonTableFieldContionfieldMap = new HashMap<String, String>();
		String fromSonTableName = "";
		
		// A first pass over the condition fields records whether any sub-table field takes part
		// and which table owns it, before the conditions are built.
		FormFormulaBean formFormulaBean = formRelationshipMapBean.getConditionFormula();
		Map<String, String> contionFieldMap = FormUtil.getRelationFormulaFieldMap(formFormulaBean);
		for(Map.Entry<String,String> entry : contionFieldMap.entrySet()){
			FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(entry.getKey());
			if(!formFieldBean.isMasterField()){
				conditionHasSon = true;
				sonTableFieldContionfieldMap.put(formFieldBean.getName(), entry.getValue());
				fromSonTableName = formFieldBean.getOwnerTableName();
			}
		}
		// Builds the same equality conditions as getSysRelationData; master values come from the
		// cached bean and sub-table values from the row formRecordId.
		for(Map.Entry<String,String> entry : contionFieldMap.entrySet()){
			FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(entry.getKey());
			QueryCondition qc = new QueryCondition();
			qc.setFieldName(entry.getValue());
			qc.setOperation("Equal");
			qc.setRowOperation("and");			
			if(formFieldBean.isMasterField()){
				Object value = formCacheDataMasterBean.getFieldValue(entry.getKey());
				if (value != null && !StringUtils.isEmpty(String.valueOf(value))) {
					qc.setFieldValue(value);
				}
			}else{				
				conditionHasSon = true;
				sonTableFieldContionfieldMap.put(formFieldBean.getName(), entry.getValue());
				fromSonTableName = formFieldBean.getOwnerTableName();
				if(formRecordId!=0){					
					Map<String,Object> subData = formCacheDataMasterBean.getSubDataMapById(formFieldBean.getOwnerTableName(),formRecordId);
					if(subData!=null && subData.get(entry.getKey())!=null && !StringUtils.isEmpty(String.valueOf(subData.get(entry.getKey())))){
						qc.setFieldValue(subData.get(entry.getKey()));								
					}   
				}
			}			
			if(qc.getFieldValue()!=null){
				Object value = qc.getFieldValue();
				qc.setFieldValue(value);
			}
			// Without a current row, sub-table conditions are left out, yet conditionHasSon stays
			// true for the fill step below.
			if(!formFieldBean.isMasterField()&&formRecordId==0){
				continue;
			}
			condition.add(qc);
		}
		// The loaded instance is used without a null check, so the relation's implementation must
		// be loadable for this path to succeed.
		MagicExternalService service = this.load(relation,serviceId, true);
		Map<String,Object> sysRelationCacheData = (Map<String, Object>) formCacheDataMasterBean.getExtraMap().get("sysRelationCacheData");
		if(sysRelationCacheData == null) {
			sysRelationCacheData = new HashMap<String, Object>();
			formCacheDataMasterBean.getExtraMap().put("sysRelationCacheData", sysRelationCacheData);
		}
		Set<String> fillBackSubFields = (Set<String>)formCacheDataMasterBean.getExtraMap().get("fillBackSubFields");
		if(fillBackSubFields == null) {
			fillBackSubFields = new HashSet<String>();
			formCacheDataMasterBean.getExtraMap().put("fillBackSubFields", fillBackSubFields);
		}
		context.addExtAttr("masterDataId", masterId);
		if (fromFormBean != null) {
			context.addExtAttr("sourceFormName", fromFormBean.getFormName());
			context.addExtAttr("sourceFormType", fromFormBean.isFlowForm() ? "1" : "0");
		}
		DataPageList dataPage = null;
		try {
			dataPage = service.outRelation(context, condition,selectedToMasterDataId, page, pageSize,formData);
		} catch (Exception e) {
			LOGGER.warn("系统关联获取数据失败");
			// On service failure nothing is passed on for filling or clearing, so the form keeps
			// its current values.
			return Collections.emptyMap();
		}
		List<Map<String,Object>> relationDatas = new ArrayList<Map<String,Object>>();
		if(dataPage != null){
			List<Map<String,PageDataItem>> datas = dataPage.getData();
			if(datas != null && !datas.isEmpty()){
				for(Map<String,PageDataItem> dataI : datas){
					Map<String,Object> temp = new HashMap<String,Object>();
					for(Map.Entry<String,PageDataItem> entry : dataI.entrySet()){
						 PageDataItem item = entry.getValue();
						 if(item != null){
							 temp.put(entry.getKey(), item.getValue());
						 }
					}
					relationDatas.add(temp);
				}
			}
		}
		// Receives the rows along with the sub-table condition details gathered above; a failed
		// service call has returned before this, leaving the fields as they are.
		super.getCap4FormRelationActionManager().dealfillOrCleanSysRelationData(relationDatas, fromFormBean, formCacheDataMasterBean, 
				relationFieldMap, fillbackList, conditionHasSon, 
				sonTableFieldContionfieldMap, fromSonTableName, formRecordId);
		// Results reach the form only through the fill call above; callers receive an empty map
		// either way.
		return Collections.emptyMap();
	}
	
	/**
	 * Builds the paged list a user picks a relation record from: each service row becomes a
	 * content entry holding display data keyed by service field, plus relationData keyed by source
	 * form field for fill-back. Service failures are rethrown as BusinessException, unlike the
	 * system path.
	 */
	private Map<String, Object> userRelation(Map<String, Object> params,FormRelationshipMapBean formRelationshipMapBean,MagicReflectionRelationPO relation, MagicInterfaceDefineEntity interfaceEntity,MagicServiceProviderPO provider,Long serviceId) throws BusinessException {
		Integer page = ParamUtil.getInt(params, "page",1);
		Integer pageSize = ParamUtil.getInt(params, "pageSize",1);
		String selectedToMasterDataId = ParamUtil.getString(params, "selectedMasterDataId");
		// isMainSelecter defaults to 1 and is echoed back on every row; isInit "1" asks for the
		// filter field definitions as well.
		int isMainSelecter = ParamUtil.getInt(params, "isMainSelecter",1);
		String fromRelationAttr = ParamUtil.getString(params, "fromRelationAttr");
		long formRecordId = ParamUtil.getLong(params, "fromRecordId",0l);
		Long masterId = ParamUtil.getLong(params, "fromDataId", 0l);
		String isInit = ParamUtil.getString(params, "isInit", "");
		// The master data is taken from the session by fromDataId; when it is absent only
		// user_input parameters reach the service.
		FormDataMasterBean dataMaster = this.getCap4FormManager().getSessioMasterDataBean(masterId);
		MagicExternalService service = this.load(relation,serviceId, true);
		Map<String,Object> result = new HashMap<String,Object>();
		// Defaults are set first so that the early return for a missing service still gives the
		// caller page, size and zero counts.
		result.put("page", page+"");
		result.put("pageSize",pageSize+"");
		result.put("dataCount", "0");
		result.put("total", "0");
		if (service == null) {
			result.put("data", Collections.emptyList());
			LOGGER.warn("数据魔方 无法触发任务  原因 无法找到接口调用类 refelctionId  = "+ relation.getId());
			return result;
		}
		DataMagicContext context = new DataMagicContext();
		Map<String,Object> formData = new HashMap<String,Object>();
		if (dataMaster != null) {
			formData.putAll(dataMaster.getAllDataMap());
			formData.putAll(super.getSysValue(dataMaster));
		}
		long sourceFormId = formRelationshipMapBean.getRelationshipBean().getSourceFormId();
		FormBean fromFormBean = this.getCap4FormCacheManager().getForm(sourceFormId);
		// Unlike the system path, this does not require master data; sub-table fields are skipped
		// when dataMaster is null.
		if (formRelationshipMapBean.getParams() != null && formRelationshipMapBean.getParams().containsKey("outServiceParams") ) {
			List<Map<String, Object>> outServiceParams = (List<Map<String, Object>>) formRelationshipMapBean.getParams("outServiceParams");
			for (Map<String, Object> e : outServiceParams) {
				String type = ParamUtil.getString(e, "type");
				String value = ParamUtil.getString(e, "value","");
				if ("formField".equals(type)) {//表单字段
					FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(value);
					if (formFieldBean != null && formFieldBean.isSubField() && dataMaster != null) {
						Map<String, Object> subDataMap = dataMaster.getSubDataMapById(formFieldBean.getOwnerTableName(), formRecordId);
						if (subDataMap != null && !subDataMap.isEmpty()) {
							formData.put(formFieldBean.getName(), subDataMap.get(formFieldBean.getName()));
						}
					}
				} else if ("user_input".equals(type)) {
					formData.put(value, value);
				}
			}
		}
		List<QueryCondition> condition = null;
		// Conditions come straight from the request, such as a user's search filter, converted to
		// QueryCondition beans; with none the service receives an empty list.
		List<Map<String, Object>> conditions = params.get("conditions") != null ? (List<Map<String, Object>>) params.get("conditions") : null;
		if(conditions != null && !conditions.isEmpty()){
			condition = ParamUtil.mapsToBeans(conditions, QueryCondition.class, false);
		}else{
			condition = Collections.emptyList();
		}
		context.addExtAttr("masterDataId", masterId);
		if (fromFormBean != null) {
			context.addExtAttr("sourceFormName", fromFormBean.getFormName());
			context.addExtAttr("sourceFormType", fromFormBean.isFlowForm() ? "1" : "0");
		}
		List<Map<String,Object>> contents = new ArrayList<Map<String,Object>>();
		try {
			DataPageList dataPage = service.outRelation(context, condition,selectedToMasterDataId, page, pageSize,formData);
			// Filter field definitions are only built on the initial load, when isInit is "1".
			if("1".equals(isInit)){
				MagicServiceDetail serviceDetails = MagicPrivateUtils.convert(interfaceEntity);
				result.put("filterFields", this.getRelationFilterFields(serviceDetails, formRelationshipMapBean));
			}
			List<String> mergeFieldList = this.getCap4FormRelationActionManager().getRelationQueryFields(formRelationshipMapBean);
			List<String> showFieldList = new ArrayList<String>();
			Map<String, String> fieldNameToShowValue = new HashMap<String, String>();
			// A show field value such as "Name(Code)" maps to the text inside the parentheses,
			// "Code"; a value without "(" is used as it is.
			for (SimpleObjectBean temp : formRelationshipMapBean.getShowFieldList()) {
				showFieldList.add(temp.getName());
				if (temp.getValue() != null && temp.getValue().indexOf('(') > -1) {
					fieldNameToShowValue.put(temp.getName(), temp.getValue().substring(temp.getValue().indexOf('(') + 1, temp.getValue().indexOf(')')));
				} else {
					fieldNameToShowValue.put(temp.getName(), temp.getValue());
				}
			}
			Map<String,String> relationFieldMap = formRelationshipMapBean.getFormRelationFieldMap();
			// Each page row is keyed by service field name; getData is iterated without a null
			// check, so a null list surfaces as a BusinessException through the catch below.
			for(Map<String,PageDataItem> t : dataPage.getData()){
				String dataId = "";
				Map<String,Object> content = new HashMap<String,Object>();
				// A fresh random id per row lets the page tell rows apart even when the service
				// gives no id.
				content.put("unique", String.valueOf(UUIDLong.longUUID()));
				Map<String,Object> mergeRecordData = new HashMap<String,Object>();
				// Relation map keys are source form field names and values are service field
				// names; for each pair the service item is converted to the source field's type
				// and stored under the service field name.
				for(Map.Entry<String,String> entry: relationFieldMap.entrySet()){
					String tempV = entry.getValue();
					String tempK = entry.getKey();
					PageDataItem dataItem = t.get(tempV);
					if(dataItem == null){
						dataItem = new PageDataItem();
					}
					// The row id is the id of the first item with a non-blank id; a row where no
					// item has one keeps an empty dataId.
					if(Strings.isBlank(dataId)) dataId = dataItem.getId();
					dataItem = convertResult(dataItem, tempK, fromFormBean);
					Object value = dataItem.getValue();
					Map<String,Object> toContentValue = new HashMap<String,Object>();
					FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(tempK);
					// The display label prefers the service item's own display text and falls back
					// to the form field's display name.
					toContentValue.putAll(CAPFormUtil.getDisplayValueMap(value, formFieldBean, null)); 
					toContentValue.put("display", Strings.isNotBlank(dataItem.getDisplay())? dataItem.getDisplay(): formFieldBean.getDisplay());
					toContentValue.put("isAttach", dataItem.getIsAttach());
					mergeRecordData.put(tempV,toContentValue);
				}
				// Query fields are added as plain strings without type conversion; nulls become ""
				// and a missing isAttach becomes "0".
				for(int k=0;k<mergeFieldList.size();k++){
					String rShowField = mergeFieldList.get(k);
					PageDataItem dataItem = t.get(rShowField);
					if(dataItem == null){
						dataItem = new PageDataItem();
					}
					if(Strings.isBlank(dataId)) dataId = dataItem.getId();
					Map<String,Object> toContentValue = new HashMap<String,Object>();
					toContentValue.put("value", dataItem.getValue()==null?"":dataItem.getValue().toString());
					toContentValue.put("showValue", dataItem.getShowValue()==null?"":dataItem.getShowValue());
					toContentValue.put("showValue2", dataItem.getShowValue2()==null?"":dataItem.getShowValue2());
					String display = fieldNameToShowValue.get(rShowField);
					// A display label taken from the show field configuration wins over the
					// service item's own display text.
					toContentValue.put("display", display != null ? display : dataItem.getDisplay());
					toContentValue.put("isAttach", dataItem.getIsAttach()==null?"0":String.valueOf(dataItem.getIsAttach()));					
					// Attachments are only included when the service sent them, so the key is
					// absent otherwise.
					if(!StringUtils.isEmpty(dataItem.getAttachments())){
						toContentValue.put("attachments", dataItem.getAttachments());						
					}
					mergeRecordData.put(rShowField,toContentValue);
				}

				// relationData re-keys the converted values by source form field name, with the
				// owning table name, so the chosen row can be written back into the matching
				// fields.
				Map<String,Object> fromKeyDatas = new HashMap<String,Object>();
				Iterator iteratorField = relationFieldMap.keySet().iterator();
				while(iteratorField.hasNext()){
					String key = iteratorField.next().toString();
					// The flow-name special item has no source value to fill back, so it is left
					// out of relationData.
					if(FormRelationEnums.SpecialRelationItem.FLOW_NAME.getKey().equals(relationFieldMap.get(key))){
						continue;
					}
					Map<String,Object> tempData = (Map<String, Object>) mergeRecordData.get(relationFieldMap.get(key));
					if(tempData == null) { tempData = new HashMap<String,Object>(); }
					Map<String,Object> newData = new HashMap<String,Object>();
					FormFieldBean fromFieldBean = fromFormBean.getFieldBeanByName(key);
					// Mapped fields that no longer exist on the source form are skipped.
					if(fromFieldBean == null) {continue;}
					newData.put("tableName", fromFieldBean.getOwnerTableName());
					newData.put("value", tempData.get("value"));
					newData.put("showValue", tempData.get("showValue"));
					newData.put("showValue2", tempData.get("showValue2"));
					newData.put("toIsAttach",tempData.get("isAttach") == null? "0" : tempData.get("isAttach"));
					fromKeyDatas.put(key, newData);
				}
				content.put("showData", mergeRecordData);
				content.put("showDataList", showFieldList);
				content.put("relationData", fromKeyDatas);
				content.put("masterId", dataId);
				content.put("dataId", dataId);
				content.put("isMainSelecter", String.valueOf(isMainSelecter));
				content.put("fromRelationAttr", fromRelationAttr);
				// -1 stands in for the target form id and type because the rows come from an
				// external service, not from a form.
				content.put("toFormType", "-1");
				content.put("toFormId", "-1");
				contents.add(content);
			}
			// Both count keys carry the service's total, not the size of this page.
			result.put("dataCount",String.valueOf(dataPage.getTotal()));
			result.put("total", String.valueOf(dataPage.getTotal()));
		} catch (Exception e) {
			// The request parameters are logged with the error before it is rethrown.
			LOGGER.error("getFormRelationDatas is error . param is " + params.toString(), e);
			throw new BusinessException(e);
		}
		result.put("data", contents);
		result.put("page", String.valueOf(page));
		result.put("pageSize", String.valueOf(pageSize));
		String pcRightId = "";
		String phoneRightId = "";
		// Right ids for list views are returned only when listThrough is 1; otherwise both are
		// empty strings.
		if(formRelationshipMapBean.getListThrough()==1){
			String listPcView = formRelationshipMapBean.getListPcView();
			if(!Strings.isBlank(listPcView)) pcRightId = listPcView;
			String listPhoneView = formRelationshipMapBean.getListPhoneView();
			if(!Strings.isBlank(listPhoneView)) phoneRightId = listPhoneView;
		}
		result.put("pcRightId", pcRightId);
		result.put("phoneRightId", phoneRightId);
		result.put("toFormId","");
		result.put("toFormType","");
		// Code "2000" is set on the success path only; failures leave through the exception above.
		result.put("code","2000");
		return result;
	}
	
	/**
	 * Returns the cached instance for the relation's identifier, or builds one. It collects the
	 * callee's extension sources of the Java source and class types, builds a private class
	 * loader, and instantiates the generated implementation class. Returns null for a null
	 * relation, a class still missing after one regeneration, or an instantiation failure.
	 */
	private MagicExternalService load(MagicReflectionRelationPO relcation,Long serviceConfigId,boolean firstTime) throws BusinessException{
		if (relcation == null) {
			return null;
		}
		String identifier = relcation.getIdentifier();
		MagicExternalService result = rentedexInvokeMapper.get(identifier);
		if (result != null) {
			return result;
		}
		String sBid = relcation.getBusinessId();
		String sVid = relcation.getVersionId();
		String tBid = relcation.getCalleeBusinessId();
		String tVid = relcation.getCalleeVersionId();
		// Providers are loaded for the callee business and version, because the implementation
		// being built calls that side.
		List<MagicServiceProviderPO> providers = this.getMagicProviderDao().loadProviders(tBid, tVid);
		List<String> extFiles = new ArrayList<String>();
		for(MagicServiceProviderPO p : providers){
			if((MagicEnums.ArticulatedType.EXTEND_JAVA_SOURCE.getType().equals(p.getSourceType()) || MagicEnums.ArticulatedType.EXTEND_CLASS.getType().equals(p.getSourceType())) && 
					Strings.isNotBlank(p.getSource())){
				extFiles.add(p.getSource());
			}
		}
		PrivateClassLoader pcl = PrivateFileUtils.getClassLoader(sBid, sVid, tBid, tVid, extFiles,serviceConfigId);
		// The package comes from the caller's business id and the class name from the callee
		// business, version and relation id, so each relation gets its own implementation class.
		String sserviceImplPath = GenerateUtils.generateServiceImplPath(sBid);
		String sclassName = GenerateUtils.generateServiceImplName(tBid, tVid,String.valueOf(relcation.getId()));
		try {
			Class<?> classz = pcl.loadClass(sserviceImplPath + "." + sclassName);
			MagicExternalService c = (MagicExternalService) classz.newInstance();
			if (c == null) {
				return null;
			}
			// Only successfully created instances are cached, so a failed load is attempted again
			// on the next call.
			rentedexInvokeMapper.put(identifier, c);
			return c;
		} catch (ClassNotFoundException e) {
			// implementation class not generated yet: generate it once and retry
			if(firstTime){
				// The retry passes firstTime as false, so the class is regenerated at most once
				// per call; a second miss returns null.
				this.getMagicCompilerManager().generateByRelation(relcation);
				return this.load(relcation, serviceConfigId, false);
			}
			return null;
		} catch (InstantiationException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}
	
	@Override
	public void removeCacheExecute(String businessId , String verionId) throws BusinessException{
		List<MagicReflectionRelationPO> all = this.getMagicReflectionRelationDao().getReflectionByCallId(businessId, verionId);
		if(all != null){
			for(MagicReflectionRelationPO p : all){
				this.rentedexInvokeMapper.remove(p.getIdentifier());
			}
		}
	}

	public CAP4FormDataManager getCap4FormDataManager() {
		return cap4FormDataManager;
	}

	/**
	 * The three collaborators are injected through these setters and used without null checks, so
	 * each must be set before trigger, convertResult or fill-back runs.
	 */
	public void setCap4FormDataManager(CAP4FormDataManager cap4FormDataManager) {
		this.cap4FormDataManager = cap4FormDataManager;
	}

	public OrgManager getOrgManager() {
		return orgManager;
	}

	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}

	public LockManager getLockManager() {
		return lockManager;
	}

	public void setLockManager(LockManager lockManager) {
		this.lockManager = lockManager;
	}
}
