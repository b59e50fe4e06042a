package TalviVio;

import ij.IJ;
import ij.plugin.PlugIn;

import java.awt.EventQueue;
import java.util.logging.Level;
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
	CompositeAdjuster adjuster = null;

	/**
	 * Checks the Java and ImageJ versions first; each run builds a new CompositeAdjuster.
	 */
	public void run(String arg)
	{
		// Check Java version is, at least, 1.6
		if(!ij.IJ.isJava16()){
			String msg = "PlugIn requires Java 1.6 or newer";
			logger.severe(msg);		
			IJ.error("Java 1.6 Required", msg);
	    	return;
	    }
		
		if (IJ.versionLessThan("1.42")) return;
		// The window is built on the event thread: built on ImageJ's command thread, its
		// setVisible and its first refresh on the event thread can wait for each other
		final CompositeAdjuster[] created = new CompositeAdjuster[1];
		try {
			if (EventQueue.isDispatchThread())
				created[0] = new CompositeAdjuster();
			else
				EventQueue.invokeAndWait(() -> created[0] = new CompositeAdjuster());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "cannot open the Composite Adjuster", e);
			return;
		}
		created[0].run(arg);
	}
	
	/**
	 * Closes the held frame, if any, and clears the field so a second call does nothing.
	 */
	public void close()
	{
		if (adjuster != null)
		{
			adjuster.closeFrame();
			adjuster = null;
		}
	}
}
