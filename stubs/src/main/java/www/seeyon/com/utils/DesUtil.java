/* Stand-in for the licence and package library (www.* packages): its DES helper.
 * Only the members this module calls. */
package www.seeyon.com.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

public final class DesUtil {

    private DesUtil() {
    }

    /**
     * Encrypts the text with DES (ECB, PKCS5 padding) under a key made from the key's text (its
     * first 8 bytes, padded with '0' to 8 bytes) and returns it Base64-encoded.
     */
    public static String encode(String text, Object key) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
            return Base64.encodeBase64String(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("DES encryption failed", e);
        }
    }

    private static SecretKey secretKey(Object key) throws GeneralSecurityException {
        byte[] text = String.valueOf(key).getBytes(StandardCharsets.UTF_8);
        byte[] material = Arrays.copyOf(text, Math.max(8, text.length));
        for (int i = text.length; i < material.length; i++) {
            material[i] = '0';
        }
        return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(material));
    }
}
