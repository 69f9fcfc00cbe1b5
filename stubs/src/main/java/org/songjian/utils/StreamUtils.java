/* Stand-in for the utility library's stream and file helpers: only the members this module calls. */
package org.songjian.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public final class StreamUtils {

    private StreamUtils() {
    }

    private static ClassLoader loader() {
        ClassLoader result = Thread.currentThread().getContextClassLoader();
        return result != null ? result : StreamUtils.class.getClassLoader();
    }

    private static InputStream openResource(String aName) {
        InputStream result = loader().getResourceAsStream(aName);
        if (result == null) {
            result = StreamUtils.class.getClassLoader().getResourceAsStream(aName);
        }
        return result;
    }

    /** The class path name of a resource beside aClass: its package path, a slash and aName. */
    public static String getPackageResourceName(Class<?> aClass, String aName) {
        String fClassName = aClass.getName();
        int fDot = fClassName.lastIndexOf('.');
        if (fDot < 0) {
            return aName;
        }
        return fClassName.substring(0, fDot).replace('.', '/') + "/" + aName;
    }

    /** A class path resource's text in UTF-8; a missing resource raises. */
    public static String readResourceText_UTF8(String aName) {
        InputStream fIn = openResource(aName);
        if (fIn == null) {
            ExceptionUtils.raiseExceptionFormat("resource not found: %s", aName);
        }
        return readStreamText(fIn, "UTF-8", true);
    }

    /** A class path properties resource read as UTF-8, or null when it is missing. */
    public static Properties readResourceProperties_UTF8(String aName) {
        InputStream fIn = openResource(aName);
        if (fIn == null) {
            return null;
        }
        try {
            Reader fReader = new InputStreamReader(fIn, StandardCharsets.UTF_8);
            try {
                Properties result = new Properties();
                result.load(fReader);
                return result;
            } finally {
                fReader.close();
            }
        } catch (IOException ex) {
            throw ExceptionUtils.newException(ex);
        }
    }

    /** The rest of the stream as text in the named charset; the stream is closed when aClose is true. */
    public static String readStreamText(InputStream aIn, String aCharset, boolean aClose) {
        ExceptionUtils.checkNull(aIn, "input stream");
        try {
            try {
                ByteArrayOutputStream fOut = new ByteArrayOutputStream();
                inputToOutput(aIn, fOut);
                return new String(fOut.toByteArray(), Charset.forName(aCharset));
            } finally {
                if (aClose) {
                    aIn.close();
                }
            }
        } catch (IOException ex) {
            throw ExceptionUtils.newException(ex);
        }
    }

    /** Copies the rest of aIn to aOut; neither is closed. */
    public static void inputToOutput(InputStream aIn, OutputStream aOut) throws IOException {
        byte[] fBuffer = new byte[8192];
        int fLen;
        while ((fLen = aIn.read(fBuffer)) != -1) {
            aOut.write(fBuffer, 0, fLen);
        }
        aOut.flush();
    }

    /** Writes the text to the file (replacing it) in the named charset; missing parent folders are made. */
    public static void writeStringToFile(String aFileName, String aText, String aCharset) throws IOException {
        writeByteArrayToFile(aText == null ? new byte[0] : aText.getBytes(Charset.forName(aCharset)), aFileName);
    }

    /** Writes the bytes to the file (replacing it); missing parent folders are made. */
    public static void writeByteArrayToFile(byte[] aData, String aFileName) throws IOException {
        File fFile = new File(aFileName);
        File fParent = fFile.getAbsoluteFile().getParentFile();
        if (fParent != null && !fParent.exists()) {
            fParent.mkdirs();
        }
        Files.write(fFile.toPath(), aData);
    }

    /** The whole file's bytes. */
    public static byte[] readBinaryData(String aFileName) throws IOException {
        return Files.readAllBytes(new File(aFileName).toPath());
    }
}
