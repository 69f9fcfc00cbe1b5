/* Stand-in for the platform's checked business exception: only the members this module calls. */
package com.rentedex.ctp.common.exceptions;

public class BusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    private String code;

    private Object[] args;

    public BusinessException() {
        super();
    }

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Object[] getArgs() {
        return args;
    }
}
