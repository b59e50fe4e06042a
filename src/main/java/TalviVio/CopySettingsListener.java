/*
 * Writes the adjuster's current settings text into ImageJ's macro recorder, first creating a
 * Recorder when recording is not already active.
 */
package TalviVio;

import ij.plugin.frame.Recorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopySettingsListener implements ActionListener
{
	final CompositeAdjuster adjuster;

	CopySettingsListener(CompositeAdjuster adjuster)
	{
		this.adjuster = adjuster;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (!Recorder.record)
		{
			new Recorder();
		}
		Recorder.recordString(adjuster.createSettings());
	}
}
