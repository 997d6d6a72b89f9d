// Stand-in for an outside part (com.ibm.ws.webcontainer.webapp.WebAppRequestDispatcher): forward,
// include and error-page dispatch inside a web application. Each dispatch runs with a new dispatch
// context from the application (security not enforced), chained to the current one and restored
// afterwards.
package com.ibm.ws.webcontainer.webapp;

import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.util.RequestMapper;
import com.ibm.ws.webcontainer.util.ThreadContextHelper;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletWrapper;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class WebAppRequestDispatcher implements RequestDispatcher {

    private static final String[] INCLUDE_ATTRS = { "javax.servlet.include.request_uri",
            "javax.servlet.include.context_path", "javax.servlet.include.servlet_path",
            "javax.servlet.include.path_info", "javax.servlet.include.query_string" };

    private static final String[] FORWARD_ATTRS = { "javax.servlet.forward.request_uri",
            "javax.servlet.forward.context_path", "javax.servlet.forward.servlet_path",
            "javax.servlet.forward.path_info", "javax.servlet.forward.query_string" };

    protected WebApp webApp;
    /** The path inside the application, possibly with a query; null for a named dispatcher. */
    protected String path;
    private IServletWrapper namedTarget;

    public WebAppRequestDispatcher(WebApp webApp, String path) {
        this.webApp = webApp;
        this.path = path;
    }

    /** A named dispatcher: the servlet is called without changing the request's paths. */
    public WebAppRequestDispatcher(WebApp webApp, IServletWrapper target) {
        this.webApp = webApp;
        this.namedTarget = target;
    }

    public void forward(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        dispatch(req, res, WebAppDispatcherContext.FORWARD);
    }

    public void include(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        dispatch(req, res, WebAppDispatcherContext.INCLUDE);
    }

    /** A forward to an error page, with the javax.servlet.error.* attributes already set. */
    public void error(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        dispatch(req, res, WebAppDispatcherContext.ERROR);
    }

    protected void dispatch(ServletRequest req, ServletResponse res, int type) throws ServletException, IOException {
        HttpServletRequest hreq = (HttpServletRequest) req;
        Request wreq = (Request) ServletUtil.unwrapRequest(req);
        WebAppDispatcherContext parent = wreq.getWebAppDispatcherContext();
        if (type != WebAppDispatcherContext.INCLUDE) {
            if (res.isCommitted())
                throw new IllegalStateException("The response is already committed");
            res.resetBuffer();
        }

        String target = null;
        String query = null;
        RequestMapper.Match m = null;
        RequestProcessor processor = namedTarget;
        if (namedTarget == null) {
            int q = path.indexOf('?');
            target = q == -1 ? path : path.substring(0, q);
            query = q == -1 ? null : path.substring(q + 1);
            target = WebGroup.stripURL(target);
            m = webApp.getRequestMapper().match(target);
            if (m == null) {
                ((HttpServletResponse) res).sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            processor = (RequestProcessor) m.target;
        }

        WebAppDispatcherContext ctx = webApp.createDispatchContext();
        ctx.setParent(parent);
        ctx.setDispatcherType(type);
        ctx.setEnforceSecurity(false);
        ctx.setRequest(hreq);
        ctx.setQueryString(query);
        if (processor instanceof IServletWrapper)
            ctx.setCurrentServletReference((IServletWrapper) processor);

        Object[] saved = null;
        ServletResponse out = res;
        if (type == WebAppDispatcherContext.INCLUDE || namedTarget != null) {
            // the request keeps the paths of the dispatching servlet
            if (parent != null)
                ctx.setPathElements(parent.getServletPath(), parent.getPathInfo());
            ctx.setDispatchPath(namedTarget != null ? (parent == null ? null : parent.getDispatchPath()) : target);
        } else {
            if (type == WebAppDispatcherContext.FORWARD && req.getAttribute(FORWARD_ATTRS[0]) == null) {
                Object[] values = { hreq.getRequestURI(), hreq.getContextPath(), hreq.getServletPath(),
                        hreq.getPathInfo(), hreq.getQueryString() };
                setAttributes(req, FORWARD_ATTRS, values);
            }
            ctx.setRequestURI(webApp.getContextPath() + target);
            ctx.setPathElements(m.servletPath, m.pathInfo);
            ctx.setDispatchPath(target);
        }
        if (type == WebAppDispatcherContext.INCLUDE) {
            out = new IncludedResponse((HttpServletResponse) res);
            if (namedTarget == null) {
                saved = new Object[INCLUDE_ATTRS.length];
                for (int i = 0; i < INCLUDE_ATTRS.length; i++)
                    saved[i] = req.getAttribute(INCLUDE_ATTRS[i]);
                Object[] values = { webApp.getContextPath() + target, webApp.getContextPath(), m.servletPath,
                        m.pathInfo, query };
                setAttributes(req, INCLUDE_ATTRS, values);
            }
        }

        wreq.setWebAppDispatcherContext(ctx);
        ClassLoader orig = ThreadContextHelper.getContextClassLoader();
        ThreadContextHelper.setClassLoader(webApp.getClassLoader());
        try {
            processor.handleRequest(req, out);
        } catch (ServletException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            ThreadContextHelper.setClassLoader(orig);
            wreq.setWebAppDispatcherContext(parent);
            if (saved != null)
                setAttributes(req, INCLUDE_ATTRS, saved);
        }
        if (type != WebAppDispatcherContext.INCLUDE)
            closeResponse(res);
    }

    private static void setAttributes(ServletRequest req, String[] names, Object[] values) {
        for (int i = 0; i < names.length; i++) {
            if (values[i] == null)
                req.removeAttribute(names[i]);
            else
                req.setAttribute(names[i], values[i]);
        }
    }

    /** After a forward the response is complete: its content is sent and its output closed. */
    private static void closeResponse(ServletResponse res) throws IOException {
        res.flushBuffer();
        try {
            res.getWriter().close();
        } catch (IllegalStateException e) {
            res.getOutputStream().close();
        }
    }

    /** The response seen by an included resource: status and headers cannot be changed. */
    private static class IncludedResponse extends HttpServletResponseWrapper {

        IncludedResponse(HttpServletResponse res) {
            super(res);
        }

        public void setStatus(int sc) {
        }

        public void setStatus(int sc, String msg) {
        }

        public void sendError(int sc) {
        }

        public void sendError(int sc, String msg) {
        }

        public void sendRedirect(String location) {
        }

        public void setHeader(String name, String value) {
        }

        public void addHeader(String name, String value) {
        }

        public void setIntHeader(String name, int value) {
        }

        public void addIntHeader(String name, int value) {
        }

        public void setDateHeader(String name, long date) {
        }

        public void addDateHeader(String name, long date) {
        }

        public void addCookie(Cookie cookie) {
        }

        public void setContentType(String type) {
        }

        public void setContentLength(int len) {
        }

        public void setCharacterEncoding(String charset) {
        }

        public void setLocale(Locale loc) {
        }
    }
}
