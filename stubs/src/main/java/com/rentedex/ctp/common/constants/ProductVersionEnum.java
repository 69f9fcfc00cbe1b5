/* Stand-in for the platform's product versions: only the members this module calls. */
package com.rentedex.ctp.common.constants;

public enum ProductVersionEnum {
    V7_0,
    V7_1;

    /** The version this stand-in host runs: the last one. */
    public static ProductVersionEnum getCurrentVersion() {
        ProductVersionEnum[] all = values();
        return all[all.length - 1];
    }
}
