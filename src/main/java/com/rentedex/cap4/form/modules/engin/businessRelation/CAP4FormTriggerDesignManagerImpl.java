package com.rentedex.cap4.form.modules.engin.businessRelation;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerConditionBean;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerRecordDAO;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerBaseDesignInterface;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.quartz.QuartzHolder;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Design of a form's triggers: a trigger (its name, type, target form, flow point, conditions)
 * with its actions, each action set up by the trigger design manager of its type
 * (FormTriggerUtil); stored as a business relation of the source form and kept in the form
 * cache. The trigger designer's page reaches the design methods through Ajax.
 */
public class CAP4FormTriggerDesignManagerImpl implements CAP4FormTriggerDesignManager {

	private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormTriggerDesignManagerImpl.class);

	private CAP4FormCacheManager cap4FormCacheManager;

	private CAP4FormBusinessRelationDAO cap4FormBusinessRelationDAO;

	private CAP4FormTriggerRecordDAO cap4FormTriggerRecordDAO;

	private ICAP4MagicManager cap4MagicManager;

	@SuppressWarnings("unchecked")
	private static Map<String, Object> parse(String json) {
		// Blank input, or JSON that is not an object (an array or a scalar), gives an empty map
		// and never null, so callers can read keys without a null check.
		Object o = Strings.isBlank(json) ? null : JSONUtil.parseJSONString(json);
		return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
	}

	private static Long longOf(Object o) {
		// Null, blank and the text "null" all count as no id. Surrounding spaces are trimmed, so "
		// 42 " gives 42L. Any other non-numeric text throws NumberFormatException.
		if (o == null || Strings.isBlank(String.valueOf(o)) || "null".equals(String.valueOf(o))) {
			return null;
		}
		return Long.valueOf(String.valueOf(o).trim());
	}

	private FormBean form(Object formId) throws BusinessException {
		// A missing id and an id with no cached form end in the same BusinessException, so callers
		// always get a form.
		Long id = longOf(formId);
		FormBean fb = id == null ? null : cap4FormCacheManager.getForm(id);
		if (fb == null) {
			throw new BusinessException("表单不存在：" + formId);
		}
		return fb;
	}

	/**
	 * The trigger (paramMap JSON: formId, triggerId; a new one when none) for the editor: the
	 * trigger's settings ("trigger") and the action types the form can use ("actionTypes").
	 */
	@AjaxAccess
	@Override
	public Map<String, Object> editTrigger(String paramMap) throws BusinessException {
		Map<String, Object> p = parse(paramMap);
		FormBean fb = form(p.get("formId"));
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		Long triggerId = longOf(p.get("triggerId"));
		// A blank triggerId and one not in the cache both give an empty "trigger" map, which the
		// editor treats as a new trigger.
		FormTriggerBean trigger = triggerId == null ? null : cap4FormCacheManager.getFormTriggerBean(triggerId);
		result.put("formId", String.valueOf(fb.getId()));
		result.put("formName", fb.getFormName());
		result.put("trigger", trigger == null ? new HashMap<String, Object>() : parse(trigger.toJSon4Record()));
		List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
		// Only the action types the form's type allows are offered.
		for (FormTriggerBaseDesignInterface d : FormTriggerUtil.getDesignManagerListByFormType(Enums.FormType.getEnumByKey(fb.getFormType()))) {
			Map<String, Object> t = new LinkedHashMap<String, Object>();
			t.put("id", d.getId());
			t.put("name", d.getName());
			types.add(t);
		}
		result.put("actionTypes", types);
		return result;
	}

	/** The actions of the trigger (paramMap JSON: triggerId) as their design managers show them ("actions"). */
	@AjaxAccess
	@Override
	public Map<String, Object> getActionList(String paramMap) throws BusinessException {
		Map<String, Object> p = parse(paramMap);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		List<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();
		Long triggerId = longOf(p.get("triggerId"));
		FormTriggerBean trigger = triggerId == null ? null : cap4FormCacheManager.getFormTriggerBean(triggerId);
		if (trigger != null && trigger.getActionList() != null) {
			for (FormTriggerActionBean a : trigger.getActionList()) {
				FormTriggerBaseDesignInterface d = FormTriggerUtil.getDesignManagerByKey(a.getType());
				// An action whose type has no design manager is left out of the list; the call
				// does not fail.
				if (d != null) {
					// The manager's map is copied, so adding id, type and name never changes the
					// map it returned.
					Map<String, Object> m = new LinkedHashMap<String, Object>(d.getParamFromAction(trigger, a));
					m.put("id", String.valueOf(a.getId()));
					m.put("type", a.getType());
					m.put("name", a.getName());
					actions.add(m);
				}
			}
		}
		result.put("actions", actions);
		return result;
	}

	/** Whether no other trigger of the form has the name. */
	@AjaxAccess
	@Override
	public boolean validateTriggerName(String triggerName, String formId, String triggerId) {
		// A blank name is never valid. A formId that is not numeric throws NumberFormatException.
		if (Strings.isBlank(triggerName) || Strings.isBlank(formId)) {
			return false;
		}
		Set<FormTriggerBean> triggers = cap4FormCacheManager.getFormTriggerBeanListByFormId(Long.parseLong(formId.trim()));
		if (triggers == null) {
			return true;
		}
		for (FormTriggerBean t : triggers) {
			// The trimmed name is compared with stored names as they are. Ids are compared as
			// text, so the trigger being edited does not clash with itself. A null triggerId
			// matches no trigger, so every trigger with the same name counts.
			if (triggerName.trim().equals(t.getName()) && !String.valueOf(t.getId()).equals(triggerId)) {
				return false;
			}
		}
		return true;
	}

	/** "" when the trigger of the form may be saved: the form exists and is in use; else why not. */
	@AjaxAccess
	@Override
	public String validateTrigger4Save(Long formId, Long triggerId) {
		FormBean fb = formId == null ? null : cap4FormCacheManager.getForm(formId);
		if (fb == null) {
			return "表单不存在或已被删除！";
		}
		// Only a draft form is refused; every other state may have triggers.
		if (fb.getState() == Enums.FormStateEnum.draft.getKey()) {
			return "表单未发布，不能设置触发！";
		}
		if (triggerId != null) {
			FormTriggerBean t = cap4FormCacheManager.getFormTriggerBean(triggerId);
			// A trigger with no source form id passes this check.
			if (t != null && t.getSourceFormId() != null && !t.getSourceFormId().equals(formId)) {
				return "触发不属于该表单！";
			}
		}
		return "";
	}

	/**
	 * Saves a trigger (triggerMap: formId, id (new when blank), name, type, targetFormId,
	 * triggerPoint, enable, conditionFirstMet, filterCondition and dateCondition as JSON maps)
	 * with its actions (each map's "actionType", else "type", names the action's design manager). Returns the id.
	 */
	@AjaxAccess
	@Override
	public String saveTrigger2DB(Map<String, String> triggerMap, List<Map<String, String>> actionList) throws BusinessException {
		FormBean fb = form(triggerMap.get("formId"));
		Long id = longOf(triggerMap.get("id"));
		// All checks run before anything is built or stored, so a refused save leaves store, cache
		// and schedules as they were.
		String msg = validateTrigger4Save(fb.getId(), id);
		if (Strings.isNotBlank(msg)) {
			throw new BusinessException(msg);
		}
		if (!validateTriggerName(triggerMap.get("name"), String.valueOf(fb.getId()), id == null ? null : String.valueOf(id))) {
			throw new BusinessException("触发名称为空或已存在：" + triggerMap.get("name"));
		}
		// The old trigger is read from the cache before it is replaced, to keep its creator and
		// create time.
		FormTriggerBean old = id == null ? null : cap4FormCacheManager.getFormTriggerBean(id);
		FormTriggerBean trigger = new FormTriggerBean();
		trigger.setId(id == null ? com.rentedex.ctp.util.UUIDLong.longUUID() : id);
		trigger.setName(triggerMap.get("name").trim());
		trigger.setType(triggerMap.get("type"));
		trigger.setSourceFormId(fb.getId());
		Long target = longOf(triggerMap.get("targetFormId"));
		// Without a target form, the trigger acts on its own form.
		trigger.setTargetFormId(target == null ? fb.getId() : target);
		trigger.setTriggerPoint(triggerMap.get("triggerPoint"));
		// Enabled unless "enable" is exactly "false" or "0", so a missing value means enabled.
		// conditionFirstMet works the other way: it is on only for "true" or "1".
		trigger.setEnable(!"false".equals(triggerMap.get("enable")) && !"0".equals(triggerMap.get("enable")));
		// The state mirrors enable: 1 when enabled, 0 when not.
		trigger.setState(trigger.isEnable() ? 1 : 0);
		trigger.setConditionFirstMet("true".equals(triggerMap.get("conditionFirstMet")) || "1".equals(triggerMap.get("conditionFirstMet")));
		trigger.setCreateId(old == null ? AppContext.currentUserId() : old.getCreateId());
		trigger.setCreateTime(old == null ? new Date() : old.getCreateTime());
		// A blank condition leaves the trigger with no condition of that kind.
		if (Strings.isNotBlank(triggerMap.get("filterCondition"))) {
			trigger.setFilterCondition(new FormTriggerConditionBean(trigger, parse(triggerMap.get("filterCondition")), null));
		}
		if (Strings.isNotBlank(triggerMap.get("dateCondition"))) {
			trigger.setDateCondition(new FormTriggerConditionBean(trigger, parse(triggerMap.get("dateCondition")), null));
		}
		List<FormTriggerActionBean> actions = new ArrayList<FormTriggerActionBean>();
		if (actionList != null) {
			for (Map<String, String> a : actionList) {
				// the designer's page names the action's type "actionType", as the design managers read it
				String actionType = Strings.isNotBlank(a.get("actionType")) ? a.get("actionType") : a.get("type");
				// An unknown type aborts the whole save before any row is touched.
				FormTriggerBaseDesignInterface d = FormTriggerUtil.getDesignManagerByKey(actionType);
				if (d == null) {
					throw new BusinessException("未知的触发动作类型：" + actionType);
				}
				FormTriggerActionBean action = d.getActionFromMap(trigger, a);
				// Actions that already have an id keep it, so saving again does not renumber them.
				action.setIdIfNew();
				action.setFormTriggerBean(trigger);
				actions.add(action);
			}
		}
		trigger.setActionList(actions);
		// Saving replaces the stored relation under the same id: the old row is deleted first,
		// then the new one is saved.
		if (old != null) {
			cap4FormBusinessRelationDAO.deleteById(old.getId());
		}
		cap4FormBusinessRelationDAO.save(trigger.toCAPFormBusinessRelation());
		cap4FormTriggerRecordDAO.createTriggerRecordTable(FormTriggerUtil.getTriggerRecordName(fb));
		// The cache and the form's trigger set are updated only after the row is stored.
		cap4FormCacheManager.addFormTriggerBean(trigger.getId(), trigger);
		fb.addFormTriggerSet(trigger.getId());
		// Schedules grouped under the trigger id are dropped only when an existing trigger is
		// saved disabled or without a time condition.
		if (old != null && (!trigger.isEnable() || !trigger.hasTimeCondition())) {
			QuartzHolder.deleteQuartzJobByGroup(String.valueOf(trigger.getId()));
		}
		LOGGER.info(AppContext.currentUserName() + " 保存触发：" + fb.getFormName() + " - " + trigger.getName());
		return String.valueOf(trigger.getId());
	}

	/** Deletes triggers: their stored rows, cache entries, data-service mappings and schedules. */
	@AjaxAccess
	@Override
	public void deleteTrigger(List<String> triggerId) throws BusinessException {
		// A null list does nothing. Blank or "null" ids are skipped; a non-numeric id throws and
		// stops the loop.
		if (triggerId == null) {
			return;
		}
		for (String s : triggerId) {
			Long id = longOf(s);
			if (id == null) {
				continue;
			}
			// t is null when the trigger is not cached. The row, cache entry and schedules are
			// still removed by id.
			FormTriggerBean t = cap4FormCacheManager.getFormTriggerBean(id);
			// a data-service trigger's actions are mapped onto its service: those mappings go with it
			cap4MagicManager.deleteReflectionsByTrigger(t);
			cap4FormBusinessRelationDAO.deleteById(id);
			cap4FormCacheManager.removeFormTriggerBean(id);
			// The form's trigger set can only be updated when the cached trigger names its source
			// form.
			if (t != null && t.getSourceFormId() != null) {
				FormBean fb = cap4FormCacheManager.getForm(t.getSourceFormId());
				if (fb != null) {
					fb.removeFormTriggerSet(id);
				}
			}
			QuartzHolder.deleteQuartzJobByGroup(String.valueOf(id));
		}
	}

	/**
	 * The sub table whose fields a condition (its display text, fields as "{display}" or by name)
	 * names; "" when it names only master fields (fromMasterTable: master fields never count).
	 */
	@Override
	public String getSubTableNameInCondition(long formId, String fieldName, boolean fromMasterTable) throws BusinessException {
		// A blank condition gives "" without looking up the form.
		if (Strings.isBlank(fieldName)) {
			return "";
		}
		FormBean fb = form(formId);
		// The first sub table in the form's order with a matching field wins. Names match as
		// substrings, so a field name contained in a longer name also matches.
		for (FormTableBean sub : fb.getSubTableBean()) {
			for (FormFieldBean f : sub.getFields()) {
				if (fieldName.contains("{" + f.getDisplay() + "}") || fieldName.contains(f.getName())) {
					return sub.getTableName();
				}
			}
		}
		return "";
	}

	/** Whether the sender field (senderName, else fieldName) is a field of a sub table. */
	@Override
	public boolean senderIsSubField(long formId, String fieldName, String senderName) throws BusinessException {
		FormBean fb = form(formId);
		String name = Strings.isNotBlank(senderName) ? senderName : fieldName;
		// A qualified name such as "table.field" is looked up by the part after the last dot. When
		// that finds nothing, the whole name is tried as display text.
		FormFieldBean f = name == null ? null : fb.getFieldBeanByName(name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : name);
		if (f == null && name != null) {
			f = fb.getFieldBeanByDisplay(name);
		}
		return f != null && !f.isMasterField();
	}

	/** Whether the sender field is a field of the sub table (by name, else by display senderName). */
	@Override
	public boolean senderIsSubField(long formId, String subTableName, String senderField, String senderName) throws BusinessException {
		FormBean fb = form(formId);
		FormTableBean sub = fb.getTableByTableName(subTableName);
		// An unknown table or the main table never counts as a sub table.
		if (sub == null || sub.isMainTable()) {
			return false;
		}
		// A match either by field name or by display name is enough.
		return (senderField != null && sub.getFieldBeanByName(senderField) != null)
				|| (senderName != null && sub.getFieldBeanByDisplay(senderName) != null);
	}

	/** The sub tables whose fields the message text names ("{display}"), comma separated. */
	@Override
	public String getSubTableNameInMsgContent(long formId, String fieldName) throws BusinessException {
		FormBean fb = form(formId);
		StringBuilder sb = new StringBuilder();
		for (FormTableBean t : FormTriggerUtil.getSubTableBeanInMsgContent(fb, fieldName)) {
			// Commas go only between names; when no table matches, the result is "".
			sb.append(sb.length() == 0 ? "" : ",").append(t.getTableName());
		}
		return sb.toString();
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setCap4FormBusinessRelationDAO(CAP4FormBusinessRelationDAO cap4FormBusinessRelationDAO) {
		this.cap4FormBusinessRelationDAO = cap4FormBusinessRelationDAO;
	}

	public void setCap4FormTriggerRecordDAO(CAP4FormTriggerRecordDAO cap4FormTriggerRecordDAO) {
		this.cap4FormTriggerRecordDAO = cap4FormTriggerRecordDAO;
	}

	public void setCap4MagicManager(ICAP4MagicManager cap4MagicManager) {
		this.cap4MagicManager = cap4MagicManager;
	}
}
