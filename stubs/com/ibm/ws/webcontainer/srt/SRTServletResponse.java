// Stand-in for an outside part (the response object of com.ibm.ws.webcontainer.srt): the servlet
// response the container hands to web applications. It buffers status, headers, cookies and
// body itself and hands them to the connection's HttpResponse when the first body bytes leave
// its buffer, or at finish.
package com.ibm.ws.webcontainer.srt;

import com.ibm.websphere.servlet.error.ServletErrorReport;
import com.ibm.ws.http.HttpResponse;
import com.ibm.ws.webcontainer.WebContainerConfiguration;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppConfiguration;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class SRTServletResponse implements HttpServletResponse {

    private static final String DEFAULT_ENCODING = "ISO-8859-1";

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private final SRTConnectionContext context;
    private HttpResponse httpResponse;

    private int status;
    private String reason;
    private final ArrayList headerNames = new ArrayList();
    private final ArrayList headerValues = new ArrayList();
    private final ArrayList cookies = new ArrayList();
    private String contentType;
    private String charset;
    /** The charset was set by setCharacterEncoding or setContentType. */
    private boolean charsetSet;
    /** The charset comes from the locale given to setLocale. */
    private boolean charsetFromLocale;
    private Locale locale;
    private int contentLength;

    private byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
    private int bufferSize;
    private int count;
    private long bytesWritten;

    /** Status and headers were handed to the HttpResponse. */
    private boolean committed;
    /** sendError, sendRedirect or close ended the response: later writes are dropped. */
    private boolean completed;
    private boolean inSendError;

    private boolean usingOutputStream;
    private PrintWriter writer;
    private final SRTOutputStream outputStream = new SRTOutputStream();

    public SRTServletResponse(SRTConnectionContext context) {
        this.context = context;
    }

    /**
     * Binds this object to the response of the next request.
     */
    public void start(HttpResponse response) {
        httpResponse = response;
        committed = false;
        completed = false;
        inSendError = false;
        usingOutputStream = false;
        writer = null;
        reset();
        bufferSize = DEFAULT_BUFFER_SIZE;
        if (buffer.length != DEFAULT_BUFFER_SIZE)
            buffer = new byte[DEFAULT_BUFFER_SIZE];
    }

    /**
     * Commits and hands the rest of the buffer to the HttpResponse, without flushing it to the
     * client: the HttpResponse finishes the response.
     */
    public void finish() throws IOException {
        try {
            if (!committed)
                commit();
            writeThrough(buffer, 0, count);
            count = 0;
        } finally {
            completed = true;
        }
    }

    /* ---- status ---- */

    public void setStatus(int sc) {
        if (isCommitted())
            return;
        status = sc;
        reason = null;
    }

    /**
     * @deprecated As of version 2.1; the message becomes the reason phrase.
     */
    public void setStatus(int sc, String sm) {
        if (isCommitted())
            return;
        status = sc;
        reason = sm;
    }

    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    /**
     * Clears the buffer and lets the web application of the request answer with its error page
     * (or its plain page); without a web application, or when the error page itself fails, a
     * plain page is sent. Afterwards the response counts as committed.
     */
    public void sendError(int sc, String msg) throws IOException {
        if (isCommitted())
            throw new IllegalStateException("the response is already committed");
        resetBuffer();
        status = sc;
        reason = null;
        // the error page may use either the writer or the stream
        writer = null;
        usingOutputStream = false;

        WebAppDispatcherContext ctx = context.getRequest().getWebAppDispatcherContext();
        WebApp app = (ctx == null) ? null : ctx.getWebApp();
        if (app != null && !inSendError) {
            inSendError = true;
            try {
                app.sendError(context.getRequest(), this, new ServletErrorReport(sc, msg));
            } catch (Throwable t) {
                if (!committed) {
                    count = 0;
                    status = sc;
                    WebApp.writePlainError(this, sc, msg);
                }
            } finally {
                inSendError = false;
            }
        } else {
            WebApp.writePlainError(this, sc, msg);
        }
        completed = true;
    }

    /**
     * 302 to the location made absolute against the request. Afterwards the response counts as
     * committed.
     */
    public void sendRedirect(String location) throws IOException {
        if (isCommitted())
            throw new IllegalStateException("the response is already committed");
        String absolute = toAbsolute(location);
        resetBuffer();
        status = SC_MOVED_TEMPORARILY;
        reason = null;
        setHeader("Location", absolute);
        completed = true;
    }

    private String toAbsolute(String location) {
        if (location.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*"))
            return location;
        SRTServletRequest request = context.getRequest();
        String scheme = request.getScheme();
        if (location.startsWith("//"))
            return scheme + ":" + location;
        StringBuffer url = new StringBuffer(scheme).append("://");
        String host = request.getHeader("Host");
        if (host != null && host.trim().length() > 0) {
            url.append(host.trim());
        } else {
            String name = request.getServerName();
            int port = request.getServerPort();
            url.append(name.indexOf(':') != -1 ? "[" + name + "]" : name);
            if (port > 0 && !((port == 80 && "http".equalsIgnoreCase(scheme)) || (port == 443 && "https".equalsIgnoreCase(scheme))))
                url.append(':').append(port);
        }
        if (location.startsWith("/")) {
            url.append(location);
        } else {
            String uri = request.getRequestURI();
            url.append(uri.substring(0, uri.lastIndexOf('/') + 1)).append(location);
        }
        return url.toString();
    }

    /* ---- headers ---- */

    public void setHeader(String name, String value) {
        if (isCommitted() || name == null)
            return;
        for (int i = headerNames.size() - 1; i >= 0; i--) {
            if (((String) headerNames.get(i)).equalsIgnoreCase(name)) {
                headerNames.remove(i);
                headerValues.remove(i);
            }
        }
        addHeader(name, value);
    }

    public void addHeader(String name, String value) {
        if (isCommitted() || name == null || value == null)
            return;
        if (name.equalsIgnoreCase("Content-Type")) {
            setContentType(value);
            return;
        }
        if (name.equalsIgnoreCase("Content-Length")) {
            setContentLengthHeader(value);
            return;
        }
        headerNames.add(name);
        headerValues.add(value);
    }

    private void setContentLengthHeader(String value) {
        if (value == null) {
            contentLength = -1;
            return;
        }
        try {
            setContentLength(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            // not a length: ignored
        }
    }

    public boolean containsHeader(String name) {
        if (name.equalsIgnoreCase("Content-Type"))
            return contentType != null;
        if (name.equalsIgnoreCase("Content-Length"))
            return contentLength >= 0;
        if (name.equalsIgnoreCase("Set-Cookie") && !cookies.isEmpty())
            return true;
        for (int i = 0; i < headerNames.size(); i++) {
            if (((String) headerNames.get(i)).equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    public void setDateHeader(String name, long date) {
        setHeader(name, formatDate(date));
    }

    public void addDateHeader(String name, long date) {
        addHeader(name, formatDate(date));
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    private static String formatDate(long date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(date));
    }

    public void addCookie(Cookie cookie) {
        if (isCommitted())
            return;
        cookies.add(cookie);
    }

    /**
     * Netscape form for version 0 cookies (Expires), RFC 2109 form for version 1 (Max-Age).
     */
    private static String formatCookie(Cookie c) {
        StringBuffer sb = new StringBuffer();
        int version = c.getVersion();
        sb.append(c.getName()).append('=');
        String value = c.getValue();
        if (value != null)
            sb.append(version > 0 ? quoteIfNeeded(value) : value);
        if (version > 0) {
            sb.append("; Version=1");
            if (c.getComment() != null)
                sb.append("; Comment=").append(quoteIfNeeded(c.getComment()));
        }
        if (c.getDomain() != null)
            sb.append("; Domain=").append(c.getDomain());
        if (c.getMaxAge() >= 0) {
            if (version > 0) {
                sb.append("; Max-Age=").append(c.getMaxAge());
            } else {
                long expires = (c.getMaxAge() == 0) ? 10000 : System.currentTimeMillis() + c.getMaxAge() * 1000L;
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                sb.append("; Expires=").append(format.format(new Date(expires)));
            }
        }
        if (c.getPath() != null)
            sb.append("; Path=").append(c.getPath());
        if (c.getSecure())
            sb.append("; Secure");
        return sb.toString();
    }

    private static String quoteIfNeeded(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c <= ' ' || c >= 0x7f || "()<>@,;:\\\"/[]?={}".indexOf(c) != -1)
                return '"' + value.replaceAll("([\"\\\\])", "\\\\$1") + '"';
        }
        return value;
    }

    /* ---- content type, encoding, locale ---- */

    /**
     * A charset parameter sets the character encoding, unless the writer was already got.
     */
    public void setContentType(String type) {
        if (isCommitted())
            return;
        if (type == null) {
            contentType = null;
            if (writer == null) {
                charset = null;
                charsetSet = false;
                charsetFromLocale = false;
            }
            return;
        }
        String[] parts = type.split(";");
        StringBuffer rest = new StringBuffer(parts[0].trim());
        String cs = null;
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                cs = p.substring(8).trim();
                if (cs.length() >= 2 && cs.startsWith("\"") && cs.endsWith("\""))
                    cs = cs.substring(1, cs.length() - 1);
            } else if (p.length() > 0) {
                rest.append(';').append(p);
            }
        }
        contentType = rest.toString();
        if (cs != null && cs.length() > 0 && writer == null) {
            charset = cs;
            charsetSet = true;
            charsetFromLocale = false;
        }
    }

    /**
     * The content type with its charset once one is set or the writer is in use.
     */
    public String getContentType() {
        if (contentType == null)
            return null;
        if (charset != null && (charsetSet || charsetFromLocale || writer != null))
            return contentType + ";charset=" + charset;
        return contentType;
    }

    public void setCharacterEncoding(String enc) {
        if (isCommitted() || writer != null || enc == null)
            return;
        charset = enc;
        charsetSet = true;
        charsetFromLocale = false;
    }

    public String getCharacterEncoding() {
        return (charset != null) ? charset : DEFAULT_ENCODING;
    }

    /**
     * Also picks the charset mapped to the locale, unless a charset was set or the writer got.
     */
    public void setLocale(Locale loc) {
        if (isCommitted() || loc == null)
            return;
        locale = loc;
        if (!charsetSet && writer == null) {
            String enc = getEncodingForLocale(loc);
            if (enc != null) {
                charset = enc;
                charsetFromLocale = true;
            }
        }
    }

    public Locale getLocale() {
        return (locale != null) ? locale : Locale.getDefault();
    }

    /**
     * The charset for the locale: the application's locale-encoding-mapping, then the container's
     * table (META-INF/encoding.properties); none when the application turned autoResponseEncoding
     * off.
     */
    protected String getEncodingForLocale(Locale loc) {
        WebAppDispatcherContext ctx = context.getRequest().getWebAppDispatcherContext();
        WebAppConfiguration config = (ctx == null || ctx.getWebApp() == null) ? null : ctx.getWebApp().getConfiguration();
        if (config == null)
            return WebContainerConfiguration.getEncodingForLocale(loc);
        return config.isAutoResponseEncoding() ? config.getEncodingForLocale(loc) : null;
    }

    /**
     * The charset the writer encodes with: the converter table (META-INF/converter.properties)
     * may name another one for the declared charset. Request parameters are decoded with it too.
     */
    protected static String getConverterCharset(String enc) {
        Properties props = WebContainerConfiguration.getConverterProps();
        String converted = (props == null) ? null : props.getProperty(enc);
        return (converted != null) ? converted : enc;
    }

    public void setContentLength(int len) {
        if (isCommitted())
            return;
        contentLength = len;
    }

    /* ---- body ---- */

    public ServletOutputStream getOutputStream() throws IOException {
        if (writer != null)
            throw new IllegalStateException("getWriter() was already called");
        usingOutputStream = true;
        return outputStream;
    }

    public PrintWriter getWriter() throws IOException {
        if (usingOutputStream)
            throw new IllegalStateException("getOutputStream() was already called");
        if (writer == null) {
            String enc = getCharacterEncoding();
            String encoder = getConverterCharset(enc);
            try {
                if (!Charset.isSupported(encoder))
                    throw new UnsupportedEncodingException(enc);
            } catch (IllegalArgumentException e) {
                throw new UnsupportedEncodingException(enc);
            }
            charset = enc;
            writer = new PrintWriter(new SRTWriter(encoder));
        }
        return writer;
    }

    public void setBufferSize(int size) {
        if (committed || count > 0)
            throw new IllegalStateException("content was already written");
        bufferSize = (size < 0) ? 0 : size;
        if (bufferSize > buffer.length)
            buffer = new byte[bufferSize];
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void flushBuffer() throws IOException {
        if (completed)
            return;
        if (!committed)
            commit();
        writeThrough(buffer, 0, count);
        count = 0;
        httpResponse.getOutputStream().flush();
    }

    public void resetBuffer() {
        if (committed)
            throw new IllegalStateException("the response is already committed");
        count = 0;
        bytesWritten = 0;
    }

    /**
     * Clears the buffer, status, headers and cookies.
     */
    public void reset() {
        if (committed)
            throw new IllegalStateException("the response is already committed");
        count = 0;
        bytesWritten = 0;
        status = 200;
        reason = null;
        headerNames.clear();
        headerValues.clear();
        cookies.clear();
        contentType = null;
        locale = null;
        contentLength = -1;
        charsetFromLocale = false;
        if (writer == null) {
            charset = null;
            charsetSet = false;
        }
    }

    public boolean isCommitted() {
        return committed || completed;
    }

    /* ---- URL encoding: session ids are never put in URLs ---- */

    public String encodeURL(String url) {
        // Every URL comes back unchanged, including when no session cookie is in use. The servlet
        // contract has encodeURL and encodeRedirectURL add the session id in that case.
        return url;
    }

    public String encodeRedirectURL(String url) {
        return url;
    }

    /**
     * @deprecated As of version 2.1, use encodeURL(String url).
     */
    public String encodeUrl(String url) {
        return url;
    }

    /**
     * @deprecated As of version 2.1, use encodeRedirectURL(String url).
     */
    public String encodeRedirectUrl(String url) {
        return url;
    }

    /* ---- internals ---- */

    /**
     * Hands status, headers and cookies to the HttpResponse.
     */
    private void commit() {
        committed = true;
        httpResponse.setStatus(status);
        httpResponse.setReason(reason);
        String type = getContentType();
        if (type != null)
            httpResponse.addHeader("Content-Type", type);
        if (locale != null) {
            String lang = locale.getLanguage();
            if (locale.getCountry().length() > 0)
                lang = lang + "-" + locale.getCountry();
            if (lang.length() > 0)
                httpResponse.addHeader("Content-Language", lang);
        }
        if (contentLength >= 0)
            httpResponse.addHeader("Content-Length", String.valueOf(contentLength));
        for (int i = 0; i < headerNames.size(); i++)
            httpResponse.addHeader((String) headerNames.get(i), (String) headerValues.get(i));
        for (int i = 0; i < cookies.size(); i++)
            httpResponse.addHeader("Set-Cookie", formatCookie((Cookie) cookies.get(i)));
    }

    private void writeThrough(byte[] b, int off, int len) throws IOException {
        if (len > 0)
            httpResponse.getOutputStream().write(b, off, len);
    }

    /**
     * Body bytes from the servlet; dropped once the response is complete. When the declared
     * Content-Length is reached the response is flushed.
     */
    void write(byte[] b, int off, int len) throws IOException {
        if (completed || len <= 0)
            return;
        if (count + len > bufferSize) {
            if (!committed)
                commit();
            writeThrough(buffer, 0, count);
            count = 0;
        }
        if (len > bufferSize) {
            writeThrough(b, off, len);
        } else {
            System.arraycopy(b, off, buffer, count, len);
            count += len;
        }
        bytesWritten += len;
        if (contentLength >= 0 && bytesWritten >= contentLength && !inSendError)
            flushBuffer();
    }

    /**
     * The servlet output stream into the response buffer.
     */
    private class SRTOutputStream extends ServletOutputStream {

        private final byte[] one = new byte[1];

        public void write(int b) throws IOException {
            one[0] = (byte) b;
            SRTServletResponse.this.write(one, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            SRTServletResponse.this.write(b, off, len);
        }

        public void flush() throws IOException {
            flushBuffer();
        }

        /**
         * The response is complete; what is buffered goes out at finish.
         */
        public void close() throws IOException {
            completed = true;
        }
    }

    /**
     * The writer's characters, encoded at once into the response buffer.
     */
    private class SRTWriter extends Writer {

        private final String encoding;

        SRTWriter(String encoding) {
            this.encoding = encoding;
        }

        public void write(char[] cbuf, int off, int len) throws IOException {
            byte[] b = new String(cbuf, off, len).getBytes(encoding);
            SRTServletResponse.this.write(b, 0, b.length);
        }

        public void write(String str, int off, int len) throws IOException {
            byte[] b = str.substring(off, off + len).getBytes(encoding);
            SRTServletResponse.this.write(b, 0, b.length);
        }

        public void flush() throws IOException {
            flushBuffer();
        }

        public void close() throws IOException {
            completed = true;
        }
    }
}
