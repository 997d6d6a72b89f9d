package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.io.ReadStream;
import com.ibm.ws.io.WriteStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * One accepted socket. It reads the requests on it one after another, lets the server dispatch
 * each, and keeps the socket open between them as the transport settings allow.
 */
public class HttpConnection implements Runnable {

    private static TraceComponent tc = Tr.register(HttpConnection.class.getName(), "Web Container",
                                                   "com.ibm.pvc.webcontainer.resources.messages");

    /** The connection whose request the current thread is serving. */
    private static final ThreadLocal current = new ThreadLocal();

    private final HttpServer server;
    private final HttpRequest request;
    private final HttpResponse response;
    private final ReadStream in = new ReadStream();
    private final WriteStream out = new WriteStream();

    private HttpTransport transport;
    private Socket socket;
    private BufferedInputStream socketIn;

    /** Requests read on this socket so far. */
    private int requestCount;
    private boolean allowKeepAlive;
    /** Keep-alive decision for the current request, made once: null while undecided. */
    private Boolean keepAlive;
    /** True while this connection holds one of the server-wide keep-alive places. */
    private boolean holdsKeepAlive;

    public HttpConnection(HttpServer server) {
        this.server = server;
        request = new HttpRequest(this);
        response = new HttpResponse(this);
        request.httpserver = server;
        response.httpserver = server;
    }

    /**
     * Binds this connection to an accepted socket of the transport.
     */
    public void init(HttpTransport transport, Socket socket) throws IOException {
        this.transport = transport;
        this.socket = socket;
        requestCount = 0;
        holdsKeepAlive = false;
        socket.setTcpNoDelay(transport.getTcpNoDelay());
        socketIn = new BufferedInputStream(socket.getInputStream(), 8192);
        in.init(socketIn);
        out.init(socket.getOutputStream());
        request.init(in);
        response.init(out);
    }

    /**
     * The connection whose request the calling thread is serving, or null.
     */
    public static HttpConnection getCurrentConnection() {
        return (HttpConnection) current.get();
    }

    public Socket getSocket() {
        return socket;
    }

    public HttpRequest getHttpRequest() {
        return request;
    }

    public HttpResponse getHttpResponse() {
        return response;
    }

    public String getConnectionScheme() {
        return transport.getScheme();
    }

    /**
     * The transport's configured host, else the address the socket was accepted on.
     */
    public String getConnectionServerName() {
        String host = transport.getHost();
        if (host != null && host.length() > 0 && !host.equals("*"))
            return host;
        InetAddress local = socket.getLocalAddress();
        return local.getHostAddress();
    }

    public int getConnectionServerPort() {
        return socket.getLocalPort();
    }

    public void setAllowKeepAlive(boolean allow) {
        allowKeepAlive = allow;
        if (!allow)
            keepAlive = Boolean.FALSE;
    }

    public boolean getAllowKeepAlive() {
        return allowKeepAlive;
    }

    /**
     * True when the socket closes after the current response, so the response must say
     * "Connection: close".
     */
    public boolean shouldSignalClose() {
        return !decideKeepAlive();
    }

    /**
     * Decided once per request: the request and the transport must allow keep-alive, the
     * connection must not have reached MaxKeepAliveRequests, and a server-wide keep-alive place
     * must be free (MaxKeepAliveConnections).
     */
    private boolean decideKeepAlive() {
        if (keepAlive == null) {
            boolean keep = allowKeepAlive && transport.isKeepAlive() && transport.isAlive()
                    && request.wantsToStayAlive();
            int max = transport.getMaxKeepAliveRequests();
            if (keep && max >= 0 && requestCount >= max)
                keep = false;
            if (keep && !holdsKeepAlive) {
                holdsKeepAlive = server.reserveKeepAlive();
                keep = holdsKeepAlive;
            }
            keepAlive = keep ? Boolean.TRUE : Boolean.FALSE;
        }
        return keepAlive.booleanValue();
    }

    public void run() {
        current.set(this);
        try {
            while (waitForRequest()) {
                requestCount++;
                allowKeepAlive = true;
                keepAlive = null;
                socket.setSoTimeout(transport.getConnectionIOTimeout());

                request.start();
                try {
                    if (!request.readRequest())
                        break;
                } catch (HttpException e) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "bad request", e);
                    // the answer carries a status line even when the request line had no version
                    if (request.getVersion() < HttpRequest.HTTP_VERSION_10)
                        request.setVersion(HttpRequest.HTTP_VERSION_10);
                    response.start();
                    response.sendError(e);
                    request.finish();
                    break;
                }

                response.start();
                try {
                    server.dispatch(request, response);
                } catch (Throwable t) {
                    Tr.error(tc, "ERROR_PROCESSING_REQUEST", t);
                    if (!response.isCommitted())
                        response.sendError(500, null);
                    allowKeepAlive = false;
                }
                response.finish(true);

                boolean keep = decideKeepAlive();
                if (keep)
                    skipBody();
                request.finish();
                if (!keep)
                    break;
            }
        } catch (SocketTimeoutException e) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "connection timed out", e);
        } catch (Throwable t) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "connection ended", t);
        } finally {
            current.set(null);
            server.freeConnection(this);
        }
    }

    /**
     * Waits for the first byte of the next request: ConnectionIOTimeout for the first request,
     * ConnectionKeepAliveTimeout between requests. False when the client closed the socket.
     */
    private boolean waitForRequest() throws IOException {
        socket.setSoTimeout(requestCount == 0 ? transport.getConnectionIOTimeout()
                : transport.getConnectionKeepAliveTimeout());
        socketIn.mark(1);
        if (socketIn.read() < 0)
            return false;
        socketIn.reset();
        return true;
    }

    /**
     * Reads what the application left unread of the request body, so the next request starts
     * at its request line.
     */
    private void skipBody() throws IOException {
        InputStream body = request.getInputStream();
        byte[] b = new byte[4096];
        while (body.read(b, 0, b.length) >= 0)
            ;
    }

    /**
     * Closes the socket and gives back the keep-alive place. Safe to call more than once.
     */
    void close() {
        synchronized (this) {
            if (holdsKeepAlive) {
                holdsKeepAlive = false;
                server.releaseKeepAlive();
            }
        }
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
