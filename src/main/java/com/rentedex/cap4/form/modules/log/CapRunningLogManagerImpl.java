/*
 * Records and reads back the running log of form data: it pages stored log rows into display maps,
 * persists new log entries, and builds the text that describes what changed in a form record.
 * getDataLog picks the fields to log and, by save or update status, hands them to mergeLog4Insert
 * or mergeLog4Update. Those split the fields into master fields, which are logged directly, and
 * sub-table fields, which are grouped by owning table and logged per row through mergeSubBeanLog
 * or an id-based row comparison. The text for each field comes from FormLogUtil, after
 * getFieldModifyLog has brought datetime and decimal values into the same shape. The three
 * collaborators arrive through setters and must be set before any method runs.
 */
package com.rentedex.cap4.form.modules.log;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunction;
import com.rentedex.cap4.form.po.CapRunningLog;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormLogUtil;
import com.rentedex.ctp.common.content.mainbody.MainbodyStatus;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.annotation.AjaxAccess;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Holds no per-call state; its fields are only the logger and the three collaborators set once
 * through setters.
 */
public class CapRunningLogManagerImpl implements CapRunningLogManager {
    private static final Log LOGGER = CtpLogFactory.getLog(CapRunningLogManagerImpl.class);
    private CapLogDAO capLogDAO;
    /**
     * Read only by getDataLog, to reload the stored record when an update is logged without its
     * previous data.
     */
    private CAP4FormDataDAO cap4FormDataDAO;
    /**
     * Turns operator and creator ids into member names for the list view.
     */
    private OrgManager orgManager;

    /**
     * 查询运行日志列表
     *
     * @param params params
     * @param fi     fi
     * @return fi
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public FlipInfo getRunningLogList(FlipInfo fi, Map<String, Object> params) throws BusinessException, ParseException {
        // Any exception in the loop, such as a cast failure on a row's operator or operateType, is
        // logged and replaced by one BusinessException, so one bad row fails the whole page.
        try {
            Long singleStart = System.currentTimeMillis();
            // The DAO applies the paging in fi, so only the current page comes back; its rows use
            // camel-case keys, while the output uses lower-case keys for the two dates and the
            // type.
            List<Map<String, Object>> runningLogs = capLogDAO.selectRunningLogByFlipInfo(fi, params);
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> log : runningLogs) {
                Map<String, Object> hm = new HashMap<String, Object>();
                hm.put("id", log.get("id"));
                hm.put("operatedate", log.get("operateDate"));
                hm.put("createtime", log.get("createDate"));
                // operateType is stored as an int key and is shown as the enum's display text.
                hm.put("operatetype", Enums.CapLogType.getLogTypeByKey((Integer) log.get("operateType")).getText());
                hm.put("ipAddress", log.get("ipAddress"));
                hm.put("bizName", log.get("bizName"));
                hm.put("operatorOrgName", log.get("operatorOrgName"));
                hm.put("formName", log.get("formName"));
                // Both names default to empty text, so an id with no matching member still yields
                // a blank entry rather than a missing key.
                hm.put("creator", "");
                hm.put("operator", "");
                // Operator id 0 marks an entry made by the system, which gets a localized label
                // instead of a member lookup.
                if (((Long) log.get("operator")).longValue() == 0L) {
                    //系统
                    hm.put("operator", ResourceUtil.getString("form.trigger.triggerSet.unflow.log.system"));
                } else {
                    V3xOrgMember member = orgManager.getMemberById((Long) log.get("operator"));
                    if (member != null) {
                        hm.put("operator", member.getName());
                    }
                }
                // The creator has no system case; it stays empty when no member is found.
                V3xOrgMember member = orgManager.getMemberById((Long) log.get("creator"));
                if (member != null) {
                    hm.put("creator", member.getName());
                }
                hm.put("description", "");
                String desc = log.get("description") == null ? "" : log.get("description").toString();
                if (Strings.isNotBlank(desc)) {
                    // Trimmed text of 1024 characters or more is cut to its first 1024; for
                    // example, 1500 characters become 1024, and exactly 1024 stay whole.
                    if (desc.trim().length() >= 1024) {
                        hm.put("description", desc.trim().substring(0, 1024));
                    } else {
                        hm.put("description", desc.trim());
                    }
                }
                data.add(hm);
            }
            fi.setData(data);
            // Logs the elapsed milliseconds for the query and the mapping at info level.
            Long singleEnd = System.currentTimeMillis();
            LOGGER.info(" 耗时:" + (singleEnd - singleStart));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new BusinessException("查询异常");
        }
        return fi;
    }

    /**
     * 保存日志
     *
     * @param log CapRunningLog
     * @throws BusinessException
     */
    @Override
    public void saveRunningLog(CapRunningLog log) throws BusinessException {
        // Persists the entry as given; unlike the field-by-field overload, no id or date is filled
        // in here.
        capLogDAO.saveRunningLog(log);
    }

    /**
     * 保存日志
     *
     * @param logList List<CapRunningLog>
     * @throws BusinessException
     */
    @Override
    public void saveRunningLog(List<CapRunningLog> logList) throws BusinessException {
        // Hands the whole list to the DAO in one call.
        capLogDAO.saveAllRunningLog(logList);
    }

    /**
     * 保存运行日志
     *
     * @param bizId           业务id
     * @param bizName         业务名称
     * @param formId          表单id
     * @param formName        表单名称
     * @param dataId          数据id
     * @param operateType     操作类型
     * @param desc            日志描述
     * @param operator        操作者
     * @param creator         创建者
     * @param createDate      创建时间
     * @param operatorOrgName 操作组织名称
     * @throws BusinessException
     */
    @Override
    public void saveRunningLog(Long bizId, String bizName, Long formId, String formName, Long dataId, int operateType, String desc, Long operator, Long creator, Date createDate, String operatorOrgName, String ipAddress) throws BusinessException {
        CapRunningLog log = new CapRunningLog();
        // A fresh id is generated on each call; operateDate is the current time, while createDate
        // is the caller's value.
        log.setId(UUIDLong.longUUID());
        log.setBizId(bizId);
        log.setBizName(bizName);
        log.setFormId(formId);
        log.setFormName(formName);
        log.setRecordId(dataId);
        log.setOperateType(operateType);
        log.setOperateDate(DateUtil.currentDate());
        log.setOperator(operator);
        log.setOperatorOrgName(operatorOrgName);
        log.setCreator(creator);
        log.setCreateDate(createDate);
        log.setIpAddress(ipAddress);
        // A null or empty description leaves the field unset. Longer text is cut to 1333
        // characters: 1333 or fewer stay whole, and 1400 become the first 1333.
        if (Strings.isNotEmpty(desc)) {
            int allowLen = 1333;
            if (allowLen >= desc.length()) {
                log.setDescription(desc);
            } else {
                log.setDescription(desc.substring(0, allowLen));
            }
        }
        capLogDAO.saveRunningLog(log);
    }

    @Override
    public String getDataLog(FormBean fb, FormDataMasterBean dataBean, MainbodyStatus status) throws BusinessException {
        // Delegates with no previous data, so an update reloads that data from storage.
        return this.getDataLog(fb, dataBean, status, null);
    }

    @Override
    public String getDataLog(FormBean fb, FormDataMasterBean dataBean, MainbodyStatus status, FormDataMasterBean oldDataBean) throws BusinessException {
        // Delegates with no change list, so for a flow form the field list then comes in as null.
        return this.getDataLog(fb, dataBean, status, oldDataBean, null);
    }

    @Override
    public String getDataLog(FormBean fb, FormDataMasterBean dataBean, MainbodyStatus status, FormDataMasterBean oldDataBean, List<String> changeFieldList) throws BusinessException {
        List<String> logFieldList;
        // Flow forms log only the fields the caller reports as changed; other forms log the fixed
        // list configured on the form's bind.
        if(fb.isFlowForm()){//流程表单, 使用changeFieldList作为logFieldList
            logFieldList = changeFieldList;
        } else{//自由表单,使用bind.logFieldList
            logFieldList = fb.getBind().getLogFieldList();
        }
        if (Strings.isEmpty(logFieldList)) {
            return "";
        }
        String logFieldLogs = "";
        // Only the post-save and post-update statuses produce text; any other status returns empty
        // text.
        if (status == MainbodyStatus.STATUS_POST_SAVE) {
            logFieldLogs = this.mergeLog4Insert(fb, dataBean, logFieldList);
        } else if (status == MainbodyStatus.STATUS_POST_UPDATE) {
            // Without the caller's old record, the stored one is read by master id before
            // comparing; a SQLException is wrapped in a BusinessException.
            if (oldDataBean == null) {
                try {
                    oldDataBean = cap4FormDataDAO.selectDataByMasterId(
                            dataBean.getId(), fb, null);
                } catch (SQLException e) {
                    throw new BusinessException(e);
                }
            }
            logFieldLogs = this.mergeLog4Update(fb, dataBean, oldDataBean,
                    logFieldList);
        }
        return logFieldLogs;
    }

    private String mergeLog4Insert(FormBean fb, FormDataMasterBean masterData, List<String> logFieldList) throws BusinessException {
        StringBuilder sb = new StringBuilder();
        //获取从表字段的log
        Map<String, List<String>> subLogFieldMap = new LinkedHashMap<String, List<String>>();
        // Master fields are appended in list order as inserts with no old value. Sub-table fields
        // are only collected here, grouped by owner table in first-seen order, so all master text
        // comes before any sub-table text.
        for (String logField : logFieldList) {
            String fieldName;
            // A logged name may be qualified as table.field; only the part after the first dot is
            // used, so t.f1 becomes f1.
            if (logField.contains(".")) {
                fieldName = logField.substring(logField.indexOf(".") + 1);
            } else {
                fieldName = logField;
            }
            FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
            // Every logged name must resolve to a field bean, because the result is used without a
            // null check.
            if (ffb.isMasterField()) {
                sb.append(FormLogUtil.getFieldLogDesc(ffb, null,
                        masterData.getFieldValue(fieldName), Enums.CapLogType.INSERT));

            } else {
                String subTable = ffb.getOwnerTableName();
                List<String> subLogFieldList = subLogFieldMap.get(subTable);
                if (subLogFieldList == null) {
                    subLogFieldList = new ArrayList<String>();
                    subLogFieldMap.put(subTable, subLogFieldList);
                }
                subLogFieldList.add(fieldName);
            }
        }
        // Each sub-table gets one insert block covering every current row.
        for (Map.Entry<String, List<String>> entry : subLogFieldMap.entrySet()) {
            String subTableName = entry.getKey();
            List<String> subLogFieldList = subLogFieldMap.get(subTableName);
            List<FormDataSubBean> subBeans = masterData
                    .getSubData(subTableName);
            String insertLog = this.mergeSubBeanLog(fb, subTableName,
                    subBeans, Enums.CapLogType.INSERT, subLogFieldList);
            sb.append(insertLog);
        }
        return sb.toString();
    }

    /**
     * Builds the update text: master fields as old-to-new changes, then for each sub-table one of
     * three cases, chosen by which side has rows.
     */
    private String mergeLog4Update(FormBean fb, FormDataMasterBean dataBean,
                                   FormDataMasterBean oldDataBean, List<String> logFieldList) throws BusinessException {
        StringBuilder sb = new StringBuilder();
        //获取从表字段的log
        Map<String, List<String>> subLogFieldMap = new LinkedHashMap<String, List<String>>();

        for (String logField : logFieldList) {
            String fieldName;
            // Strips the table prefix in the same way as the insert path.
            if (logField.contains(".")) {
                fieldName = logField.substring(logField.indexOf(".") + 1);
            } else {
                fieldName = logField;
            }
            FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
            if (ffb.isMasterField()) {
                sb.append(this.getFieldModifyLog(ffb,
                        oldDataBean.getFieldValue(fieldName),
                        dataBean.getFieldValue(fieldName)));
            } else {
                String subTable = ffb.getOwnerTableName();
                List<String> subLogFieldList = subLogFieldMap.get(subTable);
                if (subLogFieldList == null) {
                    subLogFieldList = new ArrayList<String>();
                    subLogFieldMap.put(subTable, subLogFieldList);
                }
                subLogFieldList.add(fieldName);
            }
        }
        // Sub-tables are visited by the keys of the new record's data, and tables with no logged
        // fields are skipped.
        Map<String, List<FormDataSubBean>> subBeanMap = dataBean.getSubTables();
        for (Map.Entry<String, List<FormDataSubBean>> entry : subBeanMap
                .entrySet()) {
            String subTableName = entry.getKey();
            List<String> subLogFieldList = subLogFieldMap.get(subTableName);
            if (Strings.isEmpty(subLogFieldList)) {
                continue;
            }
            FormTableBean subTable = fb.getTableByTableName(subTableName);
            List<FormDataSubBean> subBeans = entry.getValue();
            List<FormDataSubBean> oldSubBeans = oldDataBean
                    .getSubData(subTableName);
            // When both the new and the old side are empty, nothing is added for that table.
            if (Strings.isEmpty(subBeans)
                    && Strings.isNotEmpty(oldSubBeans)) {//原来有数据,删除从表,只有删除日志
                String delLog = this.mergeSubBeanLog(fb, subTableName,
                        oldSubBeans, Enums.CapLogType.DELETE, subLogFieldList);
                sb.append(delLog);
                continue;
            } else if (Strings.isNotEmpty(subBeans)
                    && Strings.isEmpty(oldSubBeans)) {//原来无数据,新增从表,只有新增日志
                String insertLog = this.mergeSubBeanLog(fb, subTableName,
                        subBeans, Enums.CapLogType.INSERT, subLogFieldList);
                sb.append(insertLog);
                continue;
            } else if (Strings.isNotEmpty(subBeans)
                    && Strings.isNotEmpty(oldSubBeans)) {//新旧都有数据,逐行比对修改、删除和新增
                // New rows are indexed by id, keeping their order, so each old row can find its
                // counterpart. Each old id is removed once handled, leaving only added rows in the
                // map.
                Map<Long, FormDataSubBean> newSubBeanMap = new LinkedHashMap<Long, FormDataSubBean>();
                for (FormDataSubBean newSubBean : subBeans) {
                    newSubBeanMap.put(newSubBean.getId(), newSubBean);
                }
                StringBuilder subLogSb = new StringBuilder();
                // k counts positions in the old list, so modify and delete prefixes carry the old
                // 1-based row number.
                int k = -1;
                for (FormDataSubBean subBean : oldSubBeans) {
                    k += 1;
                    FormDataSubBean newSubBean = newSubBeanMap.get(subBean.getId());
                    if (newSubBean != null) {
                        String modifyPrefix = FormLogUtil.getSlaveLogPrefix(subTable.getDisplay(), k + 1, Enums.CapLogType.MODIFY);
                        StringBuilder modifyLogsSb = new StringBuilder();
                        for (String fieldName : subLogFieldList) {
                            FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
                            modifyLogsSb.append(this.getFieldModifyLog(ffb, subBean.getFieldValue(fieldName), newSubBean.getFieldValue(fieldName)));
                        }
                        // The modify prefix is written only if some field produced non-blank text,
                        // so an unchanged row adds nothing.
                        if(Strings.isNotBlank(modifyLogsSb.toString())){
                            subLogSb.append(modifyPrefix).append(modifyLogsSb);
                        }
                    } else {
                        // An old row with no new counterpart is logged as deleted, with its old
                        // values.
                        String deletePrefix = FormLogUtil.getSlaveLogPrefix(subTable.getDisplay(), k + 1, Enums.CapLogType.DELETE);
                        StringBuilder delLogSb = new StringBuilder(deletePrefix);
                        for (String fieldName : subLogFieldList) {
                            FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
                            delLogSb.append(FormLogUtil.getFieldLogDesc(ffb, subBean.getFieldValue(fieldName),
                                    null, Enums.CapLogType.DELETE));
                        }
                        subLogSb.append(delLogSb);
                    }
                    newSubBeanMap.remove(subBean.getId());
                }
                // Rows left in the map are additions. Walking the new list keeps their order, and
                // the reset k makes insert prefixes use the 1-based position in the new list.
                // Example: old rows A,B and new rows A,C give A as modified row 1 (if changed), B
                // as deleted row 2 and C as inserted row 2.
                if (!newSubBeanMap.isEmpty()) {
                    k = -1;
                    for (FormDataSubBean subBean : subBeans) {
                        k += 1;
                        FormDataSubBean newSubBean = newSubBeanMap.get(subBean
                                .getId());
                        if (newSubBean != null) {
                            String insertPrefix = FormLogUtil.getSlaveLogPrefix(
                                    subTable.getDisplay(), k + 1, Enums.CapLogType.INSERT);
                            StringBuilder insertLogSb = new StringBuilder(
                                    insertPrefix);
                            for (String fieldName : subLogFieldList) {
                                FormFieldBean ffb = fb
                                        .getFieldBeanByName(fieldName);
                                insertLogSb.append(FormLogUtil
                                        .getFieldLogDesc(ffb, null, newSubBean
                                                .getFieldValue(fieldName), Enums.CapLogType.INSERT));
                            }
                            subLogSb.append(insertLogSb);
                        }
                    }
                }
                sb.append(subLogSb);
            }
        }
        return sb.toString();
    }

    /**
     * Builds one text block per row. The outer loop runs over fields and the inner loop over rows,
     * so each row's string gets its prefix the first time it is seen, then one description per
     * field in field order. Empty field or row lists yield empty text.
     */
    private String mergeSubBeanLog(FormBean fb, String subTableName,
                                   List<FormDataSubBean> subBeanList, Enums.CapLogType type,
                                   List<String> subLogFieldList) throws BusinessException {
        StringBuilder sb = new StringBuilder();
        // Keyed by the 0-based row index; the prefix shows the index plus one.
        Map<Integer, String> subLogMap = new HashMap<Integer, String>();
        for (String fieldName : subLogFieldList) {
            FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
            FormTableBean subTable = fb.getTableByTableName(subTableName);
            for (int k = 0; k < subBeanList.size(); k++) {
                FormDataSubBean subBean = subBeanList.get(k);
                String subLog = subLogMap.get(k);
                if (subLog == null) {
                    subLog = FormLogUtil.getSlaveLogPrefix(
                            subTable.getDisplay(), k + 1, type);
                }
                subLog += FormLogUtil.getFieldLogDesc(ffb, null, subBean
                        .getFieldValue(fieldName), type);
                subLogMap.put(k, subLog);
            }
        }
        // Row blocks are joined in the map's iteration order.
        for (Map.Entry<Integer, String> entry : subLogMap.entrySet()) {
            sb.append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Brings both values into the same shape before FormLogUtil builds the modification text, so
     * datetime and decimal values arrive at FormLogUtil in one form.
     */
    private String getFieldModifyLog(FormFieldBean ffb, Object beforeValue, Object afterValue) throws BusinessException {
        if (beforeValue != null && afterValue != null) {
            if (Enums.FieldType.getEnumByKey(ffb.getFieldType().toUpperCase()) == Enums.FieldType.DATETIME) {
                //只到分钟级比较
                if (beforeValue instanceof Date) {
                    String spDate = DateUtil
                            .formatDateTime((Date) beforeValue);
                    if (Strings.isNotBlank(spDate)) {
                        beforeValue = spDate;
                    }
                }
                beforeValue = beforeValue.toString().substring(0, 16);
                afterValue = afterValue.toString().substring(0, 16);
            } else if (Enums.FieldType.getEnumByKey(ffb.getFieldType().toUpperCase()) == Enums.FieldType.DECIMAL//金额走特殊格式化逻辑
                    && !ffb.getInputType().equals(
                    FormFieldComEnum.SELECT.getKey())
                    && !ffb.getInputType().equals(
                    FormFieldComEnum.RADIO.getKey())
                    && !ffb.getInputType().equals(
                    FormFieldComEnum.CHECKBOX.getKey())) {
                // Select, radio and checkbox decimals skip this formatting. An empty digit setting
                // means 0 places; a non-numeric one throws from parseInt.
                String digit = ffb.getDigitNum();
                int intDigit = 0;
                if (Strings.isNotEmpty(digit)) {
                    intDigit = Integer.parseInt(digit);
                }

                // Both values must parse as BigDecimal. The second format argument is "0" only
                // when the value text is exactly 0.0, and empty text otherwise.
                BigDecimal bd = new BigDecimal(beforeValue.toString());
                DecimalFormat decimalFmt = FormulaFunction.getDecimalFormat(
                        intDigit, "0.0".equals(beforeValue.toString()) ? "0" : "");
                beforeValue = decimalFmt.format(bd);

                bd = new BigDecimal(afterValue.toString());
                decimalFmt = FormulaFunction.getDecimalFormat(intDigit, "0.0".equals(afterValue.toString()) ? "0" : "");
                afterValue = decimalFmt.format(bd);

            }
            return FormLogUtil.getFieldLogDesc(ffb, beforeValue,
                    afterValue, Enums.CapLogType.MODIFY);
        }

        // If either value is null, both are passed on unchanged.
        return FormLogUtil.getFieldLogDesc(ffb, beforeValue, afterValue,
                Enums.CapLogType.MODIFY);
    }

    /**
     * Builds deletion text from the bind's log field list for every form type, unlike getDataLog.
     * Only master fields are logged, each with its old value and no new value; sub-table fields
     * are skipped.
     */
    @Override
    public String getDeleteLog(FormBean fb, FormDataMasterBean dataBean) throws BusinessException {
        List<String> logFieldList = fb.getBind().getLogFieldList();
        if (Strings.isEmpty(logFieldList)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String logField : logFieldList) {
            String fieldName;
            // A table.field name keeps only the part after the first dot.
            if (logField.contains(".")) {
                fieldName = logField.substring(logField.indexOf(".") + 1);
            } else {
                fieldName = logField;
            }
            FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
            if (ffb.isMasterField()) {
                sb.append(FormLogUtil.getFieldLogDesc(ffb, dataBean
                        .getFieldValue(fieldName), null, Enums.CapLogType.DELETE));

            }
        }
        return sb.toString();
    }

    /**
     * 设置 CapLogDAO capLogDAO
     * @param capLogDAO CapLogDAO
     */
    public void setCapLogDAO(CapLogDAO capLogDAO) {
        // Setter injection; the field stays null until wired.
        this.capLogDAO = capLogDAO;
    }

    /**
     * 设置org
     *
     * @param orgManager OrgManager
     */
    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

    /**
     * 设置 CAP4FormDataDAO cap4FormDataDAO
     *
     * @param cap4FormDataDAO CAP4FormDataDAO
     */
    public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
        this.cap4FormDataDAO = cap4FormDataDAO;
    }
}
