/* Stand-in for the data-service engine's small helpers: only the members this module calls. */
package com.rentedex.datamagic.engine.utils;

import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.codec.digest.DigestUtils;

public final class PrivateUtils {

    private PrivateUtils() {
    }

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String generateMD5(String text) {
        return DigestUtils.md5Hex(text == null ? "" : text);
    }

    /** A random number from 0 (inclusive) to the bound (exclusive); 0 when the bound is not positive. */
    public static int randomInt(int bound) {
        return bound <= 0 ? 0 : ThreadLocalRandom.current().nextInt(bound);
    }

    /** The text with its first character in upper case. */
    public static String toUpperInitial(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
