// Stand-in for an outside part (com.ibm.ws.container.ErrorPage): one <error-page> of web.xml, the
// location served for an error code or an exception type.
package com.ibm.ws.container;

public class ErrorPage {

    private String location;

    /** @param location the page, relative to the context root */
    public ErrorPage(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
