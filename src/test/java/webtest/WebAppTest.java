/*
 * Runs one framework for the whole class, with three web application bundles added before start.
 * It checks over HTTP how the container deploys them, serves their files, maps and dispatches to
 * servlets, applies filters and error pages, and exposes servlet context resources. The helpers
 * ok, status and has wrap Equinox.get with assertions whose messages carry the full response.
 * Tests share the static fw, so state one test changes, such as the servlet removed in
 * removeServletDestroysIt, stays for the rest.
 */
package webtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static webtest.StartTest.assertRedirect;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import webtest.Equinox.Response;

/**
 * Web application bundles deployed through the extension registry. "basic" is a
 * directory bundle with static files and the servlets, filters, listener and error pages of its
 * web.xml; "lazy" (jar, contentLocation, activator, default servlet) is only installed until its
 * first request; "nofiles" turns file serving off in WEB-INF/ibm-web-ext.xmi.
 */
public class WebAppTest {
    /**
     * Shared by every test; assigned once in start and closed in stop.
     */
    static Equinox fw;

    @BeforeClass
    public static void start() throws Exception {
        fw = new Equinox("com.ibm.pvc.webcontainer.port=" + Equinox.freePort());
        // All three bundles are added before start is called, so they are present when the
        // container comes up.
        fw.add(fw.webApp("basic", true), false)
          .add(fw.webApp("lazy", false, "Bundle-Activator: webtest.apps.lazy.Activator"), false)
          .add(fw.webApp("nofiles", false), false)
          .start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // fw stays null if the Equinox constructor threw, and close is skipped in that case.
        if (fw != null)
            fw.close();
    }

    static Response ok(String path, String... headers) throws Exception {
        Response r = fw.get(path, headers);
        assertEquals(r.toString(), 200, r.status);
        return r;
    }

    /** Every path answers the expected status; lists all that do not. */
    static void status(int expected, String... paths) throws Exception {
        // Collects every mismatch instead of failing at the first one, so a single run lists all
        // the wrong paths with their status lines.
        StringBuilder wrong = new StringBuilder();
        for (String path : paths) {
            Response r = fw.get(path);
            if (r.status != expected)
                wrong.append(path).append(" -> ").append(r.statusLine).append('\n');
        }
        // Comparing against the empty string makes a failure print the collected list.
        assertEquals("expected " + expected, "", wrong.toString());
    }

    static void has(Response r, String... lines) {
        // Stripping carriage returns and wrapping the body in newlines makes each expected text
        // match only a whole line: for the body "a=1\r\nb=2\r\n", "a=1" matches but "a=" does not.
        for (String line : lines)
            assertTrue("expected line " + line + " in\n" + r, ("\n" + r.body.replace("\r", "")).contains("\n" + line + "\n"));
    }

    // ---- deployment through the extension registry ----

    @Test
    public void registryApplicationIsDeployedAndStartedOnFirstRequest() throws Exception {
        // started=true shows the lazy bundle's activator had run by the time its default servlet
        // answered. Under a "/" mapping the whole path is the servlet path and the path info is
        // null.
        assertEquals("started=true sp=/any/thing pi=null", ok("/lazy/any/thing").body.trim());
    }

    @Test
    public void aRootNobodyServesIs404() throws Exception {
        // Neither an unregistered context nor the bare root is served.
        status(404, "/nobody/x", "/");
    }

    // ---- static files ----

    @Test
    public void staticFileWithTypeLengthAndLastModified() throws Exception {
        Response r = ok("/basic/static/a.txt");
        // "file a\n" is 7 bytes, which the Content-Length check below relies on.
        assertEquals("file a\n", r.body);
        assertTrue(r.toString(), r.header("Content-Type").startsWith("text/plain"));
        assertEquals("7", r.header("Content-Length"));
        String modified = r.header("Last-Modified");
        assertTrue(r.toString(), modified != null);
        // Sending back the Last-Modified value must give 304 with an empty body. The 1998 date
        // below is older than the file, so it gives 200.
        Response again = fw.get("/basic/static/a.txt", "If-Modified-Since: " + modified);
        assertEquals(again.toString(), 304, again.status);
        assertEquals("", again.body);
        assertEquals(200, fw.get("/basic/static/a.txt", "If-Modified-Since: Thu, 01 Jan 1998 00:00:00 GMT").status);
        // a type from a web.xml mime-mapping
        assertTrue(ok("/basic/static/c.foo").header("Content-Type").startsWith("application/x-foo"));
    }

    @Test
    public void welcomeFileRedirects() throws Exception {
        // A context path without a trailing slash is first redirected to the form with the slash.
        assertRedirect(fw.get("/basic"), "/basic/");
        // the first welcome file that exists or is mapped: missing.html is neither, start.do is mapped
        assertRedirect(fw.get("/basic/"), "/basic/start.do");
    }

    @Test
    public void forbiddenAndMissingPaths() throws Exception {
        // ".." and a trailing "." or "\\" are refused when they reach a file or folder of the bundle
        status(403, "/basic/WEB-INF/web.xml", "/basic/META-INF/MANIFEST.MF", "/basic/static/../WEB-INF/web.xml",
                "/basic/static/../index.html", "/basic/static/.", "/basic/static/a.txt\\");
        // None of these reaches an existing file or folder, so each is 404 rather than 403,
        // including a.txt with a trailing dot.
        status(404, "/basic/static/none.txt", "/basic/none/", "/basic/static/a.txt.");
    }

    @Test
    public void fileServingDisabledInIbmWebExt() throws Exception {
        // File serving is off for this bundle, so an existing page is 404 while its servlet still
        // answers.
        status(404, "/nofiles/index.html");
        assertEquals("hi", ok("/nofiles/hi").body);
    }

    // ---- servlets and web.xml ----

    @Test
    public void servletWithInitAndContextParamsListenerAndLoadOnStartup() throws Exception {
        // The two attr values read context attributes set at deploy time by Listener and by the
        // load-on-startup servlet, showing both ran before the first request.
        has(ok("/basic/exact?attr=listener&attr=startup"), "name=exact", "sp=/exact", "pi=null", "init=exact-init", "ctx=hello-context",
                "attr.listener=initialized hello-context", "attr.startup=init s1");
    }

    @Test
    public void mappingOrder() throws Exception {
        // The longest path prefix wins over a shorter prefix and over an extension mapping. A
        // prefix match with no extra path gives null path info.
        has(ok("/basic/prefix/a/b"), "name=prefix", "sp=/prefix", "pi=/a/b");
        has(ok("/basic/prefix"), "name=prefix", "sp=/prefix", "pi=null");
        has(ok("/basic/prefix/long/x"), "name=prefixlong", "sp=/prefix/long", "pi=/x");
        has(ok("/basic/prefix/x.do"), "name=prefix", "pi=/x.do");
        has(ok("/basic/a/b.do"), "name=ext", "sp=/a/b.do", "pi=null");
        has(ok("/basic/exact.do"), "name=ext");
        // A /servlet/ path invokes a servlet by its class name and keeps the query string.
        has(ok("/basic/servlet/webtest.apps.basic.Echo?q=inv"), "uri=/basic/servlet/webtest.apps.basic.Echo", "q=inv");
    }

    @Test
    public void filtersByUrlAndByNameWithDispatcherModes() throws Exception {
        // Each trail lists the labels of the Trail filters that ran, in order. A plain request to
        // /exact runs two, while a forward, an include or an error dispatch runs only the filter
        // for that mode.
        has(ok("/basic/exact"), "trail=[req][byname]");
        has(ok("/basic/prefix/x"), "trail=[byname]");
        has(ok("/basic/dispatch?how=forward&to=/exact"), "trail=[fwd]");
        has(ok("/basic/dispatch?how=include&to=/exact"), "trail=[inc]");
        has(fw.get("/basic/throw?code=410"), "trail=[err]");
    }

    @Test
    public void forwardAndInclude() throws Exception {
        // The target's query string, escaped inside the to parameter, is merged into the forwarded
        // request, and the forward replaces the path and URI the target sees.
        has(ok("/basic/dispatch?how=forward&to=/prefix/a%3Fq%3D1"), "name=prefix", "sp=/prefix", "pi=/a",
                "uri=/basic/prefix/a", "q=1");
        Response inc = ok("/basic/dispatch?how=include&to=/prefix/b%3Fq%3D2");
        // An include keeps the caller's servlet path and URI and passes the target's through the
        // javax.servlet.include attributes, which Echo prints on the inc line.
        has(inc, "before", "name=prefix", "sp=/dispatch", "q=2", "inc=/basic/prefix/b|/basic|/prefix|/b|q=2",
                "after sp=/dispatch uri=/basic/dispatch");
        // A named dispatch carries no path of its own, so the target sees the caller's servlet
        // path.
        has(ok("/basic/dispatch?how=named&to=exact"), "name=exact", "sp=/dispatch");
    }

    @Test
    public void errorPagesByCodeAndByExceptionType() throws Exception {
        // The sendError status stays through the error page, which receives the code and the
        // original URI as request attributes.
        Response gone = fw.get("/basic/throw?code=410");
        assertEquals(410, gone.status);
        has(gone, "page=/gone", "code=410", "uri=/basic/throw");
        Response state = fw.get("/basic/throw?ex=state");
        assertEquals(500, state.status);
        has(state, "page=/state", "type=java.lang.IllegalStateException");
        // no page for IllegalArgumentException itself: the one for its superclass
        Response arg = fw.get("/basic/throw?ex=arg");
        assertEquals(500, arg.status);
        has(arg, "page=/runtime", "type=java.lang.IllegalArgumentException");
        // no page at all: the plain error page, its text escaped
        for (String path : new String[] {"/basic/throw?ex=io", "/basic/throw?code=418"}) {
            Response plain = fw.get(path);
            // The plain page keeps the status: 418 from sendError, and 500 for the uncaught
            // IOException.
            assertEquals(path.endsWith("418") ? 418 : 500, plain.status);
            // The raw <b>x</b> from Thrower's messages must not show up unescaped.
            assertFalse(plain.toString(), plain.body.contains("page=") || plain.body.contains("<b>x</b>"));
        }
    }

    @Test
    public void servletContextResourcesOfADirectoryBundle() throws Exception {
        Response r = ok("/basic/res");
        // paths lists only the two files under /static/, sorted by Resources. real reads the file
        // through getRealPath, which a directory bundle can answer.
        has(r, "missing=null", "paths=[/static/a.txt, /static/c.foo]", "real=file a", "tempdir=true");
        assertFalse(r.body.contains("resource=null"));
    }

    @Test
    public void removeServletDestroysIt() throws Exception {
        // The first request initializes victim. Removing it through the context must then call its
        // destroy, which Echo records as a context attribute that /exact reads back.
        has(ok("/basic/victim"), "name=victim");
        has(ok("/basic/res?remove=victim"), "removed=true");
        has(ok("/basic/exact?attr=destroyed.victim"), "attr.destroyed.victim=yes");
    }
}
