/*
 * Helps tune lookups on a form's unique-field groups. getIndexColumInUniqueByFormId reports which
 * unique fields already have an index on their table. createIndexInUniqueByFormId picks, in each
 * unique group, the field with the most distinct values and creates a column index on it. Both
 * methods load the form through the cap4FormManager bean, which is fetched once when the class
 * loads, and each opens one JDBCAgent that is closed in finally.
 */
package com.rentedex.cap4.form.util;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTableIndexBean;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.Strings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * 表单性能调优工具类
 *
 */
public class PerfUtil {

    private static final Log LOGGER = CtpLogFactory.getLog(PerfUtil.class);

    /**
     * Resolved during class initialization, so the bean must be available in AppContext before
     * PerfUtil is first used.
     */
    private static CAP4FormManager cap4FormManager = (CAP4FormManager) AppContext.getBean("cap4FormManager");

    public static List<String> getIndexColumInUniqueByFormId(long formId) {
        // The set removes fields repeated across unique groups, so the order of the returned list
        // is unspecified.
        Set<String> fieldSet = new HashSet<String>();
        // An unknown form id yields an empty list.
        FormBean formBean = cap4FormManager.getForm(formId, false);
        if (formBean != null) {
            FormTableIndexBean formTableIndexBean = new FormTableIndexBean();
            JDBCAgent jdbc = new JDBCAgent();
            try {
                for (List<String> fieldStrs : formBean.getUniqueFieldList()) {
                    for (String fieldStr : fieldStrs) {
                        FormTableBean formTableBean = formBean.getFormTableBeanByFieldName(fieldStr);
                        String tableName = formTableBean.getTableName();
                        // The field name is used as the column name for the index check.
                        if(formTableIndexBean.checkIndex(jdbc, tableName, fieldStr)){
                            fieldSet.add(fieldStr);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception stops the scan and is logged, and the fields found so far are
                // still returned.
                LOGGER.error(e.getMessage(), e);
            } finally {
                jdbc.close();
            }
        }
        return new ArrayList<String>(fieldSet);
    }

    public static void createIndexInUniqueByFormId(long formId) throws BusinessException{
        FormBean formBean = cap4FormManager.getForm(formId, false);
        if (formBean != null) {
            JDBCAgent jdbcAgent = new JDBCAgent();
            try {
                FormTableIndexBean formTableIndexBean = new FormTableIndexBean();
                for (List<String> fieldStrs : formBean.getUniqueFieldList()) {
                    // These track the best field of the current group; an empty group, or one
                    // where every count is zero, leaves resultFieldStr empty and no index is
                    // created.
                    String resultFieldStr = "";
                    int resultFieldValueCount = 0;
                    String resultTableName = "";
                    for (String fieldStr : fieldStrs) {
                        FormTableBean formTableBean = formBean.getFormTableBeanByFieldName(fieldStr);
                        String tableName = formTableBean.getTableName();
                        try {
                            // Counts the distinct values of the column. Example: counts of 3 for
                            // field a and 10 for field b pick b; on a tie the earlier field is
                            // kept, because the test is strictly greater.
                            jdbcAgent.execute("select count(1) from (select distinct( "+fieldStr+" ) from "+tableName+" ) a");
                            jdbcAgent.getQueryResult().next();
                            int fieldValueCount = jdbcAgent.getQueryResult().getInt(1);
                            if(fieldValueCount>resultFieldValueCount){
                                resultFieldValueCount = fieldValueCount;
                                resultFieldStr = fieldStr;
                                resultTableName = tableName;
                            }
                        } catch (SQLException e) {
                            // An SQL failure aborts the whole run with a BusinessException, and
                            // indexes already created for earlier groups stay in place.
                            throw new BusinessException("检查字段值分布性异常",e); 
                        }
                    }
                    if(Strings.isNotEmpty(resultFieldStr))
                        try {
                            // Runs the SQL that createColumnIndexSql builds for the chosen table
                            // and column.
                            jdbcAgent.execute(formTableIndexBean.createColumnIndexSql(resultTableName,resultFieldStr));
                        } catch (SQLException e) {
                            throw new BusinessException("创建字段索引异常",e); 
                        }
                }
            } finally {
                jdbcAgent.close();
            }
        }
    }

    public static void main(String[] args) {

    }

}
