/* Stand-in for the report engine's helper: only the members this module calls. */
package com.rentedex.ctp.report.engine.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.rentedex.ctp.common.exceptions.BusinessException;

public class ReportUtil {

    /** Sends the workbook to the browser as "<name>.xlsx"; a streaming workbook's temporary files are removed after. */
    public static void downloadExcel(Workbook workbook, String fileName, HttpServletResponse response) throws BusinessException {
        String name = (fileName == null || fileName.trim().isEmpty() ? "export" : fileName.trim());
        if (!name.toLowerCase().endsWith(".xlsx")) {
            name = name + ".xlsx";
        }
        try {
            response.reset();
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "\"");
            OutputStream out = response.getOutputStream();
            workbook.write(out);
            out.flush();
        } catch (IOException e) {
            throw new BusinessException("导出Excel失败：" + e.getMessage(), e);
        } finally {
            if (workbook instanceof SXSSFWorkbook) {
                ((SXSSFWorkbook) workbook).dispose();
            }
        }
    }
}
