package example.hello;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers "<greeting>, <name>!" with the greeting from its init parameter; the name comes from the
 * query or, for a POST, from the form body.
 */
public class HelloServlet extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String name = req.getParameter("name");
        if (name == null || name.length() == 0)
            name = "world";
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        out.println(getInitParameter("greeting") + ", " + name + "!");
        out.println("context path: " + req.getContextPath() + ", servlet path: " + req.getServletPath());
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
