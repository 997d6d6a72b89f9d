/*
 * Starts one Equinox framework holding the three web-application bundles svc, legacy and ext,
 * whose activators register WebApplication or extension-factory services, and checks over HTTP
 * what each serves once a console "start" command has started it. The framework lives in the
 * static field fw: start creates it before any test and stop closes it after all of them, so a
 * bundle started in one test is still running in the later ones.
 */
package webtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import webtest.Equinox.Response;

/**
 * Web applications deployed through WebApplication services (and the legacy
 * service), and extension factories of other bundles. The test bundles are only installed; each
 * test starts its bundle through the probe.
 */
public class ServiceTest {
    /**
     * Package imports shared by every bundle, with javax.servlet pinned to version 2.5; the legacy
     * and ext bundles append their own packages after a comma.
     */
    static final String IMPORTS = "Import-Package: javax.servlet;version=\"2.5\",javax.servlet.http;version=\"2.5\","
            + "org.osgi.framework,org.osgi.service.webapplication";
    static Equinox fw;

    @BeforeClass
    public static void start() throws Exception {
        // Asking for a free port lets the HTTP listener bind a port that nothing else holds.
        fw = new Equinox("com.ibm.pvc.webcontainer.port=" + Equinox.freePort());
        fw.add(fw.webApp("svc", false, "Bundle-Activator: webtest.apps.svc.Activator", IMPORTS), false)
          .add(fw.webApp("legacy", false, "Bundle-Activator: webtest.apps.legacy.Activator", IMPORTS + ",com.ibm.osg.webapp"), false)
          .add(fw.webApp("ext", false, "Bundle-Activator: webtest.apps.ext.Activator", IMPORTS
                  + ",com.ibm.wsspi.webcontainer,com.ibm.wsspi.webcontainer.extension,com.ibm.wsspi.webcontainer.servlet"), false)
          .start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // fw stays null when the constructor in start throws, so closing is guarded.
        if (fw != null)
            fw.close();
    }

    /**
     * Fails with the whole response as the message unless the status is 200, and returns the
     * response so that callers can check its body.
     */
    static Response ok(String path) throws Exception {
        Response r = fw.get(path);
        assertEquals(r.toString(), 200, r.status);
        return r;
    }

    @Test
    public void serviceDeploysWhileRegisteredAndStoppingItsBundleUndeploys() throws Exception {
        // Before test.svc is started no application owns /svc, so even its servlet path answers
        // 404.
        assertEquals(404, fw.get("/svc/attr").status);
        assertEquals("OK", fw.command("start test.svc"));
        // Both a static page and a servlet answer, so file serving and servlets are deployed
        // together.
        assertEquals("service page\n", ok("/svc/page.html").body);
        assertEquals("greeting=from the service", ok("/svc/attr").body);
        // webapp.file.serving.enabled=false: servlets only
        assertEquals(404, fw.get("/svcoff/page.html").status);
        assertEquals("greeting=from the service", ok("/svcoff/attr").body);
        // a service without webapp.context is told so and deployed nowhere
        assertTrue(fw.log(), fw.log().contains("PROBE DEPLOYMENT The property webapp.context must be defined."));
        // /hello is declared in the registry: the example serves it, not the service
        assertTrue(ok("/hello/greet?name=x").body.startsWith("Hello, x!"));
        // The registry application owns /hello, so the service's attr servlet is not mapped under
        // it and the path answers 404.
        assertEquals(404, fw.get("/hello/attr").status);

        // Stopping the bundle removes both the servlet and the file; starting it again deploys the
        // same context anew.
        assertEquals("OK", fw.command("stop test.svc"));
        assertEquals(404, fw.get("/svc/attr").status);
        assertEquals(404, fw.get("/svc/page.html").status);
        assertEquals("OK", fw.command("start test.svc"));
        assertEquals("greeting=from the service", ok("/svc/attr").body);
    }

    @Test
    public void legacyServiceServesWebDataAndClassesFromTheBundleRoot() throws Exception {
        assertEquals("OK", fw.command("start test.legacy"));
        assertEquals("legacy page\n", ok("/legacy/page.html").body);
        // The res servlet returns the resource named by p: the classes file is found under
        // /WEB-INF/classes of the bundle root, and page.html comes from the root itself.
        assertEquals("root resource\n", ok("/legacy/res?p=/WEB-INF/classes/res.txt").body);
        assertEquals("legacy page\n", ok("/legacy/res?p=/page.html").body);
        // Even web.xml can be read through the servlet, and it names the servlet's class.
        assertTrue(ok("/legacy/res?p=/WEB-INF/web.xml").body.contains("webtest.apps.legacy.Res"));
    }

    @Test
    public void extensionFactoryServesItsPatternInAnApplicationDeployedAfterIt() throws Exception {
        // The ext bundle is started only here, after the other applications, yet its factory
        // serves *.ext; sp shows a servlet path of /a/b.ext, while a .txt file in the same folder
        // is not served.
        assertEquals("OK", fw.command("start test.ext"));
        assertEquals("ext /ext sp=/a/b.ext", ok("/ext/a/b.ext").body);
        assertEquals(404, fw.get("/ext/a/b.txt").status);
    }
}
