package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.io.ReadStream;
import com.ibm.ws.util.CharBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

public class HttpRequest {

    /**
     * 9 marks a request line with no version; 1000 and 1001 follow major * 1000 + minor.
     */
    public static final int HTTP_VERSION_09 = 9;

    public static final int HTTP_VERSION_10 = 1000;

    public static final int HTTP_VERSION_11 = 1001;

    public static final int DEFAULT_LIMIT_REQUEST_LINE = 8190;

    public static final int DEFAULT_LIMIT_REQUEST_FIELDSIZE = 8190;

    public static final int DEFAULT_LIMIT_REQUEST_FIELDS = 100;

    // Reference to the server
    HttpServer httpserver;

    // Trace information
    private static TraceComponent tc = Tr.register(HttpRequest.class.getName(), "Web Container",
                                                   "com.ibm.pvc.webcontainer.resources.messages");

    //Hash table used for caching previously converted header names to lowercase from US locale
    private final Hashtable toLower = new Hashtable();

    // private membervariables
    private HttpConnection conn = null;
    private ReadStream rawStream = null; // Contains the raw RequestStream, may not be the passed up stream.
    private ReadStream filterStream = new ReadStream(); // Stream handed out by getInputStream

    // Various filters to be kept in the filterstream
    private ContentLengthInputStream contentLengthStream = new ContentLengthInputStream(); // Valid Content-Length is specified
    private ChunkedInputStream chunkedInputStream = new ChunkedInputStream(); // Valid Content-Length is not specified
    private boolean hasInputStream;

    // Request Variables
    protected String scheme;
    protected String method;
    protected String uri;
    protected String queryString;
    protected int version;
    protected String serverName;
    protected int serverPort;
    protected boolean wantToStayAlive;
    /**
     * Parallel lists: index i of headerKeys names the value at index i of headerValues. Names are
     * lowercase.
     */
    protected ArrayList headerKeys = new ArrayList(); // Name of request headers
    protected ArrayList headerValues = new ArrayList(); // Data of request Headers
    /**
     * Shared by every parsing step. Each step resets its length first and copies its result out
     * with toString before the next step reuses it.
     */
    private CharBuffer buffer = new CharBuffer(DEFAULT_LIMIT_REQUEST_LINE); // Buffer which is sized to limit request sizes

    /**
     * HttpRequest constructor comment.
     * 
     * @param con com.ibm.ws.http.HttpConnection
     */
    public HttpRequest(HttpConnection con) {
        conn = con;
    }

    /**
     * Initializes the Request. Needs the source of the raw data stream.
     * 
     * @param stream Data stream sourced by the connection
     */
    public void init(ReadStream stream) {
        rawStream = stream;
    }

    /**
     * Starts the Request. Cleans up any initialized variables.
     */
    public void start() {
        hasInputStream = false;
        scheme = null;
        method = null;
        uri = null;
        queryString = null;
        version = -1;
        serverName = null;
        serverPort = -1;
        wantToStayAlive = false;

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "start");
        }
    }

    /**
     * Finishes the Request. Clears the request headers.
     * 
     */
    public void finish() throws IOException {
        // start does not clear headers, so finish must run before the next request or old headers
        // carry over.
        headerKeys.clear();
        headerValues.clear();

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "Cleaning up - Finished Receiving Request");
        }
    }

    /**
     * getInputStream method comment.
     * 
     * @return java.io.InputStream
     */
    public InputStream getInputStream() throws IOException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getInputStream");

        // The body stream is set up once per request; start clears the flag, and later calls
        // return the same filterStream.
        if (!hasInputStream) {
            hasInputStream = true;
            // If HTTP/1.1 with a Transfer-Encoding header and no ContentLength header, use ChunkedInputStream
            // Otherwise use the ContentLength

            int contentLength = getContentLength();

            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "HttpRequest: Content Length = " + contentLength);
            }

            // The Transfer-Encoding value is not inspected: its presence alone selects chunked
            // decoding, and only when Content-Length is absent and the version is 1.1 or above.
            if (contentLength < 0 && getVersion() >= HTTP_VERSION_11 && getHeader("Transfer-Encoding") != null) {
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "HttpRequest: Using HTTP Version 1.1 or higher");
                }

                /*------------------------------------------------------------------------------
                 * Chunked Input Stream is used when there is no content-length, a Transfer-Encoding
                 * header is present and version is >= HTTP/1.1.
                 *------------------------------------------------------------------------------*/
                chunkedInputStream.init(this, rawStream);
                filterStream.init(chunkedInputStream);
            } else {
                /*------------------------------------------------------------------------------
                 * Content Length Stream uses content length if one exists.
                 *------------------------------------------------------------------------------*/
                contentLengthStream.init(rawStream, contentLength);
                // contentLength is -1 here when no Content-Length was sent.
                filterStream.init(contentLengthStream);

            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getInputStream");
        }

        return filterStream;

    }

    /**
     * Return true if the request comes from a proxy.
     * 
     * @return boolean
     */
    public boolean isProxied() {
        return false;
    }

    /**
     * getScheme method comment.
     * 
     * @return java.lang.String
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * getMethod method comment.
     * 
     * @return java.lang.String
     */
    public String getMethod() {
        return method;
    }

    /**
     * getURI method comment.
     * 
     * @return java.lang.String
     */
    public String getURI() {
        return uri;
    }

    /**
     * getQueryString method comment.
     * 
     * @return java.lang.String
     */
    public String getQueryString() {
        return queryString;
    }

    /**
     * getProtocol method comment.
     * 
     * @return java.lang.String
     */
    public String getProtocol() {
        // Anything below 1001, including -1 and 9, is reported as 1.0.
        if (version >= HTTP_VERSION_11)
            return "HTTP/1.1";

        return "HTTP/1.0";
    }

    /**
     * Returns the Server Name
     * 
     * @return java.lang.String
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Returns the Server Port
     * 
     * @return int
     */
    public int getServerPort() {
        return serverPort;
    }

    /**
     * Sets the HTTP Version in the Servlet Request
     * 
     * Example: setVersion(1001);
     * 
     * @param ver - HTTP Version
     * @return void
     */

    public void setVersion(int ver) {
        version = ver;
    }

    /**
     * Get HTTP Version in the Servlet Request. -1 is returned if version is not read yet.
     * 
     * @param void
     * @return intHTTP Version
     */
    public int getVersion() {
        return version;
    }

    /**
     * Returns wantsToStayAlive
     * 
     * @return java.boolean
     */
    public boolean wantsToStayAlive() {
        return wantToStayAlive;
    }

    /**
     * Returns the Content Length of the Request
     * 
     * @return int
     */
    public int getContentLength() {
        String cl = getHeader("Content-Length");
        int rtn = -1;
        if (cl != null) {
            // Only the text after the last comma is parsed, so "5,7" gives 7. Non-numeric text
            // throws NumberFormatException. -1 means no Content-Length, which getInputStream
            // relies on.
            int index = cl.lastIndexOf(",");
            if (index != -1) {
                cl = cl.substring(index + 1);
            }
            rtn = Integer.parseInt(cl);
        }
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "getContentLength", new Integer(rtn));
        }
        return rtn;
    }

    /**
     * Sets the Content Length of the Request
     * 
     * @param int
     * @return void
     */
    public void setContentLength(int len) {
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "setContentLength", new Integer(len));
        }
        setHeader("Content-Length", String.valueOf(len));
    }

    /**
     * getHeader method comment.
     * 
     * @return java.lang.String
     * @param field java.lang.String
     */
    public String getHeader(String field) {
        // Lookup ignores case through the lowercase cache; with repeated names the first entry
        // wins. A null field throws NullPointerException from Hashtable.
        int idx = headerKeys.indexOf(toLower(field));
        String val = (idx != -1) ? (String) (headerValues.get(idx)) : null;

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "getHeader", new Object[] { field, val });
        }

        return val;
    }

    /**
     * setHeader method comment.
     * 
     * @param field java.lang.String
     * @param value java.lang.String
     */
    protected void setHeader(String field, String value) {
        field = toLower(field);
        int idx = headerKeys.indexOf(field);
        // Replaces only the first entry of that name, or appends one if none exists.
        if (idx == -1) {
            addHeader(field, value);
        } else {
            headerValues.set(idx, value);
        }

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "setHeader", new Object[] { field, value });
        }

    }

    /**
     * addHeader method comment.
     * 
     * @param field java.lang.String
     * @param value java.lang.String
     */
    protected void addHeader(String field, String value) {
        // Names are not lowercased here, so callers must pass lowercase names for getHeader to
        // find them. Both lists must grow together.
        headerKeys.add(field);
        headerValues.add(value);

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "addHeader", new Object[] { field, value });
        }
    }

    /**
     * Reads the request line and headers. A malformed request throws HttpException, to be
     * answered with its code (400 for any other failure while parsing); any other IOException
     * returns false.
     */
    public boolean readRequest() throws HttpException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "readRequest");

        try {
            readRequestLine();
            readHeaders();
        } catch (HttpException e) {
            throw e;
        } catch (IOException e) {
            return false;
        } catch (Throwable th) {
            Tr.error(tc, "ERROR_PROCESSING_REQUEST", th);
            throw new HttpException(400);
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "readRequest");
        }

        return true;
    }

    /**
     * readRequestLine method comment.
     */
    private void readRequestLine() throws HttpException, IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "readRequestLine");
        }

        int ch;

        buffer.setLength(0);

        // Blank lines before the request line are skipped.
        for (ch = rawStream.read(); (ch == '\r') || (ch == '\n'); ch = rawStream.read())
            ; // Eat whitespace

        while ((ch >= 0) && (ch != ' ') && (ch != '\n')) {
            // Only ASCII letters are uppercased, so "get" is stored as "GET".
            if (ch >= 'a' && ch <= 'z') {
                ch = (char) (ch - 'a' + 'A');
            }
            buffer.append((char) ch);
            ch = rawStream.read();
        }

        // End of stream or an empty method fails with 400.
        if (ch == -1 || buffer.length() == 0)
            throw new HttpException(400, "Invalid request");

        method = buffer.toString(); // Log the Method Name

        while (ch == ' ')
            ch = rawStream.read(); // Eat whitespace

        ch = readUri(buffer, ch);

        while (ch == ' ')
            ch = rawStream.read(); // Eat whitespace

        ch = readVersion(ch);

        /*------------------------------------------------------------------------------
         * The Request-Line is now successfully read. Check for allowed HTTP versions.
         * HTTP servers must either respond with HTTP/1.0 or HTTP/1.1 to a client sending a request with a version number
         * less than 1.0.
         * In this limited sense, v0.9 is not supported in HTTP server.
         *------------------------------------------------------------------------------*/

        if (version == HTTP_VERSION_09) {
            throw new HttpException(505);
        }

        // Done reading request

        // Read the rest of the line.
        for (; (ch >= 0) && (ch != '\n') && (ch != '\r'); ch = rawStream.read())
            ; // Eat whitespace til we get a line feed

        // Deal with line feeds in CrLf form
        if (ch == '\r') {
            // A CR must be followed by LF; a bare LF also ends the line.
            ch = rawStream.read();

            if (ch != '\n')
                throw new HttpException(400); // No \n after \r.  This is a bad HTTP request
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "readRequestLine");
        }
    }

    /**
     * readHeaders method comment.
     */
    private void readHeaders() throws HttpException, IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "readHeaders");
        }

        String key = null;
        String value = "";
        int len;
        int fieldsRead = 0;

        while (true) {

            buffer.setLength(0);

            try {
                // The buffer is sized to DEFAULT_LIMIT_REQUEST_LINE; an
                // ArrayIndexOutOfBoundsException while filling it is reported as 400 instead of
                // escaping.
                rawStream.readLine(buffer);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new HttpException(400, "Size of header field exceeded.");
            }

            len = buffer.length();

            if (len == 0) {
                break; // Look for an empty line which will delimit the headers
            } else {
                // Every non-empty line counts, continuation lines included, so the 101st line
                // fails with 400.
                if (++fieldsRead > DEFAULT_LIMIT_REQUEST_FIELDS)
                    throw new HttpException(400, "Number of headers exceeded");
                int pos = 0;
                char[] l = buffer.getValue(); // get the raw buffer to speed processing
                // A line starting with space or tab continues the previous value and is joined
                // with one space. One that arrives before any header is dropped, because key is
                // still null when the next header starts.
                while ((pos < len) && ((l[pos] == ' ') || (l[pos] == '\t')))
                    pos++;
                if (pos > 0) {
                    // Continuation line, append to the current header value
                    value = new StringBuffer(value).append(' ').append(l, pos, len - pos).toString();
                } else {
                    // The previous header is stored only once the next name line starts, so
                    // continuations can still extend it; the last one is stored after the loop.
                    if (key != null) {
                        // We are now starting a new header.  So add the old one
                        addHeader(key, value);
                        key = null;
                        value = "";
                    }
                    while ((pos < len) && (l[pos] != ':'))
                        pos++;
                    // A header line with no colon is rejected.
                    if (pos == len)
                        throw new HttpException(400);
                    int colon = pos;
                    pos++;
                    while ((pos < len) && ((l[pos] == ' ') || (l[pos] == '\t')))
                        pos++;
                    // Names are lowercased with Locale.US, matching the lookup keys from toLower.
                    // Whitespace before the colon stays part of the name, and repeated names are
                    // kept as separate entries.
                    key = getHdrName(l, colon);
                    // The value keeps any trailing whitespace.
                    value = new String(l, pos, len - pos);
                }
            }
        }

        if (key != null)
            addHeader(key, value); // Add in the last headerline

        // All have been read. Process as necessary

        //FIRST check to see if the server name is in the host header.
        String host = getHeader("Host");
        if (host != null) {
            // A Host header replaces any server name taken from an absolute request URI.
            // "[::1]:8080" gives "::1" and "example.com:8080" gives "example.com"; the port in
            // Host is not used for serverPort.
            if (host.startsWith("[")) {
                int startIndex = host.indexOf("[");
                int endIndex = host.indexOf("]");
                serverName = host.substring(startIndex + 1, endIndex);
            } else {
                //we have a normal IPv4 address
                int idx = host.indexOf(':');
                if (idx != -1)
                    serverName = host.substring(0, idx);
                else
                    serverName = host;
            }
        }

        // HTTP/1.1 requires a Host header
        if (version >= HTTP_VERSION_11) {
            // Keep-alive is turned off before throwing, so the error leaves the connection marked
            // as not reusable.
            if (host == null) {
                conn.setAllowKeepAlive(false); // Can't keep it alive
                throw new HttpException(400, "Missing Host header");
            }
            String expect = getHeader("Expect");
            // 100 status may need to be sent for clients expecting it
            if (expect != null && expect.length() > 0) {
                // The only acceptable expectation is 100-continue, else send an error.
                if (!expect.equalsIgnoreCase("100-continue"))
                    throw new HttpException(417, "invalid Expect header value: " + expect);

                // have the response send a 100, only if there is no data on the in stream
                if (rawStream.available() <= 0) { // no data waiting
                    conn.getHttpResponse().sendContinue(); // send the 100
                }
            }

        }

        wantToStayAlive = true; // Default to keep-alive

        // isProxied returns false in this class, so this branch is taken only when it is
        // overridden.
        if (isProxied()) {
            // Keepalive preference is left unchanged for proxied requests.
        } else {
            // Only 1.1 and above default to keep-alive, and only "Connection: close" turns it off.
            // Any request below 1.1 closes, whatever its Connection header says.
            if (version >= HTTP_VERSION_11) {
                // This local String shadows the conn field for the rest of this block; the field
                // is used again after it.
                String conn = getHeader("Connection");
                if (conn != null && conn.equalsIgnoreCase("close"))
                    wantToStayAlive = false;
            } else { // less than http 1.1
                wantToStayAlive = false;
            }
        }

        // start resets these to null and -1, so the connection's values fill in only what the
        // request line and Host header did not supply.
        if (scheme == null)
            scheme = conn.getConnectionScheme();
        if (serverName == null)
            serverName = conn.getConnectionServerName();
        if (serverPort == -1)
            serverPort = conn.getConnectionServerPort();

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "readHeaders");
        }
    }

    /**
     * Read the URI.
     * Format of URI is [proto://host.com:port]/path?query
     */
    private int readUri(CharBuffer buffer, int ch) throws HttpException, IOException {

        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "readUri");
        }

        buffer.setLength(0);
        while (true) {
            if (ch == '/') {
                // Potential begin of scheme or beginning of path
                int ch1 = rawStream.read();
                if (ch1 == '/' && buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == ':') {
                    // Is a scheme, host follows
                    scheme = buffer.substring(0, buffer.length() - 1);
                    ch = readHost(buffer);
                    buffer.setLength(0);
                } else {
                    buffer.append((char) ch);
                    ch = ch1;
                }
                while ((ch >= 0) && !isWhitespace(ch) && (ch != '?')) {
                    buffer.append((char) ch);
                    ch = rawStream.read();
                }
                if (buffer.length() == 0)
                    throw new HttpException(400);
                uri = buffer.toString();
                // The '?' belongs to neither uri nor queryString.
                if (ch == '?')
                    return readQuery(buffer);
                else {
                    if (tc.isEntryEnabled()) {
                        Tr.exit(tc, "readUri");
                    }
                    return ch;
                }
            }
            // Everything before the first '/' is taken as scheme text, so a target with no slash,
            // such as "*", reaches whitespace and fails with 400.
            switch (ch) {
                case -1:
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    throw new HttpException(400);
                default:
                    // Collect the scheme characters up to the next slash
                    buffer.append((char) ch);
                    ch = rawStream.read();
            }
        }
    }

    /**
     * Read the Host Name.
     */
    private int readHost(CharBuffer buffer) throws IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "readHost");
        }

        buffer.setLength(0);

        int ch;
        while ((ch = rawStream.read()) >= 0) {
            switch (ch) {
                case -1:
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    throw new HttpException(400);
                // A colon hands off to port parsing; a slash is returned as the first path
                // character.
                case ':':
                case '/':
                    serverName = buffer.toString(); // Log the Server Name
                    if (ch == ':')
                        return readPort(buffer);
                    if (tc.isEntryEnabled()) {
                        Tr.exit(tc, "readHost");
                    }
                    return ch; // In path
                default:
                    buffer.append((char) ch);
                    break;
            }
        }

        serverName = buffer.toString(); // Log the Server Name

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "readHost");
        }
        return ch;
    }

    /**
     * Read the Port.
     */
    private int readPort(CharBuffer buffer) throws IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "readPort");
        }

        // Reset to 0, so "host:/path" gives port 0. Digits accumulate left to right: "8080" gives
        // ((8*10+0)*10+8)*10+0 = 8080.
        serverPort = 0; // Reset

        int ch;

        while ((ch = rawStream.read()) >= 0) {
            // The slash is returned so the caller starts the path with it; any other non-digit is
            // rejected.
            if (ch == '/')
                return ch; // This is the start of the path of the resource
            else if (ch < '0' || ch > '9')
                throw new HttpException(400);
            serverPort = (serverPort * 10) + ch - '0'; // Log the Server Port
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "readPort");
        }

        return ch;
    }

    /**
     * Read Query
     */
    private int readQuery(CharBuffer buffer) throws IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "readQuery");
        }

        buffer.setLength(0);

        int ch;

        // The query runs to the first whitespace or end of stream, and that character is returned
        // for version parsing.
        while (((ch = rawStream.read()) >= 0) && !isWhitespace(ch))
            buffer.append((char) ch);

        queryString = buffer.toString();

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "readQuery");
        }

        return ch;
    }

    /**
     * Read version.  If ch is whitespace or end of stream, the request is treated as an old HTTP 0.9 request.
     */
    private int readVersion(int ch) throws IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "readVersion");
        }

        // The caller has already skipped spaces, so when no version token follows the URI, ch is
        // tab, CR, LF or end of stream. That marks HTTP/0.9, which readRequestLine rejects with
        // 505.
        if ((ch >= 0) && !isWhitespace(ch)) { // Anything that isnt a whitespace is the start of the HTTP 1.x version. 
            // Set before parsing, so a version token that stops before the dot, such as "HTTP/1"
            // followed by CR, leaves the request as 1.0.
            version = HTTP_VERSION_10;

            // Only the digits after the slash matter; the protocol name before it is skipped
            // without being checked.
            while ((ch >= 0) && (ch != '/'))
                ch = rawStream.read(); // Read until the slash of the version

            int major = 0;
            while ((ch = rawStream.read()) >= 0) {
                if (ch >= '0' && ch <= '9') {
                    major = major * 10 + ch - '0';
                } else if (ch == '.') {
                    break;
                } else {
                    return ch;
                }
            }

            int minor = 0;
            while (((ch = rawStream.read()) >= 0) && ((ch >= '0') && (ch <= '9'))) {
                minor = (minor * 10) + ch - '0';
            }

            // Versions are encoded as major * 1000 + minor, so "HTTP/1.1" gives 1001 and
            // "HTTP/1.0" gives 1000. "HTTP/2.0" gives 2000, which every ">= HTTP_VERSION_11" check
            // treats like 1.1.
            version = major * 1000 + minor;

            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "readVersion");
            }

            return ch;
        } else {
            /*------------------------------------------------------------------------------
             * Since HTTP/0.9 request doesn't contain version information, it takes the default value.
             *------------------------------------------------------------------------------*/
            version = HTTP_VERSION_09;

            return ch; // there was no version or possible a 0.9 request.  Signal caller.
        }
    }

    /**
     * Returns true if ch is whitespace
     * 
     * @param ch int
     * @return boolean
     */
    private boolean isWhitespace(int ch) {
        if ((ch == ' ') || (ch == '\t') || (ch == '\n') || (ch == '\r'))
            return true;
        else
            return false;
    }

    /**
     * getHeaders method comment.
     * 
     */
    public void getHeaders(String[][] headers) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getHeaders");
        }

        // headers needs at least two rows: row 0 gets the lowercase names, row 1 the values at the
        // same index.
        headers[0] = new String[headerKeys.size()];
        headers[1] = new String[headerKeys.size()];

        for (int i = 0; i < headerKeys.size(); i++) {
            headers[0][i] = (String) headerKeys.get(i);
            headers[1][i] = (String) headerValues.get(i);
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getHeaders");
        }
    }

    /**
     * getCookie method comment.
     * 
     * @return java.lang.String
     * @param cookieName java.lang.String
     */
    public String getCookieValue(String cookieName) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getCookieValue", cookieName);
        }

        try {
            for (int idx = 0; idx < headerKeys.size(); idx++) // to get each cookie header
            {
                String hdrName = (String) headerKeys.get(idx);
                if (hdrName.equalsIgnoreCase("COOKIE")) {
                    String hdrValue = (String) headerValues.get(idx);

                    int index = hdrValue.indexOf(cookieName + "=");
                    // skip matches whose char before is not ';' or ',' or ' ' (tail of a longer cookie name)
                    while (index > 0) {
                        char before = hdrValue.charAt(index - 1);
                        if (before == ';' || before == ',' || before == ' ')
                            break;
                        index = hdrValue.indexOf(cookieName + "=", index + 1);
                    }
                    if (index != -1) {
                        String rc = hdrValue.substring(index + cookieName.length() + 1);
                        // The value ends at the first ';', ',' or space. If nothing follows the
                        // '=', the empty remainder is returned.
                        StringTokenizer st = new StringTokenizer(rc, ";, ");
                        if (st.hasMoreTokens())
                            rc = st.nextToken();

                        if (tc.isEntryEnabled()) {
                            Tr.exit(tc, "getCookieValue", rc);
                        }
                        return rc;
                    }
                }
            }
        } catch (Exception E) {
            // Any exception is logged and null is returned.
            Tr.error(tc, "ERROR_CANNOT_GET_COOKIE_VAL", new Object[] { cookieName, E });
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getCookieValue", "null");
        }

        return null;
    }

    /**
     * Returns the header name from the char array
     */
    private String getHdrName(char[] name, int len) {
        String nameString = new String(name, 0, len);

        return nameString.toLowerCase(Locale.US);
    }

    /**
     * Converts a header name to lower case, caching the result
     */
    private String toLower(String name) {
        // See if we already have a lowercase translation for the name arg
        String lower = (String) toLower.get(name);
        // The cache key is the name as passed, so each spelling gets its own entry, kept for the
        // life of this object.
        if (lower == null) {
            // If not, create one and cache it
            lower = name.toLowerCase(Locale.US);
            toLower.put(name, lower);
        }
        return lower;
    }
}
