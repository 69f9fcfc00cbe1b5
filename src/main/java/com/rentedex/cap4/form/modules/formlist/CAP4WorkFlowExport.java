/*
 * Runs one member's workflow diagram export as a Runnable. It copies each form's system-template
 * diagrams into a source folder for that member, zips the folder, then deletes it. A per-member
 * lock from the export lock manager allows one export per member at a time; a second request made
 * while one runs is logged and dropped, not queued. The collaborators are static and are fetched
 * from the application context when the class loads, so the context must be ready before first
 * use.
 */
package com.rentedex.cap4.form.modules.formlist;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ZipUtil;
import com.rentedex.ctp.workflow.wapi.WorkflowApiManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;

/**
 * 流程导出功能，在单独线程中运行
 */
public class CAP4WorkFlowExport implements Runnable {

    private static final Log              logger             = CtpLogFactory.getLog(CAP4WorkFlowExport.class);
    private String[]                      formIds;
    private Long                          memberId;
    private Locale                        locale;

    private static CAP4WorkflowExportLockManager cap4WorkflowExportLockManager = null;

    private static CAP4FormCacheManager cap4FormCacheManager = (CAP4FormCacheManager)AppContext
                                                                        .getBean("cap4FormCacheManager");
    private static CAP4FormManager cap4FormManager = null;
    private static WorkflowApiManager workflowApiManager = null;

    public CAP4WorkFlowExport(String[] formIds, Long memberId) {
        this.formIds = formIds;
        this.memberId = memberId;
        // The locale is read when the task is created, on the caller's thread, and run uses it
        // later for the localized zip file name.
        this.locale = AppContext.getLocale();
    }
    
    
    static {
        
        cap4WorkflowExportLockManager = (CAP4WorkflowExportLockManager) AppContext.getBean("cap4WorkflowExportLockManager");
        
        workflowApiManager = (WorkflowApiManager) AppContext.getBean("wapi");
        cap4FormManager = (CAP4FormManager) AppContext.getBean("cap4FormManager");
        
    }

    @Override
    public void run() {
        // The lock is taken before any file work, so when another export for this member holds it,
        // no files are touched.
        if (!cap4WorkflowExportLockManager.doLock(memberId)) {
            logger.info("流程导出正在进行中，memberId=" + memberId);
            return;
        }
        try {

        // The base directory is two levels above the working directory: a working directory of
        // /opt/app/tomcat/bin gives /opt/app.
        String tempFolder = new File(new File("").getAbsolutePath()).getParentFile().getParentFile().getPath();
        
        //先清空zip文件夹
        String zipPath = tempFolder + "/base/upload/workflow_export/" + memberId + "/zip";
        // Clearing the previous zip folder leaves only this run's archive there. A failed delete
        // is logged and the export continues.
        File zipFile = new File(zipPath);
        if(zipFile.exists()) {
            //清空
            try {
                FileUtils.deleteDirectory(zipFile);
            } catch (IOException e) {
                logger.error("清空zip文件夹时出现异常：", e);
            }
        }

        // Diagrams are staged under
        // workflow_export/<memberId>/source/<formName>/<templateSubject>/. For member 42 and form
        // Orders this is .../42/source/Orders/....
        tempFolder = tempFolder + "/base/upload/workflow_export/" + memberId + "/source";
        for (String formId : formIds) {
            
            // A non-numeric form id throws here, and no catch inside run handles it, so the export
            // stops; the finally block still releases the lock.
            FormBean formBean = cap4FormCacheManager.getForm(Long.valueOf(formId));
            // Forms missing from the cache are skipped without a log entry.
            if(formBean != null){
                try {
                    List<CtpTemplate> templateList = cap4FormManager.getFormSystemTemplate(formBean.getId());
                    
                    String formFolder = tempFolder + "/" + formBean.getFormName();
                    File formFolderFile = new File(formFolder);
                    if(!formFolderFile.exists()){
                        formFolderFile.mkdirs();
                    }
                    
                    for(CtpTemplate template : templateList){
                        Long workflowId = template.getWorkflowId();
                        String subject = template.getSubject();

                        // Errors are caught per template, so one failing workflow does not stop
                        // the others. FileUtils.copyFile creates the subject folder as needed.
                        try {
                            List<File> fileList = workflowApiManager.exportWorkflowDiagram(workflowId,false);
                            for(File file : fileList){
                                String newFile = formFolder + "/" + subject + "/" + file.getName();
                                logger.debug("newFile=" + newFile);
                                FileUtils.copyFile(file, new File(newFile));
                            }
                        } catch (Exception e) {
                            logger.error("拷贝流程文件时出现异常：", e);
                        }
                        
                    }
                } catch (BusinessException e) {
                    // A failed template lookup skips only that form.
                    logger.error("拷贝表单流程文件出现异常：", e);
                }
            }
        }
        // 将tempFolder下的内容zip
        try {
            File oldFile = new File(tempFolder);
            // The zip folder sits beside source; it is the same folder cleared at the start.
            File targetFolder = new File(oldFile.getParent() + "/zip");
            if (!targetFolder.exists())
                targetFolder.mkdirs();
            // The archive is named with the localized prefix, an underscore and the current date
            // in yyyy-MM-dd, plus .zip.
            File newFile = new File(targetFolder.getPath() + "/" + ResourceUtil.getStringByParams(locale, "form.download.workflow.name", null)
                    + "_" + DateUtil.getDate("yyyy-MM-dd") + ".zip");
            logger.info("流程打包=" + newFile.getName());
            // Entry names are encoded with GBK.
            ZipUtil.zip(oldFile, newFile, false, "GBK", "");
            
            // The source folder is deleted only after zipping succeeds; if zipping throws, the
            // staged files stay in place.
            FileUtils.deleteDirectory(oldFile);
         
        } catch (Exception e) {
            logger.error("压缩文件异常", e);
        }
        
        } finally {
            // 出现未捕获的异常时也要释放锁
            cap4WorkflowExportLockManager.unlock(memberId);
        }
    }
}
