package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormAuthorizationTableBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.report.engine.api.ReportUtil;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CAPBatchOperationService extends AbstractCAPFormDataService {

    private static final Log  LOGGER                  = CtpLogFactory.getLog(CAPBatchOperationService.class);

    /**
     * Returns a map whose "code" is 3000 on success, 3001 for a missing parameter, 2010 when the
     * session data has expired, 2006 without export permission, 3002 on a BusinessException and
     * 3006 for an unknown table. On success, data.state tells whether every view field of the
     * sub-table can be exported.
     */
    public Map<String, Object> checkSubTableExportField(Map<String, Object> params){
        Map<String, Object> result = new HashMap<>();
    	result.put("code", "3000");
		result.put("message", "this option is success!");
		String formId = (String) params.get("formId");
		String formMasterId = (String) params.get("formMasterId");
		String rightId = (String) params.get("rightId");
		String tableName = (String) params.get("tableName");

		// 检查参数是否存在
		if (!Strings.isBlank(formId) && !Strings.isBlank(formMasterId) && !Strings.isBlank(rightId) && !Strings.isBlank(tableName)) {
			FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
			FormTableBean formTableBean = formBean.getTableByTableName(tableName);
	        FormDataMasterBean cacheFormDataMasterBean = cap4FormManager.getSessioMasterDataBean(Long.valueOf(formMasterId));
	        // 验证数据是否存在
	        if(cacheFormDataMasterBean == null) {
	        	result.put("code", "2010");
	            result.put("message", "缓存已经失效,请重新打开!");
	            return result;
	        }

	        FormAuthViewBean formAuthViewBean = CAPFormUtil.getFormAuthViewBean(formBean,cacheFormDataMasterBean,Long.valueOf(rightId));
			try {
				Map<String, Object> auth = cap4FormDataManager.dealFormRightChangeResult(formBean, formAuthViewBean, cacheFormDataMasterBean, false);
				Map<String, FormAuthorizationTableBean> formAuthorizationTableBeans = (Map<String, FormAuthorizationTableBean>) auth.get("subTableAuthMap"); //权限过滤后的
				// Prefers the permission-filtered sub-table auth; when that map has no entry for
				// tableName, falls back to the view's auth looked up by the table's display name.
				FormAuthorizationTableBean formAuthorizationTableBean = formAuthorizationTableBeans.get(tableName) == null ? formAuthViewBean.getSubTableAuth(formTableBean.getDisplay()) : formAuthorizationTableBeans.get(tableName);
				if(!formAuthorizationTableBean.isExportData()) {
	        		result.put("code", "2006");
	    			result.put("message", "您无权操作,请联系应用设计师!");
	    			return result;
	        	}
			} catch (BusinessException e) {
				LOGGER.error("checkSubTableExportField.BusinessException:", e);
				result.put("code", "3002");
				result.put("message", String.format("%s option exception!", "checkSubTableExportField"));
				return result;
			}

			//合并数据
			if(params.get("mergeData") != null) {
				Map<String,Object> mergeData = (Map<String, Object>) params.get("mergeData");
				mergeFormData(cacheFormDataMasterBean, mergeData);
			}

			Map<String, Object> data = new HashMap<String, Object>();
			result.put("data", data);

			//验证导出数据可用字段是否有 不支持导出的
			if (formTableBean == null) {
				result.put("code", "3006");
				result.put("message", String.format("%s table not exist!", tableName));
				return result;
			} else {
				FormViewBean formViewBean = formBean.getFormView(formAuthViewBean.getFormViewId());//获取视图
				List<FormFieldBean> subFieldBeans = getFields2ViewBean(formBean, formViewBean, tableName);
				if(!subFieldBeans.isEmpty()){
					StringBuilder messageSb = new StringBuilder();
					for (FormFieldBean formFieldBean : subFieldBeans) {
						if (null != formFieldBean && !checkExportSubField(formFieldBean)) {
							messageSb.append(formFieldBean.getDisplay()).append("、");
						}
					}
					String message = messageSb.toString();
					// Display names are joined with "、" and replaceLast removes the trailing one,
					// so "A、B、" becomes "A、B".
					if (Strings.isNotBlank(message)) {
						data.put("state", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
						data.put("message", String.format("不支持%s数据导出。", com.rentedex.ctp.form.util.StringUtils.replaceLast(messageSb.toString(), "、", "")));
					} else {
						data.put("state", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
					}
				} else {
					data.put("state", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
				}
			}
			return result;
		} else {
			result.put("code", "3001");
			result.put("message", String.format("this param %s is null!", "formId or formMasterId or rightId or tableName"));
			return result;
		}
	}


	/**
	 * 导出从表数据文件
	 * @param formId
	 * @param rightId
	 * @param formMasterId
	 * @param tableName
	 * @param response
	 * @return
	 */
	private Map<String, String> exportSubTableDataFile(String formId, String rightId, String formMasterId,
			String tableName, HttpServletResponse response) {
		Map<String, String> result = new HashMap<String, String>();
		XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
		List<FormFieldBean> fieldBeans = new ArrayList<FormFieldBean>();// 可用字段
		try {
			FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
			FormTableBean formTableBean = formBean.getTableByTableName(tableName);
			if (formTableBean != null) {
				FormDataMasterBean cacheFormDataMasterBean = cap4FormManager
						.getSessioMasterDataBean(Long.valueOf(formMasterId));
				FormAuthViewBean formAuthViewBean = CAPFormUtil.getFormAuthViewBean(formBean, cacheFormDataMasterBean,
						Long.valueOf(rightId));
				Map<String, Object> auth = cap4FormDataManager.dealFormRightChangeResult(formBean, formAuthViewBean,
						cacheFormDataMasterBean, false);
				Map<String, FormAuthorizationTableBean> formAuthorizationTableBeans = (Map<String, FormAuthorizationTableBean>) auth
						.get("subTableAuthMap"); // 权限过滤后的
				FormAuthorizationTableBean formAuthorizationTableBean = formAuthorizationTableBeans
						.get(tableName) == null
								? formAuthViewBean.getSubTableAuth(formTableBean.getDisplay())
								: formAuthorizationTableBeans.get(tableName);
				if (formAuthorizationTableBean.isExportData()) {
					FormViewBean formViewBean = formBean.getFormView(formAuthViewBean.getFormViewId());// 获取视图
					List<FormFieldBean> subFieldBeans = getFields2ViewBean(formBean, formViewBean,
							tableName);
					if (!subFieldBeans.isEmpty()) {
						for (FormFieldBean formFieldBean : subFieldBeans) {
							if (checkExportSubField(formFieldBean)) {
								fieldBeans.add(formFieldBean);
							}
						}
					}
					
					//获取子表数据
					List<Map<String,Object>> subDataMaps = new ArrayList<Map<String,Object>>();
					List<FormDataSubBean> formDataSubBeans = cacheFormDataMasterBean.getSubData(tableName);
					Map<String, FormAuthViewFieldBean> apartAuthMap = (Map<String, FormAuthViewFieldBean>)auth.get("apartAuthMap");
					// Each sub row becomes one map keyed by its own row id, and its dataList
					// values follow the order of fieldBeans, which is the column order of the
					// file.
					for (FormDataSubBean formDataSubBean : formDataSubBeans) {
						String id = String.valueOf(formDataSubBean.getId());
						Map<String, Object> oneLineData = new HashMap<String, Object>();
						oneLineData.put("masterId", id);
						oneLineData.put("error", "");  //导出文件 无验证 此字段固定值
						List<Object> dataList = new ArrayList<Object>();
						oneLineData.put("dataList", dataList);
						for (FormFieldBean formFieldBean : fieldBeans) {
							Object value = formDataSubBean.getFieldValue(formFieldBean.getName()); //获取原始值
							String key = formFieldBean.getName() + "_" + id;
							// A per-row rule keyed "fieldName_rowId" overrides the view-level
							// field permission for that single cell.
							FormAuthViewFieldBean formAuthViewFieldBean = apartAuthMap.get(key) == null ? formAuthViewBean.getFormAuthorizationField(formFieldBean.getName()) : apartAuthMap.get(key);
							// Hidden cells are written as "***" so the raw value never reaches the
							// file.
							if(Enums.FieldAccessType.hide.getKey().equals(formAuthViewFieldBean.getAccess())){
								value = "***";
							}else{
								Object[] objs = formFieldBean.getDisplayValue(value, false, true, false);
								// Index 1 of the display-value array is the text put in the cell.
								value = objs[1]; 
							}
							dataList.add(value);
						}
						subDataMaps.add(oneLineData);
					}
					
					List<Map<String, Object>> tableList = new ArrayList<Map<String, Object>>();
					Map<String, Object> tableMap = new HashMap<String, Object>();
					tableMap.put("fieldList", fieldBeans);
					tableList.add(tableMap);
					// The column count passed equals fieldBeans.size(), which matches the length
					// of every row's dataList.
					result = exportExcelFile(formTableBean.getDisplay(), formId, formTableBean.getDisplay(), tableList,
									fieldBeans.size(), subDataMaps, new HashMap<>(), false, response);
				} else {
					result.put("code", "2006");
					result.put("message", "您无权操作,请联系应用设计师!");
				}
			} else {
				LOGGER.error("exportSubTableDataFile " + String.format("%s table not exist!", tableName));
				result.put("code", "3006");
				result.put("message", String.format("%s table not exist!", tableName));
			}
		} catch (BusinessException e) {
			LOGGER.error("exportSubTableDataFile.BusinessException:", e);
			result.put("code", "3002");
			result.put("message", String.format("%s option exception!", "exportSubTableDataFile"));
		} finally {
			if(null != xssfWorkbook){
				try {
					xssfWorkbook.close();
				} catch (IOException e) {
					LOGGER.error(e.getMessage(),e);
				}
			}
		}
		return result;
	}

	/**
	 * Builds an empty import template with the title in row 0, headers in row 1, and drop-down
	 * validation on rows 2 to 1000 for enum and checkbox columns. fieldList must be non-empty, and
	 * its first field decides the table. On a BusinessException, only a log entry is written and
	 * an empty map is returned.
	 */
	private Map<String, String> exportSubTableTemplateFile(String formId, List<String> fieldList, HttpServletResponse response) {
		Map<String, String> result = new HashMap<String, String>();
		XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
			// 查询Form
			FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
		try {
			Map<String, CellStyle> hssfCellStyleMap = getCellStytle(xssfWorkbook);
			// 取第一个field
			String tableName = formBean.getFieldBeanByName(fieldList.get(0)).getOwnerTableName();
			FormTableBean formTableBean = formBean.getTableByTableName(tableName);
			// 创建sheet页
			XSSFSheet firstSheet = xssfWorkbook.createSheet(getSheetName(formTableBean.getDisplay(),null));

			// 表名设置
			Row firstRow = firstSheet.createRow(0);
			Cell firstCell = firstRow.createCell(0);
			firstCell.setCellValue(formTableBean.getDisplay());
			firstCell.setCellStyle(hssfCellStyleMap.get("titleStyle"));
			// Only merges the title across columns when there are at least two, because POI
			// rejects a merged region of a single cell.
			if (fieldList.size() > 1) {
				firstSheet.addMergedRegionUnsafe(new CellRangeAddress(0, 0, 0, fieldList.size() - 1));
			}

			// 字段名设置
			Row secondRow = firstSheet.createRow(1);
			for(int i = 0; i < fieldList.size(); i++) {
				FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldList.get(i));
				Cell secondCell = secondRow.createCell(i);
				secondCell.setCellValue(formFieldBean.getDisplay());
				secondCell.setCellStyle(hssfCellStyleMap.get("fieldStyle"));
				if (formFieldBean.isEnumField()) {
					String[] enums = getFieldEnumArray(formFieldBean);
					// Validation is applied per column (first and last column both i) so each enum
					// field gets its own list.
					setXSSFValidation(xssfWorkbook, firstSheet, enums, 2, 1000, i, i);
				}
				if (FormFieldComEnum.CHECKBOX.getKey().equals(formFieldBean.getInputType())) {
					// Checkbox columns offer only the checked and unchecked display texts.
					String [] enums = {CAPBusinessEnum.CheckBoxEnum.CHECK.getDisplay(), CAPBusinessEnum.CheckBoxEnum.UN_CHECK.getDisplay()};
					setXSSFValidation(xssfWorkbook, firstSheet, enums, 2, 1000, i, i);
				}
			}

			// When a response is given, the file is streamed and the returned map stays empty.
			// Otherwise the map carries the file info.
			if (response != null) {
				ReportUtil.downloadExcel(xssfWorkbook, formBean.getFormName(), response);
			} else {
				FileUtil.getExcelFileInfo(formBean.getFormName(), xssfWorkbook, result);
			}
		} catch (BusinessException e) {
			LOGGER.error("exportSubTableTemplateFile.BusinessException formId=" + formId + ", fieldList=" + fieldList.toString(), e);
		}finally {
			if(null != xssfWorkbook) {
				try {
					xssfWorkbook.close();
				} catch (IOException e) {
					LOGGER.error(e.getMessage(),e);
				}
			}
		}

		return result;
	}


    /**
     * 导出流程提示文件
     * @param formId
     * @param bindAuthId
     * @param response
     * @param errorInfo
     */
    private Map<String, String> exportUnFlowPromptFile(String formId, String bindAuthId, HttpServletResponse response, String errorInfo) throws BusinessException, UnsupportedEncodingException {
        Map<String, String> result = new HashMap<String, String>();

        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
        FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(bindAuthId);

        // Streaming workbook that keeps only the last 100 rows in memory; this sheet writes only
        // three.
        SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook(100);

        Map<String, CellStyle> cellStyleMap = getCellStytle(sxssfWorkbook);

        // 创建表单名称sheet
        SXSSFSheet firstSheet = sxssfWorkbook.createSheet(getSheetName(formBindAuthBean.getName(),null));
        // Width is the UTF-8 byte count, so a CJK character counts as three and a Latin letter as
        // one. For example, "ab错" gives 5, and 5 * 256 = 1280 width units (1/256 of a character
        // each).
        int width = errorInfo.getBytes("utf-8").length;
        firstSheet.setColumnWidth(0, (width > 256 ? 256 : width) * 256);

        int rowNo = 0;
        // 表单名称
        Row firstRow = firstSheet.createRow(rowNo++);
        Cell firstCell = firstRow.createCell(0);
        firstCell.setCellValue(formBindAuthBean.getName());
        firstCell.setCellStyle(cellStyleMap.get("titleStyle"));

        // 表单说明
        SXSSFRow secondRow = firstSheet.createRow(rowNo++);
        secondRow.setHeightInPoints(30);
        SXSSFCell secondCell = secondRow.createCell(0);
        String exportDate = DateUtil.format(new Date(), "yyyy-MM-dd");
        // The "\r" splits the note into two lines in one cell, and the 30-point row height above
        // leaves room for both.
        String remarks = String.format("表单名：%s\r操作时间：%s", formBean.getFormName(), exportDate);
        secondCell.setCellValue(new XSSFRichTextString(remarks));
        secondCell.setCellStyle(cellStyleMap.get("remarksStyle"));

        // 错误内容
        SXSSFRow thirdRow = firstSheet.createRow(rowNo++);
        SXSSFCell thirdCell = thirdRow.createCell(0);
        thirdCell.setCellValue(errorInfo);
        CellStyle redFieldCellStyle = sxssfWorkbook.createCellStyle();
        Font redFieldFont = sxssfWorkbook.createFont();
        redFieldFont.setBold(true);
        redFieldFont.setFontHeightInPoints((short) 10);
        redFieldFont.setColor(IndexedColors.RED.getIndex());
        redFieldCellStyle.setFont(redFieldFont);
        redFieldCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        thirdCell.setCellStyle(redFieldCellStyle);


        if (response != null) {
            ReportUtil.downloadExcel(sxssfWorkbook, formBean.getFormName(), response);
        } else {
            // With no response, the file is named from the "失败说明" resource string rather than the
            // form name.
            FileUtil.getExcelFileInfo(ResourceUtil.getString("失败说明"), sxssfWorkbook, result);
        }

        return result;
    }

}
