/*
 * Routes requests under /servlet/ to servlet classes that the path names. getPatternList claims
 * that prefix for this processor. handleRequest splits the path info into a class name and the
 * rest, and gets a wrapper from getWrapper. It then fills in the container request's dispatcher
 * context and hands the request to the wrapper. getWrapper caches one wrapper per class name, and
 * it is synchronized, so concurrent first requests for a class build only one wrapper.
 */
package com.ibm.pvc.internal.webcontainer.extension;

import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletWrapper;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves /servlet/&lt;class name&gt;[/path info]: the first request for a servlet class of the
 * application makes a wrapper for it and maps it at /servlet/&lt;class name&gt; and below, so later
 * requests reach it directly. Mappings from web.xml win, since they are made first.
 */
public class InvokerExtensionProcessor implements ExtensionProcessor {

    private static final String PREFIX = "/servlet/";

    private WebApp webApp;
    /**
     * Only getWrapper reads or writes this map, and it does so under the object lock.
     */
    private Map wrappers = new HashMap();   // class name -> wrapper

    public InvokerExtensionProcessor(WebApp webApp, Map attributes) {
        this.webApp = webApp;
    }

    public List getPatternList() {
        List patterns = new ArrayList();
        patterns.add(PREFIX + "*");
        return patterns;
    }

    public void handleRequest(ServletRequest request, ServletResponse response) throws Exception {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        String pathInfo = req.getPathInfo();
        // A null or "/" path info names no class, so the response is 404.
        if (pathInfo == null || pathInfo.length() < 2) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // For "/a.B/x/y", slash is 4, className is "a.B" and rest is "/x/y". For "/a.B" there is
        // no second slash, so rest is null.
        int slash = pathInfo.indexOf('/', 1);
        String className = slash == -1 ? pathInfo.substring(1) : pathInfo.substring(1, slash);
        String rest = slash == -1 ? null : pathInfo.substring(slash);

        IServletWrapper wrapper = getWrapper(className);
        if (wrapper == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The dispatcher context belongs to the container's own request, so any wrapper around the
        // request is removed first. Its path elements and current servlet must be set before the
        // wrapper runs.
        WebAppDispatcherContext ctx = ((Request) ServletUtil.unwrapRequest(request)).getWebAppDispatcherContext();
        ctx.setPathElements(PREFIX + className, rest);
        ctx.setCurrentServletReference(wrapper);
        wrapper.handleRequest(request, response);
    }

    /** The wrapper of a servlet class of the application, made once; null if it is no servlet. */
    private synchronized IServletWrapper getWrapper(String className) throws Exception {
        IServletWrapper wrapper = (IServletWrapper) wrappers.get(className);
        if (wrapper != null)
            return wrapper;
        try {
            // Passing false loads the class without running its static initializers.
            Class cls = Class.forName(className, false, webApp.getClassLoader());
            if (!Servlet.class.isAssignableFrom(cls))
                return null;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
        ServletConfig config = webApp.createServletConfig("Invoker" + className);
        config.setServletName(className);
        config.setClassName(className);
        config.setServletContext(webApp);
        wrapper = webApp.getWebExtensionProcessor().createServletWrapper(config);
        wrappers.put(className, wrapper);
        webApp.addServletWrapper(className, wrapper);
        webApp.addMappingTarget(PREFIX + className + "/*", wrapper);
        return wrapper;
    }
}
