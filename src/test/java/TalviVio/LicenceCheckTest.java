package TalviVio;

import static org.junit.Assert.*;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.filter.PlugInFilter;

import org.junit.Test;

public class LicenceCheckTest {

    @Test
    public void licensedPluginRefusesWithoutLicenceDatabase() {
        ImagePlus imp = IJ.createImage("licence", "8-bit ramp", 32, 16, 1);
        byte[] before = ((byte[]) imp.getProcessor().getPixels()).clone();
        int[] flags = new int[1];

        String printed = Printed.by(() -> flags[0] = new GridOverlay().setup("", imp));

        assertEquals(PlugInFilter.DONE, flags[0]);
        assertArrayEquals(before, (byte[]) imp.getProcessor().getPixels());
        assertNull(imp.getOverlay());
        assertTrue(printed, printed.contains("Security database not available"));
        assertFalse(PluginUtilities.isPluginEnabled("GridOverlay"));
    }

    @Test
    public void theOtherLicensedPluginsRefuseToo() {
        ImagePlus imp = IJ.createImage("licence", "8-bit ramp", 32, 16, 1);
        byte[] before = ((byte[]) imp.getProcessor().getPixels()).clone();
        int[] flags = new int[1];
        CompositeImage composite = new CompositeImage(IJ.createImage("licence", "8-bit ramp", 32, 16, 3), CompositeImage.COMPOSITE);

        String printed = Printed.by(() -> {
            flags[0] = new BarrelShifter().setup("", imp);
            new SmartTypeDocumentOpener().run("");
            new SmartCaptureLauncher().run("");
            // run("Composite Adjuster", "mode=grayscale") from a macro
            Printed.withOptions("mode=grayscale", () -> {
                WindowManager.setTempCurrentImage(composite);
                new Composite_Adjuster().run("");
            });
        });

        assertEquals(PlugInFilter.DONE, flags[0]);
        assertArrayEquals(before, (byte[]) imp.getProcessor().getPixels());
        assertNull("no Composite Adjuster window", CompositeAdjuster.instance);
        assertEquals("the refused macro applies nothing", CompositeImage.COMPOSITE, composite.getMode());
        assertEquals(printed, 4, printed.split("Security database not available", -1).length - 1);
        // the refused window leaves no timer thread running
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-")) {
                try {
                    thread.join(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                assertFalse(thread.getName(), thread.isAlive());
            }
    }
}
