package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.report.engine.api.ReportUtil;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class CAPBatchOperationService extends AbstractCAPFormDataService {

	/**
	  * 创建excel的表头
	  * @param formId					表单ID
	  * @param titleName				标题
	  * @param tableList				表格信息
	  * @param totalFieldSize			总字段数(包括主表和子表)
	  * @param hasErrorMessage			是否显示错误信息
	  * @return
	  */
	private Map<String, Object> createExcelHead(String formId, String titleName, List<Map<String, Object>> tableList, Integer totalFieldSize, Boolean hasErrorMessage) {
		Map<String, Object> result = new HashMap<>();
		FormBean formBean = this.cap4FormCacheManager.getForm(Long.parseLong(formId));
		//每个表格多一列失败说明
		if(hasErrorMessage){
			// One extra error column per table. Example: a main table of 5 fields and one sub
			// table of 3 fields give 8 columns, which becomes 10.
			totalFieldSize = totalFieldSize+tableList.size();
		}
		
		//创建excel表格
		Map<Integer, Map<String, Object>> fieldDataCellStyle = new HashMap<Integer, Map<String, Object>>();
		// Keeps 100 rows in memory and flushes older ones to disk. Rows that are already flushed
		// cannot be read back, so every write must stay close to the newest row.
		SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook(100);
		Map<String, CellStyle> cellStyleMap = this.getCellStytle(sxssfWorkbook);
		SXSSFSheet firstSheet = sxssfWorkbook.createSheet(this.getSheetName(titleName,null));
		// One range object is reused and reset before each merge.
		CellRangeAddress cellRangeAddress = new CellRangeAddress(0,0,0,0);
		Row firstRow = firstSheet.createRow(0);
		Cell firstCell= firstRow.createCell(0);
		firstCell.setCellValue(titleName);
		firstCell.setCellStyle(cellStyleMap.get("titleStyle"));
		// A single column needs no merge.
		if(totalFieldSize.intValue()>1){
			cellRangeAddress.setLastColumn(totalFieldSize-1);
			firstSheet.addMergedRegionUnsafe(cellRangeAddress);
		}
		
		SXSSFRow secondRow = firstSheet.createRow(1);
		secondRow.setHeightInPoints(30);
		SXSSFCell secondCell= secondRow.createCell(0);
		String formName = formBean.getFormName();
		String exportDate = DateUtil.format(new Date(), "yyyy-MM-dd");
		// The \r breaks the cell into two lines, which is why the row is 30 points high.
		String remarks = String.format("表单名：%s\r操作时间：%s", formName, exportDate);
		secondCell.setCellValue(new XSSFRichTextString(remarks));
		secondCell.setCellStyle(cellStyleMap.get("remarksStyle"));
		if(totalFieldSize.intValue()>1){
			this.setCellRangeAddress(cellRangeAddress, 1, 1, 0, totalFieldSize-1);
			firstSheet.addMergedRegionUnsafe(cellRangeAddress);
		}
		//子表的开始列
		Map<String, Integer> subTableStartColumn = new HashMap<String, Integer>();
		if(tableList.size()>1){
			Integer subTableTitleStartCell = 0;
			SXSSFRow thirdRow = firstSheet.createRow(2);
			SXSSFRow fourthRow = firstSheet.createRow(3);
			for (Map<String, Object> tableInfo : tableList) {
				List<FormFieldBean> fieldList = (List<FormFieldBean>)tableInfo.get("fieldList");
				// The main table must come before the sub tables in tableList. The sub-table start
				// column stays 0 until the main table is seen.
				if((Boolean)tableInfo.get("isMainTable")){
					// Sub tables start after the main fields plus their error column. Example: 5
					// main fields with error messages gives start column 6.
					subTableTitleStartCell = hasErrorMessage?fieldList.size()+1:fieldList.size();
					for (int i = 0; i < fieldList.size(); i++) {
						FormFieldBean formFieldBean = fieldList.get(i);
						this.setFieldDataCellStyle(fieldDataCellStyle,i,formFieldBean);
						SXSSFCell thirdCell = thirdRow.createCell(i);
						thirdCell.setCellValue(formFieldBean.getDisplay());
						thirdCell.setCellStyle(cellStyleMap.get("fieldStyle"));
						// Main field headers span rows 2 and 3, because row 3 holds the sub-table
						// field headers.
						this.setCellRangeAddress(cellRangeAddress, 2, 3, i, i);
						firstSheet.addMergedRegionUnsafe(cellRangeAddress);
					} 
					if(hasErrorMessage){
						SXSSFCell thirdCell = thirdRow.createCell(fieldList.size());
						thirdCell.setCellValue("失败说明");
						thirdCell.setCellStyle(cellStyleMap.get("redFieldStyle"));
						this.setCellRangeAddress(cellRangeAddress, 2, 3, fieldList.size(), fieldList.size());
						firstSheet.addMergedRegionUnsafe(cellRangeAddress);
					}
				}else{
					subTableStartColumn.put(String.valueOf(tableInfo.get("tableName")), subTableTitleStartCell);
					SXSSFCell subTableCell = thirdRow.createCell(subTableTitleStartCell);
					subTableCell.setCellValue((String)tableInfo.get("display"));
					subTableCell.setCellStyle(cellStyleMap.get("subTableTitleStyle"));
					//子表开始列+子表字段数
					Integer curretSubTableTitleLastCell = hasErrorMessage?subTableTitleStartCell+fieldList.size()+1:subTableTitleStartCell+fieldList.size();
					if(fieldList.size()>1){
						this.setCellRangeAddress(cellRangeAddress, 2, 2, subTableTitleStartCell,curretSubTableTitleLastCell-1);
						firstSheet.addMergedRegionUnsafe(cellRangeAddress);
					}
					for (int i = 0; i < fieldList.size(); i++) {
						Integer currentCell = subTableTitleStartCell+i;
						FormFieldBean formFieldBean = fieldList.get(i);
						this.setFieldDataCellStyle(fieldDataCellStyle,currentCell,formFieldBean);
						SXSSFCell fourthCell = fourthRow.createCell(currentCell);
						fourthCell.setCellValue(formFieldBean.getDisplay());
						fourthCell.setCellStyle(cellStyleMap.get("fieldStyle"));
					}
					if(hasErrorMessage){
						Integer currentCell = subTableTitleStartCell+fieldList.size();
						SXSSFCell thirdCell = fourthRow.createCell(currentCell);
						thirdCell.setCellValue("失败说明");
						thirdCell.setCellStyle(cellStyleMap.get("redFieldStyle"));
					}
					subTableTitleStartCell=curretSubTableTitleLastCell;
				}
			}
		}else{
			// A single table needs only one header row and no vertical merges.
			SXSSFRow thirdRow = firstSheet.createRow(2);
			for (Map<String, Object> tableInfo : tableList) {
				List<FormFieldBean> fieldList = (List<FormFieldBean>)tableInfo.get("fieldList");
				for(int i=0; i<fieldList.size(); i++){
					FormFieldBean formFieldBean = fieldList.get(i);
					this.setFieldDataCellStyle(fieldDataCellStyle,i,formFieldBean);
					SXSSFCell thirdCell = thirdRow.createCell(i);
					thirdCell.setCellValue(formFieldBean.getDisplay());	
					thirdCell.setCellStyle(cellStyleMap.get("fieldStyle"));
				}
				if(hasErrorMessage){
					SXSSFCell thirdCell = thirdRow.createCell(fieldList.size());
					thirdCell.setCellValue("失败说明");
					thirdCell.setCellStyle(cellStyleMap.get("redFieldStyle"));
				}
			}
		}
		result.put("sxssfWorkbook", sxssfWorkbook);
		result.put("sxssfSheet", firstSheet);
		result.put("fieldDataCellStyle", fieldDataCellStyle);
		result.put("subTableStartColumn", subTableStartColumn);
		return result;
	}

	/**
	 * 写Excel数据
	 * @param workBookInfo				workbook信息Map
	 * @param tableList					表格信息
	 * @param masterDatas				主表数据
	 * @param subDatas					子表数据
	 * @param hasErrorMessage			是否显示错误信息
	 * @throws BusinessException
	 */
	private void writeExcelData(Map<String, Object> workBookInfo,List<Map<String, Object>> tableList,List<Map<String, Object>> masterDatas,Map<String, Map<String, Object>> subDatas,Boolean hasErrorMessage)throws BusinessException{

		SXSSFWorkbook sxssfWorkbook = (SXSSFWorkbook)workBookInfo.get("sxssfWorkbook");
		SXSSFSheet sxssfSheet = (SXSSFSheet)workBookInfo.get("sxssfSheet");
		Map<Integer, Map<String, Object>> fieldDataCellStyle = (Map<Integer, Map<String, Object>>)workBookInfo.get("fieldDataCellStyle");
		Map<String, Integer> subTableStartColumn = (Map<String, Integer>)workBookInfo.get("subTableStartColumn");
		CellRangeAddress cellRangeAddress = new CellRangeAddress(0,0,0,0);
		// Data begins below the title, the remarks and the header rows: row 4 when there are sub
		// tables (two header rows), row 3 otherwise. A saved rowStartIndex lets a later call
		// continue where the last one stopped.
		int rowStartIndex  = workBookInfo.get("rowStartIndex")==null? (tableList.size()>1? 4 : 3 ): Integer.parseInt(String.valueOf(workBookInfo.get("rowStartIndex")));//数据行开始位置
		//循环写入数据
		for(Map<String, Object> rowMasterDatas : masterDatas){
			String masterId = String.valueOf(rowMasterDatas.get("masterId"));
			//子表行数
			int subMaxSize = 0;
			if(subDatas != null){
				for(Map.Entry<String, Map<String, Object>> entry : subDatas.entrySet()){
					Map<String, Object> subTableDatas = entry.getValue();
					//<主表id,子表数据行数>
					Map<String,Integer> dataSizeMap = (Map<String,Integer>) subTableDatas.get("dataSize");
					// A master with no entry in a sub table still counts as one row. So subMaxSize
					// is at least 1 whenever subDatas has entries, and 0 only when subDatas is
					// null or empty.
					int dataSize = dataSizeMap.get(masterId)==null ? 1 : dataSizeMap.get(masterId);
					subMaxSize = dataSize>subMaxSize? dataSize : subMaxSize;
				}
			}
			// A master row and its sub rows must stay on one sheet. Once they would pass row
			// 90000, a new sheet is started at row 0, and that sheet gets no title or header rows.
			if(rowStartIndex + subMaxSize > 90000){/* 判断是否要分一个Sheet */
				SXSSFSheet sheet = sxssfWorkbook.createSheet(this.getSheetName(sxssfSheet.getSheetName(), "1"));
				workBookInfo.put("sxssfSheet", sheet);
				workBookInfo.put("rowStartIndex", 0);
				sxssfSheet = sheet;
				rowStartIndex = 0;//新的Sheet重新设置开始的行号
				rowStartIndex = this.writeOneLineData(tableList, subDatas, hasErrorMessage, sxssfWorkbook, sheet, fieldDataCellStyle, subTableStartColumn, cellRangeAddress, rowStartIndex, rowMasterDatas, subMaxSize);
			} else {
				//写入主表和子表的一行数据
				rowStartIndex = this.writeOneLineData(tableList, subDatas, hasErrorMessage, sxssfWorkbook, sxssfSheet, fieldDataCellStyle, subTableStartColumn, cellRangeAddress, rowStartIndex, rowMasterDatas, subMaxSize);	
			}
		}
		// Stored back so that a following call appends to the current sheet after the last row
		// written.
		workBookInfo.put("sxssfSheet", sxssfSheet);
		workBookInfo.put("rowStartIndex", rowStartIndex);
	}

	/**
	 * 写入一条主表数据及其对应的子表数据
	 * @param tableList
	 * @param subDatas
	 * @param hasErrorMessage
	 * @param sxssfWorkbook
	 * @param sxssfSheet
	 * @param fieldDataCellStyle
	 * @param subTableStartColumn
	 * @param cellRangeAddress
	 * @param rowStartIndex
	 * @param rowMasterDatas
	 * @param subMaxSize
	 * @return 下一条主表数据的起始行
	 */
	private int writeOneLineData(List<Map<String, Object>> tableList,Map<String,Map<String,Object>> subDatas,Boolean hasErrorMessage,SXSSFWorkbook sxssfWorkbook,SXSSFSheet sxssfSheet,Map<Integer, Map<String, Object>> fieldDataCellStyle,Map<String, Integer> subTableStartColumn,CellRangeAddress cellRangeAddress,int rowStartIndex,Map<String,Object> rowMasterDatas,int subMaxSize){
		//主表数据
		String masterId = String.valueOf(rowMasterDatas.get("masterId"));
		//写主表一行数据
		sxssfSheet.setRandomAccessWindowSize(subMaxSize == 0 ? 100 : subMaxSize);
		// The window was just resized to subMaxSize. The sub-table loop below goes back to rows
		// from rowStartIndex onward with getRow, so that whole block must still be in memory.
		SXSSFRow row = sxssfSheet.createRow(rowStartIndex);
		//主表行数据结束行
		int rowEndRow =  rowStartIndex + subMaxSize -1;
		int cellIndex = 0;
		//主表单元格
		List<Object> masterDataList = (List<Object>)rowMasterDatas.get("dataList");
		int masterDataCount = masterDataList.size();
		for(int i = 0; i < masterDataCount; i++){
			this.setCellStyleAndValue(row, fieldDataCellStyle, cellIndex, masterDataList.get(i),hasErrorMessage);
			//合并行
			this.setCellRangeAddress(cellRangeAddress, rowStartIndex, rowEndRow, cellIndex, cellIndex);
			if(rowStartIndex < rowEndRow)
				sxssfSheet.addMergedRegionUnsafe(cellRangeAddress);
			cellIndex++;
		}
		
		String error = (String)rowMasterDatas.get("error"); //主表错误提示
		//主表失败说明
		if(hasErrorMessage && Strings.isNotBlank(error)){
			SXSSFCell sxssfCell = this.creatErrorCell(sxssfWorkbook, row, cellIndex);
			sxssfCell.setCellValue(error);
		}
		// The error column is merged even when the error is blank, so it lines up with the merged
		// master cells.
		if(hasErrorMessage && rowStartIndex < rowEndRow){
			//合并行
			this.setCellRangeAddress(cellRangeAddress, rowStartIndex, rowEndRow, cellIndex, cellIndex);
			sxssfSheet.addMergedRegionUnsafe(cellRangeAddress);
		}
		//写子表数据
		if(tableList.size()>1 && subDatas != null){
			// Index 0 is taken to be the main table, so sub tables are read from index 1.
			int tableCount = tableList.size();
			//循环子表信息
			for(int i = 1; i < tableCount; i++){
				String tableName = String.valueOf(tableList.get(i).get("tableName"));
				Map<String,Object> subTableDatas = subDatas.get(tableName);
				if(subTableDatas==null)
					continue;
				Map<String,Object> dataList = (Map<String,Object>)subTableDatas.get("dataList");
				// When there is no sub data for this master, nothing is written here, but the
				// master still takes up subMaxSize rows.
				List<Map<String, Object>> currentSubData = (List<Map<String, Object>>)dataList.get(masterId);//获得当前行主表对应的子表数据(可能为空)
				if(currentSubData!=null){
					int subStartRowIndex = rowStartIndex;//子表行开始位置
					// The key must come from the createExcelHead result for the same tableList.
					int subStartColumnIndex = subTableStartColumn.get(tableName);//子表列开始位置
					int subDataCount = currentSubData.size();
					//循环写入当前行所有子表数据
					for(int subIndex = 0; subIndex < subDataCount; subIndex++){
						//如果当前行不存在则创建
						row = sxssfSheet.getRow(subStartRowIndex);
						// Only the first row of the block was created above. Later sub rows may
						// not exist yet.
						if(row == null){
							row = sxssfSheet.createRow(subStartRowIndex);
						}
						Map<String, Object> oneLineSubData = currentSubData.get(subIndex);
						List<Object> oneLineData = (List<Object>)oneLineSubData.get("dataList");
						for(Object cellValue : oneLineData){
							this.setCellStyleAndValue(row, fieldDataCellStyle, subStartColumnIndex, cellValue,hasErrorMessage);
							subStartColumnIndex++;
						}
						//子表失败说明
						error = (String)oneLineSubData.get("error");
						if(hasErrorMessage && Strings.isNotBlank(error)){
							SXSSFCell sxssfCell = this.creatErrorCell(sxssfWorkbook, row, subStartColumnIndex);
							sxssfCell.setCellValue(error);
							subStartColumnIndex++;
						}
						subStartRowIndex++;
						// Each sub row starts again at the table's first column.
						subStartColumnIndex = subTableStartColumn.get(tableName);//每一行重置列位置
					}
				}
			}
		}
		//没有子表数据就走一行
		if (subDatas != null && !subDatas.isEmpty()){
			// subMaxSize is at least 1 here, so the next master always moves down.
			rowStartIndex += subMaxSize;//下一条主表数据起始行=当前行+子表占的行数(子表不足一行也按一行)
		}else{
			rowStartIndex ++;
		}
		return rowStartIndex;
	}

	/**
	 * 下载Excel；没有response时生成文件信息放入返回结果
	 * @param sxssfWorkbook
	 * @param excelFileName
	 * @param response
	 * @throws BusinessException
	 */
	private Map<String, String> downloadExcel(SXSSFWorkbook sxssfWorkbook,String excelFileName, HttpServletResponse response)throws BusinessException {			
		Map<String, String> result = new HashMap<>();
		// File names longer than 20 characters are cut to the first 20.
		if(Strings.isNotBlank(excelFileName) && excelFileName.length() > 20){
			excelFileName = excelFileName.substring(0, 20);
		}
		// Without a response the result stays empty unless FileUtil fills it with the file
		// information.
		if(response != null)
			ReportUtil.downloadExcel(sxssfWorkbook, excelFileName, response);
		else
			FileUtil.getExcelFileInfo(excelFileName, sxssfWorkbook, result);
		return result;
	}

	/**
	 * 设置单元格地址范围
	 * @param cellRangeAddress			单元格地址范围对象
	 * @param firstRow					开始行
	 * @param lastRow					结束行
	 * @param firstColumn				开始列
	 * @param lastColumn				结束列
	 */
	private void setCellRangeAddress(CellRangeAddress cellRangeAddress,int firstRow,int lastRow,int firstColumn,int lastColumn){
		cellRangeAddress.setFirstRow(firstRow);
		cellRangeAddress.setLastRow(lastRow);
		cellRangeAddress.setFirstColumn(firstColumn);
		cellRangeAddress.setLastColumn(lastColumn);
	}
}
