/*
 * Receives cluster-wide CapFormAppReload notifications and replays each change into this node's
 * local form caches and managers. The payload is a List whose first element is a
 * CAP4FormCache.FormCacheType and whose second is that type's argument: a form id, a serial-number
 * bean, or an underscore-joined id string. updateFormCache switches on the type and delegates to
 * one of five injected collaborators. While the CAP4 form cache manager is still starting (initTag
 * set), messages are parked in its initUndoMessages list instead of being applied. Collaborators
 * arrive through setters, so each one a message type uses must be set before such a notification
 * is handled.
 */
package com.rentedex.cap4.cluster.listener;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.control.ControlManager;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateClusterManager;
import com.rentedex.ctp.cluster.notification.NotificationType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.HandleNotification;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * CAP4  表单集群通知办理类（集群下表单缓存更新）
 */
public class FormNotificationHandler {
    /**
     * Holds the cached form beans, owners and custom-function lists, and also exposes initTag and
     * initUndoMessages, which are used to defer messages during startup.
     */
    private CAP4FormCacheManager cap4FormCacheManager;
    private FormCacheManager formCacheManager;
    private CAPBusinessTemplateClusterManager capBusinessTemplateClusterManager;
    private ControlManager controlManager;
    private BusinessManager businessManager4;
    private final static Log LOGGER = CtpLogFactory.getLog(FormNotificationHandler.class);

    /**
     * Invoked for CapFormAppReload notifications. obj is expected to be a two-element List of
     * [FormCacheType, argument].
     */
    @HandleNotification(type = NotificationType.CapFormAppReload)
    public void updateFormCache(Object obj) throws BusinessException {

        LOGGER.info("===========================收到通知=================================");
        LOGGER.info("CAP4接受表单缓存同步通知:type-" + ((CAP4FormCache.FormCacheType) ((List) obj).get(0)).name() + "  obj" + ":" + JSONUtil.toJSONString(((List) obj).get(1)));
        LOGGER.info("===========================开始执行=================================");

        // While initTag is set, the raw message is queued unchanged in initUndoMessages and
        // nothing is applied, so caches that are still initializing are not touched. The closing
        // log line is skipped as well.
        if (cap4FormCacheManager.initTag) {
            LOGGER.info("当前环境正在启动CAP4表单过程中，消息先放入临时列表，启动之后再做处理");
            cap4FormCacheManager.initUndoMessages.add(obj);
            return;
        }
        // A payload that is not a List falls through to the closing log without any cache change.
        if (obj instanceof List) {
            CAP4FormCache.FormCacheType type = (CAP4FormCache.FormCacheType) ((List) obj).get(0);
            Object o = ((List) obj).get(1);
            // Each case casts the argument to the type its message carries, so an argument of a
            // different type raises ClassCastException out of this method.
            switch (type) {
                // Form_init: the argument is a form id (Long), and that form is re-initialized in
                // the CAP4 cache.
                case Form_init:
                    cap4FormCacheManager.initForm((Long) o);
                    break;
                // Form_remove: evicts the cached form bean with the given id.
                case Form_remove:
                    cap4FormCacheManager.removeFormBean((Long) o);
                    break;
                // SerialNum_add: the argument is the bean itself, stored in the shared form cache
                // under its own id.
                case SerialNum_add:
                    FormSerialNumberBean fsnb = (FormSerialNumberBean) o;
                    formCacheManager.addFormSerialNumberBean(fsnb.getId(), fsnb);
                    break;
                case SerialNum_remove:
                    formCacheManager.removeFormSerialNumberBean((Long) o);
                    break;
                // Change_owner: the argument is "formId_newOwnerId". For example, "101_202" sets
                // owner 202 on both the cached FormOwner and the cached FormBean of form 101. Both
                // are updated so the two cached views agree.
                case Change_owner:
                    if (!StringUtil.checkNull((String) o)) {
                        String[] param = ((String) o).split("_");
                        // A string with no underscore splits into one element and is ignored.
                        if (param.length > 1) {
                            Long formId = Long.parseLong(param[0]);
                            Long newOwnerId = Long.parseLong(param[1]);
                            FormOwner formOwner = cap4FormCacheManager.getFormOwner(formId);
                            FormBean form = cap4FormCacheManager.getForm(formId);
                            formOwner.setOwnerId(newOwnerId);
                            form.setOwnerId(newOwnerId);
                        }
                    }
                    break;
                // The control is reloaded by the argument's string form.
                case CustomControl_Reload:
                    controlManager.reloadControl(o.toString());
                    break;
                // CustomFunction_Reload: the argument is "formId_functionId_auditState". For
                // example, "101_7_1" sets audit state 1 on custom function 7 of form 101.
                case CustomFunction_Reload:
                    if (!StringUtil.checkNull((String) o)) {
                        String[] param = ((String) o).split("_");
                        if (param.length > 1) {
                            Long formId = Long.parseLong(param[0]);
                            Long customFunId = Long.parseLong(param[1]);
                            int auditState = Integer.parseInt(param[2]);
                            FormBean form = cap4FormCacheManager.getForm(formId);
                            // The form's own function list is patched first. The separately cached
                            // list is patched only when the form's list is non-empty.
                            List<FormCustomFunction> list = form.getCustomFunctionList();
                            if (Strings.isNotEmpty(list)) {
                                for (FormCustomFunction function : list) {
                                    // Matching uses equals on the boxed Long id, so every entry
                                    // with that id is updated.
                                    if (customFunId.equals(function.getId())) {
                                        function.setAuditState(auditState);
                                    }
                                }

                                // This list is fetched from the cache manager apart from the form
                                // bean, so it needs its own update to stay consistent with it.
                                list = cap4FormCacheManager.getFormCustomFunction(form.getId());
                                if (Strings.isNotEmpty(list)) {
                                    for (FormCustomFunction function : list) {
                                        if (customFunId.equals(function.getId())) {
                                            function.setAuditState(auditState);
                                        }
                                    }
                                }
                            }
                            LOGGER.info("同步更新自定义函数状态：" + param);
                        }
                    }
                    break;
                // FromBizConfig_Reload: the argument is an id (Long) passed to the business
                // manager to re-initialize its configuration.
                case FromBizConfig_Reload:
                    businessManager4.initBizConfig((Long) o);
                    break;
                // The template cases pass the raw argument unchanged to the template cluster
                // manager, with one receive method per operation.
                case CustomTemplate_Delete_Template:
                    capBusinessTemplateClusterManager.receiveDeleteTemplate(o);
                    break;
                case CustomTemplate_Download_Template:
                    capBusinessTemplateClusterManager.receiveDownloadTemplate(o);
                    break;
                case CustomTemplate_Modify_Config:
                    capBusinessTemplateClusterManager.receiveModifyConfig(o);
                    break;
                case CustomTemplate_Import_Business:
                    capBusinessTemplateClusterManager.receiveImportBusiness(o);
                    break;
                case CustomTemplate_Copy_Template:
                    capBusinessTemplateClusterManager.receiveCopyTemplate(o);
                    break;
                case CustomTemplate_Save_Editable_Template:
                    capBusinessTemplateClusterManager.receiveSaveEditableTemplate(o);
                    break;
                // Unrecognized types are ignored.
                default:
                    break;
            }
        }
        LOGGER.info("===========================执行结束=================================");

    }

    /**
     * Injection setter. Every call to updateFormCache reads this manager's initTag, so it must be
     * set before notifications arrive.
     */
    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public void setCapBusinessTemplateClusterManager(CAPBusinessTemplateClusterManager capBusinessTemplateClusterManager) {
        this.capBusinessTemplateClusterManager = capBusinessTemplateClusterManager;
    }

    public void setControlManager(ControlManager controlManager) {
        this.controlManager = controlManager;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }
}
