/*
 * Shared helpers for the plugins: logging setup, licence checks against a security database,
 * colour lookup, gradient lookup tables and histogram percentiles. Loading the class runs
 * initialise, which configures java.util.logging from a property file or from built-in settings.
 * The licence methods share one lazily opened database held in a static field. isPluginEnabled
 * adds the feature prefix and delegates to checkPluginEnabled, which also warns when a licence
 * ends within 30 days, while isFeatureEnabled returns the plain answer. The colour, lookup-table
 * and histogram methods use no shared state.
 */
package TalviVio;

import ij.IJ;
import ij.process.LUT;

import dortatia.security.ReliableDateException;
import dortatia.security.SecurityDatabase;
import dortatia.security.SecurityDatabaseException;
import dortatia.security.SecurityKeyManager;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class PluginUtilities {

    // Define feature name prefix
    static String featurePrefix = "DSUK.ImageJ.Plugin.";
    // Define databases
    private static final String[] securityDbSources = {"DSUKSecurityDB.enc", "http://www.vendor.example/Downloads/DSUKSecurityDB.enc"};
    // Initiatialise logging
    private static final String loggerName = PluginUtilities.class.getName();
    private static final Logger logger = Logger.getLogger(loggerName);
    // Security
    private static SecurityDatabase securityDatabase = null;
    // Log file handler
    static FileHandler fileHandler;

    /** Static initialisation */
    static {
        // Static initialisers run in textual order, so the logger field above is already set when
        // initialise logs through it.
        initialise();
    }

    // Initiatialisation complete flag
    static boolean initialised = false;
    // Static colour list
    public static String[] colourNames = {"Red", "Green", "Blue", "Magenta", "Cyan", "Yellow", "Orange", "Black", "White"};

    /** Initialisation - configures logging according to a local property file or via an 
    embedded hardwired configuration
     */
    static synchronized void initialise() {

        if (initialised) {
            // Has already been initialised
            return;
        }
        initialised = true;

        final String logConfigKey = "java.util.logging.config.file";
        final String logConfigFile = "logging.properties";
        // Get Java property
        String prop = System.getProperty(logConfigKey);
        File file = new File(logConfigFile);

        logger.info("PluginUtilities static initilisation");

        if (prop == null) {

            logger.info("PluginUtilities no " + logConfigKey + " specified");

            if (file.exists()) {
                // Ensure system property is set to this property file
                try {
                    // The property must be set first because LogManager.readConfiguration() with
                    // no arguments reads the file that this property names.
                    System.setProperty(logConfigKey, file.getCanonicalPath());
                    // Retrieve property to ensure correctly set
                    prop = System.getProperty(logConfigKey);
                    logger.info("Using log configuration file: " + prop);

                    // Reparse the configuration
                    final LogManager logManger = LogManager.getLogManager();
                    logManger.readConfiguration();
                } catch (Throwable ex) {
                    // A failure here is only logged; class loading carries on.
                    logger.log(Level.SEVERE, "Problem reading log configuration file: " + prop, ex);
                }
            } else {

                logger.info("PluginUtilities using hardwired default logging configuration");
                try {
                    // Hardwired default logging configuration
                    final byte logConfig[] = ("handlers= java.util.logging.ConsoleHandler, java.util.logging.FileHandler\n"
                            + "java.util.logging.ConsoleHandler.level = INFO\n"
                            + "java.util.logging.ConsoleHandler.formatter = java.util.logging.SimpleFormatter\n"
                            + "java.util.logging.FileHandler.level = INFO\n"
                            + "java.util.logging.FileHandler.pattern=%h/DortaTiaLog-%u.log \n"
                            + "java.util.logging.FileHandler.limit=0 \n"
                            + "java.util.logging.FileHandler.count=1\n"
                            + "java.util.logging.FileHandler.append=false\n"
                            + "java.util.logging.FileHandler.formatter=java.util.logging.SimpleFormatter\n"
                            + ".level = INFO\n"
                            + "TalviVio.level = ALL\n"
                            + "SmartCapture.level = ALL\n"
                            + "dortatia.level = ALL\n").getBytes();

                    final ByteArrayInputStream bis = new ByteArrayInputStream(logConfig);
                    final LogManager logManger = LogManager.getLogManager();
                    logManger.readConfiguration(bis);
                    logger.info("PluginUtilities static initilisation finished");

                } catch (Exception ex) {
                    final String errMsg = "Failed to initialise error logging with hardwired settings";
                    logger.log(Level.SEVERE, errMsg, ex);
                    IJ.error("Initialisation Failure", errMsg + " due to " + ex.getLocalizedMessage());
                }
            }
        }
    }

    /** Interrogates SecurityDatabase to determine if a given plugin is enabled.
    @param plugName Name of the particular plugin being called
    @return whether current system/user is authorised to use the plugin
     */
    public static boolean isPluginEnabled(String plugName) {

        // For example, plugName GridOverlay gives the feature DSUK.ImageJ.Plugin.GridOverlay.
        String plugFeature = featurePrefix + plugName;
        return checkPluginEnabled(plugFeature);
    }

    /** Interrogates SecurityDatabase to determine if a given feature is enabled.
    @param feature Name of the feature
    @return whether current system/user is authorised to use the feature
     */
    public static boolean isFeatureEnabled(String feature) {


        // Unlike checkPluginEnabled, this shows no dialog when the feature is off and gives no
        // expiry warning; dialogs appear only when the database or date check throws.
        final String className = PluginUtilities.class.getName();
        logger.entering(className, "isFeatureEnabled", feature);

        logger.log(Level.SEVERE, "isFeatureEnabled " + feature);

        try {

            // Same lazy open as checkPluginEnabled and getSecurityDatabase; the isolate argument
            // is built from getIsolationTag.
            if (securityDatabase == null) {

                securityDatabase =
                        SecurityDatabase.open(
                        securityDbSources,
                        "isolate " + PluginUtilities.getIsolationTag());
            }

            final Date start = new Date();
            final Date end = new Date();
            return securityDatabase.isEnabled(
                    SecurityKeyManager.getSecurityKeys(),
                    feature,
                    start,
                    end);

        } catch (SecurityDatabaseException ex) {
            // Both failure kinds are logged as warnings, shown in a dialog titled by cause and
            // answered with false, so callers only need the boolean.
            final String message = String.format(ex.getLocalizedMessage());
            logger.warning(message);
            IJ.error("Security Error", message);
            return false;

        } catch (ReliableDateException ex) {
            final String message = String.format(ex.getLocalizedMessage());
            logger.warning(message);
            IJ.error("System Time Error", message);
            return false;
        }
    }

    /** Interrogates SecurityDatabase to determine if a given plugin feature is enabled.
    @param feature Full feature name of the plugin
    @return whether current system/user is authorised to use the plugin
     */
    public static boolean checkPluginEnabled(String feature) {

        // Returns false after an error dialog when the feature is off or the database or time
        // check throws. Otherwise it returns true, after an extra warning dialog when the end date
        // lies within 30 days.
        final String className = PluginUtilities.class.getName();
        logger.entering(className, "checkPluginEnabled", feature);

        logger.log(Level.SEVERE, "checkPluginEnabled " + feature);

        try {

            if (securityDatabase == null) {

                securityDatabase =
                        SecurityDatabase.open(
                        securityDbSources,
                        "isolate " + PluginUtilities.getIsolationTag());
            }

            final Date startDate = new Date();
            final Date endDate = new Date();
            if (!securityDatabase.isEnabled(
                    SecurityKeyManager.getSecurityKeys(),
                    feature,
                    startDate,
                    endDate)) {

                final String message = String.format("PlugIn %s is not enabled", feature);
                logger.warning(message);
                IJ.error("Security Failure", message);
                return false;
            }

            logger.info(String.format("start=%tc end=%tc now=%tc", startDate, endDate, new Date()));
            // Calendars for date comparison
            final Calendar now = Calendar.getInstance();
            final Calendar registeredEndDate = Calendar.getInstance();
            registeredEndDate.setTime(endDate);

            // Add 30 days to 'today' to make check for nearly expired licences
            now.add(Calendar.DAY_OF_YEAR, 30);

            // The warning fires when today plus 30 days passes the end date: an end date 10 days
            // away triggers it, one 45 days away does not. The plugin is allowed in both cases.
            if (now.after(registeredEndDate)) {

                final String message = String.format("PlugIn %s expires on %tc", feature, endDate);
                logger.warning(message);
                IJ.error("Security Warning", message);
            }
            return true;
        } catch (SecurityDatabaseException ex) {
            final String message = String.format(ex.getLocalizedMessage());
            logger.warning(message);
            IJ.error("Security Error", message);
            return false;

        } catch (ReliableDateException ex) {
            final String message = String.format(ex.getLocalizedMessage());
            logger.warning(message);
            IJ.error("System Time Error", message);
            return false;
        }
    }

    /**
     * Supplies the suffix of the isolate argument given to SecurityDatabase.open in every opening
     * path.
     */
    @SuppressWarnings("unchecked")
    private static String getIsolationTag() {

        return new String("variable");
    }

    /** Tidier access to Security database */
    public static SecurityDatabase getSecurityDatabase() {

        // Same lazy open as the licence checks, so whichever is called first creates the shared
        // instance.
        if (securityDatabase == null) {

            securityDatabase =
                    SecurityDatabase.open(
                    securityDbSources,
                    "isolate " + PluginUtilities.getIsolationTag());
        }
        return securityDatabase;
    }

    /** Returns a colour from name */
    public static Color getColour(String choice) {

        // Compares by position in colourNames, so the array and these branches must stay in the
        // same order. Any other name returns null, and a null name throws NullPointerException.
        Color colour = null;

        if (choice.equals(colourNames[0])) {
            colour = Color.red;
        } else if (choice.equals(colourNames[1])) {
            colour = Color.green;
        } else if (choice.equals(colourNames[2])) {
            colour = Color.blue;
        } else if (choice.equals(colourNames[3])) {
            colour = Color.magenta;
        } else if (choice.equals(colourNames[4])) {
            colour = Color.cyan;
        } else if (choice.equals(colourNames[5])) {
            colour = Color.yellow;
        } else if (choice.equals(colourNames[6])) {
            colour = Color.orange;
        } else if (choice.equals(colourNames[7])) {
            colour = Color.black;
        } else if (choice.equals(colourNames[8])) {
            colour = Color.white;
        }

        return colour;
    }

    /** Return linear gradient lookup table */
    public static LUT createGradientLut(final Color referenceColour, final Color colour) {

        // Entry i blends each channel linearly from the reference colour at 0 to the target colour
        // at 255, using integer division that truncates toward zero. For example, black to red
        // gives red 128 at entry 128 (128 * 255 / 255). The byte cast keeps the low eight bits, so
        // values above 127 are stored as negative bytes.
        final int size = 256;

        byte[] reds = new byte[size];
        byte[] greens = new byte[size];
        byte[] blues = new byte[size];

        final int referenceRed = referenceColour.getRed(), referenceGreen = referenceColour.getGreen(), referenceBlue = referenceColour.getBlue();
        final int redRange = colour.getRed() - referenceRed;
        final int greenRange = colour.getGreen() - referenceGreen;
        final int blueRange = colour.getBlue() - referenceBlue;

        for (int i = 0; i < size; i++) {

            reds[i] = (byte) (referenceRed + (i * redRange / (size - 1)));
            greens[i] = (byte) (referenceGreen + (i * greenRange / (size - 1)));
            blues[i] = (byte) (referenceBlue + (i * blueRange / (size - 1)));
        }
        return new LUT(8, size, reds, greens, blues);
    }

    /** Method to return what fraction of the total number of histogram entries
    fall below 'index'. */
    public static double fractionBelow(final int[] histValues, final int index) {

        assert histValues != null;

        // The count includes the entry at index itself. For {2, 3, 5} and index 1 the total is 10,
        // the running sum reaches 5 at index 1, and 0.5 is returned. An index of 0 or less returns
        // the first entry's share. An index past the end, or an empty array, returns 1.0. An
        // all-zero histogram gives 0/0, which is NaN.
        int totalValue = 0;
        for (int value : histValues) {
            totalValue += value;
        }

        int sumBelow = 0;
        int currentIndex = 0;
        for (int histValue : histValues) {

            sumBelow += histValue;
            if (currentIndex++ >= index) {
                return (double) sumBelow / (double) totalValue;
            }
        }
        return 1.0;
    }

    /** Method to return the histogram index at which 'fraction' of the total number of histogram entries
    fall below. */
    public static int percentileIndex(final int[] histValues, final double fraction) {

        assert histValues != null;

        int totalValue = 0;
        for (int i = 0; i < histValues.length; i++) {
            totalValue += histValues[i];
        }

        // Returns the first index whose running sum reaches total * fraction. For {2, 3, 5} and
        // 0.5 the target is 5; the sum is 2 at index 0 and 5 at index 1, so 1 is returned. A
        // fraction of 0 or less returns 0, since the do-while always takes one entry. The array
        // must be non-empty and the fraction at most 1, or the loop indexes past the end and
        // throws.
        double result = (double) totalValue * fraction;

        int sumBelow = 0;
        int currentIndex = 0;
        do {

            sumBelow += histValues[currentIndex++];

        } while (sumBelow < result);

        // Undoes the post-increment from the last pass, so the result is the index that reached
        // the target.
        return --currentIndex;
    }
}
