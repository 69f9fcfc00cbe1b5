/*
 * Stores, removes, lists and counts business relations linking one form to another, and rewrites
 * their filter formulas when a business is redirected. saveBusinessRelation turns a request map
 * into a FormRelationshipBean, writes each mapping's condition formula through formulaDAO,
 * replaces the stored relation row, then evicts and re-initialises the source form in
 * CAP4FormCacheManager. Most reads walk a form's relationship and trigger id lists and resolve
 * each id through that cache, while the two-way and by-target queries start from DAO rows.
 * redirectBusiness and updateRedirectData share one test that sends some inner relations through
 * interface definitions. Collaborators arrive through setters.
 */
package com.rentedex.cap4.form.modules.engin.businessRelation;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.importandexport.BusinessRedirectDataBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessRedirectResultBean4BusinessRelation;
import com.rentedex.cap4.form.po.CAPFormBusinessRelation;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.cap4.form.util.FormRelationshipBeanSortComparatorByDate;
import com.rentedex.cap4.form.util.FormTriggerBeanSortComparatorByDate;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.utils.MagicHandleFormUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.DataContainer;
import com.rentedex.ctp.form.modules.engin.formula.FormulaDAO;
import com.rentedex.ctp.form.po.CtpFormula;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Annotated with the business-designer role; none of the methods below checks the role itself.
 */
@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
public class CAP4FormBusinessRelationManagerImpl implements CAP4FormBusinessRelationManager {

	// Written to only by filterRelationship4QueryBtn, which logs its failures and swallows them.
	private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormBusinessRelationManagerImpl.class);

	// Consulted only by canSwitchRelationState.
	private CAP4FormDesignManager cap4FormDesignManager;

	// Resolves forms, relationships, triggers and formulas by id; saves and deletes here never
	// patch it in place but evict and re-initialise the source form.
	private CAP4FormCacheManager cap4FormCacheManager;

	// Relation rows are replaced by deleteById followed by save rather than updated; the same DAO
	// answers the two-way and by-target lookups.
	private CAP4FormBusinessRelationDAO cap4FormBusinessRelationDAO;

	// Holds the CtpFormula rows that back each mapping's conditionFormulaId; they are inserted and
	// deleted as lists.
	private FormulaDAO formulaDAO;

	// Called only on delete, after the row and cache work, to drop reflections built from the
	// relation.
	private ICAP4MagicManager cap4MagicManager;

	// Only filterRelationship4QueryBtn loads its form through this manager rather than through the
	// cache.
	private CAP4FormManager cap4FormManager;

	@AjaxAccess
	@Override
	public boolean canSwitchRelationState(Long formId) throws BusinessException {
		// A relation's state may be switched only while the form holds no data, so the answer is
		// the negation of hasFormData.
		return !cap4FormDesignManager.hasFormData(formId);
	}

	@AjaxAccess
	@Override
	public boolean validateRelationName(Long formId, String relationId, String relationName) {
		// A blank name returns true without touching the cache, so this check never rejects an
		// empty name.
		if (Strings.isBlank(relationName))
			return true;
		FormBean formBean = cap4FormCacheManager.getForm(formId);
		List<Long> relationshipIdList = formBean.getFormRelationshipIdList();
		if (relationshipIdList.size() > 0) {
			for (Long id : relationshipIdList) {
				// relationId arrives as text and is compared with each Long id's toString, so the
				// relation being edited is skipped and may keep its own name. For a new relation
				// the id matches nothing and every existing name is compared. Example: ids [5, 7],
				// relationId "5", relation 7 named "A": checking "A" returns false.
				if (!id.toString().equals(relationId)) {
					FormRelationshipBean relationshipBean = this.cap4FormCacheManager.getFormRelationshipBean(id);
					// The comparison is exact and case-sensitive, and the first clash ends the
					// scan.
					if (relationshipBean.getName().equals(relationName))
						return false;
				}
			}
		}
		// Reached when no other relation of the form uses the name, including a form with no
		// relations at all.
		return true;
	}

	@AjaxAccess
	@Override
	public String saveBusinessRelation(Map<String, Object> infoMap) throws BusinessException {
		// Collects the reply; its JSON carries success and the saved bean.
		DataContainer dc = new DataContainer();
		FormRelationshipBean formRelationshipBean = new FormRelationshipBean();
		FormRelationshipBean oldRelationshipBean = null;
		boolean isNew = false;
		// An id of 0, or no id in the map, marks a new relation: it gets a fresh long UUID and the
		// current user and time as creator. Any other id must name a relation in the cache, whose
		// creator fields are carried over.
		Long relationId = ParamUtil.getLong(infoMap, "id", Long.valueOf(0L));
		if (relationId.equals(Long.valueOf(0L))) {
			relationId = Long.valueOf(UUIDLong.longUUID());
			isNew = true;
			formRelationshipBean.setCreateId(AppContext.currentUserId());
			formRelationshipBean.setCreateTime(DateUtil.currentDate());
		} else {
			// The old bean is kept beyond this block because its condition formulas are deleted
			// before the new ones are written.
			oldRelationshipBean = this.cap4FormCacheManager.getFormRelationshipBean(relationId);
			formRelationshipBean.setCreateId(oldRelationshipBean.getCreateId());
			formRelationshipBean.setCreateTime(oldRelationshipBean.getCreateTime());
		}
		formRelationshipBean.setModifyTime(DateUtil.currentDate());
		formRelationshipBean.setId(relationId);
		String name = ParamUtil.getString(infoMap, "name");
		formRelationshipBean.setName(name);
		int state = ParamUtil.getInt(infoMap, "state");
		formRelationshipBean.setState(state);
		// Relations saved here are always of the between-forms application type, which is the type
		// getBusinessRelationByFormId later filters on.
		formRelationshipBean.setApplicationType(FormRelationEnums.relationApplicationType.between.getKey());
		int relationType = ParamUtil.getInt(infoMap, "relationType");
		formRelationshipBean.setRelationType(relationType);
		Long sourceFormId = ParamUtil.getLong(infoMap, "sourceFormId");
		formRelationshipBean.setSourceFormId(sourceFormId.longValue());
		Long targetFormId = ParamUtil.getLong(infoMap, "targetFormId");
		formRelationshipBean.setTargetFormId(targetFormId.longValue());
		String targetTable = ParamUtil.getString(infoMap, "targetTable");
		formRelationshipBean.setTargetTable(targetTable);
		Object mappingObj = infoMap.get("relationMapList");
		// The list is attached to the bean before it is filled, so every map bean added in the
		// loop ends up on the saved relation.
		List<FormRelationshipMapBean> mappingBeanList = new LinkedList<FormRelationshipMapBean>();
		formRelationshipBean.setRelationMapList(mappingBeanList);
		FormRelationshipMapBean formRelationshipMapBean = null;

		// relationMapList must be a List of maps; each element becomes one
		// FormRelationshipMapBean, kept in request order.
		List relationMapList = (List) mappingObj;
		// Condition formulas are built against the source form, so the source form is loaded once
		// before the loop.
		FormBean sourceForm = this.cap4FormCacheManager.getForm(sourceFormId.longValue());
		// Gathers the new CtpFormula rows from both branches; they are inserted in one batch after
		// the loop.
		List<CtpFormula> list = new ArrayList<CtpFormula>();
		for (Object temp : relationMapList) {
			Map<String, Object> oneMapping = (Map<String, Object>) temp;
			formRelationshipMapBean = new FormRelationshipMapBean();
			// A user-selected relation takes picker settings (fill row, views, shown, sort and
			// query fields); any other relation type takes refresh and trigger settings instead.
			if (FormRelationEnums.ViewSelectType.user.getKey() == relationType) {
				formRelationshipMapBean.setSelectedField(String.valueOf(oneMapping.get("selectedField")));
				formRelationshipMapBean.setFillInRow(ParamUtil.getInt(oneMapping, "fillInRow"));
				// Button name and location are read only when fillInRow is 1; otherwise they stay
				// unset.
				if (1 == formRelationshipMapBean.getFillInRow()) {
					formRelationshipMapBean.setButtonName(ParamUtil.getString(oneMapping, "buttonName"));
					formRelationshipMapBean.setButtonLocation(ParamUtil.getString(oneMapping, "buttonLocation"));
				}
				formRelationshipMapBean.setEditFieldValue(ParamUtil.getInt(oneMapping, "editFieldValue"));
				formRelationshipMapBean.setAutoFillRepeat(ParamUtil.getInt(oneMapping, "autoFillRepeat"));
				int viewThrough = ParamUtil.getInt(oneMapping, "viewThrough");
				formRelationshipMapBean.setViewThrough(viewThrough);
				// View ids are read only when view pass-through is 1, and the list views below
				// likewise only when listThrough is 1.
				if (1 == viewThrough) {
					String pcView = ParamUtil.getString(oneMapping, "pcView");
					formRelationshipMapBean.setPcView(pcView);
					String phoneView = ParamUtil.getString(oneMapping, "phoneView");
					formRelationshipMapBean.setPhoneView(phoneView);
				}
				int listThrough = ParamUtil.getInt(oneMapping, "listThrough");
				formRelationshipMapBean.setListThrough(listThrough);
				if (1 == listThrough) {
					String listPcView = ParamUtil.getString(oneMapping, "listPcView");
					formRelationshipMapBean.setListPcView(listPcView);
					String listPhoneView = ParamUtil.getString(oneMapping, "listPhoneView");
					formRelationshipMapBean.setListPhoneView(listPhoneView);
				}
				List mapping = (List) oneMapping.get("mapping");
				List<Map<String, String>> mappingList = new LinkedList<Map<String, String>>();
				// Each mapping element {source, target} becomes its own single-entry map, kept in
				// order in a LinkedList. Example: {"source":"f1","target":"f2"} gives {f1=f2}. A
				// list of one-entry maps keeps repeated source fields that a single map would
				// merge into one key.
				for (Object obj : mapping) {
					Map<String, String> finalMapping = new HashMap<String, String>();
					Map<String, String> map = (Map<String, String>) obj;
					finalMapping.put(map.get("source"), map.get("target"));
					mappingList.add(finalMapping);
				}
				formRelationshipMapBean.setRelationFieldMap(mappingList);

				String showList = ParamUtil.getString(oneMapping, "showFieldList");
				String showTextList = ParamUtil.getString(oneMapping, "showFieldListText");

				// Shown fields are built from the id string and its display text, typed as
				// ShowField columns.
				formRelationshipMapBean.setShowFieldList(FormUtil.getSimpleObjectList(SimpleObjectBean.ColumnType.ShowField.getKey(), showList, showTextList));

				String sortFieldList = ParamUtil.getString(oneMapping, "sortFieldList");
				if (Strings.isNotBlank(sortFieldList)) {
					// Here sortFieldList is a JSON object whose sortInfo and sortDisplay members
					// hold the sort ids and display text; a blank sortInfo leaves the sort list
					// unset.
					Map sortMap = (Map) JSONUtil.parseJSONString(sortFieldList, Map.class);
					String sortInfo = (String) sortMap.get("sortInfo");
					if (Strings.isNotBlank(sortInfo)) {
						String sortDisplay = sortMap.get("sortDisplay").toString();
						formRelationshipMapBean.setSortFieldList(FormUtil.getSimpleObjectList(SimpleObjectBean.ColumnType.OrderBy.getKey(), sortInfo, sortDisplay));
					}
				}

				String queryFieldList = ParamUtil.getString(oneMapping, "queryFieldList");
				// Query fields are set only when the id list is non-blank, and reuse the ShowField
				// column type.
				if (Strings.isNotBlank(queryFieldList)) {
					String queryFieldListText = ParamUtil.getString(oneMapping, "queryFieldListText");
					formRelationshipMapBean
					        .setQueryFieldList(FormUtil.getSimpleObjectList(SimpleObjectBean.ColumnType.ShowField.getKey(), queryFieldList, queryFieldListText));
				}
				// String.valueOf is used here, so a missing key reaches the check as the text
				// "null" rather than a null reference; the other branch reads the same key through
				// ParamUtil with an empty default.
				String condition = String.valueOf(oneMapping.get("dataFilterCondition"));
				if (StringUtil.checkNull(condition)) {
					// Formula id 0 marks a mapping without a condition; deleteCtpFormula and
					// updateRedirectData both skip that value.
					formRelationshipMapBean.setConditionFormulaId(Long.valueOf(0L));
				} else {
					// The new formula gets a fresh id, is parsed from the condition text against
					// the source form and is queued as a CtpFormula; the map bean stores its
					// getFormulaId, the value redirect locations are later matched against.
					FormFormulaBean filterFormula = new FormFormulaBean(sourceForm);
					filterFormula.setId(Long.valueOf(UUIDLong.longUUID()));
					filterFormula.loadFromFormula(condition);
					list.add(sourceForm.newCTPFormula4Save(filterFormula, 2));
					formRelationshipMapBean.setConditionFormulaId(filterFormula.getFormulaId());
				}
			} else {
				// Refresh-after-send defaults to 0 when the key is absent.
				formRelationshipMapBean.setWaitSentRefresh(ParamUtil.getInt(oneMapping, "waitSentRefresh", 0));

				String refreshOperation = ParamUtil.getString(oneMapping, "refreshOperation", "");
				if (Strings.isNotBlank(refreshOperation)) {
					// refreshOperation is a JSON object whose addAuthView and updateAuthView
					// members set the add and update refresh operations; a blank member leaves
					// that operation unset.
					Map<String, String> operationMap = (Map<String, String>) JSONUtil.parseJSONString(refreshOperation);
					String addAuthView = (String) operationMap.get("addAuthView");
					if (Strings.isNotBlank(addAuthView)) {
						formRelationshipMapBean.setRefreshOperationAdd(addAuthView);
					}
					String updateAuthView = (String) operationMap.get("updateAuthView");
					if (Strings.isNotBlank(updateAuthView)) {
						formRelationshipMapBean.setRefreshOperationUpdate(updateAuthView);
					}
				}
				String triggerRefreshOperation = ParamUtil.getString(oneMapping, "triggerRefreshOperation", "");
				if (Strings.isNotBlank(triggerRefreshOperation)) {
					// Same JSON shape as refreshOperation, but stored as the trigger add and
					// update operations.
					Map<String, String> operationMap = (Map<String, String>) JSONUtil.parseJSONString(triggerRefreshOperation);
					String addAuthView = (String) operationMap.get("addAuthView");
					if (Strings.isNotBlank(addAuthView)) {
						formRelationshipMapBean.setTriggerOperationAdd(addAuthView);
					}
					String updateAuthView = (String) operationMap.get("updateAuthView");
					if (Strings.isNotBlank(updateAuthView)) {
						formRelationshipMapBean.setTriggerOperationUpdate(updateAuthView);
					}
				}
				String controlTriggerList = ParamUtil.getString(oneMapping, "controlTriggerList", "");
				// Control triggers are stored only when the id list is non-blank, built from the
				// ids and their display text.
				if (Strings.isNotBlank(controlTriggerList)) {
					String controlTriggerText = ParamUtil.getString(oneMapping, "controlTriggerText", "");
					formRelationshipMapBean
					        .setControlTriggerSet(FormUtil.getSimpleObjectList(SimpleObjectBean.ColumnType.ShowField.getKey(), controlTriggerList, controlTriggerText));
				}
				formRelationshipMapBean.setRefreshButton(ParamUtil.getInt(oneMapping, "refreshButton", 0));
				// Button name and location are read only when refreshButton is 1, filling the same
				// fields the user branch sets for fillInRow.
				if (1 == formRelationshipMapBean.getRefreshButton()) {
					formRelationshipMapBean.setButtonName(ParamUtil.getString(oneMapping, "buttonName"));
					formRelationshipMapBean.setButtonLocation(ParamUtil.getString(oneMapping, "buttonLocation"));
				}
				// Unlike the user branch, sort ids and display text arrive here as two flat
				// strings rather than as a JSON object.
				String sortInfo = ParamUtil.getString(oneMapping, "sortInfo", "");
				if (Strings.isNotBlank(sortInfo)) {
					String sortDisplay = ParamUtil.getString(oneMapping, "sortDisplay", "");
					formRelationshipMapBean.setSortFieldList(FormUtil.getSimpleObjectList(SimpleObjectBean.ColumnType.OrderBy.getKey(), sortInfo, sortDisplay));
				}

				List mapping = (List) oneMapping.get("mapping");
				List<Map<String, String>> mappingList = new LinkedList<Map<String, String>>();
				// Same source-to-target conversion as in the user branch.
				for (Object obj : mapping) {
					Map<String, String> finalMapping = new HashMap<String, String>();
					Map<String, String> map = (Map<String, String>) obj;
					finalMapping.put(map.get("source"), map.get("target"));
					mappingList.add(finalMapping);
				}
				formRelationshipMapBean.setRelationFieldMap(mappingList);

				// A blank or absent condition gives formula id 0; otherwise the formula is built
				// exactly as in the user branch.
				String condition = ParamUtil.getString(oneMapping, "dataFilterCondition", "");
				if (Strings.isBlank(condition)) {
					formRelationshipMapBean.setConditionFormulaId(Long.valueOf(0L));
				} else {
					FormFormulaBean formFormulaBean = new FormFormulaBean(sourceForm);
					formFormulaBean.setId(Long.valueOf(UUIDLong.longUUID()));
					formFormulaBean.loadFromFormula(condition);
					list.add(sourceForm.newCTPFormula4Save(formFormulaBean, 2));
					formRelationshipMapBean.setConditionFormulaId(formFormulaBean.getFormulaId());
				}
			}
			mappingBeanList.add(formRelationshipMapBean);
		}
		// Old formulas are deleted before the new ones are inserted; for a new relation
		// oldRelationshipBean is null and nothing is deleted.
		deleteCtpFormula(oldRelationshipBean);
		this.formulaDAO.insertList(list);
		// An existing relation's row is removed and saved again under the same id; a new relation
		// only needs the save.
		if (!isNew) {
			this.cap4FormBusinessRelationDAO.deleteById(formRelationshipBean.getId());
		}
		this.cap4FormBusinessRelationDAO.save(formRelationshipBean.toCAPFormBusinessRelation());
		// The source form is evicted and rebuilt in the cache so that later lookups by id see the
		// saved relation.
		this.cap4FormCacheManager.removeFormBean(sourceFormId);
		this.cap4FormCacheManager.initForm(sourceFormId);
		// The result JSON holds success=true and the saved bean, including the id generated above
		// for a new relation.
		dc.put("success", Boolean.valueOf(true));
		dc.put("result", formRelationshipBean);
		return dc.getJson();
	}

	// Looks up each nonzero condition formula id in the cache and deletes the found rows in one
	// deleteList call; ids missing from the cache are skipped, and a null relation does nothing.
	// The list may be empty when no mapping had a condition.
	private void deleteCtpFormula(FormRelationshipBean formRelationship) throws BusinessException {
		if (null == formRelationship)
			return;
		List<CtpFormula> ctpFormulas = new ArrayList<CtpFormula>();
		List<FormRelationshipMapBean> relationshipMapList = formRelationship.getRelationMapList();
		for (FormRelationshipMapBean relationship : relationshipMapList) {
			Long formulaId = relationship.getConditionFormulaId();
			if (formulaId.longValue() != 0L) {
				CtpFormula ctpFormula = this.cap4FormCacheManager.getFormula(formulaId);
				if (null != ctpFormula) {
					ctpFormulas.add(ctpFormula);
				}
			}
		}
		this.formulaDAO.deleteList(ctpFormulas);
	}

	@AjaxAccess
	@Override
	public String deleteBUsinessRelation(Long relationId) throws BusinessException {
		// Deletion is refused with a localized BusinessException unless at least one of the two
		// CAP plugins is present.
		if ((!AppContext.hasPlugin("cap_advance")) && (!AppContext.hasPlugin("cap_base"))) {
			throw new BusinessException(ResourceUtil.getString("form.over.power.tips"));
		}
		FormRelationshipBean formRelationshipBean = this.cap4FormCacheManager.getFormRelationshipBean(relationId);
		// An id unknown to the cache returns the same empty string as a successful delete, so
		// callers cannot tell the two apart.
		if (formRelationshipBean == null) {
			return "";
		}
		// Order matters: formulas are found through the cached bean, so they go first, then the
		// row and the source form's cache entry, and last the magic reflections, which receive the
		// bean read before eviction.
		deleteCtpFormula(formRelationshipBean);
		this.cap4FormBusinessRelationDAO.deleteById(relationId);
		this.cap4FormCacheManager.removeFormBean(Long.valueOf(formRelationshipBean.getSourceFormId()));
		this.cap4FormCacheManager.initForm(Long.valueOf(formRelationshipBean.getSourceFormId()));
		this.cap4MagicManager.deleteReflectionByShip(formRelationshipBean);
		return "";
	}

	@AjaxAccess
	@Override
	public Map<String, Object> getBusinessRelationByFormId(Long sourceFormId, Long targetFormId) throws BusinessException {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		List<FormRelationshipBean> relationList = new ArrayList<FormRelationshipBean>();
		// Both directions are collected, source to target and target to source, restricted to
		// between-forms relations, then merged and sorted by the date comparator.
		relationList.addAll(getFormRelationshipListByFormId(sourceFormId, targetFormId, FormRelationEnums.relationApplicationType.between.getKey()));
		relationList.addAll(getFormRelationshipListByFormId(targetFormId, sourceFormId, FormRelationEnums.relationApplicationType.between.getKey()));
		if (!Strings.isEmpty(relationList)) {
			Collections.sort(relationList, FormRelationshipBeanSortComparatorByDate.getInstance());
		}
		List<FormTriggerBean> triggerList = new ArrayList<FormTriggerBean>();
		// Triggers are gathered the same way in both directions, with no application-type filter.
		triggerList.addAll(getFormTriggerListByFormId(sourceFormId, targetFormId));
		triggerList.addAll(getFormTriggerListByFormId(targetFormId, sourceFormId));
		if (!Strings.isEmpty(triggerList)) {
			Collections.sort(triggerList, FormTriggerBeanSortComparatorByDate.getInstance());
		}
		DataContainer relationDc = new DataContainer();
		relationDc.put("relationList", relationList);
		relationDc.put("triggerList", triggerList);
		resultMap.put("success", Boolean.valueOf(true));
		// The lists are serialized through a DataContainer and returned as JSON text under
		// "relationship", next to success=true.
		resultMap.put("relationship", relationDc.getJson());
		return resultMap;
	}

	@Override
	public List<FormRelationshipBean> getFormRelationshipListByFormId(Long sourceFormId, Long targetFormId, String applicationType) throws BusinessException {
		List<FormRelationshipBean> relationList = new ArrayList<FormRelationshipBean>();
		FormBean formBean = this.cap4FormCacheManager.getForm(sourceFormId);
		// A form missing from the cache, or one with no relationship ids, yields an empty list
		// rather than null.
		if ((formBean != null) && (Strings.isNotEmpty(formBean.getFormRelationshipIdList()))) {
			for (Long relationId : formBean.getFormRelationshipIdList()) {
				FormRelationshipBean relationBean = this.cap4FormCacheManager.getFormRelationshipBean(relationId);
				// Relations absent from the cache are skipped; both the target form id and the
				// application type must match.
				if ((relationBean != null) && (relationBean.getTargetFormId() == targetFormId.longValue()) && (relationBean.getApplicationType().equals(applicationType))) {
					relationList.add(relationBean);
				}
			}
		}
		return relationList;
	}

	@Override
	public List<FormTriggerBean> getFormTriggerListByFormId(Long sourceFormId, Long targetFormId) throws BusinessException {
		List<FormTriggerBean> triggerList = new ArrayList<FormTriggerBean>();
		FormBean formBean = this.cap4FormCacheManager.getForm(sourceFormId);
		// Same walk as getFormRelationshipListByFormId over trigger ids, matching only the target
		// form id.
		if ((formBean != null) && (Strings.isNotEmpty(formBean.getFormTriggerIdList()))) {
			for (Long triggerId : formBean.getFormTriggerIdList()) {
				FormTriggerBean triggerBean = this.cap4FormCacheManager.getFormTriggerBean(triggerId);
				if ((triggerBean != null) && (triggerBean.getTargetFormId() == targetFormId.longValue())) {
					triggerList.add(triggerBean);
				}
			}
		}
		return triggerList;
	}

	@Override
	public Map<String, Object> getRelationOrTriggerCountByFormId(Long sourceFormId, Map<String, Object> formIdMap) throws BusinessException {
		// Null is returned when formIdMap is null or lacks either set key, and again at the end
		// when the source form is not cached.
		if ((formIdMap == null) || (!formIdMap.containsKey("targetFormIdSet")) || (!formIdMap.containsKey("othersFormIdSet")))
			return null;
		FormBean formBean = this.cap4FormCacheManager.getForm(sourceFormId);
		Map<String, Object> relationMap = new HashMap<String, Object>();

		// These four counters accumulate over all targets, while relCount and ifTwoWay restart for
		// each target.
		int selfRelCount = 0;
		int selfSectionCount = 0;
		int forwardCount = 0;
		int bizMagicCubeCount = 0;
		if (formBean != null) {
			relationMap.put("sourceFormName", formBean.getFormName());
			relationMap.put("sourceFormId", sourceFormId);
			relationMap.put("sourceFormType", formBean.getFormType());
			List<Map<String, Object>> targetList = new ArrayList<Map<String, Object>>();
			Set<Long> targetFormIdSet = (Set<Long>) formIdMap.get("targetFormIdSet");
			Set<Long> othersFormIdSet = (Set<Long>) formIdMap.get("othersFormIdSet");
			for (Long targetFormId : targetFormIdSet) {
				int ifTwoWay = 0;
				int relCount = 0;
				Map<String, Object> targetMap = new HashMap<String, Object>();
				// Forward counting is skipped for targets in othersFormIdSet, so such targets are
				// counted only from their own links back to the source.
				if (!othersFormIdSet.contains(targetFormId)) {
					if (Strings.isNotEmpty(formBean.getFormRelationshipIdList())) {
						for (Long relationId : formBean.getFormRelationshipIdList()) {
							FormRelationshipBean relationBean = this.cap4FormCacheManager.getFormRelationshipBean(relationId);
							if ((relationBean != null) && (relationBean.getTargetFormId() == targetFormId.longValue())) {
								// Between-forms relations count for the target and as forward
								// links; inner relations count as self relations, further split
								// into current-form sections and create- or call-data-service
								// relations.
								if (FormRelationEnums.relationApplicationType.between.getKey().equals(relationBean.getApplicationType())) {
									relCount++;
									forwardCount++;
								} else if (FormRelationEnums.relationApplicationType.inner.getKey().equals(relationBean.getApplicationType())) {
									selfRelCount++;
									if (FormRelationEnums.RelationObjType.RELATION_CURRENT_FORM.getKey().equals(relationBean.getRelationObjType()))
										selfSectionCount++;
									if ((FormRelationEnums.RelationObjType.CREATE_DATA_SERVICE.getKey().equals(relationBean.getRelationObjType())) || (FormRelationEnums.RelationObjType.CALL_DATA_SERVICE.getKey().equals(relationBean.getRelationObjType()))) {
										bizMagicCubeCount++;
									}
								}

							}
						}
					}
					if (Strings.isNotEmpty(formBean.getFormTriggerIdList())) {
						for (Long triggerId : formBean.getFormTriggerIdList()) {
							FormTriggerBean triggerBean = this.cap4FormCacheManager.getFormTriggerBean(triggerId);
							if ((triggerBean != null) && (triggerBean.getTargetFormId() == targetFormId.longValue())) {
								// FormOuter triggers mirror between-forms relations; every other
								// trigger type counts as a self link, with FormSelf adding to
								// sections and OuterForm or DataInterface to bizMagicCubeCount.
								if (FormTriggerBean.TriggerBusinessType.FormOuter.getKey().equals(triggerBean.getType())) {
									relCount++;
									forwardCount++;
								} else {
									selfRelCount++;
									if (FormTriggerBean.TriggerBusinessType.FormSelf.getKey().equals(triggerBean.getType())) {
										selfSectionCount++;
									}
									if ((FormTriggerBean.TriggerBusinessType.OuterForm.getKey().equals(triggerBean.getType()))
									        || (FormTriggerBean.TriggerBusinessType.DataInterface.getKey().equals(triggerBean.getType()))) {
										bizMagicCubeCount++;
									}
								}
							}
						}
					}
				}

				// Reverse pass: the target's between-forms relations and FormOuter triggers
				// pointing back at the source add to relCount and mark the pair two-way. Example:
				// source has two between relations to A, A has one back, A not in othersFormIdSet:
				// relCount 3, forwardCount 2, ifTwoWay 1. With A in othersFormIdSet the forward
				// pass is skipped: relCount 1, ifTwoWay 2.
				FormBean reRelationFormBean = this.cap4FormCacheManager.getForm(targetFormId);
				if (reRelationFormBean != null) {
					if (Strings.isNotEmpty(reRelationFormBean.getFormRelationshipIdList())) {
						for (Long relationId : reRelationFormBean.getFormRelationshipIdList()) {
							FormRelationshipBean relationBean = this.cap4FormCacheManager.getFormRelationshipBean(relationId);
							if ((relationBean != null) && (relationBean.getTargetFormId() == sourceFormId.longValue()) && (FormRelationEnums.relationApplicationType.between.getKey().equals(relationBean.getApplicationType()))) {
								relCount++;
								if (othersFormIdSet.contains(targetFormId))
									ifTwoWay = 2;
								else
									ifTwoWay = 1;
							}
						}
					}
					if (Strings.isNotEmpty(reRelationFormBean.getFormTriggerIdList())) {
						for (Long triggerId : reRelationFormBean.getFormTriggerIdList()) {
							FormTriggerBean triggerBean = this.cap4FormCacheManager.getFormTriggerBean(triggerId);

							if ((triggerBean != null) && (triggerBean.getTargetFormId() == sourceFormId.longValue()) && (FormTriggerBean.TriggerBusinessType.FormOuter.getKey().equals(triggerBean.getType()))) {
								relCount++;
								if (othersFormIdSet.contains(targetFormId))
									ifTwoWay = 2;
								else
									ifTwoWay = 1;
							}
						}
					}
				}
				targetMap.put("targetFormId", targetFormId);
				FormBean targetFormBean = this.cap4FormCacheManager.getForm(targetFormId);
				// A target is listed only when it is cached and has at least one link in either
				// direction; otherwise its targetMap is dropped.
				if ((targetFormBean != null) && (relCount > 0)) {
					targetMap.put("targetFormName", targetFormBean.getFormName());
					targetMap.put("targetFormType", Integer.valueOf(targetFormBean.getFormType()));
					targetMap.put("relCount", Integer.valueOf(relCount));
					targetMap.put("ifTwoWay", Integer.valueOf(ifTwoWay));
					targetList.add(targetMap);
				}
			}
			relationMap.put("selfSectionCount", Integer.valueOf(selfSectionCount));
			relationMap.put("selfRelCount", Integer.valueOf(selfRelCount));
			relationMap.put("targetInfo", targetList);
			relationMap.put("forwardCount", Integer.valueOf(forwardCount));
			relationMap.put("bizMagicCubeCount", Integer.valueOf(bizMagicCubeCount));

			return relationMap;
		}
		return null;
	}

	@Override
	public List<FormRelationshipBean> selectTwoWayRelation(long formId) throws BusinessException {
		List<FormRelationshipBean> relationList = new ArrayList<FormRelationshipBean>();
		// The DAO returns rows of both kinds for the form; only RELATION rows are kept here, while
		// selectTwoWayTrigger keeps TRIGGER rows from the same query.
		List<CAPFormBusinessRelation> allList = this.cap4FormBusinessRelationDAO.selectTwoWayRelation(formId);
		for (CAPFormBusinessRelation business : allList) {
			if (Enums.FormBusinessRelationType.RELATION.getKey().equals(business.getType())) {
				FormRelationshipBean relation = this.cap4FormCacheManager.getFormRelationshipBean(business.getId());
				// Relations missing from the cache are skipped, and contains drops repeated rows
				// so each bean appears once.
				if ((relation != null) && (!relationList.contains(relation)))
					relationList.add(relation);
			}
		}
		return relationList;
	}

	@Override
	public List<FormTriggerBean> selectTwoWayTrigger(long formId) throws BusinessException {
		List<FormTriggerBean> triggerList = new ArrayList<FormTriggerBean>();
		List<CAPFormBusinessRelation> allList = this.cap4FormBusinessRelationDAO.selectTwoWayRelation(formId);
		for (CAPFormBusinessRelation business : allList) {
			if (Enums.FormBusinessRelationType.TRIGGER.getKey().equals(business.getType())) {
				FormTriggerBean triggerBean = this.cap4FormCacheManager.getFormTriggerBean(business.getId());
				// Same cache lookup and duplicate check as selectTwoWayRelation.
				if ((triggerBean != null) && (!triggerList.contains(triggerBean)))
					triggerList.add(triggerBean);
			}
		}
		return triggerList;
	}

	@Override
	public List<FormRelationshipBean> getFormRelationshipBeanByTargetFormId(Long targetFormId) throws BusinessException {
		List<FormRelationshipBean> relationshipBeenList = new ArrayList<FormRelationshipBean>();
		// The DAO filters by target form and RELATION type; a null result gives an empty list and
		// uncached ids are skipped.
		List<CAPFormBusinessRelation> businessRelations = this.cap4FormBusinessRelationDAO.selectByTargetFormIdAndType(targetFormId.longValue(), Enums.FormBusinessRelationType.RELATION.getKey());
		if (businessRelations != null) {
			FormRelationshipBean formRelationshipBean = null;
			for (CAPFormBusinessRelation temp : businessRelations) {
				formRelationshipBean = this.cap4FormCacheManager.getFormRelationshipBean(Long.valueOf(temp.getId()));
				if (formRelationshipBean != null) {
					relationshipBeenList.add(formRelationshipBean);
				}
			}
		}
		return relationshipBeenList;
	}

	@Override
	public List<FormTriggerBean> getFormTriggerBeanByTargetFormId(Long targetFormId) throws BusinessException {
		List<FormTriggerBean> formTriggerBeanList = new ArrayList<FormTriggerBean>();
		// Mirrors getFormRelationshipBeanByTargetFormId with the TRIGGER type.
		List<CAPFormBusinessRelation> businessRelations = this.cap4FormBusinessRelationDAO.selectByTargetFormIdAndType(targetFormId.longValue(), Enums.FormBusinessRelationType.TRIGGER.getKey());

		if (businessRelations != null) {
			FormTriggerBean formTriggerBean = null;
			for (CAPFormBusinessRelation temp : businessRelations) {
				formTriggerBean = this.cap4FormCacheManager.getFormTriggerBean(Long.valueOf(temp.getId()));
				if (formTriggerBean != null) {
					formTriggerBeanList.add(formTriggerBean);
				}
			}
		}
		return formTriggerBeanList;
	}

	@Override
	public void redirectBusiness(BusinessRedirectDataBean businessRedirectDataBean, FormRelationshipBean formRelationshipBean) throws BusinessException {
		// Shared descriptive values copied into each redirect call: relation name, source and
		// target form names and two fixed labels. The target name is empty when the relation has
		// no target id or the target form is not cached.
		Map<String, String> valueShareMap = new HashMap<String, String>();
		FormBean targetFormBean = this.cap4FormCacheManager.getForm(formRelationshipBean.getTargetFormId());
		valueShareMap.put("name", formRelationshipBean.getName());
		valueShareMap.put("sourceForm", this.cap4FormCacheManager.getForm(formRelationshipBean.getSourceFormId()).getFormName());
		valueShareMap.put("targetForm", (formRelationshipBean.getTargetFormId() == 0L) || (targetFormBean == null) ? "" : targetFormBean.getFormName());
		valueShareMap.put("type", "关联");
		valueShareMap.put("location", "关联过滤条件");

		boolean isMagic = false;
		// Inner relations whose object type is anything but the current form take the second path,
		// where formulas are redirected against an interface definition found from the map bean's
		// params instead of the target form; updateRedirectData applies the same test.
		if ((FormRelationEnums.relationApplicationType.inner.getKey().equals(formRelationshipBean.getApplicationType())) && (!FormRelationEnums.RelationObjType.RELATION_CURRENT_FORM.getKey().equals(formRelationshipBean.getRelationObjType())))
			isMagic = true;
		List<FormRelationshipMapBean> relationMapList = formRelationshipBean.getRelationMapList();
		if (!isMagic) {
			for (FormRelationshipMapBean relationMapBean : relationMapList) {
				FormFormulaBean conditionFormula = relationMapBean.getConditionFormula();
				if (conditionFormula != null) {
					// Each call gets a fresh copy of the shared values, so entries added during
					// one call stay out of the next. The condition formula id, as text, is passed
					// as the location that updateRedirectData later parses back.
					Map<String, String> valueMap = new HashMap<String, String>();
					valueMap.putAll(valueShareMap);

					FormDesignUtil.redirectFormulaBean(formRelationshipBean.getId(), String.valueOf(relationMapBean.getConditionFormulaId()), conditionFormula, businessRedirectDataBean, valueMap, BusinessRedirectResultBean4BusinessRelation.class, targetFormBean);
				}
			}
		} else {
			for (FormRelationshipMapBean relationMapBean : relationMapList) {
				FormFormulaBean conditionFormula = relationMapBean.getConditionFormula();
				// The interface-definition DAO is fetched from the application context;
				// businessId, versionId and methodName from the map bean's params select the
				// cached definition.
				IMagicInterfaceDefineDao magicInterfaceDefineDao = (IMagicInterfaceDefineDao) AppContext.getBean("magicInterfaceDefineDao");
				Map<String, Object> params = relationMapBean.getParams();
				String businessId = ParamUtil.getString(params, "businessId");
				String versionId = ParamUtil.getString(params, "versionId");
				String methodName = ParamUtil.getString(params, "methodName");
				if (conditionFormula != null) {
					Map<String, String> valueMap = new HashMap<String, String>();
					valueMap.putAll(valueShareMap);
					MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.getEntityFormCache(businessId, versionId, methodName);
					// Mappings whose definition is not cached, or that have no condition formula,
					// are skipped.
					if (entity != null)
						FormDesignUtil.redirectFormulaBean(formRelationshipBean.getId(), String.valueOf(relationMapBean.getConditionFormulaId()), conditionFormula, businessRedirectDataBean, valueMap, BusinessRedirectResultBean4BusinessRelation.class, entity, 1);
				}
			}
		}
	}

	@Override
	public void updateRedirectData(List<Map<String, Object>> redirectMap, FormRelationshipBean formRelationshipBean) throws BusinessException {
		boolean isMagic = false;
		if ((FormRelationEnums.relationApplicationType.inner.getKey().equals(formRelationshipBean.getApplicationType())) && (!FormRelationEnums.RelationObjType.RELATION_CURRENT_FORM.getKey().equals(formRelationshipBean.getRelationObjType())))
			isMagic = true;
		List<FormRelationshipMapBean> relationMapList = formRelationshipBean.getRelationMapList();
		if (!isMagic) {
			for (Map<String, Object> orgMap : redirectMap) {
				// Each entry's location is parsed as a Long and matched against nonzero condition
				// formula ids, the ids redirectBusiness passed as locations; a non-numeric
				// location throws NumberFormatException.
				Long locationId = Long.valueOf(orgMap.get("location").toString());
				for (FormRelationshipMapBean relationMapBean : relationMapList) {
					Long conditionFormulaId = relationMapBean.getConditionFormulaId();
					if ((!conditionFormulaId.equals(Long.valueOf(0L))) && (locationId.equals(conditionFormulaId))) {
						FormFormulaBean conditionFormula = relationMapBean.getConditionFormula();
						// The formula bean is updated with the old and new values; nothing is
						// persisted in this method.
						conditionFormula.updateFormula4Bizrdirect(orgMap.get("oldValue").toString(), orgMap.get("newValue").toString());
					}
				}
			}
		} else {
			for (Map<String, Object> orgMap : redirectMap) {
				Long locationId = Long.valueOf(orgMap.get("location").toString());
				for (FormRelationshipMapBean relationMapBean : relationMapList) {
					Long conditionFormulaId = relationMapBean.getConditionFormulaId();
					if ((!conditionFormulaId.equals(Long.valueOf(0L))) && (locationId.equals(conditionFormulaId))) {
						IMagicInterfaceDefineDao magicInterfaceDefineDao = (IMagicInterfaceDefineDao) AppContext.getBean("magicInterfaceDefineDao");
						Map<String, Object> params = relationMapBean.getParams();
						String businessId = ParamUtil.getString(params, "businessId");
						String versionId = ParamUtil.getString(params, "versionId");
						String methodName = ParamUtil.getString(params, "methodName");
						// The interface definition is converted to a MagicServiceDetail and handed
						// to the formula update along with the old and new values.
						MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.getEntityFormCache(businessId, versionId, methodName);
						MagicServiceDetail serviceDetail = MagicPrivateUtils.convert(entity);
						FormFormulaBean conditionFormula = relationMapBean.getConditionFormula();
						conditionFormula.updateFormula4Bizrdirect(orgMap.get("oldValue").toString(), orgMap.get("newValue").toString(), serviceDetail, 1);
					}
				}
			}
		}
	}

	@Override
	public Map<String, Object> filterRelationship4QueryBtn(Long formId, String tableName) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		List<Map<String, Object>> relations = new ArrayList<Map<String, Object>>();
		// The list is put in the result before the try, so a failure part-way returns the
		// relations gathered so far instead of throwing; the error is only logged.
		resultMap.put("relations", relations);
		try {
			FormBean formBean = this.cap4FormManager.getForm(formId, false);
			List<Long> relationIdList = formBean.getFormRelationshipIdList();
			for (Long relationId : relationIdList) {
				FormRelationshipBean relationshipBean = this.cap4FormCacheManager.getFormRelationshipBean(relationId);
				// A relation is kept only when its target is a default form provider, it is
				// system-selected, and the bean allows use in the show-form button for tableName.
				if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(relationshipBean.getTargetFormVersion())
				        && FormRelationEnums.ViewSelectType.system.getKey() == relationshipBean.getRelationType() && relationshipBean.canUseInShowFormBtn(tableName)) {

					Map<String, Object> relationInfoMap = new HashMap<String, Object>();
					relationInfoMap.putAll(getRelationDetailInfoMap(relationshipBean));
					relations.add(relationInfoMap);
				}
			}
		} catch (Exception e) {
			LOGGER.error("获取本业务包内关联关系异常！" + e.getMessage(), e);
		}
		return resultMap;
	}

	private Map<String, Object> getRelationDetailInfoMap(FormRelationshipBean relationshipBean) {
		Map<String, Object> detailInfoMap = new HashMap<String, Object>();
		// A null bean yields an empty map.
		if (relationshipBean != null) {
			detailInfoMap.put("relationId", String.valueOf(relationshipBean.getId()));
			detailInfoMap.put("relationName", relationshipBean.getName());
			Long targetFormId = relationshipBean.getTargetFormId();
			// Inner relations without a target form id resolve one from the first mapping's
			// businessId, versionId and methodName through MagicHandleFormUtils.
			if (((targetFormId == null) || (targetFormId.longValue() == 0L))
			        && (FormRelationEnums.relationApplicationType.inner.getKey().equals(relationshipBean.getApplicationType()))) {
				FormRelationshipMapBean formRelationshipMapBean = (FormRelationshipMapBean) relationshipBean.relationMapList.get(0);
				String bid = ParamUtil.getString(formRelationshipMapBean.getParams(), "businessId", "");
				String version = ParamUtil.getString(formRelationshipMapBean.getParams(), "versionId", "");
				String methodName = ParamUtil.getString(formRelationshipMapBean.getParams(), "methodName", "");
				targetFormId = MagicHandleFormUtils.getProviderFormId(bid, version, methodName);
			}
			FormBean currentFormBean = this.cap4FormCacheManager.getForm(relationshipBean.getSourceFormId());
			FormBean targetFormBean = this.cap4FormCacheManager.getForm(targetFormId);
			detailInfoMap.put("targetFormName", targetFormBean.getFormName());
			detailInfoMap.put("targetFormId", String.valueOf(targetFormId));
			List<Map<String, Object>> pcRights = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> mbRights = new ArrayList<Map<String, Object>>();
			List<FormViewBean> formViewBeanList = targetFormBean.getFormViewList();
			for (FormViewBean formViewBean : formViewBeanList) {
				List<FormAuthViewBean> operations = formViewBean.getAllOperations();
				for (FormAuthViewBean auth : operations) {
					// Only show-type operations that are not deleted become rights; rightId joins
					// view id and operation id with a dot, and rightName joins the names the same
					// way.
					if ((auth.isDelete()) || (!Enums.FormAuthorizationType.show.getKey().equals(auth.getType()))) {
						continue;
					}
					Map<String, Object> authInfoMap = new HashMap<String, Object>();
					authInfoMap.put("rightId", formViewBean.getId() + "." + auth.getId());
					authInfoMap.put("rightName", formViewBean.getFormViewName() + "." + auth.getName());
					// Views of the RentedexForm type are listed as PC rights, and every other view
					// type as mobile.
					if (Enums.ViewType.RentedexForm.getText().equals(formViewBean.getFormViewType()))
						pcRights.add(authInfoMap);
					else {
						mbRights.add(authInfoMap);
					}
				}
			}

			// The tooltip uses only the first map bean's conditions. "&#10;" is the HTML line-feed
			// entity, so the title breaks into lines when shown as an attribute. Every condition
			// line, the last one included, ends with "and". Example: key "a" and value "b" give "a
			// =  b  and &#10;".
			Map<String, String> conditionMap = ((FormRelationshipMapBean) relationshipBean.getRelationMapList().get(0)).getSystemRelationConditionMap();
			StringBuilder sb = new StringBuilder();
			sb.append("关联条件&#10;");
			sb.append("源表单:").append(currentFormBean.getFormName()).append("      目标表单:").append(targetFormBean.getFormName()).append("&#10;");
			String doubleNull = "  ";
			for (Map.Entry<String, String> entry : conditionMap.entrySet()) {
				String key = (String) entry.getKey();
				String val = (String) entry.getValue();
				sb.append(key).append(doubleNull).append("=").append(doubleNull).append(val).append(doubleNull).append("and &#10;");
			}
			detailInfoMap.put("title", sb.toString());
			detailInfoMap.put("pcRights", pcRights);
			detailInfoMap.put("mbRights", mbRights);
		}
		return detailInfoMap;
	}

	@Override
	public Map<String, Object> getSysRelationDetailInfoMap(String relationId) {
		// relationId must be numeric text; Long.parseLong throws NumberFormatException otherwise.
		FormRelationshipBean relationshipBean = this.cap4FormCacheManager.getFormRelationshipBean(Long.parseLong(relationId));
		return getRelationDetailInfoMap(relationshipBean);
	}

	// Setter injection: no method above checks these fields for null, so each must be set before
	// use.
	public void setCap4FormDesignManager(CAP4FormDesignManager cap4FormDesignManager) {
		this.cap4FormDesignManager = cap4FormDesignManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setCap4FormBusinessRelationDAO(CAP4FormBusinessRelationDAO cap4FormBusinessRelationDAO) {
		this.cap4FormBusinessRelationDAO = cap4FormBusinessRelationDAO;
	}

	public FormulaDAO getFormulaDAO() {
		return this.formulaDAO;
	}

	public void setFormulaDAO(FormulaDAO formulaDAO) {
		this.formulaDAO = formulaDAO;
	}

	public ICAP4MagicManager getCap4MagicManager() {
		return this.cap4MagicManager;
	}

	public void setCap4MagicManager(ICAP4MagicManager cap4MagicManager) {
		this.cap4MagicManager = cap4MagicManager;
	}

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}
}
