package webtest.apps.jsp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A "compiled JSP" (the _ibmjsp page classes extend it) and the echo servlet: header X-Enc calls
 * setCharacterEncoding, X-Locale calls setLocale; answers the page, its class and loader, the
 * chars of parameter p in hex, the TLD listeners seen, and a char only Windows-31J can encode.
 */
public class Page extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        if (req.getHeader("X-Enc") != null)
            req.setCharacterEncoding(req.getHeader("X-Enc"));
        res.setContentType("text/plain");
        if (req.getHeader("X-Locale") != null)
            res.setLocale(new Locale(req.getHeader("X-Locale")));
        StringBuilder p = new StringBuilder();
        String value = req.getParameter("p");
        for (int i = 0; value != null && i < value.length(); i++)
            p.append(' ').append(Integer.toHexString(value.charAt(i)));
        PrintWriter out = res.getWriter();
        out.println("page=" + getServletName() + " class=" + getClass().getName() + " loader="
                + System.identityHashCode(getClass().getClassLoader()));
        out.println("p=" + p.toString().trim());
        out.println("listeners=" + getServletContext().getAttribute("listeners"));
        out.println("\u2460");
    }

    public static class L0 implements ServletContextListener {
        public void contextInitialized(ServletContextEvent e) {
            Object seen = e.getServletContext().getAttribute("listeners");
            String name = getClass().getName();
            e.getServletContext().setAttribute("listeners", (seen == null ? "" : seen + ",") + name.substring(name.length() - 2));
        }

        public void contextDestroyed(ServletContextEvent e) {
        }
    }

    public static class L1 extends L0 {
    }

    public static class L2 extends L0 {
    }

    public static class L3 extends L0 {
    }
}
