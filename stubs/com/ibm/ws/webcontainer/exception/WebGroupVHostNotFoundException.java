// Stand-in for an outside part (com.ibm.ws.webcontainer.exception.WebGroupVHostNotFoundException):
// no virtual host or web application serves the request URI; the HTTP bridge answers 404.
package com.ibm.ws.webcontainer.exception;

public class WebGroupVHostNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public WebGroupVHostNotFoundException(String uri) {
        super(uri);
    }
}
