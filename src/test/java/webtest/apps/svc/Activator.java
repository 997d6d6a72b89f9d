/*
 * Publishes four WebApplication services from one bundle. Each is a new Activator with the same
 * content location and the same servlet context attributes. They differ only in context path and
 * file-serving setting, and one carries no context path at all. Deployment failures are printed
 * with a PROBE prefix so the output can be matched.
 */
package webtest.apps.svc;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.webapplication.WebApplication;

/**
 * Registers WebApplication services for its content: /svc, /svcoff (file serving off), /hello (a
 * root the registry declares) and one without webapp.context. Stopping the bundle unregisters them.
 */
public class Activator implements BundleActivator, WebApplication {

    public void start(BundleContext bc) {
        register(bc, "/svc", null);
        register(bc, "/svcoff", "false");
        register(bc, "/hello", null);
        register(bc, null, null);
    }

    static void register(BundleContext bc, String context, String fileServing) {
        Hashtable<String, Object> p = new Hashtable<>();
        // A null context leaves the webapp.context property out entirely instead of setting an
        // empty value.
        if (context != null)
            p.put("webapp.context", context);
        p.put("webapp.content.location", "content");
        if (fileServing != null)
            p.put("webapp.file.serving.enabled", fileServing);
        bc.registerService(WebApplication.class.getName(), new Activator(), p);
    }

    public void stop(BundleContext bc) {
    }

    public Dictionary getServletContextAttributes() {
        Hashtable<String, Object> a = new Hashtable<>();
        a.put("greeting", "from the service");
        return a;
    }

    /**
     * The container reports deployment failures through this callback; only the message is
     * printed.
     */
    public void deploymentException(Exception e) {
        System.out.println("PROBE DEPLOYMENT " + e.getMessage());
    }
}
