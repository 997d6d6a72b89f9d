/*
 * Test servlet that writes its name, paths, parameters, filter trail and, when included, the
 * include attributes as key=value lines for tests to match. It marks its own destruction in a
 * context attribute.
 */
package webtest.apps.basic;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Prints what the container told it, one "key=value" per line; ?attr=NAME adds a context attribute. */
public class Echo extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        out.println("name=" + getServletName());
        out.println("sp=" + req.getServletPath());
        out.println("pi=" + req.getPathInfo());
        out.println("uri=" + req.getRequestURI());
        out.println("init=" + getInitParameter("p"));
        out.println("ctx=" + getServletContext().getInitParameter("greeting"));
        out.println("trail=" + req.getAttribute("trail"));
        out.println("q=" + req.getParameter("q"));
        // The include attributes exist only while the request is being included, so the inc line
        // appears only then.
        if (req.getAttribute("javax.servlet.include.request_uri") != null)
            out.println("inc=" + req.getAttribute("javax.servlet.include.request_uri") + "|"
                    + req.getAttribute("javax.servlet.include.context_path") + "|"
                    + req.getAttribute("javax.servlet.include.servlet_path") + "|"
                    + req.getAttribute("javax.servlet.include.path_info") + "|"
                    + req.getAttribute("javax.servlet.include.query_string"));
        String[] attrs = req.getParameterValues("attr");
        // attr may be absent or repeated. Each value prints one context attribute, or null if that
        // attribute is unset.
        for (int i = 0; attrs != null && i < attrs.length; i++)
            out.println("attr." + attrs[i] + "=" + getServletContext().getAttribute(attrs[i]));
    }

    public void destroy() {
        // The attribute is keyed by servlet name, so each mapped name records its own destruction;
        // a test reads destroyed.victim after removeServlet.
        getServletContext().setAttribute("destroyed." + getServletName(), "yes");
    }
}
