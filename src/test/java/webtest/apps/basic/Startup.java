package webtest.apps.basic;

import javax.servlet.http.HttpServlet;

/** load-on-startup, no mapping: records its init in a context attribute. */
public class Startup extends HttpServlet {
    public void init() {
        getServletContext().setAttribute("startup", "init " + getInitParameter("p"));
    }
}
