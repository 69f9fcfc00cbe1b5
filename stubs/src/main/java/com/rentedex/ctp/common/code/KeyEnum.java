/* Stand-in for the platform's keyed enum contract: only the members this module calls. */
package com.rentedex.ctp.common.code;

public interface KeyEnum {

    /** The number the constant is stored as. */
    int getKey();
}
