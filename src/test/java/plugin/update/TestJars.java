/*
 * Builds small jars for update tests and serves files over HTTP. jar writes one class copied from
 * the test classpath, under a manifest with a version and an optional URL. classIn loads that
 * class from the jar alone. serve answers GET and HEAD for files in a folder on a free loopback
 * port, and address turns that port into a base URL ending in "/".
 */
package plugin.update;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Jars with a version in their manifest, and a web server on 127.0.0.1 that serves files. */
public class TestJars {

    /** A jar holding dortatia.device.CompletionMode, with the given manifest entries */
    public static File jar(File file, String version, String url) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        // With a null url the manifest has no Implementation-URL.
        if (url != null)
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_URL, url);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
        String name = "dortatia/device/CompletionMode.class";
        out.putNextEntry(new JarEntry(name));
        // The class bytes come from the loader that loaded TestJars, so the class must be on the
        // test classpath.
        InputStream in = TestJars.class.getClassLoader().getResourceAsStream(name);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        in.close();
        out.close();
        return file;
    }

    /** The class in the jar, loaded from it alone */
    public static Class<?> classIn(File jar) throws Exception {
        // A null parent keeps the test classpath out of the lookup, so the class returned is
        // defined from this jar.
        return new URLClassLoader(new URL[] {jar.toURI().toURL()}, null).loadClass("dortatia.device.CompletionMode");
    }

    /** Serves the files of a folder, with their last-modified dates; stop it with stop(0) */
    public static HttpServer serve(final File folder) throws Exception {
        // Port 0 lets the system pick a free port; address reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The leading "/" is dropped, so "/Plugin_.jar" maps to folder/Plugin_.jar.
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) {
                // -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The file's modification time as an RFC 1123 date in UTC.
            exchange.getResponseHeaders().add("Last-Modified",
                    java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(file.lastModified()),
                                    java.time.ZoneOffset.UTC)));
            byte[] body = Files.readAllBytes(file.toPath());
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // A HEAD request gets the headers with -1, meaning no body; a GET gets the exact
            // length followed by the bytes.
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
