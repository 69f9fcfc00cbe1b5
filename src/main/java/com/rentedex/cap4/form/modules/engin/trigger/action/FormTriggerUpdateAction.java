/*
 * Runs the update-data trigger action: it finds records of a target form that match the source
 * record through the configured relation conditions, then writes mapped or formula-computed values
 * into them, or first writes withholding amounts. preExecute searches for the targets, backs off
 * while any target is locked, and stores the found maps in thread context under keys built from
 * the source master id. execute reads those maps back, or searches again when they are absent,
 * locks every target and runs doTriggerExecute. afterColSummarySubmit runs the withholding pass:
 * it rolls back earlier withholding of this source and holds new values through doPreWithholding.
 * Both passes share thread-context entries (isRollBackSuccess, DATA_MSG, fieldChangeTag,
 * fill_back_logs_ and fill_back_modifyFields_ keys), so the pre-step must run on the same thread
 * before execute, and each target is recalculated, validated, saved and logged in turn.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.config.PerformanceConfig;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.content.mainbody.MainbodyStatus;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.common.po.lock.Lock;
import com.rentedex.ctp.common.processlog.ProcessLogAction;
import com.rentedex.ctp.common.usermessage.MessageContent;
import com.rentedex.ctp.common.usermessage.MessageReceiver;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.modules.trigger.FormWithHoldingDAO;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.form.util.log.FormSingLogUtil;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * 更新数据动作管理类
 */
public class FormTriggerUpdateAction extends FormTriggerBaseActionManager{

    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerUpdateAction.class);

    @Override
    public String getId() {
        return FormTriggerBean.TriggerType.Update.getKey();
    }

    /**
     * Withholding pass run after a collaboration summary is submitted. It returns false only when
     * a matched target record is already locked, after sending an error message. Every other
     * outcome returns true, including a missing or disabled target form, an exception or a failed
     * validation, so the submit itself is not stopped. Locks taken here are held only for the
     * rollback and withholding work and are released in the finally block.
     */
    @Override
    public boolean afterColSummarySubmit(FormTriggerBean triggerBean,
            FormTriggerActionBean actionBean, Map<String, Object> param) {
        Map<Long, FormDataMasterBean> beanMap = null;
        boolean lockFlag = false;
        try{
            FormTriggerActionContext context = null;
            // The context is looked up under "executeContext_" plus masterId, "_" and the action
            // id; for example masterId 100 and action 7 give "executeContext_100_7". A context
            // found there is reused as is, while a new one triggers super.init() first.
            String key = param.get("masterId") + "_" + actionBean.getId();
            if(AppContext.getThreadContext("executeContext_"+key) != null){
                context = (FormTriggerActionContext)AppContext.getThreadContext("executeContext_"+key);
            }
            if(context == null){
                context = new FormTriggerActionContext(param, triggerBean, actionBean,null);
                super.init();
            }
            // Triggers whose business type is OuterForm or DataInterface are logged as MAGICUPDATE
            // and all others as UPDATE; the log type is later passed to every saveLog and
            // saveFailMsg call.
            if (FormTriggerBean.TriggerBusinessType.OuterForm.getKey().equals(triggerBean.getType())
                    || FormTriggerBean.TriggerBusinessType.DataInterface.getKey().equals(triggerBean.getType())) {
                context.setLogOperateType(Enums.CapLogType.MAGICUPDATE);
            } else {
                context.setLogOperateType(Enums.CapLogType.UPDATE);
            }
            
            context.setTitle((String)param.get("flowTitle"));
            
          //先查看目标表是否存在
            Long toFormId = context.getTriggerBean().getTargetFormId();
            // Unlike preExecute and execute, availability is checked here with
            // toFormBean.isEnabled() rather than through the cache manager, and a missing form
            // still returns true.
            FormBean toFormBean = cap4FormCacheManager.getForm(toFormId);
            if (toFormBean == null || !toFormBean.isEnabled()) {
                LOGGER.error("找不到目标表单或者目标表单不可用，不执行预执行！" + toFormId);
                return true;
            }
            
            // The DataRight parameter is read as comma-separated parts, and the edit right id is
            // the text after the first dot of the second part. For example "v.11,e.25" gives
            // editStr "e.25" and editRightId 25, while an empty value or a single part gives 0.
            String dataRight = Objects.toString(context.getActionBean().getParam(FormTriggerBean.ActionParam.DataRight.getKey()), "");
            String editStr = Strings.isEmpty(dataRight) || dataRight.split(",").length < 2 ? "" : (dataRight.split(","))[1];
            Long editRightId = Strings.isEmpty(editStr) ? 0L : Long.valueOf(editStr.split("\\.")[1]);
            FormAuthViewBean authViewBean = toFormBean.getAuthViewBeanById(editRightId);
            // A missing edit right is only logged; the null view bean is passed on to calculation,
            // validation and logging.
            if(authViewBean == null){
                LOGGER.error("没有设置目标数据的修改权限");
            }
            
            LOGGER.info("预执行查询数据");
            // A LinkedHashMap keeps targets in match order, so the lock check, the locking, the
            // withholding and the unlocking all walk the records in the same order.
            beanMap = new LinkedHashMap<Long, FormDataMasterBean>();
            Map<Long, Map<Long, List<Long>>> subBeanMap = new HashMap<Long, Map<Long, List<Long>>>();
            Map<String, FormTableBean> subTableMap = new HashMap<String, FormTableBean>();

            // isPre is true here, so search errors and over-limit results are not sent as
            // messages; no-match warnings are gathered into DATA_MSG instead.
            getTargetDataMap(context, toFormBean, beanMap, subBeanMap, subTableMap, true);
            if(!beanMap.isEmpty()){
                boolean hasLocked = false;
                long masterId = 0L;
                // The scan stops at the first locked target, and masterId keeps that id only for
                // the log line.
                for (Map.Entry<Long, FormDataMasterBean> entry : beanMap.entrySet()) {
                    Lock lock = cap4FormManager.getLock(entry.getKey());
                    if (lock != null) {
                        hasLocked = true;
                        masterId= entry.getKey();
                        break;
                    }
                }
                
                // A single locked target aborts the whole pass before anything is locked, so no
                // target receives partial withholding.
                if(hasLocked){
                    LOGGER.error(toFormBean.getFormName() +" 数据被锁 " + masterId +"，不执行预写");
                    //若数据被锁则回写不成功
                    sendErrorMsg(context, toFormBean, "目标表数据被锁", true, true);
                    return false;
                }
            }
            
            // 锁定
            for (Map.Entry<Long, FormDataMasterBean> entity : beanMap.entrySet()) {
                checkAndLockData(entity.getKey());
            }
            // lockFlag is set only after the locking loop, so the finally block unlocks only when
            // locking has run.
            lockFlag = true;
            
            // The result is "-1" when the trigger has no stored description for this source, "0"
            // when it has one without usable entries, and "1" after a rollback ran; dealPreHolding
            // later reads this flag from thread context.
            String isRollBackSuccess = rollBackWithHolding(context, toFormBean, beanMap);
            AppContext.putThreadContext("isRollBackSuccess", isRollBackSuccess);//保存后面真正执行时要用
            
            doPreWithholding(context, toFormBean,authViewBean, beanMap, subBeanMap, subTableMap);
        } catch (Exception e) {
            // Any exception is logged and swallowed, and true is returned so the submit goes on.
            LOGGER.error(triggerBean.getName()+ "预提执行异常：", e);
            return true;//预占不做业务处理
        } finally {
            // Unlocking covers every key in beanMap, not only the keys that checkAndLockData
            // reached.
            if(beanMap != null && !beanMap.isEmpty() && lockFlag) {
        		for (Map.Entry<Long, FormDataMasterBean> et : beanMap.entrySet()) {
        			unLockData(et.getKey());
        		}
        	}
        }
        return true;
    }

    /**
     * Undoes the withholding this source record wrote earlier, as recorded in the trigger extra
     * attribute "triggerContentDesc_" plus the source master id. That text is split on "|", and
     * each part holding "_" is added once to a comma list, skipping parts already contained in the
     * list text. Each part "A_B" adds A when B is "-1" (master to master), otherwise both A and B.
     * For example "100_-1|100_205" gives ids {100, 205}, which the trigger manager rolls back
     * against beanMap before "1" is returned.
     */
    private String rollBackWithHolding(FormTriggerActionContext context, FormBean toFormBean,
            Map<Long, FormDataMasterBean> beanMap) throws BusinessException, SQLException {
        String result = "";
        String oldTargetIds = "";
        Object obj = context.getTriggerBean().getExtraAttr("triggerContentDesc_" + context.getMasterBean().getId());
        
        String triggerDesc = obj == null ? "" : String.valueOf(obj);
        // An absent or empty description sets "-1"; the later else-if then sees a non-empty
        // result, so "-1" is kept rather than being replaced by "0".
        if("".equals(triggerDesc)){
            result = "-1";
        } else {
            LOGGER.info("desc1 : "+triggerDesc);
            String[] tempArr = triggerDesc.split("\\|");
            for (String desc : tempArr) {
                if(Strings.isNotBlank(desc) && desc.contains("_")
                        && !oldTargetIds.contains(desc)){
                    oldTargetIds += desc+",";
                }
            }
        }
        LOGGER.info("desc2 : "+oldTargetIds);
        if(!"".equals(oldTargetIds)){
            String[] recordIdDescArr = oldTargetIds.split(",");
            //如果目标ID已处理，则不再处理
            Set<Long> recordIdList = new HashSet<Long>();
            for (String recordIdDesc : recordIdDescArr) {
                if("-1".equals(recordIdDesc.split("_")[1])){//主回主
                    recordIdList.add(Long.valueOf(recordIdDesc.split("_")[0]));
                } else {//主回子
                    recordIdList.add(Long.valueOf(recordIdDesc.split("_")[0]));
                    recordIdList.add(Long.valueOf(recordIdDesc.split("_")[1]));
                }
            }
            
            cap4FormTriggerManager.rollBackWithHolding(context.getMasterBean().getId(), recordIdList, toFormBean,beanMap);
            result = "1";
        } else if("".equals(result)){
            result = "0";
        }
        
        return result;
    }

    /**
     * Writes withholding values to each matched target and records one trigger record per target
     * row. Targets are handled in beanMap order; the first target that fails validation has its
     * withholding rolled back and ends the loop, and saveAll runs only when every target passed.
     * Exceptions are logged and not rethrown, so the caller still returns normally.
     */
    private void doPreWithholding(FormTriggerActionContext context, FormBean toFormBean, FormAuthViewBean authViewBean, 
            Map<Long, FormDataMasterBean> beanMap,  Map<Long, Map<Long, List<Long>>> subBeanMap, 
            Map<String, FormTableBean> subTableMap) throws BusinessException{
        if(beanMap.isEmpty()){
            return;
        }
        FormDataMasterBean masterBean = context.getMasterBean();
        // These two tables come from getTargetDataMap; when there is no source sub table,
        // srcSubTableName stays empty and every source row lookup below uses the empty name.
        FormTableBean targetSubTable = subTableMap.get("targetSubTable");
        FormTableBean sourceSubTable = subTableMap.get("sourceSubTable");
        String srcSubTableName = "";
        if(sourceSubTable != null){
            srcSubTableName = sourceSubTable.getTableName();
        }
        
        try {
            boolean isAllSuccess = true;
            // Maps each target fill-back field name to the withholding fields it feeds; the same
            // map serves every target in the loop.
            Map<String,List<FormFieldBean>> preWriteFieldMap = convertWithholdingFields(toFormBean, context.getActionBean().getWithHoldingFields());
            //用于各种校验的数据 不会出现跨表的情况
            FormDataMasterBean cloneMasterBean = FormTriggerUtil.cloneNowMasterBean(context, masterBean);

            for (Map.Entry<Long, FormDataMasterBean> entity : beanMap.entrySet()) {
                // A fresh result object per target keeps each target's master and sub value maps
                // and change tags apart.
                FormTriggerFillBackResultVo resultVo = new FormTriggerFillBackResultVo();
                //此缓存存了审计信息，在调用自动计算之前放到线程中去，使changeTag分别记录。避免重新填充导致先前的触发无法执行
                AppContext.putThreadContext("fieldChangeTag", resultVo.getDataChangeTagMap(entity.getKey()));
                List<String> copyFieldList = new ArrayList<String>();
                Map<Long, List<Long>> temp = subBeanMap.get(entity.getKey());
                Set<Long> recordIdList = new HashSet<Long>();
                // An empty or absent row map means the target matched on master fields only, so a
                // single master-to-master pass runs with isFirst true and the record key
                // "targetId_-1".
                if (temp == null || Strings.isEmpty(temp.values())) {//主回主
                    copyFieldList = preWithholding(context, cloneMasterBean, toFormBean, resultVo, 
                            null, entity.getValue(), null, true, preWriteFieldMap);
                    cap4FormTriggerManager.getNewRecord(context, entity.getKey(), entity
                            .getKey().toString() + "_" + -1, FormTriggerBean.TriggerState.TRIGGER, 0l);
                    //在回写预占异常时使用
                    recordIdList.add(entity.getKey());
                } else {
                    //主回主  或者 子回主
                    int i = 0;
                    // Each source sub row id (0 when the match came from master fields) is paired
                    // with every matched target row id. isFirst is true only for the first pair,
                    // so a master target field fed only by master data is held once per target
                    // rather than once per pair.
                    for (Map.Entry<Long, List<Long>> en : temp.entrySet()) {
                        i++;
                        FormDataSubBean sourceSubBean = cloneMasterBean.getFormDataSubBeanById(srcSubTableName, en.getKey());
                        List<Long> list = en.getValue();
                        int j = 0;
                        for (Long id : list) {
                            j++;
                            // Without a target sub table, targetSubBean stays null and
                            // preWithholding works against the target master with sub id -1.
                            FormDataSubBean targetSubBean = targetSubTable == null ? null
                                    : entity.getValue().getFormDataSubBeanById(targetSubTable.getTableName(), id);
                            copyFieldList = preWithholding(context, cloneMasterBean, toFormBean, resultVo, 
                                    sourceSubBean, entity.getValue(), targetSubBean, i == 1 && j == 1, preWriteFieldMap);
                            cap4FormTriggerManager.getNewRecord(context, entity.getKey(), entity
                                    .getKey().toString() + "_" + id, FormTriggerBean.TriggerState.TRIGGER, sourceSubBean == null ? 0l : sourceSubBean.getId());
                            //在回写预占异常时使用
                            recordIdList.add(id == -1 ? entity.getKey() : id);
                        }
                    }
                }
                //进行审计
                boolean success = dealOtherInfoAndValidate(context, toFormBean,authViewBean, resultVo, entity.getValue(), true);
                // The change-tag map is removed right after validation so the next target starts
                // with a fresh one from its own result object.
                AppContext.removeThreadContext("fieldChangeTag");
                resultVo.removeDataChangeTagMap(entity.getKey());
                if(success){
                    saveUpdateLog(context, toFormBean, entity.getValue(), copyFieldList,authViewBean, true);
                } else {
                    // When validation fails and any withheld field is a master field, the target
                    // master id joins the row ids so the master-level withholding is also rolled
                    // back.
                    for (String field : copyFieldList) {
                        if(toFormBean.getFieldBeanByName(field).isMasterField()){
                            recordIdList.add(entity.getKey());
                        }
                    }
                    cap4FormTriggerManager.rollBackWithHolding(masterBean.getId(), recordIdList, toFormBean, beanMap);
                    isAllSuccess = false;
                    // Breaking here skips the remaining targets and leaves isAllSuccess false, so
                    // the trigger records gathered so far are not saved.
                    break;
                }
            }
            
            if(isAllSuccess){
                // Persists the trigger records collected on the context by the getNewRecord calls
                // above.
                cap4FormTriggerManager.saveAll(context.getFormBean(), context.getRecords());
            }
        } catch (Exception e) {
            LOGGER.error(context.getTriggerBean().getName()+ "预提执行异常：", e);
        }
    }
    
    //获取目标预占字段集合
    private Map<String, List<FormFieldBean>> convertWithholdingFields(FormBean toFormBean,
            List<SimpleObjectBean> withhodingFields) {
        // Both names are cut after their first dot. The name gives the withholding field on the
        // target form and the value gives the fill-back target field used as the key. For example
        // name "t1.f3" and value "t1.f1" add target field f3 to the list under "f1", and several
        // withholding fields may share one key.
        Map<String, List<FormFieldBean>> preWriteFieldMap = new HashMap<String, List<FormFieldBean>>();
        for (SimpleObjectBean object : withhodingFields) {
            String key = object.getName().substring(object.getName().indexOf(".") + 1);
            String value = object.getValue().substring(object.getValue().indexOf(".") + 1);
            List<FormFieldBean> fieldList = preWriteFieldMap.get(value);
            if(fieldList == null){
                fieldList = new ArrayList<FormFieldBean>();
                preWriteFieldMap.put(value, fieldList);
            }
            fieldList.add(toFormBean.getFieldBeanByName(key));
        }
        return preWriteFieldMap;
    }
    
    /**
     * Computes and holds withholding values for one source/target row pair. Only formula fill-back
     * rows whose target field has withholding fields are used; mapping rows are ignored in this
     * pass. The formula runs with the target field's own value set to 0, the absolute result is
     * handed to dealPreHolding, and the resulting held sums are written into the target master and
     * sub rows. Returns the names of the withholding fields touched. The result object's maps are
     * not cleared here, so values build up across the pairs of one target.
     */
    private List<String> preWithholding(FormTriggerActionContext context,FormDataMasterBean masterBean, FormBean toFormBean,
            FormTriggerFillBackResultVo resultVo,FormDataSubBean sourceSubBean, FormDataMasterBean targetMasterBean, 
            FormDataSubBean targetSubBean, boolean isFirst,Map<String, List<FormFieldBean>> preWriteFieldMap) 
                    throws BusinessException, SQLException {
        List<String> changeList = new ArrayList<String>();
        FormBean formBean = context.getFormBean();
        FormTriggerActionBean actionBean = context.getActionBean();
        // -1 stands for "no target row" and is used as the record id for sub withholding when no
        // target row matched.
        long targetSubId = targetSubBean == null ? -1l : targetSubBean.getId();
        
        Map<String, Object> allDataMap = getAllDataMap(formBean, masterBean, sourceSubBean, 
                toFormBean, targetMasterBean, targetSubBean);
        // One copy of the parameter map is shared by all rows in this call, so parameters added
        // for one formula stay visible to later ones.
        Map<String, Object> tempMap = new HashMap<String, Object>(allDataMap);
        
        Map<String, Object> masterMap = resultVo.getMasterMap();
        Map<String, Map<String, Object>> subMap = resultVo.getSubMap();
        
        List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean
                .getParam(FormTriggerBean.ActionParam.FillBack.getKey());
        for (SimpleObjectBean objectBean : fillBackList) {
            String type = objectBean.getType();
            String key = objectBean.getName();
            String value = objectBean.getValue();
            // Fill-back names have the form "table.field"; the first part selects the target table
            // and the second the field within it.
            String[] valueTo = key.split("\\.");
            FormTableBean toTableBean = toFormBean.getTableByTableName(valueTo[0]);
            FormFieldBean toFieldBean = toTableBean.getFieldBeanByName(valueTo[1]);

            // 目标字段是否需要预占
            List<FormFieldBean> preWriteFieldList = preWriteFieldMap.get(toFieldBean.getName());
            // Target fields with no withholding field attached are skipped, so only fields that
            // feed withholding are evaluated here.
            if (Strings.isEmpty(preWriteFieldList)) {
                continue;
            }

            // 行条件
            FormFormulaBean rowCondition = null;
            // The display value holds the row-condition formula id; a bean cached on the row as an
            // extra attribute is used first and the cache manager is asked only when none is
            // found.
            if (Strings.isNotEmpty(objectBean.getDisplay())) {
                rowCondition = (FormFormulaBean) objectBean.getExtraAttr(objectBean.getDisplay());
                if (rowCondition == null) {
                    rowCondition = cap4FormCacheManager.loadFormFormulaBean(formBean,
                            Long.valueOf(objectBean.getDisplay()));
                }
            }

            // Only formula rows take part in withholding; a failing row condition or a blank or
            // missing formula skips the row with a log line and no message.
            if (FormTriggerBean.FillBackType.formula.getKey().equals(type)) {// 公式
                LOGGER.info(toFieldBean.getName() + " 条件判断：");
                if (!FormTriggerUtil.isMatchRowCondition(formBean, masterBean, sourceSubBean, rowCondition)) {
                    continue;
                }

                if (Strings.isBlank(value)) {
                    LOGGER.error("目标字段：" + toFieldBean.getName() + " 计算式为空，跳过此行！");
                    continue;
                }

                FormFormulaBean formula = (FormFormulaBean) objectBean.getExtraAttr(value);
                if (formula == null) {
                    formula = cap4FormCacheManager.loadFormFormulaBean(formBean, Long.valueOf(value));
                }
                if (formula == null) {
                    LOGGER.error("目标字段：" + toFieldBean.getName() + " 计算式为空，跳过此行！");
                    continue;
                }

                // Marks whether the formula reads any sub-table field of the source form; such
                // formulas depend on the current source row and so are evaluated on every pair.
                boolean hasSSubField = false;
                Map<String, FormFieldBean> fields = formula.getInFormulaFormFieldBeanMap();
                for (Map.Entry<String, FormFieldBean> field : fields.entrySet()) {
                    FormFieldBean ff = formBean.getFieldBeanByName(field.getValue().getName());
                    if (ff != null && ff.isSubField()) {
                        hasSSubField = true;
                        break;
                    }
                }
                
                //只预占从表 或者主表的marker字段
                if (!toFieldBean.isMasterField() || isFirst || hasSSubField) {
                    Map<String, Object> targetGroovyParam = getFormulaGroovyParamMap(formBean, masterBean, formula, toFormBean, 
                            toTableBean, targetMasterBean, targetSubBean);
                    tempMap.putAll(targetGroovyParam);
                    
                    String formulaExecuteStr = FormTriggerUtil.convertFormula4Groovy(formula);
                    LOGGER.info(toFieldBean.getName() + " 表达式：" + formulaExecuteStr);
                    
                    // Builds the parameter key of the target field in the form getAllDataMap uses:
                    // the master or sub suffix followed by "_" is replaced with "b", then "_" and
                    // the field name are appended.
                    String tableName = toFieldBean.getOwnerTableName();
                    String shortTableName = tableName.replace((toFieldBean.isMasterField()?Enums.TableType.MASTER.getTableSufName():
                            Enums.TableType.SLAVE.getTableSufName())+"_", "b") + "_" + toFieldBean.getName();
                    Object oldValue = tempMap.get(shortTableName);
                    //预提执行 目标表数据只剩预占的值 不带亲数据
                    //此处先把原值置零，为了保持当前的表达式无法执行导致的异常
                    tempMap.put(shortTableName, 0);
                    
                    Object resultValue = FormulaUtil.doResult(formulaExecuteStr, tempMap);
                    // Unless checkNull flags the result text, it is parsed as a double and made
                    // non-negative, so a formula giving -30 holds 30.0.
                    if(!StringUtil.checkNull(String.valueOf(resultValue))){
                        resultValue = Math.abs(Double.parseDouble(String.valueOf(resultValue)));
                    }
                    
                    // The target's real value is put back so later rows in this call evaluate
                    // against it.
                    tempMap.put(shortTableName, oldValue);
                    
                    // Every withholding field tied to this target field gets the same computed
                    // value and is listed as changed.
                    for (FormFieldBean preField : preWriteFieldList) {
                        dealPreHolding(context, toFormBean, targetMasterBean, preField, masterMap, 
                                subMap, true, targetSubId, resultValue);
                        changeList.add(preField.getName());
                    }
                    
                }
            }
        }
        
        // Held master sums are applied to the target master in one call after all rows are
        // processed.
        if (!masterMap.isEmpty()){
            targetMasterBean.addFieldValue(masterMap);
        }
        if (!subMap.isEmpty()) {// 设置从表数据
            for (Map.Entry<String, Map<String, Object>> entity : subMap.entrySet()) {
                // Sub keys are "table,rowId" as built by getTempMap; for example "t2,205" updates
                // row 205 of table t2, and a key without a row id is skipped.
                String[] tempStr = entity.getKey().split(",");
                if (tempStr.length < 2){
                    continue;
                }

                FormDataSubBean subBean = targetMasterBean.getFormDataSubBeanById(tempStr[0], Long.valueOf(tempStr[1]));
                if (subBean != null) {
                    subBean.addFieldValue(entity.getValue());
                }
            }
        }
        return changeList;
    }
    
    /**
     * Pre-step of the update action. It returns true without searching when the trigger is
     * disabled, no context is available, a non-flow form targets itself, or the target form is
     * missing or disabled. It returns false and sets forceExecute when a matched target is locked.
     * Otherwise it stores the found targets for execute, rolls back earlier withholding when the
     * action uses withholding, and delegates to super.preExecute, which also runs after an
     * exception has been logged.
     */
    @Override
    public boolean preExecute(Map<String, Object> param,FormTriggerBean triggerBean,
            FormTriggerActionBean actionBean,CAPFormTriggerEvent event) {
        if(!triggerBean.isEnable()){
            LOGGER.error("当前触发已停用，不执行");
            return true;
        }
        Map<Long, FormDataMasterBean> beanMap = null;
        boolean lockFlag = false;
        try{
            FormTriggerActionContext context = FormTriggerExecutor.getInstance().getContext(param, triggerBean, actionBean, event);
            if(context == null){
                return true;
            }
            // Cleared so that warnings and target matches left by an earlier action on this thread
            // are not used by this action's execute.
            AppContext.removeThreadContext("DATA_MSG");
            AppContext.removeThreadContext("TARGET_MASTER_BEAN_KEY"+ context.getMasterBean().getId());
            AppContext.removeThreadContext("TARGET_SUB_BEAN_KEY"+ context.getMasterBean().getId());
            AppContext.removeThreadContext("TARGET_TABLE_BEAN_KEY"+ context.getMasterBean().getId());
            //先查看目标表是否存在
            Long toFormId = context.getTriggerBean().getTargetFormId();
            // A flow form may target its own form, but a non-flow form pointing at itself is
            // refused.
            if(!context.getFormBean().isFlowForm() && context.getFormBean().getId().equals(toFormId)){
                LOGGER.error("目标表单和当前表单是同一个表单，异常设置，不执行此动作");
                return true;
            }
            FormBean toFormBean = cap4FormCacheManager.getForm(toFormId);
            if (toFormBean == null || !cap4FormCacheManager.isEnabled(toFormBean)) {
                LOGGER.error("找不到目标表单或者目标表单不可用，不执行预执行！" + toFormId);
                return true;
            }
            
            beanMap = new LinkedHashMap<Long, FormDataMasterBean>();
            Map<Long, Map<Long, List<Long>>> subBeanMap = new HashMap<Long, Map<Long, List<Long>>>();
            Map<String, FormTableBean> subTableMap = new HashMap<String, FormTableBean>();

            // isPre is true, so no-match warnings go into DATA_MSG for execute to send, and search
            // errors are not sent at this stage.
            getTargetDataMap(context, toFormBean, beanMap, subBeanMap, subTableMap, true);
            if(!beanMap.isEmpty()){
                boolean hasLocked = false;
                
                for (Map.Entry<Long, FormDataMasterBean> entry : beanMap.entrySet()) {
                    Lock lock = cap4FormManager.getLock(entry.getKey());
                    if (lock != null) {
                        hasLocked = true;
                        LOGGER.error("目标数据"+entry.getKey()+"被锁，暂缓执行，等待锁释放");
                        break;
                    }
                }
                
                // When a target is locked, the param map is flagged with forceExecute and false is
                // returned before super.preExecute is reached.
                if(hasLocked){
                	param.put("forceExecute", true);
                    return false;
                }
                
                // These keys match the reads in execute. They are stored only when matches exist,
                // so with no matches execute finds nothing and searches again with messages turned
                // on.
                AppContext.putThreadContext("TARGET_MASTER_BEAN_KEY"+ context.getMasterBean().getId(), beanMap);
                AppContext.putThreadContext("TARGET_SUB_BEAN_KEY"+ context.getMasterBean().getId(), subBeanMap);
                AppContext.putThreadContext("TARGET_TABLE_BEAN_KEY"+ context.getMasterBean().getId(), subTableMap);
                
                // Locks are taken here only for withholding actions and are released in finally as
                // soon as the rollback is done; execute takes its own locks later.
                if(actionBean.isWithHolding()){
                    // 锁定
                    for (Map.Entry<Long, FormDataMasterBean> entity : beanMap.entrySet()) {
                        checkAndLockData(entity.getKey());
                    }
                    lockFlag = true;
                    
                    // Stores the rollback flag so dealPreHolding during execute can tell whether
                    // this source's old withholding still has to be undone per record.
                    String isRollBackSuccess = rollBackWithHolding(context, toFormBean, beanMap);
                    AppContext.putThreadContext("isRollBackSuccess", isRollBackSuccess);//保存后面真正执行时要用

                }
            }
        } catch (Exception e) {
            LOGGER.error(triggerBean.getName()+ "预执行时异常：", e);
        } finally {
            // 没有执行预提的时候，目标表不存在或回写条件无法执行时，预执行正常，释放数据锁
            if (beanMap != null && !beanMap.isEmpty() && lockFlag) {
                for (Map.Entry<Long, FormDataMasterBean> et : beanMap.entrySet()) {
                    unLockData(et.getKey());
                }
            }
        }
        return super.preExecute(param, triggerBean, actionBean, event);
    }
    
    //获取目标数据集合
    private void getTargetDataMap(FormTriggerActionContext context, FormBean toFormBean,
            Map<Long, FormDataMasterBean> beanMap, Map<Long, Map<Long, List<Long>>> subBeanMap, 
            Map<String, FormTableBean> subTableMap, boolean isPre) throws BusinessException {
        try {
            LOGGER.info(context.getTriggerBean().getName() 
                    + " 获取数据：" + toFormBean.getFormName() + toFormBean.getId() );
            
            Map<String, Object> dataInfoMap = new HashMap<String, Object>();
            getTargetDataMap(context, toFormBean, dataInfoMap);
            // Error text without the "break_" prefix, such as a missing condition value, is
            // reported when not in the pre-step, and processing continues with whatever data was
            // found.
            String errorMsg = dataInfoMap.get("errorMsg") == null ? "" : String.valueOf(dataInfoMap.get("errorMsg"));
            if(Strings.isNotBlank(errorMsg)){
                if(errorMsg.startsWith("break_")){
                    if(!isPre){
                        sendErrorMsg(context, toFormBean,errorMsg.replace("break_", ""), 
                                false, false);
                    }
                    
                    return;
                } else {
                    if(!isPre){
                        sendErrorMsg(context, toFormBean, errorMsg, false, false);
                    }
                }
            }
            
            String sourceSubTableName = "";
            // Index 0 holds the target sub table taken from the relation fields and index 1 the
            // source sub table; either may be null.
            FormTableBean[] subTableBeans = (FormTableBean[])dataInfoMap.get("subTableBeans");
            if(subTableBeans != null){
                subTableMap.put("targetSubTable", subTableBeans[0]);
                subTableMap.put("sourceSubTable", subTableBeans[1]);
                if(subTableBeans[1] != null){
                    sourceSubTableName = subTableBeans[1].getTableName();
                }
            }
            
            FormDataMasterBean masterBean = context.getMasterBean();
            Map<String, List<Map>> dataMap = (Map<String, List<Map>>)dataInfoMap.get("dataMap");
            for (Map.Entry<String, List<Map>> entry : dataMap.entrySet()) {
                List<Map> result = entry.getValue();
                String key = entry.getKey();
                // Keys are "sourceMasterId,sourceSubId"; a master-only search stores "100,0",
                // which gives sourceSubID 0.
                String sourceSubIDStr = key.split(",")[1];
                long sourceSubID = 0l;
                if(Strings.isNotBlank(sourceSubIDStr)){
                    sourceSubID = Long.valueOf(sourceSubIDStr);
                }
                FormDataSubBean sourceSubBean =  masterBean.getFormDataSubBeanById(sourceSubTableName, sourceSubID);
                if (Strings.isNotEmpty(result)) {
                    // The limit comes from the performance setting "form.trigger.targetData.count"
                    // and defaults to 10 when the setting is empty or the text "null".
                    String targetDataConfig = PerformanceConfig.getInstance().getConfig("form.trigger.targetData.count");
                    int targetDataCount = Strings.isEmpty(targetDataConfig) ||  
                            "null".equals(targetDataConfig) ? 10 : Integer.valueOf(targetDataConfig);
                    // Example: with the default limit, 12 matches for one source row exceed it.
                    // The other branch then reports the error outside the pre-step, clears
                    // beanMap, including targets added for earlier source rows, and returns, so
                    // nothing is updated.
                    if (result.size() <= targetDataCount){
                        for (Map idMap : result) {
                            FormDataMasterBean targetMasterBean = capFormDataCacheManager.get4Data(
                                    Long.valueOf(String.valueOf(idMap.get("id"))), toFormBean.getId());
                            // Rows without a "slave_id" column came from a master-only search and
                            // are marked -1.
                            long subRecordId = idMap.get("slave_id") == null ? -1l : Long.valueOf(idMap.get("slave_id").toString());
                            // A target master matched by several source rows or target rows is
                            // loaded and kept once.
                            if (!beanMap.containsKey(targetMasterBean.getId())) {
                                beanMap.put(targetMasterBean.getId(), targetMasterBean);
                            }

                            Map<Long, List<Long>> temp = subBeanMap.get(targetMasterBean.getId());
                            if (temp == null) {
                                temp = new LinkedHashMap<Long, List<Long>>();
                                subBeanMap.put(targetMasterBean.getId(), temp);
                            }
                            
                            // With a source row, the target row id is stored under that row's id,
                            // even when it is -1. Without a source row, only a real target row id
                            // is stored, under key 0. A master-to-master match adds nothing, so
                            // its map stays empty and the caller takes the master-only path.
                            if (sourceSubBean != null){
                                Strings.addToMap(temp, sourceSubBean.getId(), subRecordId);
                            } else if(subRecordId != -1l){
                                Strings.addToMap(temp, 0l, subRecordId);
                            }
                        }
                    } else {
                        String error = (sourceSubBean == null ? "" : ("第 " + sourceSubBean.getSort() + " 重复行"))
                                + "匹配到的目标数据超过最大限制。目标数据：" + result.size() + "，最大限制：" 
                                +targetDataCount +"，不执行此动作！";
                        if(!isPre){
                            sendErrorMsg(context, toFormBean, error, true, false);
                        }
                        beanMap.clear();
                        return;
                    }
                } else {
                    // An empty result for a source row is logged and reported through
                    // sendNoMatchDataWarn, which queues the warning in the pre-step and sends it
                    // otherwise.
                    LOGGER.error((sourceSubBean == null ? "" : ("第 " + sourceSubBean.getFieldValue(Enums.SubTableField.sort.getKey())+" 重复行"))+ "没有匹配到目标数据");
                    sendNoMatchDataWarn(context, toFormBean, sourceSubBean, isPre);
                }
            }
        } catch (Exception e) {
            LOGGER.error(context.getTriggerBean().getName() + " 更新异常", e);
            
        }
    }

    /**
     * Builds the target search from the relation conditions, which map target field names to
     * source field names. For example conditions f1→s1 and f2→s2 give "f1 = ?  and f2 = ?  and
     * state != -2" with parameters [s1, s2]. The target sub table is taken from the last
     * non-master target field, and all source sub-table fields must belong to one table. Errors
     * are returned in dataInfoMap under "errorMsg"; the "break_" prefix marks errors that stop the
     * search.
     */
    private void getTargetDataMap(FormTriggerActionContext context, FormBean toFormBean, Map<String, Object> dataInfoMap)
            throws BusinessException {
        // 关联条件
        Map<String, String> relationConditionMap = context.getActionBean().getRelationConditionMap();
        if (relationConditionMap != null && !relationConditionMap.isEmpty()) {
            FormBean formBean = context.getFormBean();
            String sourceSubTableName = "";
            FormTableBean targetSubTableBean = null;
            StringBuilder whereSb = new StringBuilder();
            List<String> param = new ArrayList<String>();
            for (Map.Entry<String, String> entry : relationConditionMap.entrySet()) {
                String tFieldName = entry.getKey();
                FormFieldBean tFieldBean = toFormBean.getFieldBeanByName(tFieldName);
                if (tFieldBean != null && !tFieldBean.isMasterField()) {
                    targetSubTableBean = tFieldBean.findFormTableBean();
                }

                String sFieldName = entry.getValue();
                FormFieldBean sFieldBean = formBean.getFieldBeanByName(sFieldName);
                // A second source sub table different from the first stops the search with a
                // "break_" error before any query runs.
                if (!sFieldBean.isMasterField()) {
                    if(Strings.isNotBlank(sourceSubTableName) 
                            && !sourceSubTableName.equals(sFieldBean.getOwnerTableName())){
                        dataInfoMap.put("errorMsg", "break_回写条件中存在两个以上的重复表字段");
                        return;
                    }
                    sourceSubTableName = sFieldBean.getOwnerTableName();
                }
                param.add(sFieldName);
                whereSb.append(tFieldName).append(" = ").append("? ");
                whereSb.append(" and ");
            }

            // Every condition leaves a trailing " and ", which this final state filter closes.
            whereSb.append(" state != -2");
            String whereStr = whereSb.toString();
            
            FormTableBean[] result = new FormTableBean[2];
            result[0] = targetSubTableBean;
            if(Strings.isNotBlank(sourceSubTableName)){
                result[1] = formBean.getTableByTableName(sourceSubTableName);
            }
            dataInfoMap.put("subTableBeans", result);
            
            getTargetData(context, toFormBean, dataInfoMap, targetSubTableBean, sourceSubTableName, param, whereStr);
            
        } else {
            dataInfoMap.put("errorMsg", "break_关联条件不存在");
        }
    }

    /**
     * Runs one search for a master-only condition set, or one search per source sub row after the
     * filter and time conditions. Error messages from several rows are concatenated into
     * "errorMsg", and the results go into a LinkedHashMap so source rows keep their order.
     */
    private void getTargetData(FormTriggerActionContext context, FormBean toFormBean,
            Map<String, Object> dataInfoMap, FormTableBean targetSubTableBean,String sourceSubTableName, 
            List<String> param, String sql) throws BusinessException {
        FormDataMasterBean masterBean = context.getMasterBean();
        Map<String, List<Map>> dataMap = new LinkedHashMap<String, List<Map>>();
        dataInfoMap.put("dataMap", dataMap);
        // 先查出目标表中符合条件的数据主键
        if (Strings.isBlank(sourceSubTableName)) {
            String msg = getTargetData(context, toFormBean, targetSubTableBean, param, sql, dataMap, null);
            if(Strings.isNotBlank(msg)){
                dataInfoMap.put("errorMsg", msg);
            }
        } else {
            List<FormDataSubBean> subDataList = masterBean.getSubData(sourceSubTableName);
            if (Strings.isNotEmpty(subDataList)) {
                List<FormDataSubBean> sublist = FormTriggerUtil.filterSubBeansByFilterAndTimeCondition(context, 
                        subDataList, sourceSubTableName,context.getConditionSubTableName());
                for (FormDataSubBean subBean : sublist) {
                    String msg = getTargetData(context, toFormBean, targetSubTableBean, param, sql, dataMap, subBean);
                    if(Strings.isNotBlank(msg)){
                        msg = (dataInfoMap.get("errorMsg") == null ? "" : dataInfoMap.get("errorMsg")) + msg;
                        dataInfoMap.put("errorMsg", msg);
                    }
                }
            }
        }
    }
    
    /**
     * Resolves each condition parameter from the source and runs the target id query. Master
     * fields read the source master, and sub fields read the given source row or become null when
     * there is none. The first null value returns an error message, and no dataMap entry is
     * written, so that row also gets no no-match warning. The query runs with raw values first
     * and, when nothing matches, again with enum values. The result list is stored under
     * "masterId,0" or "masterId,subId", and null is returned.
     */
    private String getTargetData(FormTriggerActionContext context,FormBean toFormBean, FormTableBean targetSubTableBean, 
            List<String> param, String sql, Map<String, List<Map>> dataMap, FormDataSubBean sourceSubBean) 
                    throws BusinessException {
        FormDataMasterBean masterBean = context.getMasterBean();
        FormBean formBean = context.getFormBean();
        FormTriggerBean triggerBean = context.getTriggerBean();

        List<Object> paramSQL = new ArrayList<Object>();
        List<Object> paramSQL4enum = new ArrayList<Object>();
        LOGGER.info(triggerBean.getName() + " 条件sql " + sql);
        for (String string : param) {
            Object value = null;
            FormFieldBean fieldBean = formBean.getFieldBeanByName(string);
            if (fieldBean.isMasterField()) {
                value = masterBean.getFieldValue(string);
                paramSQL.add(value);
                paramSQL4enum.add(getEnumValue(fieldBean.getEnumId(), value));
            } else {
                if (sourceSubBean != null) {
                    value = sourceSubBean.getFieldValue(string);
                    paramSQL.add(value);
                    paramSQL4enum.add(getEnumValue(fieldBean.getEnumId(), value));
                } else {
                    paramSQL.add(null);
                    paramSQL4enum.add(null);
                }
            }

            if (value == null) {
                LOGGER.error("条件" + string + "值为空，不执行数据查找！");
                return "条件"+fieldBean.getDisplay()+"值为空，不执行数据查找！";
            }
        }
        LOGGER.info(triggerBean.getName() + " 条件sql param " + paramSQL);
        List<Map> result = cap4FormDataDAO.selectTargetDataId(toFormBean.getMasterTableBean(
                ), targetSubTableBean, sql, paramSQL);
        // The retry with enum values covers target fields that store the enum item's value rather
        // than the item id held by the source field.
        if (Strings.isEmpty(result)) {
            result = cap4FormDataDAO.selectTargetDataId(toFormBean.getMasterTableBean(
                    ), targetSubTableBean, sql, paramSQL4enum);
        }
        String key = sourceSubBean == null ? (masterBean.getId()+ ",0") : (masterBean.getId()+ "," + sourceSubBean.getId());
        dataMap.put(key,result);
        return null;
    }
    
    /**
     * For an enum field with a non-empty value, the value is read as an enum item id and that
     * item's enum value is returned; otherwise, or when no item exists, the value comes back
     * unchanged.
     */
    private Object getEnumValue(long enumId,Object value) throws BusinessException{
        if(enumId != 0 && !StringUtil.checkNull(String.valueOf(value))){
            CtpEnumItem item = enumManagerNew.getCtpEnumItem(Long.valueOf(value.toString()));
            if(item != null){
                return item.getEnumvalue();
            }
        }
        
        return value;
    }

    /**
     * Reports that a source row, or the master when sourceSubBean is null, matched no target. The
     * text starts with the "noDataWarn" marker, which sendErrorMsg strips and uses to send only
     * when the action asks for no-data warnings. Outside the pre-step the warning is sent at once;
     * in the pre-step it is appended to DATA_MSG with a ";" separator, so two unmatched rows leave
     * two entries for execute to send.
     */
    private void sendNoMatchDataWarn(FormTriggerActionContext context,FormBean toFormBean, 
            FormDataSubBean sourceSubBean, boolean isPre) throws BusinessException{
        String error = "noDataWarn" + (sourceSubBean == null ? "" :  ("明细表第 " 
                + sourceSubBean.getFieldValue(Enums.SubTableField.sort.getKey())+" 行")) + "更新记录没有匹配到目标数据";
        if(!isPre){
            sendErrorMsg(context, toFormBean, error, true, false);
        } 
        
        if(isPre){
            String msg = (String)AppContext.getThreadContext("DATA_MSG");
            if(StringUtil.checkNull(msg)){
                msg = error+";";
            } else {
                msg += error+";";
            }
            
            AppContext.putThreadContext("DATA_MSG", msg);
        }
    }
    
    /**
     * Runs the actual update. The trigger must be enabled, a non-flow form must not target itself,
     * and the target form must be available; otherwise a check error is saved and the method
     * returns. It then picks the acting user, takes the target maps stored by preExecute or
     * searches again, locks every target and hands them to doTriggerExecute. Any exception sends a
     * generic failure message, and the targets are unlocked in finally.
     */
    @Override
    public void execute(FormTriggerActionContext context)throws BusinessException {
        if(context.isMagic()){
            context.setLogOperateType(Enums.CapLogType.MAGICUPDATE);
        } else{
            context.setLogOperateType(Enums.CapLogType.UPDATE);
        }
        
        if(!context.getTriggerBean().isEnable()){
            LOGGER.error("当前触发已停用，不执行");
            saveCheckErrMsg(context, "当前触发已停用，不执行！");
            return;
        }
        
        //先查看目标表是否存在
        Long toFormId = context.getTriggerBean().getTargetFormId();
        if(!context.getFormBean().isFlowForm() && context.getFormBean().getId().equals(toFormId)){
            LOGGER.error("目标表单和当前表单是同一个表单，异常设置，不执行此动作");
            saveCheckErrMsg(context, "目标表单和当前表单是同一个表单，异常设置，不执行！");
            return;
        }
        FormBean toFormBean = cap4FormCacheManager.getForm(toFormId);
        if (toFormBean == null || !cap4FormCacheManager.isEnabled(toFormBean)) {
            LOGGER.error("找不到目标表单或者目标表单不可用，不执行此动作");
            saveCheckErrMsg(context, "找不到目标表单或者目标表单不可用，不执行！");
            return;
        }
        // Same DataRight parsing as in afterColSummarySubmit: the text after the dot of the second
        // comma part is the edit right id, and 0 is used when there is no second part.
        String dataRight = Objects.toString(context.getActionBean().getParam(FormTriggerBean.ActionParam.DataRight.getKey()), "");
        String editStr = Strings.isEmpty(dataRight) || dataRight.split(",").length < 2 ? "" : (dataRight.split(","))[1];
        Long editRightId = Strings.isEmpty(editStr) ? 0L : Long.valueOf(editStr.split("\\.")[1]);
        FormAuthViewBean authViewBean = toFormBean.getAuthViewBeanById(editRightId);
        if(authViewBean == null){
            LOGGER.warn("没有设置目标数据的修改权限!");
        }
        
        Long sender = 0l; 
        // The sender map is keyed by initiator id, and its keys are copied to a list so the last
        // one can be taken.
        Map<Long, Map<String,List<FormDataSubBean>>> senderMap = FormTriggerUtil.getTriggerSenderList(context);
        //取最后一个发起人作为当前执行人
        if(!senderMap.isEmpty()) {
            List<Long> senderList = new ArrayList<Long>(senderMap.keySet());
            sender = senderList.get(senderList.size()-1);
            
            FormTriggerUtil.addCurrentUser4TriggerAction(sender);
        }
        
        Map<Long, FormDataMasterBean> beanMap = (Map<Long, FormDataMasterBean>)AppContext.getThreadContext(
                "TARGET_MASTER_BEAN_KEY" + context.getMasterBean().getId());
        Map<Long, Map<Long, List<Long>>> subBeanMap = (Map<Long, Map<Long, List<Long>>>)AppContext.getThreadContext(
                "TARGET_SUB_BEAN_KEY" + context.getMasterBean().getId());
        Map<String, FormTableBean> subTableMap = (Map<String, FormTableBean>)AppContext.getThreadContext(
                "TARGET_TABLE_BEAN_KEY" + context.getMasterBean().getId());
        try {
            boolean flag = true;
            // flag stays true only when both maps came from preExecute; otherwise the search runs
            // now with isPre false, which sends its own warnings.
            if(beanMap == null || subBeanMap == null){
                flag = false;
                beanMap = new HashMap<Long, FormDataMasterBean>();
                subBeanMap = new HashMap<Long, Map<Long, List<Long>>>();
                subTableMap = new HashMap<String, FormTableBean>();
                getTargetDataMap(context, toFormBean, beanMap, subBeanMap, subTableMap, false);
            }
            
            String dataMsg = (String)AppContext.getThreadContext("DATA_MSG");
            // Warnings queued in the pre-step are sent only when the pre-step's data is used, so
            // the same warning is never sent twice.
            if(flag && !StringUtil.checkNull(dataMsg)){
                String[] msg = dataMsg.split(";");
                for (String str : msg) {
                    sendErrorMsg(context, toFormBean, str, true, false);
                }
            }
            
            // With no targets the method returns at once, and the finally block has nothing to
            // unlock.
            if(beanMap.isEmpty()){
                return;
            }
            
            // 锁定
            for (Map.Entry<Long, FormDataMasterBean> entity : beanMap.entrySet()) {
                checkAndLockData(entity.getKey());
            }
            
            doTriggerExecute(context, toFormBean,authViewBean, beanMap,subBeanMap,subTableMap);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            sendErrorMsg(context, toFormBean, 
                    context.getTriggerBean().getName() + " 发生异常", true, false);
            return;
        } finally {
            // 释放数据锁定
            if(beanMap != null && !beanMap.isEmpty()) {
                for (Map.Entry<Long, FormDataMasterBean> et : beanMap.entrySet()) {
                    unLockData(et.getKey());
                }
            }
        }
    }

    /**
     * Applies the fill-back to every target record. Each source/target row pair goes through
     * fillData, and the target is then recalculated, validated and saved. On success the follow-up
     * work and the update log run, while a failed target is skipped and the loop moves on. The
     * last pair's changed-field list is the one passed to saveUpdateLog.
     */
    private void doTriggerExecute(FormTriggerActionContext context, FormBean toFormBean,FormAuthViewBean authViewBean,
            Map<Long, FormDataMasterBean> beanMap, Map<Long, Map<Long, List<Long>>> subBeanMap, 
            Map<String, FormTableBean> subTableMap) throws BusinessException, CloneNotSupportedException, SQLException{
        FormDataMasterBean masterBean = context.getMasterBean();
        FormTableBean targetSubTable = subTableMap.get("targetSubTable");
        FormTableBean sourceSubTable = subTableMap.get("sourceSubTable");
        String srcSubTableName = "";
        if(sourceSubTable != null){
            srcSubTableName = sourceSubTable.getTableName();
        }
        
        if (!beanMap.isEmpty()) {
            // The withholding field map is also needed in the real run, because fillData clears
            // the held value of every withholding field fed by a formula row.
            Map<String,List<FormFieldBean>> preWriteFieldMap = convertWithholdingFields(toFormBean, context.getActionBean().getWithHoldingFields());
            //用于各种校验的数据 不会出现跨表的情况
            FormDataMasterBean cloneMasterBean = FormTriggerUtil.cloneNowMasterBean(context, masterBean);
            
            //主回子或子回子  把多条记录合并到一条数据中
            for (Map.Entry<Long, FormDataMasterBean> entity : beanMap.entrySet()) {
                FormTriggerFillBackResultVo resultVo = new FormTriggerFillBackResultVo();
                //此缓存存了审计信息，在调用自动计算之前放到线程中去，使changeTag分别记录。避免重新填充导致先前的触发无法执行
                AppContext.putThreadContext("fieldChangeTag", resultVo.getDataChangeTagMap(entity.getKey()));
                List<String> copyFieldList = new ArrayList<String>();
                Map<Long, List<Long>> temp = subBeanMap.get(entity.getKey());
                // Pairs are built as in doPreWithholding: an empty row map means master to master,
                // otherwise each source row is paired with each target row and only the first pair
                // counts as first.
                if (temp == null || Strings.isEmpty(temp.values())) {//主回主
                    copyFieldList = fillData(context, cloneMasterBean, toFormBean, resultVo, 
                            null, entity.getValue(), null, true, preWriteFieldMap);
                } else {
                    //主回主  或者 子回主
                    int i = 0;
                    for (Map.Entry<Long, List<Long>> en : temp.entrySet()) {
                        i++;
                        FormDataSubBean sourceSubBean = cloneMasterBean.getFormDataSubBeanById(srcSubTableName, en.getKey());
                        List<Long> list = en.getValue();
                        int j = 0;
                        for (Long id : list) {
                            j++;
                            FormDataSubBean targetSubBean = targetSubTable == null ? null
                                    : entity.getValue().getFormDataSubBeanById(targetSubTable.getTableName(), id);
                            // fillData clears the result maps on each call, so each pair's values
                            // are applied to the target before the next pair starts, and
                            // copyFieldList keeps only the last pair's names.
                            copyFieldList = fillData(context, cloneMasterBean, toFormBean, resultVo, 
                                    sourceSubBean, entity.getValue(), targetSubBean, i == 1 && j == 1, preWriteFieldMap);
                        }
                    }
                }
                //进行审计
                boolean success = dealOtherInfoAndValidate(context, toFormBean,authViewBean, resultVo, entity.getValue(), false);
                AppContext.removeThreadContext("fieldChangeTag");
                resultVo.removeDataChangeTagMap(entity.getKey());
                // dealOtherInfoAfterValidate and the log run only for targets that passed; a
                // failed target has already been reported by dealOtherInfoAndValidate.
                if(success){
                    dealOtherInfoAfterValidate(context, toFormBean, entity.getValue(), resultVo, false);
                    saveUpdateLog(context, toFormBean, entity.getValue(), copyFieldList,authViewBean, false);
                }
            }
        }
    }

    /**
     * Copies source values into one target row pair and returns the target field names handled.
     * Formula rows are evaluated and rounded to the field's digit count, and also clear
     * withholding held for this source. Mapping rows copy master-to-master, sub-to-master,
     * master-to-sub and sub-to-sub. Rows skipped by a continue are not listed as changed.
     * Collected values are applied to the target master, existing target rows and any new target
     * rows after all fill-back rows are processed.
     */
    private List<String> fillData(FormTriggerActionContext context,FormDataMasterBean masterBean, FormBean toFormBean,
            FormTriggerFillBackResultVo resultVo, FormDataSubBean sourceSubBean, FormDataMasterBean targetMasterBean, 
            FormDataSubBean targetSubBean, boolean isFirst,Map<String, List<FormFieldBean>> preWriteFieldMap) 
                    throws BusinessException, SQLException {
        List<String> changeList = new ArrayList<String>();
        FormBean formBean = context.getFormBean();
        FormTriggerActionBean actionBean = context.getActionBean();
        Map<String, Object> masterMap = resultVo.getMasterMap();
        Map<String, Map<String, Object>> main2Sub = resultVo.getMain2Sub();
        Map<String, Map<String, Object>> subMap = resultVo.getSubMap();
        // The result maps are cleared so values from an earlier pair do not spill into this one.
        masterMap.clear();
        main2Sub.clear();
        subMap.clear();
        resultVo.getTriggerSourceFieldMap().clear();
        
        long targetSubId = targetSubBean == null ? -1l : targetSubBean.getId();
        Map<String, Object> allDataMap = getAllDataMap(formBean, masterBean, sourceSubBean, 
                toFormBean, targetMasterBean, targetSubBean);
        // New target rows are keyed by the source row id they copy from, so several mapped fields
        // of one source row fill one target row.
        Map<Long, FormDataSubBean> newSubBeanMap = new LinkedHashMap<Long, FormDataSubBean>();
        List<String> subTableNames = new ArrayList<String>();
        List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean
                .getParam(FormTriggerBean.ActionParam.FillBack.getKey());
        for (SimpleObjectBean objectBean : fillBackList) {
            String type = objectBean.getType();
            String key = objectBean.getName();
            String value = objectBean.getValue();
            // The phone value of each fill-back row carries its trigger-source tag, which is
            // recorded with the target field name under its mapping kind.
            String triggerSource = objectBean.getPhoneValue();
            String[] valueTo = key.split("\\.");
            FormTableBean toTableBean = toFormBean.getTableByTableName(valueTo[0]);
            FormFieldBean toFieldBean = toTableBean.getFieldBeanByName(valueTo[1]);
            
            //行条件
            FormFormulaBean rowCondition = null;
            if(Strings.isNotEmpty(objectBean.getDisplay())){
                rowCondition = (FormFormulaBean)objectBean.getExtraAttr(objectBean.getDisplay());
                if(rowCondition == null){
                    rowCondition = cap4FormCacheManager.loadFormFormulaBean(
                            formBean, Long.valueOf(objectBean.getDisplay()));
                }
            }
            
            if (FormTriggerBean.FillBackType.formula.getKey().equals(type)) {//公式
                LOGGER.info(toFieldBean.getName()+" 条件判断：");
                // In the real run a failing row condition or a blank or missing formula also
                // writes an error log entry (needSend false), unlike the silent skips in
                // preWithholding.
                if(!FormTriggerUtil.isMatchRowCondition(formBean, 
                        masterBean, sourceSubBean, rowCondition)){
                    sendErrorMsg(context, toFormBean, "目标字段："+toFieldBean.getDisplay()
                    +"("+toFieldBean.getName()+") 行条件不满足！", false, false);
                    continue;
                }
                
                if(Strings.isBlank(value)){
                    sendErrorMsg(context, toFormBean, "目标字段："+toFieldBean.getDisplay()
                    +"("+toFieldBean.getName()+") 计算式为空！", false, false);
                    continue;
                }
                
                FormFormulaBean formula = (FormFormulaBean)objectBean.getExtraAttr(value);
                if(formula == null){
                    formula = cap4FormCacheManager.loadFormFormulaBean(
                            formBean, Long.valueOf(value));
                }
                if(formula == null){
                    sendErrorMsg(context, toFormBean, "目标字段："+toFieldBean.getDisplay()
                    +"("+toFieldBean.getName()+") 计算式为空！", false, false);
                    continue;
                }
                
                boolean hasSSubField = false;
                Map<String, FormFieldBean> fields = formula.getInFormulaFormFieldBeanMap();
                for (Map.Entry<String, FormFieldBean> field : fields.entrySet()) {
                    FormFieldBean ff = formBean.getFieldBeanByName(field.getValue().getName());
                    if(ff != null && ff.isSubField()){
                        hasSSubField = true;
                        break;
                    }
                }

                // Same rule as in preWithholding: a master target field whose formula reads no
                // source sub field is written only on the first pair.
                if(toFieldBean.isMasterField() && !isFirst && !hasSSubField){
                    continue;
                }
                Map<String, Object> targetGroovyParam = getFormulaGroovyParamMap(formBean, masterBean, formula, toFormBean, 
                        toTableBean, targetMasterBean, targetSubBean);
                // A fresh copy of the parameter map per formula keeps one formula's function
                // parameters away from the next.
                Map<String, Object> tempMap = new HashMap<String, Object>(allDataMap);
                tempMap.putAll(targetGroovyParam);
                String formulaExecuteStr = FormTriggerUtil.convertFormula4Groovy(formula);
                LOGGER.info(toFieldBean.getName()+ " 表达式："+formulaExecuteStr);
                Object resultValue = FormulaUtil.doResult(formulaExecuteStr, tempMap);
                //直接处理预占的后续操作
                if(preWriteFieldMap.get(toFieldBean.getName()) != null){
                    for (FormFieldBean preField : preWriteFieldMap.get(toFieldBean.getName())) {
                        dealPreHolding(context, toFormBean, targetMasterBean, preField, 
                                masterMap, subMap, false, targetSubId, resultValue);
                        changeList.add(preField.getName());
                    }
                }
                
                LOGGER.info("数据拷贝："+targetMasterBean.getId()+" " + targetSubId+" 字段 "+toFieldBean.getName() + toFieldBean.getDisplay() +"  value："+resultValue);
                // The formula result is rounded to the target field's digit count before it is
                // stored.
                BigDecimal sv = FormTriggerUtil.formatNumberFieldValue(resultValue, toFieldBean.getDigitNum());
                if (toFieldBean.isMasterField()){
                    masterMap.put(toFieldBean.getName(), sv);
                    resultVo.addTriggerSourceField("main2main", toFieldBean.getName(), triggerSource);
                } else {
                    // Formula results for a sub field go to the matched target row under the key
                    // "table,targetSubId", which is "table,-1" when no target row matched.
                    Map<String, Object> tempSubMap = getTempMap(
                            subMap, toTableBean.getTableName(), targetSubId);
                    tempSubMap.put(toFieldBean.getName(), sv);
                    resultVo.addTriggerSourceField("main2sub", toFieldBean.getName(), triggerSource);
                }
            } else {
                String[] valueFrom = value.split("\\.");
                FormTableBean fromTableBean = formBean.getTableByTableName(valueFrom[0]);
                FormFieldBean fromFieldBean ;
                // "flowTitleName" names the flow title rather than a table field, so it is
                // resolved by FormTriggerUtil instead of the source table.
                if("flowTitleName".equals(valueFrom[1])){
                    fromFieldBean = FormTriggerUtil.getSourceFieldBean(formBean, "flowTitleName");
                } else {
                    fromFieldBean = fromTableBean.getFieldBeanByName(valueFrom[1]);
                }
                if(fromFieldBean == null){
                    LOGGER.error("源表单字段："+ valueFrom[0] + " 未找到其对应的formfieldbean，跳过此行！");
                    continue;
                }
                
                LOGGER.info(toFieldBean.getName() + " 条件判断：");
                // For a master source field the row condition is checked against the current
                // source row; sub source fields check it per row further down.
                if(fromFieldBean.isMasterField() && 
                        !FormTriggerUtil.isMatchRowCondition(formBean, masterBean, sourceSubBean, rowCondition)){
                    continue;
                }

                if (toFieldBean.isMasterField()) {
                    // The master map is seeded with the target's current value of the field before
                    // fillMappingValueMap runs.
                    masterMap.put(toFieldBean.getName(), targetMasterBean.getFieldValue(toFieldBean.getName()));
                    if (fromFieldBean.isMasterField()) {
                        // 主回主
                        resultVo.addTriggerSourceField("main2main", toFieldBean.getName(), triggerSource);
                        FormTriggerUtil.fillMappingValueMap(context,resultVo, masterMap, masterBean, fromFieldBean, 
                                sourceSubBean, toFieldBean, null);
                    } else {
                        // 子回主
                        FormDataSubBean tempSubBean ;
                        // The sub-to-master source row is the current source row when it belongs
                        // to the field's table, otherwise the first row of that table; none, or a
                        // failing row condition, skips the field.
                        if(sourceSubBean != null && 
                                sourceSubBean.getFormTable().getTableName().equals(fromFieldBean.getOwnerTableName())){
                            tempSubBean = sourceSubBean;
                        } else {
                            List<FormDataSubBean> fromSubList = masterBean.getSubData(fromFieldBean.getOwnerTableName());
                            tempSubBean = Strings.isEmpty(fromSubList) ? null : fromSubList.get(0);
                        }
                        if(tempSubBean == null 
                                || !FormTriggerUtil.isMatchRowCondition(formBean, masterBean, tempSubBean, rowCondition)){
                            continue;
                        }
                        FormTriggerUtil.fillMappingValueMap(context,resultVo, masterMap, tempSubBean, fromFieldBean, 
                                tempSubBean, toFieldBean, null);
                        resultVo.addTriggerSourceField("sub2main", toFieldBean.getName(), triggerSource);
                        FormTriggerUtil.addTriggerSourceRecord(context,resultVo,"sub2main",tempSubBean.getId(),
                                    targetMasterBean.getId(), targetMasterBean.getFormTable(), 0l);
                    }
                } else {
                    // With needAddSlaveRow, master and sub source values create new target rows
                    // instead of updating matched ones, and the tables used are remembered for
                    // deleteNullSubData.
                    if (actionBean.needAddSlaveRow()) {//主回子 子回子
                        if(!subTableNames.contains(toTableBean.getTableName())){
                            subTableNames.add(toTableBean.getTableName());
                        }
                        
                        if (fromFieldBean.isMasterField()) {
                            // 主回子
                            Map<String, Object> temp = getTempMap(main2Sub, toTableBean.getTableName(), null);
                            FormTriggerUtil.fillMappingValueMap(context,resultVo, temp, masterBean, fromFieldBean, 
                                    sourceSubBean, toFieldBean, null);
                            resultVo.addTriggerSourceField("main2sub", toFieldBean.getName(), triggerSource);
                        } else {
                            List<FormDataSubBean> subBeans ;
                            if(sourceSubBean != null && 
                                    sourceSubBean.getFormTable().getTableName().equals(fromFieldBean.getOwnerTableName())){
                                subBeans = new ArrayList<FormDataSubBean>();
                                subBeans.add(sourceSubBean);
                            } else {
                                subBeans = masterBean.getSubData(fromFieldBean.getOwnerTableName());
                            }
                            // 子回子
                            resultVo.addTriggerSourceField("sub2sub", toFieldBean.getName(), triggerSource);
                            for (FormDataSubBean subBean : subBeans) {
                                if(!FormTriggerUtil.isMatchRowCondition(formBean, masterBean, 
                                        subBean, rowCondition)){
                                    continue;
                                }
                                // 保证下面个顺序目标表从表行的主键都被初始化，后面取值的时候才能用到
                                FormDataSubBean tempSubBean = addNewSubBean(targetMasterBean, toTableBean, newSubBeanMap, subBean.getId());
                                Map<String, Object> temp = tempSubBean.getRowData();
                                FormTriggerUtil.fillMappingValueMap(context,resultVo, temp, subBean, fromFieldBean, 
                                        subBean, toFieldBean, tempSubBean);
                                tempSubBean.addFieldValue(temp);
                                FormTriggerUtil.addTriggerSourceRecord(context,resultVo,"sub2sub",subBean.getId(), 
                                        targetMasterBean.getId(), tempSubBean.getFormTable(), tempSubBean.getId());
                            }
                            // The field-level sub2sub entry added above is removed again once the
                            // per-row source records are written.
                            if(resultVo.getTriggerSourceFieldMap().get("sub2sub") != null){
                                ((Map) resultVo.getTriggerSourceFieldMap().get("sub2sub")).remove(toFieldBean.getName());
                            }
                            
                        }
                    } else {//更新已有的目标明细行
                        // Without needAddSlaveRow only an already matched target row is updated;
                        // when no target row matched, the mapping row changes nothing but its
                        // field is still listed as changed.
                        if(targetSubBean != null){
                            Map<String, Object> temp = targetSubBean.getRowData();
                            FormDataSubBean subBean = targetMasterBean.getFormDataSubBeanById(toTableBean.getTableName(), targetSubBean.getId());
                            if(fromFieldBean.isMasterField()){
                                FormTriggerUtil.fillMappingValueMap(context,resultVo, temp, masterBean, fromFieldBean, 
                                        sourceSubBean, toFieldBean, subBean);
                                resultVo.addTriggerSourceField("main2sub", toFieldBean.getName(), triggerSource);
                                FormTriggerUtil.addTriggerSourceRecord(context,resultVo,"main2sub",0l,targetMasterBean.getId(), 
                                        subBean.getFormTable(), subBean.getId());
                            } else {
                                FormDataSubBean tempSubBean ;
                                if(sourceSubBean != null && 
                                        sourceSubBean.getFormTable().getTableName().equals(fromFieldBean.getOwnerTableName())){
                                    tempSubBean = sourceSubBean;
                                } else {
                                    tempSubBean = masterBean.getSubData(fromFieldBean.getOwnerTableName()).get(0);
                                }
                                if(!FormTriggerUtil.isMatchRowCondition(formBean, masterBean, tempSubBean, rowCondition)){
                                    continue;
                                }
                                FormTriggerUtil.fillMappingValueMap(context,resultVo, temp, tempSubBean, fromFieldBean, 
                                        tempSubBean, toFieldBean, subBean);
                                resultVo.addTriggerSourceField("sub2sub", toFieldBean.getName(), triggerSource);
                                FormTriggerUtil.addTriggerSourceRecord(context,resultVo,"sub2sub",tempSubBean.getId(),
                                        targetMasterBean.getId(), subBean.getFormTable(), subBean.getId());
                            }
                            targetSubBean.addFieldValue(temp);
                        }
                    }
                }
            }
            changeList.add(toFieldBean.getName());
        }
        
        // Master values are applied once per pair, and one main2main source record is added for
        // the target master.
        if (!masterMap.isEmpty()) {// 设置主表数据
            targetMasterBean.addFieldValue(masterMap);
            FormTriggerUtil.addTriggerSourceRecord(context,resultVo,"main2main",0l,targetMasterBean.getId(),
                    targetMasterBean.getFormTable(), 0l);
        }

        if (!subMap.isEmpty()) {// 设置从表数据
            for (Map.Entry<String, Map<String, Object>> entity : subMap.entrySet()) {
                String[] tempStr = entity.getKey().split(",");
                if (tempStr.length < 2){
                    continue;
                }

                FormDataSubBean subBean = targetMasterBean.getFormDataSubBeanById(tempStr[0], Long.valueOf(tempStr[1]));
                if (subBean != null) {
                    subBean.addFieldValue(entity.getValue());
                    FormTriggerUtil.addTriggerSourceRecord(context,resultVo,"main2sub",0l,targetMasterBean.getId(),
                            subBean.getFormTable(), subBean.getId());
                }
            }
        }
        
        // Each table that took new rows is passed to deleteNullSubData before the new rows are
        // attached.
        if(actionBean.needAddSlaveRow()){
            for (String tableName : subTableNames) {
                FormTriggerUtil.deleteNullSubData(tableName, targetMasterBean, false);
            }
        }
        
        //主子回子时 全部主表数据填完后，把子表数据添加进去
        if (!newSubBeanMap.isEmpty()) {
            for (Map.Entry<Long, FormDataSubBean> entry : newSubBeanMap.entrySet()) {
                FormDataSubBean subBean = entry.getValue();
                FormTableBean tableBean = subBean.getFormTable();
                if (!main2Sub.isEmpty() && main2Sub.containsKey(tableBean.getTableName())) {
                    Map<String, Object> tempMap = main2Sub.get(tableBean.getTableName());
                    subBean.addFieldValue(tempMap);
                    for (Map.Entry<String, Object> en : tempMap.entrySet()) {
                        fillAttachmentAndMapMarked(toFormBean.getFieldBeanByName(en.getKey()), subBean, resultVo);
                    }
                    FormTriggerUtil.addTriggerSourceRecord(context,resultVo,"main2sub",0l,targetMasterBean.getId(),
                    tableBean,subBean.getId());
                }
                targetMasterBean.addSubData(tableBean.getTableName(), subBean);
            }
        }else {//主回子 全部主表数据填完后，把子表数据添加进去
            if (!main2Sub.isEmpty()) {
                for (Map.Entry<String, Map<String, Object>> entry : main2Sub.entrySet()) {
                    Map<String, Object> tempMap = entry.getValue();
                    tempMap.put(Enums.SubTableField.formmain_id.getKey(), targetMasterBean.getId());
                    FormDataSubBean subBean = new FormDataSubBean(toFormBean.getTableByTableName(entry.getKey()), targetMasterBean,new boolean[]{true});
                    subBean.addFieldValue(tempMap);
                    
                    for (Map.Entry<String, Object> en : tempMap.entrySet()) {
                        fillAttachmentAndMapMarked(toFormBean.getFieldBeanByName(en.getKey()), subBean, resultVo);
                    }
                    
                    targetMasterBean.addSubData(entry.getKey(), subBean);
                    FormTriggerUtil.addTriggerSourceRecord(context,resultVo,"main2sub",0l,targetMasterBean.getId(),
                    subBean.getFormTable(),subBean.getId());
                }
            }
        }
        return changeList;
    }
    
    /**
     * Keeps the withholding table and the target's held value in step for one withholding field.
     * The record id is the target master id for a master field and targetSubId for a sub field. In
     * withholding mode this source's value is saved and the summed holding for the record is
     * written back as a non-negative, rounded value. In the real run this source's row is deleted
     * and the remaining sum is written back; for example holdings of 30 and 20 on one record drop
     * to 20 after the first source's 30 is deleted.
     */
    private void dealPreHolding(FormTriggerActionContext context, FormBean toFormBean,FormDataMasterBean toMasterBean, 
            FormFieldBean preField, Map<String, Object> masterMap,Map<String, Map<String, Object>> subMap, boolean isWithHolding, 
            long targetSubId, Object resultValue) throws BusinessException, SQLException {
        FormDataMasterBean masterBean = context.getMasterBean();
        String triggerName = context.getTriggerBean().getName();
        FormWithHoldingDAO withHoldingDAO = (FormWithHoldingDAO) AppContext.getBean("formWithHoldingDAO");
        if(isWithHolding){
            if (preField.isMasterField()) {
                //避免下面的查询里有当前回写的值
                String isRollBackSuccess = String.valueOf((Object) AppContext.getThreadContext("isRollBackSuccess"));
                if(!StringUtil.checkNull(isRollBackSuccess) && "0".equals(isRollBackSuccess)) {
                	Set<Long> recordIdList = new HashSet<Long>();
                	recordIdList.add(toMasterBean.getId());
                	Map<Long, FormDataMasterBean> beanMap = new HashMap<Long, FormDataMasterBean>();
                	beanMap.put(toMasterBean.getId(), toMasterBean);
                	cap4FormTriggerManager.rollBackWithHolding(masterBean.getId(), recordIdList,toFormBean,beanMap);
                }
                withHoldingDAO.saveWithHolding(masterBean.getId(), toFormBean.getId(), preField.getName(), 
                        toMasterBean.getId(), resultValue);
                
                // The sum covers every source's holding for this field and record, so the written
                // value is the total held, not just this source's share.
                Double sumValue = withHoldingDAO.selectSumValue(toFormBean.getId(), preField.getName(),toMasterBean.getId());
                LOGGER.info(triggerName+" "+toFormBean.getFormName()+" "+toMasterBean.getId()+" 字段 "+preField.getDisplay() + " 预提值："+sumValue);
                BigDecimal sv = FormTriggerUtil.formatNumberFieldValue(sumValue, preField.getDigitNum());
                masterMap.put(preField.getName(), sv.abs());
            } else {
                //避免下面的查询里有当前回写的值
                String isRollBackSuccess = String.valueOf((Object) AppContext.getThreadContext("isRollBackSuccess"));
                if(!StringUtil.checkNull(isRollBackSuccess) && "0".equals(isRollBackSuccess)) {
                	Set<Long> recordIdList = new HashSet<Long>();
                	recordIdList.add(targetSubId);
                	Map<Long, FormDataMasterBean> beanMap = new HashMap<Long, FormDataMasterBean>();
                	beanMap.put(toMasterBean.getId(), toMasterBean);
                	cap4FormTriggerManager.rollBackWithHolding(masterBean.getId(), recordIdList,toFormBean,beanMap);
                }
                
                withHoldingDAO.saveWithHolding(masterBean.getId(), toFormBean.getId(), preField.getName(),
                        targetSubId, resultValue);
                Double sumValue = withHoldingDAO.selectSumValue(toFormBean.getId(), 
                        preField.getName(), targetSubId);
                LOGGER.info(triggerName+" "+toFormBean.getFormName()+" "+toMasterBean.getId()+" "+targetSubId+" 字段 "+preField.getDisplay() + " 预提值："+sumValue);
                BigDecimal sv = FormTriggerUtil.formatNumberFieldValue(sumValue, preField.getDigitNum());
                Map<String, Object> tempSubMap = getTempMap(subMap, 
                        preField.getOwnerTableName(), targetSubId);
                tempSubMap.put(preField.getName(), sv.abs());
            }
        } else {//真正执行清除预占
        	// The same "0" rule applies in the real run before this source's holding is deleted.
        	String isRollBackSuccess = String.valueOf((Object) AppContext.getThreadContext("isRollBackSuccess"));
            if(!StringUtil.checkNull(isRollBackSuccess) && "0".equals(isRollBackSuccess)) {
            	Set<Long> recordIdList = new HashSet<Long>();
            	recordIdList.add(preField.isMasterField()? toMasterBean.getId() : targetSubId);
            	Map<Long, FormDataMasterBean> beanMap = new HashMap<Long, FormDataMasterBean>();
            	beanMap.put(toMasterBean.getId(), toMasterBean);
            	cap4FormTriggerManager.rollBackWithHolding(masterBean.getId(), 
            			recordIdList,toFormBean,beanMap);
            }
            
            withHoldingDAO.deleteWithHolding(masterBean.getId(), toFormBean.getId(), 
                    preField.getName(), preField.isMasterField()? toMasterBean.getId() : targetSubId);
            
            Double sumValue = withHoldingDAO.selectSumValue(toFormBean.getId(), preField.getName(), 
                    preField.isMasterField()? toMasterBean.getId() : targetSubId);
            LOGGER.info(triggerName+" "+toFormBean.getFormName()+" "+toMasterBean.getId()+" "+targetSubId+" 字段 "+preField.getDisplay() + " 回写值："+sumValue);
            BigDecimal sv = FormTriggerUtil.formatNumberFieldValue(sumValue, preField.getDigitNum());
            if (preField.isMasterField()) {
                masterMap.put(preField.getName(),sv.abs());
            } else {
                Map<String, Object> tempSubMap = getTempMap(subMap, 
                        preField.getOwnerTableName(), targetSubId);
                tempSubMap.put(preField.getName(), sv.abs());
            }
        }
    }
    
    /**
     * Builds the Groovy parameter map for formulas. Source values use keys made by replacing the
     * master or sub table suffix plus "_" with "a", and target values use "b", each followed by
     * "_" and the field name. For each sub table the current row is used when it belongs to that
     * table, otherwise the first row. Each value is converted with convertValue2GroovyParam using
     * the matching field bean.
     */
    private Map<String, Object> getAllDataMap(FormBean formBean, FormDataMasterBean masterBean, FormDataSubBean sourceSubBean, 
            FormBean toFormBean, FormDataMasterBean targetMasterBean, FormDataSubBean targetSubBean) throws BusinessException {
        Map<String, Object> allDataMap = new HashMap<String,Object>() ;
        Map<String,Object> data = masterBean.getRowData();
        
        String tableName = formBean.getMasterTableBean().getTableName();
        String shortTableName = tableName.replace(Enums.TableType.MASTER.getTableSufName() + "_", "a");
        for (Map.Entry<String, Object> en : data.entrySet()) {
            FormFieldBean tempFfb = formBean.getFieldBeanByName(en.getKey());
            allDataMap.put(shortTableName + "_" + en.getKey(), FormTriggerUtil.convertValue2GroovyParam(en.getValue(),tempFfb));
        }
        
        List<FormTableBean> tableBeans = formBean.getSubTableBean();
        FormDataSubBean tempData = null;
        for (FormTableBean formTableBean : tableBeans) {
            if(sourceSubBean != null && 
                    sourceSubBean.getFormTable().getTableName().equals(formTableBean.getTableName())){
                tempData = sourceSubBean;
            } else {
                List<FormDataSubBean> subList = masterBean.getSubData(formTableBean.getTableName());
                if (subList != null && subList.size() > 0) {
                    tempData = subList.get(0);
                }
            }
            if (tempData == null){
                continue;
            } 
            
            tableName = formTableBean.getTableName();
            shortTableName = tableName.replace(Enums.TableType.SLAVE.getTableSufName() + "_", "a");
            for (Map.Entry<String, Object> en : tempData.getRowData().entrySet()) {
                FormFieldBean tempFfb = formBean.getFieldBeanByName(en.getKey());
                allDataMap.put(shortTableName + "_" + en.getKey(), FormTriggerUtil.convertValue2GroovyParam(en.getValue(),tempFfb));
            }
        }
        
        Map<String,Object> targetMasterData = targetMasterBean.getRowData();
        String targetTableName = toFormBean.getMasterTableBean().getTableName();
        String shortName = targetTableName.replace(Enums.TableType.MASTER.getTableSufName() + "_", "b");
        for (Map.Entry<String, Object> en : targetMasterData.entrySet()) {
            FormFieldBean tempField = toFormBean.getFieldBeanByName(en.getKey());
            allDataMap.put(shortName + "_" + en.getKey(), FormTriggerUtil.convertValue2GroovyParam(en.getValue(),tempField));
        }
        
        FormDataSubBean tempTargetSubData = null;
        List<FormTableBean> targetTableBeans = toFormBean.getSubTableBean();
        // On the target side, the matched target row is used for its own table, and other sub
        // tables fall back to their first row.
        for (FormTableBean subTable : targetTableBeans) {
            if(targetSubBean != null &&  
                    targetSubBean.getFormTable().getTableName().equals(subTable.getTableName())){
                tempTargetSubData = targetSubBean;
            } else {
                List<FormDataSubBean> subList = targetMasterBean.getSubData(subTable.getTableName());
                if (subList != null && subList.size() > 0) {
                    tempTargetSubData = subList.get(0);
                }
            }
            if (tempTargetSubData == null){
                continue;
            }
            
            targetTableName = subTable.getTableName();
            shortName = targetTableName.replace(Enums.TableType.SLAVE.getTableSufName() + "_", "b");
            for (Map.Entry<String, Object> en : tempTargetSubData.getRowData().entrySet()) {
                FormFieldBean tempField = toFormBean.getFieldBeanByName(en.getKey());
                allDataMap.put(shortName + "_" + en.getKey(), FormTriggerUtil.convertValue2GroovyParam(en.getValue(),tempField));
            }
            
        }
        
        return allDataMap;
    }
    
    /**
     * Returns the value map for a key, creating an empty one on first use. ("t2", 205) uses key
     * "t2,205" for an existing target row, and a null row id uses "t2", as the master-to-sub maps
     * do.
     */
    private Map<String, Object> getTempMap(Map<String, Map<String, Object>> subMap,String tableName, Long subRecordId){
        String subTableName = tableName;
        if (subRecordId != null) {
            subTableName = subTableName + "," + subRecordId;
        }
        
        Map<String, Object> temp = subMap.get(subTableName);
        if (temp == null) {
            temp = new HashMap<String, Object>();
            subMap.put(subTableName, temp);
        }
        
        return temp;
    }
    
    /**
     * Returns the new target row created for a source row id, creating it on the first call with a
     * fresh long UUID and the target master id, so later fields of the same source row reuse it.
     */
    private FormDataSubBean addNewSubBean(FormDataMasterBean toMasterBean, 
            FormTableBean toTableBean, Map<Long, FormDataSubBean> newSubBeanMap, Long sourceSubId){
        FormDataSubBean subBean = newSubBeanMap.get(sourceSubId);
        if (subBean == null) {
            Map<String, Object> valueMap = new HashMap<String, Object>();
            valueMap.put(Enums.SubTableField.id.getKey(), UUIDLong.longUUID());
            valueMap.put(Enums.SubTableField.formmain_id.getKey(), toMasterBean.getId());
            subBean = new FormDataSubBean(valueMap, toTableBean, toMasterBean,new boolean[]{true});
            newSubBeanMap.put(sourceSubId, subBean);
        }
        
        return subBean;
    }
    
    /**
     * Supplies list-valued parameters for function calls in a formula. Each data field argument
     * "x.field" becomes the key with dots replaced by "_" plus "_fun"; for example "a1.f5" becomes
     * "a1_f5_fun". Keys starting with "a" get all of the source master's values for the field, and
     * keys starting with "b" get the target row's single value when the field is in the given
     * target table, otherwise all of the target master's values. Plain fields outside functions
     * are not added here.
     */
    private Map<String, Object> getFormulaGroovyParamMap(FormBean formBean, FormDataMasterBean masterBean, FormFormulaBean formulaBean,
            FormBean toFormBean, FormTableBean toSubTableBean,FormDataMasterBean toMasterBean,FormDataSubBean targetSubBean) 
                    throws BusinessException{
        Map<String, Object> tempMap = new HashMap<String, Object>();
        for (FormFormulaBean.FormulaBaseBean formula : formulaBean.getFormulaBeanList()) {
            if((Object) formula instanceof FormFormulaBean.FormulaFunctionBean){
                List<FormFormulaBean.FormulaBaseBean> list = ((FormFormulaBean.FormulaFunctionBean) (Object) formula).getList();
                for (FormFormulaBean.FormulaBaseBean funBean : list) {
                    if(funBean instanceof FormFormulaBean.FormulaDataFieldBean){
                        String fieldStr = ((FormFormulaBean.FormulaDataFieldBean)funBean).getValue();
                        if(fieldStr.contains(".")){
                            String fieldName = fieldStr.substring(fieldStr.indexOf(".") + 1);
                            fieldStr = fieldStr.replaceAll("\\.", "_")+"_fun";
                            if(fieldStr.startsWith("a")){
                                tempMap.put(fieldStr, FormTriggerUtil.convertValue2GroovyParam(masterBean.getDataList(fieldName),
                                        formBean.getFieldBeanByName(fieldName)));
                            } else if(fieldStr.startsWith("b")){
                                List<Object> dataList = new ArrayList<Object>();
                                FormFieldBean tempFieldBean = toFormBean.getFieldBeanByName(fieldName);
                                if(toSubTableBean != null 
                                        && tempFieldBean.getOwnerTableName().equals(toSubTableBean.getTableName())){
                                    dataList.add(targetSubBean.getFieldValue(fieldName));
                                } else {
                                    dataList = toMasterBean.getDataList(fieldName);
                                }
                                tempMap.put(fieldStr, dataList);
                            } 
                        }
                    }
                }
            }
        }
        
        return tempMap;
    }
    
    /**
     * Only for sub fields: each attachment and map-marked entry collected for the field gets a
     * fresh long UUID, which is written to the new row's field and added to the entry's set. For
     * map-marked entries the value is added as "uuid_rowId" with the new row's id.
     */
    private void fillAttachmentAndMapMarked(FormFieldBean fieldBean,FormDataSubBean subBean, 
            FormTriggerFillBackResultVo resultVo) throws BusinessException {
        if (fieldBean != null && !fieldBean.isMasterField()) {
            // 为新明细行的附件字段生成新的关联标识
            Map<String, Map<Long, Set<Long>>> attachmentMap = resultVo.getAttachmentMap();
            Map<Long, Set<Long>> tempAttMap = attachmentMap.get(fieldBean.getName());
            if(tempAttMap != null && !tempAttMap.isEmpty()){
                for (Map.Entry<Long, Set<Long>> entry : tempAttMap.entrySet()) {
                    Set<Long> list = entry.getValue();
                    Long newSub = UUIDLong.longUUID();
                    subBean.addFieldValue(fieldBean.getName(), newSub);
                    list.add(newSub);
                }
            }
            
            Map<String, Map<Long, Set<String>>> mapMarkedMap = resultVo.getMapMarkedMap();
            Map<Long, Set<String>> tempMarkedMap = mapMarkedMap.get(fieldBean.getName());
            if(tempMarkedMap != null && !tempMarkedMap.isEmpty()){
                for (Map.Entry<Long, Set<String>> entry : tempMarkedMap.entrySet()) {
                    Set<String> list = entry.getValue();
                    Long newSub = UUIDLong.longUUID();
                    subBean.addFieldValue(fieldBean.getName(), newSub);
                    list.add(newSub+"_"+subBean.getId());
                }
            }
        }
    }
    
    /**
     * Recalculates and validates one target before saving. It stamps the modify date, shares the
     * target through the session, attaches serial records and trigger flags, and runs calcAll. It
     * then compares with the stored record to build the data log and the changed fields, and
     * checks the rules. In the real run a passing target is saved and then checked for uniqueness;
     * in withholding mode it is saved once the rules pass. Any failure sends a message and returns
     * false, and success stores the log text and changed fields in thread context for
     * saveUpdateLog.
     */
    private boolean dealOtherInfoAndValidate(FormTriggerActionContext context, FormBean toFormBean,FormAuthViewBean authViewBean, 
            FormTriggerFillBackResultVo resultVo, FormDataMasterBean targetMasterBean, boolean withholding) 
            throws BusinessException, SQLException {
        //填充表达式 关联表单 关联问卷 自动计算字段
        targetMasterBean.setModifyDate(DateUtil.currentTimestamp());
        //填在session中，使AutoFillManager中能取到数据
        //从session中取的为了使用当前界面的数据，而不是数据库实际的
        cap4FormManager.putSessioMasterDataBean(toFormBean, targetMasterBean,false,false);
        
        // Serial calculation records already stored for the target are attached so that
        // recalculation can use them.
        SerialCalRecordManager serialCalRecordManager = (SerialCalRecordManager) AppContext.getBean("serialCalRecordManager");
        List<FormSerialCalculateRecord> serialRecordList = serialCalRecordManager.selectAllByFormData(toFormBean.getId(), targetMasterBean.getId());
        if (Strings.isNotEmpty(serialRecordList)) {
            targetMasterBean.putExtraAttr("serialCalRecords", serialRecordList);
        }
        //自动计算 关联表单的自动计算函数的首次自动带出调用
        targetMasterBean.putExtraAttr("needProduceValue", "true");
        // 自动带出标记 for表单插件中回填字段
        targetMasterBean.putExtraAttr("dataFromTrigger", "dataFromTrigger");
    	// CALC_FROM_TRIGGER is placed in thread context right before calcAll, so the calculation
    	// can tell it was started by a trigger.
    	AppContext.putThreadContext("CALC_FROM_TRIGGER", "CALC_FROM_TRIGGER");
        cap4FormDataManager.calcAll(toFormBean,targetMasterBean, authViewBean,false, true, true, true);
        //自动计算中有可能填充关联字段值  先判断是否有数据重复或者单选星星等字段修改  在做insert
        refreshOtherModuleInfo(toFormBean, targetMasterBean);
        
        //标志位字段自动计算   关联日志多源关联子表处理 与markedmap拼接
        if(!withholding){
            FormTriggerUtil.dealMapMarked(toFormBean, targetMasterBean, resultVo);
        }
        
        //记录日志保存修改字段数据
        FormDataMasterBean oldMasterBean = cap4FormManager.getDataMasterBeanById(targetMasterBean.getId(), toFormBean,null);
        String logs = capRunningLogManager.getDataLog(toFormBean, targetMasterBean, MainbodyStatus.STATUS_POST_UPDATE,oldMasterBean);
        List<String> changeFieldList = new ArrayList<String>();
        List<FormDataMasterBean> masterBeans = new ArrayList<FormDataMasterBean>();
        masterBeans.add(targetMasterBean);
        String flag = FormTriggerUtil.validateCheckRule(toFormBean, masterBeans);
        if(Strings.isEmpty(flag) && !withholding){
            changeFieldList.addAll(targetMasterBean.getModifiedFields(oldMasterBean));
            cap4FormDataManager.insertOrUpdateMasterData(targetMasterBean);
            flag = validateUnique(toFormBean, masterBeans, changeFieldList, oldMasterBean, false);
        }
        // A non-empty result from the check rules or the uniqueness check is sent as the failure
        // reason, with needSend true.
        if(Strings.isNotBlank(flag)){
            sendErrorMsg(context, toFormBean, flag, true, withholding);
            return false;
        }
        if(withholding){
            changeFieldList.addAll(targetMasterBean.getModifiedFields(oldMasterBean));
            cap4FormDataManager.insertOrUpdateMasterData(targetMasterBean);
        }
        
        AppContext.putThreadContext("fill_back_logs_" + targetMasterBean.getId(), logs);
        AppContext.putThreadContext("fill_back_modifyFields_" + targetMasterBean.getId(), changeFieldList);
        
        return true;
    }
    
    /**
     * Writes the success logs and starts follow-up triggers for one updated target. The target's
     * log uses the data log captured during validation, or else the display names of the copied
     * fields, or else a note that no fields qualified. A flow source writes a process log in the
     * real run and triggers the target directly, while a non-flow source registers the data and
     * either queues it for a timed run or triggers it now. The real run also adds a TRIGGERED
     * record for the target.
     */
    private void saveUpdateLog(FormTriggerActionContext context, FormBean toFormBean,
            FormDataMasterBean targetMasterBean, List<String> copyFieldList,FormAuthViewBean authViewBean, 
            boolean withholding) throws BusinessException, SQLException {
        StringBuilder modifyLog = new StringBuilder();
        modifyLog.append(context.getTitle()).append("修改数据");
        try {
            String logs = (String) AppContext.getThreadContext("fill_back_logs_" + targetMasterBean.getId());
            if (Strings.isNotBlank(logs)) {
                modifyLog.append(",").append(logs);
            }
            else {
                StringBuilder fieldNames = new StringBuilder();
                for (String string : copyFieldList) {
                    FormFieldBean fieldBean = toFormBean.getFieldBeanByName(string);
                    fieldNames.append(fieldBean.getDisplay()).append(",");
                }
                if (Strings.isNotBlank(fieldNames.toString())) {
                    // The trailing comma is cut, so display names "A,B," become "A,B".
                    fieldNames.setLength(fieldNames.length() - 1);
                    modifyLog.append("域：").append(fieldNames.toString());
                }
                else {
                    modifyLog.append(",").append("但表单《").append(toFormBean.getFormName()).append("》没有符合条件的可修改的数据域！");
                }
            }
        }
        catch (Exception e) {
            LOGGER.error(context.getTriggerBean().getName() + "更新记录日志记录异常", e);
            modifyLog.append(",").append("更新记录日志记录异常");
        }
        
        // The shorter success line goes to the source record, and the same line plus the field
        // details goes to the target record.
        String log = "《" + context.getTitle() +"》通过业务关系《" + context.getTriggerBean().getName() + "》向表单《" + toFormBean.getFormName() + "》更新记录成功！";
        saveLog(context.getFormBean(), context.getMasterBean(), log,context.getLogOperateType());
        log = log + modifyLog.toString();
        saveLog(toFormBean, targetMasterBean, log,context.getLogOperateType());
        List<String> changeFieldList = (List<String>) AppContext
                .getThreadContext("fill_back_modifyFields_" + targetMasterBean.getId());
        
        if (context.getFormBean().isFlowForm()) {
            if(!withholding){
                processLogManager.insertLog(AppContext.getCurrentUser(), 
                        Long.parseLong(FormTriggerUtil.getColSummaryByContent(
                                context.getModuleId()).getProcessId()), 1, 
                        ProcessLogAction.updateData, "更新《" + toFormBean.getFormName() + "》成功！");
            }
            // Starts the target form's own triggers with the fields that calculation and
            // validation marked as changed, using the edit right id or "0".
            cap4FormTriggerManager.doTrigger(ModuleType.cap4UnflowForm.getKey(), targetMasterBean.getId(), 
                    toFormBean.getId(), authViewBean == null?"0":authViewBean.getId().toString(),changeFieldList,false);
        }
        else{
        	FormTriggerExecutor.getInstance().addDataExecute(context.getMasterBean().getId(), targetMasterBean.getId());
            if(context.isTime()){
                context.addQuartzDataVo(ModuleType.cap4UnflowForm.getKey(), targetMasterBean.getId(), 
                        toFormBean.getId(), authViewBean == null?"0":authViewBean.getId().toString(),changeFieldList,
                        false,AppContext.currentUserId(),AppContext.getCurrentUser().getLocale());
            }else{
                cap4FormTriggerManager.doTrigger(ModuleType.cap4UnflowForm.getKey(), targetMasterBean.getId(), 
                        toFormBean.getId(), authViewBean == null?"0":authViewBean.getId().toString(),changeFieldList,false);
            }
        }
        
        LOGGER.info(context.getTriggerBean().getName()+"数据保存完成："+toFormBean.getFormName()+toFormBean.getId()+ targetMasterBean.getId());
        
        // A TRIGGERED record is added only in the real run; the withholding pass records its rows
        // through doPreWithholding instead.
        if(!withholding){
            cap4FormTriggerManager.getNewRecord(context, targetMasterBean.getId(), 
                    targetMasterBean.getId().toString(), FormTriggerBean.TriggerState.TRIGGERED,0l);
        }
    }
    
    /**
     * Logs and, when asked, sends an update failure. A reason found in errorMap becomes a "breaks
     * the form's rule definition" text, and any other reason is used with the "noDataWarn" marker
     * removed. The message and its log file name are saved on the source record. With needSend,
     * marked no-data and uniqueMarked reasons are sent only when the action asks for no-data
     * warnings, while others are always sent. A flow source also gets a process log, taken from
     * the pre-step summary in withholding mode, and a TRIGGERED record with id 0.
     */
    private void sendErrorMsg(FormTriggerActionContext context, FormBean toFormBean,
            String reason, boolean needSend, boolean withholding) throws BusinessException{
        FormBean formBean = context.getFormBean();
        Set<Long> errorReceivers = context.getErrorReceivers();
        String error = errorMap.get(reason);
        String prefix = "《"+ context.getTitle() + "》通过业务关系《"+context.getTriggerBean().getName()+ "》向表单《"+toFormBean.getFormName()+"》更新记录失败！原因：" ;
        if (toFormBean != null){
            prefix = "《" + context.getTitle() + "》通过业务关系《" + context.getTriggerBean().getName() + "》向表单《" + toFormBean.getFormName() + "》更新记录失败！原因：";
        }
        if (Strings.isNotBlank(error)){
            error = "更新后数据不符合表单" + ResourceUtil.getString(error) + "的规则定义！";
        }
        else{
            error = reason;
            error = error.replaceAll("noDataWarn", "");
        }
        String errorMsg = prefix + error;
        try {
           // The message is written to a separate log file first and its file name appended; a
           // failure here is only logged, and the message is still logged and sent.
           String fileName =  FormSingLogUtil.getInstance().saveLogForCap4(errorMsg, context);
           errorMsg += " 日志地址:" + fileName;
           saveLog(formBean, context.getMasterBean(), errorMsg,context.getLogOperateType());
        }
        catch (Exception e) {
            LOGGER.error("添加日志异常", e);
        }
        LOGGER.error(errorMsg);
        if (needSend){
            saveFailMsg(toFormBean, context.getLogOperateType(), context.getTitle(), error);
            // The marker is checked on the original reason, because the stored error text has
            // already had "noDataWarn" removed.
            if(reason.contains("noDataWarn") || reason.contains("uniqueMarked")){
                if(context.getActionBean().needNoDataWarn()){
                    messageManager.sendSystemMessage(MessageContent.get(errorMsg),
                            ApplicationCategoryEnum.cap4Form, 2l, MessageReceiver.get(-1L, errorReceivers));
                }
            } else {
                messageManager.sendSystemMessage(MessageContent.get(errorMsg),
                        ApplicationCategoryEnum.cap4Form, 2l, MessageReceiver.get(-1L, errorReceivers));
            }
            
            if(formBean.isFlowForm()){
                if(withholding){
                    ColSummary summary = (ColSummary)AppContext.getThreadContext("TRIGGER_PARAM_SUMMARY_PRE_"+context.getModuleId());
                    processLogManager.insertLog(AppContext.getCurrentUser(), Long.parseLong(
                            summary.getProcessId()), 1, ProcessLogAction.updateData,errorMsg);
                } else {
                    processLogManager.insertLog(AppContext.getCurrentUser(), Long.parseLong(
                            FormTriggerUtil.getColSummaryByContent(
                                    context.getModuleId()).getProcessId()), 1, ProcessLogAction.updateData,errorMsg);
                }
                
                cap4FormTriggerManager.getNewRecord(context, 0l, "", FormTriggerBean.TriggerState.TRIGGERED,0l);
            }
        }
    }

}
