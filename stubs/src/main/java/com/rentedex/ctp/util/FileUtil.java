/* Stand-in for the platform's file helpers: only the members this module calls. Hands on to commons-io. */
package com.rentedex.ctp.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.io.FileUtils;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Copies a file, or a folder with all it holds. A file copied onto an existing folder goes into it under its own
     * name; missing parent folders are made. A failure is thrown as an UncheckedIOException.
     */
    public static void copyFile(File src, File dest) {
        try {
            if (src.isDirectory()) {
                FileUtils.copyDirectory(src, dest, true);
            } else if (dest.isDirectory()) {
                FileUtils.copyFileToDirectory(src, dest, true);
            } else {
                FileUtils.copyFile(src, dest, true);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot copy " + src + " to " + dest, e);
        }
    }

    /** Deletes a file, or a folder with all it holds; true when nothing is left of it. */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        FileUtils.deleteQuietly(file);
        return !file.exists();
    }

    /** Makes the folder and its parents; true when it exists afterwards. */
    public static boolean makeDir(String dir) {
        File f = new File(dir);
        return f.isDirectory() || f.mkdirs() || f.isDirectory();
    }
}
