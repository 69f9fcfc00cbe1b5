/* Stand-in for the platform's zip helpers: only the members this module calls. Hands on to zip4j. */
package com.rentedex.ctp.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Zips a file or folder and unzips archives. A password (when not blank) encrypts the entries with standard zip
 * encryption. With includeRoot, the folder itself is the archive's top entry; without it, the folder's content is.
 */
public final class ZipUtil {

    private ZipUtil() {
    }

    /** As zip(src, zipFile, includeRoot, null, null), a failure reported as an IOException. */
    public static void zip(File src, File zipFile, boolean includeRoot) throws IOException {
        try {
            zip(src, zipFile, includeRoot, null, null);
        } catch (ZipException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static void zip(File src, File zipFile, String password, boolean includeRoot) throws ZipException {
        zip(src, zipFile, includeRoot, null, password);
    }

    /** As zip(src, zipFile, includeRoot), the entry names written in the charset (null: the default). */
    public static void zip(File src, File zipFile, boolean includeRoot, String charset, String password)
            throws ZipException {
        if (src == null || !src.exists()) {
            throw new ZipException("nothing to zip: " + src);
        }
        if (zipFile.exists() && !zipFile.delete()) {
            throw new ZipException("cannot replace " + zipFile);
        }
        File parent = zipFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        ZipFile zip = new ZipFile(zipFile);
        if (charset != null && !charset.trim().isEmpty()) {
            zip.setFileNameCharset(charset);
        }
        ZipParameters p = new ZipParameters();
        p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        if (password != null && !password.isEmpty()) {
            p.setEncryptFiles(true);
            p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            p.setPassword(password);
        }
        if (src.isFile()) {
            zip.addFile(src, p);
        } else if (includeRoot) {
            p.setIncludeRootFolder(true);
            zip.addFolder(src, p);
        } else {
            File[] children = src.listFiles();
            ArrayList<File> files = new ArrayList<File>();
            if (children != null) {
                for (File f : children) {
                    if (f.isDirectory()) {
                        ZipParameters dp = copy(p);
                        dp.setIncludeRootFolder(true);
                        zip.addFolder(f, dp);
                    } else {
                        files.add(f);
                    }
                }
            }
            if (!files.isEmpty()) {
                zip.addFiles(files, p);
            }
        }
    }

    private static ZipParameters copy(ZipParameters p) {
        ZipParameters c = new ZipParameters();
        c.setCompressionMethod(p.getCompressionMethod());
        c.setCompressionLevel(p.getCompressionLevel());
        if (p.isEncryptFiles()) {
            c.setEncryptFiles(true);
            c.setEncryptionMethod(p.getEncryptionMethod());
            c.setPassword(p.getPassword());
        }
        return c;
    }

    /** As unzip(zipFile, destDir, null), a failure reported as an IOException. */
    public static void unzip(File zipFile, File destDir) throws IOException {
        try {
            unzip(zipFile, destDir, null);
        } catch (ZipException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Unpacks the archive into the folder (made when missing); the password opens encrypted entries. */
    public static void unzip(File zipFile, File destDir, String password) throws ZipException {
        ZipFile zip = new ZipFile(zipFile);
        if (!zip.isValidZipFile()) {
            throw new ZipException("not a zip file: " + zipFile);
        }
        if (password != null && !password.isEmpty() && zip.isEncrypted()) {
            zip.setPassword(password);
        }
        if (!destDir.isDirectory()) {
            destDir.mkdirs();
        }
        zip.extractAll(destDir.getAbsolutePath());
    }
}
