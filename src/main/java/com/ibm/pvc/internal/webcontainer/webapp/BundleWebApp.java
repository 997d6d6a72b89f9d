/*
 * Serves a web application whose content lives inside an OSGi bundle. It adapts the container's
 * WebApp so that resources, real paths, resource listings and the application location resolve
 * against bundle entries, optionally under a content folder inside the bundle. handleRequest
 * stores each request's dispatcher context in a per-thread slot, and createDispatchContext chains
 * new contexts from that slot. Error handling fills the standard javax.servlet.error request
 * attributes and picks an error page by status code, then by exception, then the default page, and
 * dispatches through getRequestDispatcher. getContext first starts any bundle that contributes an
 * extension declaring the requested context root.
 */
package com.ibm.pvc.internal.webcontainer.webapp;

import com.ibm.ejs.ras.Tr;
import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.internal.webcontainer.WebContainerConstants;
import com.ibm.pvc.internal.webcontainer.WebContainerUtil;
import com.ibm.pvc.internal.webcontainer.extension.BundleDefaultExtensionProcessor;
import com.ibm.pvc.internal.webcontainer.extension.InvokerExtensionProcessor;
import com.ibm.pvc.internal.webcontainer.security.FormLoginProcessor;
import com.ibm.pvc.internal.webcontainer.security.FormLogoutProcessor;
import com.ibm.pvc.internal.webcontainer.security.WebAppSecurityCollaborator;
import com.ibm.rcp.internal.util.BundleManager;
import com.ibm.websphere.servlet.error.ServletErrorReport;
import com.ibm.ws.container.Container;
import com.ibm.ws.container.ErrorPage;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.webcontainer.WebContainer;
import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.extension.WebExtensionProcessor;
import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.ws.webcontainer.servlet.ServletMapping;
import com.ibm.ws.webcontainer.servlet.ServletWrapper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebGroup;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletConfig;
import com.ibm.wsspi.webcontainer.servlet.IServletWrapper;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class BundleWebApp extends WebApp {

    /**
     * Passed to every dispatcher context this class creates and to the security collaborator.
     */
    WebContainerActivator activator;

    /**
     * Root of the bundle data area obtained from the activator's context; getTempDirectory reports
     * its absolute path.
     */
    private File tempDir;

    protected Bundle bundle;

    /**
     * Folder inside the bundle that holds the web content, or null when the content sits at the
     * bundle root; getResource, getResourcePaths, getRealPath and getLocation prefix paths with
     * it.
     */
    private String webAppContentLocation;

    protected WebAppSecurityCollaborator securityCollaborator;

    /** The dispatch context of the request this thread handles. */
    private ThreadLocal dispatchContext = new ThreadLocal();

    public BundleWebApp(WebContainerActivator activator, WebAppConfiguration config,
                        Dictionary servletContextAttributes, Container parent, Bundle bundle, 
                        String webAppContentLocation) {
        super(config.getId(), parent);
        this.activator = activator;
        // Asking the data area for "/" yields its root directory rather than a named file.
        this.tempDir = WebContainerActivator.context.getDataFile("/");
        this.bundle = bundle;
        this.webAppContentLocation = webAppContentLocation;
        // A null dictionary adds no attributes; each key is turned into a string because servlet
        // context attribute names are strings.
        if (servletContextAttributes != null) {
            for (Enumeration keys = servletContextAttributes.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                setAttribute(key.toString(), servletContextAttributes.get(key));
            }
        }
        // The collaborator receives the same configuration that supplied the application id above.
        securityCollaborator = new WebAppSecurityCollaborator(config, activator);
    }

    public com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext createDispatchContext() {
        // Each call builds a new context chained to the one this thread last stored by
        // handleRequest or setDispatchContext, which is null before either has run.
        return new WebAppDispatcherContext(activator, this,
                (com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext) dispatchContext.get());
    }

    public void setDispatchContext(com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext dispatchContext) {
        this.dispatchContext.set(dispatchContext);
    }

    /**
     * A relative path gets a leading slash, so "error.jsp" becomes "/error.jsp". The stripped URI
     * is used only to check that some processor maps it, and null is returned when nothing does.
     * The dispatcher itself keeps the unstripped path.
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        if (path != null) {
            if (!path.startsWith("/")) {
                path = new StringBuffer("/").append(path).toString();
            }
            String uri = WebGroup.stripURL(path);
            RequestProcessor p = requestMapper.map(uri);
            if ((p == null)) {
                return null;
            }
            return new WebAppRequestDispatcher(this, path);
        }
        return null;
    }

    /*
     * Find and load the appropriate Error Page
     */
    public RequestDispatcher getErrorPageDispatcher(HttpServletRequest req, ServletErrorReport ser) {

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "Looking for defined Error Page!");
        }

        /* Get the error code from the Throwable object */
        Integer errorCode = new Integer(ser.getErrorCode());
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, new StringBuffer("Exception errorCode=").append(errorCode).toString());
        }

        /* Get the exception type from the Throwable object */
        String errorException = ser.getExceptionType();
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, new StringBuffer("Exception type=").append(errorException).toString());
        }

        /* get the error message from the Throwable object */
        String errorMessage = ser.getMessage();
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, new StringBuffer("Exception message=").append(errorMessage).toString());
        }

        /*
         * find the root cause of the servlet exception by following nested
         * ServletException root causes
         */
        ServletException sx = ser;

        // Descends through nested ServletException causes. For ser -> SE1 -> IOException, th ends
        // as the IOException. For ser -> SE1 where SE1 has no cause, th stays SE1. th is null only
        // when the report itself has no root cause.
        Throwable th = sx.getRootCause();
        while ((th != null) && (th instanceof ServletException)) {
            if (((ServletException) th).getRootCause() == null)
                break;
            else {
                sx = (ServletException) th;
                th = sx.getRootCause();
            }
        }

        /* Determine the exception type and set the exception type */

        try {
            // The class is looked up without initialising it, and only when both a root cause and
            // a type name exist.
            if (th != null && errorException != null) {
                Class exceptionClazz;
                exceptionClazz = Class.forName(errorException, false, getClassLoader());
                req.setAttribute("javax.servlet.error.exception_type", exceptionClazz);
            }
        } catch (java.lang.ClassNotFoundException cnfe) {
            // Not found in the application classloader, try the web container's
            try {
                // If the application loader cannot find the type, the web container's own loader
                // is tried. If that also fails, the failure is recorded through FFDC and the
                // exception_type attribute stays unset.
                WebContainer self = com.ibm.pvc.internal.webcontainer.WebContainer.getWebContainer();
                Class exceptionClazz = Class.forName(errorException, false, ((Object) self).getClass().getClassLoader());
                req.setAttribute("javax.servlet.error.exception_type", exceptionClazz);
            } catch (java.lang.ClassNotFoundException cnf) {
                FFDCFilter.processException(cnfe, "com.ibm.ws.webcontainer.webapp.WebApp.getErrorPageDispatcher",
                                            "1385", this);
            }
        }

        /* Set the error message */
        if (errorMessage != null) {
            req.setAttribute("javax.servlet.error.message", errorMessage);
        }

        /* Set the exception throwable object */
        if (th != null)
            req.setAttribute("javax.servlet.error.exception", th);

        /* Set the error request uri */
        req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());

        /* Get and set the servlet name */
        if (ser.getTargetServletName() != null) {
            req.setAttribute("javax.servlet.error.servlet_name", ser.getTargetServletName());
        } // otherwise use the servlet currently referenced by the dispatch context
        else {
            // When the report names no servlet, the container request under any wrappers supplies
            // the servlet its dispatcher context is currently running. The attribute is left unset
            // if there is none.
            Request wsRequest = (Request) ServletUtil.unwrapRequest(req);
            com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext ctxt = wsRequest.getWebAppDispatcherContext();
            IServletWrapper wrapper = ctxt.getCurrentServletReference();
            if (wrapper != null) {
                String name = wrapper.getServletName();
                req.setAttribute("javax.servlet.error.servlet_name", name);
            }
        }

        /* Find and dispatch to error page based on error code */
        String errorURL = null;
        // A page for the status code wins. A page for the exception type is consulted only when no
        // code page exists and a root cause was found.
        ErrorPage ep = config.getErrorPageByErrorCode(errorCode);
        if (ep != null) {
            errorURL = ep.getLocation();
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, new StringBuffer("Found error-code=").append(errorCode).append(" with location=").append(errorURL).toString());
            }
        } else if (th != null) {
            /* Find and dispatch to error page based on exception type */
            ep = config.getErrorPageByExceptionType(th);
            if (ep != null) {
                errorURL = ep.getLocation();
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, new StringBuffer("Found exception-type=").append(errorException).append(" with location=").append(errorURL).toString());
                }
            }
        }
        // With no match, a 403 gets no error page at all. Other codes fall back to the default
        // page, and a null or empty default also yields null.
        if (errorURL == null) {
            //no match found
            if (ser.getErrorCode() == 403)
                return null;
            errorURL = (String) config.getDefaultErrorPage();

            if ((errorURL == null) || (errorURL.equals(""))) {
                return null;
            }
        }

        // Error page locations may be configured without a leading slash. getRequestDispatcher
        // then returns null if nothing maps the location.
        if (!errorURL.startsWith("/")) {
            errorURL = new StringBuffer("/").append(errorURL).toString();
        }

        return getRequestDispatcher(errorURL);
    }

    public ServletConfig createServletConfig(String id) {
        return new ServletConfig(id);
    }

    public ExtensionProcessor getLoginProcessor() {
        return new FormLoginProcessor(this);
    }

    public ExtensionProcessor getLogoutProcessor() {
        return new FormLogoutProcessor(this);
    }

    /**
     * A fixed node name is reported whatever the host.
     */
    public String getNodeName() {
        return "default_node";
    }

    public String getServerInfo() {
        return WebContainerConstants.WEBCONTAINER_NAME;
    }

    public String getServerName() {
        return WebContainerConstants.WEBCONTAINER_NAME;
    }

    public WebExtensionProcessor getWebExtensionProcessor() {
        return new com.ibm.pvc.internal.webcontainer.extension.WebExtensionProcessor(this);
    }

    /**
     * Maps a servlet path to a file system path inside the unpacked bundle. It returns null for a
     * null path, for a bundle packed as a jar, or when the file is found neither under the bundle
     * root nor under the content folder.
     */
    public String getRealPath(String path) {
        // Format the resource path
        path = WebContainerUtil.formatResourceName(path);
        try {
            if (path == null)
                return null;

            URL root = bundle.getEntry("/");
            try {
                // Resolving turns the bundle entry URL into its underlying URL, so a jar protocol
                // here means the bundle is packed and has no real directory.
                root = FileLocator.resolve(root);
            } catch (IOException e) {
                throw e;
            }
            if ("jar".equals(root.getProtocol()))
                return null;

            // Try to get the pluginLocation according to the bundle
            String location = null;
            // Any failure of the FileLocator lookup falls back to the older Platform calls for the
            // same bundle root.
            try {
                URL fileUrl = FileLocator.find(bundle, new Path("/"), null);
                location = FileLocator.toFileURL(fileUrl).getPath();
            } catch (Throwable e) {
                URL fileUrl = Platform.find(bundle, new Path("/"));
                location = Platform.asLocalURL(fileUrl).getPath();
            }

            // strip the leading "/" if the OS is Windows
            if (System.getProperty("os.name").indexOf("Windows") != -1) {
                location = location.substring("/".length());
            }

            // If necessary, add a "/" on the end
            location = location.endsWith("/") ? location : new StringBuffer(location).append("/").toString();

            // Strip off leading "/", if present.
            if (path.startsWith("/")) {
                // location ends with exactly the one slash added above, so one leading slash is
                // removed from the path before joining.
                path = path.substring("/".length());
            }
            // A trailing dot is dropped, so "index." becomes "index".
            path = path.endsWith(".") ? path.substring(0, path.lastIndexOf('.')) : path;

            if (new File(new StringBuffer(location).append(path).toString()).exists()) {
                // An empty path means the bundle root itself. When a content folder is set, that
                // folder is returned instead, e.g. "C:/plugins/x/" + "WebContent".
                if (webAppContentLocation != null && path.length() == 0)
                    return new StringBuffer(location).append(webAppContentLocation).toString();
                else
                    return new StringBuffer(location).append(path).toString();
            } else {
                if (webAppContentLocation == null)
                    return null;
                // The path doesn't exist. Try with webAppContentLocation.
                if (path.startsWith("/")) {
                    // Retries under the content folder joined by one slash, e.g. "WebContent" +
                    // "/" + "img/a.gif".
                    path = new StringBuffer(webAppContentLocation).append(path).toString();
                } else {
                    path = new StringBuffer(webAppContentLocation).append("/").append(path).toString();
                }
                // Check path with webAppContentLocation. If the file still does
                // not exist, return null.
                if (!new File(new StringBuffer(location).append(path).toString()).exists())
                    return null;

                return new StringBuffer(location).append(path).toString();
            }
        } catch (IOException e) {
            // A failure to resolve the bundle root yields null rather than an exception.
            return null;
        }
    }

    /**
     * Lists the direct children of a bundle folder as servlet paths. It returns null when the
     * bundle reports no such folder and an empty set when the folder has no entries.
     */
    public Set getResourcePaths(String path) {
        path = WebContainerUtil.formatResourceName(path);

        if (webAppContentLocation != null)
            path = new StringBuffer(webAppContentLocation).append(path).toString();

        Set set = new HashSet();
        // Entry paths come back relative to the bundle root and include the content folder prefix.
        Enumeration resourcePaths = bundle.getEntryPaths(path);
        if (resourcePaths != null) {
            if (resourcePaths.hasMoreElements()) {
                for (; resourcePaths.hasMoreElements();) {
                    String resourcePath = (String) resourcePaths.nextElement();

                    // Strip off content location from path prefix
                    if (webAppContentLocation != null) {
                        // Cuts through the end of the first occurrence of the content folder name,
                        // so "WebContent/img/" becomes "/img/".
                        int index = resourcePath.indexOf(webAppContentLocation) + webAppContentLocation.length();
                        resourcePath = resourcePath.substring(index);
                    }
                    // Bundle entry paths have no leading slash; resource paths start with one.
                    set.add(resourcePath.startsWith("/") ? resourcePath : "/" + resourcePath);
                }
            }
        } else {
            set = null;
        }
        return set;
    }

    public ExtensionProcessor getDefaultExtensionProcessor(WebApp app, HashMap defaults) {
        return new BundleDefaultExtensionProcessor(this);
    }

    public Object getInvokerExtensionProcessor(WebApp app) {
        return new InvokerExtensionProcessor(app, app.getConfiguration().getInvokerAttributes());
    }

    public String getTempDirectory() {
        // Always the data area root fixed in the constructor.
        return tempDir.getAbsolutePath();
    }

    /**
     * The content folder is prefixed first, then the bundle's own entries are searched. Only when
     * no entry exists is the bundle's class loader search used, which can also reach imported
     * packages and its class path.
     */
    public URL getResource(String path) throws MalformedURLException {
        path = WebContainerUtil.formatResourceName(path);

        if (webAppContentLocation != null)
            path = new StringBuffer(webAppContentLocation).append(path).toString();

        URL url = bundle.getEntry(path);
        if (url != null)
            return url;
        return bundle.getResource(path);
    }

    public void handleRequest(ServletRequest request, ServletResponse response) throws Exception {
        // The servlet request may be wrapped; the container request underneath carries the
        // dispatcher context.
        Request req = (Request) ServletUtil.unwrapRequest(request);
        // Store this request's dispatch context for its thread before delegating, so
        // createDispatchContext can chain from it.
        dispatchContext.set(req.getWebAppDispatcherContext());
        super.handleRequest(request, response);
    }

    public WebAppSecurityCollaborator getSecurityCollaborator() {
        return securityCollaborator;
    }

    /**
     * call destroy on ServletWrapper to destroy servlet and filters.
     * @param servletName - name of servlet to be destroyed
     */
    public boolean removeServlet(String servletName) {

        // Returns true only when a servlet wrapper's destroy completed; an unknown servlet name
        // returns false at once.
        boolean hasDestroyed = false;
        IServletConfig sconfig = config.getServletInfo(servletName);
        if (sconfig == null) {
            return hasDestroyed;
        }
        List l = config.getServletMappings(servletName);
        if (l != null) {
            for (Iterator mappings = l.iterator(); mappings.hasNext();) {
                ServletMapping map = (ServletMapping) mappings.next();
                String mapping = map.getUrlPattern();
                // Patterns starting with neither "/" nor "*" get a slash, so "hello" is looked up
                // as "/hello" while "*.jsp" is left unchanged.
                if (mapping.charAt(0) != '/' && mapping.charAt(0) != '*') {
                    mapping = new StringBuffer(String.valueOf('/')).append(mapping).toString();
                }
                RequestProcessor p = requestMapper.map(mapping);

                // destroy runs on the first wrapper it completes for, and later mappings are
                // skipped. If destroy throws, the problem is logged as a warning and the wrapper
                // of the next mapping is tried.
                if (p != null && p instanceof ServletWrapper) {
                    try {
                        if (!hasDestroyed) {
                            ((ServletWrapper) p).destroy();
                            hasDestroyed = true;
                        }
                    } catch (Throwable th) {
                        Tr.warning(tc, new StringBuffer("Encountered problems while removing servlet ").append(servletName).append(". Details:").append(th).toString());
                    }
                }
            }
        }
        return hasDestroyed;
    }

    /*
     * @see javax.servlet.ServletContext#getContext(java.lang.String)
     */
    public ServletContext getContext(String path) {
        // Any bundle that declares this path as its context root is started first, so the parent
        // lookup can find its application.
        checkRequest(path);

        return super.getContext(path);
    }

    public void setClassLoader(ClassLoader classloader) {
        // Replaces the inherited loader field directly.
        this.loader = classloader;
    }

    /**
     * Returns the absolute directory of the unpacked bundle, with the content folder appended
     * using the platform separator. It returns null when the bundle has no root entry or resolves
     * to anything but a file URL.
     */
    public String getLocation() throws Exception {

        URL root = bundle.getEntry("/");
        if (root == null) {
            return null;
        }

        try {
            root = FileLocator.resolve(root);
        } catch (IOException e) {
            throw e;
        }

        // A jar or other non-file URL has no directory on disk to report.
        if (!("file".equals(root.getProtocol())))
            return null;

        if (webAppContentLocation != null) {
            String path = new File(root.getPath()).getAbsolutePath();
            return new StringBuffer(path).append(File.separator).append(webAppContentLocation).toString();
        }
        return new File(root.getPath()).getAbsolutePath();
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    /**
     * Scans every extension of the web container extension point. For each configuration element
     * named as the context-root parameter whose value equals the requested path, it starts the
     * contributing bundle by its name. A missing registry, extension point or extension list makes
     * the scan a no-op, and a BundleException from a start is ignored.
     */
    private void checkRequest(String contextRoot) {

        IExtensionRegistry registry = Platform.getExtensionRegistry();
        if (registry == null)
            return;

        IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(WebContainerConstants.WEBCONTAINER_EXTENSION_ID);
        if (point == null)
            return;
        IExtension[] extensions = point.getExtensions();
        if (extensions == null)
            return;
        for (int i = 0; i < extensions.length; i++) {
            IConfigurationElement[] els = extensions[i].getConfigurationElements();
            for (int j = 0; j < els.length; j++) {
                if (WebContainerConstants.PARAM_CONTEXT_ROOT.equals(els[j].getName()) && els[j].getValue().equals(contextRoot)) {
                    // start the bundle that contribute the extension point
                    try {
                        BundleManager.start(extensions[i].getContributor().getName());
                    } catch (BundleException e) {
                        //ignore
                    }
                }

            }
        }
    }

}
