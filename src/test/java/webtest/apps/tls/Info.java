/*
 * Servlet that answers in plain text with the request scheme and whether the container marks it
 * secure, for example scheme=https secure=true.
 */
package webtest.apps.tls;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Info extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.setContentType("text/plain");
        res.getWriter().print("scheme=" + req.getScheme() + " secure=" + req.isSecure());
    }
}
