/*
 * Servlet that writes greeting= followed by the servlet context's greeting attribute, or null when
 * the context has none.
 */
package webtest.apps.svc;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Attr extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.getWriter().print("greeting=" + getServletContext().getAttribute("greeting"));
    }
}
