// Stand-in for an outside part (com.ibm.ws.webcontainer.srt.SRTConnectionContext): the reusable
// pair of servlet request and response that one thread binds to each HTTP request it serves.
package com.ibm.ws.webcontainer.srt;

import com.ibm.ws.http.HttpRequest;
import com.ibm.ws.http.HttpResponse;

import java.io.IOException;

public class SRTConnectionContext {

    private final SRTServletRequest request;
    private final SRTServletResponse response;

    public SRTConnectionContext() {
        request = new SRTServletRequest(this);
        response = new SRTServletResponse(this);
    }

    public SRTServletRequest getRequest() {
        return request;
    }

    public SRTServletResponse getResponse() {
        return response;
    }

    public void start(HttpRequest req, HttpResponse res) {
        request.start(req);
        response.start(res);
    }

    /**
     * Commits the response and hands its buffered body to the HttpResponse, then lets go of the
     * request.
     */
    public void finish() throws IOException {
        try {
            response.finish();
        } finally {
            request.finish();
        }
    }
}
