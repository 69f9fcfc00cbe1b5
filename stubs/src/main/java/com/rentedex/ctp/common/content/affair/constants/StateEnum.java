/* Stand-in for the platform's affair states: only the members this module calls. */
package com.rentedex.ctp.common.content.affair.constants;

public enum StateEnum {
    col_waitSend(1),
    col_sent(2),
    col_pending(3),
    col_done(4);

    private final int key;

    StateEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
