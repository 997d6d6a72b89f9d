/*
 * When the context starts, stores an attribute "listener" built from the greeting context
 * parameter, so a servlet can show that the listener ran and saw that parameter.
 */
package webtest.apps.basic;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class Listener implements ServletContextListener {
    public void contextInitialized(ServletContextEvent e) {
        e.getServletContext().setAttribute("listener", "initialized " + e.getServletContext().getInitParameter("greeting"));
    }

    public void contextDestroyed(ServletContextEvent e) {
    }
}
