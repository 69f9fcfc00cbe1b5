/* Stand-in for the platform's Excel reader: hands on to POI (xls and xlsx). */
package com.rentedex.ctp.common.excel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.rentedex.ctp.common.exceptions.BusinessException;

public class FileToExcelManagerImpl implements FileToExcelManager {

    @Override
    public List<List<String>> readExcelBySheets(File file, String sheetName) throws BusinessException {
        if (file == null || !file.isFile()) {
            throw new BusinessException("No Excel file: " + file);
        }
        Workbook wb = null;
        try {
            wb = WorkbookFactory.create(file, null, true);
            Sheet sheet = sheetName == null || sheetName.isEmpty() ? wb.getSheetAt(0) : wb.getSheet(sheetName);
            if (sheet == null) {
                return null;
            }
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            List<List<String>> rows = new ArrayList<List<String>>();
            for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                List<String> cells = new ArrayList<String>();
                if (row != null) {
                    for (int c = 0; c < row.getLastCellNum(); c++) {
                        Cell cell = row.getCell(c);
                        cells.add(cell == null ? "" : formatter.formatCellValue(cell, evaluator).trim());
                    }
                }
                rows.add(cells);
            }
            return rows;
        } catch (IOException e) {
            throw new BusinessException("Cannot read the Excel file " + file.getName(), e);
        } catch (InvalidFormatException e) {
            throw new BusinessException("Not an Excel file: " + file.getName(), e);
        } finally {
            if (wb != null) {
                try {
                    wb.close();
                } catch (IOException ignored) {
                    // the file was read; nothing to keep
                }
            }
        }
    }
}
