/* Stand-in for the licence and package library (www.* packages): its UUID helper.
 * Only the members this module calls. */
package www.seeyon.com.utils;

import java.util.UUID;

public final class UUIDUtil {

    private UUIDUtil() {
    }

    /** A random non-negative long taken from a random UUID. */
    public static long getUUIDLong() {
        return UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
    }
}
