/*
 * Builds a PKCS12 key store and a JCEKS copy of it with the JDK's keytool, writes per-port SSL
 * settings files, starts a separate Equinox framework in each test that points at those files, and
 * talks to its HTTPS listeners through TLS sockets that trust the same store. DIR, STORE, JCEKS
 * and PW are shared by every helper, and keyStore rebuilds the stores once before the tests. One
 * test covers listeners, client authentication, rejected settings and the move of the settings
 * file into the configuration area; the other adds a channel provider bundle and checks which
 * secure port a redirect names.
 */
package webtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import webtest.Equinox.Response;

/**
 * HTTPS listeners from the SSL settings file (a PKCS12 key store made with keytool
 * at test time), and a channel framework provider contributed by a test bundle. The "tls" bundle
 * serves its servlet under several roots; /ROOT/conf/* needs CONFIDENTIAL transport.
 */
public class SslTest {
    /**
     * The same password protects both stores and their keys; settings and xor build their expected
     * values from it.
     */
    static final String PW = "secret1";
    /**
     * The folder is wiped and recreated by keyStore, so every run starts from new stores.
     */
    static final File DIR = new File(Equinox.RUNTIME.getParentFile(), "it/ssl");
    static final File STORE = new File(DIR, "server.p12");
    static final File JCEKS = new File(DIR, "server.jceks");

    @BeforeClass
    public static void keyStore() throws Exception {
        // Deleting first matters because keytool -genkeypair refuses an alias "server" that a
        // store left over from an earlier run already holds.
        Equinox.deleteTree(DIR.toPath());
        DIR.mkdirs();
        // A self-signed RSA 2048 key for CN=localhost, valid for two days, is the server key and,
        // through tls, also the client certificate.
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", STORE.getPath(), "-storepass", PW, "-keypass", PW);
        // The same entry is copied into a JCEKS store with the same password, for the listener
        // that checks a non-PKCS12 store type.
        keytool("-importkeystore", "-srckeystore", STORE.getPath(), "-srcstorepass", PW, "-destkeystore",
                JCEKS.getPath(), "-deststoretype", "JCEKS", "-deststorepass", PW, "-destkeypass", PW);
    }

    static void keytool(String... args) throws Exception {
        // The keytool of the running JDK is used, so the stores are made in formats this JVM
        // reads.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(List.of(args));
        // Standard error is merged into standard output and read to the end before waitFor, so the
        // process cannot block on a full pipe, and the assertion message shows everything keytool
        // printed.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    static KeyStore keys() throws Exception {
        // The store is loaded again on each call, so callers receive a fresh KeyStore object.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STORE)) {
            ks.load(in, PW.toCharArray());
        }
        return ks;
    }

    /** A TLS socket to 127.0.0.1:port trusting the key store; its key as client certificate if asked. */
    static SSLSocket tls(int port, boolean clientCert) throws Exception {
        // The key store also serves as the trust store, so the server's self-signed certificate
        // passes the handshake.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys(), PW.toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        // Null key managers mean the client offers no certificate; with clientCert the store's own
        // key is offered, which the server accepts because its trust store is the same file.
        c.init(clientCert ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
        return (SSLSocket) c.getSocketFactory().createSocket(InetAddress.getByName("127.0.0.1"), port);
    }

    /** The settings of one port: the key store as key and trust store, plus "name=value" overrides. */
    static void settings(Properties p, int port, String... overrides) {
        // The defaults come first and the overrides after them, so an override replaces a default:
        // settings(p, 8443, "clientAuthentication=true") first sets
        // com.ibm.ssl.clientAuthentication.8443 to false, then to true.
        String[] all = {"keyStore=" + STORE, "keyStorePassword=" + PW, "keyStoreType=PKCS12", "trustStore=" + STORE,
                "trustStorePassword=" + PW, "trustStoreType=PKCS12", "clientAuthentication=false"};
        // Each entry is split at its first '=' only, so values may contain '=': the override
        // "keyStorePassword=[xor] c2VjcmV0MQ==" keeps its padding intact.
        for (String s : Stream.concat(Stream.of(all), Stream.of(overrides)).toArray(String[]::new))
            p.setProperty("com.ibm.ssl." + s.substring(0, s.indexOf('=')) + "." + port, s.substring(s.indexOf('=') + 1));
    }

    static File write(String name, Properties p) throws IOException {
        File f = new File(DIR, name);
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
        return f;
    }

    static Properties read(File f) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    static String xor(String password) {
        // The expected stored form is "[xor] " followed by the Base64 of the password's bytes in
        // the platform charset; "secret1" gives "[xor] c2VjcmV0MQ==".
        return "[xor] " + Base64.getEncoder().encodeToString(password.getBytes());
    }

    @Test
    public void httpsFromTheSettingsFileWhichMovesToTheConfigurationAreaWithXorPasswords() throws Exception {
        // Plain HTTP, a normal HTTPS listener, one that demands client certificates, and one
        // reading the JCEKS store.
        int http = Equinox.freePort(), ok = Equinox.freePort(), auth = Equinox.freePort();
        int jceks = Equinox.freePort();
        // Five more ports, each given exactly one invalid setting, which must be skipped without
        // stopping the rest.
        int[] bad = {Equinox.freePort(), Equinox.freePort(), Equinox.freePort(), Equinox.freePort(), Equinox.freePort()};
        Properties p = new Properties();
        settings(p, ok);
        settings(p, auth, "clientAuthentication=true");
        settings(p, jceks, "keyStore=" + JCEKS, "keyStoreType=JCEKS", "trustStore=" + JCEKS, "trustStoreType=JCEKS");
        settings(p, bad[0], "protocol=SSLv9");
        settings(p, bad[1], "keyStoreType=JJJ");
        settings(p, bad[2], "keyStore=" + new File(DIR, "missing.p12"));
        settings(p, bad[3], "keyStorePassword=wrong");
        settings(p, bad[4], "trustStore=" + new File(DIR, "missing-trust.p12"));
        File file = write("ssl.properties", p);
        File moved;
        try (Equinox fw = new Equinox("com.ibm.pvc.webcontainer.port=" + http, "com.ibm.pvc.webcontainer.port.secure=["
                + ok + "," + auth + "," + jceks + "," + bad[0] + "," + bad[1] + "," + bad[2] + "," + bad[3] + "," + bad[4] + "]",
                "com.ibm.pvc.webcontainer.ssl.configfile=" + file)) {
            fw.add(fw.webApp("tls", false), false).start();
            SSLSocket s = tls(ok, false);
            s.startHandshake();
            // The first peer certificate equals the store's entry, so the listener really uses the
            // configured key.
            assertEquals(keys().getCertificate("server"), s.getSession().getPeerCertificates()[0]);
            // Equinox.get over the TLS socket reports https and secure, while fw.get over plain
            // HTTP reports neither.
            assertEquals("scheme=https secure=true", Equinox.get(s, "/tls/info").body);
            assertEquals("scheme=http secure=false", fw.get("/tls/info").body);

            // client authentication: refused without a certificate, served with one the trust store knows
            try {
                // Without a client certificate the handshake or the read fails with an
                // IOException, so reaching fail means the request was served.
                Equinox.get(tls(auth, false), "/tls/info");
                fail("served without a client certificate");
            } catch (IOException expected) {
            }
            assertEquals("scheme=https secure=true", Equinox.get(tls(auth, true), "/tls/info").body);

            // invalid settings: logged, the port skipped, the others started
            assertEquals(Set.of(http, ok, auth, jceks), fw.listeningPorts());
            for (String message : new String[] {"The value SSLv9 of the SSL property com.ibm.ssl.protocol is not valid",
                    "The value JJJ of the SSL property com.ibm.ssl.keyStoreType is not valid",
                    "The value " + new File(DIR, "missing.p12") + " of the SSL property com.ibm.ssl.keyStore is not valid",
                    "The value " + new File(DIR, "missing-trust.p12") + " of the SSL property com.ibm.ssl.trustStore is not valid",
                    "keystore password was incorrect"})
                assertTrue(message + " in\n" + fw.log(), fw.log().contains(message));
            assertFalse(fw.log(), fw.log().contains("NullPointerException"));
            assertEquals("scheme=https secure=true", Equinox.get(tls(jceks, false), "/tls/info").body);

            // the file without sslEnabled is moved into the configuration area, passwords in [xor] form
            assertFalse(file.exists());
            // The settings file is expected as configuration/webcontainer.properties inside the
            // framework's work folder.
            moved = new File(fw.work, "configuration/webcontainer.properties");
            Properties stored = read(moved);
            assertEquals("true", stored.getProperty("sslEnabled"));
            // One key more than written, namely sslEnabled: eight ports times seven defaults plus
            // the protocol override of bad[0] make 57 keys, so 58 are stored.
            assertEquals(p.size() + 1, stored.size());
            assertEquals(xor(PW), stored.getProperty("com.ibm.ssl.keyStorePassword." + ok));
            assertEquals(xor(PW), stored.getProperty("com.ibm.ssl.trustStorePassword." + auth));
            // Even the password that fails to open its store is stored encoded.
            assertEquals(xor("wrong"), stored.getProperty("com.ibm.ssl.keyStorePassword." + bad[3]));
            assertEquals(STORE.toString(), stored.getProperty("com.ibm.ssl.keyStore." + ok));

            // Stopping the webcontainer bundle must close every listener; awaitPort waits until
            // the ok port is closed before the set is checked.
            assertEquals("OK", fw.command("stop com.ibm.pvc.webcontainer"));
            Equinox.awaitPort(ok, false);
            assertEquals(Set.of(), fw.listeningPorts());
            // a start in the same process still opens the port with the settings it keeps
            assertEquals("OK", fw.command("start com.ibm.pvc.webcontainer"));
            Equinox.awaitPort(ok, true);
            // A 404 for an unknown root shows that the reopened HTTPS listener answers requests.
            assertEquals(404, Equinox.get(tls(ok, false), "/nobody/x").status);
        }

        // the next start reads it from the configuration area
        try (Equinox next = new Equinox("com.ibm.pvc.webcontainer.port=" + http,
                "com.ibm.pvc.webcontainer.port.secure=" + ok)) {
            // No ssl.configfile is given to this framework, so the HTTPS settings can come only
            // from the copied webcontainer.properties.
            new File(next.work, "configuration").mkdirs();
            Files.copy(moved.toPath(), new File(next.work, "configuration/webcontainer.properties").toPath());
            next.add(next.webApp("tls", false), false).start();
            assertEquals("scheme=https secure=true", Equinox.get(tls(ok, false), "/tls/info").body);
        }
    }

    @Test
    public void channelProviderIsInitialisedStartedAndGivesTheSecurePortForTheRedirect() throws Exception {
        // The chained port is announced by the channel provider through channel.properties; the
        // framework itself is configured with the http and secure ports.
        int http = Equinox.freePort(), secure = Equinox.freePort(), chained = Equinox.freePort();
        Properties p = new Properties();
        // Because sslEnabled is already in this file, it must stay where it is, which the last
        // checks confirm.
        p.setProperty("sslEnabled", "true");
        // The passwords are written in their [xor] form, and the provider must receive them
        // decoded.
        settings(p, secure, "keyStorePassword=" + xor(PW), "trustStorePassword=" + xor(PW));
        File ssl = write("ssl-kept.properties", p);
        Properties channel = new Properties();
        channel.setProperty("securePort", String.valueOf(chained));
        Properties vhost = new Properties();
        // The virtual host table allows root /b only on the plain and the configured secure port.
        vhost.setProperty("/b", "[" + http + "," + secure + "]");
        try (Equinox fw = new Equinox("com.ibm.pvc.webcontainer.port=" + http,
                "com.ibm.pvc.webcontainer.port.secure=" + secure, "com.ibm.pvc.webcontainer.ssl.configfile=" + ssl,
                "com.ibm.rcp.channelframework.configfile=" + write("channel.properties", channel),
                "com.ibm.pvc.webcontainer.vhost.configfile=" + write("vhost.properties", vhost))) {
            fw.add(fw.webApp("tls", false), false)
              .add(fw.webApp("channel", false, "Bundle-SymbolicName: com.ibm.rcp.channelframework;singleton:=true",
                      "Import-Package: com.ibm.pvc.webcontainer.service.provider"), false)
              .start();
            // the provider's secure ports come before the configured one; an access rule picks an allowed one
            Response r = fw.get("/a/conf/x");
            assertEquals(r.toString(), 302, r.status);
            // /a has no access rule, so the provider's port, listed first, is used for the
            // redirect.
            assertEquals("https://localhost:" + chained + "/a/conf/x", r.header("Location"));
            // /b excludes the provider's port, so the redirect names the configured secure port,
            // where the page is then served.
            assertEquals("https://localhost:" + secure + "/b/conf/x", fw.get("/b/conf/x").header("Location"));
            assertEquals("scheme=https secure=true", Equinox.get(tls(secure, false), "/b/conf/x").body);

            // The work folder's channel.log records the provider's calls one per line, in the
            // order init, start, securePorts.
            List<String> calls = Files.readAllLines(new File(fw.work, "channel.log").toPath());
            assertTrue(calls.toString(), calls.get(0).startsWith("init {"));
            // the channel configuration file plus the SSL settings, passwords decoded
            for (String entry : new String[] {"securePort=" + chained, "sslEnabled=true_noregen",
                    "com.ibm.ssl.keyStorePassword." + secure + "=" + PW, "com.ibm.ssl.keyStore." + secure + "=" + STORE})
                assertTrue(entry, calls.get(0).contains(entry));
            // After init the provider is started and then asked for its secure ports, each call
            // naming the webcontainer bundle.
            assertEquals("start com.ibm.pvc.webcontainer", calls.get(1));
            assertEquals("securePorts com.ibm.pvc.webcontainer", calls.get(2));

            // a settings file holding sslEnabled stays where it is
            assertTrue(ssl.exists());
            // No copy is made in the configuration area when the settings file already holds
            // sslEnabled.
            assertFalse(new File(fw.work, "configuration/webcontainer.properties").exists());
        }
    }
}
