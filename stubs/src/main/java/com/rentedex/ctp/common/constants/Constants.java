/* Stand-in for the platform's general constants: only the members this module calls. */
package com.rentedex.ctp.common.constants;

public class Constants {

    /** Where a user signed in from (the User's login sign). */
    public enum login_sign {
        pc(1),
        phone(2),
        wechat(3),
        ucpc(4);

        private final int value;

        login_sign(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /** The name of the sign with that value; "pc" for an unknown value. */
        public static String stringValueOf(int value) {
            for (login_sign s : values()) {
                if (s.value == value) {
                    return s.name();
                }
            }
            return pc.name();
        }
    }

    /** The kind of client a user agent belongs to. */
    public enum login_useragent_from {
        pc,
        mobile,
        weixin
    }
}
