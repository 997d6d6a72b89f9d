// Stand-in for an outside part (the request object of com.ibm.ws.webcontainer.srt): the servlet
// request the container hands to web applications, read from one HttpRequest of a connection.
// It answers paths through the current dispatch context, parses parameters, headers, cookies and
// locales, keeps attributes and finds the session of the current web application.
package com.ibm.ws.webcontainer.srt;

import com.ibm.ws.http.HttpConnection;
import com.ibm.ws.http.HttpRequest;
import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.httpsession.SessionContext;
import com.ibm.ws.webcontainer.httpsession.SessionMgrComponentImpl;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

public class SRTServletRequest implements Request, IPrivateRequestAttributes {

    private static final String DEFAULT_ENCODING = "ISO-8859-1";

    /** The date formats of HTTP: RFC 1123, RFC 850 and asctime. */
    private static final String[] DATE_FORMATS = { "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };

    private final SRTConnectionContext context;

    private HttpRequest httpRequest;
    private HttpConnection connection;
    private WebAppDispatcherContext dispatchContext;

    private final HashMap attributes = new HashMap();
    private final HashMap privateAttributes = new HashMap();

    private String characterEncoding;
    /** Parameters of the query and the form body: name -> String[]. */
    private Map parameters;

    private boolean usingInputStream;
    private BufferedReader reader;
    private final SRTInputStream inputStream = new SRTInputStream();

    private Cookie[] cookies;
    private boolean cookiesParsed;

    /** WebApp -> HttpSession found or created during this request. */
    private final HashMap sessions = new HashMap();

    public SRTServletRequest(SRTConnectionContext context) {
        this.context = context;
    }

    /**
     * Binds this object to the next request read from the wire.
     */
    public void start(HttpRequest request) {
        httpRequest = request;
        connection = HttpConnection.getCurrentConnection();
        dispatchContext = null;
        attributes.clear();
        privateAttributes.clear();
        characterEncoding = null;
        parameters = null;
        usingInputStream = false;
        reader = null;
        cookies = null;
        cookiesParsed = false;
        sessions.clear();
    }

    public void finish() {
        httpRequest = null;
        connection = null;
        dispatchContext = null;
        attributes.clear();
        privateAttributes.clear();
        parameters = null;
        reader = null;
        inputStream.setStream(null);
        sessions.clear();
    }

    /* ---- Request ---- */

    public WebAppDispatcherContext getWebAppDispatcherContext() {
        return dispatchContext;
    }

    public void setWebAppDispatcherContext(WebAppDispatcherContext ctx) {
        dispatchContext = ctx;
    }

    private WebApp getWebApp() {
        return (dispatchContext == null) ? null : dispatchContext.getWebApp();
    }

    /* ---- IPrivateRequestAttributes ---- */

    public void setPrivateAttribute(String name, Object value) {
        if (value == null)
            privateAttributes.remove(name);
        else
            privateAttributes.put(name, value);
    }

    public Object getPrivateAttribute(String name) {
        return privateAttributes.get(name);
    }

    /* ---- attributes ---- */

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return Collections.enumeration(new ArrayList(attributes.keySet()));
    }

    public void setAttribute(String name, Object value) {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /* ---- request line and connection ---- */

    public String getMethod() {
        return httpRequest.getMethod();
    }

    public String getProtocol() {
        return httpRequest.getProtocol();
    }

    public String getScheme() {
        return httpRequest.getScheme();
    }

    public boolean isSecure() {
        return "https".equalsIgnoreCase(httpRequest.getScheme());
    }

    public String getServerName() {
        return httpRequest.getServerName();
    }

    public int getServerPort() {
        return httpRequest.getServerPort();
    }

    private Socket getSocket() {
        return (connection == null) ? null : connection.getSocket();
    }

    public String getRemoteAddr() {
        Socket s = getSocket();
        return (s == null) ? null : s.getInetAddress().getHostAddress();
    }

    /**
     * The address: host names are not looked up.
     */
    public String getRemoteHost() {
        // Always the client's address, with no host name lookup, unlike the Servlet API, where
        // getRemoteHost gives the client's fully qualified host name and falls back to the address
        // only when that name cannot be determined.
        return getRemoteAddr();
    }

    public int getRemotePort() {
        Socket s = getSocket();
        return (s == null) ? -1 : s.getPort();
    }

    public String getLocalName() {
        Socket s = getSocket();
        return (s == null) ? null : s.getLocalAddress().getHostName();
    }

    public String getLocalAddr() {
        Socket s = getSocket();
        return (s == null) ? null : s.getLocalAddress().getHostAddress();
    }

    public int getLocalPort() {
        Socket s = getSocket();
        return (s == null) ? -1 : s.getLocalPort();
    }

    /* ---- paths ---- */

    /**
     * The URI of the current forward, else the URI as received (not decoded, no query).
     */
    public String getRequestURI() {
        if (dispatchContext != null && dispatchContext.getRequestURI() != null)
            return dispatchContext.getRequestURI();
        return httpRequest.getURI();
    }

    public StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer();
        String scheme = getScheme();
        int port = getServerPort();
        url.append(scheme).append("://");
        String host = getServerName();
        if (host.indexOf(':') != -1)
            url.append('[').append(host).append(']');
        else
            url.append(host);
        if (port > 0 && !((port == 80 && "http".equalsIgnoreCase(scheme)) || (port == 443 && "https".equalsIgnoreCase(scheme))))
            url.append(':').append(port);
        url.append(getRequestURI());
        return url;
    }

    /**
     * "" for the root application and when no application serves the request.
     */
    public String getContextPath() {
        WebApp app = getWebApp();
        if (app == null)
            return "";
        String path = app.getContextPath();
        return (path == null || path.equals("/")) ? "" : path;
    }

    public String getServletPath() {
        if (dispatchContext == null || dispatchContext.getServletPath() == null)
            return "";
        return dispatchContext.getServletPath();
    }

    public String getPathInfo() {
        return (dispatchContext == null) ? null : dispatchContext.getPathInfo();
    }

    public String getPathTranslated() {
        String pathInfo = getPathInfo();
        WebApp app = getWebApp();
        if (pathInfo == null || app == null)
            return null;
        return app.getRealPath(pathInfo);
    }

    public String getRealPath(String path) {
        WebApp app = getWebApp();
        return (app == null) ? null : app.getRealPath(path);
    }

    /**
     * The query of the innermost forward that has one, else the query as received. An include
     * leaves the query of the request unchanged.
     */
    public String getQueryString() {
        for (WebAppDispatcherContext ctx = dispatchContext; ctx != null; ctx = ctx.getParent()) {
            if (ctx.getDispatcherType() != WebAppDispatcherContext.INCLUDE && ctx.getQueryString() != null)
                return ctx.getQueryString();
        }
        return httpRequest.getQueryString();
    }

    /**
     * A relative path is taken relative to the servlet path and path info of this request.
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        WebApp app = getWebApp();
        if (path == null || app == null)
            return null;
        if (!path.startsWith("/")) {
            String current = getServletPath();
            String pathInfo = getPathInfo();
            if (pathInfo != null)
                current = current + pathInfo;
            path = current.substring(0, current.lastIndexOf('/') + 1) + path;
            if (!path.startsWith("/"))
                path = "/" + path;
        }
        return app.getRequestDispatcher(path);
    }

    /* ---- security ---- */

    public String getAuthType() {
        String type = (dispatchContext == null) ? null : dispatchContext.getAuthType();
        if (type == null)
            type = (String) getPrivateAttribute("AUTH_TYPE");
        return type;
    }

    public String getRemoteUser() {
        return (dispatchContext == null) ? null : dispatchContext.getRemoteUser();
    }

    public boolean isUserInRole(String role) {
        return (dispatchContext == null) ? false : dispatchContext.isUserInRole(role);
    }

    public Principal getUserPrincipal() {
        return (dispatchContext == null) ? null : dispatchContext.getUserPrincipal();
    }

    /* ---- headers ---- */

    public String getHeader(String name) {
        return httpRequest.getHeader(name);
    }

    private String[][] getAllHeaders() {
        String[][] headers = new String[2][];
        httpRequest.getHeaders(headers);
        return headers;
    }

    public Enumeration getHeaders(String name) {
        String[][] headers = getAllHeaders();
        ArrayList values = new ArrayList();
        for (int i = 0; i < headers[0].length; i++) {
            if (headers[0][i].equalsIgnoreCase(name))
                values.add(headers[1][i]);
        }
        return Collections.enumeration(values);
    }

    public Enumeration getHeaderNames() {
        String[][] headers = getAllHeaders();
        ArrayList names = new ArrayList();
        for (int i = 0; i < headers[0].length; i++) {
            if (!names.contains(headers[0][i]))
                names.add(headers[0][i]);
        }
        return Collections.enumeration(names);
    }

    /**
     * -1 when absent; a value that is no HTTP date throws IllegalArgumentException.
     */
    public long getDateHeader(String name) {
        String value = getHeader(name);
        if (value == null)
            return -1;
        value = value.trim();
        for (int i = 0; i < DATE_FORMATS.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMATS[i], Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return format.parse(value).getTime();
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("not a date: " + value);
    }

    /**
     * -1 when absent; a value that is no number throws NumberFormatException.
     */
    public int getIntHeader(String name) {
        String value = getHeader(name);
        if (value == null)
            return -1;
        return Integer.parseInt(value.trim());
    }

    public int getContentLength() {
        try {
            return httpRequest.getContentLength();
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    /* ---- cookies ---- */

    /**
     * The cookies of all Cookie headers, null when there are none. $Path and $Domain attributes
     * go to the cookie before them; names a Cookie cannot have are skipped.
     */
    public Cookie[] getCookies() {
        if (!cookiesParsed) {
            cookiesParsed = true;
            ArrayList list = new ArrayList();
            Enumeration values = getHeaders("Cookie");
            while (values.hasMoreElements())
                parseCookies((String) values.nextElement(), list);
            cookies = list.isEmpty() ? null : (Cookie[]) list.toArray(new Cookie[list.size()]);
        }
        if (cookies == null)
            return null;
        return cookies.clone();
    }

    private static void parseCookies(String header, List list) {
        int version = 0;
        Cookie last = null;
        String[] parts = header.split("[;,]");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            if (part.length() == 0 || eq <= 0)
                continue;
            String name = part.substring(0, eq).trim();
            String value = unquote(part.substring(eq + 1).trim());
            if (name.startsWith("$")) {
                if (name.equalsIgnoreCase("$Version")) {
                    try {
                        version = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        version = 0;
                    }
                } else if (last != null && name.equalsIgnoreCase("$Path")) {
                    last.setPath(value);
                } else if (last != null && name.equalsIgnoreCase("$Domain")) {
                    last.setDomain(value);
                }
                continue;
            }
            try {
                last = new Cookie(name, value);
                last.setVersion(version);
                list.add(last);
            } catch (IllegalArgumentException e) {
                last = null;
            }
        }
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
            return s.substring(1, s.length() - 1);
        return s;
    }

    /* ---- locales ---- */

    public Locale getLocale() {
        return (Locale) getLocales().nextElement();
    }

    /**
     * The Accept-Language locales, best q first; the server's default locale when none is
     * given.
     */
    public Enumeration getLocales() {
        ArrayList entries = new ArrayList(); // of Object[] { Locale, Double }
        Enumeration values = getHeaders("Accept-Language");
        while (values.hasMoreElements()) {
            String[] ranges = ((String) values.nextElement()).split(",");
            for (int i = 0; i < ranges.length; i++) {
                String range = ranges[i].trim();
                double q = 1;
                int semi = range.indexOf(';');
                if (semi != -1) {
                    String param = range.substring(semi + 1).trim();
                    range = range.substring(0, semi).trim();
                    if (param.startsWith("q=")) {
                        try {
                            q = Double.parseDouble(param.substring(2).trim());
                        } catch (NumberFormatException e) {
                            q = 0;
                        }
                    }
                }
                if (range.length() == 0 || range.equals("*") || q <= 0)
                    continue;
                String[] tags = range.split("-", 3);
                Locale locale = new Locale(tags[0], tags.length > 1 ? tags[1] : "", tags.length > 2 ? tags[2] : "");
                // stable insertion by descending q
                int pos = entries.size();
                while (pos > 0 && ((Double) ((Object[]) entries.get(pos - 1))[1]).doubleValue() < q)
                    pos--;
                entries.add(pos, new Object[] { locale, new Double(q) });
            }
        }
        ArrayList locales = new ArrayList();
        for (Iterator i = entries.iterator(); i.hasNext();)
            locales.add(((Object[]) i.next())[0]);
        if (locales.isEmpty())
            locales.add(Locale.getDefault());
        return Collections.enumeration(locales);
    }

    /* ---- body ---- */

    /**
     * The explicitly set encoding, else the charset of the Content-Type, else null.
     */
    public String getCharacterEncoding() {
        if (characterEncoding != null)
            return characterEncoding;
        String type = getContentType();
        if (type != null) {
            String[] params = type.split(";");
            for (int i = 1; i < params.length; i++) {
                String p = params[i].trim();
                if (p.regionMatches(true, 0, "charset=", 0, 8))
                    return unquote(p.substring(8).trim());
            }
        }
        return null;
    }

    /**
     * Has no effect once the reader was got.
     */
    public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
        if (reader != null)
            return;
        try {
            if (!Charset.isSupported(env))
                throw new UnsupportedEncodingException(env);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(env);
        }
        characterEncoding = env;
    }

    public ServletInputStream getInputStream() throws IOException {
        if (reader != null)
            throw new IllegalStateException("getReader() was already called");
        usingInputStream = true;
        inputStream.setStream(httpRequest.getInputStream());
        return inputStream;
    }

    public BufferedReader getReader() throws IOException {
        if (usingInputStream)
            throw new IllegalStateException("getInputStream() was already called");
        if (reader == null) {
            String enc = getCharacterEncoding();
            if (enc == null)
                enc = DEFAULT_ENCODING;
            reader = new BufferedReader(new InputStreamReader(httpRequest.getInputStream(), enc));
        }
        return reader;
    }

    /* ---- parameters ---- */

    public String getParameter(String name) {
        String[] values = (String[]) getParameters().get(name);
        return (values == null) ? null : values[0];
    }

    public Enumeration getParameterNames() {
        return Collections.enumeration(new ArrayList(getParameters().keySet()));
    }

    public String[] getParameterValues(String name) {
        String[] values = (String[]) getParameters().get(name);
        return (values == null) ? null : values.clone();
    }

    public Map getParameterMap() {
        return Collections.unmodifiableMap(getParameters());
    }

    /**
     * The parameters of the dispatch contexts (innermost first) come before those of the
     * request as received.
     */
    private Map getParameters() {
        if (parameters == null)
            parameters = parseRequestParameters();
        Map merged = null;
        String enc = getParameterEncoding();
        for (WebAppDispatcherContext ctx = dispatchContext; ctx != null; ctx = ctx.getParent()) {
            String query = ctx.getQueryString();
            if (query != null) {
                if (merged == null)
                    merged = new LinkedHashMap();
                Map m = new LinkedHashMap();
                parseQuery(query, enc, m);
                mergeParameters(merged, m);
            }
        }
        if (merged == null)
            return parameters;
        mergeParameters(merged, parameters);
        return merged;
    }

    /**
     * The query as received plus an application/x-www-form-urlencoded POST body, unless the
     * application already reads the body itself.
     */
    private Map parseRequestParameters() {
        Map map = new LinkedHashMap();
        String enc = getParameterEncoding();
        String query = httpRequest.getQueryString();
        if (query != null)
            parseQuery(query, enc, map);
        String type = getContentType();
        if ("POST".equals(getMethod()) && type != null
                && type.trim().toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")
                && !usingInputStream && reader == null) {
            try {
                InputStream in = httpRequest.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b, 0, b.length)) >= 0)
                    body.write(b, 0, n);
                parseQuery(new String(body.toByteArray(), DEFAULT_ENCODING), enc, map);
            } catch (IOException e) {
                // a body that cannot be read gives no parameters
            }
        }
        return map;
    }

    /**
     * The request's charset; without one, and with autoRequestEncoding on, the charset the
     * locale maps give for the request's locale; either through the converter table.
     */
    private String getParameterEncoding() {
        String enc = getCharacterEncoding();
        WebApp app = getWebApp();
        if (enc == null && app != null && app.getConfiguration() != null && app.getConfiguration().isAutoRequestEncoding())
            enc = app.getConfiguration().getEncodingForLocale(getLocale());
        if (enc == null)
            return DEFAULT_ENCODING;
        enc = SRTServletResponse.getConverterCharset(enc);
        try {
            if (Charset.isSupported(enc))
                return enc;
        } catch (IllegalArgumentException e) {
            // not a charset name
        }
        return DEFAULT_ENCODING;
    }

    /**
     * Appends the values of from after those already in into.
     */
    private static void mergeParameters(Map into, Map from) {
        for (Iterator i = from.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String[] add = (String[]) e.getValue();
            String[] old = (String[]) into.get(e.getKey());
            if (old == null) {
                into.put(e.getKey(), add);
            } else {
                String[] both = new String[old.length + add.length];
                System.arraycopy(old, 0, both, 0, old.length);
                System.arraycopy(add, 0, both, old.length, add.length);
                into.put(e.getKey(), both);
            }
        }
    }

    /**
     * Parses name=value pairs separated by '&'; each char of the text is one byte.
     */
    static void parseQuery(String query, String enc, Map map) {
        int start = 0;
        int len = query.length();
        while (start <= len) {
            int amp = query.indexOf('&', start);
            if (amp == -1)
                amp = len;
            if (amp > start) {
                String pair = query.substring(start, amp);
                int eq = pair.indexOf('=');
                String name = decode((eq == -1) ? pair : pair.substring(0, eq), enc);
                String value = (eq == -1) ? "" : decode(pair.substring(eq + 1), enc);
                String[] old = (String[]) map.get(name);
                if (old == null) {
                    map.put(name, new String[] { value });
                } else {
                    String[] values = new String[old.length + 1];
                    System.arraycopy(old, 0, values, 0, old.length);
                    values[old.length] = value;
                    map.put(name, values);
                }
            }
            start = amp + 1;
        }
    }

    /**
     * URL-decoding: '+' is a space, %XX a byte; the bytes are read in the given encoding.
     * A '%' not followed by two hex digits stays as it is.
     */
    static String decode(String s, String enc) {
        if (s.indexOf('%') == -1 && s.indexOf('+') == -1) {
            boolean ascii = true;
            for (int i = 0; i < s.length() && ascii; i++)
                ascii = s.charAt(i) < 0x80;
            if (ascii)
                return s;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                bytes.write(' ');
            } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                bytes.write((hex(s.charAt(i + 1)) << 4) + hex(s.charAt(i + 2)));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        try {
            return new String(bytes.toByteArray(), enc);
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'a' && c <= 'f')
            return c - 'a' + 10;
        if (c >= 'A' && c <= 'F')
            return c - 'A' + 10;
        return -1;
    }

    /* ---- sessions ---- */

    public HttpSession getSession() {
        return getSession(true);
    }

    /**
     * The session of the current web application: the one already found in this request, else
     * the one named by the session cookie, else (with create) a new one whose cookie goes out
     * with the response. null when no application or no session manager serves the request.
     */
    public HttpSession getSession(boolean create) {
        WebApp app = getWebApp();
        if (app == null)
            return null;
        SessionContext sessionContext = SessionMgrComponentImpl.getSessionContext(app);
        if (sessionContext == null)
            return null;
        HttpSession session = (HttpSession) sessions.get(app);
        if (session != null && sessionContext.getSession(session.getId(), false) == session)
            return session;
        session = null;
        String[] ids = getRequestedSessionIds();
        for (int i = 0; i < ids.length && session == null; i++)
            session = sessionContext.getSession(ids[i], true);
        if (session == null && create) {
            SRTServletResponse response = context.getResponse();
            if (response.isCommitted())
                throw new IllegalStateException("cannot create a session after the response was committed");
            session = sessionContext.createSession();
            Cookie cookie = new Cookie(SessionContext.getCookieName(), session.getId());
            String path = getContextPath();
            cookie.setPath(path.length() == 0 ? "/" : path);
            response.addCookie(cookie);
        }
        if (session == null)
            sessions.remove(app);
        else
            sessions.put(app, session);
        return session;
    }

    private String[] getRequestedSessionIds() {
        Cookie[] all = getCookies();
        ArrayList ids = new ArrayList();
        String name = SessionContext.getCookieName();
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i].getName().equals(name))
                ids.add(all[i].getValue());
        }
        return (String[]) ids.toArray(new String[ids.size()]);
    }

    /**
     * The session cookie's id, the valid one when several are sent.
     */
    public String getRequestedSessionId() {
        String[] ids = getRequestedSessionIds();
        if (ids.length == 0)
            return null;
        SessionContext sessionContext = SessionMgrComponentImpl.getSessionContext(getWebApp());
        for (int i = 0; sessionContext != null && i < ids.length; i++) {
            if (sessionContext.getSession(ids[i], false) != null)
                return ids[i];
        }
        return ids[0];
    }

    public boolean isRequestedSessionIdValid() {
        String id = getRequestedSessionId();
        SessionContext sessionContext = SessionMgrComponentImpl.getSessionContext(getWebApp());
        return id != null && sessionContext != null && sessionContext.getSession(id, false) != null;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return getRequestedSessionIds().length > 0;
    }

    /**
     * Session ids are never put in URLs.
     */
    public boolean isRequestedSessionIdFromURL() {
        // Always false here, because getRequestedSessionIds reads session ids only from cookies.
        // Under the Servlet API this answers true when the requested session id came in through
        // URL rewriting.
        return false;
    }

    /**
     * @deprecated As of Version 2.1, use isRequestedSessionIdFromURL().
     */
    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    /**
     * The servlet input stream over the body stream of the HttpRequest.
     */
    private static class SRTInputStream extends ServletInputStream {

        private InputStream in;

        void setStream(InputStream in) {
            this.in = in;
        }

        public int read() throws IOException {
            return in.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return in.read(b, off, len);
        }

        public int available() throws IOException {
            return in.available();
        }
    }
}
