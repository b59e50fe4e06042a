/*
 * Draws an evenly spaced grid of coloured lines as an overlay on the current image. All the work
 * happens in setup. It checks the Java version, handles the about argument and checks the licence.
 * It then asks for row and column counts and a colour, and builds and sets the overlay. Every path
 * returns DONE, so ImageJ never calls the empty run method.
 */
package TalviVio;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.logging.Logger;

public class GridOverlay implements PlugInFilter {

    /**
     * Caches a successful licence check for the life of the class, so later runs skip the security
     * lookup; a failed check is retried next time.
     */
    static boolean enabled = false;
    private static final String simpleName = GridOverlay.class.getSimpleName();
    private static final String className = GridOverlay.class.getName();
    private static final Logger logger = Logger.getLogger(className);

    /** Setup */
    public int setup(String arg, ImagePlus imp) {

        if (!IJ.isJava16()) {
            String message = "PlugIn requires Java 1.6 or newer";
            logger.severe(message);
            IJ.error("Java 1.6 Required", message);
            return DONE;
        }

        if (arg.equals("about")) {
            showAbout();
            return DONE;
        }

        try {

            if (!enabled) {
                enabled = PluginUtilities.isPluginEnabled(simpleName);
                if (!enabled) {
                    return DONE;
                }
            }

            if (imp == null) {
                IJ.error(simpleName, "No image." + "\n" + "Open or create an image first then run " + simpleName + "to add the grid");
                return DONE;
            }

            GenericDialog dlg = new GenericDialog(simpleName);

            double rows = 10;
            double columns = 10;

            dlg.addMessage("Specify number of rows and columns");
            dlg.addHelp("http://java.sun.com/javase/6/docs/api/");
            dlg.addNumericField("Rows: ", rows, 0);
            dlg.addNumericField("Columns: ", columns, 0);
            dlg.addChoice("Colour:", PluginUtilities.colourNames, "Cyan");

            dlg.showDialog();
            if (dlg.wasCanceled()) {
                return DONE;
            }
            // The dialog yields doubles; casting to int drops any fraction before the values are
            // used as divisors below.
            rows = (int) dlg.getNextNumber();
            columns = (int) dlg.getNextNumber();
            Color colour = PluginUtilities.getColour(dlg.getNextChoice());

            // Create empty overlay
            Overlay overlay = new Overlay();

            int width = imp.getWidth();
            int height = imp.getHeight();

            // The step is the image size divided by the count. For example, a 500 pixel wide image
            // with 10 rows gives lines every 50.0 pixels at x = 0, 50, ... 450. A count of zero
            // makes the step infinite, so that loop makes a single pass at zero.
            for (double x = 0; x < width; x += (width / rows)) {

                for (double y = 0; y < height; y += (height / columns)) {

                    Line roi = new Line(x, 0, x, height);
                    roi.setStrokeColor(colour);
                    overlay.add(roi);
                    roi = new Line(0, y, width, y);
                    roi.setStrokeColor(colour);
                    overlay.add(roi);
                }
            }

            imp.setOverlay(overlay);

        } catch (Exception e) {
            // Any failure is shown to the user and the filter still ends with DONE.
            IJ.error(simpleName, e.toString());
            return DONE;
        }

        return DONE;
    }

    /**  Shows an about dialog box */
    void showAbout() {
        IJ.showMessage("About..." + simpleName + "...",
                "Creates a grid overlay useful for counting");
    }

    /**  Empty run method  */
    public void run(ImageProcessor ip) {
    }
}
