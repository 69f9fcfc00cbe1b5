/*
 * Base for download managers that share error codes, message texts, a helper that builds a
 * `BusinessException` carrying a code, and cleanup of downloaded files. Subclasses use the three
 * collaborators injected through the setters. Those setters must run before
 * `deleteFileAfterDownloaded` is called, because it depends on `capBusinessTemplateManager`.
 * Cleanup is not done inline: it is scheduled as a delayed task that deletes the zip and its
 * extracted folder together.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.manager.CAPDownloadBaseManager;
import com.rentedex.cap4.template.manager.CAPDownloadManager;
import com.rentedex.cap4.template.thread.CAPDeleteTemplateFileRunnable;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class CAPDownloadAbstractManager implements CAPDownloadManager {

    /**
     * Codes that are shared with subclasses and go into `BusinessException.setCode`. Only
     * `CODE_METHOD_ERROR` is public, so callers outside the hierarchy can match it.
     */
    protected static final String CODE_PARAMS_ERROR = "1001";
    protected static final String CODE_DOWNLOAD_ERROR = "1002";
    public static final String CODE_METHOD_ERROR = "1005";
    protected static final String CODE_NULL_ERROR = "1007";
    protected static final String CODE_MPLUS_URL_ERROR = "1008";

    protected static final String MESSAGE1 = "the param templateId or goodId or columnId is null!!!";

    protected static final String MESSAGE4 = "the template is not find!!!";

    protected static final String MESSAGE_METHOD_ERROR = "method {METHOD} error!!! ";
    /**
     * Placeholder that callers swap for a method name in `MESSAGE_METHOD_ERROR` using
     * `String.replace`.
     */
    protected static final String METHOD = "{METHOD}";
    protected static final String MESSAGE_SOURCE_ZIP_ERROR = "处理失败!!!下载文件目录错误";
    protected CAPDownloadBaseManager capDownloadBaseManager;
    protected CAPBusinessTemplateManager capBusinessTemplateManager;
    protected FileManager fileManager;

    /**
     * Wraps `message` in a `BusinessException` and tags it with `code`. It returns the exception
     * rather than throwing it, so callers write `throw businessException(...)`.
     */
    protected BusinessException businessException(String code,String message){
        BusinessException exception = new BusinessException(message);
        exception.setCode(code);
        return exception;
    }

    /**
     * Queues deletion of the zip file, when one is given, plus the extracted folder, which is
     * always added. The list goes to `addDelayTask` with a delay argument of 5, so files stay on
     * disk until that task runs.
     */
    protected void deleteFileAfterDownloaded(File zipFile,String zipFolder){
        List<File> files = new ArrayList<>();
        if(zipFile!=null){
            files.add(zipFile);
        }
        files.add(new File(zipFolder));
        capBusinessTemplateManager.addDelayTask(new CAPDeleteTemplateFileRunnable(files),5);
    }


    public void setCapDownloadBaseManager(CAPDownloadBaseManager capDownloadBaseManager) {
        this.capDownloadBaseManager = capDownloadBaseManager;
    }

    public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
        this.capBusinessTemplateManager = capBusinessTemplateManager;
    }

    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }
}
