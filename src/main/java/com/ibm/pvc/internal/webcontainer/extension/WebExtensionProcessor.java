package com.ibm.pvc.internal.webcontainer.extension;

import com.ibm.pvc.internal.webcontainer.servlet.ServletWrapper;
import com.ibm.pvc.internal.webcontainer.webapp.BundleWebApp;
import com.ibm.wsspi.webcontainer.servlet.IServletConfig;
import com.ibm.wsspi.webcontainer.servlet.IServletWrapper;

/**
 * Makes the servlet wrappers of a bundle web application: each servlet gets the bundle
 * ServletWrapper, which adds the security checks and JSP recompilation.
 */
public class WebExtensionProcessor extends com.ibm.ws.webcontainer.extension.WebExtensionProcessor {

    public WebExtensionProcessor(BundleWebApp webApp) {
        super(webApp);
    }

    public IServletWrapper createServletWrapper(IServletConfig config) throws Exception {
        ServletWrapper wrapper = new ServletWrapper(webApp);
        wrapper.setServletConfig(config);
        return wrapper;
    }
}
