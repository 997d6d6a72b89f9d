// Stand-in for an outside part (com.ibm.ws.webcontainer.servlet.FileServletWrapper): serves one
// static file through the filter chain of the dispatch - Content-Type from the application's MIME
// map, Content-Length, Last-Modified, If-Modified-Since (304), and no body for HEAD. Subclasses
// may take the content from elsewhere by overriding getInputStream, getContentLength and
// getLastModified.
package com.ibm.ws.webcontainer.servlet;

import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.extension.DefaultExtensionProcessor;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.servlet.IServletWrapper;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileServletWrapper implements IServletWrapper {

    // private, so they do not shadow names of the code that subclasses this anonymously
    private IServletContext context;
    private File file;
    private String fileName;

    /** @param processor the default processor that serves the file (not needed afterwards) */
    public FileServletWrapper(IServletContext context, DefaultExtensionProcessor processor) {
        this.context = context;
    }

    /** A wrapper that serves a file of the file system. */
    public FileServletWrapper(IServletContext context, DefaultExtensionProcessor processor, File file) {
        this(context, processor);
        this.file = file;
    }

    /** The path this wrapper last served. */
    public String getServletName() {
        return fileName;
    }

    /** 0 = unknown. */
    protected int getContentLength() {
        return file == null ? 0 : (int) file.length();
    }

    protected InputStream getInputStream() throws IOException {
        return file == null ? null : new FileInputStream(file);
    }

    /** Milliseconds; 0 or less = unknown. */
    protected long getLastModified() {
        return file == null ? 0 : file.lastModified();
    }

    public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
        Request wreq = (Request) ServletUtil.unwrapRequest(req);
        handleRequest(req, res, wreq.getWebAppDispatcherContext());
    }

    public void handleRequest(ServletRequest req, ServletResponse res, final WebAppDispatcherContext dispatchContext) throws Exception {
        dispatchContext.setCurrentServletReference(this);
        fileName = dispatchContext.getDispatchPath();
        RequestProcessor serve = new RequestProcessor() {
            public void handleRequest(ServletRequest rq, ServletResponse rs) throws Exception {
                serve((HttpServletRequest) rq, (HttpServletResponse) rs, dispatchContext);
            }
        };
        ((WebApp) context).invokeFilters(req, res, dispatchContext, null, serve);
    }

    private void serve(HttpServletRequest req, HttpServletResponse res, WebAppDispatcherContext ctx) throws IOException {
        boolean direct = ctx.getDispatcherType() == WebAppDispatcherContext.REQUEST;
        String method = req.getMethod();
        if (direct && !"GET".equals(method) && !"HEAD".equals(method) && !"POST".equals(method)) {
            res.setHeader("Allow", "GET, HEAD, POST");
            res.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        long lastModified = getLastModified();
        if (direct && lastModified > 0) {
            long since = -1;
            try {
                since = req.getDateHeader("If-Modified-Since");
            } catch (IllegalArgumentException e) {
                // an unreadable date is ignored
            }
            if (since != -1 && lastModified / 1000 <= since / 1000) {
                res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
            res.setDateHeader("Last-Modified", lastModified);
        }
        InputStream in = getInputStream();
        if (in == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            String type = context.getMimeType(ctx.getDispatchPath());
            if (type != null)
                res.setContentType(type);
            int length = getContentLength();
            if (length > 0)
                res.setContentLength(length);
            if (direct && "HEAD".equals(method))
                return;
            OutputStream out = null;
            try {
                out = res.getOutputStream();
            } catch (IllegalStateException e) {
                // the writer is in use (e.g. an include from a page): copy characters instead
            }
            if (out != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1;)
                    out.write(buf, 0, n);
            } else {
                PrintWriter w = res.getWriter();
                Reader r = new InputStreamReader(in, res.getCharacterEncoding());
                char[] buf = new char[4096];
                for (int n; (n = r.read(buf)) != -1;)
                    w.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
