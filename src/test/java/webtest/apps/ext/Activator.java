/*
 * Bundle activator that is also an extension factory and a web application. On start it registers
 * itself first as the factory, then as a web application at /ext. For each application the factory
 * builds a processor that prints the context path and servlet path of the request it handles.
 */
package webtest.apps.ext;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.webapplication.WebApplication;

import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

/**
 * Registers an ExtensionFactory for "*.ext", then a WebApplication service at /ext, which is thus
 * deployed after the factory.
 */
public class Activator implements BundleActivator, ExtensionFactory, WebApplication {

    public void start(BundleContext bc) {
        bc.registerService(ExtensionFactory.class.getName(), this, null);
        Hashtable<String, Object> p = new Hashtable<>();
        p.put("webapp.context", "/ext");
        bc.registerService(WebApplication.class.getName(), this, p);
    }

    public void stop(BundleContext bc) {
    }

    public List getPatternList() {
        // The factory's list decides which requests reach its processors. The processor's own list
        // below returns null.
        return Collections.singletonList("*.ext");
    }

    /**
     * A new processor is created per application and holds that application's context, so its
     * output names the context path it was created for.
     */
    public ExtensionProcessor createExtensionProcessor(IServletContext webapp) {
        return new ExtensionProcessor() {
            public List getPatternList() {
                return null;
            }

            public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
                HttpServletRequest r = (HttpServletRequest) req;
                res.getWriter().print("ext " + webapp.getContextPath() + " sp=" + r.getServletPath());
            }
        };
    }

    public Dictionary getServletContextAttributes() {
        // Returns no extra attributes for the servlet context.
        return null;
    }

    public void deploymentException(Exception e) {
        // Deployment failures go to standard output with a PROBE prefix.
        System.out.println("PROBE DEPLOYMENT " + e);
    }
}
