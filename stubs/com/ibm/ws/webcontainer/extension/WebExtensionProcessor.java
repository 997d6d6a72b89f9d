// Stand-in for an outside part (com.ibm.ws.webcontainer.extension.WebExtensionProcessor): makes the
// servlet wrappers of a web application, one per servlet definition.
package com.ibm.ws.webcontainer.extension;

import com.ibm.ws.webcontainer.servlet.ServletWrapper;
import com.ibm.wsspi.webcontainer.servlet.IServletConfig;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.servlet.IServletWrapper;

public class WebExtensionProcessor {

    protected IServletContext webApp;

    public WebExtensionProcessor(IServletContext webApp) {
        this.webApp = webApp;
    }

    public IServletWrapper createServletWrapper(IServletConfig config) throws Exception {
        ServletWrapper w = new ServletWrapper(webApp);
        w.setServletConfig(config);
        return w;
    }
}
