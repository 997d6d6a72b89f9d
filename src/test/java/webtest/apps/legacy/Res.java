/*
 * Test servlet that writes the servlet context resource named by p, so tests can see where the
 * context resolves a path.
 */
package webtest.apps.legacy;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers the servlet-context resource named by parameter p. */
public class Res extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        try (InputStream in = getServletContext().getResourceAsStream(req.getParameter("p"))) {
            // The answer is "null" when the resource is missing; otherwise the bytes are decoded
            // as UTF-8.
            res.getWriter().print(in == null ? "null" : new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
