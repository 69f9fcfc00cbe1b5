/*
 * Builds DataRecord sheet descriptions for Excel export and template download from form field
 * lists and from row data held as lists of strings. exportExcel is the main path. It turns the
 * master rows into one sheet through exportOneSheetForExcel, then gathers each slave table's rows
 * in master-id order into further sheets, splitting any slave sheet larger than MAX_ROWS. When a
 * form has several tables, every sheet gets a leading "$" column that carries the logical master
 * ID so the sheets can be related again. The template and log methods set only headers, title and
 * sheet name, plus plain cells for the log rows.
 */
package com.rentedex.cap4.form.util;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.excel.DataRecord;
import com.rentedex.ctp.common.excel.DataRow;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryUtil {

    /**
     * Upper limit of slave rows placed on one sheet; a larger slave table is spread over several
     * sheets whose names carry a _n suffix.
     */
    private static final int MAX_ROWS = 65533;


    /**
     * 导出Form Excel模板
     *
     * @param formName
     * @param titleName
     * @param dataColumLists
     * @return
     * @throws BusinessException
     */
    public static DataRecord[] exportFormForExcelTemplate(String formName, String titleName, List<List<FormFieldBean>> dataColumLists)
            throws BusinessException {

        // More than one column list means a master table plus slave tables, and that is what adds
        // the "$" column to every sheet.
        int tableCount = dataColumLists.size();

        List<DataRecord> dataRecords = new ArrayList<DataRecord>();

        for (int i = 0; i < dataColumLists.size(); i++) {

            List<FormFieldBean> dataColumList = dataColumLists.get(i);
            DataRecord dataRecord = new DataRecord();
            // With two tables and three fields, len becomes 4 and the headers are "$" followed by
            // the three display names.
            int len = dataColumList.size();
            //加一列主表ID
            if (tableCount > 1)
                len++;
            String[] columnName = new String[len];
            int index = 0;
            //第一列设置为主表ID
            if (tableCount > 1) {
                columnName[0] = "$";
                index = 1;
            }

            String colName = null;
            for (FormFieldBean queryColum : dataColumList) {
                colName = queryColum.getDisplay();
                columnName[index++] = colName;
            }
            dataRecord.setColumnName(columnName);
            dataRecord.setTitle(titleName);

            // The first list is the master table and takes the title as its sheet name; later
            // lists become group1, group2 and so on, matching the names exportExcel gives slave
            // sheets.
            if (i == 0) {
                dataRecord.setSheetName(titleName);
            } else {
                dataRecord.setSheetName("group" + i);
            }
            dataRecords.add(dataRecord);
        }

        return dataRecords.toArray(new DataRecord[0]);
    }

    /**
     * 导出Form Excel
     *
     * @param formBean
     * @param titleName
     * @param dataColumList
     * @param displayConditions
     * @param masterDataList
     * @param slaveDataList
     * @param ids
     * @return
     * @throws BusinessException
     */
    public static DataRecord[] exportExcel(FormBean formBean, String titleName, List<List<FormFieldBean>> dataColumList,
                                           Map<String, String> displayConditions, List<List<String>> masterDataList,
                                           List<Map<Long, List<List<String>>>> slaveDataList, List<Long> ids)
            throws BusinessException {
        // Only the length of this array is used below, as the number of column lists that drives
        // the empty-slave loop.
        DataRecord[] dataRecord = new DataRecord[dataColumList.size()];
        // This bean is used only for splitList, when a slave sheet exceeds MAX_ROWS.
        CAP4FormCacheManager cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
        List<DataRecord> resultList = new ArrayList<DataRecord>();
        boolean includeSlave = false;

        // Any slave column list makes the master sheet carry the leading "$" ID column as well.
        if (dataColumList.size() > 1) {
            includeSlave = true;
        }
        //主表
        resultList.add(exportOneSheetForExcel(formBean, titleName, dataColumList.get(0), displayConditions, masterDataList, includeSlave, null));
        //从表
        if (slaveDataList != null) {

            // One buffer is reused for every slave table's rows. exportOneSheetForExcel copies the
            // rows into DataRow objects during the call, so clearing the buffer for the next table
            // does not alter sheets already added.
            List<List<String>> slaveDataOneSheetList = new ArrayList<List<String>>();
            // When the slave data list is present but empty, a header-only sheet is still added
            // for every slave column list, named group1, group2 and so on.
            if (Strings.isEmpty(slaveDataList)) {
                for (int i = 1; i < dataRecord.length; i++) {//循环每个从表

                    resultList.add(exportOneSheetForExcel(formBean, titleName, dataColumList.get(i), null, slaveDataOneSheetList, true, "group" + i));
                }
            }

            // Slave map i belongs to column list i + 1, because list 0 holds the master columns.
            for (int i = 0; i < slaveDataList.size(); i++) {//循环每个从表

                slaveDataOneSheetList.clear();

                Map<Long, List<List<String>>> slaveDataMap = slaveDataList.get(i);//一个从表所有数据

                // Rows are appended in the order of the master ids, so each master's slave rows
                // stay together; an id with no entry in the map adds nothing.
                for (Long id : ids) {//循环每个主表

                    List<List<String>> tempList = slaveDataMap.get(id);
                    if (tempList != null) {
                        slaveDataOneSheetList.addAll(tempList);
                    }
                }
                // With more than MAX_ROWS rows, the buffer goes to splitList with MAX_ROWS as the
                // chunk size and each returned part becomes its own sheet, for example group2_1
                // and group2_2 for the second slave table.
                if (slaveDataOneSheetList.size() > MAX_ROWS) {
                    List<List<String>>[] multiList = cap4FormCacheManager.splitList(slaveDataOneSheetList, MAX_ROWS);
                    int index = 0;
                    for (List<List<String>> list : multiList) {
                        index++;
                        resultList.add(exportOneSheetForExcel(formBean, titleName, dataColumList.get(i + 1), null, list, true, "group" + (i + 1) + "_" + index));
                    }
                } else {
                    // Slave sheets get no display conditions, so only the master sheet carries the
                    // subtitle block.
                    resultList.add(exportOneSheetForExcel(formBean, titleName, dataColumList.get(i + 1), null, slaveDataOneSheetList, true, "group" + (i + 1)));
                }

            }
        }

        return resultList.toArray(new DataRecord[0]);

    }

    /**
     * 导出一个 Excel Sheet
     *
     * @param formBean
     * @param titleName
     * @param dataColumList
     * @param displayConditions
     * @param resultDatas
     * @param includeSlave
     * @param sheetName
     * @return
     * @throws BusinessException
     */
    public static DataRecord exportOneSheetForExcel(FormBean formBean, String titleName, List<FormFieldBean> dataColumList,
                                                    Map<String, String> displayConditions, List<List<String>> resultDatas
            , boolean includeSlave, String sheetName)
            throws BusinessException {
        // Builds one sheet in this order: an optional subtitle from the display conditions, one
        // DataRow per result row with cell types taken from the matching field, then the header
        // names, title and sheet name.
        DataRecord dataRecord = new DataRecord();
        int index = 0;

        String formName = formBean.getFormName();

        // 获取查询条件，每行显示3个
        if (displayConditions != null) {
            // The subtitle starts with the form name and today's date, then lists the conditions
            // as key:value pairs three per line, each pair followed by eight spaces; with five
            // conditions, a line break comes before the fourth.
            StringBuilder subTitle = new StringBuilder();
            subTitle.append("表单名").append(":").append(formName).append("\r\n");
            subTitle.append("导出日期").append(":").append(DateUtil.getDate("yyyy-MM-dd")).append("\r\n\r\n");
            for (Map.Entry<String, String> entry : displayConditions.entrySet()) {
                if ((index % 3 == 0) && (index != 0))
                    subTitle.append("\r\n");
                subTitle.append(entry.getKey()).append(":").append(entry.getValue()).append("        ");
                index++;
            }
            if (subTitle.length() > 0)
                dataRecord.setSubTitle(subTitle.toString());
        }

        // 查询数据
        if (resultDatas != null) {
            int rowLen = resultDatas.size();
            DataRow row = null;
            DataRow datarow[] = new DataRow[rowLen];
            for (int i = 0; i < resultDatas.size(); i++) {
                row = new DataRow();
                List<String> datas = resultDatas.get(i);
                // k is how many leading cells a row has beyond the field count. With a 4-cell row
                // and 3 fields, k is 1, so cell j uses field j - 1 and cell 0 is the logical
                // master ID.
                int k = datas.size() - dataColumList.size();
                for (int j = 0; j < datas.size(); j++) {
                    String data = datas.get(j);
                    // For multi-table forms the first cell is the logical master ID and is written
                    // with type 1; every other cell takes the Excel type that FormUtil derives
                    // from its field.
                    if (formBean.getTableList().size() > 1) {
                        //第一个是其逻辑主表ID
                        if (j != 0)
                            row.addDataCell(data, FormUtil.toExcelFieldType(dataColumList.get(j - k)));
                        else
                            row.addDataCell(data, 1);
                    } else {
                        // Single-table forms have no ID cell, so cell j maps directly to field j.
                        row.addDataCell(data, FormUtil.toExcelFieldType(dataColumList.get(j)));
                    }
                }
                datarow[i] = row;
            }
            dataRecord.addDataRow(datarow);
        }
        //列名
        int colLen = dataColumList.size();
        //多个sheet时，在前面再加一列，保存逻辑表ID用于处理主从关系
        if (includeSlave)
            colLen++;

        // One extra header slot is reserved for the "$" ID column when includeSlave is set.
        String[] columnName = new String[colLen];
        index = 0;
        String colName = null;
        //第一列设置为主表ID

        if (includeSlave) {
            columnName[0] = "$";
            index = 1;
        }

        for (FormFieldBean queryColum : dataColumList) {
            // Constant fields take their header text from Enums.MasterTableField, looked up by
            // field name; all other fields use their display name.
            if (queryColum.isConstantField()) {
                colName = Enums.MasterTableField.getEnumByKey(queryColum.getName()).getText();
            } else {
                colName = queryColum.getDisplay();
            }
            columnName[index++] = colName;
        }
        dataRecord.setColumnName(columnName);
        dataRecord.setTitle(titleName);
        // A blank or null sheetName means the sheet is named after the title, which is what
        // happens for the master sheet.
        if (Strings.isNotBlank(sheetName))
            dataRecord.setSheetName(sheetName);
        else
            dataRecord.setSheetName(titleName);
        return dataRecord;
    }

    /**
     * Builds a single log sheet in which every cell is written with type 1 and the headers are the
     * given strings in order; titleName serves as both the title and the sheet name.
     */
    public static DataRecord exportLogForExcelTemplate(String formName, String titleName, List<String> dataColumList,
                                                       Map<String, String> displayConditions, List<List<String>> resultDatas)
            throws BusinessException {

        DataRecord dataRecord = new DataRecord();

        int index = 0;

        // 查询数据
        if (resultDatas != null) {
            DataRow datarow[] = new DataRow[resultDatas.size()];
            DataRow row = new DataRow();
            for (int i = 0; i < resultDatas.size(); i++) {
                row = new DataRow();
                List<String> datas = resultDatas.get(i);
                for (String data : datas) {
                    row.addDataCell(data, 1);
                }
                datarow[i] = row;
            }
            dataRecord.addDataRow(datarow);
        }
        //列名
        String[] columnName = new String[dataColumList.size()];
        index = 0;
        String colName = null;
        for (String queryColum : dataColumList) {
            colName = queryColum;
            columnName[index++] = colName;
        }
        dataRecord.setColumnName(columnName);
        dataRecord.setTitle(titleName);
        dataRecord.setSheetName(titleName);
        return dataRecord;
    }

    /**
     * 模板下载
     *
     * @param titleName
     * @param dataColumList
     * @param displayConditions
     * @return
     * @throws BusinessException
     */
    public static DataRecord exportTemplate(String titleName, List<String> dataColumList,
                                            Map<String, String> displayConditions)
            throws BusinessException {

        // Produces a header-only sheet: no data rows, column names copied in list order, and the
        // title doubling as the sheet name.
        DataRecord dataRecord = new DataRecord();

        int index = 0;

        //列名
        String[] columnName = new String[dataColumList.size()];
        String colName = null;
        for (String queryColum : dataColumList) {
            colName = queryColum;
            columnName[index++] = colName;
        }
        dataRecord.setColumnName(columnName);
        dataRecord.setTitle(titleName);
        dataRecord.setSheetName(titleName);
        return dataRecord;
    }
}
