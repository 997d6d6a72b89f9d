// Stand-in for an outside part (com.ibm.wsspi.webcontainer.servlet.IServletContext): the web
// application as seen by extension processors and servlet wrappers.
package com.ibm.wsspi.webcontainer.servlet;

import com.ibm.ws.webcontainer.extension.WebExtensionProcessor;
import com.ibm.ws.webcontainer.util.RequestMapper;
import com.ibm.ws.webcontainer.webapp.WebAppConfiguration;
import com.ibm.wsspi.webcontainer.RequestProcessor;

import javax.servlet.ServletContext;

public interface IServletContext extends ServletContext {

    ClassLoader getClassLoader();

    /** Maps paths inside the application to their processors. */
    RequestMapper getRequestMapper();

    void addMappingTarget(String urlPattern, RequestProcessor target) throws Exception;

    WebAppConfiguration getConfiguration();

    IServletWrapper getServletWrapper(String servletName);

    WebExtensionProcessor getWebExtensionProcessor();
}
