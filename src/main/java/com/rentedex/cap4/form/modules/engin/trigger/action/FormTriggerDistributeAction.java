/*
 * Runs the distribution trigger action, which pushes a source form record into a target form. It
 * updates target records that earlier runs produced and creates new target records from the data
 * left over. preExecute defers the action while any target record from the history is locked.
 * execute checks the trigger, the target form and the add/edit permission views, then calls
 * doTriggerExecute4Sync once per sender and sub-table group. Each call fills a fresh
 * FormTriggerFillBackResultVo; transUpdateData consumes the sub-to-main entries it matches, and
 * transInsertData builds new records from whatever is left in that object.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.cap4.form.vo.FormTriggerRecordVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.content.mainbody.MainbodyStatus;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.lock.Lock;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 同步转换，分发
 */
public class FormTriggerDistributeAction extends FormTriggerCreateBaseAction {

    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerDistributeAction.class);

    @Override
    public String getId() {
        // The Distribution trigger type key is the id under which this action is registered and
        // looked up.
        return FormTriggerBean.TriggerType.Distribution.getKey();
    }

    @Override
    public boolean preExecute(Map<String, Object> param, FormTriggerBean triggerBean, FormTriggerActionBean actionBean, CAPFormTriggerEvent event) {
        try {
            // A null context means there is nothing to check, so true is returned straight away
            // and the superclass preExecute is not called.
            FormTriggerActionContext context = FormTriggerExecutor.getInstance().getContext(param, triggerBean, actionBean, event);
            if (context == null) {
                return true;
            }
            // 先判断目标数据是否被锁了
            if (Strings.isNotEmpty(context.getRecord4History())) {
                boolean hasLocked = false;
                List<CAP4FormTriggerRecord> records = context.getRecord4History();
                for (CAP4FormTriggerRecord record : records) {
                    FormTriggerRecordVo recordVo = getRecordVo(context.getMasterBean(), record);
                    if (recordVo == null) {
                        continue;
                    }
                    Long masterId = getMasterDataId(recordVo, context);
                    // The first non-null lock on a target master id ends the scan, and preExecute
                    // returns false so the action is deferred; the superclass check is not
                    // reached.
                    Lock lock = cap4FormManager.getLock(masterId);
                    if (lock != null) {
                        LOGGER.warn("目标数据数据被锁 " + masterId + "，暂缓执行！");
                        hasLocked = true;
                        break;
                    }
                }
                if (hasLocked) {
                    return false;
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged, and control falls through to the superclass preExecute,
            // so a failure in the lock check does not block the action by itself.
            LOGGER.error(triggerBean.getName() + "预执行分发时异常：", e);
        }
        return super.preExecute(param, triggerBean, actionBean, event);
    }

    @Override
    public void execute(FormTriggerActionContext context) throws BusinessException {
        // The log type is set before any check, so every early return below already runs with it
        // in place.
        if (context.isMagic()) {
            context.setLogOperateType(Enums.CapLogType.MAGICDISTRIBUTE);
        } else {
            context.setLogOperateType(Enums.CapLogType.DISTRIBUTE);
        }
        if (!context.getTriggerBean().isEnable()) {
            LOGGER.error("当前触发已停用，不执行");
            saveCheckErrMsg(context, "当前触发已停用，不执行！");
            return;
        }
        // 反馈检查，判断是否是自己触发自己，本次不触发了
        if (context.getParam().containsKey("sourceTriggerId")) {
            // When this run came from this same trigger's feedback (sourceTriggerId equals the
            // trigger id), it is skipped so the trigger does not fire itself again.
            Long sourceTriggerId = Long.valueOf(context.getParam().get("sourceTriggerId").toString());
            if (sourceTriggerId.equals(context.getTriggerBean().getId())) {
                LOGGER.error("刚执行完反馈，此同步更新新建/更新先不执行了！");
                saveCheckErrMsg(context, "刚执行完反馈，此同步更新新建/更新先不执行了！");
                return;
            }
        }
        Long toFormId = context.getTriggerBean().getTargetFormId();
        FormBean toFormBean = cap4FormCacheManager.getForm(toFormId);
        // The target form must be in the cache and also enabled; if either fails, an error is
        // saved and nothing is written.
        if (toFormBean == null || !cap4FormCacheManager.isEnabled(toFormBean)) {
            LOGGER.error("找不到目标表单或者目标表单不可用，不执行此动作");
            saveCheckErrMsg(context, "找不到目标表单或者目标表单不可用，不执行此动作！");
            return;
        }
        // 数据权限，分开处理，分别获取数据权限
        Object dataRightParam = context.getActionBean().getParam(FormTriggerBean.ActionParam.DataRight.getKey());
        // DataRight is expected as "add,edit", where each part is a view key and the id follows
        // the first dot; for example "a.11,b.22" gives addRightId 11 and editRightId 22. An empty
        // value or a missing second part gives id 0 for that side.
        String dataRight = dataRightParam == null ? "" : String.valueOf(dataRightParam);
        String addStr = Strings.isEmpty(dataRight) ? "" : dataRight.split(",")[0];
        String editStr = Strings.isEmpty(dataRight) || dataRight.split(",").length < 2 ? "" : dataRight.split(",")[1];
        Long addRightId = Strings.isEmpty(addStr) ? 0 : Long.valueOf(addStr.split("\\.")[1]);
        FormAuthViewBean addAuthViewBean = toFormBean.getAuthViewBeanById(addRightId);
        Long editRightId = Strings.isEmpty(editStr) ? 0 : Long.valueOf(editStr.split("\\.")[1]);
        FormAuthViewBean editAuthViewBean = toFormBean.getAuthViewBeanById(editRightId);
        // Both the add view and the edit view must resolve; otherwise one error is sent and no
        // sender is processed.
        if (addAuthViewBean == null || editAuthViewBean == null) {
            sendErrorMsg(context, toFormBean, "没有设置目标数据的新建/修改权限", true, true);
            return;
        }
        // 1、获取分发人，先按照分发人分组
        Map<Long, Map<String, List<FormDataSubBean>>> senderMap = FormTriggerUtil.getTriggerSenderList(context);
        if (senderMap.isEmpty()) {
            sendErrorMsg(context, toFormBean, ResourceUtil.getString("form.trigger.triggerSet.actions.error.sender.empty"), true, false);
            return;
        }
        // 按创建人拆分历史触发记录
        Map<Long, List<CAP4FormTriggerRecord>> recordMap = splitRecordByCreator(context.getRecord4History());
        for (Map.Entry<Long, Map<String, List<FormDataSubBean>>> entry : senderMap.entrySet()) {
            // Null, 0 and -1 sender ids are skipped and produce neither an update nor an insert.
            if (entry.getKey() == null || entry.getKey() == 0l || entry.getKey() == -1l) {
                // 跳过当前不满足要求的人员
                continue;
            }
            List<CAP4FormTriggerRecord> records = recordMap.get(entry.getKey());
            Map<String, List<FormDataSubBean>> subMap = entry.getValue();
            if (subMap == null) {
                // A null sub map means one pass for the whole record, with no sub-table group. The
                // template id passed from here is always 0.
                doTriggerExecute4Sync(context, toFormBean, addAuthViewBean, editAuthViewBean, 0l, entry.getKey(), records, null, null);
                continue;
            }
            for (Map.Entry<String, List<FormDataSubBean>> subEntry : subMap.entrySet()) {
                // Each sub-table group gets its own pass, and every pass gets the same history
                // records of this sender.
                doTriggerExecute4Sync(context, toFormBean, addAuthViewBean, editAuthViewBean, 0l, entry.getKey(), records, subEntry.getKey(), subEntry.getValue());
            }
        }
    }

    /**
     * Records are grouped by getCreateId; a null or empty list gives an empty map.
     */
    private Map<Long, List<CAP4FormTriggerRecord>> splitRecordByCreator(List<CAP4FormTriggerRecord> records) {
        Map<Long, List<CAP4FormTriggerRecord>> result = new HashMap<Long, List<CAP4FormTriggerRecord>>();
        if (Strings.isNotEmpty(records)) {
            for (CAP4FormTriggerRecord record : records) {
                Strings.addToMap(result, record.getCreateId(), record);
            }
        }
        return result;
    }

    private void doTriggerExecute4Sync(FormTriggerActionContext context, FormBean toFormBean, FormAuthViewBean addAuthViewBean, FormAuthViewBean editAuthViewBean, Long templateId, Long sender, List<CAP4FormTriggerRecord> records, String subTableName, List<FormDataSubBean> subBeanList) throws BusinessException {
        // The sender is handed to addCurrentUser4TriggerAction before any data is mapped or saved
        // for this pass.
        FormTriggerUtil.addCurrentUser4TriggerAction(sender);
        // 准备数据，先填充触发字段内容，然后从子反主的信息中移除需要更新的数据
        FormTriggerFillBackResultVo resultVo = new FormTriggerFillBackResultVo();
        // The mapping result is built fresh for every pass, so sub-to-main data removed by the
        // update step only affects this sender and group.
        FormTriggerUtil.fillMappingData(context, toFormBean, resultVo, subTableName, subBeanList);
        try {
            if (Strings.isNotEmpty(records)) {
                // This flag is true when there is no sub-to-main data before the update; the
                // second flag checks the same thing after it.
                boolean hasSub2MainCopyBefore = resultVo.getSub2Main().isEmpty();
                // 执行更新
                transUpdateData(context, toFormBean, editAuthViewBean, resultVo, records);
                boolean hasSub2MainCopyAfter = resultVo.getSub2Main().isEmpty();
                // 更新前没有子反主数据时，按是否重新生成决定是否新建；更新后子反主数据已被取完时，不再新建
                if (hasSub2MainCopyBefore) {
                    if (context.getActionBean().needRegeneration()) {
                        // 判断当前需要重新生成的数据是否已经存在了，如果存在，就不能再去生成了
                        for (CAP4FormTriggerRecord record : records) {
                            FormTriggerRecordVo recordVo = getRecordVo(context.getMasterBean(), record);
                            if (recordVo == null) {
                                continue;
                            }
                            FormDataMasterBean tempMasterBean = getTargetMasterBeanFromRecordVO(context, toFormBean, recordVo);
                            if (tempMasterBean != null) {
                                // A target that still exists for any history record means nothing
                                // needs regenerating, so the pass ends without inserting.
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                } else if (hasSub2MainCopyAfter) {
                    return;
                }
            }
            // 根据剩下的数据进行新建
            transInsertData(context, toFormBean, resultVo, addAuthViewBean, templateId, sender, subTableName, subBeanList);
        } catch (Exception e) {
            // Failures in update or insert are logged and reported as a new-record failure and are
            // not rethrown here, so execute goes on with the next group or sender.
            LOGGER.error(e.getMessage(), e);
            sendErrorMsg(context, toFormBean, e.getMessage(), true, true);
        }
    }

    private FormDataMasterBean getTargetMasterBeanFromRecordVO(FormTriggerActionContext context, FormBean toFormBean, FormTriggerRecordVo recordVo) throws BusinessException, SQLException {
        
        // The target comes from the data cache by master id and the target form id. When it is
        // absent an error is recorded without sending and null is returned; otherwise any serial
        // number records are attached under "serialCalRecords".
        Long masterId = getMasterDataId(recordVo, context);
        FormDataMasterBean targetMasterBean = capFormDataCacheManager.get4Data(masterId, toFormBean.getId());
        
        // 目标数据不存在了，直接跳过，暂不处理，走错误
        if (targetMasterBean == null) {
            sendErrorMsg(context, toFormBean, "目标数据不存在！", false, false);
        } else {
            // 查询出来流水码信息
            SerialCalRecordManager serialCalRecordManager = (SerialCalRecordManager) AppContext.getBean("serialCalRecordManager");
            List<FormSerialCalculateRecord> serialRecordList = serialCalRecordManager.selectAllByFormData(toFormBean.getId(), targetMasterBean.getId());
            if (Strings.isNotEmpty(serialRecordList)) {
                targetMasterBean.putExtraAttr("serialCalRecords", serialRecordList);
            }
        }
        return targetMasterBean;
    }

    private Long getMasterDataId(FormTriggerRecordVo recordVo, FormTriggerActionContext context) {
        // The main2main entry for the source master bean's key is split into [key, id], and
        // element 1 is cast to Long, so this needs a main2main entry for the current source
        // record.
        Object[] keyAndId = splitMapKeyAndValue(recordVo.getMain2MainRecord().get(FormTriggerUtil.getMapKeyOrValue(context.getMasterBean())));
        return (Long) keyAndId[1];
    }

    /**
     * 转换更新
     */
    private void transUpdateData(FormTriggerActionContext context, FormBean toFormBean, FormAuthViewBean authViewBean, FormTriggerFillBackResultVo resultVo, List<CAP4FormTriggerRecord> records) throws BusinessException, SQLException {
        LOGGER.info("开始更新 表单：" + context.getFormBean().getId() + context.getFormBean().getFormName() + " 数据：" + context.getMasterBean().getId());
        // 查询出来要更新的数据，可能是主表 或者 子表
        for (CAP4FormTriggerRecord record : records) {
            FormTriggerRecordVo recordVo = getRecordVo(context.getMasterBean(), record);
            // 没有相应的记录，就不更新了
            if (recordVo == null) {
                sendErrorMsg(context, toFormBean, "执行更新时，没有相应的数据记录支持，停止更新数据！", false, false);
                continue;
            }
            // 通过记录获取目标主表数据
            FormDataMasterBean toMasterBean = getTargetMasterBeanFromRecordVO(context, toFormBean, recordVo);
            if (toMasterBean == null) {
                // 不重新生成的情况下，得把数据重新清掉，下次需要新建的时候，源数据有了，就可以重新取到
                if (!context.getActionBean().needRegeneration()) {
                    copySub2MainAndRemoveRecord(recordVo, resultVo, null, getMasterDataId(recordVo, context));
                    sendErrorMsg(context, toFormBean, "执行更新时，设置了删除数据不重新生成，数据不生成！", false, false);
                }
                continue;
            }
            // 准备校验规则使用的数据
            // 其他信息转换，主当主，明细当前等，校验规则处理
            try {
                // 对即将要修改的主表数据加锁
                checkAndLockData(toMasterBean.getId());
                // 将map更新的信息和主表更新的信息转换到主表数据上
                resultVo.addRecordVo(toMasterBean, recordVo);
                // 四大方法后续需要的值需要放到线程变量中
                AppContext.putThreadContext("fieldChangeTag", resultVo.getDataChangeTagMap(toMasterBean.getId()));
                // Master values are applied after addRecordVo has merged this record's mapping
                // into resultVo.
                toMasterBean.addFieldValue(resultVo.getMasterMap());
                FormTriggerUtil.addTriggerSourceRecord(context, resultVo, "main2main", 0l, toMasterBean.getId(), toFormBean.getMasterTableBean(), 0l);
                FormTriggerRecordVo recVo = resultVo.getRecordVo(context.getMasterBean(), toMasterBean);
                // Sub-to-main data tied to this target is copied onto it and consumed; a returned
                // key such as "t,123" records source row 123 as its sub2main origin.
                String key = copySub2MainAndRemoveRecord(recVo, resultVo, toMasterBean, toMasterBean.getId());
                if (Strings.isNotBlank(key)) {
                    FormTriggerUtil.addTriggerSourceRecord(context, resultVo, "sub2main", Long.valueOf(key.split(",")[1]), toMasterBean.getId(), toFormBean.getMasterTableBean(), 0L);
                }
                // 处理子反子的复制，要求子反子，都是模板中设置过的复制关系
                dealSub2SubDataCopy(context, toMasterBean, resultVo, false);
                // 处理没有填充上的明细数据，清空，同时填充主反子数据
                FormTriggerUtil.addEmptySubLineAndFillMain2SubData(context, toFormBean, toMasterBean, resultVo, false);
                // 3、赋值及校验前代码
                dealOtherInfoBeforeValidate(toFormBean, toMasterBean, authViewBean, resultVo, false);
                // 移除线程变量中的字段变更标记
                AppContext.removeThreadContext("fieldChangeTag");
                resultVo.removeDataChangeTagMap(toMasterBean.getId());
                // 记录更新日志
                FormDataMasterBean oldMasterBean = cap4FormManager.getDataMasterBeanById(toMasterBean.getId(), toFormBean, null);
                String logs = capRunningLogManager.getDataLog(toFormBean, toMasterBean, MainbodyStatus.STATUS_POST_UPDATE, oldMasterBean);
                // 校验规则处理
                List<String> changeFieldList = new ArrayList<String>();
                List<FormDataMasterBean> masterBeans = new ArrayList<FormDataMasterBean>();
                masterBeans.add(toMasterBean);
                // Check rules run first; only when they pass is the data saved, and the uniqueness
                // check runs after the save against the changed fields.
                String flag = FormTriggerUtil.validateCheckRule(toFormBean, masterBeans);
                if (Strings.isEmpty(flag)) {
                    changeFieldList.addAll(toMasterBean.getModifiedFields(oldMasterBean));
                    cap4FormDataManager.insertOrUpdateMasterData(toMasterBean);
                    flag = validateUnique(toFormBean, masterBeans, changeFieldList, oldMasterBean, false);
                }
                if (Strings.isNotBlank(flag)) {
                    // A failed rule is sent as an update failure and the loop moves on; the
                    // after-validate steps, the log and the downstream trigger are skipped for
                    // this record.
                    sendErrorMsg(context, toFormBean, flag, false, true);
                    continue;
                }
                dealOtherInfoAfterValidate(context, toFormBean, toMasterBean, resultVo, false);
                // 保存关联、修改主表相关信息
                saveUpdateLog(context, toFormBean, toMasterBean, recordVo, record, logs);
                // 触发表单主表数据触发操作
                doTargetMasterBeanTrigger(context, toFormBean, toMasterBean, changeFieldList, authViewBean == null ? "" : String.valueOf(authViewBean.getId()));
            } catch (Exception e) {
                // Any exception is wrapped and rethrown, which ends the record loop;
                // doTriggerExecute4Sync catches it, so no insert follows for this pass.
                throw new BusinessException(e);
            } finally {
                // 4、表单数据解锁
                unLockData(toMasterBean.getId());
            }
        }
        LOGGER.info("更新完成 表单：" + context.getFormBean().getId() + context.getFormBean().getFormName() + " 数据：" + context.getMasterBean().getId());
    }

    private String copySub2MainAndRemoveRecord(FormTriggerRecordVo recordVo, FormTriggerFillBackResultVo resultVo, FormDataMasterBean masterBean, Long dataId) {
        // Entries are matched by a substring check of dataId's text against the recorded value.
        // The first match whose data is non-empty is copied onto masterBean when one is given,
        // then removed from resultVo, and its key is returned; null means nothing matched.
        Map<String, String> sub2Main = recordVo.getSub2MainRecord();
        Map<String, Map<String, Object>> sub2MainData = resultVo.getSub2Main();
        for (Map.Entry<String, String> entry : sub2Main.entrySet()) {
            if (entry.getValue().contains(dataId.toString())) {
                Map<String, Object> map = sub2MainData.get(entry.getKey());
                if (map != null && !map.isEmpty()) {
                    if (masterBean != null) {
                        masterBean.addFieldValue(map);
                    }
                    sub2MainData.remove(entry.getKey());
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * 转换新建
     */
    private void transInsertData(FormTriggerActionContext context, FormBean toFormBean, FormTriggerFillBackResultVo resultVo, FormAuthViewBean authViewBean, Long templateId, Long sender, String subTableName, List<FormDataSubBean> subBeanList) throws BusinessException, SQLException {
        // 主表字段值处理
        // 子表字段值处理
        // 获取主表对象集合
        List<FormDataMasterBean> masterBeans = getMasterBeanList4Sync(context, toFormBean, authViewBean, sender, resultVo, subTableName, subBeanList);
        // 校验规则处理
        String flag = FormTriggerUtil.validateCheckRule(toFormBean, masterBeans);
        if (Strings.isEmpty(flag)) {
            // 保存主表数据
            cap4FormDataManager.insertMasterData(masterBeans);
            // 唯一性校验
            flag = validateUnique(toFormBean, masterBeans, null);
        }
        if (Strings.isNotBlank(flag)) {
            // Any rule or uniqueness failure reports once and stops before the after-validate
            // steps run for any bean.
            sendErrorMsg(context, toFormBean, flag, true, true);
            return;
        }
        for (FormDataMasterBean targetMasterBean : masterBeans) {
            dealOtherInfoAfterValidate(context, toFormBean, targetMasterBean, resultVo, true);
            // 保存主表从表
            FormTriggerUtil.saveDataAndContent(toFormBean, targetMasterBean, AppContext.currentUserId(), "");
            // 保存关联、修改主表相关信息
            FormTriggerRecordVo recordVo = resultVo.getRecordVo(context.getMasterBean(), targetMasterBean);
            // A bean that already has a trigger record in resultVo is logged as an update of it;
            // otherwise a new-record log is written.
            CAP4FormTriggerRecord record = recordVo.getRecord();
            if (record != null) {
                saveUpdateLog(context, toFormBean, targetMasterBean, recordVo, record, "");
            } else {
                saveNewLog(context, toFormBean, targetMasterBean, recordVo);
            }
            // 触发表单主表数据触发操作
            doTargetMasterBeanTrigger(context, toFormBean, targetMasterBean, null, authViewBean == null ? "" : String.valueOf(authViewBean.getId()));
        }
    }

    // 获取主表数据
    private List<FormDataMasterBean> getMasterBeanList4Sync(FormTriggerActionContext context, FormBean toFormBean, FormAuthViewBean authViewBean, Long sender, FormTriggerFillBackResultVo resultVo, String subTableName, List<FormDataSubBean> subBeanList) throws BusinessException, SQLException {
        // The change tags are set in the thread context per bean, and the sub-to-sub copy and
        // before-validate steps run for each new bean, matching what transUpdateData does for one
        // updated target.
        List<FormDataMasterBean> masterBeans = getMasterBeanList(context, toFormBean, authViewBean, sender, resultVo, subTableName, subBeanList, true);
        // 子表字段值处理
        for (FormDataMasterBean dataBean : masterBeans) {
            // 四大方法后续需要的值需要放到线程变量中
            AppContext.putThreadContext("fieldChangeTag", resultVo.getDataChangeTagMap(dataBean.getId()));
            // 处理子反子的复制，要求子反子，都是模板中设置过的复制关系
            dealSub2SubDataCopy(context, dataBean, resultVo, true);
            // 处理没有填充上的明细数据，清空，同时填充主反子数据
            FormTriggerUtil.addEmptySubLineAndFillMain2SubData(context, toFormBean, dataBean, resultVo, true);
            // 赋值及校验前代码
            dealOtherInfoBeforeValidate(toFormBean, dataBean, authViewBean, resultVo, true);
            // 移除线程变量中的字段变更标记
            AppContext.removeThreadContext("fieldChangeTag");
            resultVo.removeDataChangeTagMap(dataBean.getId());
        }
        return masterBeans;
    }

    private void dealSub2SubDataCopy(FormTriggerActionContext context, FormDataMasterBean dataBean, FormTriggerFillBackResultVo resultVo, boolean isNew) {
        // Each sub2sub key carries the source row id after its comma. A target row already
        // recorded for that key is updated in place; otherwise a new row is built with a fresh id
        // and added to the target.
        List<String> targetSubFieldList = resultVo.getTargetSubFieldList();
        if (!resultVo.getSub2Sub().isEmpty()) {
            Map<String, Map<String, Object>> subMap = resultVo.getSubMap();
            FormTriggerRecordVo recordVo = resultVo.getRecordVo(context.getMasterBean(), dataBean);
            Map<String, String> sub2SubRecord = recordVo.getSub2SubRecord();
            for (Map.Entry<String, FormDataSubBean> entry : resultVo.getSub2Sub().entrySet()) {
                FormDataSubBean subBean = entry.getValue();
                String value = sub2SubRecord.get(entry.getKey());
                // 判断是否已经设置了对应的数据id，有的话，去更新，没有的话，就去新建了
                if (Strings.isBlank(value)) {
                    FormTableBean tableBean = subBean.getFormTable();
                    Map<String, Object> subVMap = subBean.getRowData();
                    Long newId = UUIDLong.longUUID();
                    subVMap.put(Enums.SubTableField.id.getKey(), newId);
                    // Extra values gathered for the same sub-table are merged into the new row's
                    // map on top of the copied source values.
                    if (subMap.get(tableBean.getTableName()) != null) {
                        // 获取到同提交一样的扩展内容了。
                        subVMap.putAll(subMap.get(tableBean.getTableName()));
                    }
                    FormDataSubBean tempSubBean;
                    // For new targets, only fields named in targetSubFieldList that exist in the
                    // table are copied, along with the id. For updated targets, the whole row map
                    // is used.
                    if (isNew) {
                        tempSubBean = new FormDataSubBean(tableBean, dataBean, new boolean[] { true });
                        if (Strings.isNotEmpty(targetSubFieldList)) {
                            for (String field : targetSubFieldList) {
                                if (tableBean.getFieldBeanByName(field) != null) {
                                    tempSubBean.addFieldValue(field, subVMap.get(field));
                                }
                            }
                            tempSubBean.setId((Long) subVMap.get(Enums.SubTableField.id.getKey()));
                            tempSubBean.addFieldValue(Enums.SubTableField.id.getKey(), subVMap.get(Enums.SubTableField.id.getKey()));
                        }
                    } else {
                        tempSubBean = new FormDataSubBean(subVMap, tableBean, dataBean, new boolean[] { true });
                    }
                    // 设置子表溯源记录
                    FormTriggerUtil.addTriggerSourceRecord(context, resultVo, "sub2sub", Long.valueOf(entry.getKey().split(",")[1]), dataBean.getId(), tableBean, newId);
                    // 设置明细行所属的主表数据id
                    tempSubBean.setFormmainId(dataBean.getId());
                    // 子反子设置的无论如何都保留原始数据，所以此处加入此字段，方便判断
                    tempSubBean.putExtraAttr("NO_NEED_DELETE_SUBLINE_KEY", "NO_NEED_DELETE_SUBLINE_VALUE");
                    dataBean.addSubData(tableBean.getTableName(), tempSubBean);
                    // The new row is recorded against this key, so a later run finds it and
                    // updates it instead of adding another one.
                    resultVo.addSub2SubRecord(context.getMasterBean(), dataBean, entry.getKey(), tempSubBean);
                } else {
                    // 已存在数据，那么就去更新
                    // 找到对应子表数据
                    Object[] keyAndId = splitMapKeyAndValue(value);
                    FormDataSubBean sub = dataBean.getFormDataSubBeanById((String) keyAndId[0], (Long) keyAndId[1]);
                    // When the recorded row no longer exists on the target, the entry is skipped,
                    // and neither an update nor a new row is made.
                    if (sub != null) {
                        // 子反子设置的无论如何都保留原始数据，所以此处加入此字段，方便判断
                        sub.putExtraAttr("NO_NEED_DELETE_SUBLINE_KEY", "NO_NEED_DELETE_SUBLINE_VALUE");
                        // System columns are stripped from the source row first, so copying it
                        // does not overwrite the target row's own id or master/sub-table columns.
                        sub.addFieldValue(clearConstantFieldValue(subBean));
                        // 处理子表来源记录，这个新建或者更新之后，都需要保存
                        FormTriggerUtil.addTriggerSourceRecord(context, resultVo, "sub2sub", Long.valueOf(entry.getKey().split(",")[1]), dataBean.getId(), subBean.getFormTable(), sub.getId());
                    }
                }
            }
        }
    }

    private Map<String, Object> clearConstantFieldValue(FormDataBean dataBean) {
        // Every key from both the MasterTableField and SubTableField enums is removed from the row
        // map before it is returned.
        Map<String, Object> result = dataBean.getRowData();
        for (Enums.MasterTableField field : Enums.MasterTableField.values()) {
            result.remove(field.getKey());
        }
        for (Enums.SubTableField field : Enums.SubTableField.values()) {
            result.remove(field.getKey());
        }
        return result;
    }

    private void sendErrorMsg(FormTriggerActionContext context, FormBean toFormBean, String reason, boolean isNew, boolean needSend) throws BusinessException {
        // A reason that has an entry in errorMap is turned into a rule-violation message through
        // its resource key, worded for a new or an updated record; any other reason is used as it
        // is. The prefix names the source form, the trigger, the action kind and the target form,
        // and needSend is passed on to the overload.
        String error = errorMap.get(reason);
        String prefix = "《" + context.getFormBean().getFormName() + "》通过业务关系《" + context.getTriggerBean().getName() + "》" + (isNew ? "新建记录" : "分发更新") + "《" + toFormBean.getFormName() + "》失败！原因：";
        if (Strings.isNotBlank(error)) {
            error = (isNew ? "新建的" : "更新后") + "数据不符合表单" + ResourceUtil.getString(error) + "的规则定义！";
        } else {
            error = reason;
        }
        sendErrorMsg(context, toFormBean, prefix, error, needSend);
    }

}
