/* Stand-in for the data-service engine's naming rules for generated code: only the members this
 * module calls. */
package com.rentedex.datamagic.engine.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Names of generated packages and classes. A business id is 40 characters: "0000" for built-in
 * services or "0001" for others, a 4-character domain code, then 32 hex digits. So:
 * <ul>
 * <li>service interfaces: {@code com.rentedex.cap4.magic.p<domain>.v<version>.C<businessId>};</li>
 * <li>implementations: {@code com.rentedex.cap4.magic.p<domain>.C<md5>};</li>
 * <li>entities: {@code com.rentedex.cap4.magic.p<first 20 of businessId>.v<version>.vo.<objName>}.</li>
 * </ul>
 */
public final class GenerateUtils {

    private static final String ROOT_PACKAGE = "com.rentedex.cap4.magic";
    private static final String THIRD_PREFIX = "0001";
    private static final String THIRD_DOMAIN = "1000";

    private GenerateUtils() {
    }

    /** A business id for a service made from the given number; the same number gives the same id. */
    public static String generateThirdBusinessId(long id) {
        return THIRD_PREFIX + THIRD_DOMAIN + PrivateUtils.generateMD5(String.valueOf(id));
    }

    /** Package of the implementations belonging to a business. */
    public static String generateServiceImplPath(String businessId) {
        return ROOT_PACKAGE + ".p" + domain(businessId);
    }

    /** Package of a service's interface. */
    public static String generateServicePackage(String businessId, String version) {
        return generateServiceImplPath(businessId) + "." + versionSegment(version);
    }

    /** Simple name of a service's interface. */
    public static String generateServiceName(String businessId) {
        return "C" + identifierPart(businessId);
    }

    /** Package of a service's entity classes. */
    public static String generateEntityPackage(String businessId, String version) {
        String id = identifierPart(businessId);
        if (id.length() > 20) {
            id = id.substring(0, 20);
        }
        return ROOT_PACKAGE + ".p" + id + "." + versionSegment(version) + ".vo";
    }

    /** Simple name of a generated class of a business and version, told apart by the given id. */
    public static String generateServiceImplName(String businessId, String version, String implId) {
        return "C" + PrivateUtils.generateMD5(businessId + "_" + version + "_" + implId);
    }

    /** A new random name: the prefix followed by 32 hex digits. */
    public static String generateRandomMD5(String prefix) {
        return (prefix == null ? "" : prefix) + PrivateUtils.generateMD5(UUID.randomUUID().toString());
    }

    /** What every generated implementation imports. */
    public static List<String> getDefaultImportList() {
        List<String> result = new ArrayList<String>();
        result.add("java.util.*");
        result.add("com.rentedex.datamagic.engine.domain.base.DataMagicContext");
        return result;
    }

    private static String domain(String businessId) {
        String id = identifierPart(businessId);
        return id.length() >= 8 ? id.substring(4, 8) : id;
    }

    private static String versionSegment(String version) {
        String v = identifierPart(version);
        return v.startsWith("v") ? v : "v" + v;
    }

    private static String identifierPart(String text) {
        if (text == null || text.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(Character.isLetterOrDigit(c) && c < 128 || c == '_' ? c : '_');
        }
        return sb.toString();
    }
}
