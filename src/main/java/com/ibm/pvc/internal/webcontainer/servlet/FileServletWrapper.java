package com.ibm.pvc.internal.webcontainer.servlet;

import com.ibm.pvc.internal.webcontainer.extension.BundleDefaultExtensionProcessor;
import com.ibm.ws.webcontainer.webapp.WebApp;

/**
 * Serves a static resource of a bundle web application. The default extension processor
 * subclasses it per resource, supplying the content, length and modification time.
 */
public class FileServletWrapper extends com.ibm.ws.webcontainer.servlet.FileServletWrapper {

    public FileServletWrapper(WebApp webApp, BundleDefaultExtensionProcessor processor) {
        super(webApp, processor);
    }
}
