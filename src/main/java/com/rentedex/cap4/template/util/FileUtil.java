/*
 * Copies, deletes, reads and writes template files and directories through commons-io, with text
 * read and written as UTF-8. A missing source or target makes most methods log or return early
 * without throwing. Delete methods report success as a boolean, and a missing target counts as
 * success. getExcelFileInfo writes a POI workbook to a temp file, stores it through the platform
 * file manager, and puts the download details into the caller's map.
 */
package com.rentedex.cap4.template.util;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.po.filemanager.V3XFile;
import com.rentedex.ctp.util.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <p>Title       : 模板文件的复制、删除、读写</p>
 * <p>Description : 文件内容按UTF-8读写</p>
 */
public class FileUtil {

    private static final Log LOGGER = LogFactory.getLog(FileUtil.class);

    private static final String EXCEL_SUFFIX = ".xlsx";

    private FileUtil() {
    }

    /**
     * 把源目录下的内容复制到目标目录（目标目录不存在时创建），同名文件被覆盖；源为文件时复制该文件
     */
    public static void copyDirectory(File srcDir, File destDir) throws IOException {
        // Keeps the source files' modification times.
        copyDirectory(srcDir, destDir, true);
    }

    /**
     * @param preserveFileDate 是否保留文件的修改时间
     */
    public static void copyDirectory(File srcDir, File destDir, boolean preserveFileDate) throws IOException {
        // A missing or null source only logs a warning. Callers cannot tell this apart from a
        // successful copy.
        if (srcDir == null || destDir == null || !srcDir.exists()) {
            LOGGER.warn("copyDirectory: source does not exist, src=" + srcDir);
            return;
        }
        // A plain file is passed to copyFile, which decides between copying into a directory and
        // copying to a file path.
        if (srcDir.isFile()) {
            copyFile(srcDir, destDir);
            return;
        }
        FileUtils.copyDirectory(srcDir, destDir, preserveFileDate);
    }

    /**
     * A null path returns without a log entry, unlike the File overload.
     */
    public static void copyDirectory(String srcDir, String destDir) throws IOException {
        if (srcDir == null || destDir == null) {
            return;
        }
        copyDirectory(new File(srcDir), new File(destDir));
    }

    /**
     * 复制文件；目标是已存在的目录时复制到该目录下（同名），源为目录时复制整个目录的内容
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
        if (srcFile == null || destFile == null || !srcFile.exists()) {
            LOGGER.warn("copyFile: source does not exist, src=" + srcFile);
            return;
        }
        if (srcFile.isDirectory()) {
            FileUtils.copyDirectory(srcFile, destFile);
        } else if (destFile.isDirectory()) {
            // The copy keeps the source file name inside the existing directory.
            FileUtils.copyFileToDirectory(srcFile, destFile);
        } else {
            FileUtils.copyFile(srcFile, destFile);
        }
    }

    /**
     * 删除目录及其下的所有内容（也可以是单个文件），不存在时返回true
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        if (dir.isFile()) {
            return dir.delete();
        }
        try {
            FileUtils.deleteDirectory(dir);
            return true;
        } catch (IOException e) {
            LOGGER.error("deleteDirectory error, dir=" + dir.getAbsolutePath(), e);
            return false;
        }
    }

    public static boolean deleteDirectory(String dir) {
        // A null path counts as success, the same as a path that does not exist.
        return dir == null || deleteDirectory(new File(dir));
    }

    /**
     * 删除文件（为目录时删除整个目录），不存在时返回true
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            return deleteDirectory(file);
        }
        boolean result = file.delete();
        if (!result) {
            LOGGER.warn("deleteFile failed, file=" + file.getAbsolutePath());
        }
        return result;
    }

    public static boolean deleteFile(String filePath) {
        return filePath == null || deleteFile(new File(filePath));
    }

    /**
     * 读取文件内容，文件不存在或读取失败时返回null
     */
    public static String readFile(File file) {
        // Returns null for a directory as well as for a missing file.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("readFile error, file=" + file.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * 写文件（覆盖），上级目录不存在时创建；失败时记录日志并返回false
     */
    public static boolean writeFile(File file, String content) {
        if (file == null) {
            return false;
        }
        try {
            // commons-io creates missing parent directories. A null content writes an empty file
            // instead of failing.
            FileUtils.writeStringToFile(file, content == null ? "" : content, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            LOGGER.error("writeFile error, file=" + file.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * 把Excel保存为系统文件，结果中放入fileId、fileName、createDate，供前台下载
     */
    public static void getExcelFileInfo(String fileName, Workbook workbook, Map<String, String> result) throws BusinessException {
        if (workbook == null || result == null) {
            return;
        }
        String name = (fileName == null || fileName.trim().length() == 0) ? "export" : fileName;
        // The suffix check ignores case, so "Report.XLSX" is kept as it is, while "report" becomes
        // "report.xlsx".
        if (!name.toLowerCase().endsWith(EXCEL_SUFFIX)) {
            name = name + EXCEL_SUFFIX;
        }
        Date now = DateUtil.currentDate();
        File tempFile = null;
        OutputStream out = null;
        try {
            tempFile = File.createTempFile("cap4excel", EXCEL_SUFFIX);
            out = new FileOutputStream(tempFile);
            workbook.write(out);
            out.flush();
            // The stream is closed before the file manager reads the temp file, so the whole
            // workbook is on disk. Setting it to null makes the close in the finally block do
            // nothing.
            IOUtils.closeQuietly(out);
            out = null;
            FileManager fileManager = (FileManager) AppContext.getBean("fileManager");
            // The stored file keeps the caller's name rather than the temp file's name.
            V3XFile file = fileManager.save(tempFile, ApplicationCategoryEnum.form, name, now, true);
            result.put("fileId", String.valueOf(file.getId()));
            result.put("fileName", name);
            result.put("createDate", DateUtil.getDate(now, "yyyy-MM-dd"));
        } catch (IOException e) {
            // The result map only receives keys after the save succeeds, so on an IOException it
            // holds none of them.
            throw new BusinessException(e);
        } finally {
            IOUtils.closeQuietly(out);
            // If the temp file cannot be deleted now, it is scheduled for deletion when the JVM
            // exits.
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                tempFile.deleteOnExit();
            }
        }
    }
}
