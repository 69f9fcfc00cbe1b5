/*
 * Turns mall parameter text into URL-safe Base64 without padding, and back again. This is only
 * encoding, so anyone can read the text. Both null and "" encode to "", and decode gives "" for
 * empty or invalid input, so the result cannot tell those cases apart.
 */
package com.rentedex.cap4.template.util.mall;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title       : 与商城交换的参数的编码</p>
 * <p>Description : 把参数文本（UTF-8）编码为URL安全的Base64，decode为其逆过程；不做加密</p>
 */
public class Authcode {

    private static final Log LOGGER = LogFactory.getLog(Authcode.class);

    private Authcode() {
    }

    /**
     * 编码，null编码为空串
     */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        // Without padding, the output has no "=" characters. The URL decoder still accepts such
        // unpadded input.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 解码，不是合法的编码时返回空串
     */
    public static String decode(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            // Characters outside the URL-safe alphabet, such as "+" or "/", throw
            // IllegalArgumentException and give "".
            return new String(Base64.getUrlDecoder().decode(text.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("decode mall param error: " + e.getMessage());
            return "";
        }
    }
}
