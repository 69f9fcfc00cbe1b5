/* Stand-in for the platform's id generator: only the members this module calls. */
package com.rentedex.ctp.util;

import java.util.UUID;

public final class UUIDLong {

    private UUIDLong() {
    }

    /** A new random 64-bit id (may be negative), as the platform's persistent ids are. */
    public static long longUUID() {
        UUID u = UUID.randomUUID();
        long id = u.getMostSignificantBits() ^ u.getLeastSignificantBits();
        return id == 0L ? longUUID() : id;
    }

    /** A new random id that is always positive. */
    public static long absLongUUID() {
        long id = longUUID();
        return id == Long.MIN_VALUE ? absLongUUID() : Math.abs(id);
    }
}
