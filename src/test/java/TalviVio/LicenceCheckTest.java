package TalviVio;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LicenceCheckTest {

    @Test
    public void licensedPluginRefusesWithoutLicenceDatabase() {
        ImagePlus imp = IJ.createImage("licence", "8-bit ramp", 32, 16, 1);
        byte[] before = ((byte[]) imp.getProcessor().getPixels()).clone();

        // With no ImageJ window, IJ.error prints its message
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(PlugInFilter.DONE, new GridOverlay().setup("", imp));
        } finally {
            System.setOut(out);
        }

        assertArrayEquals(before, (byte[]) imp.getProcessor().getPixels());
        assertNull(imp.getOverlay());
        assertTrue(printed.toString(), printed.toString().contains("Security database not available"));
        assertFalse(PluginUtilities.isPluginEnabled("GridOverlay"));
    }
}
