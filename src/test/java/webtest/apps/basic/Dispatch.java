/*
 * Test servlet that dispatches by the how parameter. It takes a named dispatcher from the context
 * for "named" and a path dispatcher from the request otherwise. It then either includes the target
 * between two lines of its own or forwards to it.
 */
package webtest.apps.basic;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** ?how=forward|include|named&to=PATH-or-NAME */
public class Dispatch extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String how = req.getParameter("how");
        String to = req.getParameter("to");
        RequestDispatcher rd = how.equals("named") ? getServletContext().getNamedDispatcher(to)
                : req.getRequestDispatcher(to);
        if (how.equals("include")) {
            res.setContentType("text/plain");
            res.getWriter().println("before");
            rd.include(req, res);
            // Printed after the include returns, this line shows that the caller's own servlet
            // path and URI are in place again.
            res.getWriter().println("after sp=" + req.getServletPath() + " uri=" + req.getRequestURI());
        } else {
            rd.forward(req, res);
        }
    }
}
