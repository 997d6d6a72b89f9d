/*
 * Test servlet for the HTTP protocol layer. It reads the request body unless skip is given, can
 * set the status, and echoes the body, a trailer header and the scheme, host and port. It can
 * flush partway so the response is committed early.
 */
package webtest.apps.proto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers "read=BODY|trailer=X-Trailer|at=SCHEME HOST PORT|end". ?skip leaves the body unread,
 * ?status=N answers N, ?flush flushes before "end".
 */
public class Body extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (req.getParameter("skip") == null) {
            InputStream in = req.getInputStream();
            // A 3-byte buffer spreads the body over many small reads. The loop ends when read
            // returns -1.
            byte[] b = new byte[3];
            for (int n; (n = in.read(b)) >= 0;)
                body.write(b, 0, n);
        }
        if (req.getParameter("status") != null)
            res.setStatus(Integer.parseInt(req.getParameter("status")));
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        // ISO-8859-1 maps each byte to one char, so any body prints byte for byte.
        out.print("read=" + body.toString("ISO-8859-1") + "|trailer=" + req.getHeader("X-Trailer") + "|at="
                + req.getScheme() + " " + req.getServerName() + " " + req.getServerPort() + "|");
        // Flushing commits the response before "end" is written, so that text is sent after the
        // headers are out.
        if (req.getParameter("flush") != null)
            out.flush();
        out.print("end");
    }
}
