/*
 * Task that applies one channel's slider state to a composite image: the 1-based channel number,
 * whether it is shown, the display minimum and maximum, and the colours for the two ends of the
 * LUT. ChannelListener builds it and submits it to the task runner. isSameAs treats two tasks for
 * the same image object and channel as the same. run detaches the adjuster's image listener while
 * it moves the channel position, replaces the LUT, sets the range and toggles the active flag,
 * then reattaches the listener in finally.
 */
package TalviVio;

import ij.CompositeImage;
import ij.ImagePlus;
import ij.process.LUT;

import dortatia.Task;

import java.awt.Color;
import java.util.logging.Logger;

class MacroChannelTask extends Task
{
	final private String className = MacroChannelTask.class.getName();
	final private Logger logger = Logger.getLogger(className);
	CompositeImage compositeImage;
	int channel;
	boolean enabled;
	double minimum;
	double maximum;
	private Color lowColour;
	private Color highColour;
	final CompositeAdjuster adjuster;

	MacroChannelTask(CompositeAdjuster adjuster, CompositeImage compositeImage,
			int channel, boolean enabled, double minimum, double maximum,
			Color lowColour, Color highColour)
	{
		super();
		this.adjuster = adjuster;
		this.compositeImage = compositeImage;
		this.channel = channel;
		this.enabled = enabled;
		this.minimum = minimum;
		this.maximum = maximum;
		this.lowColour = lowColour;
		this.highColour = highColour;
	}

	@Override
	public boolean isSameAs(Task task)
	{
		// The image is compared by reference, so two different image objects never count as the
		// same even if their titles match.
		if (task == null || !(task instanceof MacroChannelTask))
			return false;
		MacroChannelTask mct = (MacroChannelTask)task;
		// Return true if the image and channel being processed is the same
		if (compositeImage == mct.compositeImage && channel == mct.channel)
			return true;
		return false;
	}
	
	public void run()
	{
		logger.entering(className, "run", 
				String.format("channel=%d enabled=%s min=%f max=%f",channel,enabled,minimum,maximum));	
		if (compositeImage == null)
			return;
		try
		{	// if there are exceptions we need to unhide image listeners!
			// The adjuster stops receiving image events caused by this task's own changes; finally
			// adds it back even if a call below throws.
			if (CompositeAdjuster.instance != null)
				ImagePlus.removeImageListener(CompositeAdjuster.instance);
			if (enabled)
			{
				// Move the channel position
				if (compositeImage.getChannel() != channel)
					compositeImage.setPosition(channel, compositeImage
							.getSlice(), compositeImage.getFrame());
				// Choose most appropriate LUT
				if (compositeImage.getMode() != CompositeImage.GRAYSCALE)
				{
					// Both stay null when the channel has no LUT, so any requested non-null colour
					// then counts as different and forces a new LUT.
					Color cLow = null;
					Color cHigh = null;
					java.awt.image.IndexColorModel lut = compositeImage
							.getChannelLut(channel);
					if (lut != null) {
						// n is the last map index, e.g. 255 for a 256-entry LUT; entries 0 and n
						// give the colours at the low and high ends.
						int n = lut.getMapSize()-1;
						cLow=new Color(lut.getRed(0),lut.getGreen(0),lut.getBlue(0));
						cHigh=new Color(lut.getRed(n),lut.getGreen(n),lut.getBlue(n));
					}
					// A requested colour that is null never forces a replacement by itself. In
					// GRAYSCALE mode this whole block is skipped and the LUT is left untouched.
					if ((highColour != null && !highColour.equals(cHigh)) ||
						( lowColour != null && !lowColour.equals(cLow) ))
					{
						// Replace if the high colour or low colour do not match
						logger.finer("creating ramp LUT lowColour="+lowColour+" highColour="+highColour);
						LUT newLut = PluginUtilities.createGradientLut(
								lowColour, highColour );
						// setChannelLut without an index applies to the current channel, which is
						// why the position was moved to this channel first.
						compositeImage.setChannelLut(newLut);
					}
				}
				// Only an enabled channel gets its range applied and redrawn; a disabled channel
				// keeps its previous display range.
				compositeImage.setDisplayRange(minimum, maximum);
				compositeImage.updateChannelAndDraw();
			}
			boolean active[] = compositeImage.getActiveChannels();
			// only update when the active state changes, as this forces a redraw.
			if (active[channel - 1] != enabled)
			{
				// channel is 1-based, so channel 3 maps to active[2]. The write relies on
				// getActiveChannels returning the image's own array rather than a copy.
				active[channel - 1] = enabled;
				compositeImage.updateAndDraw();
			}
		}
		finally
		{
			if (CompositeAdjuster.instance != null)
				ImagePlus.addImageListener(CompositeAdjuster.instance);
		}
	}

}
