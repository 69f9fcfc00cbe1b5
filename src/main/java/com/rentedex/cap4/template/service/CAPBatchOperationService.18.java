package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.report.engine.api.ReportUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import org.apache.commons.logging.Log;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFName;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import www.seeyon.com.utils.UUIDUtil;

/**
 * Description : 批量操作服务
 */
public class CAPBatchOperationService extends AbstractCAPFormDataService {
    private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);

    private EnumManager enumManagerNew;

    /**
     * <p>导出空白模版</p>
     * @param formId String
     * @param bindAuthId String
     * @param fieldList List<String>
     * @param response HttpServletResponse
     * @return Map<String,String>
     */
    private Map<String, String> exportTemplateFile(String formId, String bindAuthId, List<String> fieldList,
                                                   HttpServletResponse response) {
        Map<String, String> result = new HashMap<>();
        List<Map<String, Object>> tableList = new ArrayList<>();
        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
        FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(bindAuthId);
        List<FormTableBean> formTableBeans = formBean.getTableList();

        // 过滤后的字段数量
        int titleColSize = fieldList.size();

        // 5.循环处理表
        for (FormTableBean formTableBean : formTableBeans) {
            Map<String, Object> tableMap = new HashMap<>();
            tableMap.put("tableName", formTableBean.getTableName());
            tableMap.put("display", formTableBean.getDisplay());
            tableMap.put("isMainTable", formTableBean.isMainTable());
            tableMap.put("tableName", formTableBean.getTableName());

            // 6.循环处理字段
            List<FormFieldBean> formFieldBeanList = new ArrayList<>();
            // Columns follow the order of fieldList, not the table's own field order. Every table
            // is scanned for every name, and a name missing from a table is skipped. titleColSize
            // is only reduced for fields that are found but rejected by checkField, so names found
            // in no table still widen the title.
            for (int i = 0, j = fieldList.size(); i < j; i++) {
                String fieldName = fieldList.get(i);
                FormFieldBean formFieldBean = formTableBean.getFieldBeanByName(fieldName);

                if (formFieldBean == null) {
                    continue;
                }

                // 将解析后的字段增加到列表中
                if (this.checkField(formFieldBean)) {
                    formFieldBeanList.add(formFieldBean);
                }
                else {
                    // 字段不需要的情况下，列的总数要减一
                    titleColSize--;
                }
            }
            tableMap.put("fieldList", formFieldBeanList);

            // 表没有字段，不显示在模板中
            if (formFieldBeanList.size() > 0) {
                // Only tables with at least one selected field are kept. That count decides the
                // layout below: more than one table means a three-row header.
                tableList.add(tableMap);
            }
        }

        // 7.根据排序列表生成Excel
        String bindAuthBeanName = formBindAuthBean.getName();
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
        try {
            // 7.1 生成单元格格式
            Map<String, CellStyle> hssfCellStyleMap = this.getCellStytle(xssfWorkbook);
            // Row 0 holds the title, merged across titleColSize columns. For example, 5 names with
            // 1 rejected merge columns 0 to 3.
            XSSFSheet firstSheet = xssfWorkbook.createSheet(getSheetName(bindAuthBeanName, null));
            Row firstRow = firstSheet.createRow(0);
            Cell firstCell = firstRow.createCell(0);
            firstCell.setCellValue(bindAuthBeanName);
            firstCell.setCellStyle(hssfCellStyleMap.get("titleStyle"));

            // 合并Excel标题单元格，只有一列的不用合并
            if (titleColSize > 1) {
                // The unsafe variant skips POI's overlap check. Regions here never overlap: the
                // title is row 0, main fields are rows 1 to 2 per column, and each subtable title
                // is its own span of row 1.
                firstSheet.addMergedRegionUnsafe(new CellRangeAddress(0, 0, 0, titleColSize - 1));
            }

            // 7.2 Sheet填充数据
            if (tableList.size() > 1) {
                // 包含子表的
                Integer subTableTitleStartCell = 0;
                // Row 1 holds the main-table field names and subtable titles. Row 2 holds the
                // subtable field names. Data entry starts at row 3.
                Row secondRow = firstSheet.createRow(1);
                Row thirdRow = firstSheet.createRow(2);
                for (Map<String, Object> tableInfo : tableList) {
                    List<FormFieldBean> formFieldBeans = (List<FormFieldBean>) tableInfo.get("fieldList");
                    if ((Boolean) tableInfo.get("isMainTable")) {
                        // Subtable columns begin after the main-table columns. This holds only if
                        // the main table comes before its subtables in getTableList.
                        subTableTitleStartCell = formFieldBeans.size();

                        // 主表的, 使用两行合并单元格展示
                        for (int i = 0; i < formFieldBeans.size(); i++) {
                            FormFieldBean formFieldBean = formFieldBeans.get(i);

                            Cell secondCell = secondRow.createCell(i);
                            secondCell.setCellValue(formFieldBean.getDisplay());
                            secondCell.setCellStyle(hssfCellStyleMap.get("fieldStyle"));

                            // 合并两个列号相同的第二、三行单元格
                            firstSheet.addMergedRegionUnsafe(new CellRangeAddress(1, 2, i, i));

                            // 设置单元格的下拉列表，下拉列仅限于选择枚举的字段
                            if (formFieldBean.isEnumField()) {
                                String[] enums = this.getFieldEnumArray(formFieldBean);
                                // Validation covers data rows 3 to 10000 of this column only.
                                this.setXSSFValidation(xssfWorkbook, firstSheet, enums, 3, 10000, i, i);
                            }
                            if (FormFieldComEnum.CHECKBOX.getKey().equals(formFieldBean.getInputType())) {
                                String[] enums = new String[]{CAPBusinessEnum.CheckBoxEnum.CHECK.getDisplay(),
                                        CAPBusinessEnum.CheckBoxEnum.UN_CHECK.getDisplay()};
                                this.setXSSFValidation(xssfWorkbook, firstSheet, enums, 3, 10000, i, i);
                            }
                        }
                    }
                    else {
                        if (!formFieldBeans.isEmpty()) {
                            // 子表的字段, 子表使用两行，字段名称展示在第三行，第一行标题为子表的名称
                            Cell subTableCell = secondRow.createCell(subTableTitleStartCell);
                            subTableCell.setCellValue((String) tableInfo.get("display"));
                            subTableCell.setCellStyle(hssfCellStyleMap.get("subTableTitleStyle"));

                            // Exclusive end of this subtable's columns. For example, start 3 with
                            // 2 fields gives 5, so the title merges columns 3 to 4 and the next
                            // subtable starts at 5.
                            Integer curretSubTableTitleLastCell = subTableTitleStartCell + formFieldBeans.size();
                            if (formFieldBeans.size() > 1) {
                                // 一个字段的，不用合并
                                firstSheet.addMergedRegionUnsafe(new CellRangeAddress(1, 1, subTableTitleStartCell, curretSubTableTitleLastCell - 1));
                            }

                            for (int i = 0; i < formFieldBeans.size(); i++) {
                                FormFieldBean formFieldBean = formFieldBeans.get(i);
                                Integer currentCell = subTableTitleStartCell + i;
                                Cell thirdCell = thirdRow.createCell(currentCell);
                                thirdCell.setCellValue(formFieldBean.getDisplay());
                                thirdCell.setCellStyle(hssfCellStyleMap.get("fieldStyle"));

                                // 设置单元格的下拉列表，下拉列仅限于选择枚举的字段
                                if (formFieldBean.isEnumField()) {
                                    String[] enums = this.getFieldEnumArray(formFieldBean);
                                    this.setXSSFValidation(xssfWorkbook, firstSheet, enums, 3, 10000, currentCell, currentCell);
                                }
                                if (FormFieldComEnum.CHECKBOX.getKey().equals(formFieldBean.getInputType())) {
                                    String[] enums = new String[]{CAPBusinessEnum.CheckBoxEnum.CHECK.getDisplay(),
                                            CAPBusinessEnum.CheckBoxEnum.UN_CHECK.getDisplay()};
                                    this.setXSSFValidation(xssfWorkbook, firstSheet, enums, 3, 10000, currentCell, currentCell);
                                }

                            }
                            // The next subtable continues from where this one ended.
                            subTableTitleStartCell = curretSubTableTitleLastCell;
                        }
                    }

                }
            }
            else {
                // 不包含子表的
                Row secondRow = firstSheet.createRow(1);
                // With a single table, the header is row 1 only and data starts at row 2, hence
                // firstRow 2 in the validations below.
                for (Map<String, Object> tableInfo : tableList) {
                    List<FormFieldBean> formFieldBeans = (List<FormFieldBean>) tableInfo.get("fieldList");
                    for (int i = 0; i < formFieldBeans.size(); i++) {
                        FormFieldBean formFieldBean = formFieldBeans.get(i);

                        Cell secondCell = secondRow.createCell(i);
                        secondCell.setCellValue(formFieldBean.getDisplay());
                        secondCell.setCellStyle(hssfCellStyleMap.get("fieldStyle"));

                        // 设置单元格的下拉列表，下拉列仅限于选择枚举的字段
                        if (formFieldBean.isEnumField()) {
                            String[] enums = this.getFieldEnumArray(formFieldBean);
                            this.setXSSFValidation(xssfWorkbook, firstSheet, enums, 2, 10000, i, i);
                        }
                        if (FormFieldComEnum.CHECKBOX.getKey().equals(formFieldBean.getInputType())) {
                            String[] enums = new String[]{CAPBusinessEnum.CheckBoxEnum.CHECK.getDisplay(),
                                    CAPBusinessEnum.CheckBoxEnum.UN_CHECK.getDisplay()};
                            this.setXSSFValidation(xssfWorkbook, firstSheet, enums, 2, 10000, i, i);
                        }
                    }
                }
            }

            // Without a response, the file details go into result instead of being streamed.
            if (response != null) {
                ReportUtil.downloadExcel(xssfWorkbook, formBean.getFormName(), response);
            }
            else {
                FileUtil.getExcelFileInfo(formBean.getFormName(), xssfWorkbook, result);
            }

        } catch (BusinessException e) {
            // On BusinessException nothing is downloaded or written, and the caller receives
            // result as it stood, possibly empty.
            LOGGER.error("exportTemplateFile.BusinessException bindAuthId=" + bindAuthId + ", fieldList=" + fieldList.toString(),
                    e);
        } finally {
            if (null != xssfWorkbook) {
                try {
                    // The workbook is closed on every path, including after a failed export.
                    xssfWorkbook.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }

        return result;

    }

    /**
     * 获取Workbook单元格样式
     * @param workbook Workbook
     * @return Map<String, CellStyle>
     */
    private Map<String, CellStyle> getCellStytle(Workbook workbook) {
        // Styles are created once per workbook and shared by key across all cells, rather than
        // created per cell.
        Map<String, CellStyle> hssfCellStyleMap = new HashMap<>();

        // 标题单元格样式(Excel标题)
        CellStyle titleCellStyle = workbook.createCellStyle();
        Font titleFont = workbook.createFont();
        titleFont.setBold(true);
        titleFont.setFontHeightInPoints((short) 14);
        titleCellStyle.setFont(titleFont);
        titleCellStyle.setAlignment(HorizontalAlignment.CENTER);
        titleCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        hssfCellStyleMap.put("titleStyle", titleCellStyle);

        // 字段单元格样式
        CellStyle fieldCellStyle = workbook.createCellStyle();
        Font fieldFont = workbook.createFont();
        fieldFont.setBold(true);
        fieldFont.setFontHeightInPoints((short) 10);
        fieldCellStyle.setFont(fieldFont);
        fieldCellStyle.setAlignment(HorizontalAlignment.CENTER);
        fieldCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        hssfCellStyleMap.put("fieldStyle", fieldCellStyle);

        // 字段单元格样式(红色字体)
        CellStyle redFieldCellStyle = workbook.createCellStyle();
        Font redFieldFont = workbook.createFont();
        redFieldFont.setBold(true);
        redFieldFont.setFontHeightInPoints((short) 10);
        redFieldFont.setColor(IndexedColors.RED.getIndex());
        redFieldCellStyle.setFont(redFieldFont);
        redFieldCellStyle.setAlignment(HorizontalAlignment.CENTER);
        redFieldCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        hssfCellStyleMap.put("redFieldStyle", redFieldCellStyle);

        // 子表单元格样式
        CellStyle subTableTitleCellStyle = workbook.createCellStyle();
        Font subTableTitleFont = workbook.createFont();
        subTableTitleFont.setBold(true);
        subTableTitleFont.setFontHeightInPoints((short) 12);
        subTableTitleCellStyle.setFont(subTableTitleFont);
        subTableTitleCellStyle.setAlignment(HorizontalAlignment.CENTER);
        subTableTitleCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        hssfCellStyleMap.put("subTableTitleStyle", subTableTitleCellStyle);

        // 备注单元格样式
        CellStyle remarksCellStyle = workbook.createCellStyle();
        Font remarksFont = workbook.createFont();
        remarksFont.setFontHeightInPoints((short) 10);
        remarksCellStyle.setFont(remarksFont);
        remarksCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        remarksCellStyle.setWrapText(true);
        hssfCellStyleMap.put("remarksStyle", remarksCellStyle);

        // 文本格式单元格样式
        CellStyle textCellStyle = workbook.createCellStyle();
        DataFormat format = workbook.createDataFormat();
        // "@" is Excel's text format.
        textCellStyle.setDataFormat(format.getFormat("@"));
        hssfCellStyleMap.put("textStyle", textCellStyle);

        return hssfCellStyleMap;
    }

    /**
     * Returns the active display values of the field's enumeration as dropdown options. It throws
     * BusinessException from the enum manager, which makes exportTemplateFile abandon the export.
     */
    private String[] getFieldEnumArray(FormFieldBean formFieldBean) throws BusinessException {
        Long enumId = formFieldBean.getEnumId();
        List<CtpEnumItem> ctpEnumItems = null;
        // Final-child fields offer only the leaf items; other fields offer the items at the
        // field's configured enum level.
        if (formFieldBean.getIsFinalChild()) {
            ctpEnumItems = enumManagerNew.getLastCtpEnumItem(enumId);
        } else {
            ctpEnumItems = enumManagerNew.getCtpEnumItem(enumId, formFieldBean.getEnumLevel());
        }
        // Keying by the show value drops duplicate labels but keeps first-seen order. For example,
        // items A, B, A give {A, B}.
        LinkedHashMap<String, String> emumMap = new LinkedHashMap<>(ctpEnumItems.size());
        for (CtpEnumItem ctpEnumItem : ctpEnumItems) {
            // Only items with state 1 become options.
            if (ctpEnumItem.getState() == 1) {
                emumMap.put(ctpEnumItem.getShowvalue(), ctpEnumItem.getShowvalue());
            }
        }
        return emumMap.values().toArray(new String[emumMap.size()]);
    }

    /**
     * Each call adds a new hidden sheet and a defined name holding one column's option list. A
     * template with several enum or checkbox columns therefore gets one hidden sheet per column.
     */
    private XSSFSheet setXSSFValidation(XSSFWorkbook xssfWorkbook, XSSFSheet xssfSheet, String[] textlist, int firstRow,
                                        int endRow, int firstCol, int endCol) {
        // The UUID keeps sheet and name unique across calls. The leading underscore keeps the
        // defined name from starting with a digit, which Excel does not allow.
        String hiddenSheetName = "_" + UUIDUtil.getUUIDLong();
        XSSFSheet hiddenSheet = xssfWorkbook.createSheet(hiddenSheetName);
        int length = textlist.length;
        // 在隐藏Sheet中输入下拉列表的值
        for (int i = 0; i < length; i++) {
            // Options start at zero-based row endRow, below the validated rows, in column endCol.
            hiddenSheet.createRow(endRow + i).createCell(endCol).setCellValue(textlist[i]);
        }
        XSSFName hiddenName = xssfWorkbook.createName();
        // The defined name shares the sheet name, so the list constraint can refer to it directly.
        hiddenName.setNameName(hiddenSheetName);
        // 名称管理器的公式，下面的数据有效性引用此名称
        hiddenName.setRefersToFormula(hiddenSheetName + "!A1:A" + (textlist.length + endRow));
        // With 3 options and endRow 10000, the range is A1:A10003. Its last three rows are
        // zero-based rows 10000 to 10002, which matches where the options land when endCol is 0.
        XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(xssfSheet);
        XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper
                .createFormulaListConstraint(hiddenSheetName);
        // 设置数据有效性加载在哪个单元格上。四个参数分别是：起始行、终止行、起始列、终止列
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow, endRow, firstCol, endCol);
        // Both row and column bounds are inclusive. A caller passing 3 and 10000 covers zero-based
        // rows 3 to 10000 of one column.
        XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
        validation.setSuppressDropDownArrow(true);
        // Typed values not in the list are rejected with an error dialog.
        validation.setShowErrorBox(true);
        // The sheet is looked up by name because it was appended after the main sheet and any
        // earlier hidden sheets.
        int currentSheetIndex = xssfWorkbook.getSheetIndex(hiddenSheetName);
        xssfWorkbook.setSheetHidden(currentSheetIndex, true);
        xssfSheet.addValidationData(validation);
        return xssfSheet;
    }

}
