/* Stand-in for the platform's user-message constants: only the members this module calls. */
package com.rentedex.ctp.common.usermessage;

public class Constants {

    /** How a message's link opens. */
    public enum LinkOpenType {
        open,
        href
    }
}
