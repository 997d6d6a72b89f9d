/*
 * Each test starts a child framework through withHooks with the hooks bundle only installed, then
 * starts it with the probe command "start test.hooks" so that its ConfigurationAdmin update
 * happens after the container is up. The tests then follow the container through the probe's READY
 * and SETTINGS lines in the child output. They check the result by the ports the child JVM listens
 * on and by an HTTP GET. The three cases are a single new port, a list of ports, and a container
 * whose port a system property fixes.
 */
package webtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

/**
 * The ConfigurationAdmin configuration of pid com.ibm.pvc.webcontainer, HttpSettingListener
 * services and the SocketConfigService. The "hooks" test bundle prints the settings its listener
 * receives and the SocketConfigService, then updates http.port to the system property webtest.port.
 */
public class ConfigTest {

    static Equinox withHooks(String... props) throws Exception {
        Equinox fw = new Equinox(props);
        return fw.add(fw.classes("hooks", "Bundle-Activator: webtest.hooks.Activator", "Import-Package: org.osgi.framework,"
                + "org.osgi.service.cm,com.ibm.pvc.webcontainer.listeners,com.ibm.pvc.webcontainer.service"), false).start();
    }

    /**
     * The full SETTINGS line expected from the hook, with only the port varying; for example,
     * settings(8080) holds "http.port=8080, http.scheme=http".
     */
    static String settings(int port) {
        return "PROBE SETTINGS com.ibm.pvc.webcontainer {http.address=localhost, http.maxThreads=20, http.minThreads=4, "
                + "http.port=" + port + ", http.scheme=http, http.timeout=60000}";
    }

    @Test
    public void anHttpPortUpdateRestartsTheListenersOnTheNewPort() throws Exception {
        // The hook reads webtest.port in the child JVM, so the target port must be chosen before
        // the framework starts.
        int next = Equinox.freePort();
        try (Equinox fw = withHooks("webtest.port=" + next)) {
            // no port configured: one free port
            int old = fw.port();
            assertEquals(Set.of(old), fw.listeningPorts());
            assertEquals("OK", fw.command("start test.hooks"));
            assertTrue(fw.log(), fw.log().contains(settings(old)));
            assertTrue(fw.log(), fw.log().contains("PROBE SOCKET pid=com.ibm.pvc.webcontainer.service.SocketConfigService vendor=IBM server=true"));
            assertTrue(fw.log(), fw.log().contains("ConnectionIOTimeout=60000"));

            // A second READY line carries the http.port the container registered after the update,
            // so this waits for the restart rather than the first start.
            fw.awaitLog("PROBE READY http.port=" + next);
            Equinox.awaitPort(next, true);
            Equinox.awaitPort(old, false);
            assertEquals(Set.of(next), fw.listeningPorts());
            assertEquals(200, Equinox.get(next, "/hello/index.html").status);
            // the restarted container tells the listener again
            fw.awaitLog(settings(next));
        }
    }

    @Test
    public void aPortListUpdateIsActedOnOnce() throws Exception {
        // The comma-separated value is expected back from the container as the list form "[a, b]".
        int a = Equinox.freePort(), b = Equinox.freePort();
        try (Equinox fw = withHooks("webtest.port=" + a + "," + b)) {
            assertEquals("OK", fw.command("start test.hooks"));
            fw.awaitLog("PROBE READY http.port=[" + a + ", " + b + "]");
            // The log is snapshotted 1.5 s after READY and compared 1.5 s later; split gives one
            // more piece than there are SETTINGS lines, so equal lengths mean no settings were
            // delivered in the second window.
            Thread.sleep(1500);
            String log = fw.log();
            Thread.sleep(1500);
            // re-registering the ManagedService hands the same list in again: no further restart
            assertEquals(log.split("PROBE SETTINGS").length, fw.log().split("PROBE SETTINGS").length);
            assertEquals(Set.of(a, b), fw.listeningPorts());
            assertEquals(200, Equinox.get(b, "/hello/index.html").status);
        }
    }

    @Test
    public void anUpdateIsIgnoredWhenASystemPropertyConfiguresTheContainer() throws Exception {
        int port = Equinox.freePort(), next = Equinox.freePort();
        // The trace property makes the container print the "ignoring ConfigurationAdmin data" line
        // awaited below.
        try (Equinox fw = withHooks("com.ibm.pvc.webcontainer.port=" + port, "webtest.port=" + next,
                "com.ibm.pvc.webcontainer.trace=true")) {
            assertEquals("OK", fw.command("start test.hooks"));
            fw.awaitLog("ignoring ConfigurationAdmin data");
            assertEquals(Set.of(port), fw.listeningPorts());
            assertEquals(200, fw.get("/hello/index.html").status);
            // The absence check is only meaningful after the ignore message, when the update has
            // already been handled.
            assertFalse(fw.log().contains("PROBE READY http.port=" + next));
        }
    }
}
