/* Stand-in for the utility library's coded exception: only the members this module calls. */
package org.songjian.utils;

/** An unchecked exception that carries an error code. */
public class ErrorCodeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int fErrorCode;

    public ErrorCodeException(int aErrorCode, String aMessage) {
        super(aMessage);
        fErrorCode = aErrorCode;
    }

    public int getErrorCode() {
        return fErrorCode;
    }
}
