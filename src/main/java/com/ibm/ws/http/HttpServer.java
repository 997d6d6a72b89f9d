package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.util.ThreadPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Shared by all transports: keeps a pool of connection objects, runs each accepted connection on
 * the thread pool, and answers each request through dispatch, which subclasses override.
 */
public class HttpServer {

    private static TraceComponent tc = Tr.register(HttpServer.class.getName(), "Web Container",
                                                   "com.ibm.pvc.webcontainer.resources.messages");

    /** Free connection objects kept for reuse; more than this are left to the garbage collector. */
    private static final int MAX_FREE_CONNECTIONS = 64;

    protected ThreadPool threadPool;

    private final ArrayList freeConnections = new ArrayList();
    private final HashSet activeConnections = new HashSet();

    /** Server-wide cap on kept-alive connections; -1 means no cap. */
    private int maxKeepAliveConnections = -1;
    private int keepAliveConnections;
    private boolean shutdown;

    public HttpServer(ThreadPool pool) {
        threadPool = pool;
    }

    /**
     * The MaxKeepAliveConnections transport property. A negative number means no cap; a value
     * that is not a number throws NumberFormatException.
     */
    public void setMaxKeepAliveConnections(String value) {
        int max = Integer.parseInt(value.trim());
        synchronized (this) {
            maxKeepAliveConnections = (max < 0) ? -1 : max;
        }
    }

    public synchronized HttpConnection allocateConnection() {
        HttpConnection conn;
        if (freeConnections.isEmpty())
            conn = new HttpConnection(this);
        else
            conn = (HttpConnection) freeConnections.remove(freeConnections.size() - 1);
        activeConnections.add(conn);
        return conn;
    }

    /**
     * Runs the connection on the thread pool; returns at once.
     */
    public void handleConnection(HttpConnection conn) {
        threadPool.execute(conn);
    }

    /**
     * Closes the connection's socket if it is still open and takes the connection object back.
     */
    public void freeConnection(HttpConnection conn) {
        conn.close();
        synchronized (this) {
            if (activeConnections.remove(conn) && !shutdown && freeConnections.size() < MAX_FREE_CONNECTIONS)
                freeConnections.add(conn);
        }
    }

    /**
     * Stops the thread pool and closes every open connection.
     */
    public void shutdown() {
        ArrayList open;
        synchronized (this) {
            shutdown = true;
            open = new ArrayList(activeConnections);
            freeConnections.clear();
        }
        threadPool.shutdown();
        for (Iterator i = open.iterator(); i.hasNext();)
            ((HttpConnection) i.next()).close();
    }

    /**
     * Called by HttpConnection once per request after readRequest(). This default answers 404.
     */
    protected void dispatch(HttpRequest request, HttpResponse response) throws Exception {
        response.setStatus(404);
        response.addHeader("Content-Type", "text/html");
        response.getStream().print("<HTML><TITLE>404 Not Found</TITLE><BODY><h1>404 Not Found</h1></BODY></HTML>");
    }

    /**
     * Takes one of the server-wide keep-alive places; false when all are taken.
     */
    synchronized boolean reserveKeepAlive() {
        if (shutdown)
            return false;
        if (maxKeepAliveConnections >= 0 && keepAliveConnections >= maxKeepAliveConnections) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "MaxKeepAliveConnections reached", new Integer(keepAliveConnections));
            return false;
        }
        keepAliveConnections++;
        return true;
    }

    synchronized void releaseKeepAlive() {
        keepAliveConnections--;
    }
}
