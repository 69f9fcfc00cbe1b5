/* Stand-in for the platform's text encoder: only the members this module calls. */
package com.rentedex.ctp.util;

/**
 * The platform hides some of its settings with this encoder. Decoding is not provided here: decode hands back the
 * text it is given, unchanged.
 */
public final class TextEncoder {

    private TextEncoder() {
    }

    /** Decoding is not provided: returns the text unchanged (null stays null). */
    public static String decode(String text) {
        return text;
    }
}
