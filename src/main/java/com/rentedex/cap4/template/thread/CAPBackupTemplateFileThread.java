/*
 * Builds a zip backup of one template together with its data in a background thread. run first
 * deletes any existing <saveFileName>.zip and .json in savePath. It then delegates to the
 * capBusinessTemplateManager bean looked up from AppContext. A BusinessException from the zip step
 * is logged, and the elapsed time is logged either way.
 */
package com.rentedex.cap4.template.thread;

import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.io.File;

import org.apache.commons.logging.Log;

public class CAPBackupTemplateFileThread extends Thread {
    private static final Log LOGGER = CtpLogFactory.getLog(CAPBackupTemplateFileThread.class);
    private Long templateId;
    private String savePath;
    private String saveFileName;

    public CAPBackupTemplateFileThread(Long templateId, String savePath, String saveFileName) {
        this.templateId = templateId;
        this.savePath = savePath;
        this.saveFileName = saveFileName;
    }

    @Override
    public void run() {
        LOGGER.info("backup template file templateId " + templateId + " , saveFileName " + saveFileName);
        LOGGER.info("backup template file savePath " + savePath);
        long startTime = System.currentTimeMillis();
        // Earlier output with the same name is removed first, so it does not remain beside, or
        // instead of, the new backup.
        FileUtil.deleteFile(savePath + File.separator + saveFileName + ".zip");
        FileUtil.deleteFile(savePath + File.separator + saveFileName + ".json");
        // The manager is looked up from the application context each time the thread runs.
        CAPBusinessTemplateManager capBusinessTemplateManager = (CAPBusinessTemplateManager) AppContext.getBean("capBusinessTemplateManager");
        try {
            capBusinessTemplateManager.zipTemplateFileWithData(templateId, savePath, saveFileName);
        } catch (BusinessException e) {
            LOGGER.info("back thread is exception", e);
        }
        LOGGER.info("backup template file " + templateId + " use time " + (System.currentTimeMillis() - startTime));
    }
}
