/*
 * Paste button handler: runs the copied settings text as an ImageJ macro through MacroRunner; it
 * does nothing until Copy has filled the clipboard.
 */
package TalviVio;

import ij.macro.MacroRunner;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PasteListener implements ActionListener
{
	final CompositeAdjuster adjuster;

	PasteListener(CompositeAdjuster adjuster)
	{
		this.adjuster = adjuster;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (adjuster.clipboard != null)
		{
			new MacroRunner(adjuster.clipboard);
		}
	}
}
