/* Stand-in for the utility library's string helpers: only the members this module calls. */
package org.songjian.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class StringUtils {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String C_sLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String C_sLettersDigits = C_sLetters + "0123456789";

    private StringUtils() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String aStr) {
        return aStr == null || aStr.trim().isEmpty();
    }

    public static boolean isNoBlank(String aStr) {
        return !isBlank(aStr);
    }

    /** Null becomes the empty string; other text is returned as it is. */
    public static String getBlankStr(String aStr) {
        return aStr == null ? "" : aStr;
    }

    /** Equal texts, two nulls counting as equal. */
    public static boolean sameString(String aStr1, String aStr2) {
        if (aStr1 == null) {
            return aStr2 == null;
        }
        return aStr1.equals(aStr2);
    }

    /** The list as an array; a null list gives null. */
    public static String[] list2Array(List<String> aList) {
        if (aList == null) {
            return null;
        }
        return aList.toArray(new String[aList.size()]);
    }

    /** A random name of aLen letters and digits that starts with a letter. */
    public static String createValueName(int aLen) {
        StringBuilder result = new StringBuilder(aLen);
        for (int i = 0; i < aLen; i++) {
            String fChars = i == 0 ? C_sLetters : C_sLettersDigits;
            result.append(fChars.charAt(RANDOM.nextInt(fChars.length())));
        }
        return result.toString();
    }

    /** Epoch milliseconds as "yyyy-MM-dd HH:mm:ss". */
    public static String getDateStrFromLong(long aTime) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(aTime));
    }

    /** The whole file as text in the named charset. */
    public static String readFileString(File aFile, String aCharset) {
        try {
            return new String(Files.readAllBytes(aFile.toPath()), Charset.forName(aCharset));
        } catch (IOException ex) {
            throw ExceptionUtils.newException(ex);
        }
    }
}
