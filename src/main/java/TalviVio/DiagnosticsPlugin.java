/*
 * ImageJ plugin that reports the runtime setup and lets the user choose a logging level. run shows
 * a dialog with the jar version and the current file-log level, applies the chosen level to every
 * root handler and to this logger, and logs a test message per level. It then checks that the JNA
 * and JDOM classes load. Finally it logs the date, library paths, Java version, security keys and
 * the feature records found in the security database. getJarVersion supplies the version shown in
 * the dialog title.
 */
package TalviVio;

import com.sun.jna.Platform;

import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import dortatia.security.ReliableDate;
import dortatia.security.SecurityDatabase;
import dortatia.security.SecurityKey;
import dortatia.security.SecurityKeyManager;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;

public class DiagnosticsPlugin implements PlugIn
{
	private final static String simpleName = "Diagnostics_";
	/**
	 * The logger name is this fixed string, not the class name, so log settings for it must use
	 * "TalviVio.Diagnostics_".
	 */
	private final static String className = "TalviVio.Diagnostics_";
	private final static Logger logger = Logger.getLogger(className);

	/**
	 * Ordered from OFF to ALL; used as the dialog choices and parsed back with Level.parse, so
	 * each entry must be a standard Level name.
	 */
	private String[] levelNames = {Level.OFF.getName(), Level.SEVERE.getName(), Level.WARNING.getName(), 
			Level.INFO.getName(), Level.CONFIG.getName(), Level.FINE.getName(), Level.FINER.getName(), 
			Level.FINEST.getName(), Level.ALL.getName()};

	public void run(String arg)
	{
		PluginUtilities.initialise();
		
		logger.entering(className, "run", arg);
		try
		{
			// Level.ALL is shown when the root logger has no FileHandler; with several
			// FileHandlers, the last one's level wins.
			Level level = Level.ALL;

			for (Handler h : Logger.getLogger("").getHandlers()) {
				if(h instanceof FileHandler){
					level = ((FileHandler)h).getLevel();
				}
			}
			
			// getJarVersion returns null when the class was not loaded from a jar or the manifest
			// has no version, hence the fallback title.
			String title = getJarVersion(getClass());
			if (null == title) title = "TalviVio (version not available)";
			else title = "TalviVio version " + title;
			
			GenericDialog gd = new GenericDialog(simpleName);
			gd.addMessage(title);
			gd.addChoice("Debug level: ", levelNames, level.getName());
			
			gd.showDialog();
			if (gd.wasCanceled()) return;
			
			level = Level.parse(gd.getNextChoice());
			
			// Every root handler gets the chosen level, so console and file output both change,
			// not only the handler whose level was displayed.
			for(Handler h: Logger.getLogger("").getHandlers()){
				if(h != null)
					h.setLevel(level);
			}
			
			// The logger's own level is set too, so messages at the chosen level pass this
			// logger's filter before reaching the handlers.
			logger.setLevel(level);
			// One message per listed level, so the user can see in the output which levels get
			// through the new setting.
			for (String l : levelNames)
				logger.log(Level.parse(l),"Test message at level "+l+" from class "+className);


			try
			{
				// Test whether JNA can be loaded
				Platform.getOSType();
				// Throwable is caught below because a missing library jar shows up as an Error
				// such as NoClassDefFoundError, not as an Exception.
				logger.info("JNA Loaded");
			}
			catch (Throwable ex)
			{
				logger.severe("JNA not found - Check jna.jar is in the ImageJ plugins directory");
			}
			try
			{
				// Test whether JDOM can be loaded
				Document doc = new Document();
				logger.info("JDOM Loaded");
			}
			catch (Throwable ex)
			{
				logger.severe("JDOM not found - Check jdom.jar is in the ImageJ plugins directory");
			}

			StringBuffer msg = new StringBuffer();
			msg.append("Date="+new java.util.Date()+"\n");
			msg.append("ReliableDate="+ReliableDate.getReliableDate()+"\n");
			msg.append("java.library.path = "+System.getProperty("java.library.path")+"\n");
			msg.append("jna.library.path = "+System.getProperty("jna.library.path")+"\n");
			msg.append("Java version = "+System.getProperty("java.version")+"\n");			
			SecurityKeyManager.clearKeys();
			for(SecurityKey key : SecurityKeyManager.getSecurityKeys()){
				msg.append("\tSecurityKey: \""+key.getDescription()+"\"\n");
			}
			logger.info(msg.toString());
			
			SecurityDatabase sdb = PluginUtilities.getSecurityDatabase();
			if (sdb == null)
				logger.severe("Security database not founs");
			else
				logger.info("Security database present");
			
			msg.setLength(0);
			msg.append("=== My features ===\n");
			// Without a database, records stays null and the features section is logged with no
			// entries.
			Collection<Element> records = sdb == null ? null : sdb.findRecords(SecurityKeyManager.getSecurityKeys(), null, null);
			if(records != null){
				for(Element e : records){
					java.util.Date startDate = sdb.getStartDate(e);
					java.util.Date endDate = sdb.getEndDate(e);
					msg.append(String.format("\tFeature '%s' startDate=%s endDate=%s\n", sdb.toXmlString(e), startDate, endDate));
				}
			}
			
			logger.info(msg.toString()+"\n==============\n");
		}
		catch(Throwable t){
			// Catching Throwable keeps any failure, including class-loading errors from the
			// security library, in the log instead of letting it escape to ImageJ.
			logger.log(Level.SEVERE,"Diagnostics_ Error! Throwable="+t.getLocalizedMessage(), t);
		}
	}
	
	/**
	 * Reads Implementation-Version from the manifest of the jar that loaded c. Each failed step
	 * throws an Exception that the catch below logs at SEVERE, and null is returned.
	 */
	public static String getJarVersion(java.lang.Class c) { 
    	logger.entering(className, "getJarVersion", c);
		String result = null;
		try {
			URL url = c.getProtectionDomain().getCodeSource().getLocation();
			if(url == null) throw new Exception("Could not find source for this plugin");

			logger.info(String.format("Current source located at '%s'", url.toExternalForm()));
			// A class loaded from a directory has a location that does not end in ".jar", so there
			// is no manifest to read.
			if(!url.toExternalForm().endsWith(".jar")) throw new Exception("This plugin is not in a jar file and so does not have a version");
			
			File jarFile = new File(url.getPath());
			if(!jarFile.exists())
				throw new Exception("Plugin jar file not found: " + jarFile.getPath());

			JarInputStream jis = new JarInputStream(url.openStream());
			java.util.jar.Manifest manifest = jis.getManifest();
			if(manifest == null)
				throw new Exception("Could not read plugin manifest");
        
			result = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			if(result == null)
				throw new Exception("Failed to read version from manifaest");
			
			logger.info(String.format("Current version = '%s'", result));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Failed to get jar version", ex);
		}

		return result;
    }

}
