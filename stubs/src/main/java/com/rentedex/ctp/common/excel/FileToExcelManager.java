/* Stand-in for the platform's Excel reader: only the members this module calls. */
package com.rentedex.ctp.common.excel;

import java.io.File;
import java.util.List;

import com.rentedex.ctp.common.exceptions.BusinessException;

public interface FileToExcelManager {

    /** The rows of the named sheet (the first sheet when no name), each a list of cell texts; null when no such sheet. */
    List<List<String>> readExcelBySheets(File file, String sheetName) throws BusinessException;
}
