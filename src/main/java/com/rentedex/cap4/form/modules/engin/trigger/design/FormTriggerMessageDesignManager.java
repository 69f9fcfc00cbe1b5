/*
 * Designs message-sending trigger actions. getActionFromMap turns the page's string map into an
 * action holding message content, an SMS flag, an optional data right and a list of recipients.
 * getParamFromAction turns the action back into page params and re-encodes the recipients as the
 * same comma-separated "name|value" text, plus a display form. initializeActionBean and
 * toJsonObject add the content and SMS keys on top of the inherited JSON handling.
 * checkFieldInActionSet reports whether a field appears as a content placeholder or as a
 * recipient.
 */
package com.rentedex.cap4.form.modules.engin.trigger.design;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerBean.ActionParam;
import com.rentedex.cap4.form.bean.FormTriggerBean.CheckResultEnum;
import com.rentedex.cap4.form.bean.FormTriggerBean.EntityType;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerType;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerInnerDesignManager;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormTriggerMessageDesignManager extends FormTriggerInnerDesignManager {

	/**
	 * Used to fetch the source form, which is needed to render recipient display names.
	 */
	private CAP4FormCacheManager cap4FormCacheManager;


	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	@Override
	public String getId() {
		return TriggerType.Message.getKey();
	}

	@Override
	public String getName() {
		return TriggerType.Message.getText();
	}

	public Integer getSort() {
		return TriggerType.Message.ordinal();
	}

	@Override
	public boolean canInFormManager() {
		return true;
	}

	@Override
	public String getTriggerBusinessTypeKey() {
		return TriggerType.Message.getOwnerType().getKey();
	}

	@Override
	public String getTriggerBusinessTypeText() {
		return TriggerType.Message.getOwnerType().getText();
	}

	@Override
	public FormTriggerActionBean getActionFromMap(FormTriggerBean triggerBean, Map<String, String> map) throws BusinessException {
		FormTriggerActionBean actionBean = new FormTriggerActionBean(triggerBean);
        String actionId = map.get("actionId");
		// A blank actionId gets a fresh UUIDLong id; any other value is parsed, and a non-numeric
		// one throws NumberFormatException.
		actionBean.setId(Strings.isBlank(actionId) ? UUIDLong.longUUID() : Long.parseLong(actionId));
		actionBean.setType(map.get("actionType"));
		actionBean.setName(getName());
		actionBean.addParam(ActionParam.MsgContent.getKey(), map.get(ActionParam.MsgContent.getKey()));
		actionBean.addParam(ActionParam.MsgSendSMS.getKey(), map.get(ActionParam.MsgSendSMS.getKey()));
		if (map.get(ActionParam.DataRight.getKey()) != null) {
			actionBean.addParam(ActionParam.DataRight.getKey(), map.get(ActionParam.DataRight.getKey()));
		}
		String regex = "\\|";
		List<SimpleObjectBean> msgMemList = new ArrayList<SimpleObjectBean>();
		// The list is attached before it is filled, so the action always has an Entity param,
		// which is empty when no recipients are sent.
		actionBean.addParam(ActionParam.Entity.getKey(), msgMemList);
		String msgMem = map.get("messageMem");
		if(Strings.isNotBlank(msgMem)){
			//格式：name|value，多个以逗号分隔
			String[] roles = msgMem.split(",");
			FormBean sourceFormBean = getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());
			for(String role : roles){
				SimpleObjectBean object = new SimpleObjectBean();
				String[] keyValue = role.split(regex);
				object.setType(EntityType.MessageSender.getKey());
				object.setName(keyValue[0]);
				object.setValue(keyValue[1].trim());
				String show = object.getName() + "|" + object.getValue();
				// Each recipient gets its own display text, resolved against the source form.
				object.setDisplay(FormDesignUtil.getShowMemNameByIds(show,sourceFormBean));
				msgMemList.add(object);
			}
		}



		return actionBean;
	}

	/**
	 * 根据动作配置构建页面参数
	 * @param triggerBean
	 * @param bean
	 * @return
	 * @throws BusinessException
	 */
	public Map<String, Object> getParamFromAction(FormTriggerBean triggerBean, FormTriggerActionBean bean) throws BusinessException {
		Map<String, Object> actionMap = new HashMap<String, Object>();
		actionMap.put("actionId", bean.getId());
		actionMap.put("actionType", bean.getType());
		FormBean sourceFormBean = getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());

		//消息发送人
		for (Map.Entry<String, Object> entry : bean.getParam().entrySet()) {
			if (ActionParam.Entity.getKey().equals(entry.getKey())) {
				List<SimpleObjectBean> msgMemList = (List<SimpleObjectBean>) entry.getValue();
				StringBuilder memSb = new StringBuilder();
				String memName = "";
				int i=0;
				int entitySize = msgMemList.size();
				for (SimpleObjectBean object: msgMemList) {
					memSb.append(object.getName()).append("|").append(object.getValue()).append(i<entitySize-1?",":"");
					i++;
				}
				String mem = memSb.toString();
				actionMap.put("messageMem", mem);
				if(Strings.isNotBlank(mem)){
					memName=  FormDesignUtil.getShowMemNameByIds(mem,sourceFormBean);
				}
				actionMap.put("messageMem_txt", memName);
			} else {
				actionMap.put(entry.getKey(), entry.getValue());
			}
		}
		return actionMap;
	}

	public String checkFieldInActionSet(FormBean formBean, String fieldName, FormTriggerActionBean actionBean) throws BusinessException {
		// Content placeholders use the field's display name in braces, so the field must exist in
		// the form.
		String display = formBean.getFieldBeanByName(fieldName).getDisplay();
		String msgContent = (String) actionBean.getParam(ActionParam.MsgContent.getKey());
		if (msgContent.contains("{" + display + "}")) {
			return CheckResultEnum.msgContent.getKey();
		}
		List<SimpleObjectBean> msgMem = (List<SimpleObjectBean>) actionBean.getParam(ActionParam.Entity.getKey());
		// Entries named "FormField" carry field names in their value, matched by substring.
		for (SimpleObjectBean sob : msgMem) {
			if ("FormField".equals(sob.getName()) && sob.getValue().contains(fieldName)) {
				return CheckResultEnum.member.getKey();
			}
		}
		return CheckResultEnum.none.getKey();
	}

	@Override
	public void initializeActionBean(FormTriggerActionBean actionBean, Map<String, Object> jsonMap,
			BusinessDataBean businessDataBean) throws BusinessException {
		// Base JSON fields are restored first, then content and the SMS flag are read from the
		// "param" map.
		super.initializeActionBean(actionBean, jsonMap, businessDataBean);
		Map<String, Object> paramJsonMap = (Map<String, Object>) jsonMap.get("param");
		actionBean.addParam(ActionParam.MsgContent.getKey(), paramJsonMap.get(ActionParam.MsgContent.getKey()));
		actionBean.addParam(ActionParam.MsgSendSMS.getKey(), paramJsonMap.get(ActionParam.MsgSendSMS.getKey()));
	}

	@Override
	public Map<String, Object> toJsonObject(FormTriggerActionBean actionBean, BusinessDataBean businessDataBean, boolean forRecord) {
		// The parent's JSON is extended with the same two keys that initializeActionBean reads
		// back.
		Map<String, Object> jsonMap = super.toJsonObject(actionBean, businessDataBean, forRecord);

		jsonMap.put(ActionParam.MsgContent.getKey(), actionBean.getParam(ActionParam.MsgContent.getKey()));
		jsonMap.put(ActionParam.MsgSendSMS.getKey(), actionBean.getParam(ActionParam.MsgSendSMS.getKey()));
		return jsonMap;
	}
}
