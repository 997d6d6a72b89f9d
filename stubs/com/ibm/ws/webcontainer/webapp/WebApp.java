// Stand-in for an outside part (com.ibm.ws.webcontainer.webapp.WebApp): one web application of the
// servlet engine - its ServletContext, its initialisation from the web.xml model (context params,
// listeners, filters, servlet wrappers, mappings, load-on-startup, the default, login, logout,
// invoker and extension-factory processors), the mapping of request paths to processors, the filter
// chains, error pages and the plain error page, and its destruction.
package com.ibm.ws.webcontainer.webapp;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.servlet.error.ServletErrorReport;
import com.ibm.ws.container.Container;
import com.ibm.ws.container.ErrorPage;
import com.ibm.ws.webcontainer.VirtualHost;
import com.ibm.ws.webcontainer.VirtualHostConfiguration;
import com.ibm.ws.webcontainer.WebContainer;
import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.extension.WebExtensionProcessor;
import com.ibm.ws.webcontainer.filter.FilterConfig;
import com.ibm.ws.webcontainer.filter.FilterMapping;
import com.ibm.ws.webcontainer.filter.WebAppFilterChain;
import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.ws.webcontainer.servlet.ServletMapping;
import com.ibm.ws.webcontainer.servlet.ServletWrapper;
import com.ibm.ws.webcontainer.util.RequestMapper;
import com.ibm.ws.webcontainer.util.ThreadContextHelper;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.servlet.IServletWrapper;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.Filter;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;

public class WebApp implements IServletContext, RequestProcessor, Container {

    protected static TraceComponent tc = Tr.register(WebApp.class, "Web Container",
            "com.ibm.pvc.webcontainer.resources.messages");

    /** The path of the directory browsing service, which this engine does not offer. */
    public static final String DIR_BROWSING_MAPPING = "/_DirectoryBrowsingServlet";

    public static final String LOGIN_PATH = "/j_security_check";
    public static final String LOGOUT_PATH = "/ibm_security_logout";
    public static final String INVOKER_PATTERN = "/servlet/*";

    /** Path inside the application -> processor. */
    protected RequestMapper requestMapper = new RequestMapper();

    protected WebAppConfiguration config;

    protected ClassLoader loader;

    private String id;
    private Container parent;
    private String contextPath = "";
    private Hashtable attributes = new Hashtable();
    private WebExtensionProcessor webExtensionProcessor;
    private Map servletWrappers = new LinkedHashMap();   // servlet name -> IServletWrapper
    private Map filters = new LinkedHashMap();           // filter name -> Filter
    private List contextListeners = new ArrayList();
    private List contextAttributeListeners = new ArrayList();
    private List requestListeners = new ArrayList();
    private List sessionListeners = new ArrayList();
    private boolean destroyed;

    public WebApp(String id, Container parent) {
        this.id = id;
        this.parent = parent;
    }

    // ------------------------------------------------------------------ container

    public String getName() {
        return id;
    }

    public Container getParent() {
        return parent;
    }

    /** The host that serves this application (parent of its web group), or null. */
    public VirtualHost getVirtualHost() {
        if (parent instanceof WebGroup && parent.getParent() instanceof VirtualHost)
            return (VirtualHost) parent.getParent();
        return null;
    }

    public WebAppConfiguration getConfiguration() {
        return config;
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    public RequestMapper getRequestMapper() {
        return requestMapper;
    }

    public void addMappingTarget(String urlPattern, RequestProcessor target) throws Exception {
        requestMapper.addMapping(urlPattern, target);
    }

    public IServletWrapper getServletWrapper(String servletName) {
        synchronized (servletWrappers) {
            return (IServletWrapper) servletWrappers.get(servletName);
        }
    }

    /** Records a wrapper made after initialisation (e.g. by the invoker) by its servlet name. */
    public void addServletWrapper(String servletName, IServletWrapper wrapper) {
        synchronized (servletWrappers) {
            servletWrappers.put(servletName, wrapper);
        }
    }

    /** Every HttpSessionListener / HttpSessionAttributeListener of the application. */
    public List getSessionListeners() {
        return sessionListeners;
    }

    // ------------------------------------------------------------------ hooks for subclasses

    /** Every dispatch of a request in this application gets its context from here. */
    public WebAppDispatcherContext createDispatchContext() {
        return new WebAppDispatcherContext(this, null);
    }

    public WebExtensionProcessor getWebExtensionProcessor() {
        if (webExtensionProcessor == null)
            webExtensionProcessor = new WebExtensionProcessor(this);
        return webExtensionProcessor;
    }

    public ServletConfig createServletConfig(String id) {
        return new ServletConfig(id);
    }

    /** The processor mapped to "/" (static files, welcome files). */
    public ExtensionProcessor getDefaultExtensionProcessor(WebApp app, HashMap params) {
        return new com.ibm.ws.webcontainer.extension.DefaultExtensionProcessor(app, params);
    }

    /** The processor for /servlet/* (servlets by class name); the plain engine has none. */
    public Object getInvokerExtensionProcessor(WebApp app) {
        return null;
    }

    /** The processor of form-login posts; the plain engine has no security. */
    public ExtensionProcessor getLoginProcessor() {
        return null;
    }

    /** The processor of logouts; the plain engine has no security. */
    public ExtensionProcessor getLogoutProcessor() {
        return null;
    }

    // ------------------------------------------------------------------ initialisation

    /**
     * Initialises the application from its web.xml model with its class loader, to be served at
     * the given context root.
     */
    public void initialize(WebAppConfiguration config, ClassLoader loader, String contextRoot) throws Exception {
        this.config = config;
        this.loader = loader;
        this.contextPath = VirtualHost.normalizeContextRoot(contextRoot);
        File temp = new File(getTempDirectory());
        temp.mkdirs();
        setAttribute("javax.servlet.context.tempdir", temp);

        ClassLoader orig = ThreadContextHelper.getContextClassLoader();
        ThreadContextHelper.setClassLoader(loader);
        try {
            initializeListeners();
            ServletContextEvent event = new ServletContextEvent(this);
            for (int i = 0; i < contextListeners.size(); i++)
                ((ServletContextListener) contextListeners.get(i)).contextInitialized(event);
            initializeFilters();
            initializeServlets();
            loadOnStartup();
            initializeProcessors();
        } finally {
            ThreadContextHelper.setClassLoader(orig);
        }
    }

    private void initializeListeners() throws Exception {
        List names = config.getListeners();
        for (int i = 0; i < names.size(); i++) {
            Object l = loader.loadClass((String) names.get(i)).newInstance();
            if (l instanceof ServletContextListener)
                contextListeners.add(l);
            if (l instanceof ServletContextAttributeListener)
                contextAttributeListeners.add(l);
            if (l instanceof ServletRequestListener)
                requestListeners.add(l);
            if (l instanceof HttpSessionListener || l instanceof HttpSessionAttributeListener)
                sessionListeners.add(l);
        }
    }

    private void initializeFilters() throws Exception {
        for (Iterator it = config.getFilterInfos().values().iterator(); it.hasNext();) {
            FilterConfig fc = (FilterConfig) it.next();
            fc.setServletContext(this);
            Filter f = (Filter) loader.loadClass(fc.getFilterClassName()).newInstance();
            f.init(fc);
            filters.put(fc.getName(), f);
        }
    }

    /** One wrapper per servlet, then the servlet mappings of web.xml. */
    private void initializeServlets() throws Exception {
        WebExtensionProcessor wep = getWebExtensionProcessor();
        for (Iterator it = config.getServletInfos().values().iterator(); it.hasNext();) {
            ServletConfig sc = (ServletConfig) it.next();
            sc.setServletContext(this);
            addServletWrapper(sc.getServletName(), wep.createServletWrapper(sc));
        }
        for (Iterator it = config.getServletMappings().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            IServletWrapper w = getServletWrapper((String) e.getKey());
            if (w == null)
                continue;
            List mappings = (List) e.getValue();
            for (int i = 0; i < mappings.size(); i++)
                requestMapper.addMapping(((ServletMapping) mappings.get(i)).getUrlPattern(), w);
        }
    }

    /** Servlets with a load-on-startup of 0 or more, lowest first; failures are logged. */
    private void loadOnStartup() {
        List order = new ArrayList();
        for (Iterator it = config.getServletInfos().values().iterator(); it.hasNext();) {
            ServletConfig sc = (ServletConfig) it.next();
            if (sc.getStartUpWeight() != null && sc.getStartUpWeight().intValue() >= 0)
                order.add(sc);
        }
        Collections.sort(order, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return ((ServletConfig) a).getStartUpWeight().compareTo(((ServletConfig) b).getStartUpWeight());
            }
        });
        for (int i = 0; i < order.size(); i++) {
            IServletWrapper w = getServletWrapper(((ServletConfig) order.get(i)).getServletName());
            if (w instanceof ServletWrapper) {
                try {
                    ((ServletWrapper) w).load();
                } catch (Throwable t) {
                    Tr.error(tc, "Servlet " + w.getServletName() + " failed to load at startup", t);
                }
            }
        }
    }

    /**
     * The default processor at "/" (unless file serving is off), form login and logout, the
     * invoker at /servlet/*, and one processor per registered extension factory. Mappings from
     * web.xml win over all of them.
     */
    private void initializeProcessors() {
        if (config.isFileServingEnabled()) {
            ExtensionProcessor def = getDefaultExtensionProcessor(this, new HashMap());
            mapIfFree("/", def);
        }
        mapIfFree(LOGIN_PATH, getLoginProcessor());
        mapIfFree(LOGOUT_PATH, getLogoutProcessor());
        Object invoker = getInvokerExtensionProcessor(this);
        if (invoker instanceof RequestProcessor)
            mapIfFree(INVOKER_PATTERN, (RequestProcessor) invoker);
        List factories = WebContainer.getExtensionFactories();
        for (int i = 0; i < factories.size(); i++) {
            ExtensionFactory f = (ExtensionFactory) factories.get(i);
            try {
                ExtensionProcessor p = f.createExtensionProcessor(this);
                List patterns = f.getPatternList();
                if (patterns == null && p != null)
                    patterns = p.getPatternList();
                if (p == null || patterns == null)
                    continue;
                for (int j = 0; j < patterns.size(); j++)
                    mapIfFree((String) patterns.get(j), p);
            } catch (Throwable t) {
                Tr.error(tc, "Extension factory " + f.getClass().getName() + " failed for " + id, t);
            }
        }
    }

    private void mapIfFree(String pattern, RequestProcessor p) {
        if (p != null && !requestMapper.exists(pattern))
            requestMapper.addMapping(pattern, p);
    }

    // ------------------------------------------------------------------ requests

    /**
     * Serves a request as received: maps its path inside the application, sets the servlet path
     * and path info on its dispatch context and calls the processor. A failure goes to the error
     * pages (or the plain error page).
     */
    public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
        HttpServletRequest hreq = (HttpServletRequest) req;
        HttpServletResponse hres = (HttpServletResponse) res;
        Request wreq = (Request) ServletUtil.unwrapRequest(req);
        WebAppDispatcherContext ctx = wreq.getWebAppDispatcherContext();
        if (ctx == null) {
            ctx = createDispatchContext();
            ctx.setEnforceSecurity(true);
            wreq.setWebAppDispatcherContext(ctx);
        }
        ctx.setRequest(hreq);

        ServletRequestEvent event = requestListeners.isEmpty() ? null : new ServletRequestEvent(this, req);
        ClassLoader orig = ThreadContextHelper.getContextClassLoader();
        ThreadContextHelper.setClassLoader(loader);
        try {
            for (int i = 0; event != null && i < requestListeners.size(); i++)
                ((ServletRequestListener) requestListeners.get(i)).requestInitialized(event);
            String path = getPathInApp(hreq);
            RequestMapper.Match m = path == null ? null : requestMapper.match(path);
            if (m == null) {
                hres.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            ctx.setPathElements(m.servletPath, m.pathInfo);
            ctx.setDispatchPath(path);
            if (m.target instanceof IServletWrapper)
                ctx.setCurrentServletReference((IServletWrapper) m.target);
            ((RequestProcessor) m.target).handleRequest(req, res);
        } catch (Throwable t) {
            handleError(hreq, hres, ctx, t);
        } finally {
            try {
                for (int i = requestListeners.size() - 1; event != null && i >= 0; i--)
                    ((ServletRequestListener) requestListeners.get(i)).requestDestroyed(event);
            } finally {
                ThreadContextHelper.setClassLoader(orig);
            }
        }
    }

    /** The decoded request URI without the context path ("/" for the context root itself). */
    private String getPathInApp(HttpServletRequest req) throws IOException {
        WebContainer wc = WebContainer.getWebContainer();
        String uri = WebGroup.decode(WebGroup.stripURL(req.getRequestURI()), wc == null ? "UTF-8" : wc.getURIEncoding());
        if (!uri.startsWith(contextPath))
            return null;
        String path = uri.substring(contextPath.length());
        if (path.length() == 0)
            return "/";
        return path.charAt(0) == '/' ? path : null;
    }

    private void handleError(HttpServletRequest req, HttpServletResponse res, WebAppDispatcherContext ctx, Throwable t) throws Exception {
        ServletErrorReport report;
        if (t instanceof ServletErrorReport) {
            report = (ServletErrorReport) t;
        } else {
            IServletWrapper w = ctx.getCurrentServletReference();
            report = new ServletErrorReport(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    t.getMessage() != null ? t.getMessage() : t.toString(), t, w == null ? null : w.getServletName());
        }
        Tr.error(tc, "Error while serving " + req.getRequestURI(), t);
        if (res.isCommitted())
            return;
        res.resetBuffer();
        res.setStatus(report.getErrorCode());
        sendError(req, res, report);
    }

    /**
     * Answers an error: the error page found by getErrorPageDispatcher (by code, then by exception
     * type) is forwarded to as an ERROR dispatch; without one a plain page is written.
     */
    public void sendError(HttpServletRequest req, HttpServletResponse res, ServletErrorReport report) {
        req.setAttribute("javax.servlet.error.status_code", new Integer(report.getErrorCode()));
        RequestDispatcher rd = null;
        try {
            rd = getErrorPageDispatcher(req, report);
        } catch (Throwable t) {
            Tr.error(tc, "Error page lookup failed", t);
        }
        if (rd != null) {
            try {
                if (rd instanceof WebAppRequestDispatcher)
                    ((WebAppRequestDispatcher) rd).error(req, res);
                else
                    rd.forward(req, res);
                return;
            } catch (Throwable t) {
                Tr.error(tc, "Error page failed", t);
                if (res.isCommitted())
                    return;
                res.resetBuffer();
            }
        }
        writePlainError(res, report.getErrorCode(), report.getMessage());
    }

    /** A small HTML page with the status code and the escaped message. */
    public static void writePlainError(HttpServletResponse res, int code, String message) {
        try {
            res.setStatus(code);
            res.setContentType("text/html; charset=UTF-8");
            StringBuffer page = new StringBuffer();
            page.append("<html><head><title>Error ").append(code).append("</title></head><body><h1>Error ")
                .append(code).append("</h1>");
            if (message != null)
                page.append("<p>").append(escape(message)).append("</p>");
            page.append("</body></html>");
            try {
                // not flushed: the page stays in the response buffer, so its length is known
                res.getWriter().write(page.toString());
            } catch (IllegalStateException e) {
                Writer w = new OutputStreamWriter(res.getOutputStream(), "UTF-8");
                w.write(page.toString());
                w.flush();
            }
        } catch (IOException e) {
            // the client is gone
        }
    }

    private static String escape(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The dispatcher of the error page for a report (by error code, then by the root cause's
     * type), with the javax.servlet.error.* attributes set; null when there is none.
     */
    public RequestDispatcher getErrorPageDispatcher(HttpServletRequest req, ServletErrorReport report) {
        Throwable root = report.getRootCause();
        ErrorPage page = config.getErrorPageByErrorCode(new Integer(report.getErrorCode()));
        if (page == null && root != null)
            page = config.getErrorPageByExceptionType(root);
        if (page == null)
            return null;
        if (report.getMessage() != null)
            req.setAttribute("javax.servlet.error.message", report.getMessage());
        if (root != null) {
            req.setAttribute("javax.servlet.error.exception", root);
            req.setAttribute("javax.servlet.error.exception_type", root.getClass());
        }
        req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
        if (report.getTargetServletName() != null)
            req.setAttribute("javax.servlet.error.servlet_name", report.getTargetServletName());
        String location = page.getLocation();
        return getRequestDispatcher(location.startsWith("/") ? location : "/" + location);
    }

    /**
     * Runs the filters mapped to a dispatch - URL-pattern mappings matching its path, then
     * servlet-name mappings of the servlet, each only for its dispatch modes - and then the target
     * (none when null).
     */
    public void invokeFilters(ServletRequest req, ServletResponse res, WebAppDispatcherContext ctx, String servletName,
            RequestProcessor target) throws Exception {
        int type = ctx == null ? WebAppDispatcherContext.REQUEST : ctx.getDispatcherType();
        String path = ctx == null ? null : ctx.getDispatchPath();
        List chain = new ArrayList();
        List mappings = config == null ? Collections.EMPTY_LIST : config.getFilterMappings();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < mappings.size(); i++) {
                FilterMapping fm = (FilterMapping) mappings.get(i);
                if (fm.getFilterConfig() == null || !fm.appliesTo(type))
                    continue;
                boolean hit;
                if (pass == 0)
                    hit = fm.getUrlPattern() != null && path != null && RequestMapper.matches(fm.getUrlPattern(), path);
                else
                    hit = fm.getUrlPattern() == null && fm.getServletConfig() != null && servletName != null
                            && servletName.equals(fm.getServletConfig().getServletName());
                Filter f = (Filter) filters.get(fm.getFilterConfig().getName());
                if (hit && f != null)
                    chain.add(f);
            }
        }
        if (chain.isEmpty()) {
            if (target != null)
                target.handleRequest(req, res);
            return;
        }
        new WebAppFilterChain(chain, target).doFilter(req, res);
    }

    // ------------------------------------------------------------------ ServletContext

    public String getContextPath() {
        return contextPath;
    }

    public ServletContext getContext(String uripath) {
        VirtualHost host = getVirtualHost();
        return host == null || uripath == null ? null : host.findContextForURI(uripath);
    }

    public int getMajorVersion() {
        return 2;
    }

    public int getMinorVersion() {
        return 5;
    }

    /** web.xml mime-mappings first, then the MIME table of the virtual host. */
    public String getMimeType(String file) {
        if (file == null)
            return null;
        int dot = file.lastIndexOf('.');
        if (dot == -1 || dot < file.lastIndexOf('/'))
            return null;
        String ext = file.substring(dot + 1);
        if (config != null) {
            Map m = config.getMimeMappings();
            String type = (String) m.get(ext);
            if (type != null)
                return type;
            for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (ext.equalsIgnoreCase((String) e.getKey()))
                    return (String) e.getValue();
            }
        }
        VirtualHost host = getVirtualHost();
        VirtualHostConfiguration hc = host == null ? null : host.getConfiguration();
        return hc == null ? null : hc.getMimeType(ext);
    }

    /** The plain engine has no document root of its own: only files under getRealPath exist. */
    public String getRealPath(String path) {
        // In this stub every path gives null, unlike the library's WebApp, which maps a path to a
        // file under the application's document root. Because getResource, getResourceAsStream and
        // getResourcePaths all start from this method, they also give null here for every path.
        return null;
    }

    public URL getResource(String path) throws MalformedURLException {
        String real = getRealPath(path);
        if (real == null)
            return null;
        File f = new File(real);
        return f.exists() ? f.toURI().toURL() : null;
    }

    public InputStream getResourceAsStream(String path) {
        try {
            URL url = getResource(path);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public Set getResourcePaths(String path) {
        String real = getRealPath(path);
        File[] files = real == null ? null : new File(real).listFiles();
        if (files == null)
            return null;
        String base = path.endsWith("/") ? path : path + "/";
        Set set = new TreeSet();
        for (int i = 0; i < files.length; i++)
            set.add(base + files[i].getName() + (files[i].isDirectory() ? "/" : ""));
        return set;
    }

    /** A dispatcher for a path starting with "/" that something in the application serves. */
    public RequestDispatcher getRequestDispatcher(String path) {
        if (path == null || !path.startsWith("/"))
            return null;
        if (requestMapper.match(WebGroup.stripURL(path)) == null)
            return null;
        return new WebAppRequestDispatcher(this, path);
    }

    public RequestDispatcher getNamedDispatcher(String name) {
        IServletWrapper w = getServletWrapper(name);
        return w == null ? null : new WebAppRequestDispatcher(this, w);
    }

    /** @deprecated always null (servlet 2.1 and later) */
    public Servlet getServlet(String name) {
        return null;
    }

    /** @deprecated always empty (servlet 2.1 and later) */
    public Enumeration getServlets() {
        return Collections.enumeration(Collections.EMPTY_LIST);
    }

    /** @deprecated always empty (servlet 2.1 and later) */
    public Enumeration getServletNames() {
        return Collections.enumeration(Collections.EMPTY_LIST);
    }

    public void log(String msg) {
        Tr.info(tc, "[" + getServletContextName() + "] " + msg);
    }

    /** @deprecated */
    public void log(Exception e, String msg) {
        log(msg, e);
    }

    public void log(String msg, Throwable t) {
        Tr.error(tc, "[" + getServletContextName() + "] " + msg, t);
    }

    public String getServerInfo() {
        return "Servlet Engine/2.5";
    }

    public String getInitParameter(String name) {
        return config == null ? null : (String) config.getContextParams().get(name);
    }

    public Enumeration getInitParameterNames() {
        return Collections.enumeration(config == null ? Collections.EMPTY_SET : config.getContextParams().keySet());
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    public void setAttribute(String name, Object value) {
        if (value == null) {
            removeAttribute(name);
            return;
        }
        Object old = attributes.put(name, value);
        for (int i = 0; i < contextAttributeListeners.size(); i++) {
            ServletContextAttributeListener l = (ServletContextAttributeListener) contextAttributeListeners.get(i);
            if (old == null)
                l.attributeAdded(new ServletContextAttributeEvent(this, name, value));
            else
                l.attributeReplaced(new ServletContextAttributeEvent(this, name, old));
        }
    }

    public void removeAttribute(String name) {
        Object old = attributes.remove(name);
        if (old == null)
            return;
        for (int i = 0; i < contextAttributeListeners.size(); i++)
            ((ServletContextAttributeListener) contextAttributeListeners.get(i))
                    .attributeRemoved(new ServletContextAttributeEvent(this, name, old));
    }

    public String getServletContextName() {
        return config == null ? null : config.getDisplayName();
    }

    /** A directory of its own under java.io.tmpdir. */
    public String getTempDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "webapp-" + id).getAbsolutePath();
    }

    // ------------------------------------------------------------------ destruction

    /** Destroys servlets, then filters, then tells the context listeners (in reverse order). */
    public void destroy() {
        synchronized (this) {
            if (destroyed)
                return;
            destroyed = true;
        }
        ClassLoader orig = ThreadContextHelper.getContextClassLoader();
        if (loader != null)
            ThreadContextHelper.setClassLoader(loader);
        try {
            Map done = new IdentityHashMap();
            List targets = new ArrayList(requestMapper.getTargets());
            synchronized (servletWrappers) {
                targets.addAll(servletWrappers.values());
            }
            for (int i = 0; i < targets.size(); i++) {
                Object o = targets.get(i);
                if (o instanceof ServletWrapper && !done.containsKey(o)) {
                    done.put(o, o);
                    try {
                        ((ServletWrapper) o).destroy();
                    } catch (Throwable t) {
                        Tr.error(tc, "Error while destroying a servlet", t);
                    }
                }
            }
            for (Iterator it = filters.values().iterator(); it.hasNext();) {
                try {
                    ((Filter) it.next()).destroy();
                } catch (Throwable t) {
                    Tr.error(tc, "Error while destroying a filter", t);
                }
            }
            filters.clear();
            ServletContextEvent event = new ServletContextEvent(this);
            for (int i = contextListeners.size() - 1; i >= 0; i--) {
                try {
                    ((ServletContextListener) contextListeners.get(i)).contextDestroyed(event);
                } catch (Throwable t) {
                    Tr.error(tc, "Error while destroying the context", t);
                }
            }
        } finally {
            ThreadContextHelper.setClassLoader(orig);
        }
    }
}
