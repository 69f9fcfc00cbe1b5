/* Stand-in for the data-service engine's exception thrown when compiling generated sources failed:
 * only the members this module calls. */
package com.rentedex.datamagic.engine.domain.base;

public class CompilerException extends DataMagicException {

    private static final long serialVersionUID = 1L;

    public CompilerException(String message) {
        super(message);
    }

    public CompilerException(String message, Throwable cause) {
        super(message, cause);
    }
}
