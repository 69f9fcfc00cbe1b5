/* Stand-in for the licence and package library (www.* packages): its MD5 helper.
 * Only the members this module calls. */
package www.seeyon.com.utils;

import org.apache.commons.codec.digest.DigestUtils;

public final class MD5Util {

    private MD5Util() {
    }

    /** Hex MD5 (lower case) of the text's UTF-8 bytes; null text is hashed as the empty text. */
    public static String MD5(String text) {
        return DigestUtils.md5Hex(text == null ? "" : text);
    }
}
