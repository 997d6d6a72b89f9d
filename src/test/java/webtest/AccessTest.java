package webtest;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

/**
 * Context-root access rules from the file named by -Dcom.ibm.pvc.webcontainer.vhost.configfile.
 * The "tls" bundle serves the same servlet under /tls, /a, /b, /c, /d and /e (the container serves
 * the default address localhost).
 */
public class AccessTest {

    @Test
    public void rulesByHostAndPort() throws Exception {
        int a = Equinox.freePort(), b = Equinox.freePort();
        Properties rules = new Properties();
        rules.setProperty("/a", "localhost:[" + a + ",9]");
        rules.setProperty("/b", "elsewhere:" + a);
        rules.setProperty("/c", String.valueOf(b));
        rules.setProperty("/d", "*:" + b);
        rules.setProperty("/e", "localhost:*");
        File file = new File(Equinox.RUNTIME.getParentFile(), "it/vhost.properties");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            rules.store(out, null);
        }
        try (Equinox fw = new Equinox("com.ibm.pvc.webcontainer.port=[" + a + "," + b + "]",
                "com.ibm.pvc.webcontainer.vhost.configfile=" + file)) {
            fw.add(fw.webApp("tls", false), false).start();
            String[] cases = {
                    // port, Host, root, status
                    a + " localhost /a 200", b + " localhost /a 404", a + " 127.0.0.1 /a 404",
                    // the rule's host; a loopback client may name localhost instead
                    a + " elsewhere /b 200", a + " localhost /b 200", a + " 127.0.0.1 /b 404", b + " localhost /b 404",
                    // a port rule grants no host: other names than the container's address (localhost) get 403
                    a + " localhost /c 404", b + " localhost /c 200", b + " somehost /c 403",
                    b + " somehost /d 200", a + " localhost /d 404",
                    a + " localhost /e 200", b + " localhost /e 200",
                    // no rule: open on every port to the container's address
                    a + " 127.0.0.1 /tls 200", b + " localhost /tls 200", a + " somehost /tls 403"};
            StringBuilder wrong = new StringBuilder();
            for (String c : cases) {
                String[] f = c.split(" ");
                int status = Equinox.get(Integer.parseInt(f[0]), f[2] + "/info", "Host: " + f[1]).status;
                if (status != Integer.parseInt(f[3]))
                    wrong.append(c).append(" -> ").append(status).append('\n');
            }
            assertEquals("", wrong.toString());

            // a client on another address may not use localhost for a rule naming another host
            InetAddress other = null;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress ia : Collections.list(ni.getInetAddresses()))
                    if (ni.isUp() && !ia.isLoopbackAddress() && ia instanceof Inet4Address)
                        other = ia;
            if (other != null) {
                assertEquals(200, Equinox.get(new Socket(other, a), "/tls/info").status);
                assertEquals(404, Equinox.get(new Socket(other, a), "/b/info").status);
            }
        }
    }
}
