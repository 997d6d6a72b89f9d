/*
 * Filter that tags each request it sees by appending its configured label to a request attribute,
 * so servlets can print which filters ran.
 */
package webtest.apps.basic;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** Appends "[label]" (init param) to the request attribute "trail". */
public class Trail implements Filter {
    private String label;

    public void init(FilterConfig config) {
        label = config.getInitParameter("label");
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        Object trail = req.getAttribute("trail");
        // Appending keeps earlier labels, so a request through two filters ends with both in run
        // order, for example "[req][byname]".
        req.setAttribute("trail", (trail == null ? "" : trail) + "[" + label + "]");
        chain.doFilter(req, res);
    }

    public void destroy() {
    }
}
