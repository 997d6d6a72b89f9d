/*
 * Bundle activator that registers itself as a legacy web application service under the context
 * /legacy when the bundle starts.
 */
package webtest.apps.legacy;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.ibm.osg.webapp.WebApplicationService;

/** Registers a legacy WebApplicationService at /legacy (pages in /WEB-DATA, resources at the root). */
public class Activator implements BundleActivator, WebApplicationService {

    public void start(BundleContext bc) {
        Hashtable<String, Object> p = new Hashtable<>();
        p.put("webapp.context", "/legacy");
        bc.registerService(WebApplicationService.class.getName(), this, p);
    }

    public void stop(BundleContext bc) {
    }

    /**
     * Returns no extra attributes for the servlet context.
     */
    public Dictionary getServletContextAttributes() {
        return null;
    }

    public void deploymentException(Exception e) {
        System.out.println("PROBE DEPLOYMENT " + e);
    }
}
