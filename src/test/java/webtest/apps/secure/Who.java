/*
 * A servlet that reports how the container sees the caller and keeps a running request count in
 * the session. The fwd parameter is honoured only on servlet path /s, so the forward target gets
 * the same request and answers it itself.
 */
package webtest.apps.secure;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Prints the user as the container sees it and counts requests in the session. ?fwd=PATH forwards,
 * ?max=N sets the session timeout in seconds, ?invalidate ends the session afterwards.
 */
public class Who extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        // A fwd on any servlet path other than /s is ignored, and this servlet answers the request
        // itself.
        if (req.getParameter("fwd") != null && req.getServletPath().equals("/s")) {
            req.getRequestDispatcher(req.getParameter("fwd")).forward(req, res);
            return;
        }
        HttpSession s = req.getSession();
        if (req.getParameter("max") != null)
            s.setMaxInactiveInterval(Integer.parseInt(req.getParameter("max")));
        Integer n = (Integer) s.getAttribute("n");
        // The first request in a session stores 1 and each later one adds 1, so the third request
        // prints n=3.
        n = n == null ? 1 : n + 1;
        s.setAttribute("n", n);
        Principal p = req.getUserPrincipal();
        res.setContentType("text/plain");
        res.getWriter().print("user=" + req.getRemoteUser() + " principal=" + (p == null ? null : p.getName())
                + " auth=" + req.getAuthType() + " boss=" + req.isUserInRole("boss") + " admin="
                + req.isUserInRole("admin") + " n=" + n + " timeout=" + s.getMaxInactiveInterval());
        // The session ends only after the output is written, so the printed count and timeout are
        // still those of the live session.
        if (req.getParameter("invalidate") != null)
            s.invalidate();
    }
}
