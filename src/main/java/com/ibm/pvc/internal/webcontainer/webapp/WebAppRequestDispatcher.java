package com.ibm.pvc.internal.webcontainer.webapp;

/**
 * Request dispatcher of a bundle web application. The path is kept as given (with its query);
 * forward, include and error-page dispatch run through the application's dispatch contexts.
 */
public class WebAppRequestDispatcher extends com.ibm.ws.webcontainer.webapp.WebAppRequestDispatcher {

    public WebAppRequestDispatcher(BundleWebApp webApp, String path) {
        super(webApp, path);
    }
}
