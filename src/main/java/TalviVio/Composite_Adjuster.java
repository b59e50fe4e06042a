package TalviVio;

import ij.IJ;
import ij.plugin.PlugIn;

import java.util.logging.Logger;

/**
 * Provide an additional UI to help set LUTs of a channel in a Composite Image
 * 
 */
public class Composite_Adjuster implements PlugIn
{
	private final static String className = Composite_Adjuster.class.getName();
	private final static Logger logger = Logger.getLogger(className);
	
	@SuppressWarnings("unused")
	CompositeAdjuster adjUSter = null;

	/**
	 * Checks the Java and ImageJ versions first; each run builds a new CompositeAdjuster.
	 */
	public void run(String arg)
	{
		// Check Java version is, at least, 1.6
		if(!ij.IJ.isJava16()){
			String msg = String.format("PlugIn requires Java 1.6 or newer");
			logger.severe(msg);		
			IJ.error("Java 1.6 Required", msg);
	    	return;
	    }
		
		if (IJ.versionLessThan("1.42")) return;
		new CompositeAdjuster().run(arg);
	}
	
	/**
	 * Closes the held frame, if any, and clears the field so a second call does nothing.
	 */
	public void close()
	{
		if (adjUSter != null)
		{
			adjUSter.closeFrame();
			adjUSter = null;
		}
	}
}
