/*
 * Sends form-trigger messages to organisation members. execute turns each configured receiver
 * entity into members through getMsgReceivers, builds message texts from master and sub-table row
 * data in getMsgContentList, and splits the receivers into those who may open a drill-through link
 * and those who may not. Each content is then sent to both groups. Receivers taken from sub-table
 * fields go a separate way: getFieldReceivers only records those field expressions in subReceiver.
 * getMsgContentList then reads them row by row and fills subReceiverContent with per-member texts,
 * which execute sends after the main batch. orgManager must be injected through setOrgManager
 * before execute runs.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.affair.manager.AffairManager;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.content.affair.constants.StateEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.affair.CtpAffair;
import com.rentedex.ctp.common.usermessage.Constants;
import com.rentedex.ctp.common.usermessage.MessageContent;
import com.rentedex.ctp.common.usermessage.MessageReceiver;
import com.rentedex.ctp.organization.OrgConstants.ROLE_BOND;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.Strings.CollectionActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * 当前模块的触发设置监听器实现，发送消息
 * 
 */
public class FormTriggerMessageAction extends FormTriggerBaseActionManager {
    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerMessageAction.class);

    /**
     * Serves every organisation lookup in this action. It stays null until setOrgManager is
     * called.
     */
    private OrgManager orgManager;

    @Override
    public String getId() {
        // Identifies this action by the key of the Message trigger type.
        return FormTriggerBean.TriggerType.Message.getKey();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(FormTriggerActionContext context) throws BusinessException {
        // A disabled trigger is logged and skipped, so no message is sent and no trigger record is
        // written.
        if (context.getTriggerBean().isEnable() == false) {
            LOGGER.error("当前触发已停用，不执行");
            return;
        }
        FormBean formBean = context.getFormBean();
        FormTriggerActionBean actionBean = context.getActionBean();

        // This param and the entity list are read before the try block, so a failure here reaches
        // the caller directly instead of going through sendErrorMsg.
        String msgContent = actionBean.getParam(FormTriggerBean.ActionParam.MsgContent.getKey()).toString();
        // In each entity, the name is the receiver type key that getMsgReceivers dispatches on
        // (Department, Member, FormField, ...), and the value is the id or field expression it
        // resolves.
        List<SimpleObjectBean> msgMem = (List<SimpleObjectBean>) actionBean.getParam(FormTriggerBean.ActionParam.Entity.getKey());
        List<V3xOrgMember> members = new ArrayList<V3xOrgMember>();
        // A set, so a member reached through several entities is messaged once in the main batch.
        Set<Long> receivers = new HashSet<Long>();
        // Maps a sub-table name to the field expressions that getFieldReceivers deferred because
        // their values live in sub-table rows.
        Map<String, List<String>> subReceiver = new HashMap<String, List<String>>();
        // Filled by getMsgContentList: member id to the contents that only that member receives,
        // built from the sub-table rows that name them.
        Map<Long, List<MessageContent>> subReceiverContent = new HashMap<Long, List<MessageContent>>();
        try {
            // 设置发送人员
            for (SimpleObjectBean entity : msgMem) {
                // The master record's start member is passed as the creator id, which the Role and
                // Node receiver types resolve against.
                members.addAll(this.getMsgReceivers(context, entity.getName(), entity.getValue(), context.getMasterBean().getStartMemberId(), subReceiver));
            }
            for (V3xOrgMember member : members) {
                // A lookup can add a null entry, for example a Member id with no matching member.
                // Such entries are logged and dropped, so receivers holds only real member ids.
                if (member == null) {
                    LOGGER.error("消息接收人为空，其ID对应的人员不能存在！");
                    continue;
                }
                receivers.add(member.getId());
            }
            // 设置发送内容
            List<MessageContent> msgContents = getMsgContentList(context, msgContent, receivers, subReceiver, subReceiverContent);
            // 可打开穿透链接的人员
            Set<Long> linkIds = getOpenLinkMemberIds(formBean, context.getModuleId());
            // 有穿透链接的人员列表
            List<Long> linkId = Strings.getCollectionActionResult(receivers, linkIds, CollectionActionType.intersection);
            // From here on, receivers holds only the members who get the plain message without a
            // link.
            if (Strings.isNotEmpty(linkId)) {
                // 原receivers去掉有穿透链接的人，剩下的是无穿透链接的人
                receivers.removeAll(linkId);
            }
            // 获取是否发短信字段
            boolean sendSms = false;
            String sms = (String)actionBean.getParam(FormTriggerBean.ActionParam.MsgSendSMS.getKey());
            // Only the exact string "1" turns SMS on. A null, blank or any other value leaves it
            // off.
            if(Strings.isNotBlank(sms) && "1".equals(sms)) {
            	sendSms = true;
            }
            String showRightId = "";
            // 获取穿透提交的数据权限
            if (formBean.isFlowForm() == false) {
                // DataRight is read as "pc,phone", and from each part the id after its first dot
                // is used. Example: "p.11,m.22" gives pcShowRightId 11 and phoneShowRightId 22.
                String dataRight = Objects.toString(context.getActionBean().getParam(FormTriggerBean.ActionParam.DataRight.getKey()), "");
                // PC数据权限id，无穿透则为0
                String pcShowStr = Strings.isEmpty(dataRight) ? "" : dataRight.split(",")[0];
                // An empty PC part gives id 0. A non-empty part with no dot throws here, inside
                // the try, and ends in sendErrorMsg.
                Long pcShowRightId = Strings.isEmpty(pcShowStr) ? 0L : Long.valueOf(pcShowStr.split("\\.")[1]);
                FormAuthViewBean pcAuthViewBean = formBean.getAuthViewBeanById(pcShowRightId);

                // 移动端数据权限id，无穿透则为0
                String phoneShowStr = Strings.isEmpty(dataRight) || dataRight.split(",").length < 2 ? "" : dataRight.split(",")[1];
                Long phoneShowRightId = Strings.isEmpty(phoneShowStr) ? 0L : Long.valueOf(phoneShowStr.split("\\.")[1]);
                FormAuthViewBean phoneAuthViewBean = formBean.getAuthViewBeanById(phoneShowRightId);

                // Missing view beans are only logged. Sending still goes ahead with the ids as
                // computed.
                if (pcAuthViewBean == null || phoneAuthViewBean == null) {
                    LOGGER.info("没有设置消息的穿透显示权限！");
                }
                // With the example above, this gives "11_22". With no DataRight at all it gives
                // "0_0".
                showRightId = pcShowRightId + "_" + phoneShowRightId;
            }
            // The main batch: every main content goes to the no-link group and to the link group.
            sendMsgContent(context, receivers, linkId, msgContents, sendSms, showRightId);
            // Per-member sub-table contents follow the main batch and are sent one member at a
            // time.
            if (!subReceiverContent.isEmpty()) {
                List<Long> noLinkId = new ArrayList<Long>();
                List<Long> subLinkId = new ArrayList<Long>();
                for (Entry<Long, List<MessageContent>> entry : subReceiverContent.entrySet()) {
                    // Both lists are reused for each entry. After clearing, exactly one of them
                    // holds this entry's member, chosen by whether that member may open the link.
                    noLinkId.clear();
                    subLinkId.clear();
                    Long memberId = entry.getKey();
                    List<MessageContent> content = entry.getValue();
                    if (linkIds.contains(memberId)) {
                        subLinkId.add(memberId);
                    } else {
                        noLinkId.add(memberId);
                    }
                    sendMsgContent(context, noLinkId, subLinkId, content, sendSms, showRightId);
                }
            }
        } catch (Exception e) {
            // Any exception raised after the try starts is logged and reported to the context's
            // error receivers instead of being rethrown.
            sendErrorMsg(e, context);
        }
    }

    /**
     * 获取发送人员
     * @param key
     * @param value
     * @return
     * @throws BusinessException
     */
    private List<V3xOrgMember> getMsgReceivers(FormTriggerActionContext context, String key, String value, Long createId, Map<String, List<String>> subReceiver) throws BusinessException {
        // The form without a role. Entity-level receivers carry no role, while field receivers
        // pass the role part of their field expression.
        return getMsgReceivers(context, key, value, createId, subReceiver, null);
    }

    /**
     * 获取发送人员
     * @param key
     * @param value
     * @return
     * @throws BusinessException
     */
    @SuppressWarnings("deprecation")
	private List<V3xOrgMember> getMsgReceivers(FormTriggerActionContext context, String key, String value, Long createId, Map<String, List<String>> subReceiver, String role)
            throws BusinessException {
        // Keys are compared case-insensitively against a fixed name and, for most types, the
        // matching multi-value field key. An unknown key returns an empty list.
        List<V3xOrgMember> members = new ArrayList<V3xOrgMember>();
        if ("Department".equalsIgnoreCase(key) || FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equalsIgnoreCase(key)) {
            // When a role is given, this department-wide result is thrown away and replaced by the
            // role's members in that department.
            members = orgManager.getMembersByDepartment(Long.valueOf(value), false);
            if (Strings.isNotBlank(role)) {
                members = getDeptMembers(Long.valueOf(value), role);
            }
        } else if ("Member".equalsIgnoreCase(key) || FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equalsIgnoreCase(key)) {
            // Without a role the member is added even when the lookup gives null. execute drops
            // such nulls later.
            V3xOrgMember member = orgManager.getMemberById(Long.parseLong(value));
            if (Strings.isNotBlank(role)) {// 成员的角色
                // ReciprocalRoleReporter gives the member's reporter. Any other role is resolved
                // within the member's own department.
                if (role.contains("ReciprocalRoleReporter")) {
                    V3xOrgMember reporter = orgManager.getMemberById(member.getReporter());
                    if (reporter != null) {
                        members.add(reporter);
                    }
                } else {
                    members = getDeptMembers(member.getOrgDepartmentId(), role);
                }
            } else {
                members.add(member);
            }
        } else if ("Account".equalsIgnoreCase(key) || FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equalsIgnoreCase(key)) {
            // Without a role, this is every member of the account. With a role, the list starts
            // empty and stays empty if no role matches by id or by code.
            Long accountId = Long.parseLong(value);
            members = orgManager.getAllMembers(accountId);
            if (Strings.isNotBlank(role)) {
                members = new ArrayList<V3xOrgMember>();
                Long roleId = 0L;
                try {
                    // A role that is not numeric leaves roleId at 0. The code lookup below then
                    // finds the role by name within the account and uses the first match.
                    roleId = Long.valueOf(role);
                } catch (Exception e) {
                    LOGGER.error("触发消息角色执行id转换时移除，按照角色名称处理", e);
                }
                V3xOrgRole v3xRole = orgManager.getRoleById(roleId);
                if (v3xRole != null) {
                    members = orgManager.getMembersByRole(accountId, roleId);
                } else {
                    List<V3xOrgRole> v3xRoles = orgManager.getRoleByCode(role, accountId);
                    if (Strings.isNotEmpty(v3xRoles)) {
                        v3xRole = v3xRoles.get(0);
                        members = orgManager.getMembersByRole(accountId, v3xRole.getId());
                    }
                }
            }
        } else if ("Role".equalsIgnoreCase(key) || "Node".equalsIgnoreCase(key)) {
            // 角色：Sender:部门中与发起人一致的人/SenderSuperDept:上级部门中与发起一致的人/SenderSuperAccount:上级单位中与发起一致的人
            V3xOrgMember member = orgManager.getMemberById(createId);

            // The text left after removing the keyword is the role. Example: "SenderSuperDeptX"
            // looks up role "X" in the creator's parent department.
            if (value.contains("SenderSuperDept")) {
                V3xOrgDepartment department = orgManager.getParentDepartment(member.getOrgDepartmentId());
                if (department != null) {
                    members = getDeptMembers(department.getId(), value.replace("SenderSuperDept", ""));
                }
            } else if (value.contains("SenderSuperAccount")) {
                V3xOrgAccount account = orgManager.getAccountById(member.getOrgAccountId());
                if (account != null) {
                    // Climbs from the creator's account to its parent unit. No parent unit leaves
                    // the list empty.
                    account = (V3xOrgAccount) orgManager.getParentUnitById(account.getId());
                    if (account != null) {
                        members = orgManager.getMembersByAccountRoleOfUp(account.getId(), value.replace("SenderSuperAccount", ""));
                    }
                }
            } else if (value.contains("Sender")) {
                // Exact "Sender" is the creator alone. Otherwise the rest is a role in the
                // creator's department, e.g. "SenderDeptMember" becomes getDeptMembers(dept,
                // "DeptMember").
                if ("Sender".equals(value)) {//发起人本人
                    members.add(orgManager.getMemberById(createId));
                } else if (value.contains("ReciprocalRoleReporter")) {//相对角色，上级
                    V3xOrgMember reporter = orgManager.getMemberById(member.getReporter());
                    if (reporter != null) {
                        members.add(reporter);
                    }
                } else {
                    members = getDeptMembers(member.getOrgDepartmentId(), value.replace("Sender", ""));
                }
            }
        } else if ("Level".equalsIgnoreCase(key) || FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equalsIgnoreCase(key)) {
            members = orgManager.getMembersByLevel(Long.parseLong(value));
        } else if ("Post".equalsIgnoreCase(key) || FormFieldComEnum.EXTEND_MULTI_POST.getKey().equalsIgnoreCase(key)) {
            members = orgManager.getMembersByPost(Long.parseLong(value));
        } else if ("Team".equalsIgnoreCase(key)) {
            members = orgManager.getMembersByTeam(Long.parseLong(value));
        } else if ("Department_Role".equalsIgnoreCase(key)) {
            // The value is "deptId_role". Example: "100_X" gives department 100 and role "X". Text
            // after a second underscore is not used.
            String[] depRole = value.split("_");
            members = orgManager.getMembersByDepartmentRole(Long.parseLong(depRole[0]), depRole[1]);
        } else if ("Department_Post".equalsIgnoreCase(key)) {
            String[] depPost = value.split("_");
            // The value is "deptId_postId", and both parts must parse as longs.
            members = orgManager.getMembersByDepartmentPost(Long.parseLong(depPost[0]), Long.parseLong(depPost[1]));
        } else if ("FormField".equalsIgnoreCase(key)) {
            // This may return nothing: a sub-table field is only recorded in subReceiver and
            // resolved later, row by row.
            members.addAll(getFieldReceivers(context, value, createId, subReceiver));
        }
        return members;
    }

    /**
     * 获取部门的人员
     * @param deptId
     * @param role
     * @return
     * @throws BusinessException
     */
    private List<V3xOrgMember> getDeptMembers(Long deptId, String role) throws BusinessException {
        // The department must exist, because its id and account id are read unconditionally below.
        V3xOrgDepartment department = orgManager.getDepartmentById(deptId);
        List<V3xOrgMember> memberList = new ArrayList<V3xOrgMember>();
        // DeptMember is the one role word that needs no role lookup. It returns the department's
        // members, queried with the true flag.
        if ("DeptMember".equals(role)) {
            memberList = orgManager.getMembersByDepartment(department.getId(), true);
        } else {
            // Example: "SVjoin123" becomes "123" and is looked up by id. "SVjoinAbc" is kept whole
            // and looked up as a role code.
            if (role.startsWith("SVjoin")) {
                String roleIdTemp = role.substring("SVjoin".length());
                if (Strings.isDigits(roleIdTemp)) {
                    role = roleIdTemp;
                }
            }
            // A numeric role is looked up by id. Department-bound roles are resolved from this
            // department, account-bound roles across the role's own account, and any other bond or
            // unknown id gives an empty list.
            if (Strings.isDigits(role)) {
                Long roleId = Long.valueOf(role);
                V3xOrgRole v3xRole = orgManager.getRoleById(roleId);
                if (v3xRole != null) {
                    if (v3xRole.getBond() == ROLE_BOND.DEPARTMENT.ordinal()) {
                        memberList = orgManager.getMembersByDepartmentRoleOfUp(department.getId(), role);
                    } else if (v3xRole.getBond() == ROLE_BOND.ACCOUNT.ordinal()) {
                        memberList = orgManager.getMembersByRole(v3xRole.getOrgAccountId(), roleId);
                    }
                }
            } else {
                // A role that is not numeric is treated as a code within the department's account.
                // Only the first match is used.
                List<V3xOrgRole> v3xRoles = orgManager.getRoleByCode(role, department.getOrgAccountId());
                if (Strings.isNotEmpty(v3xRoles)) {
                    V3xOrgRole v3xRole = v3xRoles.get(0);
                    if (v3xRole.getBond() == ROLE_BOND.DEPARTMENT.ordinal()) {
                        memberList = orgManager.getMembersByRole(department.getId(), v3xRole.getId());
                    } else if (v3xRole.getBond() == ROLE_BOND.ACCOUNT.ordinal()) {
                        memberList = orgManager.getMembersByRole(v3xRole.getOrgAccountId(), v3xRole.getId());
                    }
                }
            }
        }
        return memberList;
    }

    /**
     * 获取表单字段中的发送人员
     * @param context
     * @param value
     * @param createId
     * @param subReceiver
     * @return
     * @throws BusinessException
     */
    private List<V3xOrgMember> getFieldReceivers(FormTriggerActionContext context, String value, Long createId, Map<String, List<String>> subReceiver) throws BusinessException {
        List<V3xOrgMember> members = new ArrayList<V3xOrgMember>();
        // The parts used here are index 0 as the type key, 1 as the field name and 3 as the role.
        String[] memStr = FormTriggerUtil.getFieldName(value);
        String fieldType = memStr[0];
        String fieldName = memStr[1];
        String fieldRole = memStr[3];
        FormFieldBean fieldBean = context.getFormBean().getFieldBeanByName(fieldName);
        if (fieldBean != null) {
            // A master field holds comma-separated ids, and each is resolved with the field's type
            // and role. Example: "11,,12" resolves 11 and 12, and the blank part is skipped.
            if (fieldBean.isMasterField()) {
                Object fieldValue = context.getMasterBean().getFieldValue(fieldName);
                if (fieldValue != null) {
                    String[] values = fieldValue.toString().split(",");
                    for (String val : values) {
                        if (Strings.isNotBlank(val)) {
                            members.addAll(this.getMsgReceivers(context, fieldType, val, createId, subReceiver, fieldRole));
                        }
                    }
                }
            } else {
                // A sub-table field adds no members now. Its raw expression is appended under the
                // owning table name, once for each entity that names it.
                List<String> fields = subReceiver.get(fieldBean.getOwnerTableName());
                if (Strings.isEmpty(fields)) {
                    fields = new ArrayList<String>();
                }
                fields.add(value);
                subReceiver.put(fieldBean.getOwnerTableName(), fields);
            }
        }
        return members;
    }

    /**
     * 获取所有消息内容
     * @param context
     * @param msgContent
     * @param receivers
     * @param subReceiver
     * @param subReceiverContent
     * @return
     * @throws BusinessException
     */
    private List<MessageContent> getMsgContentList(FormTriggerActionContext context, String msgContent, Set<Long> receivers, Map<String, List<String>> subReceiver,
            Map<Long, List<MessageContent>> subReceiverContent) throws BusinessException {
        List<MessageContent> msgContents = new ArrayList<MessageContent>();
        FormBean formBean = context.getFormBean();
        FormDataMasterBean masterBean = context.getMasterBean();
        FormTriggerBean triggerBean = context.getTriggerBean();
        boolean isTimeJob = context.isTime();

        // A copy of the master row plus the isAutoSend flag. getReplaceMsg lays it over each row
        // combination, so master values win when keys clash.
        Map<String, Object> allDataMap = new HashMap<String, Object>(masterBean.getRowData());
        allDataMap.put("isAutoSend", isTimeJob);
        Map<String, List<FormDataSubBean>> subDataMap = new LinkedHashMap<String, List<FormDataSubBean>>();
        String conditionSubTableName = triggerBean.getFilterConditionSubTableName();
        // 消息内容中包含的明细子表
        Set<FormTableBean> msgContentSubTableList = FormTriggerUtil.getSubTableBeanInMsgContent(formBean, msgContent);
        Map<String, Map<String, List<FormDataSubBean>>> subRecMap = new HashMap<String, Map<String, List<FormDataSubBean>>>();

        //克隆一份当前数据
        FormDataMasterBean cloneMasterBean = FormTriggerUtil.cloneNowMasterBean(context, masterBean);
        // 遍历子表数据，获取子表数据集合
        List<FormTableBean> tableBeans = formBean.getSubTableBean();
        for (FormTableBean tableBean : tableBeans) {
            List<FormDataSubBean> tempSubDataList = new ArrayList<FormDataSubBean>();
            // 子表数据集合
            List<FormDataSubBean> subDataList = cloneMasterBean.getSubData(tableBean.getTableName());
            List<String> subFields = subReceiver.get(tableBean.getTableName());
            // The filter condition's sub-table counts as relevant even when the message neither
            // references it nor names receivers in it.
            boolean isSameTable = conditionSubTableName.equalsIgnoreCase(tableBean.getTableName());
            for (FormDataSubBean subBean : subDataList) {
                // 此子表为执行条件的子表或消息内容中引用子表时，将子表中每一行数据加到子表数据集合tempSubDataList中
                if (isSameTable || msgContentSubTableList.contains(tableBean)) {
                    tempSubDataList.add(subBean);
                }
                // 此子表为执行条件的子表或此子表中有发送人字段时，获取需要发送消息的人信息和需要发送消息的子表数据
                if (isSameTable || Strings.isNotEmpty(subFields)) {
                    parseSubReceiverAndDataMap(subFields, tableBean, subBean, receivers, subRecMap);
                }
            }
            // Only tables with kept rows take part. The LinkedHashMap keeps the sub-table order
            // for combining.
            if (Strings.isNotEmpty(tempSubDataList)) {
                subDataMap.put(tableBean.getTableName(), tempSubDataList);
            }
        }
        // 发送人字段是子表字段时，先处理非子表的消息内容
        if (subDataMap.isEmpty()) {// 没有子表数据，只需要发送主表信息
            parseMsgReceiversContent(context, msgContents, allDataMap, msgContent, null);
        } else {
            // 执行条件中和消息内容中子表数据的组合
            List<Map<String, Object>> dataList = this.getSubDataMap(subDataMap);
            for (Map<String, Object> data : dataList) {
                parseMsgReceiversContent(context, msgContents, data, msgContent, allDataMap);
            }
        }
        // 处理发送人为子表字段时子表中的数据
        if (!subRecMap.isEmpty()) {
            // Keyed by member, with a set of texts, so identical texts from different rows or
            // tables reach a member once.
            Map<Long, Set<String>> msgMap = new HashMap<Long, Set<String>>();
            for (Entry<String, Map<String, List<FormDataSubBean>>> entry : subRecMap.entrySet()) {
                String[] maneAndIds = entry.getKey().split(",");
                // Keys are "table,memberId", so the member id is the part after the comma.
                Long memberId = Long.valueOf(maneAndIds[1]);
                Map<String, List<FormDataSubBean>> tempSubDataMap = entry.getValue();
                for (FormTableBean tableBean : msgContentSubTableList) {
                    // Referenced tables that a member's rows do not cover are filled with all of
                    // their kept rows, so the member's text still combines with them.
                    if (tempSubDataMap.get(tableBean.getTableName()) == null && subDataMap.get(tableBean.getTableName()) != null) {
                        tempSubDataMap.put(tableBean.getTableName(), subDataMap.get(tableBean.getTableName()));
                    }
                }
                List<Map<String, Object>> data = this.getSubDataMap(tempSubDataMap);
                for (Map<String, Object> listEntry : data) {
                    String result = this.getReplaceMsg(context, listEntry, msgContent, allDataMap);
                    Set<String> subMsgSet = msgMap.get(memberId);
                    if (subMsgSet == null) {
                        subMsgSet = new HashSet<String>();
                    }
                    subMsgSet.add(result);
                    msgMap.put(memberId, subMsgSet);
                }
            }
            for (Entry<Long, Set<String>> et : msgMap.entrySet()) {
                List<MessageContent> subContents = new ArrayList<MessageContent>();
                for (String msg : et.getValue()) {
                    subContents.add(getMsgContent(msg));
                }
                // The texts are turned into contents, with the length cap applied. Only these
                // per-member contents go through subReceiverContent.
                subReceiverContent.put(et.getKey(), subContents);
            }
        }
        // Only the main contents are returned. Per-member contents leave through
        // subReceiverContent.
        return msgContents;
    }

    /**
     * 获取发送人为子表字段时需要发送人的信息
     * @param subFields
     * @param subTableBean
     * @param subBean
     * @param receivers
     * @param subRecMap
     * @throws BusinessException
     */
    private void parseSubReceiverAndDataMap(List<String> subFields, FormTableBean subTableBean, FormDataSubBean subBean, Set<Long> receivers,
            Map<String, Map<String, List<FormDataSubBean>>> subRecMap) throws BusinessException {
        // 有子表字段时，遍历子表字段
        if (Strings.isNotEmpty(subFields)) {
            for (String field : subFields) {
                // Each expression is split the same way as in getFieldReceivers. The row's value
                // for the field is read and resolved into members.
                String[] senderStr = FormTriggerUtil.getFieldName(field);
                String fieldType = senderStr[0];
                String fieldName = senderStr[1];
                String fieldRole = senderStr[3];
                Object obj = subBean.getFieldValue(fieldName);
                // 值不为空时，解析成人员ID列表
                if (!StringUtil.checkNull(String.valueOf(obj))) {
                    String[] values = obj.toString().split(",");
                    for (String value : values) {
                        // Called without context, creator id or subReceiver. Type keys other than
                        // Role, Node and FormField use none of these. The lowercased type still
                        // matches because getMsgReceivers compares case-insensitively.
                        List<V3xOrgMember> members = this.getMsgReceivers(null, fieldType.toLowerCase(), value, null, null, fieldRole);
                        for (V3xOrgMember member : members) {
                            Long memberId = member.getId();
                            // Members already in the main batch are skipped, so they get only the
                            // main message.
                            if (receivers.contains(memberId)) {
                                continue;
                            }
                            // 当前人已包含当前子表时，直接放进去
                            Map<String, List<FormDataSubBean>> tables = subRecMap.get(subTableBean.getTableName() + "," + memberId);
                            if (tables == null) {
                                tables = new HashMap<String, List<FormDataSubBean>>();
                            }
                            List<FormDataSubBean> subBeans = tables.get(subTableBean.getTableName());
                            if (subBeans == null) {
                                subBeans = new ArrayList<FormDataSubBean>();
                            }
                            subBeans.add(subBean);
                            tables.put(subTableBean.getTableName(), subBeans);
                            subRecMap.put(subTableBean.getTableName() + "," + memberId, tables);
                        }
                    }
                }
            }
        }

    }

    /**
     * 根据多个子表数据集合，获取主数据中所有子表数据组合集合
     * @param subDataMap
     * @return
     */
    private List<Map<String, Object>> getSubDataMap(Map<String, List<FormDataSubBean>> subDataMap) {
        // Folds the tables in map order into a product of rows, starting from an empty list.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Entry<String, List<FormDataSubBean>> et : subDataMap.entrySet()) {
            result = getSubDataMap(result, et.getValue());
        }
        return result;
    }

    /**
     * 根据一个子表数据集合，获取主数据中所有子表数据组合集合
     * @param list
     * @param subBeans
     * @return
     */
    private List<Map<String, Object>> getSubDataMap(List<Map<String, Object>> list, List<FormDataSubBean> subBeans) {
        // The first table yields copies of its rows. Each later row is laid over every existing
        // map, so its values overwrite keys of the same name. Example: [a1,a2] with [b1,b2,b3]
        // gives 6 maps.
        List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
        // An empty incoming list starts afresh from these rows. A non-empty list with no new rows
        // gives an empty result.
        if (Strings.isEmpty(list)) {
            for (FormDataSubBean subBean : subBeans) {
                temp.add(new HashMap<String, Object>(subBean.getRowData()));
            }
        } else {
            for (FormDataSubBean subBean : subBeans) {
                for (Map<String, Object> map : list) {
                    if (map == null) {
                        map = new HashMap<String, Object>();
                    }
                    Map<String, Object> tempMap = new HashMap<String, Object>(map);
                    tempMap.putAll(subBean.getRowData());
                    temp.add(tempMap);
                }
            }
        }
        return temp;
    }

    /**
     * 根据数据替换消息内容，并加入消息内容列表
     * @param context
     * @param contentList
     * @param dataMap
     * @param msg
     * @param allDataMap
     * @throws BusinessException
     */
    private void parseMsgReceiversContent(FormTriggerActionContext context, List<MessageContent> contentList, Map<String, Object> dataMap, String msg,
            Map<String, Object> allDataMap) throws BusinessException {
        String replaceMsg = getReplaceMsg(context, dataMap, msg, allDataMap);
        MessageContent messageContent = getMsgContent(replaceMsg);
        contentList.add(messageContent);
    }

    /**
     * 返回替换后消息
     * @param data
     * @param msg
     * @return
     * @throws BusinessException 
     */
    private String getReplaceMsg(FormTriggerActionContext context, Map<String, Object> data, String msg, Map<String, Object> dataMap) throws BusinessException {
        // The second map overwrites the first on shared keys. A null second map leaves the data as
        // is.
        Map<String, Object> map = new HashMap<String, Object>(data);
        if (dataMap != null) {
            map.putAll(dataMap);
        }
        // Field placeholders are replaced by the inherited cap4FormDataManager, using the form
        // definition.
        return cap4FormDataManager.getReplaceMsg(msg, context.getFormBean(), map, true);
    }

    /**
     * 获取消息对象
     * @param msg
     * @return
     */
    private MessageContent getMsgContent(String msg) {
        String result = msg;
        // Texts longer than 1333 characters are cut to their first 1333. The full text is logged
        // first.
        if (msg.length() > 1333) {// 消息数据超长时，截取消息内容
            LOGGER.info("触发消息超长，截取消息内容：" + msg);
            result = msg.substring(0, 1333);
        }
        return MessageContent.get(result);
    }

    /**
     * 发送消息 
     * @param context
     * @param noLinkId
     * @param linkId
     * @param contents
     * @param sendSms
     * @param showRightId
     * @throws BusinessException
     */
    private void sendMsgContent(FormTriggerActionContext context, Collection<Long> noLinkId, Collection<Long> linkId, List<MessageContent> contents, boolean sendSms,
            String showRightId) throws BusinessException {
        FormBean formBean = context.getFormBean();
        // Each content goes out once per non-empty group, and a trigger record is written after
        // each send. A content sent to both groups is therefore recorded twice.
        for (MessageContent content : contents) {
            if (Strings.isNotEmpty(noLinkId)) {
                messageManager.sendSystemMessage(content, ApplicationCategoryEnum.collaboration, 2L, MessageReceiver.get(Long.valueOf(-1L), noLinkId, sendSms),
                        new Object[] {Integer.valueOf(8)});
                // The record text is the first element of the content's first key array.
                getNewRecord(context, null, content.getKeys().get(0)[0].toString(), FormTriggerBean.TriggerState.TRIGGERED, context.getDateSubIds());
            }
            if (Strings.isNotEmpty(linkId)) {
                // Flow-form links carry only the module id. Non-flow links also carry the module
                // type and the "pc_phone" show right id.
                if (formBean.isFlowForm()) {
                    Object obj[] = {context.getModuleId()};
                    messageManager.sendSystemMessage(content, ApplicationCategoryEnum.collaboration, 2L, MessageReceiver.get(Long.valueOf(-1L), linkId, "message.link.formtrigger.msg.flow", Constants.LinkOpenType.open, sendSms,
                            obj), new Object[] {Integer.valueOf(8)});
                } else {
                    Object obj[] = {context.getModuleId(), context.getModuleType(), showRightId};
                    messageManager.sendSystemMessage(content, ApplicationCategoryEnum.collaboration, 2L, MessageReceiver.get(Long.valueOf(-1L), linkId, "message.link.formtrigger.cap4.msg.unflow",
                            Constants.LinkOpenType.open, sendSms, obj), new Object[] {Integer.valueOf(8)});
                }
                getNewRecord(context, null, content.getKeys().get(0)[0].toString(), FormTriggerBean.TriggerState.TRIGGERED, context.getDateSubIds());
            }
        }
    }

    /**
     * 获取有穿透链接的人员
     */
    @SuppressWarnings("unchecked")
    private Set<Long> getOpenLinkMemberIds(FormBean formBean, long moduleId) throws BusinessException {
        Set<Long> results = new HashSet<Long>();
        // 流程表单：查询已办、待办、已发事项的人员
        if (formBean.isFlowForm()) {
            // The affair manager is looked up from the application context on every call, not
            // injected.
            AffairManager affairManager = (AffairManager) AppContext.getBean("affairManager");
            List<StateEnum> states = new ArrayList<StateEnum>();
            states.add(StateEnum.col_done);
            states.add(StateEnum.col_pending);
            states.add(StateEnum.col_sent);
            List<CtpAffair> affairs = affairManager.getAffairs(moduleId, states);
            if (Strings.isNotEmpty(affairs)) {
                for (CtpAffair ctpAffair : affairs) {
                    results.add(ctpAffair.getMemberId());
                }
            }
        } else {// 无流程表单：查询权限设置中人员
            FormBindBean bindBean = formBean.getBind();
            Map<String, FormBindAuthBean> unTemplates = bindBean.getUnFlowTemplateMap();
            for (Entry<String, FormBindAuthBean> entry : unTemplates.entrySet()) {
                results.addAll(BizUtil.getMembersIdByAuth(entry.getValue().getModuleAuthList(), orgManager));
            }
        }
        return results;
    }

    /**
     * 异常处理
     * @param e
     * @param context
     * @throws BusinessException
     */
    private void sendErrorMsg(Exception e, FormTriggerActionContext context) throws BusinessException {
        // The full exception is logged. The receivers are only told that the trigger action failed
        // for this form name.
        LOGGER.error("发送消息失败！" + e.getMessage(), e);
        // A failure while sending this error message propagates out of execute, because the call
        // sits outside its try block.
        messageManager.sendSystemMessage(MessageContent.get(ResourceUtil.getString("form.trigger.triggerSet.actions.error.msg", context.getFormBean().getFormName())), ApplicationCategoryEnum.cap4Form, 2L,
                MessageReceiver.get(Long.valueOf(-1L), context.getErrorReceivers()));
    }

    /**
     * Must be called before execute, which resolves every receiver type through orgManager.
     */
    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

}
