/*
 * Lets an outside driver keep in step with the child framework through standard streams; every
 * line it writes starts with PROBE and is flushed at once. Readiness comes either from a
 * ManagedService already registered when the bundle starts or from the listener later on. A daemon
 * thread reads commands until standard input closes, answering each with OK or ERROR.
 */
package webtest.probe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.osgi.framework.AllServiceListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

/**
 * Test bundle started with the container in the child framework. It prints "PROBE READY
 * http.port=..." when the container registers its ManagedService (after its listeners are up) and
 * obeys commands read from standard input: "stop BSN", "start BSN", "exit" (stops the framework).
 */
public class Probe implements BundleActivator, AllServiceListener {
    static final String FILTER = "(&(objectClass=org.osgi.service.cm.ManagedService)(service.pid=com.ibm.pvc.webcontainer))";
    private BundleContext context;

    public void start(BundleContext bc) throws Exception {
        context = bc;
        // The listener is added before existing registrations are queried, so a registration that
        // lands in between is not missed.
        bc.addServiceListener(this, FILTER);
        ServiceReference[] refs = bc.getAllServiceReferences(null, FILTER);
        if (refs != null)
            ready(refs[0]);
        Thread t = new Thread(this::commands, "probe");
        // A daemon thread, so a read blocked on standard input does not keep the JVM alive once
        // the framework has stopped.
        t.setDaemon(true);
        t.start();
    }

    public void stop(BundleContext bc) {
        bc.removeServiceListener(this);
    }

    public void serviceChanged(ServiceEvent event) {
        if (event.getType() == ServiceEvent.REGISTERED)
            ready(event.getServiceReference());
    }

    private void ready(ServiceReference ref) {
        Object port = ref.getProperty("http.port");
        // An array-valued port is spelled out, for example READY http.port=[8080, 8081]; a single
        // value prints as it is.
        say("READY http.port=" + (port instanceof Object[] ? Arrays.toString((Object[]) port) : port));
    }

    /**
     * Synchronized so lines from the listener and from the command thread never interleave; the
     * flush makes each line visible to the reader straight away.
     */
    private static synchronized void say(String s) {
        System.out.println("PROBE " + s);
        System.out.flush();
    }

    private void commands() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null;) {
                String[] cmd = line.trim().split(" ");
                try {
                    if (cmd[0].equals("exit")) {
                        say("OK");
                        // Bundle 0 is the system bundle, so stopping it stops the framework; OK is
                        // printed before the stop is requested.
                        context.getBundle(0).stop();
                        return;
                    }
                    Bundle target = null;
                    for (Bundle b : context.getBundles())
                        if (b.getSymbolicName().equals(cmd[1]))
                            target = b;
                    if (cmd[0].equals("stop"))
                        target.stop();
                    else if (cmd[0].equals("start"))
                        target.start();
                    else
                        throw new IllegalArgumentException(line);
                    say("OK");
                } catch (Throwable e) {
                    say("ERROR " + e);
                }
            }
        } catch (Exception e) {
            // Reached only when reading standard input itself fails; the command loop then ends.
            say("ERROR " + e);
        }
    }
}
