package webtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Test harness: runs the built runtime (target/runtime: Equinox, the runtime bundles, the container
 * and the example, as the README start command does) in a child JVM with its own configuration
 * area, plus the probe bundle and web application bundles that the tests assemble from
 * src/test/resources/apps/NAME and the classes of package webtest.apps.NAME. HTTP goes over raw
 * sockets to 127.0.0.1.
 */
public class Equinox implements AutoCloseable {
    static final File RUNTIME = new File(System.getProperty("runtime.dir", "target/runtime")).getAbsoluteFile();
    static final File CLASSES = new File(RUNTIME.getParentFile(), "test-classes");
    static final AtomicInteger COUNT = new AtomicInteger();
    static final Set<Integer> GIVEN = new HashSet<>();

    final File work;
    final List<String> props = new ArrayList<>();
    final List<String> bundles = new ArrayList<>();
    final StringBuffer log = new StringBuffer();
    final BlockingQueue<String> probe = new LinkedBlockingQueue<>();
    Process process;
    /** The http.port the container registered with its ManagedService ("null" when none). */
    public String httpPort;

    /** props: "name=value" system properties of the child JVM. */
    public Equinox(String... sysProps) throws IOException {
        work = new File(RUNTIME.getParentFile(), "it/run" + COUNT.incrementAndGet());
        deleteTree(work.toPath());
        work.mkdirs();
        for (String p : sysProps)
            props.add("-D" + p);
        bundles.add(ref(bundle("probe", null, "webtest/probe", false,
                "Bundle-Activator: webtest.probe.Probe", "Import-Package: org.osgi.framework"), true));
    }

    /** Adds a bundle, started (@start) or only installed. */
    public Equinox add(File bundle, boolean start) {
        bundles.add(ref(bundle, start));
        return this;
    }

    static String ref(File f, boolean start) {
        return "reference:file:" + f.getAbsolutePath() + (f.isDirectory() ? "/" : "") + (start ? "@start" : "");
    }

    /** Starts the framework and waits until the container's listeners are up. */
    public Equinox start() throws Exception {
        Properties ini = new Properties();
        try (InputStream in = new FileInputStream(new File(RUNTIME, "configuration/config.ini"))) {
            ini.load(in);
        }
        ini.setProperty("osgi.bundles", ini.getProperty("osgi.bundles") + "," + String.join(",", bundles));
        File conf = new File(work, "configuration");
        conf.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(conf, "config.ini"))) {
            ini.store(out, null);
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.addAll(props);
        cmd.add("-Duser.home=" + work.getAbsolutePath());
        cmd.addAll(List.of("-jar", new File(RUNTIME, "plugins/org.eclipse.osgi.jar").getPath(),
                "-configuration", conf.getPath(), "-data", new File(work, "data").getPath(), "-consoleLog"));
        process = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (java.io.BufferedReader r = new java.io.BufferedReader(
                    new java.io.InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null;) {
                    log.append(line).append('\n');
                    if (line.startsWith("PROBE "))
                        probe.add(line.substring(6));
                }
            } catch (IOException e) {
                log.append(e).append('\n');
            }
        });
        reader.setDaemon(true);
        reader.start();
        httpPort = waitFor("READY").substring("READY http.port=".length());
        for (int p : ports())
            awaitPort(p, true);
        return this;
    }

    /** The configured HTTP ports (empty when none). */
    public int[] ports() {
        return Stream.of(httpPort.replaceAll("[\\[\\] ]", "").split(","))
                .filter(s -> s.matches("\\d+")).mapToInt(Integer::parseInt).toArray();
    }

    public int port() {
        return ports()[0];
    }

    /** Waits for the probe line starting with prefix (other probe lines are skipped). */
    public String waitFor(String prefix) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            String line = probe.poll(200, TimeUnit.MILLISECONDS);
            if (line != null && (line.startsWith(prefix) || line.startsWith("ERROR")))
                return line;
            if (line == null && !process.isAlive())
                break;
        }
        throw new AssertionError("no PROBE " + prefix + "; child output:\n" + log);
    }

    /** Sends a probe command ("stop BSN", "start BSN") and returns its answer ("OK" or "ERROR ..."). */
    public String command(String cmd) throws Exception {
        OutputStream in = process.getOutputStream();
        in.write((cmd + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        return waitFor("OK");
    }

    /** Waits until the child output holds text. */
    public void awaitLog(String text) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!log.toString().contains(text)) {
            if (System.currentTimeMillis() > end || !process.isAlive())
                throw new AssertionError("no " + text + " in child output:\n" + log);
            Thread.sleep(100);
        }
    }

    public String log() {
        return log.toString();
    }

    public void close() throws Exception {
        if (process == null)
            return;
        try {
            if (process.isAlive())
                command("exit");
        } catch (Throwable e) {
            // the framework is stopped below in any case
        }
        if (!process.waitFor(20, TimeUnit.SECONDS))
            process.destroyForcibly().waitFor();
        System.out.println("---- child output of " + work + "\n" + log);
    }

    /** Waits until a connection to the port succeeds (open) or is refused (closed). */
    public static void awaitPort(int port, boolean open) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (isOpen(port) != open) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("port " + port + (open ? " never answered" : " still open"));
            Thread.sleep(100);
        }
    }

    public static boolean isOpen(int port) throws IOException {
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            return true;
        } catch (ConnectException e) {
            return false;
        }
    }

    /** TCP ports the child JVM listens on (from /proc). */
    public Set<Integer> listeningPorts() throws IOException {
        Set<String> inodes = new HashSet<>();
        File[] fds = new File("/proc/" + process.pid() + "/fd").listFiles();
        for (File fd : fds == null ? new File[0] : fds) {
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                if (target.startsWith("socket:["))
                    inodes.add(target.substring(8, target.length() - 1));
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        Set<Integer> ports = new HashSet<>();
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            if (!new File(table).exists())
                continue;
            for (String line : Files.readAllLines(new File(table).toPath())) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 9 && f[3].equals("0A") && inodes.contains(f[9]))
                    ports.add(Integer.parseInt(f[1].substring(f[1].indexOf(':') + 1), 16));
            }
        }
        return ports;
    }

    /** A free port, never one handed out before in this run (tests often take several at once). */
    public static synchronized int freePort() throws IOException {
        while (true) {
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                if (GIVEN.add(s.getLocalPort()))
                    return s.getLocalPort();
            }
        }
    }

    // ---- test bundles ----

    /**
     * A web application bundle from src/test/resources/apps/NAME (copied as it is) with the classes
     * of package webtest.apps.NAME under WEB-INF/classes of the folder holding WEB-INF. The
     * manifest: Bundle-SymbolicName test.NAME, Bundle-ClassPath to those classes, imports of
     * javax.servlet(.http) and org.osgi.framework, plus the given headers.
     */
    public File webApp(String name, boolean directory, String... headers) throws IOException {
        return bundle(name, new File(CLASSES, "apps/" + name), "webtest/apps/" + name, directory, headers);
    }

    /** A bundle of only the classes of package webtest.NAME, e.g. with an activator. */
    public File classes(String name, String... headers) throws IOException {
        return bundle(name, null, "webtest/" + name, false, headers);
    }

    File bundle(String name, File content, String classes, boolean directory, String... headers) throws IOException {
        File root = new File(work, "bundles/" + name);
        if (content != null)
            copyTree(content.toPath(), root.toPath());
        String prefix = "";
        File[] dirs = root.listFiles(File::isDirectory);
        for (File d : dirs == null ? new File[0] : dirs)
            if (new File(d, "WEB-INF").isDirectory())
                prefix = d.getName() + "/";
        boolean web = new File(root, prefix + "WEB-INF").isDirectory();
        String cp = web ? prefix + "WEB-INF/classes" : ".";
        copyTree(new File(CLASSES, classes).toPath(), new File(root, (web ? cp + "/" : "") + classes).toPath());

        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.putValue("Manifest-Version", "1.0");
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", "test." + name + ";singleton:=true");
        a.putValue("Bundle-Version", "1.0.0");
        a.putValue("Bundle-ClassPath", cp);
        a.putValue("Import-Package", "javax.servlet;version=\"2.5\",javax.servlet.http;version=\"2.5\",org.osgi.framework");
        for (String h : headers)
            a.putValue(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
        if (directory) {
            new File(root, "META-INF").mkdirs();
            try (OutputStream out = new FileOutputStream(new File(root, "META-INF/MANIFEST.MF"))) {
                mf.write(out);
            }
            return root;
        }
        File jar = new File(work, "bundles/" + name + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
             Stream<Path> files = Files.walk(root.toPath())) {
            for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                String entry = root.toPath().relativize(p).toString().replace('\\', '/');
                if (entry.isEmpty() || entry.equals("META-INF/MANIFEST.MF"))
                    continue;
                boolean dir = Files.isDirectory(p);
                out.putNextEntry(new JarEntry(dir ? entry + "/" : entry));
                if (!dir)
                    Files.copy(p, out);
                out.closeEntry();
            }
        }
        return jar;
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else
                    Files.copy(p, t, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p))
            return;
        try (Stream<Path> files = Files.walk(p)) {
            for (Path f : (Iterable<Path>) files.sorted(java.util.Comparator.reverseOrder())::iterator)
                Files.delete(f);
        }
    }

    // ---- HTTP ----

    /** An HTTP answer: status, headers (lower-case names), body (ISO-8859-1). */
    public static class Response {
        public int status;
        public String statusLine;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public String body;

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public String toString() {
            return statusLine + " " + headers + "\n" + body;
        }
    }

    public Response get(String path, String... headers) throws IOException {
        return get(port(), path, headers);
    }

    public static Response get(int port, String path, String... headers) throws IOException {
        return get(new Socket(InetAddress.getByName("127.0.0.1"), port), path, headers);
    }

    public static Response get(Socket socket, String path, String... headers) throws IOException {
        return send(socket, path, null, headers);
    }

    /**
     * POSTs the body (ISO-8859-1 chars as bytes) with its Content-Length, as a form
     * (application/x-www-form-urlencoded) unless a Content-Type header is given.
     */
    public Response post(String path, String body, String... headers) throws IOException {
        return send(new Socket(InetAddress.getByName("127.0.0.1"), port()), path, body, headers);
    }

    /**
     * Sends "GET path HTTP/1.1" (POST with a body) with Host (localhost:port unless a Host header
     * is given), Connection: close and the headers over the socket; reads the answer and closes it.
     */
    static Response send(Socket socket, String path, String body, String... headers) throws IOException {
        StringBuilder req = new StringBuilder((body == null ? "GET " : "POST ") + path + " HTTP/1.1\r\nConnection: close\r\n");
        if (!has(headers, "Host:"))
            req.append("Host: localhost:" + socket.getPort() + "\r\n");
        for (String h : headers)
            req.append(h).append("\r\n");
        if (body != null)
            req.append(has(headers, "Content-Type:") ? "" : "Content-Type: application/x-www-form-urlencoded\r\n")
               .append("Content-Length: " + body.length() + "\r\n");
        try (Conn c = new Conn(socket)) {
            return c.send(req.append("\r\n").append(body == null ? "" : body).toString()).read(false);
        }
    }

    static boolean has(String[] headers, String name) {
        return Stream.of(headers).anyMatch(h -> h.regionMatches(true, 0, name, 0, name.length()));
    }

    /** A raw connection to 127.0.0.1 for keep-alive and pipelining: send text, read answers one by one. */
    public static class Conn implements AutoCloseable {
        final Socket socket;
        final java.io.BufferedInputStream in;

        public Conn(int port) throws IOException {
            this(new Socket(InetAddress.getByName("127.0.0.1"), port));
        }

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            socket.setSoTimeout(15000);
            in = new java.io.BufferedInputStream(socket.getInputStream());
        }

        public Conn send(String text) throws IOException {
            socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
            return this;
        }

        /** One answer; its body by Content-Length, chunked or up to EOF, none when noBody. */
        public Response read(boolean noBody) throws IOException {
            Response r = new Response();
            r.statusLine = line();
            r.status = Integer.parseInt(r.statusLine.split(" ")[1]);
            for (String h; !(h = line()).isEmpty();) {
                int c = h.indexOf(':');
                r.headers.merge(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim(), (x, y) -> x + ", " + y);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (noBody) {
                // nothing
            } else if (r.header("Content-Length") != null) {
                body.write(in.readNBytes(Integer.parseInt(r.header("Content-Length"))));
            } else if ("chunked".equals(r.header("Transfer-Encoding"))) {
                for (int n; (n = Integer.parseInt(line(), 16)) > 0; line())
                    body.write(in.readNBytes(n));
                line();
            } else {
                in.transferTo(body);
            }
            r.body = body.toString(StandardCharsets.ISO_8859_1.name());
            return r;
        }

        String line() throws IOException {
            StringBuilder b = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; b.append((char) c))
                if (c < 0)
                    throw new java.io.EOFException("closed after: " + b);
            return b.length() > 0 && b.charAt(b.length() - 1) == '\r' ? b.substring(0, b.length() - 1) : b.toString();
        }

        /** Milliseconds until the server closes the connection (reading nothing more). */
        public long millisToClose() throws IOException {
            long start = System.currentTimeMillis();
            int c = in.read();
            if (c >= 0)
                throw new AssertionError("more data: " + (char) c);
            return System.currentTimeMillis() - start;
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
