/*
 * Handles the composite-mode button by queueing, on the adjuster's task runner, a MacroModeTask
 * that switches the current composite image to CompositeImage.COMPOSITE.
 */
package TalviVio;

import ij.CompositeImage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CompositeListener implements ActionListener
{
	final CompositeAdjuster adjuster;

	CompositeListener(CompositeAdjuster adjuster)
	{
		this.adjuster = adjuster;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		adjuster.taskRunner.submit(new MacroModeTask(adjuster,
				adjuster.getCompositeImage(), CompositeImage.COMPOSITE));
	}
}
