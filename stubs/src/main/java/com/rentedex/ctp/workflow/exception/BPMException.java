/* Stand-in for the platform's workflow engine exception: only the members this module calls. */
package com.rentedex.ctp.workflow.exception;

import com.rentedex.ctp.common.exceptions.BusinessException;

public class BPMException extends BusinessException {

    private static final long serialVersionUID = 1L;

    public BPMException(String message) {
        super(message);
    }

    public BPMException(String message, Throwable cause) {
        super(message, cause);
    }
}
