/*
 * Runs JarUpdater against a TestJars server on the loopback address. The checks are: a served jar
 * of the same version is reported up to date; a newer one is downloaded and replaces the local jar
 * byte for byte; versions compare by number; a chunked response is read in full; and saving into a
 * missing folder throws IOException.
 */
package plugin.update;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarUpdaterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 30000) // an update offered by mistake waits in its dialog
    public void sameVersionIsUpToDateAndANewerJarIsFetched() throws Exception {
        File served = folder.newFolder("served");
        HttpServer server = TestJars.serve(served);
        try {
            String url = TestJars.address(server) + "Plugin_.jar";
            // Local and served jars are both 1.2, and both point their Implementation-URL at the
            // served file.
            File local = TestJars.jar(folder.newFile("Plugin_.jar"), "1.2", url);
            TestJars.jar(new File(served, "Plugin_.jar"), "1.2", url);

            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // checkForUpdate reports on System.out, so output is captured and System.out is
            // restored in finally.
            System.setOut(new PrintStream(printed, true));
            try {
                // classIn loads the class from local alone, so the check works from that jar's
                // manifest.
                JarUpdater.checkForUpdate(TestJars.classIn(local), 2000);
            } finally {
                System.setOut(out);
            }
            assertTrue(printed.toString(), printed.toString().contains("version 1.2 and is up to date"));

            // a newer version: the step that replaces the jar (ImageJ then quits)
            TestJars.jar(new File(served, "Plugin_.jar"), "1.3", url);
            // downloadJar returns the served bytes and saveJar overwrites local. The checks
            // compare both the manifest version and every byte.
            JarUpdater.saveJar(local, JarUpdater.downloadJar(url));
            assertEquals("1.3", new JarFile(local).getManifest().getMainAttributes().getValue("Implementation-Version"));
            assertArrayEquals(Files.readAllBytes(new File(served, "Plugin_.jar").toPath()), Files.readAllBytes(local.toPath()));

            // versions compare by number (1.10 is newer than 1.9), in a folder whose name has a space
            File spaced = TestJars.jar(new File(folder.newFolder("my plugins"), "Plugin_.jar"), "1.10", url);
            // printed is not reset, so the check looks for the 1.10 message among the earlier
            // output.
            System.setOut(new PrintStream(printed, true));
            try {
                JarUpdater.checkForUpdate(TestJars.classIn(spaced), 2000);
            } finally {
                System.setOut(out);
            }
            assertTrue(printed.toString(), printed.toString().contains("version 1.10 and is up to date"));

            // a jar sent with no length (chunked) is read to its end
            server.createContext("/chunked/", exchange -> {
                byte[] body = Files.readAllBytes(new File(served, "Plugin_.jar").toPath());
                // A length of 0 makes HttpServer send the body chunked, with no Content-Length.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            assertArrayEquals(Files.readAllBytes(new File(served, "Plugin_.jar").toPath()),
                    JarUpdater.downloadJar(TestJars.address(server) + "chunked/Plugin_.jar"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aJarThatCannotBeWrittenIsAnError() throws Exception {
        try {
            // The folder "missing" was never created, so the write has to fail.
            JarUpdater.saveJar(new File(folder.getRoot(), "missing/Plugin_.jar"), new byte[] {1});
            fail("saved into a missing folder");
        } catch (java.io.IOException expected) {
        }
    }
}
