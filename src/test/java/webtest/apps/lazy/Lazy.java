package webtest.apps.lazy;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Mapped to "/" (the default servlet) of a bundle that is only installed until its first request. */
public class Lazy extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.setContentType("text/plain");
        res.getWriter().println("started=" + Activator.started + " sp=" + req.getServletPath() + " pi=" + req.getPathInfo());
    }
}
