/* Stand-in for the platform's security helper: only the members this module calls. */
package com.rentedex.ctp.common.security;

import org.apache.commons.codec.digest.DigestUtils;

public final class SecurityHelper {

    private SecurityHelper() {
    }

    /** The check value a download link carries for these values: the hex SHA-256 of their texts joined by '|'. */
    public static String digest(Object... values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sb.append('|');
                }
                sb.append(values[i]);
            }
        }
        return DigestUtils.sha256Hex(sb.toString());
    }

    /** Whether v is the check value of these values. */
    public static boolean check(String v, Object... values) {
        return v != null && v.equals(digest(values));
    }
}
