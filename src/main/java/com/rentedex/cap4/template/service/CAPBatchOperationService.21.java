package com.rentedex.cap4.template.service;

import com.rentedex.apps.index.api.IndexApi;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataCacheManager;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormLogUtil;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.cap4.task.TaskExecuteManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.content.mainbody.MainbodyManager;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.excel.FileToExcelManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.engin.base.serialNumber.SerialCalculateRecordDAO;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;

/**
 * 数据管理 批量操作服务类
 */
public class CAPBatchOperationService extends AbstractCAPFormDataService {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);

    private FileManager fileManager;

    private FileToExcelManager fileToExcelManager;

    private EnumManager enumManagerNew;

    private MainbodyManager ctpMainbodyManager;

    private CAP4FormTriggerManager cap4FormTriggerManager;

    private TaskExecuteManager taskExecuteManager;

    private SerialCalRecordManager serialCalRecordManager;

    private SerialCalculateRecordDAO serialCalculateRecordDAO;

    private CAPFormDataCacheManager capFormDataCacheManager;

    /**
     * 保存批量操作日志
     */
    private void saveBatchOperationLog(FormBean formBean, int successNum, int errorNum, Enums.CapLogType capLogType) throws BusinessException {
        String desc = FormLogUtil.getLogForBatchOperation(formBean.getFormName(), capLogType.getText(), successNum, errorNum);
        BizConfigBean bizConfigBean = this.businessManager4.findBizConfigByFormId(formBean.getId());
        // The business id and name stay null when the form is not bound to a business
        // configuration.
        Long bizId = bizConfigBean == null ? null : bizConfigBean.getId();
        String bizName = bizConfigBean == null ? null : bizConfigBean.getName();
        capRunningLogManager.saveRunningLog(bizId, bizName, formBean.getId(), formBean.getFormName(), 0L, capLogType.getKey(), desc,
                AppContext.currentUserId(), AppContext.currentUserId(), DateUtil.currentDate(), AppContext.currentAccountName(), AppContext.getRemoteAddr());
    }

    /**
     * 更新全文检索
     */
    private void updateFulltextRetrieval(List<String> masterDataIds) {
        if(AppContext.hasPlugin("index")) {
            IndexApi indexApi = (IndexApi) AppContext.getBean("indexApi");
            // The catch sits outside the loop, so the first failing id stops indexing of all later
            // ids. Ids must be numeric, or Long.valueOf throws NumberFormatException.
            try {
                for (String dateId : masterDataIds) {
                    indexApi.update(Long.valueOf(dateId),  ApplicationCategoryEnum.form.getKey());
                }
            } catch (BusinessException e) {
                LOGGER.error("updateIndexApi BusinessException",e);
            }
        }
    }

    /**
     * 清空临时表
     */
    public Map<String, Object> deleteTempData(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", "3000");
        result.put("message", "this option is success!");
        String formId = (String) params.get("formId");
        // A blank formId returns code 3001 without touching any file. Otherwise the result keeps
        // code 3000, even if the table deletion hit a SQLException.
        if (Strings.isBlank(formId)) {
            result.put("code", "3001");
            result.put("message", String.format("this param %s is null!", "formId"));
            return result;
        }
        deleteSqliteDbFile(formId);
        return result;
    }

    /**
     * The connection is closed in the finally block before the database file is deleted. A
     * SQLException is only logged, and deletion of the file is still attempted. The formId must
     * parse as a long, or a NumberFormatException propagates.
     */
    private void deleteSqliteDbFile(String formId) {
        FormBean formBean = this.cap4FormCacheManager.getForm(Long.parseLong(formId));
        String dbName = getDbName(formBean.getMasterTableBean().getTableName());
        Connection connection = null;
        try {
            connection = CAPSQLiteUtil.getConnection(dbName);
            deleteTable(formBean, connection);
        } catch (SQLException e) {
            LOGGER.error("deleteSqliteDbFile.SQLException formId=" + formId, e);
        } finally {
            CAPSQLiteUtil.closeConnection(connection);
        }
        CAPSQLiteUtil.deleteDbFile(dbName);
    }

    /**
     * A null or empty changedFields marks every field of every table as changed. Otherwise only
     * fields mapped to a non-null value are marked, and unmarked fields get no entry at all. Each
     * table's previous entry in changeTags is replaced.
     */
    private void setChangeFlag(Map<String, Map<String, Boolean>> changeTags,
                               List<FormTableBean> formTableBeans, Map<String, String> changedFields) {
        // 更新修改标识的值
        for (FormTableBean formTableBean : formTableBeans) {
            Map<String, Boolean> changeTag = new HashMap<String, Boolean>();
            changeTags.put(formTableBean.getTableName(), changeTag);
            List<String> fieldNames = formTableBean.getFieldNames();
            for (String fieldName : fieldNames) {
                if (changedFields == null || changedFields.isEmpty()) {
                    changeTag.put(fieldName, true);
                } else if (changedFields.get(fieldName) != null) {
                    changeTag.put(fieldName, true);
                }
            }
        }
    }

    /**
     * Returns false for a null field and for the listed input types, true for all others. The
     * input type must be non-null, because a switch on a null enum throws NullPointerException.
     */
    private boolean checkField(FormFieldBean formFieldBean) {
        boolean result = true;
        if (formFieldBean == null) {
            result = false;
        } else {
            FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
            switch (formFieldComEnum) {
                case CUSTOM_CONTROL:
                case MAP_MARKED:
                case MAP_LOCATE:
                case MAP_PHOTO:
                case EXTEND_DOCUMENT:
                case EXTEND_IMAGE:
                case EXTEND_ATTACHMENT:
                    // 处理意见
                case FLOWDEALOPITION:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * Same as checkField, except that LINE_NUMBER fields are also rejected.
     */
    private boolean checkSubField(FormFieldBean formFieldBean) {
        boolean result = true;
        if (formFieldBean == null) {
            result = false;
        } else {
            FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
            switch (formFieldComEnum) {
                case CUSTOM_CONTROL:
                case MAP_MARKED:
                case MAP_LOCATE:
                case MAP_PHOTO:
                case EXTEND_DOCUMENT:
                case EXTEND_IMAGE:
                case EXTEND_ATTACHMENT:
                    // 处理意见
                case FLOWDEALOPITION:
                    // 编号
                case LINE_NUMBER:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * This is a whitelist. Multi-value organisation fields and text areas are allowed only when
     * they are not long-text fields, and any type not listed is rejected.
     */
    private boolean checkExportSubField (FormFieldBean formFieldBean) {
        boolean result = true;
        if (formFieldBean == null) {
            result = false;
        } else {
            FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
            switch (formFieldComEnum) {
                //不需要特殊处理
                case EXTEND_DATE:
                case EXTEND_DATETIME:
                case TEXT:
                case RADIO:
                case SELECT:
                case IMAGE_SELECT:
                case IMAGE_RADIO:
                case EXTEND_MEMBER:
                case EXTEND_ACCOUNT:
                case EXTEND_DEPARTMENT:
                case EXTEND_POST:
                case EXTEND_LEVEL:
                case CHECKBOX:
                    result = true;
                    break;
                case EXTEND_MULTI_MEMBER:
                case EXTEND_MULTI_ACCOUNT:
                case EXTEND_MULTI_DEPARTMENT:
                case EXTEND_MULTI_POST:
                case EXTEND_MULTI_LEVEL:
                case TEXTAREA:
                    result = formFieldBean.isLongTextField() ? false : true;
                    break;
                default:
                    //其他的都不导出
                    result = false;
                    break;
            }
        }
        return result;
    }

    private String trim(String value) {
        if (value == null) {
            return "";
        } else {
            // 字符串长度
            int len = value.length();
            // 起始
            int st = 0;
            char[] val = value.toCharArray();
            // 去除空格
            while (((st < len) && (val[st] == ' '))
                    || ((st < len) && val[st] == '　')) {// 全角空格
                st++;
            }
            // When the whole string is spaces, st already equals len here, so this loop does not
            // run and the result is empty.
            while (((st < len) && (val[len - 1] == ' '))
                    || ((st < len) && val[len - 1] == '　')) {// 全角空格
                len--;
            }
            return (st > 0) || (len < value.length()) ? value.substring(st, len)
                    : value;
        }
    }


    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public void setFileToExcelManager(FileToExcelManager fileToExcelManager) {
        this.fileToExcelManager = fileToExcelManager;
    }

    public void setEnumManagerNew(EnumManager enumManagerNew) {
        this.enumManagerNew = enumManagerNew;
    }

    public void setCtpMainbodyManager(MainbodyManager ctpMainbodyManager) {
        this.ctpMainbodyManager = ctpMainbodyManager;
    }

    public void setCap4FormTriggerManager(CAP4FormTriggerManager cap4FormTriggerManager) {
        this.cap4FormTriggerManager = cap4FormTriggerManager;
    }

    public void setTaskExecuteManager(TaskExecuteManager taskExecuteManager) {
        this.taskExecuteManager = taskExecuteManager;
    }

    public void setSerialCalRecordManager(SerialCalRecordManager serialCalRecordManager) {
        this.serialCalRecordManager = serialCalRecordManager;
    }

    public void setSerialCalculateRecordDAO(SerialCalculateRecordDAO serialCalculateRecordDAO) {
        this.serialCalculateRecordDAO = serialCalculateRecordDAO;
    }

    public void setCapFormDataCacheManager(CAPFormDataCacheManager capFormDataCacheManager) {
        this.capFormDataCacheManager = capFormDataCacheManager;
    }
}
