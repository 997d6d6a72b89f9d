package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.io.WriteStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class HttpResponse  {
  HttpServer httpserver;
 
  /* ************************************************************************ */
  /* Static variables */
  /* ************************************************************************ */
  private static final TraceComponent tc;
  
  protected static String SERVER_HEADER;
  
  /* ************************************************************************ */
  /* Instance variables */
  /* ************************************************************************ */
  
  protected HttpConnection connection;
  protected WriteStream outStream;
  protected ResponseStream responseStream;
  protected int status;
  protected String reason;
  protected ArrayList headerKeys = new ArrayList();
  protected ArrayList headerValues = new ArrayList();
  protected boolean headersWritten;
  protected boolean isClosed;
  protected String contentLengthString = "-";
  private int contentLength;

  /* ************************************************************************ */
  /* HttpResponse methods */
  /* ************************************************************************ */
  
  public HttpResponse(HttpConnection conn) {
    connection = conn;
    outStream = new WriteStream();
    responseStream = new ResponseStream();
  }

  /**
   * Initializes this response to use the given output stream.
   */
  public void init(WriteStream s) {
    if (tc.isEntryEnabled()) Tr.entry(tc, "init");
    
    // The response stream must be bound first, because outStream buffers on top of it.
    responseStream.init(this, s);
    outStream.init(responseStream);
    
    if (tc.isEntryEnabled()) Tr.exit(tc, "init");
  }
  
  /**
   * Resets the status, reason and stream state for a new response.
   */
  public void start() {
    if (tc.isEntryEnabled()) Tr.entry(tc, "start");
    
    // A null reason makes getReason fall back to the standard message for the status.
    status = 200;
    reason = null;

    responseStream.start();
    headersWritten = false;
    // -1 means no length is known yet, which disables the check in finish.
    contentLength = -1;
    isClosed = false;
    
    if (tc.isEntryEnabled()) Tr.exit(tc, "start");
  }
  
  /**
   * Terminates the response stream, and prepares for another request on the
   * connection.
   * @param flush passed on to the response stream when it is finished
   */
  public void finish(boolean flush) throws IOException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "finish");
    
    try {
      if (!isClosed) {
        // The flag is set before any step that can throw, so a repeated or failed finish never
        // finishes the stream twice; a later call only clears the header lists.
        isClosed = true;
        
        // disable flushing to the wire while the buffered data is flushed
        responseStream.setFlushMode(false);
        
        // autoflush printed/streamed data
        outStream.flush();

        responseStream.setFlushMode(true);
        // The stream is told to close when keep-alive is not allowed; sendError relies on this by
        // disabling keep-alive first.
        responseStream.finish(!connection.getAllowKeepAlive(), flush);
        
        // Only a declared or computed length is checked; -1 from start() skips the check. For
        // example, with Content-Length 10 and 8 bytes written, this throws "8 response bytes
        // written, but Content-Length header equals 10". The stream is already finished by then,
        // and the finally block still clears the headers.
        if (contentLength >= 0 && responseStream.getNumBytesWritten() != contentLength) {
          String errMsg = new StringBuffer().append(responseStream.getNumBytesWritten()).append(" response bytes written, but Content-Length header equals ").append(contentLength).toString();
          if (tc.isEntryEnabled()) Tr.exit(tc, "finish", "invalid Content-Length header");
          throw new IllegalStateException(errMsg);
        }
      }
    }
    finally {
      // Headers are cleared even when finishing throws, because start() does not clear them and
      // the next request on this connection would otherwise inherit them.
      headerKeys.clear();
      headerValues.clear();
    }
    
    if (tc.isEntryEnabled()) Tr.exit(tc, "finish");
  }
  
  /**
   * Sets the status code for this response.
   */
  public void setStatus(int status) {
    this.status = status;
  }
  
  /**
   * Gets the current status code for this response.
   */
  public int getStatus() {
    return status;
  }
  
  /**
   * Sets the optional message for this response.
   */
  public void setReason(String msg) {
    reason = msg;
  }
  
  /**
   * Gets the optional message for this response.
   */
  public String getReason() {
    return (reason != null) ? reason : StatusMessage.get(status);
  }
  
  /**
   * Sends an HTTP 100 Continue response.
   */
  public void sendContinue() throws IOException {
    responseStream.sendContinue();
    if (tc.isDebugEnabled()) Tr.debug(tc, "sendContinue");
  }
  
  /**
   * Sends the extended handshake response.
   */
  public void sendExtendedHandshake() throws IOException {
    responseStream.sendExtendedHandshake();
    if (tc.isDebugEnabled()) Tr.debug(tc, "sendExtendedHandshake");
  }
  
  /**
   * Returns true iff the response has already been committed.
   */
  public boolean isCommitted() {
    return responseStream.isCommitted();
  }
  
  /**
   * Sends an error response to the client.  This response is initiated on
   * behalf of the server, as opposed to a response to a request by the client.
   */
  public void sendError(HttpException exc) throws IOException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "sendError", exc);
    sendError(exc.getCode(), exc.getMessage());
    if (tc.isEntryEnabled()) Tr.exit(tc, "sendError");
  }
  
  /**
   * Sends an HTML error page with the given code and message to the client
   * and disables keep alive for the connection.
   */
  public void sendError(int code, String message) throws IOException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "sendError", message);
    
    // Buffered output is discarded first; if any of it already reached the client, the status can
    // no longer change, so this throws instead. The headers set so far go with it.
    responseStream.clear();
    if (responseStream.isCommitted())
      throw new IllegalStateException("Response can't be sent");
    headerKeys.clear();
    headerValues.clear();
    
    setStatus(code);  
    setReason(message);
    
    try {
      addHeader("Content-Type", "text/html");
      // The reason may come from the caller's message, so it is escaped before being placed in the
      // HTML page.
      String reasonText = escapeHtml(getReason());
      outStream.print("<HTML><TITLE>");
      outStream.print(status);
      outStream.print(' ');
      outStream.print(reasonText);
      outStream.print("</TITLE><BODY><h1>");
      outStream.print(status);
      outStream.print(' ');
      outStream.print(reasonText);
      outStream.print("</h1></BODY></HTML>");
    }
    catch (Exception e) {
      // A failure while building the page is only logged; the response is still finished below.
      Tr.error(tc, "ERROR_PROCESSING_RESPONSE", e);
    }
    
    // Must come before finish(true) so the stream is finished with close requested.
    connection.setAllowKeepAlive(false);
    finish(true);
    
    if (tc.isEntryEnabled()) Tr.exit(tc, "sendError");
  }
  
  /**
   * Adds a header for this response.
   */
  public void addHeader(String field, String val) {
    // Keys and values are kept in two parallel lists at the same index; duplicates and insertion
    // order are preserved as written.
    headerKeys.add(field);
    headerValues.add(val);
    if (tc.isDebugEnabled()) Tr.debug(tc, "addHeader", new Object[]{field, val});
  }

  /**
   * Gets an output stream for sending binary to the client.
   */
  public OutputStream getOutputStream() throws IOException {
    return outStream;
  }
  
  /**
   * Gets the response stream.
   */
  public WriteStream getStream() {
    return outStream;
  }
  
  /**
   * Returns a writer for sending character output to the client.
   */
  public PrintWriter getWriter() throws IOException {
    return outStream.getPrintWriter();
  }
  
  public void setFlushMode(boolean writeToWire) {
    responseStream.setFlushMode(writeToWire);
  }
  
  public boolean getFlushMode() {
    return responseStream.getFlushMode();
  }
  
  /**
   * Writes the given status and headers to the client.
   */
  boolean writeHeaders(WriteStream s, int length) throws IOException {
    
    if (tc.isEntryEnabled()) Tr.entry(tc, "writeHeaders", new Integer(length));
    
    HttpRequest request = connection.getHttpRequest();
    int version = request.getVersion();
    // Below HTTP/1.0 no status line or headers are written, headersWritten stays false, and false is
    // returned.
    if (version < HttpRequest.HTTP_VERSION_10)
      return false;
    
    headersWritten = true;
    
    String method = request.getMethod();
    
    boolean isHead = (method != null && method.equals("HEAD"));
    
    boolean allowBody;
    // Codes below 200, 204 and 304 never carry a body; HEAD suppresses the body too, but through
    // isHead.
    if ((status < 200) ||
        (status == 204) ||
        (status == 304)) {
      allowBody = false;
    } else {
      allowBody = true;
    }
    
    if (isHead || !allowBody) {
      // Tells the response stream not to write data to the various streams
      responseStream.setNoBody();
    }
    
    s.print((version >= HttpRequest.HTTP_VERSION_10 ? "HTTP/1.1 " : "HTTP/1.0 "));
    
    // The code is written as three ASCII digits, for example 404 gives '4', '0', '4'.
    s.write(((status / 100) + '0'));
    s.write((((status / 10) % 10) + '0'));
    s.write(((status % 10) + '0'));
    
    s.write(' ');
    // Line breaks in the reason would otherwise end the status line early.
    s.print(stripLineBreaks(getReason()));
    s.write(ResponseStream.CRLF);
    
    // The default Server header is sent only when no key equal to "Server" (exact case) was added.
    if (!headerKeys.contains("Server")) {
      s.print(SERVER_HEADER);
    }
    
    // loop through the headers and write them out, skipping the length and
    // transfer encoding headers when no body is allowed
    
    boolean hasContentType = false;
    boolean hasChunkedTransferEncoding = false;
    for (int i = 0; i < headerKeys.size(); i++) {
      String key = (String)headerKeys.get(i);
      String val = (String)headerValues.get(i);
      // remember if we've seen a content type header
      if (!hasContentType && key.equalsIgnoreCase("content-type")) {
        hasContentType = true;
        
        // Got a Content-Length header
      } else if (key.equalsIgnoreCase("content-length")) {
        // Length and transfer-encoding headers are dropped entirely when no body is allowed.
        if (!allowBody)
          continue;
        // remember the declared length unless this is a HEAD request
        if (!isHead)
          contentLength = Integer.parseInt(val);
        // Got a Transfer-Encoding header
      } else if (key.equalsIgnoreCase("transfer-encoding")) {
        if (!allowBody)
          continue;
        if (val.equalsIgnoreCase("chunked"))
          hasChunkedTransferEncoding = true;
      }
      
      // Write the header
      
      writeMessageHeader(s, key, val);
    }
    
    boolean isChunked = false;
    // add appropriate headers if necessary
    if (allowBody && (!isHead) && (contentLength < 0) && (!hasChunkedTransferEncoding)) {
      if (length >= 0) {
        writeMessageHeader(s, "Content-Length", length);
        // Recorded so finish can check the bytes actually written against it.
        contentLength = length;
        contentLengthString = String.valueOf(length);
      } else if (version >= HttpRequest.HTTP_VERSION_11) {
        s.print("Transfer-Encoding: chunked\r\n");
        isChunked = true;
      }
    }
    if (connection.shouldSignalClose()) {
      s.print("Connection: close\r\n");
    }
    // end of the header string
    s.write(ResponseStream.CRLF);
    if (tc.isEntryEnabled()) Tr.exit(tc, "writeHeaders", new Boolean(isChunked));
    // Return whether the response need to be chunked or not
    return isChunked;
  }
  
  /**
   * Writes out the name and value for the header followed by a CRLF.
   */
  private void writeMessageHeader(WriteStream s, String field, String value) throws IOException {
    if (tc.isDebugEnabled()) Tr.debug(tc, "writeMessageHeader", new Object[] {field, value});
    s.print(stripLineBreaks(field));
    s.write(':');
    s.write(' ');
    s.print(stripLineBreaks(value));
    s.write(ResponseStream.CRLF);
  }

  /**
   * Replaces CR and LF characters so that a value stays on one header line.
   */
  private static String stripLineBreaks(String value) {
    // Null passes through unchanged, so the caller's print receives null.
    if (value == null)
      return null;
    // Each break becomes one space, keeping the length; "a\r\nb" gives "a  b".
    return value.replace('\r', ' ').replace('\n', ' ');
  }

  /**
   * Encodes the HTML special characters of the given text.
   */
  private static String escapeHtml(String text) {
    if (text == null)
      return null;
    // Initial capacity is the input length; the buffer grows when entities are added.
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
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
   * Writes out the name and value for the header followed by a CRLF.
   */
  private void writeMessageHeader(WriteStream s, String field, int value) throws IOException {
    if (tc.isDebugEnabled()) Tr.debug(tc, "writeMessageHeader", new Object[] {field, new Integer(value)});
    s.print(stripLineBreaks(field));
    s.write(':');
    s.write(' ');
    s.print(value);
    s.write(ResponseStream.CRLF);
  }

  /* ************************************************************************ */
  /* Status message class */
  /* ************************************************************************ */
  /**
   * An internal class to hold status messages for status codes.
   */ 
  protected static class StatusMessage {
    /**
     * Returns the status message for the given code, or "Unknown".
     */
    public static String get(int code) {
      // Linear search through the table; codes not listed yield "Unknown".
      for (int i = 0; i < messages.length; i++) {
        if (code == messages[i].status)
          return messages[i].message;
      }
      return "Unknown";
    }
    
    public StatusMessage(int code, String msg) {
      status = code;
      message = msg;
    }
    
    public int status;
    public String message;
    
    private static StatusMessage[] messages = new StatusMessage[]{
      new StatusMessage(100, "Continue"),
      new StatusMessage(101, "Switching Protocols"),
      new StatusMessage(200, "OK"),
      new StatusMessage(201, "Created"),
      new StatusMessage(202, "Accepted"),
      new StatusMessage(203, "Non-Authoritative Information"),
      new StatusMessage(204, "No Content"),
      new StatusMessage(205, "Reset Content"),
      new StatusMessage(206, "Partial Content"),
      
      new StatusMessage(300, "Multiple Choices"),
      new StatusMessage(301, "Moved Perminantly"),
      new StatusMessage(302, "Found"),
      new StatusMessage(303, "See Other"),
      new StatusMessage(304, "Not Modified"),
      new StatusMessage(305, "Use Proxy"),
      new StatusMessage(307, "Temporary Redirect"),
      
      new StatusMessage(400, "Bad Request"),
      new StatusMessage(401, "Unauthorized"),
      new StatusMessage(402, "Payment Required"),
      new StatusMessage(403, "Forbidden"),
      new StatusMessage(404, "Not Found"),
      new StatusMessage(405, "Method Not Allowed"),
      new StatusMessage(406, "Not Acceptable"),
      new StatusMessage(407, "Proxy Authentication Required"),
      new StatusMessage(408, "Request Timeout"),
      new StatusMessage(409, "Conflict"),
      new StatusMessage(410, "Gone"),
      new StatusMessage(411, "Length Required"),
      new StatusMessage(412, "Precondition Failed"),
      new StatusMessage(413, "Request Entity Too Large"),
      new StatusMessage(414, "Request-URI Too Long"),
      new StatusMessage(415, "Unsupported Media Type"),
      new StatusMessage(416, "Requested Range Not Satisfiable"),
      new StatusMessage(417, "Expectation Failed"),
      
      new StatusMessage(500, "Internal Server Error"),
      new StatusMessage(501, "Not Implemented"),
      new StatusMessage(502, "Bad Gateway"),
      new StatusMessage(503, "Service Unavailable"),
      new StatusMessage(504, "Gateway Timeout"),
      new StatusMessage(505, "Http Version Not Supported"),
    };
  }

	static Class	resourceClass;
	static {
		// Runs once at class load. It resolves this class so the trace component can be registered
		// before any instance logs; a lookup failure becomes NoClassDefFoundError.
		Class cls = resourceClass;
		if (cls == null) {
			try {
				cls = Class.forName("com.ibm.ws.http.HttpResponse");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			resourceClass = cls;
		}
		tc = Tr.register(cls, "Web Container", "com.ibm.pvc.webcontainer.resources.messages");
		SERVER_HEADER = "Server: Lotus Expeditor Web Container/6.1\r\n";
	}
}
