package com.rentedex.cap4.form.modules.index;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * The text of a form record for the full-text index: for each field with a value, its name and
 * shown value ("display:value"), master fields first, then each sub row's fields.
 */
public class UnflowFormIndex {

    private static final Log LOGGER = CtpLogFactory.getLog(UnflowFormIndex.class);

    private CAP4FormDataDAO cap4FormDataDAO;

    /**
     * @param formBean the form
     * @param masterId the record (master row) id
     * @param summaryId the flow summary id (the record of a flow form), kept in the log only
     * @param fieldNames fields to take (all when empty)
     * @param separator text between fields (a new line when empty)
     * @return the record's text, empty when the record is not found
     */
    public String getFormContentFromDataBean(FormBean formBean, Long masterId, Long summaryId, String[] fieldNames,
            String separator) throws BusinessException {
        // With no form or no record id, the result is empty text and the database is not read.
        if (formBean == null || masterId == null) {
            return "";
        }
        FormDataMasterBean master;
        try {
            master = cap4FormDataDAO.selectDataByMasterId(masterId, formBean, null);
        } catch (SQLException e) {
            // A read failure is raised. A missing record, by contrast, is only logged and gives
            // empty text.
            throw new BusinessException("读取表单数据失败：" + masterId, e);
        }
        if (master == null) {
            LOGGER.info("索引的表单数据不存在：form " + formBean.getId() + " data " + masterId + " summary " + summaryId);
            return "";
        }
        // A null or empty separator falls back to a new line.
        String sep = Strings.isEmpty(separator) ? "\n" : separator;
        StringBuilder sb = new StringBuilder();
        FormTableBean masterTable = formBean.getMasterTableBean();
        if (masterTable != null) {
            appendRow(sb, masterTable.getFields(), master, fieldNames, sep);
        }
        // Sub tables are taken in the form's order. A table with no rows loaded for this record is
        // skipped.
        for (FormTableBean sub : formBean.getSubTableBean()) {
            List<FormDataSubBean> rows = master.getSubData(sub.getTableName());
            if (rows == null) {
                continue;
            }
            for (FormDataSubBean row : rows) {
                appendRow(sb, sub.getFields(), row, fieldNames, sep);
            }
        }
        return sb.toString();
    }

    private void appendRow(StringBuilder sb, List<FormFieldBean> fields, com.rentedex.cap4.form.bean.FormDataBean row,
            String[] fieldNames, String sep) throws BusinessException {
        if (row == null || fields == null) {
            return;
        }
        for (FormFieldBean field : fields) {
            if (!wanted(field.getName(), fieldNames)) {
                continue;
            }
            Object value = row.getFieldValue(field.getName());
            // Blank raw values are skipped before the display value is asked for.
            if (value == null || Strings.isBlank(String.valueOf(value))) {
                continue;
            }
            Object[] shown = field.getDisplayValue(value, true, false);
            // Element 1 of the display result is used as the shown text. A null or shorter result
            // falls back to the raw value.
            Object text = shown != null && shown.length > 1 ? shown[1] : value;
            if (text == null || Strings.isBlank(String.valueOf(text))) {
                continue;
            }
            // The separator goes only between entries, joining master and sub rows alike. Example:
            // two master fields give "Name:Ann\nCity:Rome".
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(field.getDisplay()).append(":").append(text);
        }
    }

    /**
     * Null or empty names mean every field is taken. Matching ignores case, and null entries never
     * match.
     */
    private static boolean wanted(String name, String[] fieldNames) {
        if (fieldNames == null || fieldNames.length == 0) {
            return true;
        }
        for (String n : fieldNames) {
            if (n != null && n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
        this.cap4FormDataDAO = cap4FormDataDAO;
    }
}
