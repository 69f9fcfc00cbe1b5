package com.rentedex.cap4.form.util;

import java.nio.charset.Charset;

/**
 * The character set forms use for text that leaves the program (URL parameters, exported files):
 * the system property "file.encoding" when it names a supported charset, otherwise UTF-8.
 */
public final class FormCharset {

    /**
     * Built once when the class loads, so later changes to "file.encoding" are not seen.
     */
    private static final FormCharset INSTANCE = new FormCharset();

    private final String systemDefaultCharset;

    private FormCharset() {
        String enc = System.getProperty("file.encoding");
        String name = "UTF-8";
        if (enc != null && enc.trim().length() > 0) {
            try {
                // isSupported throws IllegalCharsetNameException, an IllegalArgumentException, for
                // an illegal name; the catch then keeps UTF-8.
                if (Charset.isSupported(enc.trim())) {
                    // Stores the canonical name, so the alias "utf8" is kept as "UTF-8".
                    name = Charset.forName(enc.trim()).name();
                }
            } catch (IllegalArgumentException e) {
                name = "UTF-8";
            }
        }
        systemDefaultCharset = name;
    }

    public static FormCharset getInstance() {
        return INSTANCE;
    }

    /** 系统默认编码 */
    public String getSystemDefaultCharset() {
        return systemDefaultCharset;
    }
}
