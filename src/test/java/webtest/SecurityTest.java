package webtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static webtest.StartTest.assertRedirect;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import webtest.Equinox.Response;

/**
 * Sessions, and security from web.xml/portlet.xml. The bundle "secure" serves /sec
 * (BASIC, folder b), /form (FORM, folder f), /off (transportSecurityEnabled=false) and /nolog (no
 * login-config, folder n); the bundle "users" creates the UserAdmin users and groups.
 */
public class SecurityTest {
    static Equinox fw;

    @BeforeClass
    public static void start() throws Exception {
        fw = new Equinox("com.ibm.pvc.webcontainer.port=" + Equinox.freePort());
        fw.add(fw.classes("users", "Bundle-Activator: webtest.users.Users",
                "Import-Package: org.osgi.framework,org.osgi.util.tracker,org.osgi.service.useradmin"), true)
          .add(fw.webApp("secure", false), false).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (fw != null)
            fw.close();
    }

    static String basic(String credentials) {
        return "Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    /** "Cookie: NAME=value" for the cookie NAME set by the response. */
    static String cookie(Response r, String name) {
        Matcher m = Pattern.compile(name + "=([^;,]*)").matcher(String.valueOf(r.header("Set-Cookie")));
        assertTrue(r.toString(), m.find());
        return "Cookie: " + name + "=" + m.group(1);
    }

    static Response expect(int status, String path, String... headers) throws Exception {
        Response r = fw.get(path, headers);
        assertEquals(path + " " + r, status, r.status);
        return r;
    }

    // ---- sessions ----

    @Test
    public void sessionKeepsAttributesUntilInvalidatedOrTimedOut() throws Exception {
        Response r = expect(200, "/sec/s");
        String jar = cookie(r, "JSESSIONID");
        assertTrue(r.body, r.body.endsWith("n=1 timeout=420"));
        assertTrue(expect(200, "/sec/s?invalidate=1", jar).body.endsWith("n=2 timeout=420"));
        r = expect(200, "/sec/s?max=1", jar);
        assertTrue(r.body, r.body.endsWith("n=1 timeout=1"));
        jar = cookie(r, "JSESSIONID");
        Thread.sleep(2100);
        assertTrue(expect(200, "/sec/s", jar).body.endsWith("n=1 timeout=420"));
    }

    // ---- BASIC, roles, constraint rules ----

    @Test
    public void basicLoginAndRoles() throws Exception {
        Response r = expect(401, "/sec/basic/who");
        assertEquals("Basic realm=\"Test Realm\"", r.header("WWW-Authenticate"));
        expect(401, "/sec/basic/who", basic("alice:wrong"));
        expect(401, "/sec/basic/who", basic("nobody:secret"));
        r = expect(200, "/sec/basic/who", basic("alice:secret"));
        assertEquals("user=alice principal=alice auth=BASIC boss=true admin=true n=1 timeout=420", r.body);
        // the session token lets the same session through without credentials
        assertTrue(expect(200, "/sec/basic/who", cookie(r, "JSESSIONID")).body.contains("user=alice"));
        expect(403, "/sec/basic/who", basic("bob:pw"));
        r = expect(200, "/sec/basic/user/who", basic("bob:pw"));
        assertTrue(r.body, r.body.startsWith("user=bob principal=bob auth=BASIC boss=false admin=false"));
        // a password stored as bytes matches no String (a refusal, not an error); a member of
        // user without its required group staff
        expect(401, "/sec/basic/who", basic("erin:pw2"));
        expect(403, "/sec/basic/user/who", basic("carol:c"));
    }

    @Test
    public void withoutLoginConfigBasicLoginApplies() throws Exception {
        assertEquals("Basic", expect(401, "/nolog/p/x").header("WWW-Authenticate"));
        // mapped to /* (an empty servlet path), while the role-ref boss belongs to another servlet
        assertTrue(expect(200, "/nolog/p/x", basic("alice:secret")).body.contains(" admin=true"));
    }

    @Test
    public void refusedLoginLeavesNoUserForTheNextRequest() throws Exception {
        // the pool has 4 threads: repeat so that an anonymous request meets a thread a refusal used
        for (int i = 0; i < 8; i++) {
            expect(i % 2 == 0 ? 403 : 401, "/sec/basic/who", basic(i % 2 == 0 ? "bob:pw" : "alice:wrong"));
            assertTrue(expect(200, "/sec/s").body.startsWith("user=null principal=null auth=null boss=false admin=false"));
        }
    }

    @Test
    public void constraintsMatchExactThenLongestPrefixThenExtension() throws Exception {
        expect(403, "/sec/basic/deny", basic("alice:secret"));      // exact, empty auth-constraint
        expect(403, "/sec/basic/user/who", basic("alice:secret"));  // longer prefix: role user
        expect(401, "/sec/open/a.conf");                            // *.conf
        assertEquals("secret conf\n", expect(200, "/sec/open/a.conf", basic("alice:secret")).body);
        expect(200, "/sec/open/a.txt");
        // a forward is not checked again
        expect(200, "/sec/s?fwd=/basic/deny");
        // security switched off by transportSecurityEnabled=false: everyone is in every role
        assertTrue(expect(200, "/off/who").body.contains("admin=true"));
    }

    @Test
    public void transportGuaranteeWithoutSecurePort() throws Exception {
        expect(500, "/sec/ssl/x");        // web.xml CONFIDENTIAL
        expect(500, "/sec/pt/x.txt");     // portlet.xml INTEGRAL
        // a request naming another host than http.address: AccessTest (/tls)
    }

    @Test
    public void withoutUserAdminEveryLoginFails() throws Exception {
        assertEquals("OK", fw.command("stop org.eclipse.equinox.useradmin"));
        try {
            expect(401, "/sec/basic/who", basic("alice:secret"));
        } finally {
            assertEquals("OK", fw.command("start org.eclipse.equinox.useradmin"));
        }
        expect(200, "/sec/basic/who", basic("alice:secret"));
    }

    // ---- FORM login and logout ----

    @Test
    public void formLoginThenLogout() throws Exception {
        String base = "http://localhost:" + fw.port() + "/form/";
        Response r = expect(302, "/form/p/page.html");
        assertEquals(base + "login.html", r.header("Location"));
        String jar = cookie(r, "JSESSIONID");
        r = fw.post("/form/j_security_check", "j_username=alice&j_password=secret", jar);
        assertRedirect(r, "/form/p/page.html");
        assertEquals("page p\n", expect(200, "/form/p/page.html", jar).body);
        assertTrue(expect(200, "/form/p/who", jar).body.startsWith("user=alice principal=alice auth=FORM"));
        assertEquals(base + "denied.html", expect(302, "/form/q/page.html", jar).header("Location"));

        // logout: an exit page on another host is not followed; the session is gone
        r = expect(200, "/form/ibm_security_logout?logoutExitPage=http://other.example/x", jar);
        assertTrue(r.body, r.body.contains("successfully logged out"));
        assertEquals(base + "login.html", expect(302, "/form/p/page.html", jar).header("Location"));
        assertEquals(base + "login.html", expect(302, "/form/ibm_security_logout?logoutExitPage=/login.html").header("Location"));
    }

    @Test
    public void formLoginFailures() throws Exception {
        String base = "http://localhost:" + fw.port() + "/form/";
        String jar = cookie(expect(302, "/form/p/page.html"), "JSESSIONID");
        assertEquals(base + "login.html", fw.post("/form/j_security_check", "j_username=alice", jar).header("Location"));
        assertRedirect(fw.post("/form/j_security_check", "j_username=alice&j_password=bad", jar), "/form/p/page.html");
        assertEquals(base + "error.html", expect(302, "/form/p/page.html", jar).header("Location"));
        assertEquals("login failed\n", expect(200, "/form/error.html", jar).body);
    }

    // ---- an AuthEngine extension with single sign-on; session cookie name and timeout ----

    @Test
    public void authEngineExtensionIssuesAndAcceptsTokens() throws Exception {
        int secure = Equinox.freePort();
        try (Equinox sso = new Equinox("com.ibm.pvc.webcontainer.port=" + Equinox.freePort(),
                "com.ibm.pvc.webcontainer.port.secure=" + secure, "com.ibm.pvc.webcontainer.ssoEnabled=true",
                "com.ibm.pvc.webcontainer.sso.cookiePath=/", "com.ibm.pvc.webcontainer.sso.cookieDomain=localhost",
                "com.ibm.pvc.webcontainer.http.sessionCookieName=SID",
                "com.ibm.pvc.webcontainer.http.sessionGlobalTimeout=3")) {
            sso.add(sso.webApp("secure", false), false).add(sso.webApp("engine", false,
                    "Import-Package: javax.servlet.http,com.ibm.pvc.webcontainer.security,com.ibm.pvc.webcontainer.security.util"),
                    false).start();
            Response r = sso.get("/sec/basic/who", basic("carol:c"));
            assertEquals(r.toString(), "user=carol principal=engine:carol auth=BASIC boss=true admin=true n=1 timeout=180", r.body);
            String cookies = r.header("Set-Cookie");
            assertTrue(cookies, cookies.contains("SID=") && !cookies.contains("JSESSIONID"));
            assertTrue(cookies, cookies.contains("LtpaToken=tok-carol; Domain=localhost; Path=/"));
            // a new session: the token stands for the password
            assertEquals(200, sso.get("/sec/basic/who", basic("carol:x"), "Cookie: LtpaToken=tok-carol").status);
            assertEquals(401, sso.get("/sec/basic/who", basic("carol:x"), "Cookie: LtpaToken=tok-bob").status);
            r = sso.get("/sec/ibm_security_logout", "Cookie: LtpaToken=tok-carol");
            assertTrue(r.toString(), r.header("Set-Cookie").matches("(?i)LtpaToken=;.*(Max-Age=0|Expires=).*"));
            r = sso.get("/sec/ssl/x?q=1");
            assertEquals(r.toString(), "https://localhost:" + secure + "/sec/ssl/x?q=1", r.header("Location"));
        }
    }
}
