package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.report.engine.api.ReportUtil;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import org.apache.commons.logging.Log;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class CAPBatchOperationService extends AbstractCAPFormDataService {

	private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);

	/**
	 * 导出Excel文件
	 * 
	 * @param excelFileName 文件名
	 * @param formId
	 * @param titleName sheet名称
	 * @param tableList 字段信息List
	 * @param totalFieldSize 合计字段总数量
	 * @param masterDatas 主表数据
	 * @param subDatas 子表数据
	 * @param hasErrorMessage 是否输出失败说明列
	 * @param response
	 * @throws BusinessException
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> exportExcelFile(String excelFileName, String formId, String titleName, List<Map<String, Object>> tableList,
			Integer totalFieldSize, List<Map<String, Object>> masterDatas, Map<String, Map<String, Object>> subDatas, Boolean hasErrorMessage,
			HttpServletResponse response) throws BusinessException {
		Map<String, String> result = new HashMap<>();
		// Throws NumberFormatException if formId is not numeric.
		FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
		// With sub tables, every table gets its own error column, so one column is added per
		// table. Otherwise only the main table has one. For example, 2 tables with 10 fields in
		// total give 12 columns.
		if (hasErrorMessage && subDatas != null) {
			totalFieldSize += tableList.size();
		} else if (hasErrorMessage && subDatas == null) {
			totalFieldSize += 1;
		}
		// Three rows are used for the title, the remarks and the field headers. Sub tables add a
		// second header row.
		int titleNum = 3;
		int dataNum = 0;
		// This one range object is reset before each merge and reused for all merged regions in
		// the sheet.
		CellRangeAddress cellRangeAddress = new CellRangeAddress(0, 0, 0, 0);
		// 判断存在子表的话，增加一行
		if (subDatas != null && !subDatas.isEmpty()) {
			titleNum += 1;
			for (Map.Entry<String, Map<String, Object>> entry : subDatas.entrySet()) {
				Map<String, Object> subTableDatas = entry.getValue();
				List<Object> dataList = (List<Object>) subTableDatas.get("dataList");
				dataNum = dataList.size() > dataNum ? dataList.size() : dataNum;
			}
			dataNum += masterDatas.size();
		}
		Map<Integer, Map<String, Object>> fieldDataCellStyle = new HashMap<>();
		int totalRowNum = titleNum + dataNum;
		// A window of -1 keeps every row in memory instead of flushing old rows to disk. Sub table
		// rows are written later into rows created by the master pass, and getRow could not return
		// them once they were flushed.
		SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook(-1);
		// 存放所有需用到的cellStyle
		Map<String, CellStyle> cellStyleMap = getCellStytle(sxssfWorkbook);
		// 通过SXSSFWorkbook创建Sheet页对象
		SXSSFSheet firstSheet = sxssfWorkbook.createSheet(getSheetName(titleName, null));
		// 1.创建标题
		Row firstRow = firstSheet.createRow(0);
		Cell firstCell = firstRow.createCell(0);
		firstCell.setCellValue(titleName);
		firstCell.setCellStyle(cellStyleMap.get("titleStyle"));
		if (totalFieldSize > 1) {
			// 标题单元格合并至最后一列
			cellRangeAddress.setLastColumn(totalFieldSize - 1);
			// The unsafe variant skips the overlap check, so every merged range added here must
			// not overlap another one. A merge also needs at least two cells, which is why each
			// merge is guarded by a size check.
			firstSheet.addMergedRegionUnsafe(cellRangeAddress);
		}
		// 2.创建备注
		SXSSFRow secondRow = firstSheet.createRow(1);
		// Leaves room for the two remark lines that are separated by the carriage return.
		secondRow.setHeightInPoints(30.0F);
		SXSSFCell secondCell = secondRow.createCell(0);
		String formName = formBean.getFormName();
		String exportDate = DateUtil.format(new Date(), "yyyy-MM-dd");
		String remarks = String.format("表单名：%s\r操作时间：%s", formName, exportDate);
		secondCell.setCellValue(new XSSFRichTextString(remarks));
		secondCell.setCellStyle(cellStyleMap.get("remarksStyle"));
		if (totalFieldSize > 1) {
			setCellRangeAddress(cellRangeAddress, 1, 1, 0, totalFieldSize - 1);
			firstSheet.addMergedRegionUnsafe(cellRangeAddress);
		}
		// 判断是否含有子表
		if (tableList.size() > 1) {
			Integer subTableTitleStartCell = 0;
			SXSSFRow thirdRow = firstSheet.createRow(2);
			SXSSFRow fourthRow = firstSheet.createRow(3);
			for (Map<String, Object> tableInfo : tableList) {
				List<FormFieldBean> fieldList = (List<FormFieldBean>) tableInfo.get("fieldList");
				if ((Boolean) tableInfo.get("isMainTable")) {
					// Sub table headers begin right after the main fields and, if present, the
					// error column.
					subTableTitleStartCell = hasErrorMessage ? fieldList.size() + 1 : fieldList.size();
					for (int i = 0; i < fieldList.size(); i++) {
						FormFieldBean formFieldBean = fieldList.get(i);
						// 当前列的样式
						setFieldDataCellStyle(fieldDataCellStyle, i, formFieldBean);
						SXSSFCell thirdCell = thirdRow.createCell(i);
						thirdCell.setCellValue(formFieldBean.getDisplay());
						thirdCell.setCellStyle(cellStyleMap.get("fieldStyle"));
						// Main headers span both header rows so they line up with the two-row sub
						// table headers.
						setCellRangeAddress(cellRangeAddress, 2, 3, i, i);
						firstSheet.addMergedRegionUnsafe(cellRangeAddress);
					}
					if (hasErrorMessage) {
						SXSSFCell thirdCell = thirdRow.createCell(fieldList.size());
						thirdCell.setCellValue("失败说明");
						thirdCell.setCellStyle(cellStyleMap.get("redFieldStyle"));
						setCellRangeAddress(cellRangeAddress, 2, 3, fieldList.size(), fieldList.size());
						firstSheet.addMergedRegionUnsafe(cellRangeAddress);
					}
				} else {
					SXSSFCell subTableCell = thirdRow.createCell(subTableTitleStartCell);
					subTableCell.setCellValue((String) tableInfo.get("display"));
					subTableCell.setCellStyle(cellStyleMap.get("subTableTitleStyle"));
					// This value is exclusive: it is the first column of the next sub table, so
					// the merge ends one column before it.
					Integer curretSubTableTitleLastCell = hasErrorMessage ? subTableTitleStartCell + fieldList.size() + 1
							: subTableTitleStartCell + fieldList.size();
					if (fieldList.size() > 1) {
						setCellRangeAddress(cellRangeAddress, 2, 2, subTableTitleStartCell, curretSubTableTitleLastCell - 1);
						firstSheet.addMergedRegionUnsafe(cellRangeAddress);
					}
					for (int i = 0; i < fieldList.size(); i++) {
						Integer currentCell = subTableTitleStartCell + i;
						FormFieldBean formFieldBean = fieldList.get(i);
						setFieldDataCellStyle(fieldDataCellStyle, currentCell, formFieldBean);
						SXSSFCell fourthCell = fourthRow.createCell(currentCell);
						fourthCell.setCellValue(formFieldBean.getDisplay());
						fourthCell.setCellStyle(cellStyleMap.get("fieldStyle"));
					}
					if (hasErrorMessage) {
						Integer currentCell = subTableTitleStartCell + fieldList.size();
						SXSSFCell thirdCell = fourthRow.createCell(currentCell);
						thirdCell.setCellValue("失败说明");
						thirdCell.setCellStyle(cellStyleMap.get("redFieldStyle"));
					}
					subTableTitleStartCell = curretSubTableTitleLastCell;
				}
			}
		} else {
			// 如果不存在子表，只用创建主表头即可
			SXSSFRow thirdRow = firstSheet.createRow(2);
			for (Map<String, Object> tableInfo : tableList) {
				List<FormFieldBean> fieldList = (List<FormFieldBean>) tableInfo.get("fieldList");
				for (int i = 0; i < fieldList.size(); i++) {
					FormFieldBean formFieldBean = fieldList.get(i);
					// 当前列的样式
					setFieldDataCellStyle(fieldDataCellStyle, i, formFieldBean);
					SXSSFCell thirdCell = thirdRow.createCell(i);
					thirdCell.setCellValue(formFieldBean.getDisplay());
					thirdCell.setCellStyle(cellStyleMap.get("fieldStyle"));
				}
				if (hasErrorMessage) {
					SXSSFCell thirdCell = thirdRow.createCell(fieldList.size());
					thirdCell.setCellValue("失败说明");
					thirdCell.setCellStyle(cellStyleMap.get("redFieldStyle"));
				}
			}
		}
		Long masterStartTime = System.currentTimeMillis();
		int columnIndex = 0;
		Map<String, Integer> masterDataStartRowNum = new HashMap<>();
		// Data starts below one header row, or below two when sub table headers need a second row.
		int rowStartIndex = tableList.size() > 1 ? 4 : 3;
		for (Map<String, Object> rowMasterDatas : masterDatas) {
			String masterId = String.valueOf(rowMasterDatas.get("masterId"));
			masterDataStartRowNum.put(masterId, rowStartIndex);
			int subMaxSize = 0;
			// 获取此行数据下子表的最大行
			if (subDatas != null) {
				for (Map.Entry<String, Map<String, Object>> entry : subDatas.entrySet()) {
					Map<String, Object> subTableDatas = entry.getValue();
					Map<String, Integer> dataSizeMap = (Map<String, Integer>) subTableDatas.get("dataSize");
					// A master with no lines in a sub table still takes one row. The tallest sub
					// table decides how many rows this master spans.
					int dataSize = dataSizeMap.get(masterId) == null ? 1 : dataSizeMap.get(masterId);
					subMaxSize = dataSize > subMaxSize ? dataSize : subMaxSize;
				}
			}
			SXSSFRow row = firstSheet.createRow(rowStartIndex);
			int rowEndRow = rowStartIndex + subMaxSize - 1;
			int cellIndex = 0;
			List<Object> masterDataList = (List<Object>) rowMasterDatas.get("dataList");
			// After the master pass this holds the master column count, plus one for the error
			// column, which is the first sub table column.
			columnIndex = masterDataList.size();
			// 主表数据行
			for (int i = 0, j = masterDataList.size(); i < j; i++) {
				setCellStyleAndValue(row, fieldDataCellStyle, cellIndex, masterDataList.get(i), hasErrorMessage);
				setCellRangeAddress(cellRangeAddress, rowStartIndex, rowEndRow, cellIndex, cellIndex);
				// Each master cell is merged down over all the rows its sub table lines occupy.
				if (rowStartIndex < rowEndRow) {
					firstSheet.addMergedRegionUnsafe(cellRangeAddress);
				}
				cellIndex++;
			}
			String error = (String) rowMasterDatas.get("error");
			if (hasErrorMessage && Strings.isNotBlank(error)) {
				SXSSFCell cell = row.createCell(cellIndex);
				CellStyle redCellStyle = sxssfWorkbook.createCellStyle();
				Font redFieldFont = sxssfWorkbook.createFont();
				redFieldFont.setColor(IndexedColors.RED.getIndex());
				redCellStyle.setFont(redFieldFont);
				redCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
				cell.setCellValue(error);
				cell.setCellStyle(redCellStyle);
			}
			if (hasErrorMessage) {
				if (rowStartIndex < rowEndRow) {
					setCellRangeAddress(cellRangeAddress, rowStartIndex, rowEndRow, cellIndex, cellIndex);
					firstSheet.addMergedRegionUnsafe(cellRangeAddress);
				}
				columnIndex += 1;
			}
			// 判断是否存在子表数据，存在的话需要直接加上子表数据的最大行数
			if (subDatas != null && !subDatas.isEmpty()) {
				// With sub tables the next master starts below its tallest sub table. Otherwise it
				// starts on the next row.
				rowStartIndex += subMaxSize;
			} else {
				rowStartIndex += 1;
			}
		}
		LOGGER.info("write master use time " + (System.currentTimeMillis() - masterStartTime) + " ms");
		Long subStartTime = System.currentTimeMillis();
		// 子表数据行
		if (tableList.size() > 1) {
			// 第一个是主表，所有从第二个开始
			for (int i = 1, j = tableList.size(); i < j; i++) {
				String tableName = String.valueOf(tableList.get(i).get("tableName"));
				Map<String, Object> subTableDatas = subDatas.get(tableName);
				if (subTableDatas != null) {
					Map<String, Integer> currentSubDataLineIndex = new HashMap<>();
					List<Map<String, Object>> dataList = (List<Map<String, Object>>) subTableDatas.get("dataList");
					int subStartColumnIndex = columnIndex;
					for (int m = 0, n = dataList.size(); m < n; m++) {
						Map<String, Object> oneLineDatas = dataList.get(m);
						String masterId = (String) oneLineDatas.get("masterId");
						// 计算当前子表即将放入的行
						Integer subRowNum = currentSubDataLineIndex.get(masterId) == null ? masterDataStartRowNum.get(masterId)
								: currentSubDataLineIndex.get(masterId);
						if (subRowNum != null) {
							List<Object> oneLineData = (List<Object>) oneLineDatas.get("dataList");
							// The row exists if the master pass or an earlier sub table already
							// created it. Otherwise it is a row below the master row that is still
							// free.
							SXSSFRow row = firstSheet.getRow(subRowNum);
							if(row == null) {
								row = firstSheet.createRow(subRowNum);
							}
							for (Object object2 : oneLineData) {
								setCellStyleAndValue(row, fieldDataCellStyle, subStartColumnIndex, object2, hasErrorMessage);
								subStartColumnIndex += 1;
							}
							String error = (String) oneLineDatas.get("error");
							if (hasErrorMessage && Strings.isNotBlank(error)) {
								SXSSFCell cell = row.createCell(subStartColumnIndex);
								CellStyle redCellStyle = sxssfWorkbook.createCellStyle();
								Font redFieldFont = sxssfWorkbook.createFont();
								redFieldFont.setColor(IndexedColors.RED.getIndex());
								redCellStyle.setFont(redFieldFont);
								cell.setCellValue(error);
								cell.setCellStyle(redCellStyle);
							}
							// 未超过总行数时，记录该主表数据下一条子表数据的行
							if (subRowNum <= totalRowNum) {
								subRowNum += 1;
								currentSubDataLineIndex.put(masterId, subRowNum);
							}
							// Each line of this sub table starts again at the table's first
							// column.
							subStartColumnIndex = columnIndex;
						}
					}
					// Moves columnIndex past this sub table so the next table starts to its right.
					// The width comes from the field list when there is no data, and from the
					// first line's value count otherwise.
					if (dataList.isEmpty()) {
						List<FormFieldBean> fieldList = (List<FormFieldBean>) tableList.get(i).get("fieldList");
						// 获取当前子表的字段数量，然后加上columnIndex
						columnIndex += hasErrorMessage ? fieldList.size() + 1 : fieldList.size();
					} else {
						columnIndex += hasErrorMessage ? ((List<Object>) dataList.get(0).get("dataList")).size() + 1
								: ((List<Object>) dataList.get(0).get("dataList")).size();
					}
				}
			}
		}
		LOGGER.info("write sub use time " + (System.currentTimeMillis() - subStartTime) + " ms");
		// 文件名最多保留20个字符
		if (Strings.isNotBlank(excelFileName) && excelFileName.length() > 20) {
			excelFileName = excelFileName.substring(0, 20);
		}
		// With a response the workbook is streamed as a download and the returned map stays empty.
		// Otherwise it is written to a file and the map is filled.
		if (response != null) {
			ReportUtil.downloadExcel(sxssfWorkbook, excelFileName, response);
		} else {
			FileUtil.getExcelFileInfo(excelFileName, sxssfWorkbook, result);
		}
		return result;
	}

	@SuppressWarnings({ "unused", "resource" })
	private SXSSFCell creatErrorCell(SXSSFWorkbook sxssfWorkbook, SXSSFRow row, int columnIndex) {

		SXSSFCell cell = row.createCell(columnIndex);
		CellStyle redCellStyle = sxssfWorkbook.createCellStyle();
		Font redFieldFont = sxssfWorkbook.createFont();
		redFieldFont.setColor(IndexedColors.RED.getIndex());
		redCellStyle.setFont(redFieldFont);
		redCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		cell.setCellStyle(redCellStyle);
		return cell;
	}

	/**
	 * Keys are sheet column indices. Only columns that have a DecimalFormat are stored.
	 */
	private void setFieldDataCellStyle(Map<Integer, Map<String, Object>> fieldDataCellStyle, Integer currentCell, FormFieldBean formFieldBean) {

		Map<String, Object> fieldMap = getFieldCellStyle(formFieldBean);
		if (fieldMap.get("formatStyle") != null) {
			fieldDataCellStyle.put(currentCell, fieldMap);
		}
	}

	private void setCellStyleAndValue(SXSSFRow row,
			Map<Integer, Map<String, Object>> fieldDataCellStyle, Integer cellIndex, Object value, Boolean hasErrorMessage) {

		Map<String, Object> fieldMap = fieldDataCellStyle.get(cellIndex);
		String stringValue = String.valueOf(value);
		// 有格式化样式时按格式输出，否则直接输出原值
		if (fieldMap != null && fieldMap.get("formatStyle") != null && !hasErrorMessage) {
			SXSSFCell cell = row.createCell(cellIndex);
			DecimalFormat decimalFormat = (DecimalFormat) fieldMap.get("formatStyle");
			if (Strings.isNotBlank(stringValue)) {
				if (FormFieldComEnum.TEXT.getKey().equalsIgnoreCase((String) fieldMap.get("inputType"))
						&& Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase((String) fieldMap.get("fieldType"))
						&& (Strings.isBlank((String) fieldMap.get("formatType"))
								|| "##,###,###0".equalsIgnoreCase((String) fieldMap.get("formatType"))
								|| "%".equalsIgnoreCase((String) fieldMap.get("formatType")))) {
					// Masked values are kept as they are, because new BigDecimal would throw on
					// them.
					if ("*".equals(stringValue) || "***".equals(stringValue)) {
						cell.setCellValue(stringValue);
					} else {
						cell.setCellValue(decimalFormat.format(new BigDecimal(stringValue)));
					}
				} else {
					cell.setCellValue(stringValue);
				}
			}
		} else {
			if (Strings.isNotBlank(stringValue)) {
				SXSSFCell cell = row.createCell(cellIndex);
				cell.setCellValue(stringValue);
			}
		}
	}

	private Map<String, Object> getFieldCellStyle(FormFieldBean formFieldBean) {

		Map<String, Object> result = new HashMap<>();
		result.put("inputType", formFieldBean.getInputType());
		result.put("fieldType", formFieldBean.getFieldType());
		result.put("formatType", formFieldBean.getFormatType());
		DecimalFormat decimalFormat = null;
		// 判断字段输入类型
		FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
		switch (formFieldComEnum) {
		case TEXT:
			// 文本类型
			if (Enums.FieldType.DECIMAL.getKey().equals(formFieldBean.getFieldType())) {
				// 如果为数字
				String digitNum = formFieldBean.getDigitNum();
				String formatType = formFieldBean.getFormatType();
				// The trailing 0 is dropped and then digitNum zeros are appended. For example,
				// digitNum 2 gives "##,###,###.00", so 1234567.5 is written as "1,234,567.50".
				if ("##,###,###0".equalsIgnoreCase(formatType)) {
					formatType = formatType.substring(0, formatType.length()-1);
					StringBuilder formatTypeSb = new StringBuilder(formatType);
					if (Strings.isNotBlank(digitNum) && !"0".equals(digitNum)) {
						formatTypeSb.append(".");
						// Throws NumberFormatException if digitNum is not an integer.
						int digitNumInt = Integer.parseInt(digitNum);
						for (int i = 0; i < digitNumInt; i++) {
							formatTypeSb.append("0");
						}
					}
					decimalFormat = new DecimalFormat(formatTypeSb.toString());
				} else if ("%".equalsIgnoreCase(formatType) || Strings.isBlank(formatType)) {
					StringBuilder formatTypeSb = new StringBuilder("0");
					if (Strings.isNotBlank(digitNum) && !"0".equals(digitNum)) {
							int digitNumInt = Integer.parseInt(digitNum);
							// Percent output already multiplies by 100, so two digits are taken
							// off. For example, digitNum 4 gives "0.00%", so 0.1234 is written as
							// "12.34%". digitNum 1 gives "0%".
							if ("%".equalsIgnoreCase(formatType)) {
								digitNumInt -= 2;
							}
							if (digitNumInt > 0) {
								formatTypeSb.append(".");
							}
							for (int i = 0; i < digitNumInt; i++) {
								formatTypeSb.append("0");
							}
					}
					// Appending a blank formatType leaves a plain pattern, for example "0.00" for
					// digitNum 2.
					formatTypeSb.append(formatType);
					decimalFormat = new DecimalFormat(formatTypeSb.toString());
				}
			}
		default:
			break;
		}
		// This stays null for non-text or non-decimal fields and for other format types. Such
		// columns keep their raw value.
		result.put("formatStyle", decimalFormat);
		return result;
	}

	/**
	 * Returns this table's fields in table order, keeping only those that are listed in the view
	 * and known to the form. A blank table name gives an empty list.
	 */
	private List<FormFieldBean> getFields2ViewBean(FormBean formBean, FormViewBean formViewBean, String tableName) {

		List<FormFieldBean> fieldBeans = new ArrayList<>();
		if (Strings.isBlank(tableName)) {
			return fieldBeans;
		}
		// Used as a set of the view's field names.
		Map<String, String> fieldNameMap = new HashMap<>();
		List<String> fieldList = formViewBean.getFieldList();
		for (String fieldName : fieldList) {
			FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
			if (fieldBean == null) {
				continue;
			}
			fieldNameMap.put(fieldName, fieldName);
		}
		// 获得表信息
		FormTableBean formTableBean = formBean.getTableByTableName(tableName);
		List<FormFieldBean> formFieldBeans = formTableBean.getFields();
		// 循环表字段，判断是否包含在视图中
		for (FormFieldBean formFieldBean : formFieldBeans) {
			if (fieldNameMap.get(formFieldBean.getName()) != null) {
				fieldBeans.add(formFieldBean);
			}
		}

		return fieldBeans;
	}

}
