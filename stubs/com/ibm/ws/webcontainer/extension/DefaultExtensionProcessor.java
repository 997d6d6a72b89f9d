// Stand-in for an outside part (com.ibm.ws.webcontainer.extension.DefaultExtensionProcessor): the
// processor mapped to "/" of a web application. It refuses paths under WEB-INF and META-INF and
// serves files found through the application's real path; subclasses serve other content.
package com.ibm.ws.webcontainer.extension;

import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.servlet.FileServletWrapper;
import com.ibm.ws.webcontainer.servlet.ZipFileServletWrapper;
import com.ibm.ws.webcontainer.util.RequestMapper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.servlet.IServletWrapper;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultExtensionProcessor implements ExtensionProcessor {

    /** Whether "/" is answered with a redirect to the welcome file (else a forward). */
    protected boolean redirectToWelcomeFile;

    protected IServletContext _webapp;

    /** Paths never served as files: match(path) is non-null for them. */
    protected RequestMapper denyPatterns = new RequestMapper();

    protected List welcomeFileList;

    private WebApp webApp;

    public DefaultExtensionProcessor(WebApp app, HashMap params) {
        this.webApp = app;
        this._webapp = app;
        denyPatterns.addMapping("/WEB-INF/*", "/WEB-INF/*");
        denyPatterns.addMapping("/META-INF/*", "/META-INF/*");
        welcomeFileList = app.getConfiguration() == null ? null : app.getConfiguration().getWelcomeFileList();
    }

    public List getPatternList() {
        List l = new ArrayList();
        l.add("/");
        return l;
    }

    public void handleRequest(ServletRequest request, ServletResponse response) throws Exception {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        Request wreq = (Request) ServletUtil.unwrapRequest(request);
        WebAppDispatcherContext ctx = wreq.getWebAppDispatcherContext();
        String path = ctx.getDispatchPath();
        if (denyPatterns.match(path) != null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String real = _webapp.getRealPath(path);
        File f = real == null ? null : new File(real);
        if (f == null || !f.isFile()) {
            invokeFilters(req, res, null);
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        getStaticFileWrapper(_webapp, this, f).handleRequest(request, response);
    }

    protected FileServletWrapper getStaticFileWrapper(IServletContext webapp, DefaultExtensionProcessor processor, File file) {
        return new FileServletWrapper(webapp, processor, file);
    }

    /** Files inside archives are not served by this engine. */
    protected ZipFileServletWrapper getZipFileWrapper(IServletContext webapp, DefaultExtensionProcessor processor, ZipFile file, ZipEntry entry) {
        throw new UnsupportedOperationException("Serving files from archives is not supported");
    }

    /** The full request URL as received: scheme://host[:port] and the still-encoded URI. */
    public StringBuffer getURLWithRequestURIEncoded(HttpServletRequest req) {
        StringBuffer url = new StringBuffer();
        String scheme = req.getScheme();
        int port = req.getServerPort();
        url.append(scheme).append("://").append(req.getServerName());
        if (!(("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)))
            url.append(':').append(port);
        url.append(req.getRequestURI());
        return url;
    }

    /** "//a/b" gives "a/b"; null gives null. */
    public String removeLeadingSlashes(String path) {
        if (path == null)
            return null;
        int i = 0;
        while (i < path.length() && path.charAt(i) == '/')
            i++;
        return path.substring(i);
    }

    /**
     * Runs the filters mapped to the current dispatch; the chain ends in the given wrapper, or in
     * nothing when it is null (a request that no file answers).
     */
    public void invokeFilters(HttpServletRequest req, HttpServletResponse res, IServletWrapper wrapper) throws Exception {
        Request wreq = (Request) ServletUtil.unwrapRequest(req);
        webApp.invokeFilters(req, res, wreq.getWebAppDispatcherContext(),
                wrapper == null ? null : wrapper.getServletName(), wrapper);
    }
}
