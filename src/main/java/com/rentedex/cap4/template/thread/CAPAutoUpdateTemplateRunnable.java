/*
 * Applies an update to one business template's files. run looks up the source folder for the
 * template's good id in folderMap and backs up the current base folder. It then strips every
 * non-json file from base and copies the source over it, rebuilding the package for mobile
 * templates. When copyToRuntime is set, the runtime folder is replaced with a copy of base. That
 * also happens when the source folder is missing, so runtime is refreshed from whatever base
 * holds. Any exception is logged and the elapsed time is reported.
 */
package com.rentedex.cap4.template.thread;

import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.util.CAPBuildM3Util;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.cap4.template.vo.CAPBuildTemplateVO;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAPAutoUpdateTemplateRunnable implements Runnable {
    private final static Log LOGGER = CtpLogFactory.getLog(CAPAutoUpdateTemplateRunnable.class);
    private static final String FOLDER = "folder";
    private CAPBusinessTemplate template;
    /**
     * Keyed by the template's good id as a string; each value is a map whose "folder" entry names
     * the source subfolder under autoFolder.
     */
    private Map<String, Object> folderMap;
    private Boolean copyToRuntime;
    private File autoFolder;

    public CAPAutoUpdateTemplateRunnable(CAPBusinessTemplate template, Map<String, Object> folderMap, Boolean copyToRuntime, File autoFolder) {
        this.template = template;
        this.folderMap = folderMap;
        this.copyToRuntime = copyToRuntime;
        this.autoFolder = autoFolder;
    }

    @Override
    public void run() {
        if (template == null || folderMap == null) {
            LOGGER.error("CAPTemplateUpdate template or folderMap is null");
            return;
        }
        String templateStr = template.getGoodId() + " " + template.getId() + " " + template.getName();
        // The key is String.valueOf of the good id, so an id of 5 looks up the entry "5".
        Map<String, Object> map = (Map<String, Object>) folderMap.get(String.valueOf(template.getGoodId()));
        String folder = String.valueOf(map.get(FOLDER));
        LOGGER.info("CAPTemplateUpdate" + templateStr + " 开始，来源目录 " + folder);
        long startTime = System.currentTimeMillis();
        try {
            File updateFolder = new File(this.autoFolder, folder);
            // The base path is resolved before the existence check because the runtime copy below
            // needs it even when no update is applied.
            File baseFolder = new File(CAPBusinessTemplateUtil.getTemplatePath("base", template, false));
            //如果该目录不存在，则跳过
            if (!updateFolder.exists()) {
                LOGGER.error("CAPTemplateUpdate " + template.getId() + "，目录不存在 " + folderMap.toString());
            } else {
                // Backup must come before clearing. If it throws, control jumps to the catch, so
                // base is neither cleared nor overwritten and the runtime refresh is skipped too.
                backUpBaseTemplate(template);
                //删除base目录下除json以外的文件
                clearBaseFileByUpdate(baseFolder);
                // After the clear, base holds the source files together with the json files the
                // clear kept.
                FileUtil.copyDirectory(updateFolder, baseFolder);
                LOGGER.error("CAPTemplateUpdate update copy to base, src " + updateFolder.getAbsolutePath() + " , dest " + baseFolder.getAbsolutePath());
                if (template.getClient().intValue() == CAPBusinessEnum.Platform.MOBILE.getType()) {
                    //移动端，需要重新打包
                    List<CAPBuildTemplateVO> buildVos = new ArrayList<>();
                    buildVos.add(new CAPBuildTemplateVO(template.getEggId(), template.getId(), template.getTemplateType(), template.getClient(), template.getPathId()));
                    CAPBuildM3Util.buildCAPTemplate(buildVos, null);
                }
            }
            // This block sits outside the else, so it runs whether or not the update source
            // existed.
            if (copyToRuntime) {
                File runtimeFolder = new File(CAPBusinessTemplateUtil.getTemplatePath("runtime", template, false));
                //删除runtime目录
                FileUtil.deleteDirectory(runtimeFolder);
                LOGGER.info("CAPTemplateUpdate delete runtimeFolder " + runtimeFolder.getAbsolutePath());
                // Runtime is deleted first so it does not keep files that are no longer in base.
                FileUtil.copyDirectory(baseFolder, runtimeFolder);
                LOGGER.info("CAPTemplateUpdate base copy to runtime, src " + baseFolder.getAbsolutePath() + " , dest " + runtimeFolder.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        LOGGER.info("CAPTemplateUpdate " + templateStr + " use " + (System.currentTimeMillis() - startTime) + " MS");
    }

    /**
     * Walks depth-first and deletes every file whose suffix after the last dot is not exactly
     * "json". For "data.json" the suffix is "json", so it is kept. For "README", lastIndexOf gives
     * -1 and +1 gives 0, so the suffix is the whole name and the file is deleted. The match is
     * case-sensitive, so "A.JSON" is deleted. Each folder, including the top one, is removed if it
     * ends up empty.
     */
    private void clearBaseFileByUpdate(File folder) {
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                clearBaseFileByUpdate(files[i]);
                continue;
            }
            String suffix = files[i].getName().substring(files[i].getName().lastIndexOf(".") + 1);
            if ("json".equals(suffix)) {
                continue;
            }
            FileUtil.deleteFile(files[i]);
        }
        //如果遍历完目录下的所有文件，发现在目录下是个空文件夹，那么会删除空文件夹
        if (folder.listFiles().length == 0) {
            FileUtil.deleteDirectory(folder);
        }
    }

    /**
     * Copies the base folder to "<backup root><yyyy-MM-dd><separator><HHmmss>_<templateId>". Any
     * failure propagates to run's catch.
     */
    private void backUpBaseTemplate(CAPBusinessTemplate template) throws Exception {
        String basePath = CAPBusinessTemplateUtil.getTemplatePath("base", template, false);
        String backPath = CAPBusinessTemplateUtil.getBaseTemplateUpdateBackupFolder()
                + DateUtil.currentDateString("yyyy-MM-dd") + File.separator
                + DateUtil.currentDateString("HHmmss") + "_" + template.getId();
        FileUtil.copyDirectory(basePath, backPath);
        LOGGER.info("CAP4升级模板备份Base目录 " + template.getId() + " " + template.getName() + " path: " + backPath);
    }
}
