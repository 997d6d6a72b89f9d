// Stand-in for an outside part (com.ibm.websphere.servlet.error.ServletErrorReport): the error the
// container hands to the error-page lookup - status code, message, root cause and target servlet.
package com.ibm.websphere.servlet.error;

import javax.servlet.ServletException;

public class ServletErrorReport extends ServletException {

    private static final long serialVersionUID = 1L;

    private int errorCode;
    private String targetServletName;

    public ServletErrorReport(int code, String message) {
        this(code, message, null, null);
    }

    public ServletErrorReport(int code, String message, Throwable rootCause, String targetServletName) {
        super(message, rootCause);
        this.errorCode = code;
        this.targetServletName = targetServletName;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The class name of the root cause, null without one. */
    public String getExceptionType() {
        Throwable t = getRootCause();
        return t == null ? null : t.getClass().getName();
    }

    public String getTargetServletName() {
        return targetServletName;
    }
}
