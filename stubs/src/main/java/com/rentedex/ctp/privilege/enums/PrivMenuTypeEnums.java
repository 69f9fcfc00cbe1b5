/* Stand-in for the platform's menu kinds: only the members this module calls. */
package com.rentedex.ctp.privilege.enums;

public enum PrivMenuTypeEnums {
    /** A CAP4 business application's menu. */
    businessCap4Menu(14);

    private final int key;

    PrivMenuTypeEnums(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
