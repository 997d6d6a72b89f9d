// Stand-in for an outside part (com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext): the state
// of one dispatch of a request (as received, forward, include or error page) - the web application,
// servlet path and path info, request URI and query of a forward, whether security is enforced,
// the current servlet, and the enclosing dispatch. The request object answers its path and
// security methods from the current one.
package com.ibm.ws.webcontainer.webapp;

import com.ibm.wsspi.webcontainer.servlet.IServletWrapper;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public class WebAppDispatcherContext {

    public static final int REQUEST = 0;
    public static final int FORWARD = 1;
    public static final int INCLUDE = 2;
    public static final int ERROR = 3;

    private WebApp webApp;
    private WebAppDispatcherContext parent;
    private String servletPath = "";
    private String pathInfo;
    private String dispatchPath;
    private String requestURI;
    private String queryString;
    private boolean enforceSecurity;
    private int dispatcherType = REQUEST;
    private IServletWrapper currentServlet;
    private HttpServletRequest request;

    public WebAppDispatcherContext(WebApp webApp, WebAppDispatcherContext parent) {
        this.webApp = webApp;
        this.parent = parent;
    }

    public WebApp getWebApp() {
        return webApp;
    }

    public WebAppDispatcherContext getParent() {
        return parent;
    }

    public void setParent(WebAppDispatcherContext parent) {
        this.parent = parent;
    }

    public String getServletPath() {
        return servletPath;
    }

    public String getPathInfo() {
        return pathInfo;
    }

    public void setPathElements(String servletPath, String pathInfo) {
        this.servletPath = servletPath == null ? "" : servletPath;
        this.pathInfo = pathInfo;
    }

    /**
     * The path inside the application this dispatch was mapped with (for an include, the included
     * path, while the servlet path and path info stay those of the includer).
     */
    public String getDispatchPath() {
        if (dispatchPath != null)
            return dispatchPath;
        return pathInfo == null ? servletPath : servletPath + pathInfo;
    }

    public void setDispatchPath(String path) {
        this.dispatchPath = path;
    }

    /** The URI set by a forward here or in an enclosing dispatch; null = the URI as received. */
    public String getRequestURI() {
        if (requestURI != null)
            return requestURI;
        return parent == null ? null : parent.getRequestURI();
    }

    public void setRequestURI(String uri) {
        this.requestURI = uri;
    }

    /** The query of the dispatch path, null if none. */
    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String q) {
        this.queryString = q;
    }

    public boolean isEnforceSecurity() {
        return enforceSecurity;
    }

    public void setEnforceSecurity(boolean b) {
        this.enforceSecurity = b;
    }

    public int getDispatcherType() {
        return dispatcherType;
    }

    public void setDispatcherType(int t) {
        this.dispatcherType = t;
    }

    public IServletWrapper getCurrentServletReference() {
        return currentServlet;
    }

    public void setCurrentServletReference(IServletWrapper w) {
        this.currentServlet = w;
    }

    /** The request being dispatched (set by the web application), else the enclosing one's. */
    public HttpServletRequest getRequest() {
        if (request != null)
            return request;
        return parent == null ? null : parent.getRequest();
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /** The plain engine has no security: subclasses answer for the logged-in user. */
    public boolean isUserInRole(String role) {
        return false;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public String getRemoteUser() {
        return null;
    }

    public String getAuthType() {
        return null;
    }
}
