/* Stand-in for the platform's stream helpers: only the members this module calls. Hands on to commons-io. */
package com.rentedex.ctp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class IOUtility {

    private IOUtility() {
    }

    /** Copies the stream to the end into out; neither is closed. Returns the bytes copied. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return IOUtils.copyLarge(in, out);
    }

    /** Writes the file's bytes into out (left open). */
    public static long copy(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return IOUtils.copyLarge(in, out);
        } finally {
            in.close();
        }
    }

    /** Copies the file to the target file (a folder as target takes it under its own name). */
    public static void copy(File src, File dest) throws IOException {
        if (dest.isDirectory()) {
            FileUtils.copyFileToDirectory(src, dest);
        } else {
            FileUtils.copyFile(src, dest);
        }
    }

    /** Writes the bytes as the file at path, making its folder when missing. */
    public static void copy(byte[] data, String path) throws IOException {
        FileUtils.writeByteArrayToFile(new File(path), data);
    }

    /** The rest of the stream (not closed). */
    public static byte[] toByteArray(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    /** The rest of the stream as UTF-8 text (not closed). */
    public static String toString(InputStream in) throws IOException {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
}
