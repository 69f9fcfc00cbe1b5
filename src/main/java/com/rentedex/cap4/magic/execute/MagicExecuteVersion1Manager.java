/*
 * Handles magic executions for version "1". Every operation first resolves the interface
 * definition through the base class, then the active provider for it. Most also check with
 * MethodProviderInfo that the provider exposes the method, then hand off to the
 * MagicProviderExecuteManager registered for the provider's source type. Trigger operations throw
 * BusinessException when the interface, provider or method is missing. Relation operations instead
 * log and return a default paging map. A missing provider executor makes triggers log and return
 * true, and makes relation queries return the default map.
 */
package com.rentedex.cap4.magic.execute;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.vo.MethodProviderInfo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.processlog.ProcessLogAction;
import com.rentedex.ctp.common.processlog.manager.ProcessLogManager;
import com.rentedex.ctp.common.usermessage.MessageContent;
import com.rentedex.ctp.common.usermessage.MessageReceiver;
import com.rentedex.ctp.common.usermessage.UserMessageManager;
import com.rentedex.ctp.util.ParamUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

@SuppressWarnings("unchecked")
public class MagicExecuteVersion1Manager extends MagicExecuteByVersionBaseManager {

    private static final Log  LOGGER          = CtpLogFactory.getLog(MagicExecuteVersion1Manager.class);

    /**
     * Used only by sendErrorMsg to deliver system messages; injected through its setter.
     */
    private UserMessageManager userMessageManager;

    /**
     * Used only by sendErrorMsg to write process log entries for flow forms; injected through its
     * setter.
     */
    private ProcessLogManager processLogManager;

    @Override
    public String getExecuteVersion() {
        return "1";
    }

    @Override
    public boolean trigger(FormTriggerActionContext context, MagicReflectionRelationPO magicReflectionRelation, int triggerType)
            throws BusinessException {

        // A null result means the mapping config was empty or the interface lookup found nothing,
        // and the trigger is aborted with an exception.
        MagicInterfaceDefineEntity entry = super.getServiceByRelation(magicReflectionRelation);
        if (entry == null) {
            //接口调用为空，出错
            String msg = "调用的接口不存在 ";
            LOGGER.error(msg);
            throw new BusinessException(msg);
        }
        // Only a provider with status ON is returned, so an inactive provider also ends here with
        // an exception naming the method and the localized interface name.
        MagicServiceProviderPO provider = super.getServiceProvider(entry);
        if (provider == null) {
            String msg = "接口【" + entry.getMethodName() + "】" + "【" + entry.getName(AppContext.getLocale()) + "】" + "没有绑定数据源";
            throw new BusinessException(msg);
        }
        FormTriggerActionBean actionBean = context.getActionBean();
        String methodName = entry.getMethodName();
        // For distribution actions, the method name is read from the action's "methodName"
        // parameter (default ""), so only the existence check below uses it; the provider executor
        // still receives the original entry.
        if (actionBean.getType().equals(FormTriggerBean.TriggerType.Distribution.getKey())) {
            methodName = ParamUtil.getString(actionBean.getParam(), "methodName", "");
        }
        MethodProviderInfo info = new MethodProviderInfo(provider, methodName);
        // Fails when the provider does not expose the chosen method name, and reports it with the
        // same message as a missing provider.
        if (!info.isExists()) {
            String msg = "接口【" + entry.getMethodName() + "】" + "【" + entry.getName(AppContext.getLocale()) + "】" + "没有绑定数据源";
            throw new BusinessException(msg);
        }

        //需要根据类型获取对应的执行方式
        MagicProviderExecuteManager providerExecute = CAP4MagicCacheInitializer.getExecuteByProviderManager(provider.getSourceType());
        if (providerExecute != null) {
            return providerExecute.trigger(context, magicReflectionRelation, entry, provider);
        } else {
            String msg = "无法找到对应的执行器" + provider.getSourceType();
            LOGGER.error(msg);
            // A missing executor is logged as an error but treated as success, so the trigger
            // chain continues.
            return true;
        }
    }

    @Override
    public boolean preTrigger(FormTriggerActionContext context, MagicReflectionRelationPO magicReflectionRelation) throws BusinessException {
        MagicInterfaceDefineEntity entry = super.getServiceByRelation(magicReflectionRelation);
        if (entry == null) {
            //接口调用为空，出错
            String msg = "调用的接口不存在 ";
            LOGGER.error(msg);
            throw new BusinessException(msg);
        }
        MagicServiceProviderPO provider = super.getServiceProvider(entry);
        if (provider == null) {
            String msg = "接口【" + entry.getMethodName() + "】" + "【" + entry.getName(AppContext.getLocale()) + "】" + "没有绑定数据源";
            throw new BusinessException(msg);
        }
        // The pre-trigger path always checks the interface's own method name, with no override for
        // distribution actions.
        MethodProviderInfo info = new MethodProviderInfo(provider, entry.getMethodName());
        if (!info.isExists()) {
            String msg = "接口【" + entry.getMethodName() + "】" + "【" + entry.getName(AppContext.getLocale()) + "】" + "没有绑定数据源";
            throw new BusinessException(msg);
        }
        //需要根据类型获取对应的执行方式
        MagicProviderExecuteManager providerExecute = CAP4MagicCacheInitializer.getExecuteByProviderManager(provider.getSourceType());
        if (providerExecute != null) {
            // The pre-trigger result comes entirely from the provider executor for the source
            // type.
            return providerExecute.preTrigger(context, magicReflectionRelation, entry, provider);
        } else {
            String msg = "无法找到对应的执行器" + provider.getSourceType();
            LOGGER.error(msg);
            return true;
        }
    }

    /**
     * Notifies the context's error receivers with a system message under the cap4Form category,
     * using fixed sender and type values.
     */
    private void sendErrorMsg(FormTriggerActionContext context, String msg) throws BusinessException {
        Set<Long> receiver = context.getErrorReceivers();
        MessageContent messageContent = MessageContent.get(msg);
        Collection<MessageReceiver> receivers = MessageReceiver.get(-1L, receiver);
        userMessageManager.sendSystemMessage(messageContent, ApplicationCategoryEnum.cap4Form, 2L, receivers);

        FormBean formBean = context.getFormBean();
        // Flow forms also get a process log entry; the process id comes from the summary for the
        // module and is parsed with Long.parseLong, which throws NumberFormatException if it is
        // not numeric.
        if (formBean.isFlowForm()) {
            processLogManager.insertLog(AppContext.getCurrentUser(), Long.parseLong(FormTriggerUtil.getColSummaryByContent(context.getModuleId())
                    .getProcessId()), 1L, ProcessLogAction.createFlow, msg);
        }
    }

    @Override
    public Map<String, Object> getRelationData(Map<String, Object> params, FormRelationshipBean formRelationshipBean,
            FormRelationshipMapBean formRelationshipMapBean, MagicReflectionRelationPO relation) throws BusinessException {
        MagicInterfaceDefineEntity entry = super.getServiceByRelation(relation);
        // The default map is returned unchanged on every failure path below, so callers always get
        // paging keys, an empty data list and a code.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("page", "1");
        result.put("pageSize", "20");
        result.put("dataCount", "0");
        result.put("total", "0");
        result.put("data", Collections.emptyList());
        result.put("code", "2000");
        if (entry == null) {
            LOGGER.error("无法找到对应的实体 ");
            return result;
        }
        // Unlike relation, this path does not check with MethodProviderInfo that the provider
        // exposes the method before delegating.
        MagicServiceProviderPO provider = super.getServiceProvider(entry);
        if (provider == null) {
            LOGGER.error("无法找到对应的实体 ");
            return result;
        }
        MagicProviderExecuteManager providerExecute = CAP4MagicCacheInitializer.getExecuteByProviderManager(provider.getSourceType());
        if (providerExecute != null) {
            // The provider executor receives the map bean, the relation, the interface and the
            // provider; the relationship bean argument is not passed on.
            return providerExecute.getRelationData(params, formRelationshipMapBean, relation, entry, provider);
        } else {
            LOGGER.warn("无法找到对应的执行器" + provider.getSourceType());
            return result;
        }
    }

    @Override
    public Map<String, Object> relation(Map<String, Object> params, FormRelationshipBean formRelationshipBean,
            FormRelationshipMapBean formRelationshipMapBean, Set<String> fillbackList, MagicReflectionRelationPO relation) throws BusinessException {
        MagicInterfaceDefineEntity entry = super.getServiceByRelation(relation);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("page", "1");
        result.put("pageSize", "20");
        result.put("dataCount", "0");
        result.put("total", "0");
        result.put("data", Collections.emptyList());
        result.put("code", "2000");
        if (entry == null) {
            LOGGER.error("无法找到对应的实体 ");
            return result;
        }
        MagicServiceProviderPO provider = super.getServiceProvider(entry);
        if (provider == null) {
            // Where the trigger methods throw, relation queries log the missing provider and
            // return the default map, so the form still renders an empty result.
            String msg = "接口【" + entry.getMethodName() + "】" + "【" + entry.getName(AppContext.getLocale()) + "】" + "没有绑定数据源";
            LOGGER.error(msg);
            return result;
        }
        // The method existence check mirrors the trigger paths but logs instead of throwing.
        MethodProviderInfo info = new MethodProviderInfo(provider, entry.getMethodName());
        if (!info.isExists()) {
            String msg = "接口【" + entry.getMethodName() + "】" + "【" + entry.getName(AppContext.getLocale()) + "】" + "没有绑定数据源";
            LOGGER.error(msg);
            return result;
        }
        MagicProviderExecuteManager providerExecute = CAP4MagicCacheInitializer.getExecuteByProviderManager(provider.getSourceType());
        if (providerExecute != null) {
            // The fill-back set is passed through as the last argument and may be null.
            return providerExecute.relation(params, formRelationshipMapBean, relation, entry, provider, fillbackList);
        } else {
            LOGGER.warn("无法找到对应的执行器" + provider.getSourceType());
            return result;
        }
    }

    /**
     * @return the userMessageManager
     */
    public UserMessageManager getUserMessageManager() {
        return userMessageManager;
    }

    /**
     * @param userMessageManager
     *            the userMessageManager to set
     */
    public void setUserMessageManager(UserMessageManager userMessageManager) {
        // Dependency-injection setter for the message manager used by sendErrorMsg.
        this.userMessageManager = userMessageManager;
    }

    /**
     * @return the processLogManager
     */
    public ProcessLogManager getProcessLogManager() {
        return processLogManager;
    }

    /**
     * @param processLogManager
     *            the processLogManager to set
     */
    public void setProcessLogManager(ProcessLogManager processLogManager) {
        // Dependency-injection setter for the process log manager used by sendErrorMsg.
        this.processLogManager = processLogManager;
    }

}
