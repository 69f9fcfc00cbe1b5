package com.rentedex.cap4.form.util;

import org.apache.commons.io.FileUtils;

import com.rentedex.ctp.common.exceptions.BusinessException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Small file helpers of the app packages (export and import of apps and forms).
 */
public final class CapUtil {

    private CapUtil() {
    }

    /**
     * Writes text to a file in a folder (UTF-8), making the folder when it is missing and replacing
     * any file of that name.
     * @param folder  folder path, with or without a trailing separator
     * @param fileName file name inside the folder
     * @param content  text to write (null writes an empty file)
     */
    public static File writeFile(String folder, String fileName, String content) throws BusinessException {
        File dir = new File(folder);
        // exists() is checked first, so an existing folder is used as it is. mkdirs returning
        // false means the folder could not be made.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new BusinessException("无法创建目录：" + dir.getAbsolutePath());
        }
        File file = new File(dir, fileName);
        try {
            // Any file of that name is written over. IO failures come out as BusinessException
            // with the file's path.
            FileUtils.writeStringToFile(file, content == null ? "" : content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new BusinessException("写文件失败：" + file.getAbsolutePath(), e);
        }
        return file;
    }
}
