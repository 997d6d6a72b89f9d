// Stand-in for an outside part (com.ibm.ws.webcontainer.servlet.ServletMapping): one
// <servlet-mapping> of web.xml.
package com.ibm.ws.webcontainer.servlet;

public class ServletMapping {

    private ServletConfig servletConfig;
    private String urlPattern;

    public ServletMapping() {
    }

    public ServletConfig getServletConfig() {
        return servletConfig;
    }

    public void setServletConfig(ServletConfig servletConfig) {
        this.servletConfig = servletConfig;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }
}
