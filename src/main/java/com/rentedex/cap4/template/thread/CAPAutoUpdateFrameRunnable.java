/*
 * Pushes a new shared frame folder into every business folder under the PC business-index base
 * template tree, optionally mirroring each result into the runtime tree. run reads the source
 * folder name from the "frame" entry of folderMap and resolves it under autoFolder. It then walks
 * each child of the base business folder. A child named "frame" is deleted as dirty data, and a
 * child without a frame subfolder is skipped. Every other child has its frame backed up,
 * overwritten from the source and, if copyToRuntime is set, copied to runtime; errors are caught
 * per business so the loop continues.
 */
package com.rentedex.cap4.template.thread;

import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAPAutoUpdateFrameRunnable implements Runnable {
    private final static Log LOGGER = CtpLogFactory.getLog(CAPAutoUpdateFrameRunnable.class);
    private static final String FOLDER = "folder";
    private static final String FRAME = "frame";
    /**
     * Keyed by update kind; the value under "frame" is itself a map whose "folder" entry names the
     * source subfolder beneath autoFolder.
     */
    private Map<String, Object> folderMap;
    //是否刷新到runtime目录
    private Boolean copyToRuntime;
    /**
     * Root directory that holds the update source folders.
     */
    private File autoFolder;

    public CAPAutoUpdateFrameRunnable(Map<String, Object> folderMap, Boolean copyToRuntime, File autoFolder) {
        this.folderMap = folderMap;
        this.copyToRuntime = copyToRuntime;
        this.autoFolder = autoFolder;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        Map<String, Object> map = (Map<String, Object>) folderMap.get(FRAME);
        String folder = String.valueOf(map.get(FOLDER));
        File updateFolder = new File(this.autoFolder, folder);
        //如果该目录不存在，则跳过
        if (!updateFolder.exists()) {
            // When the source is absent no business folder is touched, and execution falls through
            // to the timing log at the end.
            LOGGER.error("CAPTemplateFrameUpdate，来源目录不存在 " + folderMap.toString());
        } else {
            // Base folder for the PC client and the business-index template type; each child
            // directory is one business, and its name is used as the business id.
            String pcBaseBusinessPath = CAPBusinessTemplateUtil.getBaseCustomTemplateClientAndTypeFolder(CAPBusinessEnum.Platform.PC.getType(), CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType());
            File businessFolder = new File(pcBaseBusinessPath);
            if (!businessFolder.exists()) {
                LOGGER.info("CAPTemplateFrameUpdate，businessFolder not exits " + businessFolder.getAbsolutePath());
                // This early return also skips the final timing log.
                return;
            }
            File[] files = businessFolder.listFiles();
            for (int i = 0; i < files.length; i++) {
                // A folder named "frame" directly under the business root is not a business, so it
                // is removed and the loop moves on without updating it.
                if (files[i].getName().equals(FRAME)) {
                    //删除脏数据
                    FileUtil.deleteDirectory(files[i]);
                    LOGGER.info("CAPTemplateFrameUpdate，delete dirty data " + files[i].getAbsolutePath());
                    continue;
                }
                File frameFile = new File(files[i], FRAME);
                if (!frameFile.exists()) {
                    LOGGER.info("CAPTemplateFrameUpdate，frame not exits " + frameFile.getAbsolutePath());
                    continue;
                }
                String businessId = files[i].getName();
                try {
                    //备份base/frame目录
                    String backPath = CAPBusinessTemplateUtil.getBaseTemplateUpdateBackupFolder()
                            + DateUtil.currentDateString("yyyy-MM-dd") + File.separator
                            + DateUtil.currentDateString("HHmmss") + "_frame_" + businessId;
                    // The backup lands in "<backup
                    // root><yyyy-MM-dd><separator><HHmmss>_frame_<businessId>". Updates on the
                    // same day share one day folder and are told apart by time and business id.
                    FileUtil.copyDirectory(frameFile, new File(backPath));
                    LOGGER.info("CAPTemplateFrameUpdate，备份base/frame目录 " + businessId + " path: " + backPath);
                    //将新版本frame目录更新到base目录
                    FileUtil.copyDirectory(updateFolder, frameFile);
                    LOGGER.info("CAPTemplateFrameUpdate，update copy frame, src " + updateFolder.getAbsolutePath() + " , dest " + frameFile.getAbsolutePath());
                    if (copyToRuntime) {
                        String pcRuntimeBusinessPath = CAPBusinessTemplateUtil.getRuntimeCustomTemplateClientAndTypeFolder(CAPBusinessEnum.Platform.PC.getType(), CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType());
                        // The runtime copy is taken from the freshly updated base frame rather
                        // than from the source, so runtime mirrors base.
                        File f = new File(pcRuntimeBusinessPath + businessId + File.separator + FRAME);
                        FileUtil.copyDirectory(frameFile, f);
                        LOGGER.info("CAPTemplateFrameUpdate，copy to runtime src " + frameFile.getAbsolutePath() + " , dest " + f.getAbsolutePath());
                    }
                } catch (Exception e) {
                    // Catching inside the loop means one failing business does not stop the
                    // remaining ones.
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
        // Reports elapsed milliseconds for the whole pass over all businesses.
        LOGGER.info("CAPTemplateFrameUpdate，来源目录" + folder + " use " + (System.currentTimeMillis() - startTime) + " MS");
    }
}
