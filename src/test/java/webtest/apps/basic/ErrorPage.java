/*
 * Error page servlet that prints the page's path info and the standard error request attributes,
 * plus the filter trail, as key=value lines.
 */
package webtest.apps.basic;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The error page (mapped /error/*): prints the page name and the error attributes. */
public class ErrorPage extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        out.println("page=" + req.getPathInfo());
        out.println("code=" + req.getAttribute("javax.servlet.error.status_code"));
        // The exception type attribute holds a Class and is absent after sendError, so the line
        // prints null then.
        Class type = (Class) req.getAttribute("javax.servlet.error.exception_type");
        out.println("type=" + (type == null ? null : type.getName()));
        out.println("uri=" + req.getAttribute("javax.servlet.error.request_uri"));
        out.println("trail=" + req.getAttribute("trail"));
    }
}
