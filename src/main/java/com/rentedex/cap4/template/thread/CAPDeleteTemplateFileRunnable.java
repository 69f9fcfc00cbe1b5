/*
 * Deletes a list of files or directories in the background through FileUtil.deleteDirectory,
 * logging the result and path of each.
 */
package com.rentedex.cap4.template.thread;

import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;

public class CAPDeleteTemplateFileRunnable implements Runnable {
    private static final Log logger = CtpLogFactory.getLog(CAPDeleteTemplateFileRunnable.class);
    private List<File> fileList;

    public CAPDeleteTemplateFileRunnable(List<File> fileList) {
        this.fileList = fileList;
    }

    @Override
    public void run() {
        if (Strings.isNotEmpty(fileList)) {
            for (File file : fileList) {
                // Null entries and paths that no longer exist are skipped silently, with no log
                // line.
                if (file != null && file.exists()) {
                    boolean deleteResult = FileUtil.deleteDirectory(file);
                    logger.info("thread delete file result " + deleteResult + " , path : " + file.getAbsolutePath());
                }
            }
        }
    }
}
