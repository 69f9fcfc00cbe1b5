/* Stand-in for the data-service engine's exception thrown when generating sources failed: only the
 * members this module calls. */
package com.rentedex.datamagic.engine.domain.base;

public class GenerationException extends DataMagicException {

    private static final long serialVersionUID = 1L;

    public GenerationException(String message) {
        super(message);
    }

    public GenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
