/*
 * A single framework started in @BeforeClass serves all tests with small limits: 3 requests per
 * connection, a 1000 ms keep-alive timeout, 1 kept-alive connection and a 3000 ms I/O timeout.
 * Requests are written as raw text through Conn and answers are read one at a time. Each answer is
 * checked by status, by the echo body and by its Connection header. Most connection blocks end
 * with millisToClose, which returns only once the server has dropped the connection.
 */
package webtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import webtest.Equinox.Conn;
import webtest.Equinox.Response;

/**
 * HTTP/1.0 and 1.1 on the container's own listener, over raw sockets. The servlet
 * /proto/body echoes the request body (see webtest.apps.proto.Body). The container keeps at most
 * one connection alive at a time, so every test waits until the server closed its kept-alive
 * connections.
 */
public class HttpProtocolTest {
    static Equinox fw;
    /**
     * H ends after the Host header without the blank line, so callers finish the header block with
     * "\r\n" or CLOSE.
     */
    static final String H = " HTTP/1.1\r\nHost: localhost\r\n";
    static final String CLOSE = "Connection: close\r\n\r\n";
    static final String GET = "GET /proto/body" + H + "\r\n";

    @BeforeClass
    public static void start() throws Exception {
        // The port is fixed by system property so that fw.port() is known. The keep-alive timeout
        // is kept well below the I/O timeout so the two closing delays can be told apart by time.
        fw = new Equinox("com.ibm.pvc.webcontainer.port=" + Equinox.freePort(),
                "com.ibm.pvc.webcontainer.http.maxKeepAliveRequests=3",
                "com.ibm.pvc.webcontainer.http.maxKeepAliveTimeout=1000",
                "com.ibm.pvc.webcontainer.http.maxKeepAliveConnections=1",
                "com.ibm.pvc.webcontainer.http.timeout=3000");
        // The proto app is packed as a jar (directory false) and installed without @start.
        fw.add(fw.webApp("proto", false), false).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (fw != null)
            fw.close();
    }

    static Conn conn() throws Exception {
        return new Conn(fw.port());
    }

    /** What Body answers for a request to localhost without trailer that read the given body. */
    static String echo(String read) {
        // For example, on port 8080, echo("data") gives "read=data|trailer=null|at=http localhost
        // 8080|end".
        return "read=" + read + "|trailer=null|at=http localhost " + fw.port() + "|end";
    }

    /**
     * A null close means the answer carried no Connection header, i.e. the connection stays open.
     */
    static void ok(Response r, String body, String close) {
        assertEquals(r.toString(), 200, r.status);
        assertEquals(r.toString(), body, r.body);
        assertEquals(r.toString(), close, r.header("Connection"));
    }

    @Test
    public void keepAliveUpToMaxRequestsThenClose() throws Exception {
        try (Conn c = conn()) {
            // two pipelined requests, then a third after a pause shorter than the keep-alive timeout
            c.send("GET /proto/body" + H + "\r\nGET /proto/body?x" + H + "\r\n");
            ok(c.read(false), echo(""), null);
            ok(c.read(false), echo(""), null);
            Thread.sleep(400);
            // This is the third request on the connection, which reaches maxKeepAliveRequests=3,
            // so its answer says close; the 400 ms pause stays under the 1000 ms keep-alive
            // timeout.
            ok(c.send(GET).read(false), echo(""), "close");
            c.millisToClose();
        }
        // Connection: close and HTTP/1.0 close after the answer; 1.0 gets no chunks even when flushed
        try (Conn c = conn()) {
            ok(c.send("GET /proto/body" + H + CLOSE).read(false), echo(""), "close");
            c.millisToClose();
        }
        try (Conn c = conn()) {
            // without Host, the name and port of the socket
            Response r = c.send("GET /proto/body?flush HTTP/1.0\r\n\r\n").read(false);
            ok(r, "read=|trailer=null|at=http 127.0.0.1 " + fw.port() + "|end", "close");
            assertNull(r.header("Transfer-Encoding"));
        }
    }

    @Test
    public void keepAliveTimeoutAndIOTimeout() throws Exception {
        try (Conn c = conn()) {
            ok(c.send(GET).read(false), echo(""), null);
            long idle = c.millisToClose();
            // The window brackets the 1000 ms keep-alive timeout with slack for scheduling.
            assertTrue("closed after " + idle, idle >= 700 && idle < 2500);
        }
        // a request that stops halfway is dropped after the I/O timeout
        try (Conn c = conn()) {
            // The header block is never ended, so the 3000 ms I/O timeout applies instead of the
            // keep-alive timeout, hence the 2500 to 6000 ms window.
            long partial = c.send("GET /proto/body" + H).millisToClose();
            assertTrue("closed after " + partial, partial >= 2500 && partial < 6000);
        }
    }

    @Test
    public void maxKeepAliveConnectionsCapsTheConnectionsKeptOpen() throws Exception {
        try (Conn a = conn(); Conn b = conn()) {
            // a takes the single keep-alive slot, so b's answer must say close; a is then closed
            // explicitly so that the next test finds the slot free.
            ok(a.send(GET).read(false), echo(""), null);
            ok(b.send(GET).read(false), echo(""), "close");
            b.millisToClose();
            a.send("GET /proto/body" + H + CLOSE).read(false);
            a.millisToClose();
        }
    }

    @Test
    public void requestBodiesByLengthAndChunkedAndUnreadOnesAreSkipped() throws Exception {
        try (Conn c = conn()) {
            // The second body, "GET /", is exactly 5 bytes that ?skip leaves unread; the server
            // has to discard them rather than parse them as a request. The third request uses a
            // chunk extension and a trailer.
            c.send("POST /proto/body" + H + "Content-Length: 11\r\n\r\nhello world"
                    + "POST /proto/body?skip" + H + "Content-Length: 5\r\n\r\nGET /"
                    + "POST /proto/body" + H + "Transfer-Encoding: chunked\r\n\r\n"
                    + "5\r\nhello\r\n6;ext=1\r\n world\r\n0\r\nX-Trailer: yes\r\n\r\n");
            ok(c.read(false), echo("hello world"), null);
            ok(c.read(false), echo(""), null);
            // The chunks of 5 and 6 bytes join to "hello world", the extension has no effect on
            // the body, and the X-Trailer value shows as trailer=yes. This is request three, so
            // the answer says close.
            ok(c.read(false), "read=hello world|trailer=yes|at=http localhost " + fw.port() + "|end", "close");
            c.millisToClose();
        }
        try (Conn c = conn()) {
            // The skipped chunked body must be consumed up to its terminating 0 chunk before the
            // following POST is parsed.
            c.send("POST /proto/body?skip" + H + "Transfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n0\r\n\r\n"
                    + "POST /proto/body" + H + CLOSE);
            ok(c.read(false), echo(""), null);
            // no Content-Length: an empty body, not a wait for more
            ok(c.read(false), echo(""), "close");
            c.millisToClose();
        }
    }

    @Test
    public void chunkedOrContentLengthAnswersAndNoBodyForHead204And304() throws Exception {
        try (Conn c = conn()) {
            // Three requests are pipelined: ?flush forces a chunked HTTP/1.1 answer, and the HEAD
            // and 204 answers have no body bytes, so they are read with read(true).
            Response chunked = c.send("GET /proto/body?flush" + H + "\r\nHEAD /hello/index.html" + H + "\r\n"
                    + "GET /proto/body?status=204" + H + "\r\n").read(false);
            assertEquals("chunked", chunked.header("Transfer-Encoding"));
            ok(chunked, echo(""), null);
            Response head = c.read(true);
            // HEAD reports the Content-Length a GET of the same page would carry.
            assertEquals(head.toString(), "257", head.header("Content-Length"));
            Response none = c.read(true);
            assertEquals(204, none.status);
            assertNull(none.toString(), none.header("Content-Length"));
            assertNull(none.toString(), none.header("Transfer-Encoding"));
            c.millisToClose();
        }
        try (Conn c = conn()) {
            c.send("GET /proto/body?status=304" + H + "\r\nGET /proto/body" + H + CLOSE);
            assertEquals(304, c.read(true).status);
            Response last = c.read(false);
            ok(last, echo(""), "close");
            // Without a flush, the answer is sent with a Content-Length equal to the body length
            // instead of chunks.
            assertEquals("" + last.body.length(), last.header("Content-Length"));
            c.millisToClose();
        }
    }

    @Test
    public void expectContinueAndOtherExpectations() throws Exception {
        try (Conn c = conn()) {
            // The headers are sent without the 4-byte body, so an interim 100 answer must arrive
            // before "data" is sent.
            c.send("POST /proto/body" + H + "Expect: 100-continue\r\nContent-Length: 4\r\n" + CLOSE);
            assertEquals(100, c.read(true).status);
            ok(c.send("data").read(false), echo("data"), "close");
        }
        // the body already came with the headers: no 100
        try (Conn c = conn()) {
            c.send("POST /proto/body" + H + "Expect: 100-continue\r\nContent-Length: 4\r\nConnection: close\r\n\r\ndata");
            // If a 100 came first here, read(false) would return it and the 200 check would fail.
            ok(c.read(false), echo("data"), "close");
        }
        // The Expect value holds HTML characters and a bare CR followed by a header-like text. The
        // answer must be 417, keep the CR out of its status line and HTML-escape the value in its
        // body.
        Response r = fw.get("/proto/body", "Expect: <b>\"x\"</b>&\rX-Split: 1");
        assertEquals(417, r.status);
        assertFalse(r.statusLine, r.statusLine.contains("\r"));
        assertTrue(r.body, r.body.contains("&lt;b&gt;&quot;x&quot;&lt;/b&gt;&amp;"));
        assertFalse(r.body, r.body.contains("<b>"));
        assertEquals("close", r.header("Connection"));
    }

    @Test
    public void malformedRequestsAnswer400And505() throws Exception {
        String[] bad = {"GET /hello/" + " HTTP/1.1\r\n\r\n", " /hello/ HTTP/1.1\r\n\r\n",
            "GET * HTTP/1.1\r\nHost: localhost\r\n\r\n", "GET http://localhost:x/ HTTP/1.1\r\n\r\n",
            "GET /hello/" + H + "no colon\r\n\r\n", "GET /hello/\r\n\r\n",
            "GET /hello/ HTTP/1.1\r\nHost: [::1\r\n\r\n"};
        StringBuilder wrong = new StringBuilder();
        for (String req : bad) {
            try (Conn c = conn()) {
                Response r = c.send(req).read(false);
                // Only the request without an HTTP version ends in "/\r\n\r\n" and expects 505.
                // Every other request expects 400, including the HTTP/1.1 request without a Host
                // header.
                int expected = req.endsWith("/\r\n\r\n") ? 505 : 400;
                if (r.status != expected || !"close".equals(r.header("Connection"))
                        || !r.body.contains("<h1>" + expected + " "))
                    wrong.append(req).append(" -> ").append(r).append('\n');
            }
        }
        // Mismatches are collected so that one assertion reports every failing request at once.
        assertEquals("", wrong.toString());
    }

    @Test
    public void maxKeepAliveConnectionsZeroClosesAfterEachAnswer() throws Exception {
        // This uses a second framework with no keep-alive slots; try-with-resources closes the
        // Conn before that framework.
        try (Equinox none = new Equinox("com.ibm.pvc.webcontainer.port=" + Equinox.freePort(),
                "com.ibm.pvc.webcontainer.http.maxKeepAliveConnections=0").start();
             Conn c = new Conn(none.port())) {
            Response r = c.send("HEAD /hello/index.html" + H + "\r\n").read(true);
            assertEquals(r.toString(), "close", r.header("Connection"));
            c.millisToClose();
        }
    }
}
