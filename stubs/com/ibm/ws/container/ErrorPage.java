// Stand-in for an outside part (com.ibm.ws.container.ErrorPage): one <error-page> of web.xml, the
// location served for an error code or an exception type.
package com.ibm.ws.container;

public class ErrorPage {

    private String location;
    private String errorParam;

    /**
     * @param location   the page, relative to the context root
     * @param errorParam the error code or the exception class name it answers
     */
    public ErrorPage(String location, String errorParam) {
        this.location = location;
        this.errorParam = errorParam;
    }

    public String getLocation() {
        return location;
    }

    public String getErrorParam() {
        return errorParam;
    }
}
