// Stand-in for an outside part (com.ibm.ws.webcontainer.webapp.WebGroup): the context-root bucket of
// a virtual host. It starts the dispatch of a request as received: a new dispatch context from the
// web application (type REQUEST, security enforced) is set on the request, then the application
// handles it.
package com.ibm.ws.webcontainer.webapp;

import com.ibm.ws.container.Container;
import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.exception.WebGroupVHostNotFoundException;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class WebGroup implements Container, RequestProcessor {

    private String id;
    private Container parent;
    private WebApp webApp;

    public WebGroup(String id, Container parent) {
        this.id = id;
        this.parent = parent;
    }

    public String getName() {
        return id;
    }

    public Container getParent() {
        return parent;
    }

    public void setWebApp(WebApp webApp) {
        this.webApp = webApp;
    }

    public WebApp getWebApp() {
        return webApp;
    }

    public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
        if (webApp == null)
            throw new WebGroupVHostNotFoundException(((HttpServletRequest) req).getRequestURI());
        Request request = (Request) ServletUtil.unwrapRequest(req);
        WebAppDispatcherContext ctx = webApp.createDispatchContext();
        // a request as received has no enclosing dispatch
        ctx.setParent(null);
        ctx.setDispatcherType(WebAppDispatcherContext.REQUEST);
        ctx.setEnforceSecurity(true);
        request.setWebAppDispatcherContext(ctx);
        webApp.handleRequest(req, res);
    }

    /**
     * Drops the query (and fragment) and every ";param" path parameter, e.g.
     * "/a;x=1/b.jsp;jsessionid=2?q" gives "/a/b.jsp".
     */
    public static String stripURL(String url) {
        if (url == null)
            return null;
        int q = url.indexOf('?');
        if (q != -1)
            url = url.substring(0, q);
        int h = url.indexOf('#');
        if (h != -1)
            url = url.substring(0, h);
        int semi = url.indexOf(';');
        if (semi == -1)
            return url;
        StringBuffer sb = new StringBuffer(url.length());
        int start = 0;
        while (semi != -1) {
            sb.append(url.substring(start, semi));
            int slash = url.indexOf('/', semi);
            if (slash == -1) {
                start = url.length();
                break;
            }
            start = slash;
            semi = url.indexOf(';', start);
        }
        sb.append(url.substring(start));
        return sb.toString();
    }

    /** Decodes %XX sequences of a URI path with a charset; '+' stays as it is. */
    public static String decode(String s, String charset) throws UnsupportedEncodingException {
        if (s == null || s.indexOf('%') == -1)
            return s;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length();) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) != -1 && Character.digit(s.charAt(i + 2), 16) != -1) {
                bytes.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 3;
            } else {
                if (bytes.size() > 0) {
                    sb.append(new String(bytes.toByteArray(), charset));
                    bytes.reset();
                }
                sb.append(c);
                i++;
            }
        }
        if (bytes.size() > 0)
            sb.append(new String(bytes.toByteArray(), charset));
        return sb.toString();
    }
}
