/*
 * ImageJ plugin command that starts a CaptureController once the Java version and licence checks
 * pass. A successful licence result is cached in a static flag, so later runs in the same session
 * skip the database lookup.
 */
package TalviVio;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;

import capture.CaptureController;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SmartCaptureLauncher extends ImagePlus implements PlugIn {

    private static final String simpleName = SmartCaptureLauncher.class.getSimpleName();
    private static final String className = SmartCaptureLauncher.class.getName();
    private static final Logger logger = Logger.getLogger(className);
    static boolean enabled = false;

    /** Start */
    public void run(String arg) {

        logger.entering(className, "run", arg);

        // Java 1.6 is required
        if (!IJ.isJava16()) {
            String message = "PlugIn requires Java 1.6 or newer";
            logger.severe(message);
            IJ.error("Java 1.6 Required", message);
            return;
        }
        try {

            if (!enabled) {
                enabled = PluginUtilities.isPluginEnabled(simpleName);
                if (!enabled) {
                    return;
                }
            }

            // Start SmartCapture
            CaptureController controller = new CaptureController();
            controller.start();
            
        } catch (Exception e) {
            // Any exception from the licence check or the controller is logged and shown in an
            // error dialog; nothing is rethrown to ImageJ.
            logger.log(Level.SEVERE, "exception", e);
            IJ.error(simpleName, e + "");
        }
    }
}
