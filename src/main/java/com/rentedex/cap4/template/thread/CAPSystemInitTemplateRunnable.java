/*
 * Keeps the custom template folders for one client type and template type in step between a base
 * area and a runtime area. `run()` logs the work, calls `initCopyFile`, and counts down the
 * optional latch in a finally block. `initCopyFile` first copies runtime entries whose names do
 * not parse as a long of more than five characters into base, replacing same-named base folders.
 * It then copies base folders with such numeric names into runtime, skipping names listed in
 * `updatedFolders`. For the business-index template type, each folder is first stripped of
 * `_edit`/`_rename` entries, and copying then happens child by child rather than per folder.
 */
package com.rentedex.cap4.template.thread;

import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;

public class CAPSystemInitTemplateRunnable implements Runnable {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPSystemInitTemplateRunnable.class);

    /**
     * Together these pick the base and runtime folder pair through `CAPBusinessTemplateUtil` and
     * fill every log prefix; `templateType` also selects the business-index branches.
     */
    private Integer clientType;
    private Integer templateType;

    /** 已更新过的文件夹名，这些文件夹不从基准区覆盖到运行区 */
    private Set<String> updatedFolders;

    /** 执行完成后计数，可为空 */
    private CountDownLatch countDownLatch;

    public CAPSystemInitTemplateRunnable(Integer clientType, Integer templateType, Set<String> updatedFolders) {
        // Passes a null latch, so `run()` skips the countdown.
        this(clientType, templateType, updatedFolders, null);
    }

    public CAPSystemInitTemplateRunnable(Integer clientType, Integer templateType, Set<String> updatedFolders, CountDownLatch countDownLatch) {
        this.clientType = clientType;
        this.templateType = templateType;
        this.updatedFolders = updatedFolders;
        this.countDownLatch = countDownLatch;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        try {
            // A null `updatedFolders` means no folder is skipped in the base-to-runtime pass.
            LOGGER.info(getLogBefore() + " updatedFolders " + (updatedFolders == null ? "null" : updatedFolders.toString()));
            // 根据类型在基准区与运行区之间拷贝模板
            this.initCopyFile();
        } catch (Exception e) {
            // Every Exception from the copy lands here, and copies already finished before the
            // failure stay in place.
            LOGGER.error(getLogBefore() + " IOException " + e.getMessage(), e);
        } finally {
            // The countdown sits in finally so that a caller awaiting the latch is released even
            // when copying throws.
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
        }
        LOGGER.info(getLogBefore() + " use " + (System.currentTimeMillis() - startTime) + " MS");
    }

    private String getLogBefore() {
        // For example, clientType 1 and templateType 3 give the prefix "CAPTemplateCopy,1,3,".
        return "CAPTemplateCopy," + this.clientType + "," + this.templateType + ",";
    }

    private String getLogBaseTypePath(String path) {
        return getLogBefore() + "base to runtime, baseTypePath " + path + ", ";
    }

    private void initCopyFile() throws Exception {
        // 基准区路径
        String baseTypePath = CAPBusinessTemplateUtil.getBaseCustomTemplateClientAndTypeFolder(this.clientType, this.templateType);
        // 运行区路径
        String runtimeTypePath = CAPBusinessTemplateUtil.getRuntimeCustomTemplateClientAndTypeFolder(this.clientType, this.templateType);
        File baseTypeFile = new File(baseTypePath);
        File runtimeTypeFile = new File(runtimeTypePath);
        LOGGER.info(getLogBefore() + "start base：" + baseTypePath + " , runtime：" + runtimeTypePath);

        // 1, 运行区中非uuid命名的内容拷贝到基准区
        if (runtimeTypeFile.exists()) {
            String[] runtimeChildFileNames = runtimeTypeFile.list();
            if (runtimeChildFileNames == null) {
                // If the runtime folder exists but cannot be listed, the whole method returns
                // here, so the base-to-runtime pass is skipped as well.
                return;
            }
            for (int i = 0; i < runtimeChildFileNames.length; i++) {
                if (Strings.isBlank(runtimeChildFileNames[i])) {
                    continue;
                }
                File childFile = new File(runtimeTypeFile, runtimeChildFileNames[i]);
                // 1.1, 文件夹先清理临时文件
                if (childFile.isDirectory()) {
                    // For the business-index type this deletes `_edit`/`_rename` entries and may
                    // remove the folder itself if it ends up empty.
                    this.clearEditFile(childFile);
                    // uuid命名的文件夹不拷贝到基准区
                    if (!isUUIDLong(runtimeChildFileNames[i])) {
                        // A non-numeric folder such as "common" replaces its base copy wholesale:
                        // the old base folder is deleted first, so files removed in runtime do not
                        // linger in base.
                        File toFile = new File(baseTypeFile, runtimeChildFileNames[i]);
                        if (toFile.exists()) {
                            // 1.11 先把同名的文件夹删除
                            FileUtil.deleteDirectory(toFile);
                            LOGGER.info(getLogBefore() + "runtime to base, delete exits " + toFile.getAbsolutePath());
                        }
                        // 1.12 拷贝到基准区
                        FileUtil.copyDirectory(childFile, toFile);
                        LOGGER.info(getLogBefore() + "runtime to base, copy src " + childFile.getAbsolutePath() + " , dest " + toFile.getAbsolutePath());
                    }
                } else {
                    // 1.2, 非文件夹都拷贝到基准区
                    File f = new File(baseTypeFile, runtimeChildFileNames[i]);
                    // Plain files are copied under the same name with no prior delete.
                    FileUtil.copyDirectory(childFile, f);
                    LOGGER.info(getLogBefore() + "runtime to base, copy src " + childFile.getAbsolutePath() + " , dest " + f.getAbsolutePath());
                }
            }
        }

        // 2, 基准区拷贝到运行区
        if (!baseTypeFile.exists()) {
            LOGGER.info(getLogBaseTypePath(baseTypePath) + " not exits");
            // Without a base folder there is nothing to push to runtime; any runtime-to-base
            // copies from step 1 have already been made.
            return;
        }
        String[] baseChildFileNames = baseTypeFile.list();
        if (baseChildFileNames == null) {
            LOGGER.info(getLogBaseTypePath(baseTypePath) + " baseChildFileNames is null");
            return;
        }
        LOGGER.info(getLogBaseTypePath(baseTypePath) + "length " + baseChildFileNames.length + ", " + Arrays.toString(baseChildFileNames));
        for (int i = 0; i < baseChildFileNames.length; i++) {
            if (Strings.isBlank(baseChildFileNames[i])) {
                LOGGER.error(getLogBaseTypePath(baseTypePath) + "foreach is blank " + i + " " + baseChildFileNames[i]);
                continue;
            }
            File childFile = new File(baseTypeFile, baseChildFileNames[i]);
            if (!childFile.exists()) {
                LOGGER.error(getLogBaseTypePath(baseTypePath) + "foreach childFile not exits " + i + " " + childFile.getAbsolutePath());
                continue;
            }
            // 2.1, 只处理uuid命名的文件夹
            if (childFile.isDirectory() && isUUIDLong(baseChildFileNames[i])) {
                // 2.2 先清理临时文件
                this.clearEditFile(childFile);
                // 2.3 如果是业务域的节点
                if (this.templateType == CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType()) {
                    // Business-index folders are copied one child at a time, so a child named in
                    // `updatedFolders` is skipped while its siblings are still refreshed into
                    // runtime/<numeric folder>/<child>.
                    String[] childFiles = childFile.list();
                    // `list()` also returns null when `clearEditFile` has just deleted the emptied
                    // folder, so that case ends up here too.
                    if (childFiles == null) {
                        LOGGER.error(getLogBaseTypePath(baseTypePath) + "foreach business childFiles is null !" + childFile.getAbsolutePath());
                        continue;
                    }
                    LOGGER.info(getLogBaseTypePath(baseTypePath) + "foreach business childFile " + childFile.getAbsolutePath() + " , length " + childFiles.length + ", files " + Arrays.toString(childFiles));
                    for (int cf = 0; cf < childFiles.length; cf++) {
                        // 2.4 如果有已经修改，忽略过去
                        if (this.ignoreCopyToRuntime(childFiles[cf])) {
                            LOGGER.info(getLogBaseTypePath(baseTypePath) + "ignore " + childFile.getAbsolutePath() + File.separator + childFiles[cf]);
                            continue;
                        }
                        // 2.5, 源文件
                        File srcFile = new File(childFile, childFiles[cf]);
                        if (!srcFile.exists()) {
                            LOGGER.error(getLogBaseTypePath(baseTypePath) + "base src not exits " + srcFile.getAbsolutePath());
                            continue;
                        }
                        // 2.6, 最终拷贝到运行区的位置
                        File dstFile = new File(runtimeTypeFile, baseChildFileNames[i] + File.separator + childFiles[cf]);
                        // The destination is deleted before copying so that stale files inside it
                        // do not survive next to the fresh copy.
                        if (dstFile.exists()) {
                            // 2.7 如果已经有了就先删一下
                            FileUtil.deleteDirectory(dstFile);
                            LOGGER.info(getLogBaseTypePath(baseTypePath) + "delete exits dest " + dstFile.getAbsolutePath());
                        }
                        // 2.8 正常拷贝到运行态
                        FileUtil.copyDirectory(srcFile, dstFile);
                        LOGGER.info(getLogBaseTypePath(baseTypePath) + "index copy src " + srcFile.getAbsolutePath() + " , dest " + dstFile.getAbsolutePath());
                    }
                } else if (this.ignoreCopyToRuntime(baseChildFileNames[i])) {
                    // 2.9, 已更新过的文件夹，不复制过去
                    LOGGER.info(getLogBaseTypePath(baseTypePath) + "ignore " + childFile.getAbsolutePath() + File.separator + baseChildFileNames[i]);
                } else {
                    // 2.10, 最终拷贝到运行区的位置
                    File dstFile = new File(runtimeTypeFile, baseChildFileNames[i]);
                    // As in the business-index branch, the destination is deleted first so the
                    // runtime folder becomes an exact copy of the base one.
                    if (dstFile.exists()) {
                        // 2.11 如果已经有了就先删一下
                        FileUtil.deleteDirectory(dstFile);
                        LOGGER.info(getLogBaseTypePath(baseTypePath) + "delete exits dest " + dstFile.getAbsolutePath());
                    }
                    // 2.12 正常拷贝到运行态
                    FileUtil.copyDirectory(childFile, dstFile);
                    LOGGER.info(getLogBaseTypePath(baseTypePath) + "other copy src " + childFile.getAbsolutePath() + " , dest " + dstFile.getAbsolutePath());
                }
            } else {
                // Plain files and folders with non-numeric or short names, e.g. "common" or
                // "12345", are not pushed to runtime; they only travel runtime to base in step 1.
                LOGGER.error(getLogBaseTypePath(baseTypePath) + "is not directory or is not uuid !" + baseChildFileNames[i]);
            }
        }
    }

    // 判断这个folder是否是发生过更新
    private boolean ignoreCopyToRuntime(String folderName) {
        // Names are matched exactly. For business-index templates the names are the children of a
        // numeric folder; for other types they are the numeric folder names themselves.
        return this.updatedFolders != null && this.updatedFolders.contains(folderName);
    }
    private void clearEditFile(File businessFile) {
        // Other template types are left untouched.
        if (this.templateType == CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType()) {
            // 业务域下移除名称含_edit、_rename的临时文件
            String[] childFiles = businessFile.list();
            // This assumes `businessFile` can be listed; a null from `list()` would throw here and
            // be caught in `run()`.
            for (int i = 0; i < childFiles.length; i++) {
                // `indexOf > 0` requires the marker after the first character: "a_edit" is
                // removed, but "_edit" alone is not.
                if (childFiles[i].indexOf("_edit") > 0 || childFiles[i].indexOf("_rename") > 0) {
                    FileUtil.deleteDirectory(new File(businessFile, childFiles[i]));
                    LOGGER.info(getLogBefore() + "clear edit file, delete 1 " + businessFile.getAbsolutePath());
                }
            }
            CAPBusinessTemplateUtil.clearMacOSFile(businessFile);
            // 清理后为空则移除该文件夹
            if (businessFile.list().length == 0) {
                FileUtil.deleteDirectory(businessFile);
                LOGGER.info(getLogBefore() + "clear edit file, delete 2 " + businessFile.getAbsolutePath());
            }
        }
    }

    /**
     * 判断字符串长度大于5且可解析为long
     */
    private static boolean isUUIDLong(String str) {
        if (str == null) {
            return false;
        }
        // Five characters or fewer is rejected before parsing, so "12345" gives false while
        // "123456" gives true.
        if (str.length() <= 5) {
            return false;
        }
        try {
            // `parseLong` also accepts a leading sign, so "-12345" is six characters and passes.
            // Digit strings beyond the long range throw, so they count as non-numeric and go
            // through the runtime-to-base branch.
            Long.parseLong(str);
        } catch (NumberFormatException e) {
            // Every non-numeric name of six or more characters, such as "common", logs an error
            // here on each check.
            LOGGER.error("isUUIDLong " + e.getMessage() + " " + str);
            return false;
        }
        return true;
    }

}
