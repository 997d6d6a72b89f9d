package webtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static webtest.StartTest.assertRedirect;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import webtest.Equinox.Response;

/**
 * "jsp" is a directory bundle (content location "content") whose WEB-INF/classes hold the precompiled pages
 * (package _ibmjsp, extending webtest.apps.jsp.Page), with jsp-file servlets, TLD listeners and a
 * locale-encoding-mapping; "noauto" turns the automatic encodings off in ibm-web-ext.xmi. No JSP
 * compiler is installed here; the compiler test starts its own framework.
 */
public class JspTest {
    static Equinox fw;

    @BeforeClass
    public static void start() throws Exception {
        fw = new Equinox("com.ibm.pvc.webcontainer.port=" + Equinox.freePort());
        File jsp = fw.webApp("jsp", true);
        Equinox.copyTree(new File(Equinox.CLASSES, "_ibmjsp").toPath(), new File(jsp, "content/WEB-INF/classes/_ibmjsp").toPath());
        fw.add(jsp, false).add(fw.bundle("noauto", new File(Equinox.CLASSES, "apps/noauto"), "webtest/apps/jsp", false), false)
          .start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (fw != null)
            fw.close();
    }

    static Response ok(Response r) {
        assertEquals(r.toString(), 200, r.status);
        return r;
    }

    static void has(Response r, String... texts) {
        for (String t : texts)
            assertTrue("expected " + t + " in\n" + r, (r.headers + "\n" + r.body).contains(t));
    }

    @Test
    public void precompiledPagesJspFileServletAndWelcomePage() throws Exception {
        has(ok(fw.get("/jsp/a/b-c/x.jsp")), "page=/a/b-c/x.jsp class=_ibmjsp.a.b_c._x ");
        has(ok(fw.get("/jsp/hello")), "page=hello class=_ibmjsp.pages._hello ");
        // none.jsp, first in the list, has neither class nor file
        assertRedirect(fw.get("/jsp/"), "/jsp/index.jsp");
        has(ok(fw.get("/jsp/index.jsp")), "page=/index.jsp class=_ibmjsp._index ");
    }

    @Test
    public void pagesWithoutClassAnswerAnErrorNamingThem() throws Exception {
        // the page file exists: no compiler for it
        Response r = fw.get("/jsp/missing.jsp");
        assertEquals(404, r.status);
        has(r, "No JSP compiler is available to compile /missing.jsp.");
        // a jsp-file servlet whose page has neither file nor class
        r = fw.get("/jsp/lost");
        assertEquals(404, r.status);
        has(r, "The servlet class _ibmjsp._lost was not found.");
        assertEquals(404, fw.get("/jsp/none.jsp").status);
    }

    @Test
    public void tldListenersAreRegisteredOnceEachInOrder() throws Exception {
        // L0 from web.xml; L1, L2 from WEB-INF/tld/a.tld; L2, L3 from the taglib-location tags/c.xml
        has(ok(fw.get("/jsp/echo")), "listeners=L0,L1,L2,L3\n");
    }

    @Test
    public void requestParametersAreDecodedWithTheRequestCharset() throws Exception {
        // the Content-Type charset wins over the locale's
        has(ok(fw.post("/jsp/echo", "p=%C3%A9%E3%81%82", "Content-Type: application/x-www-form-urlencoded; charset=UTF-8",
                "Accept-Language: ja")), "p=e9 3042\n");
        has(ok(fw.post("/jsp/echo", "p=%C3%A9%E3%81%82", "X-Enc: UTF-8")), "p=e9 3042\n");
        has(ok(fw.post("/jsp/echo", "p=%C3%A9")), "p=c3 a9\n");
        // autoRequestEncoding: ja is Shift_JIS in META-INF/encoding.properties, decoded as its converter
        // alias Windows-31J (87 40 is the circled 1, 81 60 the fullwidth tilde); web.xml maps ru to UTF-8
        has(ok(fw.get("/jsp/echo?p=%82%A0%87%40%81%60", "Accept-Language: ja")), "p=3042 2460 ff5e\n");
        has(ok(fw.get("/jsp/echo?p=%D0%96", "Accept-Language: ru,ja;q=0.5")), "p=416\n");
        has(ok(fw.get("/noauto/echo?p=%82%A0", "Accept-Language: ja")), "p=82 a0\n");
    }

    @Test
    public void setLocalePicksTheResponseCharset() throws Exception {
        // Shift_JIS is written with its converter alias Windows-31J, which has the circled 1 (87 40)
        Response ja = ok(fw.get("/jsp/echo", "X-Locale: ja"));
        assertEquals("text/plain;charset=Shift_JIS", ja.header("Content-Type"));
        assertTrue(ja.body.endsWith("\u0087\u0040\n"));
        assertEquals("text/plain;charset=UTF-8", ok(fw.get("/jsp/echo", "X-Locale: ru")).header("Content-Type"));
        assertEquals("text/plain;charset=ISO-8859-1", ok(fw.get("/noauto/echo", "X-Locale: ja")).header("Content-Type"));
    }

    /**
     * The compiler of bundle "jspcompiler" is called for a page without class and for one newer
     * than its class; the class it writes is loaded by a new class loader. The locale table comes
     * from the file named by the encoding.configfile property.
     */
    @Test
    public void aContributedCompilerCompilesMissingAndStalePages() throws Exception {
        File table = new File(Equinox.RUNTIME.getParentFile(), "it/encoding.properties");
        table.getParentFile().mkdirs();
        Files.writeString(table.toPath(), "ja=UTF-8\n");
        try (Equinox b = new Equinox("com.ibm.pvc.webcontainer.port=" + Equinox.freePort(),
                "com.ibm.pvc.webcontainer.encoding.configfile=" + table)) {
            File compiler = b.bundle("jspcompiler", new File(Equinox.CLASSES, "jspcompiler"), "webtest/jspcompiler", true,
                    "Import-Package: com.ibm.pvc.webcontainer.jspcompiler");
            new File(compiler, "prepared").mkdirs();
            Files.copy(new File(Equinox.CLASSES, "_ibmjsp/_page.class").toPath(), new File(compiler, "prepared/_page.class").toPath());
            File app = b.bundle("jspc", new File(Equinox.CLASSES, "apps/jspc"), "webtest/apps/jsp", true);
            // Equinox remembers missing folders of a directory bundle: the compiler's package folder must exist
            new File(app, "WEB-INF/classes/_ibmjsp").mkdirs();
            b.add(compiler, false).add(app, false).start();

            Response first = ok(b.get("/jspc/page.jsp", "X-Locale: ja"));
            has(first, "page=/page.jsp class=_ibmjsp._page ");
            assertEquals("compile " + app + " /page.jsp", b.waitFor("compile"));
            assertEquals("text/plain;charset=UTF-8", first.header("Content-Type"));
            // unchanged: served without compiling
            assertEquals(first.body, ok(b.get("/jspc/page.jsp", "X-Locale: ja")).body);

            new File(app, "page.jsp").setLastModified(System.currentTimeMillis() + 60000);
            Response second = ok(b.get("/jspc/page.jsp"));
            assertEquals("compile " + app + " /page.jsp", b.waitFor("compile"));
            assertNotEquals(first.body.split("\n")[0], second.body.split("\n")[0]);
            assertEquals(2, b.log().split("PROBE compile").length - 1);
        }
    }
}
