package TalviVio;

import dortatia.ui.IndexColorModelSlider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listen for events pertaining to the checkbox of a channel and the associated
 * range slider.
 * 
 */
class ChannelListener implements ActionListener, ChangeListener
{
	final private String className;
	final private Logger logger;
	int channel;
	CompositeAdjuster owner;
	final CompositeAdjuster adjuster;

	ChannelListener(CompositeAdjuster adjuster, CompositeAdjuster owner, int channel)
	{
		this.adjuster = adjuster;
		className = ChannelListener.class.getName();
		logger = Logger.getLogger(className);
		this.owner = owner;
		this.channel = channel;
	}

	public void applyChannel()
	{
		// The slider and checkbox lists are 0-based; channel is 1-based.
		IndexColorModelSlider icms = (IndexColorModelSlider) adjuster.sliders.get(channel - 1);
		boolean checked = ((JCheckBox) adjuster.channelBoxes.get(channel - 1)).isSelected();
		adjuster.updateRangeText(channel);
		// Submit the channel update to the owner's task runner
		MacroChannelTask mct = new MacroChannelTask(adjuster, adjuster
				.getCompositeImage(), channel, checked, icms.getLow(), icms
				.getHigh(), icms.getLowColour(), icms.getHighColour());
		// The task goes to the owner's runner, which need not be the adjuster passed in.
		owner.taskRunner.submit(mct);
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		logger.entering(className, "stateChanged", e);
		// Events are ignored while the adjuster's updating flag is set.
		if (adjuster.updating)
			return;
		applyChannel();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		logger.entering(className, "actionPerformed", e);
		if (adjuster.updating)
			return;
		if (!adjuster.compositeButton.isSelected())
		{
			// If not in composite mode, only one channel can be active at a time
			// so deactivate all but the selected channel
			for (int i = 0; i < adjuster.channelBoxes.size(); ++i)
			{
				((JCheckBox) adjuster.channelBoxes.get(i)).setSelected(i == (channel - 1));
				((IndexColorModelSlider) adjuster.sliders.get(i)).setEnabled(i == (channel - 1));
			}
		}
		else
		{
			// In composite mode, this channel's slider follows its own checkbox.
			IndexColorModelSlider icms = (IndexColorModelSlider) adjuster.sliders.get(channel - 1);
			icms.setEnabled(((JCheckBox) adjuster.channelBoxes.get(channel - 1))
					.isSelected());
		}
		applyChannel();
	}
}
