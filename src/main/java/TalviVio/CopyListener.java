/*
 * Copy button handler: keeps the adjuster's current settings text as its clipboard and enables the
 * paste button, which PasteListener uses to run that text.
 */
package TalviVio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyListener implements ActionListener
{
	final CompositeAdjuster adjuster;

	CopyListener(CompositeAdjuster adjuster)
	{
		this.adjuster = adjuster;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		adjuster.clipboard = adjuster.createSettings();
		adjuster.pasteButton.setEnabled(true);
	}
}
