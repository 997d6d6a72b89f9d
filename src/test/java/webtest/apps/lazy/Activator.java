/*
 * Keeps in a static flag whether this bundle's activator has started, so its servlet can report it
 * at the first request.
 */
package webtest.apps.lazy;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    static volatile boolean started;

    public void start(BundleContext context) {
        started = true;
    }

    public void stop(BundleContext context) {
        started = false;
    }
}
