/* Stand-in for the data-service engine's base exception: only the members this module calls. */
package com.rentedex.datamagic.engine.domain.base;

public class DataMagicException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataMagicException(String message) {
        super(message);
    }

    public DataMagicException(String message, Throwable cause) {
        super(message, cause);
    }
}
