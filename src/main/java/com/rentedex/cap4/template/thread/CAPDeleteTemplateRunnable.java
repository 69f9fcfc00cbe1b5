/*
 * Removes the files of a list of business templates in the background. For each template, the
 * runtime and base folders are deleted. Business-index templates whose frame type is NO_NEED_FRAME
 * also lose their initial backup zip, runtime edit folder and editable backup. The client type of
 * every template is collected, and after the loop, if bizId is set, the template frame is deleted
 * once per distinct client.
 */
package com.rentedex.cap4.template.thread;

import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.CAPBusinessTemplate4EditManager;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;

public class CAPDeleteTemplateRunnable implements Runnable {
    private static final Log logger = CtpLogFactory.getLog(CAPDeleteTemplateRunnable.class);
    private List<CAPBusinessTemplate> capBusinessTemplates;
    /**
     * When null, the per-client frame deletion after the loop is skipped.
     */
    private Long bizId;

    public CAPDeleteTemplateRunnable(List<CAPBusinessTemplate> capBusinessTemplates, Long bizId) {
        this.capBusinessTemplates = capBusinessTemplates;
        this.bizId = bizId;
    }

    @Override
    public void run() {
        if (capBusinessTemplates == null || capBusinessTemplates.isEmpty()) {
            return;
        }
        // A set makes each client's frame be deleted only once; templates with clients A, A and B
        // lead to two frame deletions.
        Set<Integer> clientSet = new HashSet<Integer>();
        CAPBusinessTemplate4EditManager capBusinessTemplate4EditManager = (CAPBusinessTemplate4EditManager) AppContext.getBean("capBusinessTemplate4EditManager");
        for (CAPBusinessTemplate capBusinessTemplate : capBusinessTemplates) {
            if (capBusinessTemplate == null) {
                continue;
            }
            // Resolved here only for the log line below.
            String baseFolder = CAPBusinessTemplateUtil.getTemplatePath("base", capBusinessTemplate, false);
            // For a non-null template this always returns true, whatever the deletions did.
            boolean delResult = this.deleteTemplateFile(capBusinessTemplate);
            clientSet.add(capBusinessTemplate.getClient());
            logger.info("delete custom template result: " + delResult + ", path: " + baseFolder);
            if (capBusinessTemplate.getTemplateType() == CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType() &&
                    capBusinessTemplate.getFrameType() == CAPBusinessEnum.TemplateFrameType.NO_NEED_FRAME.getType()) {
                //将初始备份也一起删除掉
                deleteTemplateInitialBackup(String.valueOf(capBusinessTemplate.getId()));
                //删除runtime framEdit
                String runtimeEditFolder = CAPBusinessTemplateUtil.getTemplatePath("runtime", capBusinessTemplate, true);
                FileUtil.deleteDirectory(runtimeEditFolder);
                logger.info("delete custom template runtime edit "+runtimeEditFolder);
                //删除manage_frameEdit目录文件
                capBusinessTemplate4EditManager.clearEditableBackupFile(capBusinessTemplate);
            }
        }
        //按涉及的各端删除模板框架
        if (bizId != null) {
            Iterator<Integer> iterator = clientSet.iterator();
            while (iterator.hasNext()) {
                int clientType = iterator.next();
                CAPBusinessUtil.deleteTemplateFrame(bizId, clientType);
            }
        }
    }

    /**
     * Deletes the runtime folder before the base folder and reports true without checking
     * FileUtil's results.
     */
    private boolean deleteTemplateFile(CAPBusinessTemplate capBusinessTemplate) {
        if (capBusinessTemplate == null) {
            return false;
        }
        String basePath = CAPBusinessTemplateUtil.getTemplatePath("base", capBusinessTemplate, false);
        String runtimePath = CAPBusinessTemplateUtil.getTemplatePath("runtime", capBusinessTemplate, false);
        FileUtil.deleteDirectory(runtimePath);
        FileUtil.deleteDirectory(basePath);
        return true;
    }

    private void deleteTemplateInitialBackup(String fileName) {
        // The initial backup is stored as "<templateId>.zip" in the initial backup folder.
        String filePath = CAPBusinessTemplateUtil.getBaseTemplateInitialBackupFolder() + fileName + ".zip";
        FileUtil.deleteFile(filePath);
        logger.info("deleteTemplateInitialBackup " + filePath);
    }

}
