/*
 * Test servlet that throws an IllegalStateException, IllegalArgumentException or IOException by
 * the ex parameter, or otherwise sends the error status given in code.
 */
package webtest.apps.basic;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** ?code=N sends that error; ?ex=state|arg|io throws. */
public class Thrower extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String ex = req.getParameter("ex");
        if ("state".equals(ex))
            throw new IllegalStateException("state <b>x</b>");
        if ("arg".equals(ex))
            throw new IllegalArgumentException("arg");
        if ("io".equals(ex))
            throw new IOException("io <b>x</b>");
        // Without ex, code must be present and numeric, or parseInt throws. The markup in the
        // message lets tests see whether the plain error page escapes it.
        res.sendError(Integer.parseInt(req.getParameter("code")), "sent <b>x</b>");
    }
}
