package TalviVio;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plug-ins past their licence check: each test sets the plug-in's own flag. */
public class PluginsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void setBarrelShifterEnabled(boolean enabled) throws Exception {
        Field field = BarrelShifter.class.getDeclaredField("enabled");
        field.setAccessible(true);
        field.setBoolean(null, enabled);
    }

    @After
    public void licenceFlagsOff() throws Exception {
        GridOverlay.enabled = false;
        SmartTypeDocumentOpener.enabled = false;
        setBarrelShifterEnabled(false);
    }

    @Test
    public void gridOverlayAddsColouredLinesAndLeavesPixels() {
        GridOverlay.enabled = true;
        ImagePlus imp = IJ.createImage("grid", "8-bit ramp", 40, 20, 1);
        byte[] before = ((byte[]) imp.getProcessor().getPixels()).clone();

        int[] flags = new int[1];
        Printed.withOptions("rows=4 columns=2 colour=Red", () -> flags[0] = new GridOverlay().setup("", imp));
        assertEquals(PlugInFilter.DONE, flags[0]);

        Overlay overlay = imp.getOverlay();
        assertNotNull(overlay);
        for (Roi roi : overlay.toArray()) {
            assertTrue(roi instanceof Line);
            assertEquals(Color.red, roi.getStrokeColor());
        }
        List<Integer> verticals = new ArrayList<Integer>();
        for (Roi roi : overlay.toArray())
            if (((Line) roi).x1 == ((Line) roi).x2 && !verticals.contains(((Line) roi).x1))
                verticals.add(((Line) roi).x1);
        assertEquals(java.util.Arrays.asList(0, 10, 20, 30), verticals);
        assertArrayEquals(before, (byte[]) imp.getProcessor().getPixels());

        // more rows than pixels: lines less than a pixel apart, and the plug-in still ends
        ImagePlus small = IJ.createImage("small", "8-bit ramp", 3, 1, 1);
        Printed.withOptions("rows=4 columns=2 colour=Red", () -> new GridOverlay().setup("", small));
        assertNotNull(small.getOverlay());
    }

    @Test
    public void gridOverlayWithoutImageAndAbout() {
        GridOverlay.enabled = true;
        String printed = Printed.by(() -> {
            new GridOverlay().setup("", null);
            new GridOverlay().setup("about", null);
        });
        assertTrue(printed, printed.contains("No image."));
        assertTrue(printed, printed.contains("Creates a grid overlay useful for counting"));
    }

    @Test
    public void barrelShifterWrapsEachSliceOfAStack() throws Exception {
        setBarrelShifterEnabled(true);
        ImagePlus imp = IJ.createImage("shift", "16-bit black", 4, 3, 2);
        for (int slice = 1; slice <= 2; slice++) {
            ImageProcessor ip = imp.getStack().getProcessor(slice);
            for (int i = 0; i < 12; i++)
                ip.set(i % 4, i / 4, i + 100 * slice);
        }

        Printed.withOptions("x=-1 y=1 apply_to_all_slices_of_stack",
                () -> IJ.runPlugIn(imp, BarrelShifter.class.getName(), ""));

        for (int slice = 1; slice <= 2; slice++) {
            ImageProcessor ip = imp.getStack().getProcessor(slice);
            // pixel (x, y) moved to (x - 1, y + 1), wrapping round
            assertEquals(1 + 100 * slice, ip.get(0, 1));
            assertEquals(0 + 100 * slice, ip.get(3, 1));
            assertEquals(8 + 100 * slice, ip.get(3, 0));
        }
    }

    @Test
    public void barrelShiftHandlesEveryPixelType() {
        ImageProcessor[] processors = {
            IJ.createImage("b", "8-bit black", 3, 2, 1).getProcessor(),
            IJ.createImage("f", "32-bit black", 3, 2, 1).getProcessor(),
            IJ.createImage("c", "RGB black", 3, 2, 1).getProcessor() };
        for (ImageProcessor ip : processors) {
            ip.putPixelValue(0, 0, 7);
            BarrelShifter.barrelShift(ip, 5, -1); // wraps to (2, 1)
            assertEquals(ip.getClass().getSimpleName(), 7, ip.getPixelValue(2, 1), 0.01);
            assertEquals(0, ip.getPixelValue(0, 0), 0.01);
        }
    }

    static byte[] tiff(int width, int height, int value) {
        ImagePlus imp = IJ.createImage("frame", "8-bit black", width, height, 1);
        imp.getProcessor().setValue(value);
        imp.getProcessor().fill();
        return new FileSaver(imp).serialize();
    }

    File smartTypeZip(boolean withDocument) throws Exception {
        File zip = folder.newFile(withDocument ? "karyotype.zip" : "empty.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        if (withDocument) {
            out.putNextEntry(new ZipEntry("document.xml"));
            out.write(("<document><metaFrame>"
                    + "<framesource filename='a.tif' stackheight='0' posx='0' posy='0'/>"
                    + "<framesource filename='b.tif' stackheight='1' posx='10' posy='5'/>"
                    + "<object type='0' cls='3' rank='2'><bound><poly x='1' y='1'>1133</poly></bound></object>"
                    + "<object type='1' cls='4' rank='1'><bound><poly x='2' y='2'>11</poly></bound></object>"
                    + "</metaFrame></document>").getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("a.tif"));
            out.write(tiff(10, 10, 50));
            out.putNextEntry(new ZipEntry("b.tif"));
            out.write(tiff(6, 4, 200));
        } else {
            out.putNextEntry(new ZipEntry("other.txt"));
            out.write(1);
        }
        out.close();
        return zip;
    }

    @Test
    public void smartTypeDocumentComposesFramesAndObjects() throws Exception {
        SmartTypeDocumentOpener.enabled = true;
        File zip = smartTypeZip(true);
        Printed.withOptions("open=[" + zip.getPath() + "]", () -> new SmartTypeDocumentOpener().run(""));

        ImagePlus imp = WindowManager.getCurrentImage();
        try {
            assertEquals(16, imp.getWidth());
            assertEquals(10, imp.getHeight());
            assertEquals(50, imp.getProcessor().get(2, 2));
            assertEquals(200, imp.getProcessor().get(12, 6));
            Roi[] rois = imp.getOverlay().toArray();
            assertEquals(1, rois.length);
            assertEquals("3.2", rois[0].getName());
            assertEquals(new Color(0, 0, 255, 80), rois[0].getFillColor());
            assertEquals(new java.awt.Rectangle(1, 1, 2, 2), rois[0].getBounds());
            assertEquals("3.2", RoiManager.getInstance().getRoi(0).getName());
        } finally {
            imp.changes = false;
            imp.close();
            RoiManager.getInstance().close();
        }
    }

    @Test
    public void smartTypeZipWithoutDocumentEndsInAnErrorMessage() throws Exception {
        SmartTypeDocumentOpener.enabled = true;
        File zip = smartTypeZip(false);
        int windows = WindowManager.getImageCount();
        String printed = Printed.by(() -> Printed.withOptions("open=[" + zip.getPath() + "]",
                () -> new SmartTypeDocumentOpener().run("")));
        assertTrue(printed, printed.contains("Exception"));
        assertEquals(windows, WindowManager.getImageCount());
        if (RoiManager.getInstance() != null)
            RoiManager.getInstance().close();
    }

    @Test
    public void diagnosticsSetsTheLevelAndReports() {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        };
        PluginUtilities.initialise(); // configures logging first, which drops handlers added before
        Logger logger = Logger.getLogger("TalviVio.Diagnostics_");
        logger.addHandler(handler);
        try {
            Printed.withOptions("debug=FINE", () -> new DiagnosticsPlugin().run(""));
        } finally {
            logger.removeHandler(handler);
        }
        StringBuilder log = new StringBuilder();
        for (LogRecord r : records)
            log.append(r.getLevel()).append(' ').append(r.getMessage()).append('\n');
        String text = log.toString();
        assertTrue(text, text.contains("FINE Test message at level FINE"));
        assertFalse(text, text.contains("Test message at level FINER"));
        assertTrue(text, text.contains("JNA Loaded"));
        assertTrue(text, text.contains("JDOM Loaded"));
        assertTrue(text, text.contains("SecurityKey: \"user.name:" + System.getProperty("user.name")));
        assertTrue(text, text.contains("Security database not available"));
    }

    @Test
    public void diagnosticsReadsTheJarVersion() throws Exception {
        File jar = plugin.update.TestJars.jar(folder.newFile("Versioned_.jar"), "4.5.6", null);
        assertEquals("4.5.6", DiagnosticsPlugin.getJarVersion(plugin.update.TestJars.classIn(jar)));
    }

    @Test
    public void pluginUpdaterFetchesMissingAndNewerPluginsFromTheDialogsAddress() throws Exception {
        File served = folder.newFolder("served");
        File plugins = folder.newFolder("plugins");
        plugin.update.TestJars.jar(new File(served, "One_.jar"), "1", null);
        plugin.update.TestJars.jar(new File(served, "Two_.jar"), "2", null);
        for (String name : new String[] {"One_.jar", "Two_.jar"}) // put on the server an hour ago
            new File(served, name).setLastModified(System.currentTimeMillis() - 3600000);
        File two = plugin.update.TestJars.jar(new File(plugins, "Two_.jar"), "1", null);
        two.setLastModified(new File(served, "Two_.jar").lastModified() - 60000);
        plugin.update.TestJars.jar(new File(served, "Three_.jar"), "3", null);
        File three = plugin.update.TestJars.jar(new File(plugins, "Three_.jar"), "3", null);
        three.setLastModified(new File(served, "Three_.jar").lastModified() + 60000);

        com.sun.net.httpserver.HttpServer server = plugin.update.TestJars.serve(served);
        try {
            final PluginUpdater updater = new PluginUpdater();
            updater.pluginDir = plugins.getPath();
            final boolean[] ok = new boolean[1];
            Printed.withOptions("url=" + plugin.update.TestJars.address(server) + " plugin_list=[One_.jar Two_.jar Three_.jar]",
                    () -> ok[0] = updater.promptForUrl());
            assertTrue(ok[0]);
            // updateAll does this for each plug-in of the list, then quits ImageJ when one was updated
            List<String> updated = new ArrayList<String>();
            for (String name : ij.util.Tools.split(updater.pluginList))
                if (updater.updateFile(name))
                    updated.add(name);
            assertEquals(java.util.Arrays.asList("One_.jar", "Two_.jar"), updated);
            for (String name : updated) {
                assertArrayEquals(java.nio.file.Files.readAllBytes(new File(served, name).toPath()),
                        java.nio.file.Files.readAllBytes(new File(plugins, name).toPath()));
                // the installed jar takes the server's date (to the second), so it is not fetched again
                assertEquals(new File(served, name).lastModified() / 1000, new File(plugins, name).lastModified() / 1000);
            }
        } finally {
            server.stop(0);
        }
    }
}
