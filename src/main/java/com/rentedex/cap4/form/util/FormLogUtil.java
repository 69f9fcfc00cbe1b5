/*
 * Builds the Chinese-language audit text for form data changes. Lock and unlock entries go through
 * getLogForLockorUnlock, which picks the verb from the data state. Field changes go through
 * getFieldLogDesc: attachment, text-area and custom-control fields get a short "content" form, and
 * all other fields get a detailed before/after form. getSlaveLogPrefix supplies a prefix for a
 * detail-table row, and getLogForBatchOperation formats a batch summary that names the current
 * user. Every piece is concatenated from the string constants, each field segment ends with "; ",
 * and the class keeps no mutable state.
 */
package com.rentedex.cap4.form.util;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import org.apache.commons.logging.Log;

/**
 * 日志工具类
 */
public class FormLogUtil {
    /**
     * Used only by getDisplayValue, to record a failed display conversion.
     */
    private static final Log LOGGER = CtpLogFactory.getLog(FormLogUtil.class);
    
    private static final String LOCK = "锁定";
    private static final String UNLOCK = "解锁";
    private static final String DATA = "的数据";
    private static final String QUOTES = "\"";
    private static final String AS = "：";
    private static final String COLON = "; ";
    private static final String COMMA = ", ";
    private static final String CONTENT = "的内容";
    private static final String TAKE = "将 ";
    private static final String FROM = " 由 ";
    private static final String BY = " 为 ";
    private static final String CHANGETO = " 改为 ";
    private static final String CHOOSED = "勾选";
    private static final String UNCHOOSED = "未勾选";
    private static final String SALVEROW = "明细表";
    private static final String POSITION = "第 ";
    private static final String ROW = " 行";
    
    /**
     * The five %s placeholders are filled in order by user name, table name, operation name,
     * success count and failure count; %s prints the int counts as plain numbers.
     */
    private static final String BATCH_OPERATION_TEMPLATE_MASTER = "%s在《%s》中%s成功了%s条数据,失败了%s条数据";
    
    /**
     * 锁定或解锁日志
     * @param fb 表单
     * @param ffb 字段
     * @param value 字段值
     * @param state 数据状态
     * @return String 日志描述
     */
    public static String getLogForLockorUnlock(FormBean fb, FormFieldBean ffb, Object value, int state) {
        // Only the UNFLOW_LOCKED state produces lock text; every other state value, including an
        // unknown one, produces unlock text.
        if(state == Enums.FormDataStateEnum.UNFLOW_LOCKED.getKey()){
            return getLogForLock(fb, ffb, value);
        } else {
            return getLogForUnLock(fb, ffb, value);
        }
    }
    
    /**
     * 锁定日志
     * @param fb 表单
     * @param ffb 字段
     * @param value 字段值
     * @return String 日志描述
     */
    private static String getLogForLock(FormBean fb, FormFieldBean ffb, Object value) {
        // A null value becomes an empty quoted string, and fb is not read. Example: display
        // "Amount" with value 5 gives 锁定"Amount"："5"的数据; .
        String log = LOCK + QUOTES + ffb.getDisplay() + QUOTES + AS + QUOTES + (value == null ? "" : value.toString()) + QUOTES + DATA + COLON;
        // For these types the string built above is discarded, so the value never reaches the log.
        if (ffb.isAttachment() || ffb.getInputTypeEnum() == FormFieldComEnum.TEXTAREA) {
            //如果是附件、文本域，那么日志只显示：<修改操作>"<字段名>"的内容;
            log = LOCK + QUOTES + ffb.getDisplay() + QUOTES + CONTENT + COLON;
        }
        return log;
    }
    
    /**
     * 解锁日志
     * @param fb 表单
     * @param ffb 字段
     * @param value 字段值
     * @return String 日志描述
     */
    private static String getLogForUnLock(FormBean fb, FormFieldBean ffb, Object value) {
        // Mirrors getLogForLock with the unlock verb, with the same null handling and the same
        // short form for attachment and text-area fields.
        String log = UNLOCK + QUOTES + ffb.getDisplay() + QUOTES + AS + QUOTES + (value == null ? "" : value.toString()) + QUOTES + DATA + COLON;
        if (ffb.isAttachment() || ffb.getInputTypeEnum() == FormFieldComEnum.TEXTAREA) {
            //如果是附件、文本域，那么日志只显示：<修改操作>"<字段名>"的内容;
            log = UNLOCK + QUOTES + ffb.getDisplay() + QUOTES + CONTENT + COLON;
        }
        return log;
    }
    
    /**
     * 获取明细表日志描述前缀
     * @param subTable 明细表名
     * @param lineNum 行号
     * @param type 日志类型
     * @return String 日志描述
     */
    public static String getSlaveLogPrefix(String subTable, int lineNum, Enums.CapLogType type){
        // Stays empty for any type other than INSERT, MODIFY or DELETE, so callers get "" rather
        // than null.
        String prefix = "";
        switch (type) {
        case INSERT:
            // Example: INSERT with table "Items" and lineNum 3 gives the insert text followed by
            // 明细表《Items》第 3 行, . lineNum is printed as given, with no offset.
            prefix = Enums.CapLogType.INSERT.getText() + SALVEROW + "《" + subTable + "》" + POSITION + lineNum + ROW + COMMA;
            break;
        case MODIFY:
            prefix = Enums.CapLogType.MODIFY.getText() + SALVEROW + "《" + subTable + "》" + POSITION + lineNum + ROW + COMMA;
            break;
        case DELETE:
            prefix = Enums.CapLogType.DELETE.getText() + SALVEROW + "《" + subTable + "》" + POSITION + lineNum + ROW + COMMA;
            break;
        default:
            break;
        }
        return prefix;
    }

    
    /**
     * 获取字段描述
     * @param ffb
     * @param beforeValue
     * @param afterValue
     * @param type
     * @return String 日志描述
     */
    public static String getFieldLogDesc(FormFieldBean ffb, Object beforeValue, Object afterValue, Enums.CapLogType type){
        // Custom controls also take the short form here, whereas the lock and unlock methods check
        // only attachment and text area.
        if (ffb.isAttachment() || ffb.getInputTypeEnum() == FormFieldComEnum.TEXTAREA || ffb.isCustomerCtrl()) {
            //附件、文本域或自定控件只显示内容
            return getSpecialFieldLog(ffb, type);
        } else {
            //其他显示详细
            return getFieldDetailLog(ffb, beforeValue, afterValue, type);
        }

    }
    
    /**
     * 获取特殊字段类型的日志
     * @param ffb
     * @param type
     * @return String 日志描述
     */
    private static String getSpecialFieldLog(FormFieldBean ffb, Enums.CapLogType type){
        // The verb comes from type.getText(), and no value is included.
        return type.getText() + QUOTES + ffb.getDisplay() + QUOTES + CONTENT + COLON;
    }
    
    
    /**
     * 获取字段详细描述
     * @param ffb
     * @param beforeValue
     * @param afterValue
     * @param type
     * @return String 日志描述
     */
    private static String getFieldDetailLog(FormFieldBean ffb, Object beforeValue, Object afterValue, Enums.CapLogType type){
        // Returns "" for an unchanged MODIFY and for any other type, so callers must treat "" as
        // nothing to record.
        String detailLog = "";
        switch (type) {
        // For checkboxes, only the string "1" counts as checked; anything else, including null
        // (which String.valueOf turns into "null"), prints as unchecked.
        case INSERT:
            //<修改操作>"<字段名>" 为 "<字段值>"；
            if (ffb.getInputTypeEnum() == FormFieldComEnum.CHECKBOX) {
                //复选框只显示是否勾选即可
                detailLog = QUOTES + ffb.getDisplay() + QUOTES + BY + QUOTES + ("1".equals(String.valueOf(afterValue)) ? CHOOSED : UNCHOOSED) + QUOTES + COLON;
            } else {
                // A null afterValue prints "" without calling getDisplayValue; any other value is
                // converted to its display text.
                detailLog = QUOTES + ffb.getDisplay() + QUOTES + BY + QUOTES + (afterValue == null ? "" : getDisplayValue(ffb, afterValue)) + QUOTES + COLON;
            }
            break;
        // Values are compared through String.valueOf, so 1 and "1" count as unchanged, as do two
        // nulls.
        case MODIFY:
            //数据没有改变就不需要记录日志
            if(!String.valueOf(beforeValue).equals(String.valueOf(afterValue))){
                //<修改操作>"<字段名>" 由 "<字段值(修改前)>" 改为 "<字段值（修改后）>"；
                if (ffb.getInputTypeEnum() == FormFieldComEnum.CHECKBOX) {
                    //复选框只显示是否勾选即可
                    detailLog = TAKE + QUOTES + ffb.getDisplay() + QUOTES + FROM + QUOTES + ("1".equals(String.valueOf(beforeValue)) ? CHOOSED : UNCHOOSED) + QUOTES + CHANGETO + QUOTES + ("1".equals(String.valueOf(afterValue)) ? CHOOSED : UNCHOOSED) + QUOTES + COLON;
                } else {
                    // Example: field "Name" changed from "A" to "B" gives 将 "Name" 由 "A" 改为 "B"; .
                    detailLog = TAKE + QUOTES + ffb.getDisplay() + QUOTES + FROM + QUOTES + (beforeValue == null ? "" : getDisplayValue(ffb, beforeValue)) + QUOTES + CHANGETO + QUOTES + (afterValue == null ? "" : getDisplayValue(ffb, afterValue))  + QUOTES + COLON;
                }
            }
            break;
        // DELETE reports beforeValue where INSERT reports afterValue; the wording is otherwise the
        // same.
        case DELETE:
            //<修改操作>"<字段名>" 为 "<字段值>"；
            if (ffb.getInputTypeEnum() == FormFieldComEnum.CHECKBOX) {
                //复选框只显示是否勾选即可
                detailLog = QUOTES + ffb.getDisplay() + QUOTES + BY + QUOTES + ("1".equals(String.valueOf(beforeValue)) ? CHOOSED : UNCHOOSED) + QUOTES + COLON;
            } else {
                detailLog = QUOTES + ffb.getDisplay() + QUOTES + BY + QUOTES + (beforeValue == null ? "" : getDisplayValue(ffb, beforeValue)) + QUOTES + COLON;
            }
            break;
        default:
            break;
        }
        return detailLog;
    }
    
    /**
     * 获取字段显示值
     * @param ffb 字段
     * @param value 值
     * @return 显示值，出错时为空串
     */
    private static Object getDisplayValue(FormFieldBean ffb, Object value){
        try {
            // Element [1] of the array returned by the field's getDisplayValue is taken as the
            // display text.
            return ffb.getDisplayValue(value, false)[1];
        } catch (NumberFormatException e1) {
            LOGGER.error(e1.getMessage(), e1);
        } catch (BusinessException e) {
            LOGGER.error(e.getMessage(), e);
        }
        // Reached only after a NumberFormatException or BusinessException has been logged; any
        // other exception propagates to the caller.
        return "";
    }
    
    public static String getLogForBatchOperation(String masterTableName,String operationName,int successNum,int errorNum){
        // currentUserName() is read at call time, so the text names the user of the calling
        // context.
        return String.format(BATCH_OPERATION_TEMPLATE_MASTER, AppContext.currentUserName(),masterTableName,operationName,successNum,errorNum);
    }
}
