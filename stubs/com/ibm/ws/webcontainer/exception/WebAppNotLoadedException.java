// Stand-in for an outside part (com.ibm.ws.webcontainer.exception.WebAppNotLoadedException): a web
// application could not be deployed.
package com.ibm.ws.webcontainer.exception;

public class WebAppNotLoadedException extends Exception {

    private static final long serialVersionUID = 1L;

    public WebAppNotLoadedException(String message) {
        super(message);
    }

    public WebAppNotLoadedException(Throwable cause) {
        super(cause);
    }
}
