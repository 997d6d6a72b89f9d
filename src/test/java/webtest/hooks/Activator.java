/*
 * Probe bundle that watches the web container's configuration. Its settings listener is registered
 * first, so later setting changes are printed. The socket configuration service is then read and
 * printed. An optional port override is written through Configuration Admin under the container's
 * pid.
 */
package webtest.hooks;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;
import com.ibm.pvc.webcontainer.service.SocketConfigService;

/**
 * Registers an HttpSettingListener that prints the settings it receives, prints the
 * SocketConfigService, and, when the system property webtest.port is set, updates the container's
 * ConfigurationAdmin configuration with that http.port (a comma list: Integer[]).
 */
public class Activator implements BundleActivator, HttpSettingListener {

    public void start(BundleContext bc) throws Exception {
        bc.registerService(HttpSettingListener.class.getName(), this, null);
        ServiceReference ref = bc.getServiceReference(SocketConfigService.class.getName());
        Object socket = bc.getService(ref);
        // Both getters are looked up by name on the service object's runtime class. A missing
        // method or a failed call throws out of start.
        Object server = socket.getClass().getMethod("getHttpServer").invoke(socket);
        Object props = socket.getClass().getMethod("getHttpProperties").invoke(socket);
        System.out.println("PROBE SOCKET pid=" + ref.getProperty("service.pid") + " vendor="
                + ref.getProperty("service.vendor") + " server=" + (server != null) + " " + props);
        String port = System.getProperty("webtest.port");
        if (port != null) {
            ServiceReference ca = bc.getServiceReference(ConfigurationAdmin.class.getName());
            // The null location leaves the configuration not bound to any bundle location.
            Configuration c = ((ConfigurationAdmin) bc.getService(ca)).getConfiguration("com.ibm.pvc.webcontainer", null);
            Hashtable<String, Object> p = new Hashtable<>();
            // webtest.port=8080,8081 stores Integer[]{8080, 8081}, while 8080 alone stores a
            // single Integer 8080; a non-numeric entry throws NumberFormatException out of start.
            Integer[] ports = Stream.of(port.split(",")).map(Integer::valueOf).toArray(Integer[]::new);
            p.put("http.port", ports.length == 1 ? ports[0] : ports);
            c.update(p);
        }
    }

    public void stop(BundleContext bc) {
    }

    public void settingsModified(String pid, Dictionary settings) {
        // Copying into a TreeMap sorts the keys, so the printed settings come out in a stable
        // order whatever the Dictionary's own order; the keys must be mutually comparable.
        Map<Object, Object> sorted = new TreeMap<>();
        for (Object key : Collections.list(settings.keys()))
            sorted.put(key, settings.get(key));
        System.out.println("PROBE SETTINGS " + pid + " " + sorted);
    }
}
