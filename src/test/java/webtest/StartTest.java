/*
 * Starts the web container in an Equinox framework through the Equinox test helper and checks over
 * HTTP that it serves the example application on the configured port. The first test fetches a
 * static page and a servlet. It then stops the container bundle through a console command, waits
 * for the port to close, starts the bundle again and fetches once more. The second test gives
 * invalid port settings and checks which listeners open.
 */
package webtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

import webtest.Equinox.Response;

/** The README runtime starts the container on the configured port(s) and serves the example. */
public class StartTest {

    /**
     * Accepts either redirect status and compares only the end of Location, so the check holds for
     * an absolute or a relative location.
     */
    static void assertRedirect(Response r, String locationEnd) {
        assertTrue(r.toString(), r.status == 301 || r.status == 302);
        assertTrue(r.toString(), r.header("Location").endsWith(locationEnd));
    }

    @Test
    public void exampleIsServedAndStoppingTheBundleClosesTheListener() throws Exception {
        // A free port per test keeps the run from clashing with listeners already open on the
        // machine.
        int port = Equinox.freePort();
        try (Equinox fw = new Equinox("com.ibm.pvc.webcontainer.port=" + port).start()) {
            assertEquals(String.valueOf(port), fw.httpPort);
            Response page = fw.get("/hello/index.html");
            assertEquals(page.toString(), 200, page.status);
            assertTrue(page.body.contains("Hello from a web application bundle"));
            Response servlet = fw.get("/hello/greet?name=tester");
            assertEquals(servlet.toString(), 200, servlet.status);
            assertTrue(servlet.body.startsWith("Hello, tester!"));

            assertEquals("OK", fw.command("stop com.ibm.pvc.webcontainer"));
            // Waits until the port stops accepting before checking the listener set, so the check
            // does not race the shutdown.
            Equinox.awaitPort(port, false);
            assertEquals(Set.of(), fw.listeningPorts());
            // a new start in the same process serves again
            assertEquals("OK", fw.command("start com.ibm.pvc.webcontainer"));
            Equinox.awaitPort(port, true);
            assertTrue(fw.get("/hello/greet?name=again").body.startsWith("Hello, again!"));
        }
    }

    // a list of ports: AccessTest serves on both of [a,b]; no port: ConfigTest starts on a free one

    @Test
    public void anOutOfRangePortIsDroppedAndAListWithANonNumberIgnored() throws Exception {
        // 70000 is above the largest TCP port, 65535, so no HTTP port is set (httpPort reads
        // "null") and nothing listens.
        try (Equinox fw = new Equinox("com.ibm.pvc.webcontainer.port=70000").start()) {
            assertEquals("null", fw.httpPort);
            assertEquals(Set.of(), fw.listeningPorts());
        }
        int port = Equinox.freePort();
        try (Equinox fw = new Equinox("com.ibm.pvc.webcontainer.port=" + port,
                "com.ibm.pvc.webcontainer.port.secure=[" + Equinox.freePort() + ",x]").start()) {
            // The secure list holds the non-number "x", so the https setting is refused with a
            // logged message, while the plain port still opens alone.
            assertTrue(fw.log(), fw.log().contains("The value of the configuration property https.port is not valid"));
            assertEquals(Set.of(port), fw.listeningPorts());
        }
    }
}
