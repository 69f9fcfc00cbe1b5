/*
 * Shared base for form trigger actions: it adapts the generic trigger callbacks to the
 * form-specific context and event types, then gives subclasses helpers for writing to a target
 * form. init looks up each manager field from AppContext once, and preExecute calls it for form
 * trigger events, so the fields are set only after such an event or a direct init call. A typical
 * write locks the target record, saves it, checks uniqueness with validateUnique (which deletes or
 * restores the data on failure), then runs dealOtherInfoAfterValidate and refreshOtherModuleInfo,
 * and unlocks. Failures are reported through saveCheckErrMsg or sendErrorMsg, which feed saveLog,
 * saveFailMsg, user messages and the process log.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.apps.index.api.IndexApi;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataCacheManagerImpl;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerAbstractBaseAction;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.modules.engin.trigger.TriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.TriggerTaskEvent;
import com.rentedex.cap4.form.modules.event.FormDataAfterSubmitEvent;
import com.rentedex.cap4.form.modules.log.CapRunningLogManager;
import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.lock.manager.LockManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.lock.Lock;
import com.rentedex.ctp.common.processlog.ProcessLogAction;
import com.rentedex.ctp.common.processlog.manager.ProcessLogManager;
import com.rentedex.ctp.common.usermessage.MessageContent;
import com.rentedex.ctp.common.usermessage.MessageReceiver;
import com.rentedex.ctp.common.usermessage.UserMessageManager;
import com.rentedex.ctp.event.EventDispatcher;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.form.util.log.FormSingLogUtil;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * 触发公用方法
 */
@SuppressWarnings("unchecked")
public abstract class FormTriggerBaseActionManager extends FormTriggerAbstractBaseAction {
    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerBaseActionManager.class);
    /**
     * Static, so it is shared by every action instance; each init call puts the same two entries,
     * which map a validation kind to the resource key of its message.
     */
    static Map<String, String> errorMap = new HashMap<String, String>();

    /**
     * Map keys shared with subclasses in this package; their string values are the lookup keys, so
     * a changed value must match wherever the key is read.
     */
    static final String FORCE_EXECUTE = "forceExecute";
    static final String BILATERAL_BACK_TRIGGER_RECORD = "bilateralBackTriggerRecord";
    static final String TARGET_MASTER_BEAN_KEY = "TARGET_MASTER_BEAN_KEY";
    static final String TARGET_SUB_BEAN_KEY = "TARGET_SUB_BEAN_KEY";
    static final String TARGET_TABLE_BEAN_KEY = "TARGET_TABLE_BEAN_KEY";
    static final String DATA_MSG = "DATA_MSG";

    static final String CALC_FROM_TRIGGER = "CALC_FROM_TRIGGER";

    protected EnumManager enumManagerNew;
    protected UserMessageManager messageManager;
    protected CAP4FormDataDAO cap4FormDataDAO;
    protected CAP4FormManager cap4FormManager;
    protected CAP4FormDataManager cap4FormDataManager;
    protected CAP4FormCacheManager cap4FormCacheManager;
    private LockManager lockManager;
    ProcessLogManager processLogManager;
    CAP4FormTriggerManager cap4FormTriggerManager;

    protected CapRunningLogManager capRunningLogManager;

    private BusinessManager businessManager;
    CAPFormDataCacheManagerImpl capFormDataCacheManager;

    /**
     * Makes init do its lookups once per instance; it is set before the lookups start.
     */
    private boolean hasInit = false;

    @Override
    public void init() {
        if (hasInit) {
            return;
        }
        LOGGER.warn("初始化触发需要的manager");
        hasInit = true;
        // Beans are resolved by name, and each result is cast; a bean of another type fails the
        // cast here, on the first form trigger event.
        lockManager = (LockManager) AppContext.getBean("lockManager");
        enumManagerNew = (EnumManager) AppContext.getBean("enumManagerNew");
        messageManager = (UserMessageManager) AppContext.getBean("userMessageManager");
        processLogManager = (ProcessLogManager) AppContext.getBean("processLogManager");
        cap4FormDataDAO = (CAP4FormDataDAO) AppContext.getBean("cap4FormDataDAO");
        cap4FormManager = (CAP4FormManager) AppContext.getBean("cap4FormManager");
        cap4FormDataManager = (CAP4FormDataManager) AppContext.getBean("cap4FormDataManager");
        cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
        cap4FormTriggerManager = (CAP4FormTriggerManager) AppContext.getBean("cap4FormTriggerManager");
        capRunningLogManager = (CapRunningLogManager) AppContext.getBean("capRunningLogManager");
        businessManager = (BusinessManager) AppContext.getBean("businessManager4");
        capFormDataCacheManager = (CAPFormDataCacheManagerImpl) AppContext.getBean("capFormDataCacheManager");
        errorMap.put("checkRule", "form.baseinfo.checkRule.label");
        errorMap.put("uniqueMarked", "form.unique.marked.label");
    }

    @Override
    public boolean preExecute(Map<String, Object> param, FormTriggerBean triggerBean, FormTriggerActionBean actionBean, TriggerTaskEvent event) {
        // Only form trigger events get the manager lookup and the subclass hook; any other event
        // returns true without calling the hook.
        if (event instanceof CAPFormTriggerEvent) {
            init();
            CAPFormTriggerEvent capEvent = (CAPFormTriggerEvent) event;
            return preExecute(param, triggerBean, actionBean, capEvent);
        }
        return true;
    }


    /**
     * Hook for subclasses that need to refuse an action for a form trigger event; the default
     * accepts every event. It runs after init, so the manager fields are set.
     */
    public boolean preExecute(Map<String, Object> param, FormTriggerBean triggerBean, FormTriggerActionBean actionBean, CAPFormTriggerEvent event) {
        return true;
    }


    @Override
    public void execute(TriggerActionContext context) throws BusinessException {
        // Assumes the engine passes form actions a FormTriggerActionContext; any other context
        // type throws ClassCastException.
        FormTriggerActionContext triggerContext = (FormTriggerActionContext) context;
        execute(triggerContext);
    }

    /**
     * 子类只用重写这个方法
     *
     * @param context
     * @throws BusinessException
     */

    public abstract void execute(FormTriggerActionContext context) throws BusinessException;


    /**
     * 触发用锁模块
     *
     * @param dataId      数据id
     * @throws SQLException
     */
    void checkAndLockData(Long dataId) throws BusinessException, SQLException {
        checkAndLockData(dataId, 60000L);
    }

    /**
     * Loops until the record lock is taken, with no limit on attempts: after each failed attempt
     * it reads the current lock and, if one exists, sleeps millis before trying again. With the
     * 60000 ms default and a record held for 90 s, the first attempt fails, the second at 60 s
     * fails, and the third at about 120 s succeeds.
     */
    void checkAndLockData(Long dataId, long millis) throws BusinessException, SQLException {
        boolean label = true;
        while (label) {
            boolean result = lockManager.lock(AppContext.currentUserId(), dataId);
            if (!result) {
                Lock lock = cap4FormManager.getLock(dataId);
                // No lock record for the data ends the loop here instead of sleeping.
                if (lock == null) {
                    LOGGER.info("目标数据" + dataId + "被其他人锁住，但锁已失效，直接释放无效锁");
                    label = false;
                    continue;
                }
                LOGGER.info("目标数据" + dataId + "被userId:" + lock.getOwner() + "锁住，暂缓执行，等待锁释放");
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    LOGGER.error("线程休眠异常", e);
                }
            } else {
                label = false;
                LOGGER.info("用户 " + AppContext.currentUserId() + " 对目标数据加锁：数据id " + dataId);
            }
        }
    }

    /**
     * Releases by data id only; pair it with a successful checkAndLockData, for example from a
     * finally block, as FormTriggerBillInnerAction does.
     */
    void unLockData(Long dataId) {
        lockManager.unlock(dataId);
        LOGGER.info("用户 " + AppContext.currentUserId() + " 对目标数据释放锁：数据id " + dataId);
    }


    /**
     * 校验回填/复制数据 的唯一标识是否正确
     *
     * @param toFormBean           目标表单
     * @param masterBeans          数据
     * @param changeFieldList      修改的字段
     * @param oldMasterBean        执行前的旧数据/如果不存在就是null
     * @param needUpdateDataState  是否需要需要跟新数据状态 true 回填 false 复制
     * @throws BusinessException
     * @throws SQLException
     */
    final String validateUnique(FormBean toFormBean, List<FormDataMasterBean> masterBeans, List<String> changeFieldList) throws BusinessException, SQLException {
        return  validateUnique( toFormBean,  masterBeans,  changeFieldList, null, true);
    }
    /**
     * Returns an empty string when the data passes, otherwise the message from validateDataUnique
     * or a validation exception text. needUpdateDataState true treats the rows as newly written:
     * on failure they are deleted, on success each bean is set to UNFLOW_UNLOCK in memory and in
     * the database. False treats it as an update of existing data: on failure oldMasterBean is
     * written back, and on success nothing is changed.
     */
    final String validateUnique(FormBean toFormBean, List<FormDataMasterBean> masterBeans, List<String> changeFieldList, FormDataMasterBean oldMasterBean, boolean needUpdateDataState) throws BusinessException, SQLException {
        LOGGER.info("校验唯一标识前执行数据保存：表单id " + toFormBean.getId() + "; 人员id " + AppContext.currentUserId());
        String result = "";
        try {
            result = FormTriggerUtil.validateDataUnique(toFormBean, masterBeans);
            if (Strings.isNotBlank(result)) {
                LOGGER.error("唯一标识校验不通过，删除/回滚数据");
                if (needUpdateDataState) {
                    cap4FormDataManager.deleteMasterData(masterBeans);
                } else {
                    cap4FormDataManager.insertOrUpdateMasterData(oldMasterBean);
                }
            } else if (needUpdateDataState) {
                for (FormDataMasterBean dataBean : masterBeans) {
                    dataBean.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
                }
                LOGGER.info("唯一标识校验通过，修改数据状态");
                cap4FormDataDAO.updateDataState2Unlock(masterBeans);
            }
        } catch (Exception e) {
            LOGGER.error("校验异常，回滚数据", e);
            result = "校验异常：" + e.getMessage();
            if (needUpdateDataState) {
                cap4FormDataManager.deleteMasterData(masterBeans);
            } else {
                cap4FormDataManager.insertOrUpdateMasterData(oldMasterBean);
            }
        }
        return result;
    }


    /**
     * 数据校验/保存完成之后的
     * 修改枚举引用
     * 保存流水号记录
     * 特殊字段数据处理
     * 发布保存的事件
     *
     * @param context
     * @param toFormBean    目标表单
     * @param toMasterBean  目标数据
     * @param isNew         true 新建
     * @throws BusinessException
     */
    final void dealOtherInfoAfterValidate(FormTriggerActionContext context, FormBean toFormBean, FormDataMasterBean toMasterBean, FormTriggerFillBackResultVo resultVo, boolean isNew) throws BusinessException {
        // Marks each enum item referenced by the saved data: values are turned into strings and
        // skipped when empty or "0". A non-numeric value throws inside the try, is logged, and
        // skips the remaining values of that field only; later fields still run.
        for (FormFieldBean field : toFormBean.getAllFieldBeans()) {
            if (field.isEnumField()) {
                List<Object> attValues = toMasterBean.getDataList(field.getName());
                if (attValues.size() > 0) {
                    try {
                        for (Object objVal : attValues) {
                            String objValStr = String.valueOf(objVal);
                            if (!StringUtil.checkNull(objValStr) && !"0".equals(objValStr)) {
                                enumManagerNew.updateEnumItemRef(Long.valueOf(Long.parseLong(objValStr)));
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("更新枚举状态异常……", e);
                    }
                }
            }
        }

        // Serial number records carried as an extra attribute on the bean are saved here; nothing
        // is saved when the attribute is absent or empty.
        List<FormSerialCalculateRecord> serialRecordList = (List<FormSerialCalculateRecord>) toMasterBean.getExtraAttr("serialCalRecords");
        if (Strings.isNotEmpty(serialRecordList)) {
            SerialCalRecordManager serialCalRecordManager = (SerialCalRecordManager) AppContext.getBean("serialCalRecordManager");
            serialCalRecordManager.save(serialRecordList);
        }
        FormTriggerUtil.dealSpecialFieldData(context, toMasterBean, resultVo, isNew);

        // The after-submit event is fired last, after enum references, serial records and special
        // fields are handled, so listeners get the finished bean.
        FormDataAfterSubmitEvent afterEvent = new FormDataAfterSubmitEvent(toMasterBean);
        EventDispatcher.fireEvent(afterEvent);
    }


    /**
     * 封装回写记录
     *
     * @param context
     * @param contentId    流水id
     * @param desc         记录描述
     * @param state        记录状态
     * @throws BusinessException
     */
    protected final void getNewRecord(FormTriggerActionContext context, Long contentId, String desc, FormTriggerBean.TriggerState state, Collection<Long> subDataIds) throws BusinessException {
        // Delegates record creation to the trigger manager, so subclasses write trigger records in
        // one shared way.
        cap4FormTriggerManager.getNewRecord(context, contentId, desc, state, subDataIds);
    }

    /**
     * 刷新其他模块的数据：自定义控件与全文检索
     *
     * @param toFormBean
     * @param toMasterBean
     * @throws BusinessException
     */
    final void refreshOtherModuleInfo(FormBean toFormBean, FormDataMasterBean toMasterBean) throws BusinessException {
        // Custom controls receive the form, the data and the data id as moduleId; the full-text
        // index is updated for the same id only when the index plugin is present, otherwise that
        // step is skipped.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("formBean", toFormBean);
        params.put("formDataMasterBean", toMasterBean);
        params.put("moduleId", toMasterBean.getId());
        cap4FormDataManager.refreshCustomControls(params);
        if (AppContext.hasPlugin("index")) {
            IndexApi indexApi = (IndexApi) AppContext.getBean("indexApi");
            indexApi.update(toMasterBean.getId(), ApplicationCategoryEnum.form.getKey());
        }
    }

    /**
     * 数据校验出错 写入错误记录
     *
     * @param context
     * @param reason      错误信息
     * @throws BusinessException
     */
    final void saveCheckErrMsg(FormTriggerActionContext context, String reason) throws BusinessException {
        // The message reads 《title》 plus the operation text, then the reason, and is stored only
        // through saveLog; unlike sendErrorMsg, no user message is sent.
        String errorMsg = "《" + context.getTitle() + "》" + context.getLogOperateType().getText() + "失败！原因：" + reason;
        saveLog(context.getFormBean(), context.getMasterBean(), errorMsg, context.getLogOperateType());
    }


    /**
     * 目标数据在更新 或者保存的时候发生没有处理的异常 都认为是触发执行错误
     *
     * @param context
     * @param toFormBean
     * @param prefix      错误信息前缀
     * @param error       异常消息
     * @param needSend    true 需要推送检查错误消息
     * @throws BusinessException
     */
    final void sendErrorMsg(FormTriggerActionContext context, FormBean toFormBean, String prefix, String error, boolean needSend) throws BusinessException {
        // The combined prefix and error is always written to the application log. Writing it to a
        // per-run log file and then saveLog is best effort: if that fails, the message lacks the
        // file path and no stored log is written. With needSend, the raw error also goes to the
        // running log, and errorReceivers get a system message.
        FormBean formBean = context.getFormBean();
        Set<Long> errorReceivers = context.getErrorReceivers();
        //触发检测错误
        String errorMsg = prefix + error;

        try {
            String fileName = FormSingLogUtil.getInstance().saveLogForCap4(errorMsg, context);
            errorMsg += " 日志地址:" + fileName;
            saveLog(formBean, context.getMasterBean(), errorMsg, context.getLogOperateType());
        } catch (Exception e) {
            LOGGER.error("添加日志异常" + e.getMessage(), e);
        }
        LOGGER.error(errorMsg);

        if (needSend) {
            saveFailMsg(toFormBean, context.getLogOperateType(), context.getTitle(), error);
            messageManager.sendSystemMessage(MessageContent.get(errorMsg), ApplicationCategoryEnum.cap4Form, 2L, MessageReceiver.get(-1L, errorReceivers));
            // The process log entry is added only for a flow source form, found through the
            // summary of the source module id; its action is createFlow when the target form is a
            // flow form, else createUnFlow.
            if (formBean.isFlowForm()) {
                ProcessLogAction logAction = ProcessLogAction.createUnFlow;
                if (toFormBean.isFlowForm()) {
                    logAction = ProcessLogAction.createFlow;
                }
                processLogManager.insertLog(AppContext.getCurrentUser(), Long.parseLong(FormTriggerUtil.getColSummaryByContent(context.getModuleId()).getProcessId()), 1L, logAction, errorMsg);
            }
        }
    }

    /**
     * 记录操作失败的日志
     *
     * @param operateType
     * @param errorMsg
     */
    protected final void saveFailMsg(FormBean toFormBean, Enums.CapLogType operateType, String flowTitle, String errorMsg) {
        // Any exception in here is logged and swallowed, so a failed log write never stops the
        // caller.
        try {
            String msg = "《" + flowTitle + "》" + ResourceUtil.getString("form.trigger.operate.fail.all.label") + errorMsg;
            LOGGER.error(msg);

            BizConfigBean bizConfig = businessManager.findBizConfigByFormId(toFormBean.getId());
            Long bizId = 0L;
            String bizName = "";
            // A form with no business configuration is still logged, with bizId 0 and an empty
            // business name.
            if (bizConfig != null) {
                bizId = bizConfig.getId();
                bizName = bizConfig.getName();
            } else {
                LOGGER.error("业务包数据异常，根据表单没有找到其所属业务包，表单：" + toFormBean.getId() + toFormBean.getFormName());
            }
            capRunningLogManager.saveRunningLog(bizId, bizName, toFormBean.getId(), toFormBean.getFormName(), 0L, Enums.CapLogType.OPERATEFAIL.getKey(), msg, 0L, AppContext.currentUserId(), DateUtil.currentDate(),
                    AppContext.currentAccountName(), AppContext.getRemoteAddr());
        } catch (Exception e) {
            LOGGER.error("操作日志记录异常......" + e.getMessage(), e);
        }
    }

    /**
     * Passes 0 as the numeric argument, with the current account name and remote address; unlike
     * the final helpers, subclasses may override it.
     */
    protected void saveLog(FormBean formBean, FormDataMasterBean masterBean, String logDesc, Enums.CapLogType type) {
        cap4FormTriggerManager.saveLog(formBean, masterBean, logDesc, type, Long.valueOf(0L), AppContext.currentAccountName(), AppContext.getRemoteAddr());
    }
}
