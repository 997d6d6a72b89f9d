// Stand-in for an outside part (com.ibm.ws.webcontainer.http.HttpServer): the bridge from the
// HTTP transport to the web container. Each request read from a connection is bound to the
// thread's connection context and handed to the container.
package com.ibm.ws.webcontainer.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.http.HttpRequest;
import com.ibm.ws.http.HttpResponse;
import com.ibm.ws.util.ThreadPool;
import com.ibm.ws.webcontainer.WebContainer;
import com.ibm.ws.webcontainer.exception.WebGroupVHostNotFoundException;
import com.ibm.ws.webcontainer.srt.SRTConnectionContext;
import com.ibm.ws.webcontainer.srt.SRTServletResponse;

public class HttpServer extends com.ibm.ws.http.HttpServer {

    private static TraceComponent tc = Tr.register(HttpServer.class.getName(), "Web Container",
                                                   "com.ibm.pvc.webcontainer.resources.messages");

    public HttpServer(ThreadPool pool) {
        super(pool);
    }

    /**
     * No host or application for the request answers 404; any other failure that escapes the
     * container answers 500 while the response is not committed.
     */
    protected void dispatch(HttpRequest request, HttpResponse response) throws Exception {
        WebContainer wc = WebContainer.getWebContainer();
        if (wc == null) {
            super.dispatch(request, response);
            return;
        }
        SRTConnectionContext ctx = wc.getConnectionContext();
        try {
            ctx.start(request, response);
            SRTServletResponse res = ctx.getResponse();
            try {
                wc.handleRequest(ctx.getRequest(), res);
            } catch (WebGroupVHostNotFoundException e) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "no web application for " + request.getURI());
                if (!res.isCommitted())
                    res.sendError(404);
            } catch (Throwable t) {
                Tr.error(tc, "ERROR_PROCESSING_REQUEST", t);
                if (!res.isCommitted())
                    res.sendError(500);
            }
        } finally {
            try {
                ctx.finish();
            } finally {
                wc.releaseConnectionContext(ctx);
            }
        }
    }
}
