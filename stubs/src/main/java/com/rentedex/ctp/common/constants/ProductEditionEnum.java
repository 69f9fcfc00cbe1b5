/* Stand-in for the platform's product editions: only the members this module calls. The current edition is the one
 * whose ordinal the setting system.ProductId names; edition checks stay in force. */
package com.rentedex.ctp.common.constants;

public enum ProductEditionEnum {
    standard("standard", ""),
    a6("a6", ".a6"),
    group("group", ".group"),
    a6p("a6p", ".a6p"),
    enterprise("enterprise", ".enterprise"),
    a6s("a6s", ".a6s");

    private final String value;

    private final String i18nSuffix;

    ProductEditionEnum(String value, String i18nSuffix) {
        this.value = value;
        this.i18nSuffix = i18nSuffix;
    }

    public String getValue() {
        return value;
    }

    /** The suffix the edition's message bundles carry. */
    public String getI18nSuffix() {
        return i18nSuffix;
    }

    /** The edition whose ordinal is system.ProductId; the first edition when the setting is missing or out of range. */
    public static ProductEditionEnum getCurrentProductEditionEnum() {
        Integer id = SystemProperties.getInstance().getIntegerProperty("system.ProductId");
        ProductEditionEnum[] all = values();
        if (id == null || id < 0 || id >= all.length) {
            return all[0];
        }
        return all[id];
    }
}
