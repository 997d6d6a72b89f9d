// Stand-in for an outside part (com.ibm.ws.webcontainer.servlet.ServletWrapper): the life cycle of
// one servlet - load (through loadServlet), init with its ServletConfig, service through the filter
// chain of the dispatch, unavailable state, destroy.
package com.ibm.ws.webcontainer.servlet;

import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.util.ThreadContextHelper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletConfig;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.servlet.IServletWrapper;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.security.PrivilegedActionException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletResponse;

public class ServletWrapper implements IServletWrapper {

    /** state: not (or no longer) initialised */
    public static final int UNINITIALIZED = -1;
    /** state: initialised and in service */
    public static final int AVAILABLE = 1;
    /** state: made unavailable by an UnavailableException */
    public static final int UNAVAILABLE = 2;

    protected int state = UNINITIALIZED;
    protected IServletConfig servletConfig;
    protected Servlet target;
    protected ClassLoader targetLoader;
    protected IServletContext context;

    private UnavailableException unavailableException;
    private long unavailableUntil;

    public ServletWrapper(IServletContext parent) {
        this.context = parent;
    }

    /** The servlet definition; gets the web application as its ServletContext if it has none. */
    public void setServletConfig(IServletConfig config) {
        this.servletConfig = config;
        if (config instanceof ServletConfig && config.getServletContext() == null)
            ((ServletConfig) config).setServletContext(context);
    }

    public String getServletName() {
        return servletConfig == null ? null : servletConfig.getServletName();
    }

    public WebApp getWebApp() {
        return (WebApp) context;
    }

    protected void setTargetClassLoader(ClassLoader loader) {
        this.targetLoader = loader;
    }

    /** Installs a new servlet instance; an initialised previous one is destroyed first. */
    protected void createTarget(Servlet s) {
        Servlet old = target;
        if (old != null && old != s && state == AVAILABLE) {
            try {
                old.destroy();
            } catch (Throwable t) {
                // the old instance is dropped anyway
            }
        }
        target = s;
        state = UNINITIALIZED;
    }

    /** Loads the servlet class with the target loader (or the application's) and instantiates it. */
    protected synchronized Servlet loadServlet() throws Exception {
        if (target != null)
            return target;
        ClassLoader loader = targetLoader != null ? targetLoader : context.getClassLoader();
        Class cls;
        try {
            cls = Class.forName(servletConfig.getClassName(), true, loader);
        } catch (ClassNotFoundException e) {
            throw new UnavailableException("Servlet class " + servletConfig.getClassName() + " not found");
        }
        createTarget((Servlet) cls.newInstance());
        return target;
    }

    /** Marks the servlet unavailable after an UnavailableException; a permanent one destroys it. */
    protected void setUnavailable() {
        UnavailableException ue = unavailableException;
        if (ue != null && ue.isPermanent()) {
            doDestroy();
            unavailableUntil = Long.MAX_VALUE;
        } else {
            int secs = ue == null ? 0 : ue.getUnavailableSeconds();
            unavailableUntil = System.currentTimeMillis() + (secs > 0 ? secs * 1000L : 60000L);
        }
        state = UNAVAILABLE;
    }

    protected void setUninitialized() {
        state = UNINITIALIZED;
    }

    /** Loads and initialises the servlet now (load-on-startup). */
    public void load() throws Exception {
        prepare();
    }

    private ClassLoader serviceLoader() {
        return targetLoader != null ? targetLoader : context.getClassLoader();
    }

    /** Asks loadServlet for the instance (it may reload a changed one) and inits it if needed. */
    private Servlet prepare() throws Exception {
        Servlet s = loadServlet();
        if (s == null)
            throw new UnavailableException("Servlet " + getServletName() + " could not be loaded");
        synchronized (this) {
            if (state != AVAILABLE) {
                ClassLoader orig = ThreadContextHelper.getContextClassLoader();
                ThreadContextHelper.setClassLoader(serviceLoader());
                try {
                    s.init(servletConfig);
                } finally {
                    ThreadContextHelper.setClassLoader(orig);
                }
                target = s;
                state = AVAILABLE;
            }
        }
        return s;
    }

    public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
        Request wreq = (Request) ServletUtil.unwrapRequest(req);
        handleRequest(req, res, wreq.getWebAppDispatcherContext());
    }

    /**
     * Serves one dispatch: the filters mapped to the dispatch path and this servlet run first,
     * then the servlet's service method. UnavailableException answers 503 (temporary) or 404
     * (permanent).
     */
    public void handleRequest(ServletRequest req, ServletResponse res, WebAppDispatcherContext dispatchContext) throws Exception {
        if (dispatchContext != null)
            dispatchContext.setCurrentServletReference(this);
        HttpServletResponse hres = (HttpServletResponse) res;
        if (state == UNAVAILABLE) {
            if (System.currentTimeMillis() < unavailableUntil) {
                answerUnavailable(hres);
                return;
            }
            state = UNINITIALIZED;
        }
        final Servlet s;
        try {
            s = prepare();
        } catch (Exception e) {
            UnavailableException ue = findUnavailable(e);
            if (ue == null)
                throw e;
            markUnavailable(ue);
            answerUnavailable(hres);
            return;
        }
        RequestProcessor service = new RequestProcessor() {
            public void handleRequest(ServletRequest rq, ServletResponse rs) throws Exception {
                ClassLoader orig = ThreadContextHelper.getContextClassLoader();
                ThreadContextHelper.setClassLoader(serviceLoader());
                try {
                    s.service(rq, rs);
                } finally {
                    ThreadContextHelper.setClassLoader(orig);
                }
            }
        };
        try {
            getWebApp().invokeFilters(req, res, dispatchContext, getServletName(), service);
        } catch (UnavailableException ue) {
            markUnavailable(ue);
            answerUnavailable(hres);
        }
    }

    private void markUnavailable(UnavailableException ue) {
        unavailableException = ue;
        setUnavailable();
    }

    private void answerUnavailable(HttpServletResponse res) throws Exception {
        UnavailableException ue = unavailableException;
        if (res.isCommitted())
            return;
        if (ue != null && ue.isPermanent())
            res.sendError(HttpServletResponse.SC_NOT_FOUND, ue.getMessage());
        else
            res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, ue == null ? null : ue.getMessage());
    }

    /** The UnavailableException somewhere in a cause chain, or null. */
    private static UnavailableException findUnavailable(Throwable t) {
        for (int i = 0; t != null && i < 10; i++) {
            if (t instanceof UnavailableException)
                return (UnavailableException) t;
            Throwable next = null;
            if (t instanceof ServletException)
                next = ((ServletException) t).getRootCause();
            if (next == null && t instanceof PrivilegedActionException)
                next = ((PrivilegedActionException) t).getException();
            if (next == null)
                next = t.getCause();
            t = next;
        }
        return null;
    }

    /** Calls the servlet's destroy and drops the instance, so a later request loads a new one. */
    protected void doDestroy() {
        Servlet s = target;
        target = null;
        if (s != null && state == AVAILABLE) {
            ClassLoader orig = ThreadContextHelper.getContextClassLoader();
            ThreadContextHelper.setClassLoader(serviceLoader());
            try {
                s.destroy();
            } finally {
                ThreadContextHelper.setClassLoader(orig);
            }
        }
    }

    public void destroy() {
        try {
            if (state == AVAILABLE)
                doDestroy();
        } finally {
            state = UNINITIALIZED;
            invalidateCacheWrappers();
        }
    }

    /** Mapping results are not cached by this engine, so there is nothing to drop. */
    public void invalidateCacheWrappers() {
    }
}
