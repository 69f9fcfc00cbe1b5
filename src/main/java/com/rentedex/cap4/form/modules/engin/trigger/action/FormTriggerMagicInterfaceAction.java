/*
 * Runs form trigger actions that call a data interface, in three stages: pre-write after summary
 * submit, the pre-execute check, and execution. Each stage reads businessId, versionId and
 * methodName from the action parameters and loads the provider with status ON. If that provider's
 * source type is default-form, the action bean is converted by the data-interface design manager
 * and passed to the trigger action registered under the triggerType parameter. Otherwise the stage
 * finds reflection relations by the call point triggerId_actionId and runs the cached version
 * executor of one chosen relation. The DAOs are injected through the setters and must be set
 * before any stage runs.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerBaseAction;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.modules.engin.trigger.design.FormTriggerMagicInterfaceManager;
import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.execute.ICAP4MagicExecuteManager;
import com.rentedex.cap4.magic.execute.MagicExecuteByVersionManager;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MethodProviderInfo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * CAP4 触发数据接口
 */
public class FormTriggerMagicInterfaceAction extends FormTriggerBaseActionManager {

    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerMagicInterfaceAction.class);
    /**
     * Finds the reflection relations stored for a call point of the form triggerId_actionId; every
     * non-CAP4 path uses it.
     */
    private IMagicReflectionRelationDao magicReflectionRelationDao;
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;
    private ICAP4MagicExecuteManager cap4MagicExecuteManager;
    /**
     * Loads the provider for businessId and versionId; the result and its source type decide which
     * path each stage takes.
     */
    private IMagicProviderDao magicProviderDao;

    @Override
    public String getId() {
        // The key returned here is the trigger type this action handles.
        return FormTriggerBean.TriggerType.DataMagicInterface.getKey();
    }

    /**
     * 预写设置
     * 没有
     * CAP4触发
     * CAP3触发
     * 3中情况
     * @param triggerBean 触发实体bean
     * @param actionBean  触发动作bean
     * @param param       业务数据
     * @return
     */
    @Override
    public boolean afterColSummarySubmit(FormTriggerBean triggerBean, FormTriggerActionBean actionBean, Map<String, Object> param){
        // Returns true once either path has run, even when no CAP4 delegate or no reflection
        // relation is found; returns false only when a BusinessException is caught and logged.
        LOGGER.info("预写设置");
        try {
            /*action修改为CAP4的*/
            boolean isCap4Trigger = false;
            String businessId = ParamUtil.getString(actionBean.getParam(), "businessId");
            String versionId = ParamUtil.getString(actionBean.getParam(), "versionId");
            String methodName = ParamUtil.getString(actionBean.getParam(), "methodName");
            // A null provider, or a source type other than default-form, sends this stage to the
            // reflection-relation path.
            MagicServiceProviderPO provider = magicProviderDao.loadProviders(businessId,versionId, MagicEnums.ProviderStatus.ON);
            //提供者存在，并且是CAP4实现的
            if (provider!=null && MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(provider.getSourceType())){
                MethodProviderInfo methodProviderInfo = new MethodProviderInfo(provider,methodName);
                //提供者的方法信息正常存在，转化action
                if (methodProviderInfo.isExists()){
                    isCap4Trigger = true;
                    FormTriggerMagicInterfaceManager magicDesignManager = (FormTriggerMagicInterfaceManager)FormTriggerUtil.getDesignManagerByKey(FormTriggerBean.TriggerType.DataMagicInterface.getKey());
                    // The cast requires param to hold masterId as a Long; a missing entry gives
                    // null, and the keys built below then contain the text null.
                    Long masterId = (Long)param.get("masterId");
                    Object obj = triggerBean.getExtraAttr("triggerContentDesc_"+masterId);
                    boolean isFirst = false;
                    // isFirst is true when the trigger bean has no non-empty triggerContentDesc_
                    // extra attribute for this masterId; it is passed to convertActionBean.
                    if (obj == null || Strings.isEmpty(obj.toString())) {
                        isFirst = true;
                    }
                    FormTriggerActionContext context = new FormTriggerActionContext(param, triggerBean, actionBean, null);
                    super.init();
                    String key = masterId + "_" + actionBean.getId();
                    // The context is stored in the thread context before conversion, under
                    // executeContext_masterId_actionId; for example, masterId 5 and action 9 give
                    // executeContext_5_9. Code on the same thread can then read it by that key.
                    AppContext.putThreadContext("executeContext_"+key, context);
                    //转化action
                    actionBean = magicDesignManager.convertActionBean(actionBean, Long.parseLong(provider.getSource()),methodProviderInfo,isFirst);
                }
            }
            if(isCap4Trigger){
                //CAP4触发
                String triggerType = ParamUtil.getString(actionBean.getParam(), "triggerType");
                // triggerType is read from the converted bean's parameters, so the converted
                // action picks the delegate; if no delegate is found, nothing runs and true is
                // still returned.
                FormTriggerBaseAction magicActionManager =FormTriggerUtil.getTriggerActionByKey(triggerType);
                if (magicActionManager != null){
                    magicActionManager.init();
                    //执行预写设置
                    magicActionManager.afterColSummarySubmit(triggerBean, actionBean, param);
                }
                return true;
            }else {
                // On this path the context is built but not put into the thread context.
                FormTriggerActionContext context = new FormTriggerActionContext(param, triggerBean, actionBean, null);
                super.init();
                String point = triggerBean.getId() + "_" + actionBean.getId();//获取触发点信息
                // The call point joins the trigger id and the action id; for example, trigger 3
                // and action 7 give "3_7".
                List<MagicReflectionRelationPO> reflectionRelation = magicReflectionRelationDao.getReflectionRelationByCallPoint(point);
                if (reflectionRelation != null && !reflectionRelation.isEmpty()) {
                    // Only the first relation is used, and its executor comes from the cache keyed
                    // by that relation's versionId; a null executor skips the trigger.
                    MagicExecuteByVersionManager execute = CAP4MagicCacheInitializer.getExecuteByVersionManager(reflectionRelation.get(0).getVersionId());
                    if (execute != null) {
                        // Mode 1 is passed here, while execute passes 2.
                        execute.trigger(context, reflectionRelation.get(0), 1);
                    }
                } else {
                    LOGGER.warn("无法找到触发点 = " + point + ",的映射配置，将不执行预写");
                }
                return true;
            }
        }catch (BusinessException e) {
            LOGGER.error(e);
        }
        return false;
    }

    @Override
    public boolean preExecute(Map<String, Object> param, FormTriggerBean triggerBean, FormTriggerActionBean actionBean, CAPFormTriggerEvent event) {
        // Returns the CAP4 delegate's answer or the executor's preTrigger answer; every other
        // outcome returns true, including any caught exception.
        try {
            Map<String, Object> actionParam = actionBean.getParam();
            FormTriggerActionBean tempActionBean = actionBean;
            String businessId = ParamUtil.getString(actionParam, "businessId");
            String versionId = ParamUtil.getString(actionParam, "versionId");
            String methodName = ParamUtil.getString(actionParam, "methodName");
            // Unlike afterColSummarySubmit, the delegate is chosen from the triggerType of the
            // unconverted parameters, before any conversion.
            String triggerType = ParamUtil.getString(actionParam, "triggerType");
            FormTriggerBaseAction magicActionManager = FormTriggerUtil.getTriggerActionByKey(triggerType);
            FormTriggerMagicInterfaceManager magicDesignManager = (FormTriggerMagicInterfaceManager) FormTriggerUtil.getDesignManagerByKey(FormTriggerBean.TriggerType.DataMagicInterface.getKey());

            boolean isCap4Trigger = false;
            MagicServiceProviderPO provider = magicProviderDao.loadProviders(businessId, versionId, MagicEnums.ProviderStatus.ON);
            //提供者存在，并且是CAP4实现的
            if (provider != null && MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(provider.getSourceType())) {
                MethodProviderInfo methodProviderInfo = new MethodProviderInfo(provider, methodName);
                //提供者的方法信息正常存在，转化action
                if (methodProviderInfo.isExists()) {
                    isCap4Trigger = true;
                    // isFirst is always false here; the original actionBean is left as it is, and
                    // only tempActionBean carries the conversion.
                    tempActionBean = magicDesignManager.convertActionBean(actionBean, Long.parseLong(provider.getSource()), methodProviderInfo, false);
                }
            }
            if (isCap4Trigger) {
                //CAP4触发
                return magicActionManager.preExecute(param, triggerBean, tempActionBean, event);
            } else {
                Long actionId = actionBean.getId();
                Long triggerId = triggerBean.getId();
                List<MagicReflectionRelationPO> pos = magicReflectionRelationDao.getReflectionRelationByCallPoint(triggerId + "_" + actionId);
                // An empty relation list means the call point has no mapping, and the check
                // passes.
                if (pos.isEmpty()) {
                    return true;
                }
                LOGGER.info("数据接口开始执行触发" + triggerBean.getName());

                // The default is the first relation, but the first one whose calling type is
                // create, update or distribute wins; for example, relations [feedback, update]
                // pick update.
                MagicReflectionRelationPO po = pos.get(0);
                for (MagicReflectionRelationPO p : pos) {
                    if (p.getCallingType() == MagicEnums.BusinessMethodType.TRIGGER_CREATE.getType() || p.getCallingType() == MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getType()
                            || p.getCallingType() == MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE.getType()) {
                        po = p;
                        break;
                    }
                }

                MagicExecuteByVersionManager magicExecuteManager = CAP4MagicCacheInitializer.getExecuteByVersionManager(po.getVersionId());
                if (magicExecuteManager == null) {
                    LOGGER.warn("无法找到 版本为" + po.getVersionId() + "的执行器");
                    return true;
                }

                // The context comes from FormTriggerExecutor; a null context passes the check
                // without calling preTrigger.
                FormTriggerActionContext context = FormTriggerExecutor.getInstance().getContext(param, triggerBean, actionBean, event);
                if(context == null)return true;
                return magicExecuteManager.preTrigger(context, po);
            }
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage(), e);
        }
        return true;
    }

    @Override
    public void execute(FormTriggerActionContext context) throws BusinessException {
        // The log type is set on the context before the enabled check, so a disabled trigger also
        // carries it.
        Enums.CapLogType capLogType = MagicPrivateUtils.getLogType(context.getActionBean());
        context.setLogOperateType(capLogType);
        // triggerType is taken from the unconverted action bean, with an empty default; only the
        // CAP4 branch uses it.
        String triggerType = ParamUtil.getString(context.getActionBean().getParam(), "triggerType","");
        // A disabled trigger stores an error message through saveCheckErrMsg and stops here.
        if (!context.getTriggerBean().isEnable()) {
            LOGGER.error("当前触发已停用，不执行");
            saveCheckErrMsg(context, "当前触发已停用，不执行");
            return;
        }
        FormTriggerActionBean actionBean = context.getActionBean();

        /*action修改为CAP4的*/
        boolean isCap4Trigger = false;
        String businessId = ParamUtil.getString(actionBean.getParam(), "businessId");
        String versionId = ParamUtil.getString(actionBean.getParam(), "versionId");
        String methodName = ParamUtil.getString(actionBean.getParam(), "methodName");
        MagicServiceProviderPO provider = magicProviderDao.loadProviders(businessId,versionId, MagicEnums.ProviderStatus.ON);
        //提供者存在，并且是CAP4实现的
        if (provider!=null && MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(provider.getSourceType())){
            MethodProviderInfo methodProviderInfo = new MethodProviderInfo(provider,methodName);
            // Unlike the other stages, execute takes the CAP4 path as soon as the provider's
            // source is default-form, even if the method is missing or no conversion happens.
            isCap4Trigger = true;
            boolean needConvert = false;

            // Conversion applies only to beans typed as outer-form or data-interface; a bean of
            // any other type is used unchanged.
            if (actionBean.getType().equals(FormTriggerBean.TriggerType.DataMagicOuterForm.getKey())
                    ||actionBean.getType().equals(FormTriggerBean.TriggerType.DataMagicInterface.getKey()) ){
                needConvert = true;
            }
            //提供者的方法信息正常存在，转化action
            if (needConvert && methodProviderInfo.isExists()){
                FormTriggerMagicInterfaceManager magicDesignManager = (FormTriggerMagicInterfaceManager)FormTriggerUtil.getDesignManagerByKey(FormTriggerBean.TriggerType.DataMagicInterface.getKey());
                // isFirst is true when the context has no history record; the converted bean
                // replaces the context's bean, and the context is marked as magic.
                actionBean = magicDesignManager.convertActionBean(actionBean, Long.parseLong(provider.getSource()),methodProviderInfo,Strings.isEmpty(context.getRecord4History()));
                context.setMagic(true);
                // 设置新的action
                context.setActionBean(actionBean);
            }
        }

        if(!isCap4Trigger) {
            FormTriggerActionBean fta = context.getActionBean();
            Long actionId = fta.getId();
            // The trigger id comes from the action bean's own trigger bean, not from
            // context.getTriggerBean().
            Long triggerId = fta.getFormTriggerBean().getId();
            List<MagicReflectionRelationPO> pos = magicReflectionRelationDao.getReflectionRelationByCallPoint(triggerId + "_" + actionId);
            if (pos.isEmpty()) {
                return;
            }
            LOGGER.info("数据接口开始执行触发" + fta.getName());

            MagicReflectionRelationPO po = pos.get(0);
            // When the action's target form is the current form, the first feedback relation is
            // chosen. Otherwise the first create, update or distribute relation is chosen. With no
            // match, the first relation is kept.
            for (MagicReflectionRelationPO p : pos) {
                if (context.getActionBean().getFormTriggerBean().getTargetFormId() == context.getFormBean().getId()) {
                    if (p.getCallingType() == MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK.getType()) {
                        po = p;
                        break;
                    }
                } else {
                    if (p.getCallingType() == MagicEnums.BusinessMethodType.TRIGGER_CREATE.getType() || p.getCallingType() == MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getType()
                            || p.getCallingType() == MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE.getType()) {
                        po = p;
                        break;
                    }
                }
            }
            // The preExecute entry is removed from the shared param map before the trigger runs.
            context.getParam().remove("preExecute");

            MagicExecuteByVersionManager magicExecuteManager = CAP4MagicCacheInitializer.getExecuteByVersionManager(po.getVersionId());
            if (magicExecuteManager == null) {
                LOGGER.warn("无法找到 版本为" + po.getVersionId() + "的执行器");
                return;
            }
            // Mode 2 is passed here, while the pre-write stage passes 1.
            magicExecuteManager.trigger(context, po, 2);
        } else {
            FormBean formBean = context.getFormBean();
            // A distribution action that runs on its own target form is sent to the feedback
            // action instead of the one named by triggerType.
            if(actionBean.getType().equals(FormTriggerBean.TriggerType.Distribution.getKey()) && formBean.getId().equals(actionBean.getFormTriggerBean().getTargetFormId())){
                triggerType = FormTriggerBean.TriggerType.FeedBack.getKey();//触发类型为表单分发，且当前表单是分发到的表单
            }
            FormTriggerBaseAction magicActionManager =FormTriggerUtil.getTriggerActionByKey(triggerType);
            // If no delegate is registered for the resolved type, nothing runs.
            if (magicActionManager != null){
                magicActionManager.init();
                //执行触发
                magicActionManager.execute(context);
            }
        }
    }

    public ICAP4MagicExecuteManager getCap4MagicExecuteManager() {
        return cap4MagicExecuteManager;
    }

    public void setCap4MagicExecuteManager(ICAP4MagicExecuteManager cap4MagicExecuteManager) {
        this.cap4MagicExecuteManager = cap4MagicExecuteManager;
    }

    public IMagicReflectionRelationDao getMagicReflectionRelationDao() {
        return magicReflectionRelationDao;
    }

    public void setMagicReflectionRelationDao(IMagicReflectionRelationDao magicReflectionRelationDao) {
        this.magicReflectionRelationDao = magicReflectionRelationDao;
    }

    public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
        return magicInterfaceDefineDao;
    }

    public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
        this.magicInterfaceDefineDao = magicInterfaceDefineDao;
    }

    public IMagicProviderDao getMagicProviderDao() {
        return magicProviderDao;
    }

    public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
        this.magicProviderDao = magicProviderDao;
    }
}
