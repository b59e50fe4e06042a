/*
 * Image filter plugin that moves every pixel of an image, or of each slice in a stack, by an [X,Y]
 * offset, with pixels that leave one edge coming back at the opposite edge. setup checks the Java
 * version and whether the plugin is enabled, then asks for the offset in a dialog and returns the
 * filter flags. The offset defaults to the selection's origin, or to half the image size when
 * there is no selection. ImageJ then calls run for each processor, and run hands the stored
 * offsets to the static barrelShift.
 */
package TalviVio;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.util.logging.Logger;

 /**
 * BarrelShifts an image by translating image around and wrapping around
 * image boundaries.
 */
public class BarrelShifter implements PlugInFilter
{
	private final static String simpleName = BarrelShifter.class.getSimpleName();
	private final static String className = BarrelShifter.class.getName();
	private final static Logger logger = Logger.getLogger(className);
	/**
	 * Shared by all instances: once PluginUtilities.isPluginEnabled has returned true, the check
	 * is skipped for the rest of the session; a false result is asked again on the next call.
	 */
	private static boolean enabled = false;

	/**
	 * Offsets chosen in the setup dialog and read later by run; ImageJ calls setup on the same
	 * instance before run.
	 */
	private int offsetX = 0;
	private int offsetY = 0;


	@Override
	public int setup(String arg, ImagePlus imp)
	{
		logger.entering(className, "setup", arg);		
		// Check Java version is, at least, 1.6
		if(!ij.IJ.isJava16()){
			String msg = "PlugIn requires Java 1.6 or newer";
			logger.severe(msg);		
			IJ.error("Java 1.6 Required", msg);
	    	return DONE;
	    }
		
		int flags = DOES_ALL;
		// The "about" argument only shows the help text and ends without filtering.
		if (arg.equals("about")){showAbout(); return DONE;}

		try {
			if ( ! enabled) {
				enabled = PluginUtilities.isPluginEnabled(simpleName);
				if ( ! enabled) return(DONE);
			}
			
			boolean all = true;
			boolean convertToFloat = false;
			try {
				if (null == imp) { 
					logger.info("called with no ImagePlus argument");
					IJ.error(simpleName, "No image.\nOpen or create an image first then run " + simpleName);  
					return DONE;
				}
							
				// With a selection, the default shift moves the selection's top-left corner to the
				// image origin, e.g. a selection at (30,20) gives (-30,-20). Only the origin of
				// the bounds is used; the whole image is still shifted.
				if ( null != imp.getRoi() ) {
					offsetX = -imp.getRoi().getBounds().x;
					offsetY = -imp.getRoi().getBounds().y;
				}
				else {
					// Without a selection, the default shift is half the image, e.g. (-50,-40) for
					// a 100×80 image, which swaps the four quadrants.
					offsetX = -imp.getWidth()/2;
					offsetY = -imp.getHeight()/2;
				}

				GenericDialog gd = new GenericDialog(simpleName);
				gd.addMessage("Barrel shift image by [X,Y]");
				gd.addNumericField("X:", offsetX, 0);
				gd.addNumericField("Y:", offsetY, 0);
				gd.addCheckbox("Apply_to_all_slices_of_stack", all);
				
				gd.addCheckbox("Convert_to_float", convertToFloat);
				gd.showDialog();
				
				if (gd.wasCanceled()) return DONE;

				// Fractional values typed into the fields are truncated toward zero by the cast.
				offsetX = (int)(gd.getNextNumber());
				offsetY = (int)(gd.getNextNumber());
				
				all = gd.getNextBoolean();
				convertToFloat = gd.getNextBoolean();
				
			} catch(Exception e){ IJ.error(simpleName, e.toString()); }
			// PARALLELIZE_STACKS lets ImageJ run several slices at once. run only reads the two
			// offset fields, so the concurrent calls share no changing state.
			if (all) flags|= DOES_STACKS | PlugInFilter.PARALLELIZE_STACKS;
			// With CONVERT_TO_FLOAT, ImageJ hands run a float processor and converts the result
			// back afterwards.
			if (convertToFloat) flags|= PlugInFilter.CONVERT_TO_FLOAT;		
		} catch(Exception e) { IJ.error(simpleName, e.toString()); flags = DONE; }
		return flags;
	}
	
	public void showAbout()
	{
		logger.entering(className, "showAbout");		
		IJ.showMessage("About..." + simpleName + "...", 
				"BarrelShifting an image by [x,y] will translates the image by [x,y]. Pixels \n"+
				"that fall off the left or right hand edge of the image are wrapped around to \n"+
				"reappear the right or left of the image and pixels that fall of the top or \n"+
				"bottom of the image are wrapped around to reappear on the bottom or top of \n"+
				"the image image.");
	}

	@Override
	public void run(ImageProcessor ip)
	{
		logger.entering(className, "run");
		barrelShift(ip, offsetX, offsetY);
	}

	/**
	 * Barrelshift an image by translating an image around a common axis
	 * and wrapping around image boundaries.
	 * 
	 * @param ip        - the image processor for an image
	 * @param offsetX	- shift in the x-direction 
	 * @param offsetY	- shift in the y-axis
	 */
	public static void barrelShift(ImageProcessor ip, int offsetX, int offsetY)
	{
		logger.entering(className, "BarrelShift", 
				String.format("x=%d y=%d", offsetX, offsetY));
		int w = ip.getWidth();
		int h = ip.getHeight();
		// The offsets are brought into 0..w-1 and 0..h-1 so the index arithmetic below never goes
		// negative. With w=100, -250 gives -250 % 100 = -50, then 100 - 50 = 50. -100 gives 100
		// here and 0 on the next line, and 250 gives 50 on the next line.
		if(offsetX < 0)
			offsetX = w + offsetX % w;
		offsetX = offsetX % w;
		if (offsetY < 0)
			offsetY = h + offsetY % h;
		offsetY = offsetY % h;
		
		logger.fine(String.format(
				"BarrelShift(x=%d y=%d w=%d h=%d image type=%s", 
				offsetX, offsetY, w, h, ip.getClass().getSimpleName()));

		// Only the four ImageJ pixel array types are handled; for any other array the image is
		// left as it was.
		if( ip.getPixels() instanceof byte[] ){				
			byte[] px = (byte[])ip.getPixels();
			// The copy keeps the source pixels intact; writing straight into px would overwrite
			// pixels before they had been read.
			byte[] buffer = px.clone();
			for(int y = 0; y < h; ++y){
				for(int x = 0; x < w; ++x){
					// Source pixel (x,y) goes to ((x+offsetX) mod w, (y+offsetY) mod h). Because
					// both offsets are below w and h, the sums stay under 2w and 2h. E.g. with
					// w=100 and offsetX=90, x=10 lands in column 0.
					px[((y+offsetY)%h)*w+((x+offsetX)%w)] =
						buffer[y*w+x];
				}
			}
		}
		else if( ip.getPixels() instanceof int[] ){				
			int[] px = (int[])ip.getPixels();
			int[] buffer = px.clone();
			for(int y = 0; y < h; ++y){
				for(int x = 0; x < w; ++x){
					px[((y+offsetY)%h)*w+((x+offsetX)%w)] =
						buffer[y*w+x];
				}
			}
		}
		else if( ip.getPixels() instanceof short[] ){				
			short[] px = (short[])ip.getPixels();
			short[] buffer = px.clone();
			for(int y = 0; y < h; ++y){
				for(int x = 0; x < w; ++x){
					px[((y+offsetY)%h)*w+((x+offsetX)%w)] =
						buffer[y*w+x];					
				}
			}
		}
		else if( ip.getPixels() instanceof float[] ){				
			float[] px = (float[])ip.getPixels();
			float[] buffer = px.clone();
			for(int y = 0; y < h; ++y){
				for(int x = 0; x < w; ++x){
					px[((y+offsetY)%h)*w+((x+offsetX)%w)] =
						buffer[y*w+x];
				}
			}
		}
	}
}
