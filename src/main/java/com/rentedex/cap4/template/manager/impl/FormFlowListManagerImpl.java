/*
 * Serves a flow-list column and forwards single-affair actions (finish, step back, take back,
 * repeal, forward, delete, send) to the collaboration API. The action methods look up the affair,
 * build a Comment through createComment where one is needed, and turn a BusinessException into
 * false, a message string or a result map instead of rethrowing it. getColumnElementData gathers
 * template ids from a business id or a single template id. It loads the configured fields for each
 * template, asks the collaboration API for one page of affairs of the requested list type and
 * turns each affair into a JSON row. For the pending list it also reads master form data for the
 * configured fields and masks hidden ones. Collaborators are injected through setters, except
 * wapi, which is looked up when the instance is created.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.apps.collaboration.constants.ColConstant;
import com.rentedex.apps.collaboration.enums.ColHandleType;
import com.rentedex.apps.collaboration.enums.ColOpenFrom;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.apps.collaboration.vo.ColListSimpleVO;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.monitor.utils.CAP4MonitorUtil;
import com.rentedex.cap4.template.bo.CAPBusinessConfigBO;
import com.rentedex.cap4.template.bo.FormFlowListBO;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.AbstractColumnElementDataManager;
import com.rentedex.cap4.template.manager.CAPBusinessConfigManager;
import com.rentedex.cap4.template.manager.FormFlowListManager;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.affair.manager.AffairManager;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.constants.Constants;
import com.rentedex.ctp.common.content.comment.Comment;
import com.rentedex.ctp.common.ctpenumnew.EnumNameEnum;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.permission.manager.PermissionManager;
import com.rentedex.ctp.common.permission.vo.PermissionVO;
import com.rentedex.ctp.common.po.affair.CtpAffair;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.util.StringUtils;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackUtils;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.ctp.workflow.wapi.WorkflowApiManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * getClassId ties this manager to the FLOW_LIST column type; the request parameter keys below are
 * read by getColumnElementData.
 */
public class FormFlowListManagerImpl extends AbstractColumnElementDataManager implements FormFlowListManager {

	private static final Log LOGGER = CtpLogFactory.getLog(FormFlowListManagerImpl.class);

	private PermissionManager permissionManager;
	private CollaborationApi collaborationApi;
	private BusinessManager businessManager4;
	private TemplateManager templateManager;
	private CAP4FormCacheManager cap4FormCacheManager;
	private CAP4FormDataDAO cap4FormDataDAO;
	private CAPBusinessConfigManager capBusinessConfigManager;
	private AffairManager affairManager;
	private EnumManager enumManagerNew;
	/**
	 * Fetched from AppContext during field initialization, so the "wapi" bean must already exist
	 * when this object is built; unlike the other collaborators it has no setter.
	 */
	private WorkflowApiManager wapi = (WorkflowApiManager) AppContext.getBean("wapi");

	private static final String TEMPLATE_ID = "templateId"; // 流程模板id
	private static final String BUSS_ID = "bussId"; // 业务id
	private static final String PAGE = "page";
	private static final String PAGE_SIZE = "pageSize";
	private static final String TYPE = "type";// 页面类型
	/**
	 * Key under which the comma-joined template ids are passed to the collaboration list queries.
	 */
	private static final String TEMPLETE_IDS = "templeteIds";
	
	/**
	 * Matched exactly against each entry of a permission's comma-separated basic operations to
	 * decide hasOpinion.
	 */
	private static final String OPINION = "Opinion";
	
	/**
	 * Returns null on success and an error text otherwise; the string returned by
	 * collaborationApi.transStepBack is only logged, never returned.
	 */
	@Override
	public String transStepBack(Long affairId, Map<String, Object> commentMap, boolean isWFTrace) {
		if (affairId == null) {
			return "params affairId is null";
		}
		try {
			// When the plugin named "fk" is present, an affair missing from affairManager.get is
			// looked up again through getByHis; without the plugin a missing affair ends the call.
			CtpAffair ctpAffair = affairManager.get(affairId);
			if (AppContext.hasPlugin("fk")) {
				if (ctpAffair == null) {
					ctpAffair = affairManager.getByHis(affairId);
				}
			}
			if (ctpAffair == null) {
				return "ctpAffair is null";
			}
			// The summary is found through the affair's objectId, so the caller supplies only the
			// affair id.
			ColSummary colSummary = collaborationApi.getColSummary(ctpAffair.getObjectId());
			// Handle type stepBack makes createComment set the rollback key in extAtt3.
			Comment comment = createComment(colSummary, ctpAffair, AppContext.getCurrentUser(), ColHandleType.stepBack, commentMap);
			String transResult = collaborationApi.transStepBack(affairId, comment, isWFTrace);
			LOGGER.info("transStepBack affairId:" + affairId + ", Result : " + transResult);
			return null;
		} catch (BusinessException e) {
			LOGGER.error("finishWorkItem is exception", e);
			return e.getMessage();
		}
	}
	
	/**
	 * Returns true only when collaborationApi.finishWorkItem completes; null ids, a missing affair
	 * or a BusinessException all give false.
	 */
	@Override
	public boolean finishWorkItem(Long affairId, Long summaryId, Map<String, Object> trackParamMap, Map<String, Object> commentMap) {
		if (affairId == null || summaryId == null) {
			return false;
		}
		try {
			CtpAffair ctpAffair = affairManager.get(affairId);
			if (AppContext.hasPlugin("fk")) {
				if (ctpAffair == null) {
					ctpAffair = affairManager.getByHis(affairId);
				}
			}
			if (ctpAffair == null) {
				LOGGER.error("finishWorkItem ctpAffair is null");
				return false;
			}
			// The summary comes from the caller's summaryId rather than from the affair's
			// objectId.
			ColSummary colSummary = collaborationApi.getColSummary(summaryId);
			Comment comment = createComment(colSummary, ctpAffair, AppContext.getCurrentUser(), ColHandleType.finish, commentMap);
			// A null track map is replaced by an empty one, so the API always receives a map.
			if (trackParamMap == null) {
				trackParamMap = new HashMap<String, Object>();
			}
			collaborationApi.finishWorkItem(ctpAffair, colSummary, comment, trackParamMap);
			return true;
		} catch (BusinessException e) {
			LOGGER.error("finishWorkItem is exception", e);
			return false;
		}
	}

	/**
	 * Builds an unsaved comment (id null) for the collaboration module from optional keys content,
	 * attitude, hide, fileJson and likeSummary; a null map counts as empty, and present values
	 * must be Strings because each is cast.
	 */
	@Override
	public Comment createComment(ColSummary summary, CtpAffair affair, User user, ColHandleType handleType, Map<String, Object> map) {
		
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		String content = map.get("content") != null ? (String) map.get("content") : null;
		String attitude = map.get("attitude") != null ? (String) map.get("attitude") : null;
		String hide = map.get("hide") != null ? (String) map.get("hide") : null;
		// Only the exact text "1" hides the comment; "true" or "yes" leave it visible.
		boolean isHide = "1".equals(hide);
		// Without attachments the related info defaults to an empty JSON array.
		String relateInfo = map.get("fileJson") != null ? (String) map.get("fileJson") : "[]";
		String likeSummary = map.get("likeSummary") != null ? (String) map.get("likeSummary") : null;
		
		Comment comment = new Comment();
		comment.setId(null);
		comment.setContent(content);
		comment.setHidden(isHide);
		StringBuilder showToIds = new StringBuilder();
		// A hidden comment is shown only to the summary's start member: start member 42 gives
		// showToId "Member|42". Otherwise showToId is the empty string.
		if (isHide) {
			showToIds.append("Member");
			showToIds.append("|");
			showToIds.append(summary.getStartMemberId());
		}
		comment.setShowToId(showToIds.toString());
		comment.setTitle(summary.getSubject());
		comment.setPid(0L);
		comment.setClevel(1);
		// The path uses AppContext's current user, not the user parameter, and defaults to "pc"
		// when the user-agent source is null.
		comment.setPath(AppContext.getCurrentUser().getUserAgentFrom() == null ? "pc" : AppContext.getCurrentUser().getUserAgentFrom());
		comment.setModuleType(ApplicationCategoryEnum.collaboration.getKey());
		comment.setModuleId(summary.getId());
		comment.setCtype(Comment.CommentType.comment.getKey());
		comment.setAffairId(affair.getId());
		comment.setCreateDate(DateUtil.currentDate());
		comment.setExtAtt1(attitude);
		comment.setPraiseToSummary("1".equals(likeSummary));
		comment.setRelateInfo(relateInfo);
		// extAtt2 gets the acting user's name only when that user's id differs from the affair's
		// memberId; user.getId() must not be null.
		Long userId = user.getId();
		if (!userId.equals(affair.getMemberId())) {
			comment.setExtAtt2(user.getName());
		}
		// Handle type wait clears the attitude to "" and sets the abeyance key; specialback and
		// stepBack set the rollback key; any other type leaves extAtt3 unset.
		if (handleType == ColHandleType.wait) {
			comment.setExtAtt3("collaboration.dealAttitude.temporaryAbeyance");
			comment.setExtAtt1("");
		} else if (handleType == ColHandleType.specialback || handleType == ColHandleType.stepBack) {
			comment.setExtAtt3("collaboration.dealAttitude.rollback");
		}
		return comment;
	}

	/**
	 * Sends the form data immediately under the template, with no parent or new summary id; null
	 * arguments return false without calling the API.
	 */
	@Override
	public boolean transSendCollFromWait(Long templateId, Long formMasterId) {
		if (templateId == null || formMasterId == null) {
			return false;
		}
		return this.transSendColl(ColConstant.SendType.immediate.name(), templateId, formMasterId, null, null);
	}

	/**
	 * Passes the params straight through with the current user; the result is false only on a
	 * BusinessException.
	 */
	@Override
	public boolean transDoForward(Map<String, String> params) {
		User user = AppContext.getCurrentUser();
		try {
			collaborationApi.transDoForward(user, params);
			return true;
		} catch (BusinessException e) {
			LOGGER.error("transDoForward is exception", e);
			return false;
		}
	}

	/**
	 * The page type is passed through unchanged; true means the API call raised no
	 * BusinessException.
	 */
	@Override
	public boolean deleteAffair(String pageType, Long affairId) {
		try {
			collaborationApi.deleteAffair(pageType, affairId);
			return true;
		} catch (BusinessException e) {
			LOGGER.error("deleteAffair is exception", e);
			return false;
		}
	}

	/**
	 * The result map starts with code "1002", so every early return reports failure; "1000"
	 * appears only after a takeBack that returns a blank message.
	 */
	@Override
	public Map<String, Object> takeBack(Long affairId, boolean isSaveOpinion) {
		Map<String, Object> jsonObject = new HashMap<>();
		jsonObject.put("code", "1002");
		try {
			CtpAffair ctpAffair = affairManager.get(affairId);
			if (AppContext.hasPlugin("fk")) {
				if (ctpAffair == null) {
					ctpAffair = affairManager.getByHis(affairId);
				}
			}
			if (ctpAffair == null) {
				jsonObject.put("message", "ctpAffair is null");
				return jsonObject;
			}
			ColSummary colSummary = collaborationApi.getColSummary(ctpAffair.getObjectId());
			// The workflow check runs before any take-back and returns JSON that is parsed into a
			// map; the code expects a Boolean canTakeBack and a state in it.
			String wfCheck = wapi.canTakeBack(ApplicationCategoryEnum.collaboration.name(), 
					 String.valueOf(colSummary.getProcessId()), 
					 String.valueOf(ctpAffair.getActivityId()), 
					 String.valueOf(ctpAffair.getSubObjectId()));
			
			Map<String, Object> wfObject = (Map<String, Object>) JSONUtil.parseJSONString(wfCheck, Map.class);
			
			// On refusal the message key is built from the state: state 3 gives
			// "collaboration.takeBackErr.3.msg". canTakeBack is set to FALSE, I18N to TRUE and the
			// code stays "1002".
			if(!((Boolean)wfObject.get("canTakeBack"))){
				jsonObject.put("canTakeBack", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
				jsonObject.put("state", wfObject.get("state"));
				jsonObject.put("I18N", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
				jsonObject.put("message", ResourceUtil.getString("collaboration.takeBackErr."+wfObject.get("state")+".msg"));
				return jsonObject;
			}
			
			String message = collaborationApi.takeBack(affairId, isSaveOpinion);
			// A blank message from the API means success; any other text is a failure reason and
			// is also returned.
			jsonObject.put("code", Strings.isBlank(message) ? "1000" : "1002");
			jsonObject.put("message", message);
			return jsonObject;
		} catch (BusinessException e) {
			LOGGER.error("takeBack is exception", e);
			jsonObject.put("message", e.getMessage());
			return jsonObject;
		}
	}
 
	/**
	 * Both parameters go to the API as strings, and a null isWFTrace is sent as "0".
	 */
	@Override
	public Map<String, Object> transRepeal(Long affairId, String content, Integer isWFTrace) {
		Map<String, String> params = new HashMap<>();
		params.put("content", content);
		params.put("isWFTrace", String.valueOf(isWFTrace == null ? 0 : isWFTrace));
		Map<String, Object> result = new HashMap<>();
		try {
			// On success the caller gets the API's map unchanged; on a BusinessException it gets a
			// new map with isSucess false and errorMsg.
			result = collaborationApi.transRepeal(affairId, params);
		} catch (BusinessException e) {
			LOGGER.error("transRepeal is exception", e);
			result.put("isSucess", false);
			result.put("errorMsg", e.getMessage());
		}
		return result;
	}

	/**
	 * The sender is always the current user; sendType must be the name of a ColConstant.SendType
	 * constant, such as "immediate" as used by transSendCollFromWait.
	 */
	@Override
	public boolean transSendColl(String sendType, Long templateId, Long formMasterId, Long parentSummaryId, Long newSumamryId) {
		try {
			Long senderId = AppContext.currentUserId();
			ColConstant.SendType colSendType = ColConstant.SendType.valueOf(sendType);
			if (colSendType == null) {
				LOGGER.error("transSendColl is error.sendType not found. params: sendType:" + sendType);
				return false;
			}
			collaborationApi.transSendColl(colSendType,templateId, senderId, formMasterId, parentSummaryId, newSumamryId);
		} catch (BusinessException e) {
			LOGGER.error("transSendColl is exception", e);
			return false;
		}
		// Reached only when the API call raised no BusinessException.
		return true;
	}

	/**
	 * The result starts as code "1000" and already holds the data map, so rows added later reach
	 * the caller even on the exception paths.
	 */
	@Override
	public Map<String, Object> getColumnElementData(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> data = new HashMap<>();
		result.put("code", "1000");
		result.put("message", "the operation is success!!!");
		result.put("data", data);
		String bussId = (String) params.get(FormFlowListManagerImpl.BUSS_ID);
		String templateId = (String) params.get(FormFlowListManagerImpl.TEMPLATE_ID);
		String type = (String) params.get(FormFlowListManagerImpl.TYPE);
		// type is required; when it is blank the method returns code "1001" before any tracking
		// starts or any query runs.
		if (Strings.isBlank(type)) {
			result.put("code", "1001");
			result.put("message", String.format("this param %s is null!", FormFlowListManagerImpl.TYPE));
			return result;
		}
		try {
			// Only SQL tracking tags are set here; with a business id the tag comes from its
			// config, otherwise from the template's form and, if present, that form's business
			// config.
			if (Strings.isNotBlank(bussId)) {// 有业务ID，代表为统一映射字段配置
				BizConfigBean bizConfig = businessManager4.findBizConfigById(Long.valueOf(bussId));
				JMTrackUtils.getAndNew(new String[]{"跟踪SQL","流程列表",CAP4MonitorUtil.contactTag(bizConfig)});
			} else {// 代表单个模板的字段配置
				// Without a bussId, templateId must be a numeric string naming an existing
				// template.
				Long formId = templateManager.getCtpTemplate(Long.valueOf(templateId)).getFormAppId();
				BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(formId);
				FormBean formBean1 = cap4FormCacheManager.getForm(formId);
				if(null != bizConfigBean){
					JMTrackUtils.getAndNew(new String[]{"跟踪SQL","流程列表",CAP4MonitorUtil.contactTag(bizConfigBean),CAP4MonitorUtil.contactTag(formBean1)});
				}else{
					JMTrackUtils.getAndNew(new String[]{"跟踪SQL","流程列表",CAP4MonitorUtil.contactTag(formBean1)});
				}
			}
			// The template ids are kept in two forms: Longs for the config lookup and a comma
			// string for the list query.
			List<Long> templeteLongIds = new ArrayList<>();
			String templeteIds;
			if (Strings.isNotBlank(bussId)) {
				StringBuilder templateIdsSb = new StringBuilder();
				List<CAPFormDefinition> formList = businessManager4.getCAP4FormByBizId(Long.valueOf(bussId));
				// Only forms of type processesForm contribute their templates; other form types
				// under the business add nothing.
				for (CAPFormDefinition formDefine : formList) {
					FormBean fb = this.cap4FormCacheManager.getForm(formDefine.getId());
					if (Enums.FormType.processesForm.getKey() == fb.getFormType()) {
						List<CtpTemplate> templateList = templateManager.getCtpTemplates(fb.getId(), false);
						for (CtpTemplate ctpTemplate : templateList) {
							templateIdsSb.append(ctpTemplate.getId()).append(",");
							templeteLongIds.add(ctpTemplate.getId());
						}
					}
				}
				// Drops the trailing comma: templates 11 and 12 give "11,12," and then "11,12". No
				// templates leave an empty string.
				templeteIds = StringUtils.replaceLast(templateIdsSb.toString(), ",", "");
			} else {
				templeteIds = templateId;
				templeteLongIds.add(Long.valueOf(templateId));
			}
			// Configs are keyed by pathId, which the pending loop later matches against each row's
			// templeteId string.
			List<CAPBusinessConfigBO> capBusinessConfigBOs = this.capBusinessConfigManager.getCAPBusinessConfigBOsByPathIds(templeteLongIds);
			Map<String, Object> configParams = new HashMap<String, Object>();
			if (capBusinessConfigBOs != null) {
				// Each config becomes a configParam holding fieldName → display label for fields
				// with a non-blank label, plus "fields", all configured names in order; the
				// pending loop later adds "formAppId" and "ids".
				for (CAPBusinessConfigBO capBusinessConfigBO : capBusinessConfigBOs) {
					Map<String, Object> configParam = new HashMap<String, Object>();
					Map<String, Object> dataInfo = capBusinessConfigBO.getDataInfo();
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> fieldArray = (List<Map<String, Object>>) dataInfo.get("configedFields");
					String[] fields = new String[fieldArray.size()];
					for (int i = 0; i < fieldArray.size(); i++) {
						Map<String, Object> field = fieldArray.get(i);
						if (Strings.isNotBlank(CAPParamUtil.getString(field, "display"))) {
							configParam.put(CAPParamUtil.getString(field, "fieldName"), CAPParamUtil.getString(field, "display"));
						}
						fields[i] = CAPParamUtil.getString(field, "fieldName");
					}
					configParam.put("fields", fields);
					configParams.put(capBusinessConfigBO.getPathId(), configParam);
				}
			}
			// The default is page 1 with 20 rows; configInfo.page and pageSize override them
			// through their string form, so 3 or "3" both give 3.
			FlipInfo flipInfo = new FlipInfo(1, 20);
			Object configInfo = params.get("configInfo");
			if (configInfo != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> configInfoMap = (Map<String, Object>) configInfo;
				if (configInfoMap.get(FormFlowListManagerImpl.PAGE) != null) {
					flipInfo.setPage(Integer.parseInt(String.valueOf(configInfoMap.get(FormFlowListManagerImpl.PAGE))));
				}
				if (configInfoMap.get(FormFlowListManagerImpl.PAGE_SIZE) != null) {
					flipInfo.setSize(Integer.parseInt(String.valueOf(configInfoMap.get(FormFlowListManagerImpl.PAGE_SIZE))));
				}
			}
			// userConditions is merged after templeteIds, so a templeteIds entry in it replaces
			// the computed ids.
			Map<String, String> map = new HashMap<String, String>();
			map.put(FormFlowListManagerImpl.TEMPLETE_IDS, templeteIds);
			if (params.get("userConditions") != null) {
				map.putAll((Map<String, String>) params.get("userConditions"));
			}
			// The current account's flow permission policies are keyed by label so each row can
			// find its policy by node name.
			Map<String, PermissionVO> permission = new HashMap<String, PermissionVO>();
			List<PermissionVO> permissionVOs = permissionManager.getPermission(EnumNameEnum.col_flow_perm_policy.name(), 1, AppContext.currentAccountId());
			for (PermissionVO permissionVO : permissionVOs) {
				permission.put(permissionVO.getLabel(), permissionVO);
			}
			// type picks one of four list queries; any other value runs no query and keeps the
			// empty page info.
			if (ColOpenFrom.listPending.name().equals(type)) {
				flipInfo = collaborationApi.findPendingAffairs(flipInfo, map);
			} else if (ColOpenFrom.listDone.name().equals(type)) {
				flipInfo = collaborationApi.findDoneAffairs(flipInfo, map);
			} else if (ColOpenFrom.listSent.name().equals(type)) {
				flipInfo = collaborationApi.findSentAffairs(flipInfo, map);
			} else if (ColOpenFrom.listWaitSend.name().equals(type)) {
				flipInfo = collaborationApi.findWaitSentAffairs(flipInfo, map);
			}
			// Maps a form record id to the auth view chosen for the current login device; it is
			// filled only for the pending list and decides which records get form data.
			Map<Long, FormAuthViewBean> formAuthViewBeanMap = new HashMap<Long, FormAuthViewBean>();
			
			List<ColListSimpleVO> colListSimpleVOs = flipInfo.getData();
			List<Map<String, Object>> flows = new ArrayList<Map<String, Object>>();
			data.put("flows", flows);
			for (ColListSimpleVO colListSimpleVO : colListSimpleVOs) {
				FormFlowListBO formFlowListBO = new FormFlowListBO();
				formFlowListBO.setCanDelete(colListSimpleVO.getCanReMove() ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
				formFlowListBO.setCanForward(colListSimpleVO.getCanForward() ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
				formFlowListBO.setSummaryId(colListSimpleVO.getSummaryId());
				formFlowListBO.setProcessId(colListSimpleVO.getProcessId());
				formFlowListBO.setActivityId(String.valueOf(colListSimpleVO.getActivityId()));
				formFlowListBO.setWorkitemId(String.valueOf(colListSimpleVO.getWorkitemId()));
				formFlowListBO.setFormViewOperation(colListSimpleVO.getFormViewOperation());
				formFlowListBO.setTemplateId(colListSimpleVO.getTempleteId().toString());
				formFlowListBO.setAffairId(String.valueOf(colListSimpleVO.getAffairId()));
				// isRead is TRUE only when subState equals 12.
				formFlowListBO.setIsRead(colListSimpleVO.getSubState() == 12 ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
				formFlowListBO.setImgUrl(Functions.getAvatarImageUrl(colListSimpleVO.getStartMemberId()));
				// The title is the text before the first "|": "Report|x" gives "Report", and a
				// subject without a bar is kept whole.
				String[] titles = colListSimpleVO.getSubject().split("\\|");
				formFlowListBO.setTitle((titles != null && titles.length > 0) ? titles[0] : colListSimpleVO.getSubject());
				formFlowListBO.setSenderId(String.valueOf(colListSimpleVO.getStartMemberId()));
				formFlowListBO.setSender(colListSimpleVO.getStartMemberName());
				formFlowListBO.setSendTime(DateUtil.getDate(colListSimpleVO.getStartDate(), "yyyy-MM-dd HH:mm"));
				formFlowListBO.setReceiveTime(DateUtil.getDate(colListSimpleVO.getReceiveTime(), "yyyy-MM-dd HH:mm"));
				formFlowListBO.setParentHandler(colListSimpleVO.getPreApproverName());
				formFlowListBO.setHandleTerm(colListSimpleVO.getNodeDeadLineName());
				formFlowListBO.setReminders(String.valueOf(colListSimpleVO.getHastenTimes()));
				formFlowListBO.setHandleStateName(colListSimpleVO.getSubStateName());
				formFlowListBO.setHandleStateType(String.valueOf(colListSimpleVO.getSubState()));
				formFlowListBO.setCurrentNoteName(colListSimpleVO.getNodeName());
				formFlowListBO.setImportance(String.valueOf(colListSimpleVO.getImportantLevel()));
				formFlowListBO.setHasAttsFlag(colListSimpleVO.getHasAttsFlag() ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
				formFlowListBO.setCurrentHandler(colListSimpleVO.getCurrentNodesInfo());
				formFlowListBO.setTrackState(colListSimpleVO.getIsTrack() ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
				formFlowListBO.setFlowFinished(colListSimpleVO.getFlowFinished() ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
				formFlowListBO.setCreateTime(DateUtil.getDate(colListSimpleVO.getCreateDate(), "yyyy-MM-dd"));
				formFlowListBO.setFlowTerm(colListSimpleVO.getProcessDeadLineName());
				formFlowListBO.setMasterDataId(String.valueOf(colListSimpleVO.getFormRecordid()));
				formFlowListBO.setCaseId(String.valueOf(colListSimpleVO.getCaseId()));
				formFlowListBO.setState(String.valueOf(colListSimpleVO.getState()));
				
				// No policy matching the node name leaves noteType, hasOpinion and hasAttitude
				// unset.
				PermissionVO permissionVO = permission.get(formFlowListBO.getCurrentNoteName());
				if (permissionVO != null) {
					formFlowListBO.setNoteType(permissionVO.getName());
					String basicOperation = permissionVO.getBasicOperation();
					// For example, basic operations "Opinion,Track" give hasOpinion TRUE, while
					// "Track" gives FALSE.
					String[] basicArray = basicOperation.split(",");
					List<String> basicList = Arrays.asList(basicArray);
					formFlowListBO.setHasOpinion(basicList.contains(FormFlowListManagerImpl.OPINION) ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
					// A non-blank attitude on the policy gives hasAttitude FALSE, and a blank one
					// gives TRUE.
					formFlowListBO.setHasAttitude(Strings.isNotBlank(permissionVO.getAttitude()) ? CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey()); 
				}
				
				// The row is exported before the pending-only steps, which add form data
				// separately rather than changing the row.
				flows.add(formFlowListBO.exportToJSon());
				
				// For pending rows, record ids are grouped per template config so master data can
				// be read with one query per template; the first row's formAppId is kept.
				if (ColOpenFrom.listPending.name().equals(type)) {
					Map<String, Object> configParam = (Map<String, Object>)configParams.get(colListSimpleVO.getTempleteId().toString());
					if (configParam != null) {
						Object formAppId = configParam.get("formAppId");
						@SuppressWarnings("unchecked")
						List<Long> ids = (List<Long>) configParam.get("ids");
						if (formAppId == null) {
							configParam.put("formAppId", colListSimpleVO.getFormAppId());
						}
						if (ids == null) {
							ids = new ArrayList<Long>();
							ids.add(colListSimpleVO.getFormRecordid());
							configParam.put("ids", ids);
						} else {
							ids.add(colListSimpleVO.getFormRecordid());
						}
					}
					// The affair is read again to get its multiViewStr; a string with only a "."
					// and no "_" still passes the check below as a single part.
					CtpAffair ctpAffair  = this.affairManager.get(colListSimpleVO.getAffairId());
					String multiViewStr = ctpAffair.getMultiViewStr();
					// multiViewStr holds parts separated by "_", each with the auth id after a
					// ".". The first auth whose view fits the login device wins: a Phone view for
					// phone login, a RentedexForm view for pc login. A record with no match gets no
					// entry in formAuthViewBeanMap.
					if (multiViewStr.indexOf("_") > -1 || multiViewStr.indexOf(".") > -1) {
						FormBean formBean = cap4FormCacheManager.getForm(ctpAffair.getFormAppId());
						String[] viewStrs = multiViewStr.split("_");
						for (int i=0;i<viewStrs.length;i++) {
							// The text after the first "." is parsed as a Long auth id, for
							// example "x.123" gives 123.
							String rightIdStr= viewStrs[i].split("\\.")[1];
							FormAuthViewBean formAuthViewBean = formBean.getAuthViewBeanById(Long.parseLong(rightIdStr));
							FormViewBean formViewBean = formBean.getFormView(formAuthViewBean.getFormViewId());
							if ((AppContext.getCurrentUser().getLoginSign() == Constants.login_sign.phone.value() && Enums.ViewType.Phone == formViewBean.getFormViewTypeEnum())
									|| (AppContext.getCurrentUser().getLoginSign() == Constants.login_sign.pc.value() && Enums.ViewType.RentedexForm == formViewBean.getFormViewTypeEnum())) {
								//移动端=Phone设备, pc端=RentedexForm设备视图
								formAuthViewBeanMap.put(colListSimpleVO.getFormRecordid(), formAuthViewBean);
								// Stops at the first device-matching view, so later parts never
								// replace it.
								break;
							}
						}
					}
				}
			}
			// size is the total count reported by the query across all pages, not the number of
			// rows on this page.
			data.put("size", String.valueOf(flipInfo.getTotal()));
			data.put("type", type);
			Map<String, Object> formDatas = new HashMap<>();
			data.put("formDatas", formDatas);
			// formDatas is filled only for the pending list, keyed by master record id as a
			// string.
			if (ColOpenFrom.listPending.name().equals(type)) {
				for (Map.Entry<String, Object> entry : configParams.entrySet()) {
					String key = entry.getKey();
					@SuppressWarnings("unchecked")
					Map<String, Object> configParam = (Map<String, Object>) configParams.get(key);
					// Configs whose template had no pending row on this page never got a formAppId
					// and are skipped.
					Long formAppId = (Long) configParam.get("formAppId");
					if (formAppId != null) {
						FormBean formBean = cap4FormCacheManager.getForm(formAppId);
						@SuppressWarnings("unchecked")
						List<Long> ids = (List<Long>) configParam.get("ids");
						String[] fields = (String[]) configParam.get("fields");
						// Reads only the configured fields, for all collected record ids of this
						// template in one query.
						List<FormDataMasterBean> formDataMasterBeans = cap4FormDataDAO.selectMasterDataById(ids.toArray(new Long[ids.size()]), formBean.getMasterTableBean(),
								fields);
						for (FormDataMasterBean formDataMasterBean : formDataMasterBeans) {
							// A record without a device-matching auth view gets no formDatas entry
							// at all.
							FormAuthViewBean formAuthViewBean = formAuthViewBeanMap.get(formDataMasterBean.getId());
							if (formAuthViewBean == null) {
								continue;
							}
							List<Map<String, Object>> formData = new ArrayList<>();
							formDatas.put(String.valueOf(formDataMasterBean.getId()), formData);
							// Each configured field yields a map of fieldName, display (the
							// configured label, else the form field's own), value, showValue,
							// inputType and fieldType, in configuration order.
							for (int i = 0; i < fields.length; i++) {
								FormAuthViewFieldBean formAuthViewFieldBean = formAuthViewBean.getFormAuthorizationField(fields[i]);
								Map<String, Object> displayField = new HashMap<>();
								FormFieldBean formFieldBean = formBean.getFieldBeanByName(fields[i]);
								Object[] values = formFieldBean.getDisplayValue(formDataMasterBean.getFieldValue(fields[i]));
								displayField.put("fieldName",fields[i]);
								displayField.put("display",
										configParam.get(fields[i]) == null ? formFieldBean.getDisplay() : configParam.get(fields[i]));
								// Hidden access masks both value and showValue as "***", so the
								// real data is never put into the map.
								if (Enums.FieldAccessType.hide.getKey().equals(formAuthViewFieldBean.getAccess())) {
									displayField.put("value", "***");
									displayField.put("showValue", "***");
								} else {
									Object value = values[0];
									// For image radio and select fields the value is an enum item
									// id; "0" or an unknown item gives empty strings, otherwise
									// showValue is an image URL built from the item's imageId plus
									// the CSRF suffix.
									if ( value != null && (FormFieldComEnum.IMAGE_RADIO.getKey().equals(formFieldBean.getInputType())
											|| FormFieldComEnum.IMAGE_SELECT.getKey().equals(formFieldBean.getInputType()))) {
										CtpEnumItem ctpEnumItem = enumManagerNew.getCtpEnumItem((Long) value);
										if ("0".equals(String.valueOf(value)) || ctpEnumItem == null) {
											displayField.put("value", "");
											displayField.put("showValue", "");
										} else {
											StringBuilder sb = new StringBuilder(SystemEnvironment.getContextPath());
											sb.append("/fileUpload.do?method=showRTE&fileId=").append(ctpEnumItem.getImageId()).append("&type=image").append(Functions.csrfSuffix());
											displayField.put("value", value);
											displayField.put("showValue", sb.toString());
										}
									} else {
										// getDisplayValue returns a pair: element 0 is the stored
										// value and element 1 is the shown text.
										displayField.put("value", values[0]);
										displayField.put("showValue", values[1]);
									}
								}
								displayField.put("inputType",formFieldBean.getInputType());
								displayField.put("fieldType",formFieldBean.getFieldType());
								formData.add(displayField);
							}
						}
					}
				}
			}
		} catch (BusinessException e) {
			// Both exception kinds return code "1002" with a fixed message naming the kind; rows
			// already added stay in data.
			LOGGER.error(e);
			result.put("code", "1002");
			result.put("message", String.format("%s option exception!", "FormFlowListManagerImpl.BusinessException"));
			return result;
		} catch (SQLException e) {
			LOGGER.error(e);
			result.put("code", "1002");
			result.put("message", String.format("%s option exception!", "FormFlowListManagerImpl.selectMasterDataById.SQLException"));
			return result;
		}finally{
			// Tracking is cleared on every exit from the try, including the exception returns.
			JMTrackUtils.clearTrack();
		}
		return result;
	}

	/**
	 * Returns the API's list, or null after a BusinessException, so callers must handle null.
	 */
	@Override
	public List<String> checkForwardPermission(String affairIds) {
		try {
			return collaborationApi.checkForwardPermission(affairIds);
		} catch (BusinessException e) {
			LOGGER.error("checkForwardPermission.BusinessException, affairIds="+affairIds, e);
		}
		return null;
	}

	@Override
    public String getClassId() {
        // Reports the FLOW_LIST column type as a string.
        return String.valueOf(CAPBusinessEnum.ColumnType.FLOW_LIST.getType());
    }
	
	/**
	 * Setter injection for every collaborator except wapi; each one must be set before the methods
	 * that use it are called.
	 */
	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	public void setCollaborationApi(CollaborationApi collaborationApi) {
		this.collaborationApi = collaborationApi;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}

	public void setCapBusinessConfigManager(CAPBusinessConfigManager capBusinessConfigManager) {
		this.capBusinessConfigManager = capBusinessConfigManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
		this.cap4FormDataDAO = cap4FormDataDAO;
	}

	public void setAffairManager(AffairManager affairManager) {
		this.affairManager = affairManager;
	}

	public void setEnumManagerNew(EnumManager enumManagerNew) {
		this.enumManagerNew = enumManagerNew;
	}
	
}
